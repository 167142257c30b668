/*
 * Runs Inventory against small tables written into GameConfig's static arrays. Items land in
 * bag.items as Slot, consumables as ConsumableStack and equipment as Equipment, and save and load
 * round-trip them through Data streams.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The bag's stacking rules and its saved form, and the one bonus an equipment keeps. */
@RunWith(Phone.class)
public class InventoryTest {
    private Inventory bag;

    /**
     * The tables are global, so this reset also undoes anything a test changed in them, such as
     * the bonuses the last test adds to the sword key.
     */
    @Before
    public void tables() {
        ItemInfo bread = new ItemInfo();
        bread.typeId = 0;
        bread.name = "馒头";
        ItemInfo water = new ItemInfo();
        water.typeId = 1;
        water.name = "清水";
        GameConfig.itemInfos = new ItemInfo[] {bread, water};
        ConsumableType stone = new ConsumableType();
        stone.id = 0;
        GameConfig.consumableTypes = new ConsumableType[] {stone};
        ItemKey sword = new ItemKey();
        sword.id = 0;
        sword.name = "铁剑";
        sword.description = "";
        sword.burnChance = 10;
        sword.burnDuration = 3;
        sword.burnAmount = 5;
        GameConfig.equipKeys = new ItemKey[] {sword};
        bag = new Inventory();
    }

    @Test
    public void itemsFillTheirStackFirstAndTheRestSplitsIntoNewStacks() {
        // Stacks cap at 20: 12 + 15 = 27 fills the first stack to 20 and opens a second with 7.
        bag.addItem(GameConfig.itemInfos[0], 12);
        assertTrue(bag.addItem(GameConfig.itemInfos[0], 15));
        assertEquals(2, bag.items.size());
        assertEquals(20, ((Slot) bag.items.elementAt(0)).count);
        assertEquals(7, ((Slot) bag.items.elementAt(1)).count);
        // 45 waters become stacks of 20, 20 and 5, making five stacks in all.
        bag.addItem(GameConfig.itemInfos[1], 45);
        assertEquals(5, bag.items.size());
        assertEquals(5, ((Slot) bag.items.elementAt(4)).count);
        // Consumables obey the same cap: 19 + 3 fills a stack to 20 and leaves 2 in a new one.
        bag.addConsumable(GameConfig.consumableTypes[0], 19);
        bag.addConsumable(GameConfig.consumableTypes[0], 3);
        assertEquals(20, ((ConsumableStack) bag.items.elementAt(5)).count);
        assertEquals(2, ((ConsumableStack) bag.items.elementAt(6)).count);
        // two part-filled stacks: the first takes what fits, the second the rest
        bag.items.removeAllElements();
        bag.items.addElement(new Slot(GameConfig.itemInfos[0], 12));
        bag.items.addElement(new Slot(GameConfig.itemInfos[0], 15));
        bag.items.addElement(new ConsumableStack(GameConfig.consumableTypes[0], 12));
        bag.items.addElement(new ConsumableStack(GameConfig.consumableTypes[0], 15));
        // Of 10 more breads, 8 fill the first stack to 20 and the remaining 2 raise the second
        // from 15 to 17, with no new stack.
        bag.addItem(GameConfig.itemInfos[0], 10);
        bag.addConsumable(GameConfig.consumableTypes[0], 10);
        assertEquals(4, bag.items.size());
        assertEquals(20, ((Slot) bag.items.elementAt(0)).count);
        assertEquals(17, ((Slot) bag.items.elementAt(1)).count);
        assertEquals(20, ((ConsumableStack) bag.items.elementAt(2)).count);
        assertEquals(17, ((ConsumableStack) bag.items.elementAt(3)).count);
    }

    @Test
    public void aFullBagTakesNoNewStack() {
        // With room for one stack, a full stack of 20 fills the bag, so a different item returns
        // false and adds nothing.
        bag.maxSlots = 1;
        assertTrue(bag.addItem(GameConfig.itemInfos[0], 20));
        assertFalse(bag.addItem(GameConfig.itemInfos[1], 1));
        assertEquals(1, bag.items.size());
    }

    @Test
    public void usingUpAStackRemovesIt() {
        bag.addItem(GameConfig.itemInfos[0], 2);
        Slot slot = (Slot) bag.find(GameConfig.itemInfos[0]);
        // reduceItem removes the stack once its count reaches 0, so find then returns null.
        bag.reduceItem(slot, 1);
        assertEquals(1, slot.count);
        bag.reduceItem(slot, 1);
        assertNull(bag.find(GameConfig.itemInfos[0]));
        bag.addConsumable(GameConfig.consumableTypes[0], 2);
        bag.reduceConsumableById(0, 2);
        assertEquals(0, bag.items.size());
    }

    @Test
    public void aSavedBagLoadsWithItsGoldStacksAndEquipment() throws Exception {
        bag.gold = 1234;
        bag.addItem(GameConfig.itemInfos[1], 3);
        bag.addConsumable(GameConfig.consumableTypes[0], 4);
        Equipment sword = new Equipment(GameConfig.equipKeys[0]);
        sword.burnChance = 30; // raised by soul stones
        bag.addEquipment(sword);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bag.save(new DataOutputStream(bytes));
        Inventory loaded = Inventory.load(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        assertEquals(1234, loaded.gold);
        assertEquals(3, ((Slot) loaded.find(GameConfig.itemInfos[1])).count);
        assertEquals(4, ((ConsumableStack) loaded.find(GameConfig.consumableTypes[0])).count);
        Equipment again = (Equipment) loaded.find(GameConfig.equipKeys[0]);
        assertEquals(1, again.bonusType);
        // The loaded sword keeps its own raised burnChance of 30, not the key's 10, so save writes
        // the equipment's values.
        assertEquals(30, again.burnChance);
    }

    @Test
    public void aWriteThatFailsInAnEquipmentOrARecordCutShortInOneIsAnError() throws Exception {
        bag.addEquipment(new Equipment(GameConfig.equipKeys[0]));
        // Accepts 12 bytes and throws on the 13th, so the save fails partway through the bag.
        OutputStream twelveBytes = new OutputStream() {
            int room = 12;

            public void write(int b) throws IOException {
                if (room-- == 0) throw new IOException("full");
            }
        };
        try {
            bag.save(new DataOutputStream(twelveBytes));
            fail("the failed write is passed on");
        } catch (Exception expected) {
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bag.save(new DataOutputStream(bytes));
        // Dropping the last 2 bytes cuts the final equipment record short, and load must throw.
        byte[] cut = Arrays.copyOf(bytes.toByteArray(), bytes.size() - 2);
        try {
            Inventory.load(new DataInputStream(new ByteArrayInputStream(cut)));
            fail("the cut record is passed on");
        } catch (Exception expected) {
        }
    }

    @Test
    public void equipmentKeepsOnlyItsStrongestBonus() {
        ItemKey key = GameConfig.equipKeys[0];
        // The key now carries burn 10, poison 20 and strike 15; the equipment keeps one bonus,
        // type 4 with the 15% strike in its description, and zeroes burn and poison.
        key.poisonChance = 20;
        key.strikeChance = 15;
        Equipment equipment = new Equipment(key);
        assertEquals(4, equipment.bonusType);
        assertEquals(0, equipment.burnChance);
        assertEquals(0, equipment.poisonChance);
        assertTrue(equipment.description.indexOf("15%的几率发出1.5倍攻击力的一击") >= 0);
    }
}
