package unnamed;

/**
 * A row of /npc.tbd: the definition of a map NPC, prop, trigger or enemy. BossTemplate adds an
 * enemy's stats from /enemy.tbd.
 */
public class GameMap {
    /**
     * BossTemplate rows share these fields with plain NPC rows.
     */
    public short id;
    /** Shown as the boss name above the boss bar. */
    public String name;
    /** The animation key: /action/&lt;animName&gt;.n. */
    public String animName;
    /** The images of the animation, /action/&lt;imageName&gt;.p, and their .pt masks ("0" for none). */
    public String[] imageNames, maskNames;
    /** The sprite kind: 0, 5 and 6 make an enemy Unit, anything else an Actor. */
    public byte category;
    /** Quest marks, "quest,condition;...". */
    public String questMarks;
}
