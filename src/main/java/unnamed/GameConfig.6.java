package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;

public final class GameConfig
  extends Canvas implements Runnable
{
  public static Font auxFont = FontCache.font;
  private byte mode;
  private int sel;
  public GameEngine settings;
  public String name;
  public byte modeIndex;
  public String[] modeNames = new String[] { "Auto", "player" };
  public TileMap map;
  public int cameraX2;
  public static GameMap[] spriteDefs;
  public static BossTemplate[] itemDefs;
  public static ItemKey[] itemTypes;
  public static ItemInfo[] buffDefs;
  public static ConsumableType[] consumableTypes;
  public static ItemTemplate[] itemTemplates;
  public int x;
  public int y;
  public boolean barVisible;
  /**
   * This is the selected tab, 0 to 4, and it wraps at both ends.
   */
  private byte menuSel;
  /**
   * Its meaning depends on the tab: a grid cell, an item index, a skill index, an entry of tab 3
   * or a quest index.
   */
  private short cursor;
  private byte optionIndex;
  public int currentPage;
  public int pageCount;
  private boolean equipSelecting;
  private String detailText;
  private ScrollingText2 detailPanel;
  private Vector questList;
  /**
   * This is 0 to 3 for skill slots and 4 or 5 for item slots.
   */
  private byte hotkeySlot;
  /**
   * A value of -1 marks an empty quick slot.
   */
  public static int[] slotIds;
  /**
   * These are stack totals for the two item quick slots, 4 and 5.
   */
  private int[] slotItemCounts = new int[2];
  private Sprite focusedSprite;
  public static int[] slotX;
  public static int[] slotY;
  public static Sprite hero;
  public static int[] expTable;
  public static byte difficulty2;
  public static byte[] keyBuffer;
  public static boolean paused;
  public static int fallVelocity;
  public Hero player;
  public Companion allyActor;
  public boolean autoSkill;
  public boolean moving;
  public boolean blockInput;
  private boolean actionTriggered;
  private boolean talkStarted;
  private Vector equipCandidates;
  private Vector forgeList;
  private Vector fusionStones;
  private Vector equipList;
  private boolean listFocused;
  private boolean inSubMenu;
  private boolean assigningHotkey;
  private String[] menuItems;
  public boolean forging;
  public boolean viewingEquipList;
  /**
   * 0 while choosing a soul stone and 1 while choosing the weapon to enhance.
   */
  public byte forgeStep;
  public ConsumableStack selectedStone;
  /**
   * Holds the inventory index of each weapon row shown during forging.
   */
  public Vector forgeIndices;
  public int boardWidth;

  private void activateSkillSlot(int index)
  {
    this.player.learnSkill(index);
  }

  private void forgetSkill(int index)
  {
    this.player.forgetSkill(index);
  }

  private void useHotkeySkill(int index)
  {
    // autoCast is set before the skill is used and the view is refreshed afterwards.
    this.player.autoCast = true;
    this.player.useSkill(index);
    this.settings.refresh();
  }

  /**
   * The index packs two values: i / 4 is the action type and i % 4 is the facing. For example, i =
   * 9 gives action 2 and facing 1.
   */
  private void setUnitAction(int unitId, int i, boolean flag)
  {
    Sprite sprite = findSprite(unitId);
    int j = i / 4;
    sprite.facing = (byte)(i % 4);
    sprite.setActionType((byte)j);
    sprite.needsRefresh = true;
    sprite.looping = flag;
    this.settings.refresh();
  }

  private void stopUnitAction(int unitId)
  {
    Sprite sprite = findSprite(unitId);
    sprite.looping = false;
  }

  private void resetUnit(int unitId)
  {
    Sprite sprite = findSprite(unitId);
    sprite.setActionType((byte)3);
  }

  private void setUnitSelected(int unitId, boolean flag)
  {
    Sprite sprite = findSprite(unitId);
    sprite.respawning = flag;
    if (flag) {
      sprite.resetAction();
    }
  }

  /**
   * Movement and skill keys are read only while moveState is 0. Fire and the menu keys are checked
   * even while the player is moving.
   */
  private void handleFieldInput()
  {
    this.moving = false;
    // A blocked or dead player gets no field input at all. moving has already been cleared above.
    if ((!this.blockInput) && (!this.player.isDead()))
    {
      if (this.player.moveState == 0)
      {
        if (FontCache.isUpPressed())
        {
          this.player.setDirection((byte)0);
          this.moving = true;
        }
        else if (FontCache.isDownPressed())
        {
          this.player.setDirection((byte)1);
          this.moving = true;
        }
        else if (FontCache.isLeftPressed())
        {
          this.player.setDirection((byte)2);
          this.moving = true;
        }
        else if (FontCache.isRightPressed())
        {
          this.player.setDirection((byte)3);
          this.moving = true;
        }
        if (this.moving)
        {
          // When the player walks away, the last talk target is turned back to the direction
          // stored in its kind field.
          if ((this.focusedSprite != null) && ((this.focusedSprite instanceof Actor))) {
            this.focusedSprite.setDirection(((Actor)this.focusedSprite).kind);
          }
          this.player.setActionType((byte)1);
        }
        if (this.autoSkill) {
          if (FontCache.isKeyPressed(12, true))
          {
            // A slot id of -1 means no skill is bound. The early return also skips the fire and
            // menu keys for this frame.
            if (slotIds[0] == -1)
            {
              addMessage("{fc=s0,bc=-1}\u8bf7\u8bbe\u7f6e\u6280\u80fd");
              return;
            }
            this.player.useSkill(0);
          }
          else if (FontCache.isKeyPressed(14, true))
          {
            if (slotIds[1] == -1)
            {
              addMessage("{fc=s0,bc=-1}\u8bf7\u8bbe\u7f6e\u6280\u80fd");
              return;
            }
            this.player.useSkill(1);
          }
          else if (FontCache.isKeyPressed(18, true))
          {
            if (slotIds[2] == -1)
            {
              addMessage("{fc=s0,bc=-1}\u8bf7\u8bbe\u7f6e\u6280\u80fd");
              return;
            }
            this.player.useSkill(2);
          }
          else if (FontCache.isKeyPressed(20, true))
          {
            if (slotIds[3] == -1)
            {
              addMessage("{fc=s0,bc=-1}\u8bf7\u8bbe\u7f6e\u6280\u80fd");
              return;
            }
            this.player.useSkill(3);
          }
        }
      }
      if (FontCache.isFirePressed(true))
      {
        this.actionTriggered = true;
        this.talkStarted = false;
        if (this.player.moveState == 0)
        {
          this.focusedSprite = findTalkTarget();
          if ((this.focusedSprite != null) && (this.focusedSprite.nameText != null))
          {
            FontCache.clearKeys();
            // turn the target to face the player
            switch (this.player.facing)
            {
            case 0: 
              this.focusedSprite.setDirection((byte)1);
              break;
            case 1: 
              this.focusedSprite.setDirection((byte)0);
              break;
            case 2: 
              this.focusedSprite.setDirection((byte)3);
              break;
            case 3: 
              this.focusedSprite.setDirection((byte)2);
              break;
            default: 
              break;
            }
            // Only sprites that have actions are switched to action 0 when a talk starts.
            if (this.focusedSprite.actionCount > 0) {
              this.focusedSprite.setActionType((byte)0);
            }
            this.talkStarted = true;
            this.name = this.focusedSprite.nameText;
          }
        }
      }
      if (FontCache.isKeyPressed(11, true))
      {
        this.barVisible = (!this.barVisible);
      }
      else if (FontCache.isKeyPressed(9, true))
      {
        loadTitleImage();
      }
      else if (!FontCache.confirmOnLeft())
      {
        if (FontCache.isKeyPressed(9, true)) {
          enterMenu();
        }
      }
      else if (FontCache.isKeyPressed(10, true)) {
        enterMenu();
      }
      // Key 22 opens panel 4 and skips the check for key 21 in the same frame.
      if (FontCache.isKeyPressed(22, true))
      {
        openPanel(4);
        return;
      }
      if (FontCache.isKeyPressed(21, true)) {
        openPanel(5);
      }
      return;
    }
  }

  /**
   * Input has three levels. When the list is not focused, left and right cycle the five tabs and
   * fire enters one. When the list is focused, the arrows move the cursor. inSubMenu moves
   * optionIndex through menuItems instead.
   */
  private void handleMenuInput()
  {
    if (!this.listFocused)
    {
      if (FontCache.isLeftPressed())
      {
        this.menuSel--;
        if (this.menuSel < 0) {
          this.menuSel = 4;
        }
        switch (this.menuSel)
        {
        case 0: 
          showEquipment();
          return;
        case 1: 
          // This is the page count rounded up at 8 items per page. For example, 17 items give 3
          // pages.
          this.pageCount = (this.player.inventory.items.size() / 8);
          if (this.player.inventory.items.size() % 8 != 0) {
            this.pageCount++;
          }
          this.currentPage = (this.cursor / 8);
          this.detailText = null;
          this.detailPanel = null;
          return;
        case 2: 
          showSkills();
          return;
        case 4: 
          showQuests();
          return;
        default: 
          this.detailText = null;
          this.detailPanel = null;
          return;
        }
      }
      if (FontCache.isRightPressed())
      {
        this.menuSel++;
        if (this.menuSel > 4) {
          this.menuSel = 0;
        }
        switch (this.menuSel)
        {
        case 0: 
          showEquipment();
          return;
        case 1: 
          this.pageCount = (this.player.inventory.items.size() / 8);
          if (this.player.inventory.items.size() % 8 != 0) {
            this.pageCount++;
          }
          this.currentPage = (this.cursor / 8);
          this.detailText = null;
          this.detailPanel = null;
          return;
        case 2: 
          showSkills();
          return;
        case 4: 
          showQuests();
          return;
        default: 
          this.detailText = null;
          this.detailPanel = null;
          return;
        }
      }
      if ((FontCache.isKeyPressed(9, true)) || (FontCache.isFirePressed(true)))
      {
        switch (this.menuSel)
        {
        case 0: 
          this.listFocused = true;
          showEquipment();
          return;
        case 1: 
          // The page is still drawn when there are no items. The list just does not take focus, so
          // the cursor stays on the tab bar.
          if (this.player.inventory.items.size() > 0) {
            this.listFocused = true;
          } else {
            showTextBox("\u6682\u65e0\u7269\u54c1\uff01", 0, (byte)1);
          }
          showItemPage(this.player.inventory.items);
          return;
        case 2: 
          if (Hero.learnedSkills.size() > 0) {
            this.listFocused = true;
          } else {
            showTextBox("\u6682\u65e0\u6280\u80fd\uff01", 0, (byte)1);
          }
          showSkills();
          return;
        case 3: 
          if (this.allyActor != null)
          {
            this.listFocused = true;
            return;
          }
          showTextBox("\u5c1a\u65e0\u5e7b\u517d\uff01", 0, (byte)1);
          return;
        case 4: 
          if (this.questList.size() > 0) {
            this.listFocused = true;
          } else {
            showTextBox("\u6682\u65e0\u4efb\u52a1\uff01", 0, (byte)1);
          }
          showQuests();
          return;
        default: 
          return;
        }
      }
      // Key 10 on the tab bar closes the menu and sets mode 30.
      if (FontCache.isKeyPressed(10, true))
      {
        leaveDialog();
        this.mode = 30;
        return;
      }
    }
    else if (FontCache.isUpPressed())
    {
      if (!this.inSubMenu)
      {
        switch (this.menuSel)
        {
        case 0: 
          // The equipment tab is a 2-by-2 grid with cursor 0 to 3. Up and down move by 2, and left
          // and right wrap around the four cells.
          if (this.cursor > 1)
          {
            this.cursor -= 2;
            showEquipment();
            return;
          }
          return;
        case 1: 
          // Items are shown 8 per page, so cursor / 8 is the page. Up moves back a whole page and
          // is ignored on the first page.
          if ((!this.assigningHotkey) && (this.cursor > 7))
          {
            this.cursor -= 8;
            if (this.equipSelecting)
            {
              showItemPage(this.equipCandidates);
              return;
            }
            if (this.forging)
            {
              if (this.forgeStep == 0)
              {
                showItemPage(this.fusionStones);
                return;
              }
              showItemPage(this.forgeList);
              return;
            }
            if (this.viewingEquipList)
            {
              showItemPage(this.equipList);
              return;
            }
            showItemPage(this.player.inventory.items);
            return;
          }
          return;
        case 2: 
          if (!this.assigningHotkey)
          {
            this.cursor--;
            if (this.cursor < 0) {
              this.cursor = ((short)(Hero.learnedSkills.size() - 1));
            }
            showSkills();
            return;
          }
          return;
        case 3: 
          // Tab 3 has three entries, 0 to 2: the equipment list, forging and soul stone fusion, as
          // handled on fire.
          this.cursor--;
          if (this.cursor < 0)
          {
            this.cursor = 2;
            return;
          }
          return;
        case 4: 
          this.cursor--;
          if (this.cursor < 0) {
            this.cursor = ((short)(this.questList.size() - 1));
          }
          showQuests();
          break;
        default: 
          break;
        }
        return;
      }
      this.optionIndex--;
      if (this.optionIndex < 0)
      {
        this.optionIndex = ((byte)(this.menuItems.length - 1));
        return;
      }
    }
    else if (FontCache.isDownPressed())
    {
      if (!this.inSubMenu)
      {
        switch (this.menuSel)
        {
        case 0: 
          if (this.cursor < 2)
          {
            this.cursor += 2;
            showEquipment();
            return;
          }
          return;
        case 1: 
          if (this.equipSelecting)
          {
            if (this.cursor < this.equipCandidates.size() - 8)
            {
              this.cursor += 8;
              showItemPage(this.equipCandidates);
              return;
            }
            // When a full row down would overrun the list but a later page exists, the cursor
            // jumps to the last item. With 19 items, cursor 12 fails 12 < 11, then moves to 18
            // because page 1 < page 2.
            if (this.cursor / 8 < (this.equipCandidates.size() - 1) / 8)
            {
              this.cursor = ((short)(this.equipCandidates.size() - 1));
              showItemPage(this.equipCandidates);
              return;
            }
            return;
          }
          if (this.forging)
          {
            if (this.forgeStep == 0)
            {
              if (this.cursor < this.fusionStones.size() - 8)
              {
                this.cursor += 8;
                showItemPage(this.fusionStones);
                return;
              }
              if (this.cursor / 8 < (this.fusionStones.size() - 1) / 8)
              {
                this.cursor = ((short)(this.fusionStones.size() - 1));
                showItemPage(this.fusionStones);
                return;
              }
              return;
            }
            if (this.cursor < this.forgeList.size() - 8)
            {
              this.cursor += 8;
              showItemPage(this.forgeList);
              return;
            }
            if (this.cursor / 8 < (this.forgeList.size() - 1) / 8)
            {
              this.cursor = ((short)(this.forgeList.size() - 1));
              showItemPage(this.forgeList);
              return;
            }
            return;
          }
          if (this.viewingEquipList)
          {
            if (this.cursor < this.equipList.size() - 8)
            {
              this.cursor += 8;
              showItemPage(this.equipList);
              return;
            }
            if (this.cursor / 8 < (this.equipList.size() - 1) / 8)
            {
              this.cursor = ((short)(this.equipList.size() - 1));
              showItemPage(this.equipList);
              return;
            }
            return;
          }
          if (!this.assigningHotkey)
          {
            if (this.cursor < this.player.inventory.items.size() - 8)
            {
              this.cursor += 8;
              showItemPage(this.player.inventory.items);
              return;
            }
            if (this.cursor / 8 < (this.player.inventory.items.size() - 1) / 8)
            {
              this.cursor = ((short)(this.player.inventory.items.size() - 1));
              showItemPage(this.player.inventory.items);
              return;
            }
          }
          return;
        case 2: 
          if (!this.assigningHotkey)
          {
            this.cursor++;
            if (this.cursor > Hero.learnedSkills.size() - 1) {
              this.cursor = 0;
            }
            showSkills();
            return;
          }
          return;
        case 3: 
          this.cursor++;
          if (this.cursor > 2)
          {
            this.cursor = 0;
            return;
          }
          return;
        case 4: 
          this.cursor++;
          if (this.cursor > this.questList.size() - 1) {
            this.cursor = 0;
          }
          showQuests();
          break;
        default: 
          break;
        }
        return;
      }
      this.optionIndex++;
      if (this.optionIndex > this.menuItems.length - 1)
      {
        this.optionIndex = 0;
        return;
      }
    }
    else
    {
      if (FontCache.isLeftPressed())
      {
        switch (this.menuSel)
        {
        case 0: 
          if (!this.inSubMenu)
          {
            this.cursor--;
            if (this.cursor < 0) {
              this.cursor = 3;
            }
            showEquipment();
            return;
          }
          return;
        case 1: 
          if (!this.inSubMenu)
          {
            if (this.assigningHotkey)
            {
              // Item hotkeys use only slots 4 and 5, so left and right just toggle between them.
              // Skill hotkeys use slots 0 to 3.
              this.hotkeySlot = ((byte)(this.hotkeySlot == 4 ? 5 : 4));
              return;
            }
            if (this.cursor > 0)
            {
              this.cursor--;
              if (this.equipSelecting)
              {
                showItemPage(this.equipCandidates);
                return;
              }
              if (this.forging)
              {
                if (this.forgeStep == 0)
                {
                  showItemPage(this.fusionStones);
                  return;
                }
                showItemPage(this.forgeList);
                return;
              }
              if (this.viewingEquipList)
              {
                showItemPage(this.equipList);
                return;
              }
              showItemPage(this.player.inventory.items);
              return;
            }
          }
          return;
        case 2: 
          if (this.assigningHotkey)
          {
            this.hotkeySlot--;
            if (this.hotkeySlot < 0)
            {
              this.hotkeySlot = 3;
              break;
            }
          }
          return;
        default: 
          break;
        }
        return;
      }
      if (FontCache.isRightPressed())
      {
        switch (this.menuSel)
        {
        case 0: 
          if (!this.inSubMenu)
          {
            this.cursor++;
            if (this.cursor > 3) {
              this.cursor = 0;
            }
            showEquipment();
            return;
          }
          return;
        case 1: 
          if (!this.inSubMenu)
          {
            if (this.equipSelecting)
            {
              if (this.cursor < this.equipCandidates.size() - 1)
              {
                this.cursor++;
                showItemPage(this.equipCandidates);
                return;
              }
              return;
            }
            if (this.forging)
            {
              if (this.forgeStep == 0)
              {
                if (this.cursor < this.fusionStones.size() - 1)
                {
                  this.cursor++;
                  showItemPage(this.fusionStones);
                  return;
                }
                return;
              }
              if (this.cursor < this.forgeList.size() - 1)
              {
                this.cursor++;
                showItemPage(this.forgeList);
                return;
              }
              return;
            }
            if (this.viewingEquipList)
            {
              if (this.cursor < this.equipList.size() - 1)
              {
                this.cursor++;
                showItemPage(this.equipList);
                return;
              }
              return;
            }
            if (this.assigningHotkey)
            {
              this.hotkeySlot = ((byte)(this.hotkeySlot == 4 ? 5 : 4));
              return;
            }
            if (this.cursor < this.player.inventory.items.size() - 1)
            {
              this.cursor++;
              showItemPage(this.player.inventory.items);
              return;
            }
          }
          return;
        case 2: 
          if (this.assigningHotkey)
          {
            this.hotkeySlot++;
            if (this.hotkeySlot > 3)
            {
              this.hotkeySlot = 0;
              break;
            }
          }
          return;
        default: 
          break;
        }
        return;
      }
      if ((!FontCache.isKeyPressed(9, true)) && (!FontCache.isFirePressed(true)))
      {
        if (FontCache.isKeyPressed(10, true))
        {
          if (this.equipSelecting)
          {
            this.equipSelecting = false;
            this.menuSel = 0;
            // Cancelling an equipment choice moves the cursor back to the slot of the highlighted
            // candidate on the equipment tab.
            this.cursor = ((Equipment)this.equipCandidates.elementAt(this.cursor)).template.slot;
            showEquipment();
            return;
          }
          if (this.inSubMenu)
          {
            this.inSubMenu = false;
            this.menuItems = null;
            return;
          }
          if (this.assigningHotkey)
          {
            this.assigningHotkey = false;
            return;
          }
          if (this.viewingEquipList)
          {
            this.viewingEquipList = false;
            this.menuSel = 3;
            this.cursor = 0;
            this.detailPanel = null;
            return;
          }
          if (this.forging)
          {
            this.forging = false;
            this.menuSel = 3;
            this.cursor = 1;
            this.detailPanel = null;
            return;
          }
          this.listFocused = false;
          this.cursor = 0;
          if (this.menuSel == 1) {
            this.detailPanel = null;
          }
        }
      }
      else
      {
        if (this.menuSel == 0)
        {
          // In the slot's option list, option 0 opens the candidates for that slot. Any other
          // option unequips the slot by passing null.
          if (this.inSubMenu)
          {
            this.inSubMenu = false;
            if (this.optionIndex == 0)
            {
              openEquipChoices();
              return;
            }
            this.player.equipItem((byte)this.cursor, null);
            showEquipment();
            return;
          }
          openItemOptions((Vector)null);
          return;
        }
        if (this.menuSel == 1)
        {
          if (this.equipSelecting)
          {
            Equipment equipment = (Equipment)this.equipCandidates.elementAt(this.cursor);
            this.player.equipItem(equipment.template.slot, equipment);
            this.cursor = equipment.template.slot;
            this.menuSel = 0;
            showEquipment();
            this.equipSelecting = false;
            return;
          }
          if (this.forging)
          {
            if (this.forgeStep == 0)
            {
              // Step 0 picks a stone, and step 1 lists the weapons it can be applied to, starting
              // from the top of page 0.
              this.selectedStone = ((ConsumableStack)this.fusionStones.elementAt(this.cursor));
              this.cursor = 0;
              this.currentPage = 0;
              this.forgeStep = 1;
              showItemPage(this.forgeList);
              showTextBox("\u8bf7\u9009\u62e9\u9700\u8981\u5f3a\u5316\u7684\u6b66\u5668", 0, (byte)1);
              return;
            }
            // forgeIndices maps a row of forgeList to the item's index in the inventory, which is
            // what enhanceWeapon expects.
            enhanceWeapon(((Integer)this.forgeIndices.elementAt(this.cursor)).intValue());
            return;
          }
          if (this.viewingEquipList)
          {
            if (this.inSubMenu)
            {
              applyItemOption(this.equipList);
              return;
            }
            openItemOptions(this.equipList);
            return;
          }
          if (this.inSubMenu)
          {
            applyItemOption(this.player.inventory.items);
            return;
          }
          // When assigning a hotkey, the slot first drops the chosen item type, then rebinds it
          // and recounts all matching stacks.
          if (this.assigningHotkey)
          {
            this.assigningHotkey = false;
            byte typeId = ((Slot)this.player.inventory.items.elementAt(this.cursor)).owner.typeId;
            clearQuickSlot(typeId, false);
            slotIds[this.hotkeySlot] = typeId;
            // slotItemCounts has one entry per item slot, indexed by hotkeySlot - 4. Stacks of 5
            // and 3 of the same type show 8.
            this.slotItemCounts[(this.hotkeySlot - 4)] = 0;
            // total up every stack of this item type for the quick slot
            for (int j = 0; j < this.player.inventory.items.size(); j++)
            {
              Object object;
              if (((object = this.player.inventory.items.elementAt(j)) instanceof Slot) && (((Slot)object).owner.typeId == typeId)) {
                this.slotItemCounts[(this.hotkeySlot - 4)] += ((Slot)object).count;
              }
            }
            byte subType = ((Slot)this.player.inventory.items.elementAt(this.cursor)).owner.subType;
            Hero.updateQuickSlotIcon(this.player.itemImage, this.player.itemFrameBuffers, this.hotkeySlot - 4, subType, this.player.itemIconWidth, this.player.itemIconHeight);
            return;
          }
          openItemOptions(this.player.inventory.items);
          return;
        }
        if (this.menuSel == 2)
        {
          if (this.assigningHotkey)
          {
            this.assigningHotkey = false;
            int skillId = ((Integer)Hero.learnedSkills.elementAt(this.cursor)).intValue();
            clearQuickSlot(skillId, true);
            slotIds[this.hotkeySlot] = skillId;
            // The skill is bound to the chosen slot and its energy is reset, so a rebound skill
            // starts from empty.
            this.player.equipSkillSlot(this.hotkeySlot, slotIds[this.hotkeySlot]);
            this.player.resetSkillEnergy(this.hotkeySlot);
            return;
          }
          // only active skills (ids below 4) can be bound to a hotkey
          if (((Integer)Hero.learnedSkills.elementAt(this.cursor)).intValue() < 4)
          {
            this.assigningHotkey = true;
            this.hotkeySlot = 0;
            return;
          }
          showTextBox("\u88ab\u52a8\u6280\u80fd\u65e0\u6cd5\u8bbe\u7f6e\u5feb\u6377\u65b9\u5f0f\uff01", 0, (byte)1);
          return;
        }
        if (this.menuSel == 3)
        {
          if (this.cursor == 0)
          {
            openEquipList();
            return;
          }
          if (this.cursor == 1)
          {
            startForging();
            return;
          }
          fuseSoulStones();
          return;
        }
      }
    }
  }

  /**
   * A weapon's first stone sets its stats outright to the stone's values and fixes bonusType to
   * the stone's kind. Later stones must match that kind and raise the stats by a percentage. A
   * stone of any other kind is refused and nothing is consumed.
   */
  private void enhanceWeapon(int index)
  {
    Equipment item = (Equipment)this.player.inventory.items.elementAt(index);
    StringBuffer sb = new StringBuffer();
    if (item.bonusType == 0)
    {
      switch (this.selectedStone.kind)
      {
      case 1: 
        item.attack = this.selectedStone.item.attackGain;
        item.defense = this.selectedStone.item.defenseGain;
        item.speed = this.selectedStone.item.speedGain;
        break;
      case 2: 
        item.hp = this.selectedStone.item.hpGain;
        item.hpBonus = this.selectedStone.item.hpBonus;
        break;
      case 3: 
        item.mp = this.selectedStone.item.mpGain;
        item.mpBonus = this.selectedStone.item.mpBonus;
        item.mpCap = this.selectedStone.item.mpCap;
        break;
      case 4: 
        item.crit = this.selectedStone.item.critGain;
        break;
      case 5: 
        item.dodge = this.selectedStone.item.dodgeGain;
        break;
      default: 
        break;
      }
      item.bonusType = this.selectedStone.kind;
      
      item.buildDescription();
      this.player.inventory.consumeItem(this.selectedStone, 1);
      
      showTextBox("\u5f3a\u5316\u6210\u529f\uff01", 0, (byte)1);
      if (this.allyActor != null)
      {
        if (this.allyActor.level < 3) {
          showTextBox("\u5e7b\u517d\u6210\u957f\u5ea6\u589e\u52a05", 0, (byte)1);
        }
        this.allyActor.grow(5);
      }
    }
    else if (item.bonusType == this.selectedStone.kind)
    {
      if (!item.maxed)
      {
        boolean flag1;
        boolean flag2;
        switch (this.selectedStone.kind)
        {
        case 1: 
          flag1 = false;
          flag2 = false;
          // The percentage growth uses integer division, so small stats can stop growing. Attack
          // 40 with a 25 gain becomes 40 + 40*25/100 = 50. Attack 3 with the same gain adds
          // 3*25/100 = 0.
          if (item.attack + item.attack * this.selectedStone.item.attackGain / 100 < 100) {
            item.attack += item.attack * this.selectedStone.item.attackGain / 100;
          } else {
            flag1 = true;
          }
          if (item.speed + this.selectedStone.item.speedGain < item.template.maxStat >> 1) {
            item.speed += this.selectedStone.item.speedGain;
          } else {
            flag2 = true;
          }
          // Kinds that raise two stats set maxed only when both have hit their caps. Until then
          // the stat still under its cap keeps growing.
          if ((flag1) && (flag2)) {
            item.maxed = true;
          }
          break;
        case 2: 
          if (item.hp + item.hp * this.selectedStone.item.hpGain / 100 < 50)
          {
            item.hp += item.hp * this.selectedStone.item.hpGain / 100;
            break;
          }
          item.maxed = true;
          break;
        case 3: 
          flag1 = false;
          flag2 = false;
          if (item.mp + item.mp * this.selectedStone.item.mpGain / 100 < 100) {
            item.mp += item.mp * this.selectedStone.item.mpGain / 100;
          } else {
            flag1 = true;
          }
          if (item.mpCap + this.selectedStone.item.mpCap < item.template.maxStat >> 1) {
            item.mpCap += this.selectedStone.item.mpCap;
          } else {
            flag2 = true;
          }
          if ((flag1) && (flag2)) {
            item.maxed = true;
          }
          break;
        case 4: 
          if (item.crit + item.crit * this.selectedStone.item.critGain / 100 < 60)
          {
            item.crit += item.crit * this.selectedStone.item.critGain / 100;
            break;
          }
          item.maxed = true;
          break;
        case 5: 
          if (item.dodge + item.dodge * this.selectedStone.item.dodgeGain / 100 < 255)
          {
            item.dodge += item.dodge * this.selectedStone.item.dodgeGain / 100;
            break;
          }
          item.maxed = true;
          break;
        default: 
          break;
        }
        // When a cap is reached, the stone is still consumed and the success text still shows,
        // even though that stone changed nothing.
        item.buildDescription();
        this.player.inventory.consumeItem(this.selectedStone, 1);
        
        showTextBox(new StringBuffer("\u5f3a\u5316\u6210\u529f\uff01").append(sb.toString()).toString(), 0, (byte)1);
        if (this.allyActor != null)
        {
          if (this.allyActor.level < 3) {
            showTextBox("\u5e7b\u517d\u6210\u957f\u5ea6\u589e\u52a05", 0, (byte)1);
          }
          this.allyActor.grow(5);
        }
      }
      else
      {
        showTextBox("\u6b66\u5668\u70bc\u5316\u5df2\u8fbe\u4e0a\u9650\uff01", 0, (byte)1);
      }
    }
    else
    {
      showTextBox("\u6b66\u5668\u9644\u52a0\u7684\u7279\u6b8a\u5c5e\u6027\u4e0e\u9b42\u7cbe\u4e0d\u540c\uff0c\u65e0\u6cd5\u5f3a\u5316\uff01", 0, (byte)1);
    }
    // Every outcome, including a refusal, ends forging and puts the cursor back on the forge entry
    // of tab 3.
    this.forging = false;
    this.menuSel = 3;
    this.cursor = 1;
    this.detailPanel = null;
  }

  /**
   * Fuses every stack with an even type id that holds at least two stones. One random roll against
   * the ally's fusionChance decides for all stacks together. Without an ally, nothing is fused and
   * no message appears.
   */
  private void fuseSoulStones()
  {
    this.fusionStones = new Vector(5);
    // collect stacks whose type id is even: those can be fused into the next type
    for (int j = 0; j < this.player.inventory.items.size(); j++)
    {
      ConsumableStack stack;
      if ((this.player.inventory.items.elementAt(j) instanceof ConsumableStack) && ((stack = (ConsumableStack)this.player.inventory.items.elementAt(j)).item.id % 2 == 0)) {
        this.fusionStones.addElement(stack);
      }
    }
    // Only stones with an even type id count toward fusion, so other stones never trigger this
    // path.
    if (this.fusionStones.size() <= 0)
    {
      showTextBox("\u5305\u88f9\u4e2d\u6ca1\u6709\u53ef\u7528\u6765\u5408\u6210\u7684\u9b42\u7cbe\u77f3\uff01", 0, (byte)1);
      return;
    }
    StringBuffer sb = new StringBuffer();
    boolean fused = false;
    int growth = 0;
    if ((this.allyActor != null) && (DrawUtil.randomRange(0, 100) < this.allyActor.profile.fusionChance)) {
      for (int j = 0; j < this.fusionStones.size(); j++)
      {
        ConsumableStack stack;
        if ((stack = (ConsumableStack)this.fusionStones.elementAt(j)).count > 1)
        {
          // The count is read before consumeItem takes stones from this stack. An odd count leaves
          // one stone behind. For example, 7 stones of id 2 use 6, add 3 of id 3 and add 6 to
          // growth.
          int count = stack.count;
          byte typeId = stack.item.id;
          if (stack.count % 2 == 0) {
            this.player.inventory.consumeItem(stack, count);
          } else {
            this.player.inventory.consumeItem(stack, count - 1);
          }
          // This relies on consumableTypes holding an entry at typeId + 1 for every even id found
          // in the inventory.
          this.player.inventory.addItem(consumableTypes[typeId + 1], count >> 1);
          growth += 2 * (count >> 1);
          if (sb.length() > 0) {
            sb.append(",");
          }
          sb.append(new StringBuffer().append(count >> 1).append("\u4e2a").append(consumableTypes[typeId + 1].name).append(" ").toString());
          fused = true;
        }
      }
    }
    if (fused)
    {
      // allyActor cannot be null here, because fused is set only inside the branch that checked
      // it.
      this.allyActor.grow(growth);
      showTextBox(new StringBuffer("\u6210\u529f\u5408\u6210\u4e86").append(sb.toString()).append("\u3002").toString(), 0, (byte)1);
      if ((this.allyActor != null) && (this.allyActor.level < 3)) {
        showTextBox(new StringBuffer("\u5e7b\u517d\u6210\u957f\u5ea6\u589e\u52a0").append(growth).toString(), 0, (byte)1);
      }
    }
  }
}
