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
	public byte poisonChance;
	public byte stunChance;
	public short silenceChance;

	public short poisonDuration;

	public short bleedDuration;
	public byte slowAmount;

	public short poisonAmount;
	public short bleedAmount;

	public short baseAttack;

	public String name;
	public String[] frameNames, imageNames;

}
