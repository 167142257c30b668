/*
 * Builds ScrollingText2 boxes directly, using FontCache's font, and feeds them keys through
 * FontCache.simulateKey instead of the canvas. The first box shows that the brace markup takes no
 * width. The second box holds five lines shown two at a time and is paged down and back with
 * update calls, each moving topLine by one page.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(Phone.class)
public class ScrollingText2Test {
    @Test
    public void markupTakesNoWidthAndDownAndUpPageThroughTheLines() {
        Font font = FontCache.font;
        ScrollingText2 one = new ScrollingText2("{fc=s1,bc=0}ab{default}c", 200, 1, font, font.getHeight());
        assertEquals(font.stringWidth("abc"), one.contentWidth);

        ScrollingText2 text = new ScrollingText2("one\ntwo\n{fc=s2,bc=0}three{default}\nfour\nfive", 200, 2, font,
                font.getHeight());
        assertEquals(0, text.topLine);
        // Key state in FontCache is static, so it is cleared before each simulated key and again
        // at the end, leaving nothing held for later code.
        FontCache.clearKeys();
        // Key 1 pages down: topLine goes 0, 2, 4, and at 4 only the fifth line is left, so the
        // next update reports atEnd.
        FontCache.simulateKey(1);
        text.update();
        assertEquals(2, text.topLine);
        assertFalse(text.atStart);
        text.update();
        assertEquals(4, text.topLine);
        text.update();
        assertTrue(text.atEnd);
        FontCache.clearKeys();
        // Key 0 pages back the same way, 4 to 2 to 0, where atStart is set.
        FontCache.simulateKey(0);
        text.update();
        assertEquals(2, text.topLine);
        text.update();
        assertEquals(0, text.topLine);
        assertTrue(text.atStart);
        FontCache.clearKeys();
    }
}
