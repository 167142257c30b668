package unnamed;

/**
 * Links an item's info to an index. describe wraps the item name in markup tags.
 */
public final class Slot {
    public ItemInfo owner;
    public Unit creator;
    public int index;
    public short duration;
    public long flags;
	
	public Slot(ItemInfo owner, int index) {this.owner = owner; this.index = index;}
    
    public final String describe() {return new StringBuffer("{fc=s0,bc=0}").append(owner.name).append("{default}").toString();}
}
