package unnamed;

/**
 * A row of /enemy.tbd: an enemy's (or the hero's) stats on top of its GameMap row. Stats at level
 * L are base + (L - 1) * per-level. Attacks i (actions 4 + i) each have a reach, a chance in
 * percent to be used when the hero is within reach, and a power.
 */
public final class BossTemplate extends GameMap {

	public int maxHp, maxMp, defense;
	public short parryRate;
	public byte critChance;
	public short[] attackRanges;
	public short actionInterval, defensePerLevel, parryRatePerLevel;
	public short aggroRange;
	public int expReward;
	public byte[] chances;
	public byte[] attackPerLevel;
	public short[] attack;
	public byte[] dropChances, dropItems;
	public byte mode, attackDelay, mpPerLevel;
	public boolean solid;
	public int hpPerLevel, gold;
}
