package unnamed;

/** A tile trigger: stepping on tile (x, y) of the map runs the script. */
public final class MapScript {
    /**
     * x and y count tiles of the map, not pixels.
     */
    public int x;
    public int y;
    public String script;

    public MapScript(int x, int y, String script) {
        this.x = x;
        this.y = y;
        this.script = script;
    }
}
