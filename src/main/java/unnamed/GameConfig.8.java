package unnamed;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameConfig extends Canvas implements Runnable {
    public static Font font = FontCache.font;
    /**
     * This is read once when the class loads; assigning a new font later does not update it.
     */
    private static int fontHeight = font.getHeight();
    private byte screenState;
    private byte previousState;
    private Image titleImage;
    private Image imgFrame;
    private Image footerImage;
    private Image buttonImage;

    private ScrollingText2 dialog;

    private byte animStep;
    private byte[] frameIds;
    private AnimSet[] sprites;
    private Image bgImage;
    private Image bottomBar;
    private ScrollingText2 dialog2;
    private int menuIndex;
    public GameEngine settings;
    public String title;
    public byte mode;
    private byte keyState;

    private String[] archiveNames = {"自动存档", "玩家存档"};
    private String[] archiveTitles = {"", ""};
    private byte[] archiveFlags = {-1, -1};
    private Image defaultPortrait;

    public String[] modeNames = {"Auto", "player"};

    public TileMap map;
    public int cameraX2;

    public static GameMap[] spriteDefs;
    public static ItemKey[] itemTypes;
    public static ConsumableType[] anItems;

    public Vector eventQueue = new Vector(10, 1);
    public Vector bullets = new Vector(20, 5);
    public Vector actorList = new Vector(10, 2);
    private int loadProgress;
    public String statusText;
    public int cursorX;
    public int cursorY;
    /**
     * This is captured at construction from the font in effect at that time.
     */
    public int lineHeight = font.getHeight();
    private Image[] bgImages;

    private Image animSheet;
    private AnimSet avatarSprite;
    private byte coverIndex;
    private byte cursorCol;
    private Image filledStarImage;
    private Image emptyStarImage;
    private Image backImage;
    public static byte bgmIndex;
    public static final byte[] bgmTable;
    private boolean soundOn;
    private boolean vibrateOn;
    public static ScrollingText2[] dialogChoices;
    private Image[] arrowImages;
    public static byte[] keyBuffer;

    public ScrollingText2 activeSubMenu;
    public String activeTitle;

    public static String basePath;
    public Image[] entityImages;
    public byte[] entityTypes;
    public int[] entityX;
    public int[] entityY;
    public byte[] entityDir;
    public byte[] entityAnim;
    public int[] entitySpeed;
    public byte[] entityFlags;
    private int effectOffset;

    private void drawCurrentScreen(Graphics g) {
        // Every screen starts with the shared font applied.
        FontCache.applyFont(g);
        switch (screenState) {
            case 0:
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                // Anchor 17 is HCENTER | TOP, so x 120 centres the image; y centres it vertically,
                // then lifts it 30 px.
                g.drawImage(titleImage, 120, (320 - titleImage.getHeight() >> 1) - 30, 17);
                break;
            case 6:
                drawSplash(g);
                break;
            case 7:
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                g.setClip(0, 0, 240, 320);
                drawLayout(g, 240, 320);
                break;
            case 8:
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                DrawUtil.drawWrappedText("你确定要访问游戏频道^并退出游戏吗？", 120, 160 - font.getHeight(), 17, g, 16777215, 120, '^');
                // The button strip sits 10 px above the label baseline row at 320 - fontHeight -
                // 5.
                g.drawImage(buttonImage, 120, 320 - buttonImage.getHeight() - font.getHeight() - 10, 17);
                if (FontCache.confirmOnLeft()) {
                    // Shift binds looser than minus, so this is (240 - width) >> 1. For example, a
                    // 100-px button puts the left label at x 70, and the right label is mirrored
                    // as 240 - 70 - its own width.
                    g.drawString("确认", 240 - buttonImage.getWidth() >> 1, 320 - font.getHeight() - 5, DrawUtil.anchor);
                    g.drawString("返回", 240 - (240 - buttonImage.getWidth() >> 1) - font.stringWidth("返回"), 320 - font.getHeight() - 5, DrawUtil.anchor);
                } else {
                    g.drawString("返回", 240 - buttonImage.getWidth() >> 1, 320 - font.getHeight() - 5, DrawUtil.anchor);
                    g.drawString("确认", 240 - (240 - buttonImage.getWidth() >> 1) - font.stringWidth("确认"), 320 - font.getHeight() - 5, DrawUtil.anchor);
                }
                break;
            case 9:
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                DrawUtil.drawWrappedText("是否退出", 120, 160 - font.getHeight() * 2, 17, g, 16777215, 120, '^');
                g.drawImage(buttonImage, 120, 320 - buttonImage.getHeight() - font.getHeight() - 10, 17);
                if (FontCache.confirmOnLeft()) {
                    g.drawString("否", 240 - buttonImage.getWidth() >> 1, 320 - font.getHeight() - 5, DrawUtil.anchor);
                    g.drawString("是", 240 - (240 - buttonImage.getWidth() >> 1) - font.stringWidth("否"), 320 - font.getHeight() - 5, DrawUtil.anchor);
                } else {
                    g.drawString("是", 240 - buttonImage.getWidth() >> 1, 320 - font.getHeight() - 5, DrawUtil.anchor);
                    g.drawString("否", 240 - (240 - buttonImage.getWidth() >> 1) - font.stringWidth("是"), 320 - font.getHeight() - 5, DrawUtil.anchor);
                }
                break;
            case 12:
                // The picture sits a quarter of the leftover height from the top, minus 10. The
                // sprites below use the same offset to stay aligned with it.
                g.drawImage(bgImage, 0, (320 - bgImage.getHeight() >> 2) - 10, 0);
                sprites[0].drawFrame(g, 0, DrawUtil.ticks, 120, 160 - (320 - bgImage.getHeight() >> 2) - 10);
                if (animStep < 3) {
                    sprites[0].drawFrame(g, animStep, frameIds[0], 120, 160 - (320 - bgImage.getHeight() >> 2) - 10);
                } else if (animStep == 3) {
                    sprites[2].drawFrame(g, 0, frameIds[0], 120, 190);
                    sprites[0].draw(g, 33, 120, 160 - (320 - bgImage.getHeight() >> 2) - 10);
                } else if (animStep == 4) {
                    sprites[0].drawFrame(g, 3, frameIds[0], 120, 160 - (320 - bgImage.getHeight() >> 2) - 10);
                    sprites[1].drawFrame(g, 0, frameIds[1], 120, 230);
                } else {
                    if (animStep == 5) {
                        sprites[3].drawFrame(g, 0, frameIds[0], 120, 160 - (320 - bgImage.getHeight() >> 2) - 10);
                    }
                    if (animStep == 6) {
                        sprites[4].drawFrame(g, 0, frameIds[0], 120, 160 - (320 - bgImage.getHeight() >> 2) - 10);
                    }
                    if (animStep == 7) {
                        sprites[4].drawFrame(g, 1, frameIds[0], 120, 160 - (320 - bgImage.getHeight() >> 2) - 10);
                    }
                    sprites[1].drawFrame(g, 1, DrawUtil.frameCount, 120, 230);
                }
                g.setColor(0);
                // Two black curtains part from y = (320 + h >> 2) - 10 as menuIndex grows, leaving
                // a gap of 2 * menuIndex. For example, with bgImage height 160 both edges start at
                // 110, and menuIndex 30 leaves rows 80 to 140 open.
                g.setClip(0, 0, 240, (320 + bgImage.getHeight() >> 2) - menuIndex - 10);
                g.fillRect(0, 0, 240, (320 + bgImage.getHeight() >> 2) - menuIndex - 10);
                // This band runs from the lower curtain edge to 320 - 10 (up to shift rounding).
                // The bottom bar fill below covers the last rows.
                g.setClip(0, menuIndex + (320 + bgImage.getHeight() >> 2) - 10, 240, (960 - bgImage.getHeight() >> 2) - menuIndex);
                g.fillRect(0, menuIndex + (320 + bgImage.getHeight() >> 2) - 10, 240, (960 - bgImage.getHeight() >> 2) - menuIndex);
                if (animStep > 3) {
                    dialog2.draw(g, 10, (320 - bgImage.getHeight() >> 2) + bgImage.getHeight() - 5);
                }
                // The curtain clips above would otherwise cut off the bottom bar.
                g.setClip(0, 0, 240, 320);
                g.setColor(0);
                g.fillRect(0, 320 - bottomBar.getHeight() - 3, 240, bottomBar.getHeight() + 3);
                drawClippedImage(g, bottomBar, 240 - bottomBar.getWidth() - 3, 320 - bottomBar.getHeight() - 3, 0, 0, bottomBar.getWidth(), bottomBar.getHeight());
                break;
            case 10:
                drawSaveMenu(g);
                break;
            case 11:
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                g.drawImage(imgFrame, 240 - imgFrame.getWidth() >> 1, 320 - imgFrame.getHeight() >> 1, 0);
                DrawUtil.drawWrappedText("更多精彩游戏^尽在游戏频道^wap.games.example", 120, 160 - font.getHeight() * 2, 17, g, 16777215, 120, '^');
                g.drawImage(buttonImage, 120, 320 - buttonImage.getHeight() - font.getHeight() - 10, 17);
                if (FontCache.confirmOnLeft()) {
                    g.drawString("确认", 240 - buttonImage.getWidth() >> 1, 320 - font.getHeight() - 5, DrawUtil.anchor);
                    g.drawString("退出", 240 - (240 - buttonImage.getWidth() >> 1) - font.stringWidth("退出"), 320 - font.getHeight() - 5, DrawUtil.anchor);
                } else {
                    g.drawString("退出", 240 - buttonImage.getWidth() >> 1, 320 - font.getHeight() - 5, DrawUtil.anchor);
                    g.drawString("确认", 240 - (240 - buttonImage.getWidth() >> 1) - font.stringWidth("确认"), 320 - font.getHeight() - 5, DrawUtil.anchor);
                }
                break;
            case 13:
                // The backdrop behind the save slots depends on which screen opened them.
                if (previousState == 10) {
                    if (bgImages != null && bgImages[0] != null) {
                        g.drawImage(bgImages[0], 0, 0, 20);
                    }
                } else if (previousState == 81 && map != null) {
                    paintFrame(g);
                }

                drawSaveSlots(g);
                break;
            case 18:
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                DrawUtil.drawWrappedText("是否返回主菜单？", 120, 160 - font.getHeight() * 2, 17, g, 16777215, 120, '^');
                g.drawImage(buttonImage, 120, 320 - buttonImage.getHeight() - font.getHeight() - 10, 17);
                if (FontCache.confirmOnLeft()) {
                    g.drawString("是", 240 - buttonImage.getWidth() >> 1, 320 - font.getHeight() - 5, DrawUtil.anchor);
                    g.drawString("否", 240 - (240 - buttonImage.getWidth() >> 1) - font.stringWidth("否"), 320 - font.getHeight() - 5, DrawUtil.anchor);
                } else {
                    g.drawString("否", 240 - buttonImage.getWidth() >> 1, 320 - font.getHeight() - 5, DrawUtil.anchor);
                    g.drawString("是", 240 - (240 - buttonImage.getWidth() >> 1) - font.stringWidth("是"), 320 - font.getHeight() - 5, DrawUtil.anchor);
                }
                break;
            case 19:
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                DrawUtil.drawWrappedText("[游戏暂停]", 120, 160 - font.getHeight(), 17, g, 16777215, 120, '^');
                if (FontCache.confirmOnLeft()) {
                    g.drawString("返回", 235 - font.stringWidth("返回"), 320 - font.getHeight() - 5, DrawUtil.anchor);
                } else {
                    g.drawString("返回", 5, 320 - font.getHeight() - 5, DrawUtil.anchor);
                }
                break;
            case 25:
                drawSubtitleAndMenu(g);
                break;
            case 22:
            case 30:
            case 40:
            case 50:
            case 51:
            case 60:
            case 70:
            case 80:
            case 81:
            case 90:
            case 100:
            case 126:
                paintFrame(g);
                if (screenState == 80) {
                    paintPage(g);
                } else if (screenState == 81) {
                    paintMenu(g);
                } else if (screenState == 51) {
                    paintSummary(g);
                } else if (screenState == 50) {
                    drawNameBox(g);
                } else if (screenState == 70) {
                    // The choice box is drawn over the page only when it was opened from screen
                    // 80.
                    if (previousState == 80) {
                        paintPage(g);
                    }

                    drawChoiceBox(g);
                } else if (screenState == 22) {
                    drawButtons(g);
                } else if (screenState == 126) {
                    drawAnimation(g);
                } else if (screenState == 60 && previousState == 80) {
                    paintPage(g);
                } else if (screenState == 60 && previousState == 81) {
                    paintMenu(g);
                }
                break;
            case 127:
                drawTransition(g);
                break;
            case 20:
                drawLoading(g);
                break;
            case 21:
                paintFrame(g);
                drawOverlay(g);
                break;
            case 125:
                drawExtraScreen(g);
                break;
            default:
                break;
            case 1:
            case 2:
                if (previousState == 10)
                    g.drawImage(bgImages[0], 0, 0, 20);
                drawPanel(g, 0, 0, 240, 320, true);
                if (FontCache.confirmOnLeft()) {
                    // The back arrow bobs 0-2 px, changing every 4 frames, and sits on the side
                    // given by confirmOnLeft.
                    DrawUtil.drawRotatedRegion(g, backImage, 0, 0, backImage.getWidth(), backImage.getHeight(), 0, 240 - backImage.getWidth() - 8 - DrawUtil.frameCount / 4 % 3, 320 - backImage.getHeight() - 8);
                } else {
                    DrawUtil.drawRotatedRegion(g, backImage, 0, 0, backImage.getWidth(), backImage.getHeight(), 2, 8 + DrawUtil.frameCount / 4 % 3, 320 - backImage.getHeight() - 8);
                }
                dialog.draw(g, 20, 20);
                break;
            case 3:
                if (previousState == 10)
                    g.drawImage(bgImages[0], 0, 0, 20);
                drawOptions(g);
                break;
        }
    }

    private void drawSplash(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        g.drawImage(titleImage, 120, (320 - titleImage.getHeight() >> 1) - 30, 17);
        g.drawImage(footerImage, 120, 320 - footerImage.getHeight() - 10, 17);
    }

    private void loadFlowerImages() {
        // The 16 images form four groups of four, one group per particle type, of which three
        // frames are used. The 20 slots must exist before spawnParticle or drawParticles runs.
        entityImages = new Image[16];
        entityTypes = new byte[20];
        entityX = new int[20];
        entityY = new int[20];
        entityDir = new byte[20];
        entityAnim = new byte[20];
        entitySpeed = new int[20];
        entityFlags = new byte[20];

        for (int i = 0; i < entityImages.length; ++i) {
            entityImages[i] = DrawUtil.loadImage(basePath + "hua" + i + ".p");
        }

    }

    // Now and then starts a free particle entering from the top or the left edge.
    private void spawnParticle() {
        int i;
        if (DrawUtil.randomRange(0, 10) > 8) {
            for (i = 0; i < 20; ++i) {
                // Type 0 marks a free slot; when all 20 are busy, no particle is started.
                if (entityTypes[i] == 0) {
                    // Only X is set; Y is still 0 because drawParticles zeroes freed slots, so the
                    // particle enters from the top edge.
                    entityX[i] = DrawUtil.randomRange(0, 240);
                    entityDir[i] = (byte) DrawUtil.randomRange(2, 4);
                    entityAnim[i] = (byte) DrawUtil.randomRange(1, 4);
                    entityTypes[i] = (byte) DrawUtil.randomRange(1, 3);
                    entityFlags[i] = (byte) DrawUtil.randomRange(2, 3);
                    break;
                }
            }
        } else if (DrawUtil.randomRange(0, 10) < 1) {
            for (i = 0; i < 20; ++i) {
                if (entityTypes[i] == 0) {
                    // Only Y is set; X is still 0 from the slot reset, so the particle enters from
                    // the left edge.
                    entityY[i] = DrawUtil.randomRange(0, 320);
                    entityDir[i] = (byte) DrawUtil.randomRange(1, 4);
                    entityAnim[i] = (byte) DrawUtil.randomRange(2, 4);
                    entityTypes[i] = (byte) DrawUtil.randomRange(1, 3);
                    entityFlags[i] = (byte) DrawUtil.randomRange(2, 3);
                    break;
                }
            }
        }
    }

    private void drawParticles(Graphics g) {
        g.setClip(0, 0, 240, 320);

        for (int i = 0; i < 20; ++i) {
            if (entityTypes[i] != 0) {
                ++entitySpeed[i];
                switch (entityTypes[i]) {
                    case 1:
                        // The += inside the call moves the particle before it is drawn, so every
                        // call of drawParticles also advances it. The image is base + (entitySpeed
                        // / entityFlags) % 3; for example, type 2 with entitySpeed 7 and
                        // entityFlags 2 gives 4 + 3 % 3 = image 4. entityFlags must not be zero.
                        g.drawImage(entityImages[entitySpeed[i] / entityFlags[i] % 3], entityX[i] += entityDir[i], entityY[i] += entityAnim[i], 0);
                        break;
                    case 2:
                        g.drawImage(entityImages[4 + entitySpeed[i] / entityFlags[i] % 3], entityX[i] += entityDir[i], entityY[i] += entityAnim[i], 0);
                        break;
                    case 3:
                        g.drawImage(entityImages[8 + entitySpeed[i] / entityFlags[i] % 3], entityX[i] += entityDir[i], entityY[i] += entityAnim[i], 0);
                        break;
                    case 4:
                        g.drawImage(entityImages[12 + entitySpeed[i] / entityFlags[i] % 3], entityX[i] += entityDir[i], entityY[i] += entityAnim[i], 0);
                }
            }

            // Particles that left the screen become free again.
            if (entityX[i] >= 240 || entityY[i] >= 320) {
                // Only the right and bottom edges are tested, so particles must keep moving right
                // and down. Free slots sit at 0,0 and never reach this. The zeroing here is what
                // spawnParticle relies on.
                entityTypes[i] = 0;
                entityX[i] = 0;
                entityY[i] = 0;
                entitySpeed[i] = 0;
            }
        }

    }

    private void drawSaveMenu(Graphics g) {
        g.drawImage(bgImages[0], 0, 0, 20);
        int i = animSheet.getWidth();
        // animSheet holds 7 stacked frames and coverIndex picks one. For example, a 70-px sheet
        // gives 10-px frames drawn at y 300.
        int j = animSheet.getHeight() / 7;
        int k = 320 - j - 10;
        arrowImages[1].getWidth();
        avatarSprite.drawFrame(g, 0, DrawUtil.ticks, 60, k + 9);
        avatarSprite.drawFrame(g, 1, DrawUtil.ticks, 171, k + 9);
        DrawUtil.drawRotatedRegion(g, animSheet, 0, coverIndex * j, i, j, 0, 240 - i >> 1, k);
        // Particles are drawn last so they float over the menu art.
        drawParticles(g);
    }

    private void drawSaveSlots(Graphics g) {
        for (int i = 0; i < 2; ++i) {
            // Two 157-px slot panels are placed at y 2 and 161, leaving a 2-px gap.
            int j = 2 + i * 159;
            drawPanel(g, 2, j, 236, 157, true);
            // archiveFlags -1 marks an empty slot. archiveNames, archiveTitles and archiveFlags
            // share slot index 0 (auto) and 1 (player).
            if (archiveFlags[i] != -1) {
                drawClippedImage(g, defaultPortrait, 7, j + (157 - defaultPortrait.getHeight() >> 1), 0, 0, defaultPortrait.getWidth(), defaultPortrait.getHeight());
                g.setClip(2, j, 236, 157);
                DrawUtil.drawString(g, archiveNames[i], 240 - font.stringWidth(archiveNames[i]) >> 1, j + 4, -1, 0);
                // The label and the title share one x so their left edges line up. The block is
                // centred below the name line; with fontHeight 16, (149 - 48) >> 1 = 50, which
                // puts the label at j + 70 and the title at j + 90.
                DrawUtil.drawString(g, "存档点：", 7 + defaultPortrait.getWidth() + (226 - defaultPortrait.getWidth() - font.stringWidth(archiveTitles[i]) >> 1), j + 4 + fontHeight + (149 - fontHeight - (fontHeight << 1) >> 1), 65280, -1);
                DrawUtil.drawString(g, archiveTitles[i], 7 + defaultPortrait.getWidth() + (226 - defaultPortrait.getWidth() - font.stringWidth(archiveTitles[i]) >> 1), j + 8 + (fontHeight << 1) + (149 - fontHeight - (fontHeight << 1) >> 1), keyState == i ? (DrawUtil.frameCount % 10 > 5 ? 65280 : 65535) : -1, keyState == i ? 16777215 : 0);
            } else {
                g.setClip(240 - font.stringWidth(archiveNames[i]) >> 1, j + 4, font.stringWidth(archiveNames[i]), fontHeight);
                DrawUtil.drawString(g, archiveNames[i], 240 - font.stringWidth(archiveNames[i]) >> 1, j + 4, -1, 0);
                g.setClip(2, j, 236, 157);
                // The selected empty slot blinks, showing 65535 for frameCount % 10 in 0..5 and
                // 16711680 otherwise.
                DrawUtil.drawString(g, "暂无存档", 240 - font.stringWidth("暂无存档") >> 1, j + 8 + font.getHeight() + (149 - (font.getHeight() << 1) >> 1), (keyState != i || DrawUtil.frameCount % 10 > 5) ? 16711680 : 65535, keyState == i ? 16777215 : 0);
            }
        }
    }

    private void drawTransition(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        // The text starts at the bottom edge and is shown only once effectOffset goes negative.
        // The image is drawn after it, so it covers the text passing behind.
        dialog2.draw(g, 10, 320 + effectOffset);
        g.setClip(0, 0, 240, 320);
        g.drawImage(bgImage, 0, (320 - bgImage.getHeight() >> 2) - 10, 0);
    }

    private void drawOptions(Graphics g) {
        drawPanel(g, 0, 0, 240, 320, true);
        g.setClip(0, 0, 240, 320);
        g.setColor(8929314);
        // Highlight rows start at cursorCol * 320 / 3 + 3, which gives 3, 109 and 216 for rows 0,
        // 1 and 2.
        g.fillRect(3, cursorCol * 320 / 3 + 3, 234, 100);

        for (int i = 0; i < 3; ++i) {
            dialogChoices[i].draw(g, 20, 106 * i + 10);
        }

        FontCache.applyFont(g);
        DrawUtil.drawString(g, soundOn ? "是" : "否", 240 - font.stringWidth("是") >> 1, 183, 0, -1);
        DrawUtil.drawString(g, vibrateOn ? "是" : "否", 240 - font.stringWidth("是") >> 1, 290, 0, -1);

        int i;
        // The four star cells are 9 x 14 slices taken at i * 9 from the star images. The first
        // bgmIndex cells are overdrawn filled.
        for (i = 0; i < 4; ++i) {
            drawClippedImage(g, emptyStarImage, 85 + i * 20, 66, i * 9, 0, 9, 14);
            if (i < bgmIndex) {
                drawClippedImage(g, filledStarImage, 85 + i * 20, 66, i * 9, 0, 9, 14);
            }
        }

        // Both Yes/No arrows sit 10 px outside the width of "是" and pulse outward by ticks % 3.
        i = (240 - font.stringWidth("是") >> 1) - 10 - arrowImages[1].getWidth() - DrawUtil.ticks % 3;
        int j = (240 + font.stringWidth("是") >> 1) + 10 + DrawUtil.ticks % 3;
        int k = 0;
        switch (cursorCol) {
            case 0:
                // The left arrow appears only while bgmIndex can still decrease, and the right one
                // only below the last bgmTable entry.
                if (bgmIndex > 0) {
                    DrawUtil.drawRotatedRegion(g, arrowImages[1], 0, 0, arrowImages[1].getWidth(), arrowImages[1].getHeight(), 0, 70 - arrowImages[1].getWidth() - DrawUtil.ticks % 3, 66 + (14 - arrowImages[1].getHeight() >> 1));
                }

                if (bgmIndex < bgmTable.length - 1) {
                    DrawUtil.drawRotatedRegion(g, arrowImages[1], 0, 0, arrowImages[1].getWidth(), arrowImages[1].getHeight(), 2, 169 + DrawUtil.ticks % 3, 66 + (14 - arrowImages[1].getHeight() >> 1));
                }
                break;
            case 1:
                k = 183 + (font.getHeight() - arrowImages[1].getHeight() >> 1);
                DrawUtil.drawRotatedRegion(g, arrowImages[1], 0, 0, arrowImages[1].getWidth(), arrowImages[1].getHeight(), 0, i, k);
                DrawUtil.drawRotatedRegion(g, arrowImages[1], 0, 0, arrowImages[1].getWidth(), arrowImages[1].getHeight(), 2, j, k);
                break;
            case 2:
                k = 290 + (font.getHeight() - arrowImages[1].getHeight() >> 1);
                DrawUtil.drawRotatedRegion(g, arrowImages[1], 0, 0, arrowImages[1].getWidth(), arrowImages[1].getHeight(), 0, i, k);
                DrawUtil.drawRotatedRegion(g, arrowImages[1], 0, 0, arrowImages[1].getWidth(), arrowImages[1].getHeight(), 2, j, k);
                break;
            default:
                break;
        }
        if (FontCache.confirmOnLeft()) {
            DrawUtil.drawRotatedRegion(g, backImage, 0, 0, backImage.getWidth(), backImage.getHeight(), 0, 240 - backImage.getWidth() - 8 - DrawUtil.frameCount / 4 % 3, 320 - backImage.getHeight() - 8);
        } else {
            DrawUtil.drawRotatedRegion(g, backImage, 0, 0, backImage.getWidth(), backImage.getHeight(), 2, 8 + DrawUtil.frameCount / 4 % 3, 320 - backImage.getHeight() - 8);
        }
    }

    private void drawLoading(Graphics g) {
        FontCache.clearScreen(g, 0);
        g.setColor(16777215);
        String s = "载入中";
        // Dots cycle with loadProgress % 10: 0-2 shows none, 3-5 one, 6-8 two, 9 three.
        if (loadProgress % 10 > 2) {
            s = s + ".";
        }

        if (loadProgress % 10 > 5) {
            s = s + ".";
        }

        if (loadProgress % 10 > 8) {
            s = s + ".";
        }

        // The base text is centred 5 px left of centre, leaving room for the dots on the right.
        g.drawString(s, 240 - font.stringWidth("载入中") - 10 >> 1, 210, 0);
        g.setColor(3359317);
        g.fillRect(1, 237, 238, 5);
        g.setColor(7176089);
        // loadProgress is expected to stay within 0..20. 20 fills the 238-px track, 10 gives 119
        // px, and values above 20 run past it.
        g.fillRect(1, 237, 238 * loadProgress / 20, 5);
    }
}
