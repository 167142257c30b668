package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.Play.*;


import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

/** The game menu and what it drives: skills, item keys, quests, shop, equipment, bag, companion. */
@RunWith(Phone.class)
@Phone.Midlet("com.fenroto.client.DoMidlet")
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    @Test
    public void t1_skillsAreTaughtBoundToKeysAndUsedWithTheirChecks() {
        toCover();
        newGame();
        // A new game knows 3 skills, with skills 0 and 1 bound to slots 0 and 1.
        assertEquals(3, Hero.learnedSkills.size());
        assertEquals(0, GameConfig.slotIds[0]);
        assertEquals(1, GameConfig.slotIds[1]);
        int mp = player().mp;
        press(49); // 1
        // A cast takes the skill's mpCost at once.
        assertEquals(mp - Hero.skillData[0].mpCost, player().mp);
        sleep(500); // the cast ends
        // A press straight after the cast is refused while the skill recharges.
        press(49);
        assertTrue(lastMessage().indexOf("技能还没准备好") >= 0);
        press(55); // 7
        assertTrue(lastMessage().indexOf("请设置技能") >= 0);
        // 5 mp is too little for the skill on key 3, so that cast is refused.
        player().mp = 5;
        press(51); // 3
        assertTrue(lastMessage().indexOf("能量不足") >= 0);
        // the skills tab binds skill 0 to the key 7
        press(RIGHT_SOFT);
        assertEquals(80, state());
        press(RIGHT);
        press(RIGHT);
        press(FIRE);
        press(FIRE);
        press(RIGHT);
        press(RIGHT);
        press(FIRE);
        // Binding skill 0 to slot 2 clears slot 0 to -1, so a skill sits in at most one slot.
        assertEquals(0, GameConfig.slotIds[2]);
        assertEquals(-1, GameConfig.slotIds[0]);
        // Two DOWN presses reach a passive skill, which cannot be bound and raises a popup.
        press(DOWN);
        press(DOWN);
        press(FIRE);
        assertEquals(70, state());
        assertTrue(text("activePopup").indexOf("被动技能无法设置快捷方式") >= 0);
        press(RIGHT_SOFT);
        assertEquals(80, state());
        press(RIGHT_SOFT);
        press(RIGHT_SOFT);
        assertEquals(30, state());
        // key 7 casts skill 0 at skill 0's cost, not at that of skill 2, whose slot it is in
        for (int i = 0; i < 200 && player().skillEnergy[2] < player().skillMaxEnergy[2]; i++) {
            sleep(50); // it charges
        }
        player().mp = player().maxMp;
        press(55);
        assertEquals(player().maxMp - Hero.skillData[0].mpCost, player().mp);
    }

    /**
     * Places the hero 45 pixels below the given spot, facing direction 0, so fire reaches whoever
     * stands there.
     */
    private static void talkTo(int x, int y) {
        player().x = x;
        player().y = y + 45;
        player().setDirection((byte) 0);
        sleep(200); // the camera follows, so the one talked to is on the screen
        press(FIRE);
    }

    @Test
    public void t2_theShopSellsByQuantityAndTotalAndBuysBackAtHalfPrice() {
        talkTo(300, 140);
        assertEquals(25, state());
        press(FIRE);
        assertEquals(51, state());
        int gold = player().inventory.gold;
        // FIRE picks the first item and each RIGHT raises the count by one, from 1 to 3, with the
        // total at 3 times the price.
        press(FIRE);
        press(RIGHT);
        press(RIGHT);
        assertEquals(3, ((Number) get("tradeCount")).intValue());
        int price = GameConfig.itemInfos[0].price;
        assertEquals(3 * price, ((Number) get("tradePrice")).intValue());
        press(FIRE);
        assertEquals(gold - 3 * price, player().inventory.gold);
        assertEquals(3, count(0));
        // too little money
        player().inventory.gold = 5;
        press(FIRE);
        press(FIRE);
        assertEquals(70, state());
        assertTrue(text("activePopup").indexOf("金钱不足") >= 0);
        assertEquals(3, count(0));
        press(RIGHT_SOFT);
        assertEquals(51, state());
        press(RIGHT_SOFT);
        waitField();
        // selling pays half
        player().inventory.gold = 1000;
        talkTo(300, 140);
        // DOWN selects the second choice, selling.
        press(DOWN);
        press(FIRE);
        assertEquals(51, state());
        // The sell list follows the bag's order, so the cursor steps right once per stack ahead of
        // the bread.
        int at = player().inventory.items.indexOf(player().inventory.find(GameConfig.itemInfos[0]));
        for (int i = 0; i < at; i++) {
            press(RIGHT);
        }
        press(FIRE);
        press(FIRE);
        // A sale pays price / 2 with integer division; a price of 15 would pay 7.
        assertEquals(1000 + price / 2, player().inventory.gold);
        assertEquals(2, count(0));
        press(RIGHT_SOFT);
        waitField();
    }

    /** Opens the game menu on tab `tab` and focuses its list. */
    private static void openTab(int tab) {
        press(RIGHT_SOFT);
        assertEquals(80, state());
        // Tabs are picked with RIGHT from tab 0, and FIRE then enters the tab's list.
        for (int i = 0; i < tab; i++) {
            press(RIGHT);
        }
        press(FIRE);
    }

    private static void toItem(Object item) {
        // If the item is not in the bag, indexOf gives -1 and the cursor stays where it is.
        int at = player().inventory.items.indexOf(item);
        while (((Number) get("choiceIndex")).intValue() < at) {
            press(RIGHT);
        }
    }

    private static void closeMenu() {
        // Backs out up to four times and stops as soon as state 30 is reached, so it works from
        // any depth up to four.
        for (int i = 0; i < 4 && state() != 30; i++) {
            press(RIGHT_SOFT);
        }
        assertEquals(30, state());
    }

    @Test
    public void t3_aFoodBoundToStarIsEatenByTheKeyAndTheBagEatsAndDrops() {
        openTab(1);
        toItem(player().inventory.find(GameConfig.itemInfos[0]));
        press(FIRE);
        press(FIRE); // set hotkey: the * slot
        press(FIRE);
        // The * key's slot, slot 4, now holds item 0.
        assertEquals(0, GameConfig.slotIds[4]);
        closeMenu();
        sleep(800); // the slot charges
        player().hp = 50;
        press(42); // *
        assertEquals(1, count(0));
        assertTrue(player().hp > 50);
        assertTrue(String.valueOf(get("bannerText")).indexOf("吃下了馒头") >= 0);
        assertTrue("the first food eaten raises the attack", player().buffBonus[2] > 0);
        press(42);
        assertEquals("not charged yet", 1, count(0));
        // the bag: eat, then drop
        player().inventory.addItem(GameConfig.itemInfos[4], 2);
        openTab(1);
        Object water = player().inventory.find(GameConfig.itemInfos[4]);
        toItem(water);
        // mp is set low so that eating the water visibly raises it.
        player().mp = 10;
        press(FIRE);
        press(DOWN);
        press(FIRE); // eat, which closes the menu
        assertEquals(1, count(4));
        assertTrue(player().mp > 10);
        assertEquals(30, state());
        openTab(1);
        toItem(water);
        press(FIRE);
        press(DOWN);
        press(DOWN);
        press(FIRE); // drop
        assertEquals(0, count(4));
        closeMenu();
        // auto-recover eats the bound food below a quarter of the HP
        sleep(600);
        // A tenth of maxHp is below the quarter that triggers auto-recover, which eats the last
        // bound bread.
        player().hp = player().maxHp / 10;
        sleep(300);
        assertEquals(0, count(0));
        assertTrue(player().hp > player().maxHp / 10);
    }

    @Test
    public void t4_theEquipmentTabEquipsChangesAndRemovesAndTheStatsFollow() {
        Equipment coat = null;
        // Keeps the last Equipment in the bag whose template slot is 1, the body slot that one
        // RIGHT selects below.
        for (int i = 0; i < player().inventory.items.size(); i++) {
            Object item = player().inventory.items.elementAt(i);
            if (item instanceof Equipment && ((Equipment) item).template.slot == 1) {
                coat = (Equipment) item;
            }
        }
        assertNotNull("start.s gave a coat", coat);
        int maxHp = player().maxHp, defense = player().defensePower;
        openTab(0);
        press(RIGHT); // slot 1, the body
        press(FIRE);
        press(FIRE); // equip: the candidates
        press(FIRE);
        assertEquals(coat, player().equipment[1]);
        assertTrue(player().maxHp > maxHp);
        assertTrue(player().defensePower > defense);
        press(FIRE);
        press(DOWN);
        press(FIRE); // remove
        assertNull(player().equipment[1]);
        // Removing the coat restores maxHp exactly and returns the coat to the bag.
        assertEquals(maxHp, player().maxHp);
        assertTrue(player().inventory.items.contains(coat));
        closeMenu();
    }

    @Test
    public void t5_aQuestIsOfferedLoggedCountedAndRewardedAndTheCompanionJoins() {
        // Tab 4 lists quests; with none accepted it shows only a popup.
        openTab(4);
        assertEquals(70, state());
        assertTrue(text("activePopup").indexOf("暂无任务") >= 0);
        closeMenu();
        // The quest giver at 360,300 asks in state 22; RIGHT then FIRE declines, and the next talk
        // accepts with FIRE.
        talkTo(360, 300);
        assertEquals(22, state());
        press(RIGHT);
        press(FIRE); // decline
        assertEquals(50, state());
        press(FIRE);
        waitField();
        assertFalse(canvas().quests.isAccepted(0));
        talkTo(360, 300);
        press(FIRE); // accept
        waitField();
        assertTrue(canvas().quests.isAccepted(0));
        assertEquals(1, ((java.util.Vector) get("questTexts")).size());
        assertTrue(canvas().killCountOn);
        openTab(3);
        assertTrue(text("activePopup").indexOf("尚无幻兽") >= 0);
        closeMenu();
        // two traitors on the summit, reached by the east exit and fought with fire
        walkOff(420, 220, RIGHT);
        waitField();
        for (int id = 11; id <= 12; id++) {
            Unit enemy = unit(id);
            fight(enemy);
            assertTrue(enemy.isDead());
        }
        // Waits up to 5 s for the kills to mark the quest done; done is not completed, which needs
        // the reward talk.
        for (int i = 0; i < 100 && !canvas().quests.isDone(0); i++) {
            sleep(50);
        }
        assertTrue("the goal is reached", canvas().quests.isDone(0));
        assertFalse(canvas().quests.isCompleted(0));
        assertEquals("no reward yet", 0, count(0));
        // back west to the town, where Xiao Zhao pays the reward and joins
        walkOff(30, 305, LEFT);
        waitField();
        assertEquals(102, ScriptEngine.getVariable("MAP").value);
        int gold = player().inventory.gold;
        talkTo(360, 300);
        waitState(70); // the reward
        assertTrue(canvas().quests.isCompleted(0));
        press(FIRE);
        waitState(70);
        press(FIRE);
        waitState(50);
        assertTrue(text("speechText").indexOf("愿意追随") >= 0);
        press(FIRE);
        waitField();
        // The reward adds at least 200 gold and 2 breads to a bag whose bread count was 0.
        assertTrue(player().inventory.gold >= gold + 200);
        assertEquals(2, count(0));
        Companion ally = canvas().allyActor;
        assertNotNull("Xiao Zhao joins", ally);
        // Moving the hero 100 pixels left, then waiting 1 s, shows the companion closing the gap.
        player().x -= 100;
        int distance = Math.abs(ally.x - player().x);
        sleep(1000);
        assertTrue("she follows the hero", Math.abs(ally.x - player().x) < distance);
    }

    @Test
    public void t6_theCompanionTabFeedsEnhancesAWeaponAndFusesStones() {
        Companion ally = canvas().allyActor;
        openTab(3);
        press(FIRE); // feed
        // hp is set low so that the feed visibly raises it.
        ally.hp = 10;
        press(FIRE);
        press(FIRE);
        assertTrue(ally.hp > 10);
        closeMenu();
        // enhancing needs soul stones
        openTab(3);
        // The second companion action, enhancing, needs soul stones, so with none in the bag it
        // shows a popup.
        press(DOWN);
        press(FIRE);
        assertEquals(70, state());
        assertTrue(text("activePopup").indexOf("包裹中没有魂精石") >= 0);
        press(FIRE);
        closeMenu();
        player().inventory.addConsumable(GameConfig.consumableTypes[0], 4);
        openTab(3);
        press(DOWN);
        press(FIRE);
        press(FIRE); // the note about stones
        press(FIRE); // the stone
        press(FIRE); // the note about weapons
        // forgeIndices holds bag indexes of the offered weapons; the first is the sword about to
        // be enhanced.
        Equipment sword = (Equipment) player().inventory.items.elementAt(((Integer) canvas().forgeIndices.elementAt(0)).intValue());
        int growth = ally.exp;
        press(FIRE); // the first sword
        // Enhancing copies the stone's burnChance onto the sword, uses one stone (4 to 3) and
        // gives the companion 5 exp.
        assertEquals(1, sword.bonusType);
        assertEquals(GameConfig.consumableTypes[0].burnChance, sword.burnChance);
        assertEquals(3, ((ConsumableStack) player().inventory.find(GameConfig.consumableTypes[0])).count);
        assertTrue(text("activePopup").indexOf("强化成功") >= 0);
        assertEquals(growth + 5, ally.exp);
        press(FIRE);
        press(FIRE);
        closeMenu();
        // two pairs of stones fuse into the next stone
        ally.levelTemplate.fusionChance = 100;
        player().inventory.addConsumable(GameConfig.consumableTypes[0], 1);
        openTab(3);
        press(DOWN);
        press(DOWN);
        press(FIRE);
        assertTrue(text("activePopup").indexOf("成功合成了2个") >= 0);
        assertEquals(2, ((ConsumableStack) player().inventory.find(GameConfig.consumableTypes[1])).count);
        assertNull(player().inventory.find(GameConfig.consumableTypes[0]));
    }
}
