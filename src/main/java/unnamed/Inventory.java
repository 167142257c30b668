/*
 * Keeps the player's gold and one Vector of mixed entries: Slot stacks of items, single Equipment
 * pieces and ConsumableStack stacks. addItem and addConsumable first top up existing stacks of the
 * same type to stackSize, then append new stacks while fewer than maxSlots entries exist. The
 * reduce methods lower a count and drop the entry once it reaches zero or below. save and load
 * write and read the same layout: a gold int, an entry count, then for each entry a tag byte (0
 * equipment, 1 slot, 2 consumable) followed by its data, so a change to one must be mirrored in
 * the other.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * 背包：一个格子可放多个同类物品（Slot），装备则每一个格子就一件（Equipment），
 * 消耗品一个格子可放多个（ConsumableStack）。
 */
public final class Inventory
{
	/** 金钱 */
	public int gold;

	/** 最大有几个格子 */
	public int maxSlots;
	
	/** 格子放的上限 */
	public int stackSize;
	
	/** 物品栏，用vector来装 */
	public Vector items;
	
	/**
	 * Starts a fresh inventory with 5000 gold, room for 56 entries and 20 per stack; load builds
	 * on this and then overwrites gold.
	 */
	public Inventory()
	{
		gold   = 5000;
		maxSlots = 56;
		stackSize   = 20;
		items  = new Vector(); // 物品栏
	}
	
	/** 加入一个itemInfo（物品）为一格，数量为amount */
	public final boolean addItem(ItemInfo itemInfo, int amount)
	{
		Slot slot;

		// If no matching slot exists, the whole amount goes to new slots. Each matching slot takes
		// what it can of the amount still left, and the rest carries on.
		int left = amount;
		// Worked example with stackSize 20: a matching slot holding 15 and an amount of 8 fails
		// the test below (15 > 20 - 8), so the slot is filled to 20 and left becomes 15 + 8 - 20 =
		// 3, which later goes into a new slot.
		for (int i = 0; i < items.size(); i++)
		{
			if (items.elementAt(i) instanceof Slot)// items是个vector内储存很多放物品的格子
				if ((slot = (Slot)items.elementAt(i)).info.typeId == itemInfo.typeId)// 容器内容物
				{
//					如果格子放的量 <= 格子的上限量减增加的量，
//					就是上限量减去新增的量之後，格子还能再多加这麽多的量，那就加啊。
//					所以增加之後，格子满了没有多出来，本来就全部成功增加进格子。
					if (slot.count <= stackSize - left)
					{
						slot.count += left;
						return true;
					}
					else// 本来的格子量 + 增加量 大过格子上限，那就要本来的格子量加 = 格子上限量
					{
						left = slot.count + left - stackSize;// 剩余量=格子量 + 增加量 - 格子上限量
						slot.count = stackSize;
					}
				}
		}
		
		// Whole stacks are appended while more than one stack's worth remains; an exact multiple
		// leaves one full stack for the final step. If maxSlots is reached here, the stacks
		// already appended and the slots filled above stay in place while false is returned.
		for(; left > stackSize; left -= stackSize)
		{
			if(items.size() >= maxSlots)// 物品栏格子数量>= 上限
				return false;
			// 将itemInfo固定成起始段又设好数量与种类的格子
			items.addElement(new Slot(itemInfo, stackSize));
		}
		
		// left is only zero or negative here for a zero or negative amount with no matching slot,
		// and that also returns false.
		if(left > 0 && items.size() < maxSlots)
		{
			// 将剩下的东西放一格
			items.addElement(new Slot(itemInfo, left));
			return true;
		}
		return false;
	}
	
	/** 一种消耗品类型再加入个数 */
	public final boolean addConsumable(ConsumableType type, int amount)
	{
		// Same top-up, full-stack and remainder steps as addItem, matching stacks by type.id
		// instead of typeId.
		ConsumableStack stack;
		int left = amount;
		for (int i = 0; i < items.size(); i++)
		{
			if (items.elementAt(i) instanceof ConsumableStack)
				if ((stack = (ConsumableStack)items.elementAt(i)).type.id == type.id)
				{
					if (stack.count <= stackSize - left)
					{
						stack.count += left;
						return true;
					}
					else
					{
						left = stack.count + left - stackSize;
						stack.count = stackSize;
					}
				}
		}
		
		for (; left > stackSize; left -= stackSize)
		{
			if (items.size() >= maxSlots)
				return false;
			items.addElement(new ConsumableStack(type, stackSize));
		}

		if (left > 0 && items.size() < maxSlots)
		{
			items.addElement(new ConsumableStack(type, left));
			return true;
		}
		return false;
	}
	
	/** 移除物品栏 */
	public final void removeItem(Slot slot)
	{
		items.removeElement(slot);
	}
	
	/** 减少物品数量一些 */
	public final void reduceItem(Slot slot, int amount)
	{
		// amount is not checked against the count; any result at or below zero removes the slot.
		slot.count -= amount;
		if (slot.count <= 0)
			items.removeElement(slot);
	}
	
	/** 减少消耗品stack的数量amount个 */
	public final void reduceConsumable(ConsumableStack stack, int amount)
	{
		stack.count -= amount;
		if (stack.count <= 0)
			items.removeElement(stack);
	}
	
