package unnamed;

/**
 * A skill record of Hero.skillData, read from a /skill*.tbd table; params holds its numbers as text.
 */
public final class FileInfo {
    public String name;
    public String description;
    public byte iconType;
    public short cooldown;
    public short mpCost;
    public short damage;
    public byte mode;
    public String[] params;
}
