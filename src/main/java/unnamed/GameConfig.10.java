package unnamed;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 游戏主画布，负责各类菜单界面的绘制。
 */
public final class GameConfig extends Canvas implements Runnable {
    public static Font font = FontCache.font;
    /**
     * This is measured once, when the class loads, from the font assigned at that time.
     */
    private static int fontHeight = font.getHeight();
    public byte gameState;
    public Vector sceneObjects = new Vector<>(10, 1);
    public Vector sceneEffects = new Vector<>(20, 5);
    public Vector sceneEvents = new Vector<>(10, 2);
    public int viewX;
    private byte menuTab;
    private byte mainMenuIndex;
    private short cursorIndex;
    private byte actionIndex;
    public int detailX = 0;
    public int detailY = 0;
    public int scrollRow;
    public int rowCount;
    public Image menuImage;
    private Image[] arrowImages;
    private Image hunjingImage;
    private Image bagSheet;
    private Image countImage;
    private Image separatorImage;
    private Image[] uiImages;
    public Image[] cornerImages;
    private Image cursorImage;
    private Image scrollThumb;
    private Image hotkeyImage;
    private AnimSet itemC;
    private boolean showStash;
    private String labelText;
    private ScrollingText2 detailPanel;
    private Vector entryLabels;
    private Vector entries;
    private byte hotkeySlot;
    public static int[] valueTable;
    public static byte[] flagTable;
    public Hero player;
    public Actor target;
    private int panelX;
    private int panelY;
    private int panelWidth;
    private int panelHeight;
    private int dialogWidth;
    private Vector stashItems;
    private Vector sellList;
    private Vector buyList;
    private Vector lootItems;
    private boolean listFocused;
    private boolean dialogOpen;
    private boolean hotkeyMode;
    private String[] dialogOptions;
    public byte dialogType;
    private int tradeCount;
    private int tradePrice;
    private boolean sellMode;
    private Vector shopStock;
    public boolean showTrade;
    public boolean showLoot;
    public byte tradeSide;

    /** 在矩形四角各画一个角饰，通过翻转复用同一张图。 */
    private void drawCorners(Graphics graphics, int x, int y, int w, int h, int index) {
        // Right-hand corners are shifted by the image width and bottom ones by its height, so each
        // image ends flush with the rectangle's edge. If w or h is smaller than the corner image,
        // the corners overlap.
        int width = cornerImages[index].getWidth();
        int height = cornerImages[index].getHeight();
        DrawUtil.drawRotatedRegion(graphics, cornerImages[index], 0, 0, width, height, 0, x, y);
        DrawUtil.drawRotatedRegion(graphics, cornerImages[index], 0, 0, width, height, 2, x + w - width, y);
        DrawUtil.drawRotatedRegion(graphics, cornerImages[index], 0, 0, width, height, 1, x, y + h - height);
        DrawUtil.drawRotatedRegion(graphics, cornerImages[index], 0, 0, width, height, 3, x + w - width, y + h - height);
    }

