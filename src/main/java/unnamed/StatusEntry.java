package unnamed;

/**
 * A quest definition. kind 0 is a quest that is done once accepted; 1 to 5 are quests that stay
 * open until completed. An entry in state 1 unlocks by rule: 2 once entry targetId is done, 3 once
 * every entry but the last is done.
 */
public final class StatusEntry {
    public int id;
    public byte kind;
    public byte rule;
    /**
     * For rule 2, the id of the entry that must be done first.
     */
    public int targetId;
    public String description;
    public int expReward;
    public int goldReward;
}
