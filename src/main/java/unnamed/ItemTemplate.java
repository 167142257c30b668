package unnamed;

/**
 * Per-level stats for a companion; Companion indexes these by level - 1.
 */
public final class ItemTemplate {
	public short id;
	public int maxHp;
	public short attackPower;
	public short defense;
	public short parryRate;
	public short attackDelay;
	public short attackRange;

	public short speed;

	public byte critChance;
	public byte burnChance;
	/** Percent chance that fusing soul stones succeeds. */
	public byte fusionChance;
	public byte freezeChance;
	public byte poisonChance;

	public short burnAmount;

	public short poisonDuration;
	public short poisonAmount;

	public short burnDuration;
	public short freezeDuration;

	/** Beyond this distance from the hero the companion jumps back to it. */
	public short chaseRange;

	public String name;
	public String[] imageNames, maskNames;

}
