package unnamed;

/**
 * Parallel arrays that all have the same size length, indexed together.
 */
public final class Grid {
	public short size;
	public short[] positions;
	public short[] ends;
	public short[] spaces;
	public boolean[] actives;
	public boolean[] updates;

	public Grid(short size) {
		this.size = size;
		positions = new short[size];
		spaces = new short[size];
		ends = new short[size];
		actives = new boolean[size];
		updates = new boolean[size]; 
	}
}
