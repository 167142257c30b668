package unnamed;

/**
 * A row of /spriteStone.tbd: a soul stone. kind (1 to 5) is the weapon bonus it enhances, with
 * the values of that kind: 1 burn chance, duration and amount; 2 freeze chance and duration;
 * 3 poison chance, duration and amount; 4 strike chance; 5 lifesteal percent.
 */
public final class ConsumableType {
    public byte id;
    public String name;
    public String description;
    public byte kind;
    /** The icon column in hunjing.p. */
    public byte icon;
    /**
     * Price of one stone.
     */
    public int price;

    /**
     * Only the fields of the stone's own kind carry values; the others belong to other kinds.
     */
    public byte burnChance;
    public short burnDuration;
    public short burnAmount;
    public byte freezeChance;
    public short freezeDuration;
    public byte poisonChance;
    public short poisonDuration;
    public short poisonAmount;
    public byte strikeChance;
    public byte lifestealPct;
}
