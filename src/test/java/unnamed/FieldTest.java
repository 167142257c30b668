/*
 * Drives the running game through Play's helpers (press, hold, tap, walkOff, waitState, fight) and
 * checks the hero, the canvas and script variables. Methods run in name order, and t1 to t8 share
 * one game: each starts where the one before left the hero, the map and the dialogue, so renaming
 * or reordering them breaks the chain. t9 and u1 each begin with newGame and do not rely on that
 * chain.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static unnamed.Play.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

/** A new game and the field: moving, talking, choices, the minimap, map changes and fighting. */
@RunWith(Phone.class)
@Phone.Midlet("com.fenroto.client.DoMidlet")
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FieldTest {
    @Test
    public void t1_aNewGameLoadsTheTownWithALevelOneHeroAndTwoRevives() {
        toCover();
        // The first cover choice leads to state 20; the right soft key in state 12 then starts
        // play.
        choose(0);
        assertEquals(20, state());
        waitState(12);
        press(RIGHT_SOFT);
        waitField();
        // The MAP script variable holds the loaded map's number: 102 for the town here, 101 for
        // the summit in t5.
        assertEquals(102, ScriptEngine.getVariable("MAP").value);
        assertEquals(1, player().level);
        // find returns the bag's stack for item info 8, the revive pill that t9 uses up.
        Slot revive = (Slot) player().inventory.find(GameConfig.itemInfos[8]);
        assertNotNull(revive);
        assertEquals(2, revive.count);
        assertNotNull(player().equipment[0]);
    }

    @Test
    public void t2_theArrowsWalkTheCameraFollowsAndWallsBlock() {
        // Records the starting position and the camera before walking right for 300 ms.
        int x = player().x, y = player().y, camera = canvas().cameraX;
        hold(RIGHT, 300);
        assertTrue(player().x > x);
        assertEquals(y, player().y);
        // On the 240-pixel-wide screen the camera trails the hero's x by half the width, 120, give
        // or take 8.
        assertTrue("the camera follows", canvas().cameraX > camera && Math.abs(canvas().cameraX - (player().x - 120)) <= 8);
        player().x = x = 100;
        y = player().y;
        hold(56, 300); // 8 walks down
        assertTrue(player().y > y);
        assertEquals(x, player().x);
        // a wall (column 15, rows 18-24) stops the walk
        player().x = 200;
        player().y = 300;
        hold(RIGHT, 800);
        // Column 15 starts at pixel 15 * 16 = 240; the assertion lets the hero's right edge reach
        // at most 244.
        assertTrue("stopped at the wall, x " + player().x, player().x + player().width <= 15 * 16 + 4);
    }

    @Test
    public void t3_fireNextToTheNpcTalksAndTheChoiceBranchesTheScript() {
        // This position and direction 0 put the NPC within reach of fire.
        player().x = 120;
        player().y = 185;
        player().setDirection((byte) 0);
        press(FIRE);
        assertEquals(50, state());
        assertTrue(text("speechText").indexOf("光明顶上明教") >= 0);
        assertEquals("张三丰", get("speakerName"));
        // The next fire ends the speech and opens the question in state 25, which the right soft
        // key does not close.
        press(FIRE);
        assertEquals(25, state());
        press(RIGHT_SOFT);
        assertEquals("this question cannot be cancelled", 25, state());
        // DOWN then FIRE takes the second answer, whose branch speaks a different line.
        press(DOWN);
        press(FIRE);
        assertEquals(50, state());
        assertTrue(text("speechText").indexOf("准备妥当") >= 0);
        press(FIRE);
        waitField();
        // Three more fires step through the following speech until the line checked next is shown.
        press(FIRE);
        press(FIRE);
        press(FIRE);
        assertEquals(50, state());
        assertTrue(text("speechText").indexOf("向东走") >= 0);
        press(FIRE);
        assertEquals("a popup follows", 70, state());
        press(RIGHT_SOFT);
        waitField();
    }

    @Test
    public void t4_keyZeroAndATapTopLeftShowAndHideTheMinimap() {
        assertFalse(canvas().minimapShown);
        // Key code 48 is the 0 key; the tap at 30,20 is the top-left corner.
        press(48);
        assertTrue(canvas().minimapShown);
        tap(30, 20);
        assertFalse(canvas().minimapShown);
    }

    @Test
    public void t5_theEastExitLoadsTheSummitWithACutScene() {
        walkOff(420, 220, RIGHT);
        assertEquals(101, ScriptEngine.getVariable("MAP").value);
        boolean pan = false, delay = false, walk = false;
        // Polls up to 400 times at 20 ms, about 8 s, because each cut-scene state may last only
        // briefly; the |= keeps a state once it has been seen.
        for (int i = 0; i < 400 && !(pan && delay && walk); i++) {
            pan |= state() == 40;
            delay |= state() == 60;
            walk |= state() == 100;
            sleep(20);
        }
        assertTrue("camera pan", pan);
        assertTrue("delay", delay);
        assertTrue("scripted walk", walk);
        waitField();
        assertTrue(lastMessage().indexOf("灭绝师太") >= 0);
        // the summit's minimap, one pixel a tile, shows the hero's yellow dot where he stands
        press(48);
        // Scans the middle 120x120 of the 240x320 screen for pure yellow, masking off alpha, and
        // keeps the bounding box whose centre is the dot.
        int[] pixels = screen();
        int left = 240, right = 0, top = 320, bottom = 0;
        for (int y = 100; y < 220; y++) {
            for (int x = 60; x < 180; x++) {
                if ((pixels[y * 240 + x] & 0xffffff) == 0xffff00) {
                    left = Math.min(left, x);
                    right = Math.max(right, x);
                    top = Math.min(top, y);
                    bottom = Math.max(bottom, y);
                }
            }
        }
        press(48);
        int columns = canvas().map.pixelWidth / 16, rows = canvas().map.pixelHeight / 16;
        assertEquals(30, columns);
        // A centred one-pixel-per-tile map starts at (240 - columns) >> 1, subtraction binding
        // first: 30 columns give 105, so a hero at x 320 (tile 20) has his dot at 125, allowing 1
        // pixel either way.
        assertEquals((240 - columns >> 1) + player().x / 16, (left + right) / 2, 1);
        assertEquals((320 - rows >> 1) + player().y / 16, (top + bottom) / 2, 1);
    }

    @Test
    public void t6_fireFightsEnemiesNoticeAndHitAndAKillGivesExperienceAndGold() {
        Unit enemy = unit(11);
        int gold = player().inventory.gold, exp = player().exp, hp = player().hp;
        // Standing 30 pixels below the enemy, facing direction 0, lets it notice and strike him
        // during the 1.5 s wait.
        player().x = enemy.x;
        player().y = enemy.y + 30;
        player().setDirection((byte) 0);
        sleep(1500);
        assertTrue("the enemy noticed the hero", enemy.triggered);
        assertTrue("and hit him", player().hp < hp);
        fight(enemy);
        assertTrue("the enemy died", enemy.isDead());
        assertTrue("damage numbers", enemy.damageValues[0] > 0);
        assertTrue("gold " + gold + " -> " + player().inventory.gold, player().inventory.gold > gold);
        assertTrue("experience", player().exp > exp || player().level > 1);
        boolean loot = false;
        // Actors of sprite kind 8 are what the assertion treats as loot.
        java.util.Vector actors = (java.util.Vector) get("actors");
        for (int i = 0; i < actors.size(); i++) {
            loot |= ((Sprite) actors.elementAt(i)).kind == 8;
        }
        assertTrue("the kill leaves loot that flies to the hero", loot);
    }

    @Test
    public void t7_theBossShowsItsNameAndBarAndLevelsComeWithExperience() {
        Unit boss = unit(14);
        player().x = boss.x;
        // Standing 80 pixels above unit 14 is enough for the boss bar to show within 0.5 s.
        player().y = boss.y - 80;
        sleep(500);
        assertTrue(canvas().bossBarShown);
        assertEquals("灭绝师太", canvas().bossName);
        int level = player().level;
        // Adding exactly the experience still missing reaches nextLevelExp, so one level is gained
        // and hp refills to maxHp.
        player().addExperience(player().nextLevelExp - player().exp);
        assertEquals(level + 1, player().level);
        assertEquals(player().maxHp, player().hp);
    }

    @Test
    public void t8_killingEverythingOnTheSummitEndsTheStory() {
        for (int id = 11; id <= 14; id++) {
            Unit enemy = unit(id);
            if (enemy != null && !enemy.isDead()) { // a killed one is gone once its death is played
                player().x = enemy.x;
                player().y = enemy.y - 60;
                sleep(300);
                // Damage equal to the unit's whole hp kills it outright.
                enemy.applyDamage(enemy.hp);
            }
        }
        // The last kill starts a speech; fire then leads on through states 127 and 10.
        waitState(50);
        press(FIRE);
        waitState(127);
        waitState(10);
    }

    @Test
    public void t9_aDeathUsesARevivePillAndWithoutOneTheGameIsOver() {
        newGame();
        Slot revive = (Slot) player().inventory.find(GameConfig.itemInfos[8]);
        // Two passes for the two pills: each death waits up to 5 s for the revive, which restores
        // full hp and leaves `left` pills in the stack.
        for (int left = 1; left >= 0; left--) {
            player().applyDamage(player().hp);
            for (int i = 0; i < 100 && player().isDead(); i++) {
                sleep(50);
            }
            assertEquals(player().maxHp, player().hp);
            assertEquals(left, revive.count);
        }
        // With the stack used up, find returns null, so the next death cannot revive and state 126
        // follows.
        assertEquals(null, player().inventory.find(GameConfig.itemInfos[8]));
        player().applyDamage(player().hp);
        waitState(126);
        // the fade ends, then the game-over animation's second action stays on screen
        for (int i = 0; i < 200 && ((Number) get("gameOverAction")).intValue() != 1; i++) {
            sleep(50);
        }
        assertEquals(1, ((Number) get("gameOverAction")).intValue());
        screen();
        press(RIGHT_SOFT);
        assertEquals(10, state());
    }

    @Test
    public void u1_theCliffGameJumpsToTheLaneOfTheNextLedgeAndAWrongLaneFalls() {
        newGame();
        walkOff(30, 225, LEFT);
        waitField();
        assertEquals(1, ScriptEngine.getVariable("SMALL").value);
        // Maps lane numbers 0, 1 and 2 to the keys that jump to them: left, fire and right.
        int[] lanes = {LEFT, FIRE, RIGHT};
        // The key for ledge 1's lane is the correct jump, so ledgeIndex moves to 1 and no fall
        // starts.
        press(lanes[GameConfig.ledgeLanes[1]]);
        assertEquals(1, GameConfig.ledgeIndex);
        sleep(600);
        assertFalse("the right lane holds", GameConfig.falling);
        int tries = GameConfig.triesLeft;
        // (lane + 1) % 3 always names another lane, for example lane 2 gives 0 and the left key,
        // so this jump falls.
        press(lanes[(GameConfig.ledgeLanes[2] + 1) % 3]);
        waitState(70);
        assertTrue(text("activePopup").indexOf("失足跌落山崖") >= 0);
        press(RIGHT_SOFT);
        waitState(20);
        waitField();
        // After the fall's popup is closed, the cliff restarts with triesLeft one lower.
        assertEquals("5050.s starts the cliff again, one try fewer", tries - 1, GameConfig.triesLeft);
    }
}
