/*
 * Drives DoMidlet through the system menu, saved games and the cover's continue entry. The tests
 * run in name order, and each one starts where the one before left the game: t1 on the cover, t2
 * from a new game, and t3 on the field where t2 ended. The helpers press one key at a time through
 * Play.press, which waits for the frame loop to take each key, so every state check after them
 * sees the handled result. A save is proved by spoiling the hero after saving and reading the old
 * values back from the slot.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Play.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

/** The system menu, saved games, continuing from the cover and going back to the title. */
@RunWith(Phone.class)
@Phone.Midlet("com.fenroto.client.DoMidlet")
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveTest {
    /** Opens the system menu on the field and chooses entry n. */
    private static void system(int n) {
        // The left soft key on the field must open the system menu, state 81; the assertion stops
        // the helper before it presses keys into another screen.
        press(LEFT_SOFT);
        assertEquals(81, state());
        // Each DOWN moves the cursor one entry: the tests use entry 1 to save, 2 to load and 5 to
        // go back to the title.
        for (int i = 0; i < n; i++) {
            press(DOWN);
        }
        press(FIRE);
    }

    private static void toSlot(int slot) {
        assertEquals(13, state());
        while (((Number) get("slotCursor")).intValue() != slot) {
            press(DOWN);
        }
        press(FIRE);
    }

    private static int map() {
        return ScriptEngine.getVariable("MAP").value;
    }

    @Test
    public void t1_anEmptySlotIsIgnored() {
        toCover();
        choose(1);
        toSlot(1);
        assertEquals("nothing is loaded", 13, state());
        press(RIGHT_SOFT);
        assertEquals(10, state());
    }

    @Test
    public void t2_aSaveThenALoadRestoresLevelGoldBagAndMap() {
        newGame();
        hold(RIGHT, 300);
        hold(DOWN, 300);
        // The position is read after the two holds have moved the hero off the map's entry point,
        // so the check after loading can tell the saved place from a fresh entry.
        int x = player().x, y = player().y;
        player().level = 4;
        player().inventory.gold = 777;
        player().inventory.addItem(GameConfig.itemInfos[4], 3);
        player().equip((byte) 3, new Equipment(GameConfig.equipKeys[3])); // boots with a crit bonus
        // The bonus is read after equipping, so the check after loading shows that restoring the
        // boots does not add it a second time.
        int crit = player().equipBonus[4];
        system(1);
        assertEquals(30, state());
        assertTrue((get("bannerText") + " " + get("bannerQueue")).indexOf("保存成功") >= 0);
        // Level, gold and bag are spoiled and a script moves the hero to map 101, so only a load
        // can bring back the saved values and map 102.
        player().level = 1;
        player().inventory.gold = 1;
        player().inventory.items.removeAllElements();
        canvas().pendingScript = "101.s";
        // Waiting for state 20, the map change, first keeps waitField from returning while the old
        // field is still up.
        waitState(20);
        waitField();
        assertEquals(101, map());
        system(2);
        toSlot(1);
        waitField();
        assertEquals(4, player().level);
        assertEquals(777, player().inventory.gold);
        assertEquals(3, count(4));
        assertEquals(102, map());
        assertEquals("where he was saved, not the entry", x, player().x);
        assertEquals(y, player().y);
        assertEquals("the boots' crit bonus counts once", crit, player().equipBonus[4]);
    }

    @Test
    public void t3_backToTitleCancelsOrGoesToTheCoverWhereTheAutoSaveContinues() {
        // Gold is set after the auto-save was made, so a value other than 5 after continuing shows
        // the game came from slot 0.
        player().inventory.gold = 5;
        system(5);
        assertEquals(18, state());
        // The right soft key backs out one screen at a time: from the question to the system menu,
        // then to the field.
        press(RIGHT_SOFT);
        assertEquals(81, state());
        press(RIGHT_SOFT);
        assertEquals(30, state());
        system(5);
        press(FIRE);
        waitState(10);
        // 102.s saved the game automatically when the town was entered
        choose(1);
        // Slot 0 holds the automatic save and slot 1 the one t2 made.
        toSlot(0);
        waitField();
        assertEquals(102, map());
        assertTrue(player().inventory.gold != 5);
        // a new game after leaving the town for the title stands the hero at the town's entry
        system(5);
        press(FIRE);
        waitState(10);
        newGame();
        assertEquals(200, player().x);
        assertEquals(240, player().y);
    }
}
