/*
 * Tests AnimSet by drawing one action of a two-pixel part onto a black 16x1 strip and reading the
 * pixels back. Each test calls draw, which loads a fresh set and a fresh screen, so no state
 * carries over between tests.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.junit.runner.RunWith;

/** An animation read from /action/two.n (see tools/genres.py) and drawn: frames wrap, mirrors flip. */
@RunWith(Phone.class)
public class AnimSetTest {
    /**
     * The constants carry a full alpha byte because getRGB reads back ARGB values from the opaque
     * screen image.
     */
    private static final int RED = 0xffff0000, GREEN = 0xff00ff00, BLACK = 0xff000000;

    /** Draws frame `frame` of action 0, mirrored or not, at x 8 on a black 16x1 strip. */
    private static int[] draw(int frame, boolean mirror) {
        // One red pixel left of one green: the order in which the two colours come back shows
        // whether a frame was flipped.
        Image part = Image.createRGBImage(new int[] {RED, GREEN}, 2, 1, false);
        AnimSet set = AnimSet.load("/action/two.n", new Image[] {part});
        Image screen = Image.createImage(16, 1);
        Graphics g = screen.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 16, 1);
        set.drawActionFlipped(g, 0, frame, 8, 0, mirror);
        int[] pixels = new int[16];
        screen.getRGB(pixels, 0, 16, 0, 0, 16, 1);
        return pixels;
    }

    @Test
    public void frameNumbersWrapAroundTheAction() {
        // Unmirrored frame 1 places the part 4 pixels right of x 8, at 12 and 13, leaving 8 black.
        int[] second = draw(1, false);
        assertEquals(RED, second[12]);
        assertEquals(GREEN, second[13]);
        assertEquals(BLACK, second[8]);
        // Frame 2 puts the part at x 8 itself and leaves 12 black, the position the test takes as
        // a wrap back to an earlier frame.
        int[] third = draw(2, false);
        assertEquals(RED, third[8]);
        assertEquals(GREEN, third[9]);
        assertEquals(BLACK, third[12]);
    }

    @Test
    public void aMirroredFrameIsFlippedAboutItsX() {
        // Mirrored about x 8, the span 8+4..8+5 becomes 8-4-2 = 2 to 3, and green now lies left of
        // red.
        int[] pixels = draw(1, true);
        assertEquals(GREEN, pixels[2]);
        assertEquals(RED, pixels[3]);
        assertEquals(BLACK, pixels[12]);
    }
}
