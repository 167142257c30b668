package unnamed;

/**
 * Plain data holder; every field is public and has no defaults.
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
