/*
 * Draws a ScrollingText whose text is wider than its 40-pixel box twice, each time into a fresh
 * 40x20 image, and checks that the two pixel arrays differ, showing that every draw advances the
 * scroll.
 */
package unnamed;

import static org.junit.Assert.assertFalse;

import java.util.Arrays;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(Phone.class)
public class ScrollingTextTest {
    private static int[] draw(ScrollingText text) {
        // Each call uses a new image, so pixels from the earlier draw cannot carry into the
        // comparison.
        Image box = Image.createImage(40, 20);
        Graphics g = box.getGraphics();
        g.setFont(FontCache.font);
        text.draw(g, 0, 0, 0, -1, (byte) 0);
        int[] pixels = new int[40 * 20];
        box.getRGB(pixels, 0, 40, 0, 0, 40, 20);
        return pixels;
    }

    @Test
    public void textWiderThanTheBoxMovesOnEachDraw() {
        ScrollingText text = new ScrollingText("a line far too long for its box", 40, 3);
        assertFalse(Arrays.equals(draw(text), draw(text)));
    }
}
