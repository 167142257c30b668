package unnamed;

/**
 * A row of /equip.tbd: an equipment template. Equipment copies the special on-hit effect from it;
 * Hero adds the five stat bonuses while it is worn.
 */
public final class ItemKey {
    public byte id;
    public String name;
    public String description;
    /** The equipment slot, 0 (the weapon) to 3. */
    public byte slot;
    /** The weapon's image, /action/&lt;actionName&gt;.p. */
    public String actionName;
    /** Picks the weapon's attack images: below 4, below 8, or above. */
    public byte weaponType;
    /** The icon column in zhuangbei.p. */
    public byte iconIndex;
    /**
     * Price before any soul-stone enhancement.
     */
    public int basePrice;
    /** Twice the cap of a soul-stone enhanced amount. */
    public byte maxStat;

    /**
     * The five stat bonuses that Hero adds while the item is worn.
     */
    public short hpBonus;
    public short mpBonus;
    public short attackBonus;
    public short defenseBonus;
    public short parryBonus;

    /**
     * The on-hit special that Equipment copies, in the same terms as the soul-stone values of each
     * kind.
     */
    public byte strikeChance;
    public byte lifestealPct;
    public byte poisonChance;
    public short poisonDuration;
    public short poisonAmount;
    public byte freezeChance;
    public short freezeDuration;
    public byte burnChance;
    public short burnDuration;
    public short burnAmount;
}
