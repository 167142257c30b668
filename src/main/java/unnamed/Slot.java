package unnamed;

/**
 * A stack of count items of one kind, and the timed effect of a used item on its target. describe
 * wraps the item name in markup tags.
 */
public final class Slot {
    public ItemInfo info;
    public Unit target;
    public int count;
    public short duration;
    public long lastTick;
	
	public Slot(ItemInfo info, int count) {this.info = info; this.count = count;}
    
    public final String describe() {return new StringBuffer("{fc=s0,bc=0}").append(info.name).append("{default}").toString();}
}
