/*
 * Checks that IntValue parses decimal, 0x hex, leading-zero octal and negative literals; 017 gives
 * 15.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class IntValueTest {
    @Test
    public void readsDecimalHexAndOctalLiterals() {
        assertEquals(42, new IntValue("42").value);
        assertEquals(31, new IntValue("0x1F").value);
        assertEquals(15, new IntValue("017").value);
        assertEquals(0, new IntValue("0").value);
        assertEquals(-7, new IntValue("-7").value);
    }
}
