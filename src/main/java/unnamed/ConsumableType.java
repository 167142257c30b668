package unnamed;

/**
 * A row of /spriteStone.tbd: a soul stone. kind (1 to 5) is the weapon bonus it enhances, with
 * the gains of that kind: 1 attack, defense and speed gains for burning; 2 hp gain and bonus for
 * freezing; 3 mp gain, bonus and cap for poison; 4 crit gain for the strike; 5 dodge gain for
 * lifesteal.
 */
public final class ConsumableType {
    public byte id;
    public String name;
    public String description;
    public byte kind;
    /** The icon column in hunjing.p. */
    public byte icon;
    public int price;

    public byte attackGain;
    public short defenseGain;
    public short speedGain;
    public byte hpGain;
    public short hpBonus;
    public byte mpGain;
    public short mpBonus;
    public short mpCap;
    public byte critGain;
    public byte dodgeGain;
}
