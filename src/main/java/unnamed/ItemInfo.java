package unnamed;

public final class ItemInfo
{
	/** 物品ID */
	public byte typeId;
	
	/** 物品子类型 */
	public byte subType;
	
	/** 物品名 */
	public String name;
	
	/** 物品介绍 */
	public String description;
	
	/** 物品品级 */
	public byte rarity;
	/**
	 * Range and weight fields kept as read; no rule on them is shown here.
	 */
	public byte minLevel;
	public byte maxLevel;
	public short weight;
	public byte slot;
	
	public byte flags;
	
	/** 物品售价 */
	public int price;
	
	public ItemInfo()
	{
		
	}
}
