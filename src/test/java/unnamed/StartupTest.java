/*
 * Follows DoMidlet from launch through the sound question, the cover menu and its help, about,
 * settings, pause, more-games and exit screens. The tests run in name order because each one
 * starts where the one before left the game. Key presses go through Play, which waits for the
 * frame loop to take each key, so the state checked after a press is the handled one. Settings are
 * checked twice: once in the GameSet record store, through gameSet, and once in a fresh GameConfig
 * that runs its private loadSettings. The last test ends the MIDlet, so it must stay last.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.Play.*;

import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

/** The jobs from start-up to the cover menu and its screens, in the order a player meets them. */
@RunWith(Phone.class)
@Phone.Midlet("com.fenroto.client.DoMidlet")
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartupTest {
    private static byte[] gameSet() throws Exception {
        // The store is opened with create set to false, so the game must already have written it;
        // record 1 holds the settings checked below.
        RecordStore store = RecordStore.openRecordStore("GameSet", false);
        byte[] record = store.getRecord(1);
        store.closeRecordStore();
        return record;
    }

    @Test
    public void t1_theSoundAnswerIsStoredAndTheLogoLeadsToTheCover() throws Exception {
        // State 0 comes first, then the sound question, state 6, which RIGHT_SOFT answers with
        // off.
        waitState(0);
        waitState(6);
        press(RIGHT_SOFT);
        assertEquals(7, state());
        assertEquals(0, gameSet()[0]);
        waitState(10);
        // Answering off must leave no music player created.
        assertNull(GameConfig.musicPlayer);
    }

    @Test
    public void t2_leftAndRightWrapThroughTheSevenEntries() {
        toCover();
        assertEquals(0, ((Number) get("coverIndex")).intValue());
        press(LEFT);
        // LEFT from entry 0 wraps to 6, the last of the seven entries, and the two RIGHT presses
        // then pass 0 to reach 1.
        assertEquals(6, ((Number) get("coverIndex")).intValue());
        press(RIGHT);
        press(RIGHT);
        assertEquals(1, ((Number) get("coverIndex")).intValue());
        press(LEFT);
        assertEquals(0, ((Number) get("coverIndex")).intValue());
    }

    @Test
    public void t3_helpAndAboutOpenFromTheCoverAndTheRightSoftKeyGoesBack() {
        choose(2);
        assertEquals(1, state());
        assertTrue(text("dialog").indexOf("操作方法") >= 0);
        press(RIGHT_SOFT);
        assertEquals(10, state());
        choose(5);
        assertEquals(2, state());
        assertTrue(text("dialog").indexOf("V1.0.0") >= 0);
        press(RIGHT_SOFT);
        assertEquals(10, state());
    }

    @Test
    public void t4_settingsChangeVolumeAndRecoveryAndAreKeptForTheNextStart() throws Exception {
        choose(4);
        assertEquals(3, state());
        // Two RIGHT presses raise the volume to 2, and three LEFT presses would take it below
        // zero; the checks show it stops at 0 and drops the player.
        press(RIGHT);
        press(RIGHT);
        assertEquals(2, GameConfig.bgmIndex);
        press(LEFT);
        press(LEFT);
        press(LEFT);
        assertEquals("volume stops at 0", 0, GameConfig.bgmIndex);
        assertNull("volume 0 releases the player", GameConfig.musicPlayer);
        // These presses leave the volume at 1 and turn on both recovery options, as the record and
        // loadSettings checks below confirm.
        press(RIGHT);
        press(DOWN);
        press(RIGHT);
        press(DOWN);
        press(DOWN);
        press(LEFT);
        press(RIGHT_SOFT);
        assertEquals(10, state());
        byte[] saved = gameSet();
        assertEquals(1, saved[0]);
        // The record is read in order: the volume byte first, then the two recovery flags.
        DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(saved));
        in.readByte();
        assertTrue(in.readBoolean());
        assertTrue(in.readBoolean());
        // a new start reads the settings back
        GameConfig.bgmIndex = 0;
        GameConfig again = new GameConfig();
        java.lang.reflect.Method load = GameConfig.class.getDeclaredMethod("loadSettings");
        load.setAccessible(true);
        load.invoke(again);
        assertEquals(1, GameConfig.bgmIndex);
        assertTrue((Boolean) get(again, "autoRestoreHp"));
        assertTrue((Boolean) get(again, "autoRestoreMp"));
    }

    @Test
    public void t5_pauseShowsThePauseScreenUntilTheRightSoftKey() {
        toCover();
        // hideNotify is the MIDP call made when the canvas leaves the screen; here it moves the
        // game to pause state 19.
        canvas().hideNotify();
        assertEquals(19, state());
        // FIRE and LEFT_SOFT are pressed to show that only the right soft key leaves the pause.
        press(FIRE);
        press(LEFT_SOFT);
        assertEquals(19, state());
        press(RIGHT_SOFT);
        assertEquals(10, state());
    }

    @Test
    public void t6_moreGamesAndExitAskFirstAndTheSoftKeyCornersAnswer() {
        choose(3);
        assertEquals(8, state());
        press(RIGHT_SOFT);
        assertEquals(10, state());
        choose(6);
        assertEquals(9, state());
        // Taps are read as soft keys by screen corner on the 240x320 screen: (20, 300) is
        // bottom-left and (220, 300) bottom-right.
        tap(20, 300);
        assertEquals("a tap bottom-left is the left soft key, no", 10, state());
        choose(6);
        tap(220, 300);
        assertEquals("the channel screen before quitting", 11, state());
        // The key is pressed directly, with a fixed wait, because the check is that the MIDlet
        // stopped, not that a frame took the key.
        canvas().keyPressed(RIGHT_SOFT);
        sleep(200);
        // The check passes whether the instance was cleared or is only no longer started.
        assertFalse("the right soft key quits", com.fenroto.client.DoMidlet.instance != null
                && com.fenroto.client.DoMidlet.instance.started);
    }
}
