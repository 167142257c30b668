package unnamed;

/**
 * The part arrays are all sized to partCount, so any part index must stay below it.
 */
public final class AnimationData {
	public short partCount;
	public byte[] partImages;
	public short[] partClips;
	public byte[] partTransforms;
	public short[] partX;
	public short[] partY;

	public Rect hitBox;
	public Rect attackBox;
	public Rect bounds;

	/**
	 * The three boxes start as empty Rect objects, so they are never null after construction.
	 */
	public AnimationData(short partCount) {
		this.partCount = partCount;

		partImages = new byte[partCount];
		partClips = new short[partCount];
		partTransforms = new byte[partCount];
		partX = new short[partCount];
		partY = new short[partCount];

		hitBox = new Rect();
		attackBox = new Rect();
		bounds = new Rect();
	}
}