    /** 菜单分页绘制：角色、物品、技能、图鉴与列表页。 */
    private void paintPage(Graphics graphics) {
        // Nothing is drawn, not even the panel, until itemC is set.
        if (itemC == null) {
            return;
        }
        drawPanel(graphics, panelX, panelY, panelWidth, panelHeight, false);
        switch (menuTab) {
            case 0:
                {
                    itemC.draw(graphics, 0, 120, 160);
                    player.sprite.drawFrame(graphics, 1, DrawUtil.animTick, panelX + 15, panelY + 102);
                    int hpWidth = drawNumber(graphics, countImage, (long) player.hp, panelX + 68, panelY + 59 - 16, 1, 0, 10, 0);
                    int slashWidth = drawAlignedTile(graphics, separatorImage, panelX + 68 + hpWidth, panelY + 58 - 16, 3, 1, 0);
                    // The MP and SP rows reuse the HP row's separator width. With hpWidth 24 and
                    // slashWidth 6, the max HP starts at panelX + 98.
                    drawNumber(graphics, countImage, (long) player.maxHp, panelX + 68 + slashWidth + hpWidth, panelY + 59 - 16, 1, 0, 10, 0);
                    int mpWidth = drawNumber(graphics, countImage, (long) player.mp, panelX + 68, panelY + 73 - 16, 1, 0, 4, 0);
                    drawAlignedTile(graphics, separatorImage, panelX + 68 + mpWidth, panelY + 72 - 16, 3, 1, 0);
                    drawNumber(graphics, countImage, (long) player.totalMaxMp, panelX + 68 + slashWidth + mpWidth, panelY + 73 - 16, 1, 0, 4, 0);
                    int spWidth = drawNumber(graphics, countImage, (long) player.sp, panelX + 68, panelY + 73, 1, 0, 4, 0);
                    drawAlignedTile(graphics, separatorImage, panelX + 68 + spWidth, panelY + 72, 3, 1, 0);
                    drawNumber(graphics, countImage, (long) player.maxSp, panelX + 68 + slashWidth + spWidth, panelY + 73, 1, 0, 4, 0);
                    drawNumber(graphics, countImage, (long) player.attack, panelX + 68, panelY + 88, 1, 0, 4, 0);
                    drawNumber(graphics, countImage, (long) player.defense, panelX + 134, panelY + 88, 1, 0, 4, 0);
                    // 四个装备槽按 2x2 排列
                    for (int i = 0; i < 4; i++) {
                        // Slots 0 and 2 sit at panelX + 78, and 1 and 3 at panelX + 142. Slots 0
                        // and 1 form the upper row, and cursorIndex 0 to 3 selects the matching
                        // slot.
                        int slotX;
                        if (i % 2 == 0) {
                            slotX = panelX + 78;
                        } else {
                            slotX = panelX + 142;
                        }
                        int slotY;
                        if (i < 2) {
                            slotY = panelY + 98;
                        } else {
                            slotY = panelY + 116;
                        }
                        if (player.equipment[i] != null) {
                            drawClippedImage(graphics, bagSheet, slotX, slotY, player.equipment[i].template.iconIndex * 17, 0, 17, 17);
                        }
                        // blinkTick % 8 < 5 shows the cursor for five ticks out of every eight.
                        if (listFocused && cursorIndex == i && DrawUtil.blinkTick % 8 < 5) {
                            drawClippedImage(graphics, cursorImage, slotX, slotY, 0, 0, 17, 17);
                        }
                    }
                    break;
                }
            case 1:
                itemC.draw(graphics, 1, 120, 160);
                // Only one list is shown, in the priority stash, trade, loot, then the player's
                // inventory. Trade side 0 shows the buy list.
                if (showStash) {
                    drawItemGrid(graphics, panelX + 13, panelY + 49, stashItems);
                } else if (showTrade) {
                    if (tradeSide == 0) {
                        drawItemGrid(graphics, panelX + 13, panelY + 49, buyList);
                    } else {
                        drawItemGrid(graphics, panelX + 13, panelY + 49, sellList);
                    }
                } else if (showLoot) {
                    drawItemGrid(graphics, panelX + 13, panelY + 49, lootItems);
                } else {
                    drawItemGrid(graphics, panelX + 13, panelY + 49, player.inventory.items);
                }
                if (rowCount > 1) {
                    // This maps scrollRow 0 to rowCount - 1 onto a 117 px track. For example,
                    // rowCount 10 and scrollRow 3 give 3 * 117 / 9 = 39. The else branch avoids
                    // dividing by zero when there is one row or none.
                    drawClippedImage(graphics, scrollThumb, panelX + 157, panelY + 49 + scrollRow * 117 / (rowCount - 1), 0, 0, 8, 8);
                } else {
                    drawClippedImage(graphics, scrollThumb, panelX + 157, panelY + 49, 0, 0, 8, 8);
                }
                if (listFocused) {
                    if (hotkeyMode) {
                        // The icon always comes from the player's inventory at cursorIndex,
                        // whichever list is shown, and is cast to Slot. In hotkey mode cursorIndex
                        // must therefore point at a Slot in the inventory.
                        byte icon = ((Slot) player.inventory.items.elementAt(cursorIndex)).item.iconIndex;
                        // 两个快捷键槽位，编号从 4 开始
                        for (int i = 0; i < 2; i++) {
                            drawClippedImage(graphics, uiImages[0], panelX + 14 + i * (5 + uiImages[0].getHeight()), panelY + 180, 0, 0,
                                    uiImages[0].getHeight(), uiImages[0].getHeight());
                            // Item hotkeys are slots 4 and 5, while skill hotkeys use 0 to 3. A
                            // hotkeySlot outside 4 and 5 shows no item icon here.
                            if (hotkeySlot == i + 4 && DrawUtil.blinkTick % 8 < 5) {
                                drawClippedImage(graphics, player.itemIcons, panelX + 13 + i * (5 + uiImages[0].getHeight()), panelY + 179,
                                        icon * player.itemIcons.getHeight(), 0, player.itemIcons.getHeight(), player.itemIcons.getHeight());
                            }
                            drawAlignedTile(graphics, hotkeyImage, panelX + 12 + i * (5 + uiImages[0].getHeight()), panelY + 178, 6, i + 4, 0);
                        }
                    }
                    if (DrawUtil.blinkTick % 8 < 5) {
                        // From scrollRow 7 on, the grid scrolls instead of the cursor. The cursor
                        // stays on the last visible row, 6 * 18 = 108 px down.
                        if (scrollRow >= 7) {
                            drawClippedImage(graphics, cursorImage, panelX + 13 + cursorIndex % 8 * 18, panelY + 49 + 108, 0, 0, 17, 17);
                        } else {
                            drawClippedImage(graphics, cursorImage, panelX + 13 + cursorIndex % 8 * 18, panelY + 49 + scrollRow * 18, 0, 0, 17, 17);
                        }
                    }
                    if (!dialogOpen && player.inventory.items.size() > 0) {
                        drawPanel(graphics, panelX + 12, detailY - 13, panelWidth - 24, 72, false);
                    }
                }
                break;
            case 2:
                {
                    itemC.draw(graphics, 2, 120, 160);
                    if (Hero.learnedSkills.size() > 0) {
                        // The highlight bar follows the cursor down to the fourth row and stays
                        // there once the list scrolls.
                        if (cursorIndex > 2) {
                            drawClippedImage(graphics, uiImages[3], panelX + 10, panelY + 46 + 3 * (player.skillIcons.getHeight() + 6), 0, 0, uiImages[3].getWidth(),
                                    uiImages[3].getHeight());
                            drawClippedImage(graphics, uiImages[3], panelX - 10 + uiImages[3].getWidth(), panelY + 46 + 3 * (player.skillIcons.getHeight() + 6), 0, 0,
                                    uiImages[3].getWidth(), uiImages[3].getHeight());
                        } else {
                            drawClippedImage(graphics, uiImages[3], panelX + 10, panelY + 46 + cursorIndex * (player.skillIcons.getHeight() + 6), 0, 0, uiImages[3].getWidth(),
                                    uiImages[3].getHeight());
                            drawClippedImage(graphics, uiImages[3], panelX - 10 + uiImages[3].getWidth(), panelY + 46 + cursorIndex * (player.skillIcons.getHeight() + 6), 0, 0,
                                    uiImages[3].getWidth(), uiImages[3].getHeight());
                        }
                    }
                    graphics.setColor(-1);
                    int firstRow = 0;
                    int scrollOffset = 0;
                    // 超过可见行数时整体上移
                    if (cursorIndex > 3) {
                        // Each row is the skill icon height plus 6 px. With a 14 px icon and
                        // cursorIndex 5, the list moves up 2 * 20 = 40 px.
                        scrollOffset = (cursorIndex - 3) * (player.skillIcons.getHeight() + 6);
                    }
                    for (int i = 0; i < Hero.learnedSkills.size(); i++) {
                        // At most four skills are shown. Once the cursor passes 3 these are rows
                        // cursorIndex - 3 to cursorIndex; otherwise they are rows 0 to 3. Together
                        // with scrollOffset this keeps the cursor on the fourth visible row.
                        if (cursorIndex - 3 <= i && i < 4 + cursorIndex - 3 || cursorIndex - 3 <= i && i < 4) {
                            drawClippedImage(graphics, player.skillIcons, panelX + 24, panelY + 48 + i * (player.skillIcons.getHeight() + 6) - scrollOffset,
                                    Hero.getSkillType(Hero.getLearnedSkill(i)) * player.skillIcons.getHeight(), 0, player.skillIcons.getHeight(), player.skillIcons.getHeight());
                            // "(20 - fontHeight >> 1)" centres the text in a 20 px row, so a 16 px
                            // font sits 2 px down.
                            graphics.setClip(panelX + 42, panelY + 45 + (20 - fontHeight >> 1) + i * (player.skillIcons.getHeight() + 6) - scrollOffset,
                                    font.stringWidth(Hero.getSkillName(i)), fontHeight);
                            graphics.drawString(Hero.getSkillName(i), panelX + 42,
                                    panelY + 45 + (20 - fontHeight >> 1) + i * (player.skillIcons.getHeight() + 6) - scrollOffset, 0);
                        }
                    }
                    if (Hero.learnedSkills.size() > 1) {
                        // The thumb travels 76 px over the whole skill list. The else branch
                        // covers a single skill or none.
                        drawClippedImage(graphics, scrollThumb, panelX + 157, panelY + 43 + cursorIndex * 76 / (Hero.learnedSkills.size() - 1), 0, 0, 8, 8);
                    } else {
                        drawClippedImage(graphics, scrollThumb, panelX + 157, panelY + 43, 0, 0, 8, 8);
                    }
                    if (listFocused) {
                        if (DrawUtil.blinkTick % 8 < 5) {
                            if (cursorIndex < 3) {
                                drawClippedImage(graphics, cursorImage, panelX + 22, panelY + 46 + cursorIndex * 20, 0, 0, 17, 17);
                            } else {
                                drawClippedImage(graphics, cursorImage, panelX + 22, panelY + 46 + 60, 0, 0, 17, 17);
                            }
                        }
                        if (hotkeyMode) {
                            // 四个技能快捷键槽位
                            for (int slot = 0; slot < 4; slot++) {
                                drawClippedImage(graphics, uiImages[0], panelX + 7 + slot * (2 + uiImages[0].getHeight()), panelY + 183, 0, 0,
                                        uiImages[0].getHeight(), uiImages[0].getHeight());
                                if (hotkeySlot == slot && DrawUtil.blinkTick % 8 < 5) {
                                    drawClippedImage(graphics, player.skillIcons, panelX + 8 + slot * (2 + uiImages[0].getHeight()), panelY + 184,
                                            Hero.getSkillType(Hero.getLearnedSkill(cursorIndex)) * player.skillIcons.getHeight(), 0, player.skillIcons.getHeight(), player.skillIcons.getHeight());
                                }
                                drawAlignedTile(graphics, hotkeyImage, panelX + 8 + slot * (2 + uiImages[0].getHeight()), panelY + 183, 6, slot, 0);
                            }
                        }
                    }
                    break;
                }
            case 3:
                // The frame is 3 when unfocused and 3 + cursorIndex when focused.
                if (!listFocused) {
                    itemC.draw(graphics, 3, 120, 160);
                } else {
                    itemC.draw(graphics, 3 + cursorIndex, 120, 160);
                }
                // While the list has focus, both arrows move 3 px toward the centre for three
                // ticks out of every five.
                DrawUtil.drawRotatedRegion(graphics, uiImages[2], 0, 0, uiImages[2].getWidth(), uiImages[2].getHeight(), 0,
                        panelX + panelWidth - uiImages[2].getWidth() - 20 - (DrawUtil.blinkTick % 5 < 3 && listFocused ? 3 : 0), panelY + 120 + 20 * cursorIndex);
                DrawUtil.drawRotatedRegion(graphics, uiImages[2], 0, 0, uiImages[2].getWidth(), uiImages[2].getHeight(), 2,
                        panelX + 20 + (DrawUtil.blinkTick % 5 < 3 && listFocused ? 3 : 0), panelY + 120 + 20 * cursorIndex);
                if (target != null) {
                    target.sprite.drawFrame(graphics, 1, DrawUtil.animTick, panelX + 15, panelY + 92);
                    drawGauge(graphics, uiImages[1], target.hp, target.maxHp, 69, 12, 0, panelX + 50, panelY + 42);
                    int hpWidth = drawNumber(graphics, countImage, (long) target.hp, panelX + 80, panelY + 60, 1, 0, 6, 0);
                    int slashWidth = drawAlignedTile(graphics, separatorImage, panelX + 80 + hpWidth, panelY + 59, 3, 1, 0);
                    drawNumber(graphics, countImage, (long) target.maxHp, panelX + 80 + slashWidth + hpWidth, panelY + 60, 1, 0, 6, 0);
                    int mpWidth = drawNumber(graphics, countImage, (long) target.mp, panelX + 80, panelY + 77, 1, 0, 6, 0);
                    int mpSlashWidth = drawAlignedTile(graphics, separatorImage, panelX + 80 + mpWidth, panelY + 76, 3, 1, 0);
                    drawNumber(graphics, countImage, (long) target.maxMp, panelX + 80 + mpSlashWidth + mpWidth, panelY + 77, 1, 0, 6, 0);
                    // 异常状态标记：火、冰、毒
                    String status = "";
                    // Only one mark is shown, checked in the order burn, freeze, poison.
                    if (target.burnTurns > 0) {
                        graphics.setColor(14095419);
                        status = "\u706b";
                    } else if (target.freezeTurns > 0) {
                        status = "\u51b0";
                        graphics.setColor(5157631);
                    } else if (target.poisonTurns > 0) {
                        status = "\u6bd2";
                        graphics.setColor(8244744);
                    }
                    graphics.setClip(panelX + 80, panelY + 85 + (20 - fontHeight >> 1), font.stringWidth(status), fontHeight);
                    graphics.drawString(status, panelX + 80, panelY + 85 + (20 - fontHeight >> 1), 0);
                }
                // This restores the full 240 x 320 clip, which the status text left narrowed.
                graphics.setClip(0, 0, 240, 320);
                break;
            case 4:
                itemC.draw(graphics, 6, 120, 160);
                if (entries.size() > 0) {
                    if (cursorIndex > 2) {
                        drawClippedImage(graphics, uiImages[3], panelX + 10, panelY + 46 + 3 * (player.skillIcons.getHeight() + 6), 0, 0, uiImages[3].getWidth(),
                                uiImages[3].getHeight());
                        drawClippedImage(graphics, uiImages[3], panelX - 10 + uiImages[3].getWidth(), panelY + 46 + 3 * (player.skillIcons.getHeight() + 6), 0, 0,
                                uiImages[3].getWidth(), uiImages[3].getHeight());
                    } else {
                        drawClippedImage(graphics, uiImages[3], panelX + 10, panelY + 46 + cursorIndex * (player.skillIcons.getHeight() + 6), 0, 0, uiImages[3].getWidth(),
                                uiImages[3].getHeight());
                        drawClippedImage(graphics, uiImages[3], panelX - 10 + uiImages[3].getWidth(), panelY + 46 + cursorIndex * (player.skillIcons.getHeight() + 6), 0, 0,
                                uiImages[3].getWidth(), uiImages[3].getHeight());
                    }
                }
                graphics.setColor(-1);
                for (int i = 0; i < 4; i++) {
                    if (cursorIndex > 3) {
                        // When scrolled, labels cursorIndex - 3 to cursorIndex are shown, all
                        // dimmed. entryLabels must hold at least cursorIndex + 1 labels.
                        graphics.setColor(7434609);
                        labelText = (String) entryLabels.elementAt(i + cursorIndex - 3);
                        // Shift binds looser than minus, so "148 - w >> 1" means (148 - w) / 2.
                        // The label is centred in a 148 px strip that starts at panelX + 10, so a
                        // 100 px label starts 24 px in.
                        graphics.setClip(panelX + 10 + (148 - font.stringWidth(labelText) >> 1), panelY + 45 + (20 - fontHeight >> 1) + i * 20,
                                font.stringWidth(labelText), fontHeight);
                        graphics.drawString(labelText, panelX + 10 + (148 - font.stringWidth(labelText) >> 1),
                                panelY + 45 + (20 - fontHeight >> 1) + i * 20, 0);
                    } else {
                        // When not scrolled, the first row is bright and the rest are dimmed. Rows
                        // at or past entries.size() are left empty.
                        if (i != 0) {
                            graphics.setColor(7434609);
                        } else {
                            graphics.setColor(16777215);
                        }
                        if (i < entries.size()) {
                            labelText = (String) entryLabels.elementAt(i);
                            graphics.setClip(panelX + 10 + (148 - font.stringWidth(labelText) >> 1),
                                    panelY + 45 + (20 - fontHeight >> 1) + i * 20, font.stringWidth(labelText), fontHeight);
                            graphics.drawString(labelText, panelX + 10 + (148 - font.stringWidth(labelText) >> 1),
                                    panelY + 45 + (20 - fontHeight >> 1) + i * 20, 0);
                        }
                    }
                }
                if (entries.size() > 1) {
                    drawClippedImage(graphics, scrollThumb, panelX + 157, panelY + 43 + cursorIndex * 76 / (entries.size() - 1), 0, 0, 8, 8);
                    // The break skips the fallback thumb at the top of the track.
                    break;
                }
                drawClippedImage(graphics, scrollThumb, panelX + 157, panelY + 43, 0, 0, 8, 8);
                break;
            default:
                break;
        }
        // 当前分页标签上的选框
        graphics.setClip(panelX + 41 + menuTab * 19, panelY + 20, 17, 17);
        // Tabs are 19 px apart starting at panelX + 41, so tab 4 sits at panelX + 117.
        graphics.drawImage(cursorImage, panelX + 41 + menuTab * 19, panelY + 20, 0);
        if (!dialogOpen && player.inventory.items.size() > 0 && menuTab == 1 && listFocused) {
            drawPanel(graphics, panelX + 12, detailY - 13, panelWidth - 24, 72, false);
        }
        // The option dialog replaces the detail panel. Both are drawn after the page so they
        // appear on top.
        if (dialogOpen) {
            drawOptionDialog(graphics, dialogOptions, dialogWidth, 16 + fontHeight);
        } else if (detailPanel != null) {
            detailPanel.paint(graphics, detailX, detailY);
        }
        // Gold is drawn last, on every tab.
        drawNumber(graphics, countImage, (long) player.inventory.gold, panelX + 110, panelY + 192, 1, 0, 9, 0);
    }

