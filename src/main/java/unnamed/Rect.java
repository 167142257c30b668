package unnamed;

/**
 * A box relative to a sprite's position: hit box, attack box or frame bounds of an AnimationData.
 */
public final class Rect {
    /**
     * AnimSet reads these as four shorts. Width and height run from (x, y) like the other
     * rectangles DrawUtil tests.
     */
    public short x, y, width, height;
}
