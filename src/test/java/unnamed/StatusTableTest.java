/*
 * Builds a StatusTable by hand from four entries and one state byte per entry, without the
 * emulator, and checks accept, markCompleted and the state queries. In the states these tests rely
 * on, 1 marks a quest still locked behind others and 2 an accepted quest in progress. Completing a
 * quest releases the quests that wait for it.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/** The quest states: accepted, done, and the quests that unlock when others are done. */
public class StatusTableTest {
    /**
     * The ints are cast to byte for kind and rule, so only values from -128 to 127 survive
     * unchanged.
     */
    private static StatusEntry entry(int id, int kind, int rule, int targetId) {
        StatusEntry entry = new StatusEntry();
        entry.id = id;
        entry.kind = (byte) kind;
        entry.rule = (byte) rule;
        entry.targetId = targetId;
        return entry;
    }

    /** Quest 0 is done once accepted, 1 is a kill quest, 2 waits for 1, 3 waits for all before it. */
    private static StatusTable table() {
        StatusTable table = new StatusTable();
        // Entry 2 uses rule 2 with target 1, so it waits for quest 1 alone; entry 3 uses rule 3,
        // and its target is not read by these checks.
        table.entries = new StatusEntry[] {entry(0, 0, 0, 0), entry(1, 1, 0, 0), entry(2, 1, 2, 1), entry(3, 1, 3, 0)};
        table.states = new byte[] {0, 0, 1, 1};
        // The accepted list starts empty, so the size checked later counts only the accepts made
        // in each test.
        table.accepted = new Vector();
        return table;
    }

    @Test
    public void acceptingMarksTheQuestAndASecondAcceptIsIgnored() {
        StatusTable table = table();
        table.accept(new StatusEffect(table.entries[0]));
        table.accept(new StatusEffect(table.entries[1]));
        assertTrue(table.isDone(0));
        assertEquals(2, table.states[1]);
        assertTrue(table.isAccepted(1));
        assertFalse(table.isAvailable(1));
        // State 4 is set by hand so the second accept can be seen to leave the state alone and add
        // nothing, keeping the list at two entries.
        table.states[1] = 4;
        table.accept(new StatusEffect(table.entries[1]));
        assertEquals(2, table.accepted.size());
        assertEquals(4, table.states[1]);
    }

    @Test
    public void finishingAQuestEndsItAndUnlocksTheQuestsWaitingForIt() {
        StatusTable table = table();
        table.accept(new StatusEffect(table.entries[1]));
        table.markCompleted(1);
        assertTrue(table.isCompleted(1));
        assertFalse(table.isAccepted(1));
        assertTrue("quest 2 waited for quest 1", table.isAvailable(2));
        // Quest 3 stays locked at state 1 after only quest 1 is done, because rule 3 also needs
        // quests 0 and 2.
        assertEquals("quest 3 waits for quest 0 too", 1, table.states[3]);
        table.markCompleted(0);
        table.markCompleted(2);
        assertTrue(table.isAvailable(3));
    }
}
