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
	/** Seconds the item's attack or defence bonus lasts. */
	public byte duration;
	/** Percent of HP (sub type 0) or MP (sub type 1) the item restores. */
	public byte mpPercent;
	public byte hpPercent;
	/** Percent added to attack (sub type 0) or defence (sub type 1) while the bonus lasts. */
	public byte attackBonus;
	public short defenseBonus;
	
	/** 物品售价 */
	public int price;
	
	public ItemInfo()
	{
		
	}
}
