/*
 * Wraps a single StatusEntry, held in a public field that callers may reassign.
 */
package unnamed;

/** An accepted quest. */
public final class StatusEffect {
    public StatusEntry entry;

    public StatusEffect(StatusEntry entry) {
        this.entry = entry;
    }
}
