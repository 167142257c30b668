package unnamed;

/**
 * Per-level stats for a companion; Companion indexes these by level - 1, and experience is copied
 * into maxHp.
 */
public final class ItemTemplate {
	public short id;
	public int experience;
	public short attackPower;
	public short defense;
	public short critRate;
	public short counterLimit;
	public short attackRange;

	public short speed;

	public byte dodgeChance;
	public byte slowChance;
	/** Percent chance that fusing soul stones succeeds. */
	public byte fusionChance;
	public byte stunChance;
	public byte silenceChance;

	public short poisonDuration;

	public short bleedDuration;
	public short slowAmount;

	public short poisonAmount;
	public short bleedAmount;

	/** Beyond this distance from the hero the companion jumps back to it. */
	public short chaseRange;

	public String name;
	public String[] frameNames, imageNames;

}
