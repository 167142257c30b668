/*
 * An integer Value holding an int given directly or parsed from text; describe gives its decimal
 * form.
 */
package unnamed;

public final class IntValue extends Value {
    public int value = 0;

    // Accepts decimal, "0x" hexadecimal and leading-zero octal notation.
    public IntValue(String str) {
        // A lone "0" skips the prefix checks and parses as decimal zero, so no empty substring is
        // parsed; "017" gives 15 and "0x1F" gives 31.
        if (str.length() > 1) {
            if (str.startsWith("0x")) {
                this.value = Integer.parseInt(str.substring(2), 16);
                return;
            } else if (str.startsWith("0")) {
                this.value = Integer.parseInt(str.substring(1), 8);
                return;
            } else {
                this.value = Integer.parseInt(str);
                return;
            }
        }
        this.value = Integer.parseInt(str);
    }

    public IntValue(int value) {
        this.value = value;
    }

    public final String describe() {
        return Integer.toString(this.value);
    }
}
