package unnamed;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameConfig extends Canvas implements Runnable {
    public static Font font = FontCache.font;
    /**
     * This is read once at class load, so assigning a new font later does not change fontHeight.
     */
    private static int fontHeight = font.getHeight();
    private byte screenState;
    private byte previousState;
    private Image bgImage;
    private ScrollingText2 dialog2;
    public ScriptEngine settings;
    public String title;
    public byte mode;
    private String[] archiveTitles = {"", ""};
    private byte[] archiveFlags = {-1, -1};
    private Image defaultPortrait;
    public String[] modeNames = {"Auto", "player"};
    private byte boxType;
    private ScrollingText2 activePopup;
    private Vector boxQueue = new Vector<>();
    private Vector boxTypeQueue = new Vector<>();
    private boolean cameraLocked;
    public TileMap map;
    public int cameraX2;
    public static GameMap[] spriteDefs;
    public static BossTemplate[] itemDefs;
    public static ItemKey[] itemTypes;
    public static ItemInfo[] buffDefs;
    public static ConsumableType[] consumableTypes;
    public static ItemTemplate[] itemTemplates;
    private Vector activeActors = new Vector<>(100, 20);
    public Vector enemies = new Vector<>(20, 10);
    public Vector effects = new Vector<>(5, 1);
    public Vector eventQueue = new Vector<>(10, 1);
    public Vector bullets = new Vector<>(20, 5);
    public Vector actorList = new Vector<>(10, 2);
    private int loadProgress;
    public boolean battleWon;
    private boolean dragEnabled;
    private int dragSpeed;
    public boolean busy;
    public String statusText;
    public int cursorX;
    public int cursorY;
    public int lineHeight = font.getHeight();
    private Image backImage;
    public static MidiPlayer musicPlayer;
    public static String battleMusic = "/fight2.mid";
    public static byte bgmIndex;
    private short choiceIndex;
    private Vector npcList;
    private Vector hitboxList;
    private int hintX;
    private int hintY;
    public StatusTable camera;
    private static final String[] buttonLabels;
    private ScrollingText2 buttonBox;
    private boolean buttonFocus;
    private int buttonY = 106;
    private int buttonWidth = 220;
    private int borderSize = 4;
    public long startTime;
    public long lastTime;
    public boolean timerRunning;
    public int fadeAlpha;
    public int fightPhase;
    public String lastKeyName;
    public static int dropCount;
    public static Sprite hero;
    public static byte[] keyBuffer;
    public static int fallVelocity;
    public static int fallState;
    public ScrollingText2 activeDialog;
    public Dialog activeDialog2;
    public int activeIndex;
    public boolean canCancel;
    public ScrollingText2 activeSubMenu;
    public String activeTitle;
    public Image activeImage;
    private Image backgroundImage;
    public SpriteDrawer playerView;
    private String hint;
    private int mapLeft;
    private int idleTimer;
    private int bounceOffset;
    private int mapId;
    public Hero player;
    public Companion allyActor;
    public boolean autoSkill;
    public boolean autoPlay;
    public boolean blockInput;
    private boolean inSubMenu;
    private boolean bottomShown;
    public byte endingType;
    private boolean battleOver;
    private Vector battleLog;
    public static int fadeLeft;
    public static int fadeRight;
    public boolean fadingOut;
    public boolean equipMode;
    public byte difficulty;
    public static String basePath;
    private AnimSet animator;
    private int animX;
    private int animY;
    private boolean dropsEnabled;
    public boolean inputBlocked;
    private int effectOffset;

    private void drawNameBox(Graphics g) {
        int boxH;
        int savedColor;
        int boxY;
        if (this.activeSubMenu != null) {
            // The box height is rounded up to an even number so that boxH / 2 is exact. For
            // example, fontHeight 15 gives 19, which becomes 20 with a half of 10.
            if (((boxH = fontHeight + 4) & 1) != 0) boxH++;
            boxY = this.activeSubMenu.getVisibleHeight() + 8 + boxH / 2;
            if (this.dragEnabled) {
                // savedColor is the top y of the text panel, measured up from the 320 px screen
                // bottom. While drag mode is on, the panel is raised by dragSpeed.
                savedColor = 320 - boxY - this.dragSpeed;
            } else {
                savedColor = 320 - boxY;
            }

            // Portrait bubble overlay + nametag
            if (this.backgroundImage != null) {
                // The speaker portrait sits right-aligned 5 px from the 240 px screen edge, with
                // its bottom resting on the panel top.
                int tagX = 240 - this.backgroundImage.getWidth() - 5;
                int tagY = savedColor - this.backgroundImage.getHeight();
                drawClippedImage(g, this.backgroundImage, tagX, tagY, 0, 0,
                        this.backgroundImage.getWidth(), this.backgroundImage.getHeight());
            }
            drawClippedImage(g, this.activeImage, 10, savedColor - fontHeight / 2 - 15, 0, 0,
                    this.activeImage.getWidth(), this.activeImage.getHeight());
            drawClippedImage(g, this.activeImage, 1, savedColor - fontHeight / 2 - 8, 0, 0,
                    this.activeImage.getWidth(), this.activeImage.getHeight());
            drawPanel(g, 0, savedColor, 240, boxY, true);

            FontCache.applyFont(g);
            this.activeSubMenu.paint(g, 10, savedColor + 4 + fontHeight / 2);
            // The clip is reset before the title is drawn because the title sits above the panel
            // top and would otherwise be clipped by the text paint.
            g.setClip(0, 0, 240, 320);
            DrawUtil.drawOutlinedString(g, this.activeTitle, 5, savedColor - fontHeight / 2 - 10,
                    0xFFFFFFFF, 0, (byte) 1);
        }
    }

    private void drawChoiceBox(Graphics g) {
        int panelY;
        int panelH;
        if (this.activePopup != null) {
            FontCache.applyFont(g);
            if (this.boxType == 0) {
                // Type 0 clears the whole screen and draws the text from the top-left.
                FontCache.clearScreen(g, 0);
                this.activePopup.paint(g, 10, 25);
            } else if (this.boxType == 1) {
                // Type 1 centres the text vertically and raises it 10 px. The panel gets 15 px
                // margins above and below and is sized to the smaller of the text's full and
                // visible heights. For example, a visible height of 100 gives text at y 100 and a
                // panel from y 85.
                panelY = (320 - this.activePopup.getVisibleHeight()) / 2 - 10;
                panelH = this.activePopup.height < this.activePopup.getVisibleHeight()
                        ? this.activePopup.height : this.activePopup.getVisibleHeight();
                drawPanel(g, 0, panelY - 15, 240, panelH + 30, true);
                this.activePopup.paint(g, 10, panelY);
            }
        }
        // The clip is restored even when no popup exists, so later drawing is never left clipped.
        g.setClip(0, 0, 240, 320);
    }

    private void drawButtons(Graphics g) {
        // Outer frame
        int frameX = 240 - this.buttonWidth >> 1;
        drawPanel(g, frameX, this.buttonY - 5, this.buttonWidth, fontHeight * this.borderSize + 10, false);
        this.buttonBox.paint(g, (240 - this.buttonWidth) / 2 + 5, this.buttonY);

        // Button backgrounds
        drawPanel(g, 100 - font.stringWidth(buttonLabels[0]) - 3,
                this.buttonY + fontHeight * this.borderSize + 10 - 2,
                font.stringWidth(buttonLabels[0]) + 6, fontHeight + 4, false);
        drawPanel(g, 137, this.buttonY + fontHeight * this.borderSize + 10 - 2,
                font.stringWidth(buttonLabels[0]) + 6, fontHeight + 4, false);

        // Button text
        FontCache.applyFont(g);
        // Label colours alternate every 2 ticks. With focus on, the first label blinks and the
        // second stays white. With focus off, the second label blinks in the same phase and the
        // first stays white.
        int labelColor = this.buttonFocus ?
                ((DrawUtil.ticks % 4 < 2) ? 5003506 : 0xFFFFFF) : 0xFFFFFF;
        // The first label is right-aligned to x 100 by subtracting its width; the second label
        // starts at x 140.
        DrawUtil.drawString(g, buttonLabels[0], 100 - font.stringWidth(buttonLabels[0]),
                this.buttonY + fontHeight * this.borderSize + 10, labelColor, 0);
        int altColor = (this.buttonFocus || DrawUtil.ticks % 4 >= 2) ? 0xFFFFFF : 5003506;
        DrawUtil.drawString(g, buttonLabels[1], 140,
                this.buttonY + fontHeight * this.borderSize + 10, altColor, 2);
    }

    private void drawSubtitleAndMenu(Graphics g) {
        int panelY;
        int panelH;
        paintFrame(g);
        if (this.activeDialog != null) {
            panelH = this.activeDialog.width;
            int textH = this.activeDialog.getVisibleHeight();
            int panelX = 240 - panelH >> 1;
            // When a prompt exists, the option list goes 30 px below the prompt text, which starts
            // at y 50. Without a prompt, the list goes at y 80.
            panelY = 50 + textH + 30;
            drawPanel(g, panelX - 10, 40, panelH + 20, textH + 20, true);
            FontCache.applyFont(g);
            this.activeDialog.paint(g, panelX, 50);
        } else {
            panelY = 80;
        }

        if (this.activeDialog2 != null) {
            FontCache.applyFont(g);
            panelH = this.activeDialog2.width;
            int dlgH = this.activeDialog2.getHeight();
            int listX = 240 - panelH >> 1;
            drawPanel(g, listX - 30, panelY - 15, panelH + 60, dlgH + 30, true);
            this.drawProgressBar(g, this.activeDialog2, listX, panelY, (byte) 0);
        }
    }

    private void drawAnimation(Graphics g) {
        this.animator.drawFrame(g, this.animY, this.animX, 120, 160);
        if (FontCache.confirmOnLeft()) {
            DrawUtil.drawRotatedRegion(g, this.backImage, 0, 0,
                    this.backImage.getWidth(), this.backImage.getHeight(),
                    0, 240 - this.backImage.getWidth() - 8 - DrawUtil.frameCount / 4 % 3,
                    320 - this.backImage.getHeight() - 8);
        } else {
            DrawUtil.drawRotatedRegion(g, this.backImage, 0, 0,
                    this.backImage.getWidth(), this.backImage.getHeight(),
                    2, 8 + DrawUtil.frameCount / 4 % 3,
                    320 - this.backImage.getHeight() - 8);
        }
    }

    private void drawProgressBar(Graphics g, Dialog dialog, int x, int y, byte hitHighlight) {
        // An empty list draws nothing. This also keeps drawBarFill from dividing by a zero item
        // count.
        if (dialog.getItemCount() <= 0) return;
        FontCache.applyFont(g);

        // Row text colors
        int[] trackFill = new int[3];
        int[] trackBorder = new int[3];
        trackFill[0] = 13947468;
        trackFill[2] = 2;
        trackBorder[0] = 0xFFFFFF;
        trackBorder[2] = 2;

        int w = dialog.width;
        int h = dialog.getHeight();
        int trackY = y + dialog.getSelectedIndex() * dialog.rowHeight;

        // Selected row highlight
        g.setColor(8612255);
        g.drawRect(x - 5, trackY, w + 8 + 1, dialog.rowHeight - 1);
        g.fillRect(x - 3, trackY + 2, w + 6, dialog.rowHeight - 4);

        // List rows
        dialog.paint(g, x, y, trackFill, trackBorder, hitHighlight);

        // Scroll bar
        drawBarFill(g, dialog, x, y, w, h);
    }

    private static void drawBarFill(Graphics g, Dialog dialog, int x, int y, int width, int height) {
        FontCache.applyFont(g);
        int barX = x + width + 7;
        int barY = y;
        int barH = height;
        DrawUtil.fillBox(g, barX, barY, 6, barH, 13817549, 0xFFFFFFFF, true);

        // The thumb height is the inner track split by item count, but at least 3 px. Its offset
        // is proportional to scrollTop and clamped so it never runs past the track. For example,
        // height 62 gives an inner height of 60; with 4 items the thumb is 15 px, and scrollTop 2
        // puts it at 30. The item count must be above zero or the division throws; drawProgressBar
        // returns early on an empty list for this reason.
        int innerH = barH - 2;
        int thumbH = innerH / dialog.getItemCount();
        if (thumbH < 3) thumbH = 3;
        int thumbY = dialog.scrollTop * innerH / dialog.getItemCount();
        if (thumbY + thumbH > innerH) thumbY = innerH - thumbH;
        DrawUtil.fillBox(g, barX + 1, barY + thumbY + 1, 4, thumbH, 5725285, 0xFFFFFFFF, true);
    }

    /**
     * Arguments are popped in the order the script passed them, so the pop order in each case
     * fixes the meaning of each argument. Commands with no result return null. Unknown ids only
     * print a stack trace and also return null.
     */
    public final Value executeCommand(Vector args, int cmdId) {
        switch (cmdId) {
        case 32:
            this.title = ScriptEngine.popString(args);
            break;
        case 33:
            this.startTitleScroll(ScriptEngine.popString(args));
            break;
        case 34:
            this.loadNextScene();
            break;
        case 35:
            this.loadOverlay(ScriptEngine.popString(args));
            break;
        case 36: {
            ScriptEngine.popInt(args);
            ScriptEngine.popInt(args);
            break;
        }
        case 37: {
            int arg1 = ScriptEngine.popInt(args);
            int arg2 = ScriptEngine.popInt(args);
            return new IntValue(randomInt(arg1, arg2));
        }
        case 38: {
            this.leaveDialog();
            String arg1 = ScriptEngine.popString(args);
            String arg2 = ScriptEngine.popString(args);
            String arg3 = ScriptEngine.popString(args);
            this.setSpeaker(arg1, arg2, arg3);
            break;
        }
        case 39: {
            String arg1 = ScriptEngine.popString(args);
            this.showDialog(arg1);
            break;
        }
        case 40: {
            String arg1 = ScriptEngine.popString(args);
            int arg2 = ScriptEngine.popInt(args);
            this.showDialogWithType(arg1, arg2);
            break;
        }
        case 41: {
            String arg1 = ScriptEngine.popString(args);
            // Music restarts only when the track name changes, so repeating the current track
            // keeps it playing.
            if (!arg1.equals(battleMusic)) {
                battleMusic = arg1;
                this.playBgm();
            }
            break;
        }
        case 42:
            stopMusic();
            break;
        case 43: {
            int arg1 = ScriptEngine.popInt(args);
            int arg2 = ScriptEngine.popInt(args);
            boolean arg3 = ScriptEngine.popBoolean(args);
            this.notifyRenderer(arg1, arg2, arg3);
            break;
        }
        case 44: {
            String arg1 = ScriptEngine.popString(args);
            ArrayValue arg2 = (ArrayValue) ScriptEngine.popObject(args);
            boolean arg3 = ScriptEngine.popBoolean(args);
            this.showOptions(arg1, arg2, arg3);
            break;
        }
        case 45:
            return new IntValue(this.activeIndex);
        case 46: {
            String arg1 = ScriptEngine.popString(args);
            String arg2 = ScriptEngine.popString(args);
            this.addTitleEntry(arg1, arg2);
            break;
        }
        case 47:
            this.loadStage(ScriptEngine.popString(args));
            break;
        case 48: {
            int arg1 = ScriptEngine.popInt(args);
            boolean arg3 = ScriptEngine.popBoolean(args);
            this.addGold(arg1, arg3);
            break;
        }
        case 49: {
            int arg1 = ScriptEngine.popInt(args);
            this.addNpcItem(arg1);
            break;
        }
        case 50: {
            int arg1 = ScriptEngine.popInt(args);
            this.addNpcToBag(arg1);
            break;
        }
        case 51: {
            int arg1 = ScriptEngine.popInt(args);
            int arg2 = ScriptEngine.popInt(args);
            boolean arg3 = ScriptEngine.popBoolean(args);
            this.addMapItem(arg1, arg2, arg3);
            break;
        }
        case 52: {
            String arg1 = ScriptEngine.popString(args);
            this.showText(arg1);
            break;
        }
        case 53: {
            this.bottomShown = ScriptEngine.popBoolean(args);
            break;
        }
        case 54: {
            int arg1 = ScriptEngine.popInt(args);
            this.resetUnit(arg1);
            break;
        }
        case 55: {
            int arg1 = ScriptEngine.popInt(args);
            boolean arg2 = ScriptEngine.popBoolean(args);
            this.setUnitSelected(arg1, arg2);
            break;
        }
        case 56: {
            int arg1 = ScriptEngine.popInt(args);
            int arg2 = ScriptEngine.popInt(args);
            boolean arg3 = ScriptEngine.popBoolean(args);
            this.setUnitAction(arg1, arg2, arg3);
            break;
        }
        case 57: {
            int arg1 = ScriptEngine.popInt(args);
            this.useHotkeySkill(arg1);
            break;
        }
        // Both list screens reset the submenu and cursor state before filling the list. They
        // differ only in the source list and the battleOver flag.
        case 58:
            this.loadUi();
            this.battleOver = false;
            this.inSubMenu = false;
            this.choiceIndex = 0;
            this.showSelectedInfo(this.battleLog);
            this.screenState = 51;
            break;
        case 59:
            this.loadUi();
            this.battleOver = true;
            this.inSubMenu = false;
            this.choiceIndex = 0;
            this.showSelectedInfo(player.inventory.items);
            this.screenState = 51;
            break;
        case 60: {
            boolean arg1 = ScriptEngine.popBoolean(args);
            this.blockInput = arg1;
            break;
        }
        case 61: {
            String arg1 = ScriptEngine.popString(args);
            this.queueScript(arg1);
            break;
        }
        case 62:
            this.activateSkillSlot(ScriptEngine.popInt(args));
            break;
        case 63: {
            int arg1 = ScriptEngine.popInt(args);
            this.closeItemDetail(arg1);
            break;
        }
        case 64: {
            int arg1 = ScriptEngine.popInt(args);
            int arg2 = ScriptEngine.popInt(args);
            int arg3 = ScriptEngine.popInt(args);
            boolean arg4 = ScriptEngine.popBoolean(args);
            this.startCameraPan(arg1, arg2, arg3, arg4);
            break;
        }
        case 65: {
            int arg1 = ScriptEngine.popInt(args);
            boolean arg2 = ScriptEngine.popBoolean(args);
            this.startCameraReturn(arg1, arg2);
            break;
        }
        case 66: {
            int arg1 = ScriptEngine.popInt(args);
            int arg2 = ScriptEngine.popInt(args);
            int arg3 = ScriptEngine.popInt(args);
            boolean arg4 = ScriptEngine.popBoolean(args);
            this.startCameraSlide(arg1, arg2, arg3, arg4);
            break;
        }
        case 67: {
            int arg1 = ScriptEngine.popInt(args);
            this.queueTransition(arg1);
            break;
        }
        case 68: {
            int arg1 = ScriptEngine.popInt(args);
            this.showDefaultDialog(arg1);
            break;
        }
        case 69:
            this.flushRenderer();
            break;
        case 70:
        case 128:
            break;
        case 71: {
            boolean arg1 = ScriptEngine.popBoolean(args);
            this.dropsEnabled = arg1;
            break;
        }
        case 72: {
            int arg1 = ScriptEngine.popInt(args);
            int arg2 = ScriptEngine.popInt(args);
            this.setScreenPosition(arg1, arg2);
            break;
        }
        case 73: {
            int arg1 = ScriptEngine.popInt(args);
            this.startDelay(arg1);
            break;
        }
        case 74: {
            boolean arg1 = ScriptEngine.popBoolean(args);
            this.cameraLocked = arg1;
            break;
        }
        case 75: {
            int arg1 = ScriptEngine.popInt(args);
            int arg2 = ScriptEngine.popInt(args);
            this.setUnitPriority(arg1, arg2);
            break;
        }
        case 76: {
            boolean arg1 = ScriptEngine.popBoolean(args);
            int arg2 = ScriptEngine.popInt(args);
            this.setDragMode(arg1, arg2);
            break;
        }
        case 77: {
            int arg1 = ScriptEngine.popInt(args);
            this.removeNpcItem(arg1);
            break;
        }
        case 78: {
            int arg1 = ScriptEngine.popInt(args);
            this.clearBuildSlot(arg1);
            break;
        }
        case 79: {
            int arg1 = ScriptEngine.popInt(args);
            this.stopUnitAction(arg1);
        }
        case 80: {
            int arg1 = ScriptEngine.popInt(args);
            this.openTaskAndRedraw(arg1);
            break;
        }
        case 81: {
            int arg1 = ScriptEngine.popInt(args);
            return new ResultValue(this.camera.getLabel(arg1));
        }
        case 82: {
            int arg1 = ScriptEngine.popInt(args);
            return new ResultValue(this.camera.getDetail(arg1));
        }
        case 83: {
            int arg1 = ScriptEngine.popInt(args);
            this.completeTask(arg1);
            break;
        }
        case 84: {
            int arg1 = ScriptEngine.popInt(args);
            return new ResultValue(this.camera.getEntry(arg1));
        }
        case 85: {
            int arg1 = ScriptEngine.popInt(args);
            this.camera.clear(arg1);
            break;
        }
        case 86: {
            int arg1 = ScriptEngine.popInt(args);
            return new ResultValue(this.camera.getTitle(arg1));
        }
        case 87: {
            int arg1 = ScriptEngine.popInt(args);
            int arg2 = ScriptEngine.popInt(args);
            this.setUnitField(arg1, arg2);
            break;
        }
        case 88: {
            // Slot 0 of the archive arrays takes the current level and title text. Both are
            // written before the record is saved so that the save includes them.
            this.archiveFlags[0] = (byte) Hero.level;
            this.archiveTitles[0] = this.hint;
            saveRecord("yitian_recordTitle");
            saveGameState(new StringBuffer("yitian").append(this.modeNames[0]).toString());
            break;
        }
        case 89: {
            String arg1 = ScriptEngine.popString(args);
            this.removeScriptsNamed(arg1);
            break;
        }
        case 90: {
            int arg1 = ScriptEngine.popInt(args);
            int arg2 = ScriptEngine.popInt(args);
            int arg3 = ScriptEngine.popInt(args);
            this.setUnitPosition(arg1, arg2, arg3);
            break;
        }
        case 91: {
            int arg1 = ScriptEngine.popInt(args);
            return new IntValue(this.countItem(arg1));
        }
        case 92:
            this.removeSummon();
            break;
        case 96: {
            int arg1 = ScriptEngine.popInt(args);
            int arg2 = ScriptEngine.popInt(args);
            String arg3 = ScriptEngine.popString(args);
            int arg4 = ScriptEngine.popInt(args);
            int arg5 = ScriptEngine.popInt(args);
            this.createUnit(arg1, arg2, parseAlignment(arg3), arg4, arg5);
            break;
        }
        case 97: {
            int arg1 = ScriptEngine.popInt(args);
            int arg2 = ScriptEngine.popInt(args);
            String arg3 = ScriptEngine.popString(args);
            this.setPlayerMode(arg1, arg2, parseAlignment(arg3));
            break;
        }
        case 98: {
            int arg1 = ScriptEngine.popInt(args);
            String arg2 = ScriptEngine.popString(args);
            this.setUnitMode(arg1, parseAlignment(arg2));
            break;
        }
        case 99: {
            int arg1 = ScriptEngine.popInt(args);
            this.createSummon(arg1);
            break;
        }
        case 100: {
            String arg1 = ScriptEngine.popString(args);
            int arg2 = ScriptEngine.popInt(args);
            int arg3 = ScriptEngine.popInt(args);
            boolean arg4 = ScriptEngine.popBoolean(args);
            this.scheduleSelectedMoveAndRedraw(parseAlignment(arg1), arg2, arg3, arg4);
            break;
        }
        case 101: {
            ArrayValue arg1 = (ArrayValue) ScriptEngine.popObject(args);
            ArrayValue arg2 = (ArrayValue) ScriptEngine.popObject(args);
            ArrayValue arg3 = (ArrayValue) ScriptEngine.popObject(args);
            ArrayValue arg4 = (ArrayValue) ScriptEngine.popObject(args);
            this.scheduleMoveForGroup(arg1, arg2, arg3, arg4);
            break;
        }
        case 102: {
            ArrayValue arg1 = (ArrayValue) ScriptEngine.popObject(args);
            String arg2 = ScriptEngine.popString(args);
            int arg3 = ScriptEngine.popInt(args);
            int arg4 = ScriptEngine.popInt(args);
            this.scheduleMoveGroupSame(arg1, parseAlignment(arg2), arg3, arg4);
            break;
        }
        case 103: {
            int arg1 = ScriptEngine.popInt(args);
            String arg2 = ScriptEngine.popString(args);
            int arg3 = ScriptEngine.popInt(args);
            int arg4 = ScriptEngine.popInt(args);
            this.scheduleMove(arg1, parseAlignment(arg2), arg3, arg4);
            break;
        }
        case 104: {
            int arg1 = ScriptEngine.popInt(args);
            String arg2 = ScriptEngine.popString(args);
            int arg3 = ScriptEngine.popInt(args);
            this.setUnitText(arg1, arg2, arg3);
            break;
        }
        case 107: {
            int arg1 = ScriptEngine.popInt(args);
            int arg2 = ScriptEngine.popInt(args);
            String arg3 = ScriptEngine.popString(args);
            this.setScriptLine(arg1, arg2, arg3);
            break;
        }
        case 108: {
            int arg1 = ScriptEngine.popInt(args);
            boolean arg2 = ScriptEngine.popBoolean(args);
            this.setUnitFlag(arg1, arg2);
            break;
        }
        case 109: {
            int arg1 = ScriptEngine.popInt(args);
            this.removeUnit(arg1);
            break;
        }
        case 110: {
            int arg1 = ScriptEngine.popInt(args);
            int arg2 = ScriptEngine.popInt(args);
            this.setUnitKind(arg1, arg2);
            break;
        }
        case 111: {
            int arg1 = ScriptEngine.popInt(args);
            this.removeSelected(arg1);
            break;
        }
        case 112:
            return new IntValue(this.getYear());
        case 113:
            return new IntValue(this.getMonth());
        case 114:
            return new IntValue(getDay());
        case 115:
            return new IntValue(getHour());
        case 116:
            return new IntValue(getMinute());
        case 117:
            this.inputBlocked = ScriptEngine.popBoolean(args);
            break;
        case 118: {
            int arg1 = ScriptEngine.popInt(args);
            FontCache.simulateKey(arg1);
            // The layout value is set, input is handled under it, and only then is the layout
            // applied. Changing this order would apply the layout before the input step sees it.
            this.handleInput();
            FontCache.clearKeys();
            break;
        }
        case 119: {
            int arg1 = ScriptEngine.popInt(args);
            // arg1 selects one of three sizes and must be 0–2; any other value throws
            // ArrayIndexOutOfBoundsException. The order of the size table depends on the alternate
            // layout flag.
            int[] sizes = FontCache.confirmOnLeft() ? new int[]{9, 9, 10} : new int[]{9, 10, 9};
            FontCache.simulateKey(sizes[arg1]);
            this.handleInput();
            FontCache.clearKeys();
            break;
        }
        case 120:
            this.resetFlags();
            break;
        case 121: {
            int arg1 = ScriptEngine.popInt(args);
            int arg2 = ScriptEngine.popInt(args);
            this.player.inventory.reduceConsumableById(arg1, arg2);
            break;
        }
        case 129: {
            int arg1 = ScriptEngine.popInt(args);
            this.markUnitDone(arg1);
            break;
        }
        case 130: {
            int arg1 = ScriptEngine.popInt(args);
            String arg2 = ScriptEngine.popString(args);
            this.setPendingNotice(arg1, arg2);
            break;
        }
        case 131:
            this.loadSceneBackground();
            break;
        default: {
            try {
                throw new Exception(new StringBuffer("No Such Func In Lib: ").append(cmdId).toString());
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        }
        return null;
    }

    private void loadSceneBackground() {
        this.bgImage = DrawUtil.loadImage(new StringBuffer(String.valueOf(basePath)).append("bg_0.p").toString());
        // The text height is three quarters of the space left below the background, minus 20. For
        // example, a 160 px image gives 160 * 3 >> 2 = 120, so the height is 100.
        this.dialog2 = new ScrollingText2("\t\t张无忌返回了光明顶！明教众人感激张无忌之前的义举，一起拥戴张无忌成为了明教的第35代教主...", 220, ((320 - this.bgImage.getHeight()) * 3 >> 2) - 20, fontHeight / 10, 300, font);
        this.effectOffset = 0;
        this.screenState = 127;
    }

    private void setPendingNotice(int phase, String keyName) {
        this.timerRunning = true;
        this.fightPhase = phase;
        this.lastKeyName = keyName;
    }

    public final void clearNotice() {
        this.lastKeyName = null;
        this.fadeAlpha = 0;
        this.timerRunning = false;
    }

    /**
     * The match is case-insensitive. "u" gives 0, "l" gives 2 and "r" gives 3; every other string,
     * including an empty one, gives 1. A null argument throws NullPointerException.
     */
    private static byte parseAlignment(String s) {
        String lower = s.toLowerCase();
        if (lower.compareTo("u") == 0) return 0;
        if (lower.compareTo("l") == 0) return 2;
        if (lower.compareTo("r") == 0) return 3;
        return 1;
    }

    /**
     * The next script is chosen only when ST holds the map's target value and no live Unit remains
     * in a state other than 0 or 9. Sprites that are not Units never block this, and an empty
     * actor list always passes.
     */
    private void checkEndingCondition() {
        if (this.mapId == 101) {
            if (ScriptEngine.getVariable("ST").value == 102) {
                for (int i = 0; i < this.activeActors.size(); i++) {
                    Sprite unit = (Sprite) this.activeActors.elementAt(i);
                    if (unit.state != 9 && unit.state != 0 &&
                            unit instanceof Unit && !((Unit) unit).isDead()) {
                        return;
                    }
                }
                this.title = "101s3.s";
            }
        } else if (this.mapId == 115) {
            if (ScriptEngine.getVariable("ST").value == 1151) {
                for (int i = 0; i < this.activeActors.size(); i++) {
                    Sprite unit = (Sprite) this.activeActors.elementAt(i);
                    if (unit.state != 9 && unit.state != 0 &&
                            unit instanceof Unit && !((Unit) unit).isDead()) {
                        return;
                    }
                }
                this.title = "115s1.s";
            }
        }
    }

    private static void drawLetterbox(Graphics g) {
        g.setColor(0x00000000);
        for (int i = 0; i < 16; i++) {
            // Even strips follow fadeLeft and odd strips follow fadeRight. Strips are 18 px tall
            // on a 21 px pitch, so 16 of them reach y = 336 and cover the 320 px screen with 3 px
            // gaps between them. The clip stays set to the last strip after the loop.
            int xOff = i % 2 == 0 ? fadeLeft : fadeRight;
            g.setClip(xOff, i * 21, 240, 18);
            g.fillRect(i % 2 == 0 ? fadeLeft : fadeRight, i * 21, 240, 18);
        }
    }

    /**
     * Each call moves both strip offsets one step. The state change is keyed only on fadeRight.
     * Both sides move by the same amounts from the same magnitude, so they finish on the same
     * call. Opening from 0 goes -60, -120, -180, -240 on the left and 60, 120, 180, 240 on the
     * right. The fourth call enters state 30 and resumes the script.
     */
    private void updateFade() {
        if (this.fadingOut) {
            if (fadeLeft < -20) {
                fadeLeft += 20;
            } else {
                fadeLeft = 0;
            }
            // Closing runs at 20 px per call, e.g. 240, 220 … 20, then snaps to 0. Reaching 0
            // switches to state 126.
            if (fadeRight > 20) {
                fadeRight -= 20;
            } else {
                fadeRight = 0;
                this.screenState = 126;
            }
        } else {
            if (fadeLeft > -180) {
                fadeLeft -= 60;
            } else {
                fadeLeft = -240;
            }
            if (fadeRight < 180) {
                fadeRight += 60;
            } else {
                fadeRight = 240;
                this.screenState = 30;
                if (this.settings != null) this.settings.resume();
            }
        }
    }

    private void startTitleScroll(String text) {
        FontCache.clearKeys();
        this.idleTimer = 0;
        this.hint = text;
        this.mapLeft = font.stringWidth(text);
        // The title scroll starts one full text width to the left of its origin.
        this.bounceOffset = -this.mapLeft;
        // A failure while resetting objects is printed and ignored so that the rest of the scene
        // setup still runs.
        try {
            this.resetObjects();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        this.hintX = -1;
        this.hintY = -1;
        this.loadProgress = 0;
        this.battleWon = false;
        this.activePopup = new ScrollingText2(
                new StringBuffer("{fc=205281,bc=0}").append(tipTexts[randomInt(0, tipTexts.length)]).toString(),
                210, 100, font.getHeight() / 3, font.getHeight(), font);
        this.activePopup.centerText();
        // Both fade offsets are set to 0 (strips closed) before entering state 20.
        fadeRight = 0;
        fadeLeft = 0;
        this.screenState = 20;
    }

    private void loadNextScene() {
        FontCache.clearKeys();
        // The stage file name is the map id plus ".sm", e.g. 101 gives "101.sm".
        this.loadStage(new StringBuffer(String.valueOf(this.mapId)).append(".sm").toString());
        this.autoSkill = true;
        this.loadSpriteSheets();
        this.busy = false;
        this.battleWon = true;
        this.fadingOut = false;
        this.player.idleStep = 1;
        // The script is paused here only in mode 1.
        if (mode == 1) this.settings.pause();
    }

    private void loadOverlay(String mapName) {
        // The overlay map is sized to the 240×320 screen.
        this.map = new TileMap(240, 320);
        this.map.load(mapName, true);
        this.settings.pause();
    }

    private static int randomInt(int min, int max) {
        return DrawUtil.randomRange(min, max);
    }

    // ----------------------------------------------------------------
    //  Load Portrait  Helper
    // ----------------------------------------------------------------
    private Image loadPortrait(String name, String filename) {
        String portrait = null;
        // A null or empty file name falls back to the speaker-name table. One name returns
        // defaultPortrait directly, and unknown names give null. Otherwise the file name gets ".p"
        // and is loaded from /pic/.
        if (filename == null || filename.equals("")) {
            if (name.equals("张无忌")) {
                return this.defaultPortrait;
            } else if (name.equals("小昭")) {
                portrait = "xz.p";
            } else if (name.equals("宋青书")) {
                portrait = "sqs.p";
            } else if (name.equals("灭绝")) {
                portrait = "mjst.p";
            } else if (name.equals("灭绝师太")) {
                portrait = "mjst.p";
            } else if (name.equals("张翠山")) {
                portrait = "zwj.p";
            } else if (name.equals("火工头陀")) {
                portrait = "hgtt.p";
            }
        } else {
            portrait = new StringBuffer(String.valueOf(filename)).append(".p").toString();
        }
        Image img = null;
        if (portrait != null) {
            try {
                img = DrawUtil.loadImage(new StringBuffer("/pic/").append(portrait).toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return img;
    }

    private void setSpeaker(String name, String text, String portrait) {
        this.activeTitle = name;
        // The portrait is stored in backgroundImage, which drawNameBox draws beside the name box.
        this.backgroundImage = this.loadPortrait(name, portrait);
        this.activeSubMenu = new ScrollingText2(text, 210, 2, font, font.getHeight(), this.playerView);
        this.screenState = 50;
        if (this.settings != null) this.settings.pause();
    }

    private void showDialog(String text) {
        this.showTextBox(text, 0, (byte) 0);
        this.settings.pause();
    }

    private void showDialogWithType(String text, int duration) {
        this.showTextBox(text, duration, (byte) 1);
        this.settings.pause();
    }

    private void addTitleEntry(String name, String desc) {
        // Both lists are kept parallel by index, and the newest entry goes first.
        this.npcList.insertElementAt(name, 0);
        this.hitboxList.insertElementAt(desc, 0);
        // The update notice names whichever soft key opens the menu in the current key layout.
        if (FontCache.confirmOnLeft()) {
            this.queueScript("当前任务已更新。请使用右软键查看");
        } else {
            this.queueScript("当前任务已更新。请使用左软键查看");
        }
    }

    private void showOptions(String title, ArrayValue options, boolean cancel) {
        String[] labels = new String[options.size()];
        for (int i = 0; i < labels.length; i++) {
            // Every option must be a LabelText, or the cast throws ClassCastException.
            labels[i] = ((LabelText) options.getElement(i)).text;
        }
        this.showChoices(title, labels, cancel);
        this.settings.pause();
    }

    private void showChoices(String prompt, String[] options, boolean canCancel) {
        // A null or empty prompt means no prompt box, and the list is then placed at y 80.
        if (prompt == null) {
            this.activeDialog = null;
        } else if (prompt.length() == 0) {
            this.activeDialog = null;
        } else {
            this.activeDialog = new ScrollingText2(prompt, 180, 80, font.getHeight() / 3, font.getHeight(), font);
        }
        int listY = fontHeight + 5;
        this.activeDialog2 = new Dialog(options, 170, listY, 3, font, true);
        this.canCancel = canCancel;
        // activeIndex stays -1 until a choice is made; command 45 returns it to the script.
        this.activeIndex = -1;
        this.screenState = 25;
    }

    private void showTextBox(String text, int duration, byte type) {
        // startTime carries the display duration passed in; showDialog always passes 0.
        this.startTime = (long) duration;
        this.lastTime = 0L;
        ScrollingText2 msg = null;
        if (type == 0) {
            msg = new ScrollingText2(text, 220, 270, font.getHeight() / 10, font.getHeight(), font);
        } else if (type == 1) {
            msg = new ScrollingText2(text, 220, 106, font.getHeight() / 10, font.getHeight(), font);
            msg.centerText();
        }
        // Only one popup is shown at a time. Later messages wait in boxQueue, and their types wait
        // in boxTypeQueue at the same index, so the two vectors must always be added to and
        // removed from together.
        if (this.activePopup == null) {
            this.activePopup = msg;
            this.boxType = type;
        } else {
            this.boxQueue.addElement(msg);
            this.boxTypeQueue.addElement(new Byte(type));
        }
        // previousState is saved only on entry into state 70. A second box queued while one is
        // showing therefore still returns to the state that was active before the first box.
        if (this.screenState != 70) {
            this.previousState = this.screenState;
        }
        this.screenState = 70;
    }

    private static void stopMusic() {
        // The player is released only when bgmIndex is positive, and the reference is cleared so a
        // later release is not repeated.
        if (bgmIndex > 0 && musicPlayer != null) {
            musicPlayer.release();
            musicPlayer = null;
        }
    }

}