    /** 主菜单：七个按钮竖排，选中项取图集右半边。 */
    private void paintMenu(Graphics graphics) {
        drawPanel(graphics, panelX, panelY, panelWidth, panelHeight, true);
        int firstItem = 0;
        int frameWidth = menuImage.getWidth() >> 1;
        int frameHeight = menuImage.getHeight() / 7;
        for (int i = 0; i < 7; i++) {
            int offset;
            if (i < 3) {
                // Both branches equal 8 + (i - 3) * 20. Buttons are therefore 20 px apart, with
                // button 3 at y 148.
                offset = 8 - (3 - i) * 20;
            } else {
                offset = 8 + (i - 3) * 20;
            }
            if (mainMenuIndex == i) {
                // menuImage holds seven rows of two frames each. The selected button takes the
                // right-hand frame, the others the left.
                drawClippedImage(graphics, menuImage, 240 - frameWidth >> 1, 140 + offset, frameWidth, i * frameHeight, frameWidth, frameHeight);
            } else {
                drawClippedImage(graphics, menuImage, 240 - frameWidth >> 1, 140 + offset, 0, i * frameHeight, frameWidth, frameHeight);
            }
        }
    }

    /** 在屏幕中央绘制一列选项按钮。 */
    private void drawOptionDialog(Graphics graphics, String[] options, int width, int rowHeight) {
        int x = 240 - width >> 1;
        // This centres the whole column on the 240 x 320 screen. Three 30 px rows start at y 115.
        int y = 320 - rowHeight * options.length >> 1;
        for (int i = 0; i < options.length; i++) {
            drawPanel(graphics, x, y + i * rowHeight, width, rowHeight, true);
            graphics.setClip(x, y + i * rowHeight, width, rowHeight);
            DrawUtil.drawString(graphics, options[i], x + (width - font.stringWidth(options[i]) >> 1), y + i * rowHeight + (rowHeight - font.getHeight() >> 1),
                    actionIndex == i ? 65535 : -1, -1);
        }
    }

