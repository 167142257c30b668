/*
 * Loads map files through TileMap outside the game, inside the emulator so resources are read as
 * on the phone. It checks the grid size and which tiles can be walked, by column and row. It also
 * checks that painting after a second load with smaller tiles covers the view.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(Phone.class)
public class TileMapTest {
    @Test
    public void theTownMapLoadsWithItsWallsAndExits() {
        TileMap map = new TileMap(240, 320);
        map.loadMap("/102.map", true);
        assertEquals(30, map.columns);
        assertEquals(30, map.rows);
        assertTrue(map.isPassable(3, 3));
        assertFalse("the wall round the town", map.isPassable(0, 0));
        assertFalse("the house", map.isPassable(6, 6));
        assertTrue("the way east", map.isPassable(29, 14));
    }

    @Test
    public void aTileMapLoadedAgainWithSmallerTilesDrawsTheWholeView() {
        TileMap map = new TileMap(240, 320);
        map.loadMap("/102.map", true);
        map.loadMap("/fine.map", true); // 8x8 tiles, a wall down column 25
        Image screen = Image.createImage(240, 320);
        map.paint(screen.getGraphics(), 0, 0);
        int[] pixel = new int[1];
        // With 8-pixel tiles, pixel (204, 4) lies in column 204 / 8 = 25 and row 0, on the wall.
        screen.getRGB(pixel, 0, 1, 204, 4, 1, 1);
        // The mask drops the alpha byte, so only the colour is compared.
        assertEquals("the wall tile's colour", 0x6e5a46, pixel[0] & 0xffffff);
    }
}
