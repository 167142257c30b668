/*
 * Tests FontCache's static key state, fed by keyDown/keyUp with markKeyDown/markKeyUp and queried
 * once per frame, plus its image cache. Because this state is static and outlives a test, each
 * test starts from clearKeys.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(Phone.class)
public class FontCacheTest {
    @Before
    public void noKeys() {
        FontCache.clearKeys();
    }

    /**
     * One press means both calls, keyDown with the code and then markKeyDown, in the order the
     * queries below expect.
     */
    private static void press(int keyCode) {
        FontCache.keyDown(keyCode);
        FontCache.markKeyDown();
    }

    @Test
    public void aConsumedPressIsSeenOnce() {
        // -5 is a fire key: a query with true consumes the press and reports it once, and the
        // first anyKeyPressed call consumes its own flag the same way.
        press(-5);
        assertTrue(FontCache.anyKeyPressed());
        assertFalse(FontCache.anyKeyPressed());
        assertTrue(FontCache.isFirePressed(true));
        assertFalse(FontCache.isFirePressed(true));
        // With false, isFirePressed leaves the press in place for the next call; only the true
        // call after it consumes it.
        press(53); // 5 fires too
        assertTrue(FontCache.isFirePressed(false));
        assertTrue(FontCache.isFirePressed(true));
        assertFalse(FontCache.isFirePressed(false));
        // -6 answers to id 9, not to id 10.
        press(-6);
        assertFalse(FontCache.isKeyPressed(10, true));
        assertTrue(FontCache.isKeyPressed(9, true));
        assertFalse(FontCache.isKeyPressed(9, true));
    }

    @Test
    public void heldDirectionsStayDownUntilAReleaseClearsTheKeys() {
        // -4 counts as right.
        press(-4);
        press(50); // 2 moves up
        assertTrue(FontCache.anyKeyPressed());
        // Held directions are not consumed and answer true on every frame.
        for (int frame = 0; frame < 3; frame++) {
            assertTrue(FontCache.isRightPressed());
            assertTrue(FontCache.isUpPressed());
            assertFalse(FontCache.isLeftPressed());
        }
        FontCache.keyUp(50);
        FontCache.markKeyUp();
        // a tap shorter than a frame still counts until the frame loop handles the release
        assertTrue(FontCache.isUpPressed());
        assertTrue(FontCache.anyKeyReleased());
        // Only clearKeys drops held keys and both the pressed and the released flags.
        FontCache.clearKeys();
        assertFalse(FontCache.isRightPressed());
        assertFalse(FontCache.isUpPressed());
        assertFalse(FontCache.anyKeyPressed());
        assertFalse(FontCache.anyKeyReleased());
    }

    @Test
    public void digitStarAndPoundKeysHaveTheirIdsAndSimulateKeyActsLikeAPress() {
        // The 0, star and pound codes 48, 42 and 35 map to ids 11, 22 and 21.
        press(48);
        press(42);
        press(35);
        assertTrue(FontCache.isKeyPressed(11, true));
        assertTrue(FontCache.isKeyPressed(22, true));
        assertTrue(FontCache.isKeyPressed(21, true));
        FontCache.clearKeys();
        // simulateKey takes an id rather than a key code; 10 is read back as back, once.
        FontCache.simulateKey(10);
        assertTrue(FontCache.anyKeyPressed());
        assertTrue(FontCache.isBackPressed());
        assertFalse(FontCache.isBackPressed());
    }

    @Test
    public void imagesLoadFromTheJarAndAreCachedByPath() {
        // DrawUtil.loadImage returns null for a missing resource, while FontCache.loadImage
        // returns the same instance each time and stores it in cache under its path.
        Image back = DrawUtil.loadImage("/pic/back.p");
        assertNotNull(back);
        assertEquals(30, back.getWidth());
        assertEquals(16, back.getHeight());
        Image cached = FontCache.loadImage("/pic/back.p");
        assertSame(cached, FontCache.loadImage("/pic/back.p"));
        assertSame(cached, FontCache.cache.get("/pic/back.p"));
        assertEquals(null, DrawUtil.loadImage("/pic/none.p"));
    }
}