    /** 在指定位置绘制一列选项按钮，选中项闪烁红色。 */
    private void drawOptionsAt(Graphics graphics, String[] options, int width, int rowHeight, int x, int y, int selected) {
        for (int i = 0; i < options.length; i++) {
            drawPanel(graphics, x, y + i * rowHeight, width, rowHeight, true);
            graphics.setClip(x, y + i * rowHeight, width, rowHeight);
            // The selected option flashes for four ticks out of ten (animTick % 10 of 6 to 9).
            // Other options keep colour 0.
            DrawUtil.drawString(graphics, options[i], x + (width - font.stringWidth(options[i]) >> 1), y + i * rowHeight + (rowHeight - font.getHeight() >> 1),
                    selected == i ? DrawUtil.animTick % 10 > 5 ? 16711680 : 0 : 0, -1);
        }
    }

    /** 按每行 8 格绘制物品网格，最多显示 7 行。 */
    private void drawItemGrid(Graphics graphics, int x, int y, Vector items) {
        for (int i = 0; i < items.size(); i++) {
            Object entry = items.elementAt(i);
            // There are eight cells per row on an 18 px pitch, holding 17 px icons, so index 11 is
            // column 3, row 1. Entries of any other type draw nothing but still use up a cell.
            int column = i % 8;
            int row = i / 8;
            if (entry instanceof Slot) {
                byte icon = ((Slot) entry).item.iconIndex;
                int count = ((Slot) entry).count;
                // Only seven rows fit. Past row 6 the window is rows scrollRow - 6 to scrollRow,
                // with scrollRow at the bottom. For example, scrollRow 9 shows rows 3 to 9, and
                // row 3 is drawn at y.
                if (scrollRow > 6) {
                    if (row >= scrollRow - 6 && row <= scrollRow) {
                        drawClippedImage(graphics, player.itemIcons, x + column * 18, y + (row - scrollRow + 6) * 18, 17 * icon, 0, 17, 17);
                        // 商店货架不显示数量
                        if (items != shopStock) {
                            drawNumber(graphics, countImage, (long) count, x + column * 18 + 18, y + (row - scrollRow + 6) * 18 + 13, 1, 0, 4, 1);
                        }
                    }
                } else if (row < 7) {
                    drawClippedImage(graphics, player.itemIcons, x + column * 18, y + row * 18, 17 * icon, 0, 17, 17);
                    if (items != shopStock) {
                        drawNumber(graphics, countImage, (long) count, x + column * 18 + 18, y + row * 18 + 13, 1, 0, 4, 1);
                    }
                }
            } else if (entry instanceof ConsumableStack) {
                byte icon = ((ConsumableStack) entry).kind.icon;
                int count = ((ConsumableStack) entry).count;
                if (scrollRow > 6) {
                    if (row >= scrollRow - 6 && row <= scrollRow) {
                        drawClippedImage(graphics, hunjingImage, x + column * 18, y + (row - scrollRow + 6) * 18, 17 * icon, 0, 17, 17);
                        if (items != shopStock) {
                            drawNumber(graphics, countImage, (long) count, x + column * 18 + 18, y + (row - scrollRow + 6) * 18 + 13, 1, 0, 4, 1);
                        }
                    }
                } else if (row < 7) {
                    drawClippedImage(graphics, hunjingImage, x + column * 18, y + row * 18, 17 * icon, 0, 17, 17);
                    if (items != shopStock) {
                        drawNumber(graphics, countImage, (long) count, x + column * 18 + 18, y + row * 18 + 13, 1, 0, 4, 1);
                    }
                }
            } else if (entry instanceof Equipment) {
                byte icon = ((Equipment) entry).template.iconIndex;
                if (scrollRow > 6) {
                    if (row >= scrollRow - 6 && row <= scrollRow) {
                        drawClippedImage(graphics, bagSheet, x + column * 18, y + (row - scrollRow + 6) * 18, 17 * icon, 0, 17, 17);
                    }
                } else if (row < 7) {
                    drawClippedImage(graphics, bagSheet, x + column * 18, y + row * 18, 17 * icon, 0, 17, 17);
                }
            }
        }
    }

