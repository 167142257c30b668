package unnamed;

/** The true or false answer of a quest query (script commands 81, 82, 84 and 86). */
public final class ResultValue extends Value {
    public boolean value;

    public ResultValue(boolean value) {
        this.value = value;
    }

    public final String describe() {
        // In script comparisons and branches, true reads as 1 and false as 0.
        return value ? "true" : "false";
    }
}
