package unnamed;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameConfig
        extends Canvas
        implements Runnable {
    public static Font font = FontCache.font;
    private byte screenState;
    private byte previousState;
    private ScrollingText2 dialog;
    public GameEngine settings;
    public String title;
    public byte mode;
    /**
     * These two arrays have two entries each and are kept in step. Index 1 is written on save.
     */
    private String[] archiveTitles = {"", ""};
    private byte[] archiveFlags = {-1, -1};
    public String[] modeNames = {"Auto", "player"};
    private byte boxType;
    private ScrollingText2 activePopup;
    private Vector boxQueue = new Vector();
    private Vector boxTypeQueue = new Vector();
    public static ItemKey[] itemTypes;
    public static ItemInfo[] buffDefs;
    public static ItemTemplate[] itemTemplates;
    private Vector activeActors = new Vector(100, 20);
    public Vector enemies = new Vector(20, 10);
    public Vector eventQueue = new Vector(10, 1);
    public int cursorX;
    public int cursorY;
    public boolean paused;
    private byte menuSel;
    private byte cursorIndex;
    private short choiceIndex;
    private byte actionIndex;
    public int detailX = 0;
    public int detailY = 0;
    public int currentPage;
    public int pageCount;
    private boolean replaceMode;
    private String detailText;
    private ScrollingText2 detailPanel;
    private Vector hitboxList;
    private byte shortcutStep;
    public static int[] slotIds;
    public StatusTable camera;
    private SubMenu selectedMenu;
    private ScrollingText2 buttonBox;
    private boolean buttonFocus;
    private Sprite focusedObject;
    public long startTime;
    public static Sprite hero;
    public static int[] expTable;
    public static byte recordIndex;
    public static byte[] flagTable;
    public static boolean processed;
    public static int globalCount;
    public static int globalIndex;
    public ScrollingText2 activeDialog;
    public Dialog activeDialog2;
    public int activeIndex;
    public boolean canCancel;
    public ScrollingText2 activeSubMenu;
    private Image backgroundImage;
    private String text;
    public Hero player;
    public Companion allyActor;
    private int baseX;
    private int baseY;
    private int panelWidth;
    private int menuWidth;
    private Vector replaceList;
    private Vector forgeList;
    private Vector fusionStones;
    private Vector equipList;
    private boolean confirmed;
    private boolean inSubMenu;
    private boolean isRepeating;
    private String[] menuItems;
    public byte endingType;
    private Slot selectedItem;
    private ConsumableStack battleScreen;
    private int battleRound;
    private int battleTurn;
    private boolean battleOver;
    private Vector battleLog;
    public boolean dataReady;
    public boolean equipMode;
    public byte difficulty;
    public Vector dropItems;

    private void handleMainInput() {
        if (FontCache.isUpPressed()) {
            // The main menu has seven entries, 0 to 6, and the cursor wraps at both ends.
            this.cursorIndex = (byte) (this.cursorIndex - 1);
            if (this.cursorIndex < 0) {
                this.cursorIndex = (byte) 6;
            }
        } else if (FontCache.isDownPressed()) {
            this.cursorIndex = (byte) (this.cursorIndex + 1);
            if (this.cursorIndex > 6) {
                this.cursorIndex = 0;
            }
        } else if ((!FontCache.isKeyPressed(9, true)) && (!FontCache.isFirePressed(true))) {
            // Key 10 returns to state 30 without acting.
            if ((FontCache.isKeyPressed(10, true))) {
                this.screenState = 30;
            }
        } else {
            switch (this.cursorIndex) {
                case 0:
                    this.screenState = 30;
                    break;
                case 1:
                    // Slot 1 of the archive arrays is filled before saving, so the title record
                    // written next carries this save's hero index and text.
                    this.archiveFlags[1] = (byte) Hero.heroIndex;
                    this.archiveTitles[1] = this.text;

                    saveRecord("yitian_recordTitle");
                    // The save key is the fixed prefix plus modeNames[1].
                    saveGameState("yitian" + this.modeNames[1]);
                    this.screenState = 30;
                    queueScript("保存成功");
                    break;
                case 2:
                    loadRecord("yitian_recordTitle");
                    // previousState is kept so the opened screen can return here.
                    this.previousState = this.screenState;
                    this.screenState = 13;
                    break;
                case 3:
                    this.previousState = this.screenState;
                    this.screenState = 3;
                    break;
                case 4:
                    this.dialog = new ScrollingText2(this.helpText, 200, 280, font.getHeight() / 10, font.getHeight(), font);
                    this.previousState = this.screenState;
                    this.screenState = 1;
                    break;
                case 5:
                    this.previousState = this.screenState;
                    this.screenState = 18;
                    break;

                case 6:
                    this.previousState = this.screenState;
                    this.screenState = 9;
                    break;
            }
        }
    }

    private void handleShopInput() {

        // Input has two layers. While inSubMenu is false, the keys move through the item list.
        // Otherwise they move through menuItems and adjust the quantity. When battleOver is set
        // the list is player.inventory.items, for selling; otherwise it is battleLog, for buying.
        if (!this.inSubMenu) {
            if (FontCache.isLeftPressed()) {
                if (this.choiceIndex > 0) {
                    this.choiceIndex = (short) (this.choiceIndex - 1);
                    if (!this.battleOver) {
                        showSelectedInfo(this.battleLog);
                    } else {
                        showSelectedInfo(this.player.inventory.items);
                    }
                }
            } else if (FontCache.isRightPressed()) {
                if (!this.battleOver) {
                    if (this.choiceIndex < this.battleLog.size() - 1) {
                        this.choiceIndex = (short) (this.choiceIndex + 1);
                        showSelectedInfo(this.battleLog);
                    }
                } else if (this.choiceIndex < this.player.inventory.items.size() - 1) {
                    this.choiceIndex = (short) (this.choiceIndex + 1);
                    showSelectedInfo(this.player.inventory.items);
                }
            } else if (FontCache.isUpPressed()) {
                // The list is a grid eight wide. Left and Right step by one, and Up and Down step
                // by eight.
                if (this.choiceIndex > 7) {
                    this.choiceIndex = (short) (this.choiceIndex - 8);
                    if (!this.battleOver) {
                        showSelectedInfo(this.battleLog);
                    } else {
                        showSelectedInfo(this.player.inventory.items);
                    }
                }
            } else if (FontCache.isDownPressed()) {
                if (!this.battleOver) {
                    // When fewer than eight entries remain below, Down jumps to the last entry
                    // only if it sits in a later row of eight. With 13 entries, index 3 moves to
                    // 11, index 6 jumps to 12, and index 9 stays put.
                    if (this.choiceIndex < this.battleLog.size() - 8) {
                        this.choiceIndex = (short) (this.choiceIndex + 8);
                        showSelectedInfo(this.battleLog);
                    } else if (this.choiceIndex / 8 < (this.battleLog.size() - 1) / 8) {
                        this.choiceIndex = (short) (this.battleLog.size() - 1);
                        showSelectedInfo(this.battleLog);
                    }
                } else if (this.choiceIndex < this.player.inventory.items.size() - 8) {
                    this.choiceIndex = (short) (this.choiceIndex + 8);
                    showSelectedInfo(this.player.inventory.items);
                } else if (this.choiceIndex / 8 < (this.player.inventory.items.size() - 1) / 8) {
                    this.choiceIndex = (short) (this.player.inventory.items.size() - 1);
                    showSelectedInfo(this.player.inventory.items);
                }
            } else if ((FontCache.isKeyPressed(9, true)) || (FontCache.isFirePressed(true))) {
                if (this.battleOver) {
                    openActionMenu(this.player.inventory.items);
                } else {
                    openActionMenu(this.battleLog);
                }
            } else if ((FontCache.isKeyPressed(10, true))) {
                this.battleOver = false;
                leaveDialog();
            }
        } else if (FontCache.isUpPressed()) {
            this.actionIndex = (byte) (this.actionIndex - 1);
            if (this.actionIndex < 0) {
                this.actionIndex = (byte) (this.menuItems.length - 1);
            }
        } else if (FontCache.isDownPressed()) {
            this.actionIndex = (byte) (this.actionIndex + 1);
            if (this.actionIndex > this.menuItems.length - 1) {
                this.actionIndex = 0;
            }
        } else if (FontCache.isKeyPressed(2, true)) {
            // Only endingType 0 and 2 take a quantity, and it never drops below 1. endingType 1, a
            // single Equipment, keeps the fixed price set in openActionMenu.
            if ((this.endingType == 0) || (this.endingType == 2)) {
                if (this.battleRound > 1) {
                    this.battleRound -= 1;
                }
                if (!this.battleOver) {
                    // Buying charges the full unit price times the quantity.
                    this.battleTurn = (this.battleRound * this.selectedItem.owner.price);
                } else if (this.endingType == 0) {
                    // Selling pays half the unit price times the quantity. The multiply binds
                    // before the shift, so 3 × 25 >> 1 gives 37, rounded down.
                    this.battleTurn = (this.battleRound * this.selectedItem.owner.price >> 1);
                } else if (this.endingType == 2) {
                    this.battleTurn = (this.battleRound * this.battleScreen.type.price >> 1);
                }
            }
        } else if (FontCache.isKeyPressed(3, true)) {
            if ((this.endingType == 0) || (this.endingType == 2)) {
                if (this.battleOver) {
                    if (this.endingType == 0) {
                        if (this.battleRound < this.selectedItem.index) {
                            this.battleRound += 1;
                        }
                        this.battleTurn = (this.battleRound * this.selectedItem.owner.price >> 1);
                    } else if (this.endingType == 2) {
                        if (this.battleRound < this.battleScreen.count) {
                            this.battleRound += 1;
                        }
                        this.battleTurn = (this.battleRound * this.battleScreen.type.price >> 1);
                    }
                } else if (this.battleRound < 20) {
                    this.battleRound += 1;

                    this.battleTurn = (this.battleRound * this.selectedItem.owner.price);
                }
            }
        } else if ((FontCache.isKeyPressed(9, true)) || (FontCache.isFirePressed(true))) {
            if (this.battleOver) {
                Object localObject1 = this.player.inventory.items.elementAt(this.choiceIndex);

                if (this.actionIndex == 0) {
                    // Money is added only while the total is below 99999999, but the item is
                    // removed either way.
                    if (this.player.inventory.limit < 99999999) {
                        this.player.inventory.limit += this.battleTurn;
                    }
                    if ((localObject1 instanceof Equipment)) {
                        this.player.inventory.removeAt(this.choiceIndex);
                    } else if ((localObject1 instanceof ConsumableStack)) {
                        this.player.inventory.reduceConsumable((ConsumableStack) localObject1, this.battleRound);
                    } else {
                        this.player.inventory.reduceItem((Slot) localObject1, this.battleRound);
                        adjustItemCount(((Slot) localObject1).owner, this.battleRound, false);
                    }
                    // A removal can shrink the list, so the cursor steps back one when it would
                    // point past the end. It resets to 0 when the list is empty.
                    if (this.player.inventory.items.size() > 0) {
                        if (this.choiceIndex > this.player.inventory.items.size() - 1) {
                            this.choiceIndex -= 1;
                        }
                    } else {
                        this.choiceIndex = 0;
                    }
                    showSelectedInfo(this.player.inventory.items);
                }
            } else if (this.actionIndex == 0) {
                Object localObject2 = this.battleLog.elementAt(this.choiceIndex);
                // The purchase goes through only if the full cost is covered. Otherwise nothing is
                // deducted and nothing is added.
                if (this.player.inventory.limit >= this.battleTurn) {
                    this.player.inventory.limit -= this.battleTurn;
                    this.player.inventory.reduceConsumableById(((Slot) localObject2).owner, this.battleRound);
                    adjustItemCount(((Slot) localObject2).owner, this.battleRound, true);
                    if (this.battleLog.size() > 0) {
                        if (this.choiceIndex > this.battleLog.size() - 1) {
                            this.choiceIndex -= 1;
                        }
                    } else {
                        this.choiceIndex = 0;
                    }
                    showSelectedInfo(this.battleLog);
                } else {
                    showTextBox("金钱不足！", 0, (byte) 1);
                }
            }
            // Confirm closes the action menu whatever entry was chosen, including cancel.
            this.inSubMenu = false;
        } else if ((FontCache.isKeyPressed(10, true))) {
            this.inSubMenu = false;
        }
    }

    private void showItemDetail() {
        this.detailX = (this.baseX + 5);
        this.detailY = (this.baseY + 135);
        // choiceIndex is the equipment slot index here. An empty slot clears the panel.
        if (this.player.equipment[this.choiceIndex] != null) {
            this.detailPanel = new ScrollingText2(this.player.equipment[this.choiceIndex].getDescription() + "\n{fc=s0,bc=0}" + this.player.equipment[this.choiceIndex].description, this.panelWidth - 10, 48, font.getHeight() / 10, font.getHeight(), font);
        } else {
            this.detailPanel = null;
        }
    }

    private void showStatusDetail() {
        this.detailX = (this.baseX + 5);
        this.detailY = (this.baseY + 132);
        this.detailText = Hero.getSkillName(this.choiceIndex);
        if (Hero.getSkillDescription(this.choiceIndex) != null) {
            this.detailPanel = new ScrollingText2("{fc=s0,bc=0}" +
                    Hero.getSkillDescription(this.choiceIndex), this.panelWidth - 10, 48, font.getHeight() / 10, font.getHeight(), font);
        } else {
            this.detailPanel = null;
        }
    }

    private void showStringDetail() {
        this.detailX = (this.baseX + 5);
        this.detailY = (this.baseY + 132);
        String str = null;
        // An empty hitboxList clears the panel. Otherwise choiceIndex must lie within it.
        if (this.hitboxList.size() > 0) {
            str = (String) this.hitboxList.elementAt(this.choiceIndex);
        }
        if (str != null) {
            this.detailPanel = new ScrollingText2("{fc=s0,bc=0}" + str, this.panelWidth - 10, 48, font.getHeight() / 10, font.getHeight(), font);
        } else {
            this.detailPanel = null;
        }
    }

    // Lists are shown eight entries per page.
    private void showSelectedInfo(Vector paramVector) {
        // elementAt(choiceIndex) below needs choiceIndex inside the list. An empty list only
        // clears the panel.
        if (paramVector.size() > 0) {
            this.currentPage = (this.choiceIndex / 8);
            // This rounds up. With 17 entries there are 2 full groups plus 1, so pageCount is 3.
            this.pageCount = (paramVector.size() / 8);
            if (paramVector.size() % 8 != 0) {
                this.pageCount += 1;
            }
            // Rows 0–2 put the detail panel below the selected row, so row 1 gives baseY + 106.
            // Rows 3–6 put it above, at baseY − 20 + row × 18. Row 7 and beyond stay at baseY +
            // 88, the row-6 position.
            if (this.currentPage < 3) {
                this.detailY = (this.baseY + 70 + (this.currentPage + 1) * 18);
            } else if (this.currentPage >= 7) {
                this.detailY = (this.baseY - 20 + 108);
            } else {
                this.detailY = (this.baseY - 20 + this.currentPage * 18);
            }
            this.detailX = (this.baseX + 25);
            Object localObject1 = paramVector.elementAt(this.choiceIndex);
            String str = "";
            if ((localObject1 instanceof Slot)) {
                this.detailText = ((Slot) localObject1).describe();
                str = ((Slot) localObject1).owner.description;
            } else if ((localObject1 instanceof ConsumableStack)) {
                this.detailText = ((ConsumableStack) localObject1).describe();
                str = ((ConsumableStack) localObject1).type.description;
            } else if ((localObject1 instanceof Equipment)) {
                this.detailText = ((Equipment) localObject1).getDescription();
                str = ((Equipment) localObject1).description;
            }
            this.detailPanel = new ScrollingText2(this.detailText + "\n{fc=s0,bc=0}" + str, this.panelWidth - 50, 54, font.getHeight() / 10, font.getHeight(), font);
        } else {
            this.detailPanel = null;
        }
    }

    private void openActionMenu(Vector paramVector) {
        // An empty list opens no menu. A null list is allowed and means the menu for
        // player.equipment[choiceIndex].
        if ((paramVector != null) && (paramVector.size() < 1)) {
            return;
        }
        this.inSubMenu = true;
        this.menuItems = null;
        this.actionIndex = 0;
        Object localObject1;
        if (paramVector == this.player.inventory.items) {
            // The endingType set here decides how handleShopInput prices and bounds the quantity:
            // 0 for a Slot, 1 for Equipment, 2 for a ConsumableStack. Each starts at quantity 1
            // and half price.
            if (this.battleOver) {
                localObject1 = paramVector.elementAt(this.choiceIndex);
                if ((localObject1 instanceof Slot)) {
                    this.battleRound = 1;
                    this.selectedItem = ((Slot) localObject1);
                    this.battleTurn = (this.selectedItem.owner.price >> 1);
                    this.endingType = 0;
                } else if ((localObject1 instanceof Equipment)) {
                    this.endingType = 1;
                    this.battleTurn = (((Equipment) localObject1).template.basePrice >> 1);
                } else {
                    this.battleRound = 1;
                    this.battleScreen = ((ConsumableStack) localObject1);
                    this.battleTurn = (this.battleScreen.type.price >> 1);
                    this.endingType = 2;
                }
                this.menuItems = new String[2];
                this.menuItems[0] = "出售";
                this.menuItems[1] = "取消";
            } else {
                localObject1 = paramVector.elementAt(this.choiceIndex);
                if ((localObject1 instanceof Equipment)) {
                    this.menuItems = new String[3];
                    this.menuItems[0] = "装备";
                    this.menuItems[1] = "丢弃";
                    this.menuItems[2] = "取消";
                } else if ((localObject1 instanceof Slot)) {
                    // Slots with rarity below 2 get four entries. handleActionSelect relies on
                    // this order: 0 shortcut, 1 use, 2 discard.
                    if (((Slot) localObject1).owner.rarity < 2) {
                        this.menuItems = new String[4];
                        this.menuItems[0] = "设置快捷键";
                        this.menuItems[1] = "食用";
                        this.menuItems[2] = "丢弃";
                        this.menuItems[3] = "取消";
                    } else {
                        this.menuItems = new String[2];
                        this.menuItems[0] = "丢弃";
                        this.menuItems[1] = "取消";
                    }
                } else {
                    this.menuItems = new String[2];
                    this.menuItems[0] = "丢弃";
                    this.menuItems[1] = "取消";
                }
            }
        } else if (paramVector == this.battleLog) {
            localObject1 = paramVector.elementAt(this.choiceIndex);
            if ((localObject1 instanceof Slot)) {
                this.selectedItem = ((Slot) localObject1);
                this.endingType = 0;
                this.battleRound = 1;
                this.battleTurn = this.selectedItem.owner.price;
            }
            this.menuItems = new String[2];
            this.menuItems[0] = "购买";
            this.menuItems[1] = "取消";
        } else if (paramVector == null) {
            if (this.player.equipment[this.choiceIndex] == null) {
                this.menuItems = new String[1];
                this.menuItems[0] = "装备";
            } else {
                this.menuItems = new String[2];
                this.menuItems[0] = "换装";
                this.menuItems[1] = "取下";
            }
        } else if (paramVector == this.equipList) {
            this.menuItems = new String[2];
            this.menuItems[0] = "食用";
            this.menuItems[1] = "取消";
        }
        // The width is the first entry's width plus 26 pixels.
        this.menuWidth = (font.stringWidth(this.menuItems[0]) + 26);
    }

    private void enterReplaceMode() {
        this.replaceList = new Vector(5);
        for (int i = 0; i < this.player.inventory.items.size(); i++) {
            Equipment localEquipment;
            // choiceIndex is the equipment slot being replaced here. It is reset to 0 below so
            // that it indexes replaceList.
            if (((this.player.inventory.items.elementAt(i) instanceof Equipment)) && ((localEquipment = (Equipment) this.player.inventory.items.elementAt(i)).template.slot == this.choiceIndex)) {
                this.replaceList.addElement(localEquipment);
            }
        }
        if (this.replaceList.size() > 0) {
            this.replaceMode = true;
            this.menuSel = 1;
            this.choiceIndex = 0;
            showSelectedInfo(this.replaceList);
        } else {
            showTextBox("无可更换装备", 0, (byte) 1);
        }
    }

    private void enterFoodMode() {
        this.equipList = new Vector();
        for (int i = 0; i < this.player.inventory.items.size(); i++) {
            Slot localSlot;
            // Only Slots with rarity 0 are offered. While equipMode is set, handleActionSelect
            // uses the chosen one on allyActor.
            if (((this.player.inventory.items.elementAt(i) instanceof Slot)) && ((localSlot = (Slot) this.player.inventory.items.elementAt(i)).owner.rarity == 0)) {
                this.equipList.addElement(localSlot);
            }
        }
        if (this.equipList.size() <= 0) {
            this.equipMode = false;
            showTextBox("包裹中没有食物！", 0, (byte) 1);
            return;
        }
        this.equipMode = true;
        this.menuSel = 1;
        this.choiceIndex = 0;
        showSelectedInfo(this.equipList);
    }

    private void enterSoulMode() {
        this.fusionStones = new Vector(10);
        this.forgeList = new Vector(10);
        this.dropItems = new Vector(10);
        for (int i = 0; i < this.player.inventory.items.size(); i++) {
            if ((this.player.inventory.items.elementAt(i) instanceof ConsumableStack)) {
                ConsumableStack localConsumableStack = (ConsumableStack) this.player.inventory.items.elementAt(i);

                this.fusionStones.addElement(localConsumableStack);
            }
            Equipment localEquipment;
            // Only Equipment whose template.slot is 0 is collected here.
            if (((this.player.inventory.items.elementAt(i) instanceof Equipment)) && ((localEquipment = (Equipment) this.player.inventory.items.elementAt(i)).template.slot == 0)) {
                this.forgeList.addElement(localEquipment);
                // dropItems runs parallel to forgeList: entry k holds the inventory index of
                // forgeList entry k.
                this.dropItems.addElement(new Integer(i));
            }
        }
        // Stones are checked before equipment, so when neither is present only the stone message
        // appears.
        if (this.fusionStones.size() <= 0) {
            this.dataReady = false;
            showTextBox("包裹中没有魂精石！", 0, (byte) 1);
            return;
        }
        if (this.forgeList.size() <= 0) {
            showTextBox("包裹中没有兵器！", 0, (byte) 1);
            return;
        }
        this.currentPage = 0;
        this.dataReady = true;
        this.menuSel = 1;
        this.choiceIndex = 0;
        this.difficulty = 0;
        showTextBox("请选择魂精。\n{fc=s4,bc=0}注意：只能强化无附加特殊属性（特殊属性包括暴击、吸血、冰冻、灼烧和毒性攻击）或与魂精具有相同属性的武器。", 0, (byte) 1);
        showSelectedInfo(this.fusionStones);
    }

    private void handleActionSelect(Vector paramVector) {
        Object localObject2 = paramVector.elementAt(this.choiceIndex);
        this.inSubMenu = false;
        this.menuItems = null;
        Object localObject1;
        int i;
        if ((localObject2 instanceof Equipment)) {
            localObject1 = (Equipment) localObject2;
            if (this.actionIndex == 0) {
                // After equipping, the view switches to menuSel 0 with the cursor on the slot just
                // filled.
                this.player.equipItem(((Equipment) localObject1).template.slot, (Equipment) localObject1);
                this.menuSel = 0;
                this.choiceIndex = ((Equipment) localObject1).template.slot;
                showItemDetail();
            } else if (this.actionIndex == 1) {
                this.player.inventory.removeAccessory((Equipment) localObject1);
                if (this.choiceIndex >= this.player.inventory.items.size()) {
                    this.choiceIndex -= 1;
                    if (this.choiceIndex < 0) {
                        this.choiceIndex = 0;
                    }
                }
                showSelectedInfo(paramVector);
            }
        } else if ((localObject2 instanceof Slot)) {
            localObject1 = (Slot) localObject2;
            if (this.actionIndex == 0) {
                if (this.equipMode) {
                    this.equipMode = false;
                    // slotIds[4] and slotIds[5] pair with itemCharge[0] and itemCharge[1]. An item
                    // bound there cannot be used until its charge reaches 10.
                    for (i = 0; i < 2; i++) {
                        if (((slotIds[(i + 4)] != ((Slot) localObject1).owner.typeId) || (this.player.itemCharge[i] >= 10))
                        ) {
                            continue;
                        }
                        addMessage("物品尚未冷却！请稍后使用。");
                        this.confirmed = false;
                        // A blocked use in this mode also closes the dialog and returns to state
                        // 30. The block in the next branch only shows the message.
                        leaveDialog();
                        this.screenState = 30;
                        return;
                    }
                    useItem((Slot) localObject1, allyActor);
                    this.player.inventory.reduceItem((Slot) localObject1, 1);
                    adjustItemCount(((Slot) localObject1).owner, 1, false);
                } else if (((Slot) localObject1).owner.rarity != 2) {
                    this.isRepeating = true;
                    this.shortcutStep = 4;
                } else {
                    this.player.inventory.removeItem((Slot) localObject1);
                    if (this.choiceIndex >= this.player.inventory.items.size()) {
                        this.choiceIndex -= 1;
                        if (this.choiceIndex < 0) {
                            this.choiceIndex = 0;
                        }
                        showSelectedInfo(paramVector);
                    }
                }
            } else if (this.actionIndex == 1) {
                if ((((Slot) localObject1).owner.rarity != 2) && (!this.equipMode)) {
                    for (i = 0; i < 2; i++) {
                        if (((slotIds[(i + 4)] != ((Slot) localObject1).owner.typeId) || (this.player.itemCharge[i] >= 10))
                        ) {
                            continue;
                        }
                        addMessage("物品尚未冷却！请稍后使用。");
                        return;
                    }
                    useItem((Slot) localObject1, this.player);
                    this.player.inventory.reduceItem((Slot) localObject1, 1);
                    adjustItemCount(((Slot) localObject1).owner, 1, false);
                    if (this.choiceIndex >= this.player.inventory.items.size()) {
                        this.choiceIndex -= 1;
                        if (this.choiceIndex < 0) {
                            this.choiceIndex = 0;
                        }
                    }
                }
                showSelectedInfo(paramVector);
            } else if (this.actionIndex == 2) {
                this.player.inventory.removeItem((Slot) localObject1);
                // Discarding drops the whole stack, so the count is adjusted by the full stack
                // size held in index.
                adjustItemCount(((Slot) localObject1).owner, ((Slot) localObject1).index, false);
                if (this.choiceIndex >= paramVector.size()) {
                    this.choiceIndex -= 1;
                    if (this.choiceIndex < 0) {
                        this.choiceIndex = 0;
                    }
                }
                showSelectedInfo(paramVector);
            }
        } else if (this.actionIndex == 0) {
            this.player.inventory.removeAt(this.choiceIndex);
            if (this.choiceIndex >= paramVector.size()) {
                this.choiceIndex -= 1;
                if (this.choiceIndex < 0) {
                    this.choiceIndex = 0;
                }
            }
            showSelectedInfo(paramVector);
        }
    }

    private void handleDialogInput() {
        if ((FontCache.isLeftPressed()) || (FontCache.isRightPressed())) {
            this.buttonFocus = !this.buttonFocus;
        } else if (FontCache.isFirePressed(true)) {
            if (this.buttonFocus) {
                // Only the focused button applies selectedMenu, but both buttons close the box.
                // The bar offset is then reapplied to focusedObject and to every active actor
                // whose animState is 1.
                this.camera.addEffect(this.selectedMenu);
                if (this.focusedObject != null) {
                    applyBarOffset((Actor) this.focusedObject, ((Actor) this.focusedObject).map.mapBaseY);
                    for (int i = 0; i < this.activeActors.size(); i++) {
                        Sprite localObject;
                        if (((localObject = (Sprite) this.activeActors.elementAt(i)).animState == 1)) {
                            applyBarOffset((Actor) localObject, ((Actor) localObject).map.mapBaseY);
                        }
                    }
                }
            }
            this.buttonBox = null;
            this.selectedMenu = null;
            this.screenState = 30;
            if (this.mode == 2) {
                this.settings.stop();
            }
        }
        // After closing, buttonBox is null, so this update runs only while the box stays open.
        if (this.buttonBox != null) {
            this.buttonBox.update();
        }
    }

    private void handleMessageInput() {
        if (this.activeSubMenu != null) {
            this.activeSubMenu.update();
            if (this.activeSubMenu.atEnd) {
                this.activeSubMenu = null;
                this.backgroundImage = null;
                // Pending keys are cleared so the press that ended the text does not carry into
                // state 30.
                FontCache.clearKeys();
                if (this.focusedObject != null) {
                    this.focusedObject = null;
                }
                this.screenState = 30;
                if (this.settings != null) {
                    this.settings.stop();
                }
            }
        }
    }

    private void handlePopupQueue() {
        if (this.activePopup != null) {
            // While startTime is positive, the popup ignores input and cannot be dismissed.
            if (this.startTime > 0L) {
                return;
            }
            if (FontCache.isBackPressed()) {
                FontCache.clearKeys();
                this.activePopup = null;
                if (this.boxQueue.isEmpty()) {
                    // With nothing left in the queue, control returns to the state saved in
                    // previousState.
                    this.screenState = this.previousState;
                    if (this.mode == 2) {
                        this.settings.stop();
                        return;
                    }
                } else {
                    // boxQueue and boxTypeQueue are parallel first-in-first-out queues. They must
                    // be pushed and popped together, or a type lands on the wrong box.
                    this.activePopup = ((ScrollingText2) this.boxQueue.firstElement());
                    this.boxQueue.removeElementAt(0);
                    this.boxType = ((Byte) this.boxTypeQueue.firstElement()).byteValue();
                    this.boxTypeQueue.removeElementAt(0);
                }
            }
        }
    }

    private void handleChoiceInput() {
        if (this.activeDialog2 != null) {
            this.activeDialog2.advance();
        }
        boolean bool = false;
        if ((FontCache.isFirePressed(true)) || (FontCache.isKeyPressed(9, true))) {
            this.activeIndex = this.activeDialog2.selection;
            bool = true;
        } else if ((this.canCancel) && (FontCache.isKeyPressed(10, true))) {
            // An activeIndex of -1 marks a cancel, and cancelling works only when canCancel is
            // set.
            this.activeIndex = -1;
            bool = true;
        }
        if (bool) {
            this.activeDialog = null;
            this.activeDialog2 = null;
            this.screenState = 30;
            if (this.mode == 2) {
                this.settings.stop();
            }
        }
    }

    private void handleWaitInput() {
        if (FontCache.isBackPressed()) {
            this.paused = false;
            this.screenState = 30;
        }
    }

    private void handleCancelInput() {
        if ((FontCache.isKeyPressed(10, true))) {
            // Release runs before loading so both asset sets are not held at once.
            releaseInGameAssets();
            loadMenuAssets();
        }
    }

    public final void paint(Graphics graphics) {
        // The screen is drawn first, then the memory line, and the FontCache overlay last so it
        // sits on top.
        graphics.setFont(font);
        drawCurrentScreen(graphics);
        drawMemoryUsage(graphics);
        FontCache.drawOverlay(graphics);
    }

    private static void drawMemoryUsage(Graphics graphics) {

        graphics.drawString("可用内存：" + Runtime.getRuntime().freeMemory(), 0, -50, 0);
    }
}