    /** 商店界面：货架或背包网格，以及买卖确认框。 */
    private void paintSummary(Graphics graphics) {
        drawPanel(graphics, panelX, panelY, panelWidth, panelHeight, false);
        itemC.draw(graphics, 7, 120, 160);
        // Buying shows the shop stock, and sell mode shows the player's inventory.
        if (!sellMode) {
            drawItemGrid(graphics, panelX + 13, panelY + 49, shopStock);
        } else {
            drawItemGrid(graphics, panelX + 13, panelY + 49, player.inventory.items);
        }
        if (rowCount > 1) {
            drawClippedImage(graphics, scrollThumb, panelX + 157, panelY + 49 + scrollRow * 117 / (rowCount - 1), 0, 0, 8, 8);
        } else {
            drawClippedImage(graphics, scrollThumb, panelX + 157, panelY + 49, 0, 0, 8, 8);
        }
        if (DrawUtil.blinkTick % 8 < 5) {
            drawClippedImage(graphics, cursorImage, panelX + 13 + cursorIndex % 8 * 18, panelY + 49 + scrollRow * 18, 0, 0, 17, 17);
        }
        if (dialogOpen) {
            // dialogType 0 and 2 show the quantity box and 1 shows the plain option list. Any
            // other value draws no dialog.
            if (dialogType != 0 && dialogType != 2) {
                if (dialogType == 1) {
                    drawOptionDialog(graphics, dialogOptions, dialogWidth, 50);
                }
            } else {
                String priceText = new StringBuffer("\u603b\u4ef7\uff1a").append(tradePrice).toString();
                String countText = new StringBuffer("\u6570\u91cf\uff1a").append(tradeCount).toString();
                int priceX = 240 - font.stringWidth(priceText) >> 1;
                int countX = 240 - font.stringWidth(countText) >> 1;
                // The box width follows the price text only, plus 30 px.
                int boxWidth = font.stringWidth(priceText) + 30;
                int rowHeight = 10 + fontHeight;
                int boxX = 240 - boxWidth >> 1;
                // This vertically centres a block four rows tall. The price and count panel takes
                // the first two rows, and the options start 5 px below it. With a 16 px font,
                // rowHeight is 26 and boxY is 108.
                int boxY = 320 - (rowHeight << 2) >> 1;
                drawPanel(graphics, boxX, boxY, boxWidth, rowHeight << 1, true);
                graphics.setClip(boxX, boxY, boxWidth, rowHeight << 1);
                int textY = boxY + (rowHeight - font.getHeight() >> 1);
                DrawUtil.drawString(graphics, priceText, priceX, textY, 15460705, 0);
                DrawUtil.drawString(graphics, countText, countX, textY + rowHeight, 255, -1);
                drawOptionsAt(graphics, dialogOptions, dialogWidth + 16, rowHeight, 240 - dialogWidth - 10 >> 1, boxY + (rowHeight << 1) + 5, actionIndex);
                // 数量两侧的左右箭头
                DrawUtil.drawRotatedRegion(graphics, arrowImages[0], 0, 0, arrowImages[0].getWidth(), arrowImages[0].getHeight(), 2,
                        (240 + font.stringWidth(countText) >> 1) + 3 + DrawUtil.blinkTick % 3, textY + rowHeight + 7);
                // The left arrow ends 3 px left of the count text, mirroring the right one. Both
                // drift outward by blinkTick % 3, that is 0 to 2 px.
                DrawUtil.drawRotatedRegion(graphics, arrowImages[0], 0, 0, arrowImages[0].getWidth(), arrowImages[0].getHeight(), 0, countX - arrowImages[0].getWidth() - 3 - DrawUtil.blinkTick % 3,
                        textY + rowHeight + 7);
            }
        } else if (detailPanel != null) {
            drawPanel(graphics, panelX + 12, detailY - 13, panelWidth - 24, 72, false);
            detailPanel.paint(graphics, detailX, detailY);
        }
        drawNumber(graphics, countImage, (long) player.inventory.gold, panelX + 110, panelY + 192, 1, 0, 9, 0);
    }
}