	/** 减少消耗品栏，id为目标 */
	public final void reduceConsumableById(int id, int amount)
	{
		// Only the first stack whose type.id equals id is reduced; if amount exceeds its count
		// that stack is removed and the excess is not taken from other stacks. With no match
		// nothing changes.
		for (int i = 0; i < items.size(); i++)
		{
			Object obj = items.elementAt(i);
			ConsumableStack stack;
			if ((obj instanceof ConsumableStack) &&
				(stack = (ConsumableStack)obj).type.id == id)
			{
				stack.count -= amount;
				if (stack.count <= 0)
					items.removeElementAt(i);
				break;
			}
		}
	}
	
	/** 添加一个装备 */
	public final boolean addEquipment(Equipment accessory)
	{
		// Equipment is never stacked and maxSlots is not checked here, so only null is refused.
		if (accessory != null )
		{
			items.addElement(accessory);
			return true;
		}
		return false;
	}
	
	/** 移除一个装备 */
	public final void removeEquipment(Equipment accessory)
	{
		items.removeElement(accessory);
	}
	
	/** 移除第一个与key相符的装备 */
	public final void removeEquipmentByKey(ItemKey key)
	{
		// Matches template.id against key.id and removes just the first such equipment.
		for (int i = 0; i < items.size(); i++)
		{
			Object obj = items.elementAt(i);
			Equipment accessory;
			if ((obj instanceof Equipment) &&
				(accessory = (Equipment)obj).template.id == key.id)
			{
				items.removeElementAt(i);
				break;
			}
		}
	}
	
	/** 删除指定格子 */
	public final void removeAt(int index)
	{
		items.removeElementAt(index);
	}
	
	/** get index 的组件 */
	public final Object find(Object key)
	{
		for (int i = 0; i < items.size(); i++)
		{
			Object obj;
			// The argument is compared with equals against the slot's info, equipment template or
			// consumable type, so it must be one of those objects, not a numeric index.
			if ((obj = items.elementAt(i)) instanceof Slot &&
				((Slot)obj).info.equals(key))
				return obj;
			else if (obj instanceof Equipment &&
				((Equipment)obj).template.equals(key))
				return obj;
			else if (obj instanceof ConsumableStack &&
				((ConsumableStack)obj).type.equals(key))
				return obj;
		}
		return null;
	}
	
	/** 读物品栏 */
	public static Inventory load(DataInputStream inventoryStream) throws IOException
	{
		Inventory inventory = new Inventory();
		
		try
		{
			// 读的顺序与 save(DataOutputStream) 写的顺序相同
			inventory.gold	 = inventoryStream.readInt();
			
			int numberOfItems = inventoryStream.readInt();
			
			
			for (int i = 0; i < numberOfItems; i++)
			{
				// 0: 装备，1: 物品格子，2: 消耗品
				byte type = inventoryStream.readByte();
				
				if (type == 0)
				{
					Equipment accessory = Equipment.load(inventoryStream);
					inventory.items.addElement(accessory);
				}
				else if (type == 1)
				{
					byte typeId	= inventoryStream.readByte(); // 物品编号，作为GameConfig.itemInfos的索引
					// This byte is the slot's count, written by save as (byte)slot.count.
					byte index	= inventoryStream.readByte();
					Slot slot	= new Slot(GameConfig.itemInfos[typeId], index);
					inventory.items.addElement(slot);
				}
				else
				{
					// Any tag other than 0 or 1 is read as a consumable stack: type id, then
					// count.
					byte id		= inventoryStream.readByte();
					byte stackSize = inventoryStream.readByte();
					ConsumableStack stack
								= new ConsumableStack(GameConfig.consumableTypes[id], stackSize);
					inventory.items.addElement(stack);
				}
			}
		}
		catch (Exception exception)
		{
			// A read failure goes on to the caller; no partial inventory is returned.
			exception.printStackTrace();
			throw exception;
		}
		return inventory;
	}
	
	/** 存入物品栏 */
	public final void save(DataOutputStream inventoryStream) throws IOException
	{
		try
		{
			inventoryStream.writeInt(gold);
			inventoryStream.writeInt( items.size() );
			
			for (int i0 = 0; i0 < items.size(); i0++)
			{
				Object obj;
				if ((obj = items.elementAt(i0)) instanceof Equipment )
				{
					inventoryStream.writeByte(0);
					
					Equipment accessory;
					(accessory = (Equipment)obj).save(inventoryStream);
				}
				else if (obj instanceof Slot)
				{
					inventoryStream.writeByte(1);
					
					Slot slot = (Slot)obj;
					inventoryStream.writeByte(slot.info.typeId);
					// The count takes one byte, matching the single readByte in load.
					inventoryStream.writeByte((byte)slot.count);
				}
				else if (obj instanceof ConsumableStack)
				{
					inventoryStream.writeByte(2);
					
					ConsumableStack stack = (ConsumableStack)obj;
					inventoryStream.writeByte(stack.type.id);
					inventoryStream.writeByte((byte)stack.count);
				}
			}
		}
		catch (Exception exception)
		{
			exception.printStackTrace();
			throw exception;
		}
	}
}
