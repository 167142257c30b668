package unnamed;

/**
 * Plain data holder; every field is public and has no defaults.
 */
public final class FileInfo {
    public String title;
    public String author;
    public byte flags;
    public short width;
    public short height;
    public short depth;
    public byte mode;
    public String[] tags;
}
