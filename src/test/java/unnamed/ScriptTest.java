/*
 * Runs two test scripts, one after the other, in a new game and checks ScriptEngine's variables,
 * the dialogue text and the hero's gold. The game must stop in dialogue state 50 with mode 2, and
 * D and the gold change only after FIRE closes the dialogue.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Play.*;

import org.junit.Test;
import org.junit.runner.RunWith;

/** ScriptEngine running src/test/resources/script/s1.s and s2.s in the game. */
@RunWith(Phone.class)
@Phone.Midlet("com.fenroto.client.DoMidlet")
public class ScriptTest {
    private static int variable(String name) {
        return ScriptEngine.getVariable(name).value;
    }

    @Test
    public void variablesCarryOverUnknownOnesReadZeroAndAScriptWaitsForTheDialogue() {
        toCover();
        newGame();
        // The gold is read before either script runs, so the last check counts only what the
        // scripts add.
        int gold = player().inventory.gold;
        canvas().pendingScript = "s1.s";
        waitField();
        canvas().pendingScript = "s2.s";
        waitState(50);
        assertEquals("suspended", 2, canvas().mode);
        assertEquals(2, variable("A"));
        assertEquals(0, variable("B"));
        assertEquals(16, variable("C"));
        assertEquals(0, variable("D"));
        assertTrue(text("speechText").indexOf("她说：\"稍等。\"") >= 0);
        press(FIRE);
        waitField();
        assertEquals(1, variable("D"));
        assertEquals(gold + 16, player().inventory.gold);
    }
}
