/*
 * Base of IntValue and ArrayValue; each supplies describe() with its text.
 */
package unnamed;

public abstract class Value {
    public abstract String describe();
}
