package unnamed;

/**
 * Per-frame arrays are all sized to frameCount, so any frame index must stay below it.
 */
public final class AnimationData {
	public short frameCount;
	public byte[] frameIndices;
	public short[] frameWidths;
	public byte[] frameDurations;
	public short[] frameX;
	public short[] frameY;

	public Rect hitBoxes;
	public Rect attackBoxes;
	public Rect bounds;

	/**
	 * The three boxes start as empty Rect objects, so they are never null after construction.
	 */
	public AnimationData(short frameCount) {
		this.frameCount = frameCount;

		frameIndices = new byte[frameCount];
		frameWidths = new short[frameCount];
		frameDurations = new byte[frameCount];
		frameX = new short[frameCount];
		frameY = new short[frameCount];

		hitBoxes = new Rect();
		attackBoxes = new Rect();
		bounds = new Rect();
	}
}
