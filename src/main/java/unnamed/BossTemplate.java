package unnamed;

/**
 * Boss stats and per-frame tables kept as plain fields on top of GameMap.
 */
public final class BossTemplate extends GameMap {

	public int maxHp, attack, defense;
	public short critRate;
	public byte dodgeChance;
	public short attackRange, moveSpeed;
	public short stunThreshold;
	public short phaseCount, aggroRange;
	public int expReward;
	public byte[] frameCounts;
	public byte[] frameDurations;
	public short[] frameWidths;
	public short[] frameHeights;
	public byte frameTotal;
	public boolean enraged;
	public byte[] hitX, hitY;
	public int totalFrames;
	public byte phaseIndex;
	public short shieldAmount;
}
