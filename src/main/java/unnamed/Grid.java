/*
 * Parallel per-index arrays of equal length size, holding a frame id, a dx/dy offset and attacking
 * and hittable flags.
 */
package unnamed;

public final class Grid {
	public short size;
	public short[] frameIds;
	public short[] dy;
	public short[] dx;
	public boolean[] attacking;
	public boolean[] hittable;

	public Grid(short size) {
		this.size = size;
		frameIds = new short[size];
		dx = new short[size];
		dy = new short[size];
		attacking = new boolean[size];
		hittable = new boolean[size]; 
	}
}
