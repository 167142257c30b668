package unnamed;

import com.fenroto.client.DoMidlet;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public final class GameConfig extends Canvas implements Runnable {

    private GameConfig       config;
    private Thread           thread;
    public static Font       font           = FontCache.font;
    private byte             screenState;

    private byte             previousState;

    private static int       frameTick;
    private ScrollingText2   dialog;
    private byte             animStep;
    private byte[]           saveData;
    private byte[]           frameIds;
    private AnimSet[]        sprites;
    private Image            bgImage;
    private ScrollingText2   dialog2;
    private int              menuIndex;

    /**
     * 游戏相关数据
     */
    public GameEngine        settings;
    /**
     * 脚本名称,脚本临时使用
     */
    public String            title;

    private String           bannerText;
    /**
     * 当前运行模式
     */
    public byte              mode;
    /**
     * 显示的公告
     */
    private ScrollingText2   activePopup;
    public int               cameraX2;
    public int               cameraY2;
    /**
     * 当前地图缩略图的像素参数，
     */
    private int[]            minimapPixels;
    /**
     * 当前地图缩略图有像素的参数x，y
     */
    private int[][]          minimapDots;
    /**
     * 当前地图缩略图的像素高度
     */
    private int              mapHeight;
    /**
     * 当前地图缩略图的像素宽度
     */
    private int              mapWidth;

    public static SpriteDef[] spriteDefs;
    public static ItemType[]  itemTypes;
    public static BuffDef[]   buffDefs;
    public static RecordDef[] recordDefs;

    /**当前出现的单位*/
    private Vector activeActors  = new Vector(100, 20);
    /**视区内的单位*/
    private Vector clickableObjects      = new Vector(20,10);
    public Vector  enemies         = new Vector(20, 10);
    public Vector  effects         = new Vector(5, 1);
    public Vector  effects2        = new Vector(5, 1);
    public Vector eventQueue = new Vector(10, 1);
    public Vector    bullets          = new Vector(20, 5);
    public Vector           actorList      = new Vector(10, 2);

    private int              loadProgress;
    public boolean           battleWon;
    /**当前是否有进度条*/
    public boolean           busy;
    /**当前进度条的文本*/
    public String            statusText;
    public int               cursorX;
    public int               cursorY;
    public int               lineHeight     = font.getHeight();
    public int               barWidth        = 182;
    /**进度条偏移*/
    public int               barOffset;
    /**当前是否显示进度条*/
    public boolean           barVisible;

    /**公告播放的阶段*/
    private byte             bannerTimer;
    /**当前公告的长度*/
    private int              bannerWidth;
    /**当前公告的位置*/
    private int              bannerOffset;
    /**当前播放的公告*/
    private String           bannerText2;
    /**公告队列*/
    private Vector           msgQueue   = new Vector(10);
    /**当前显示的公告*/
    private Vector           messages = new Vector(10);
    /**是否继续滚动公告*/
    private boolean          messagesChanged;
    /**背景的动画，共2组*/
    private int[][]          bgOffsets    = { {240, 140}, {240, 220}};
    /**开场风景，显示顺序*/
    private byte             cursorCol;
    /**开场风景，标题闪烁计时*/
    private byte             blinkTimer;
    /**开场风景，标题是否显示*/
    private boolean          blinkReady;
    /**开场风景，标题闪烁顺序*/
    private boolean          blinkActive;
    /**游戏正在播放的主题音乐*/
    public static MidiPlayer musicPlayer;
    /**游戏中使用的音乐*/
    public static String     battleMusic   = "/fight2.mid";
    public static byte       bgmIndex;
    /**游戏中使用的各音乐的音量大小*/
    public static final byte[] bgmTable;
    private boolean          soundOn;
    private boolean          vibrateOn;
    public static ScrollingText2[]     dialogChoices;
    public static final String[] labels;
    private byte             menuSel;
    private byte             cursorIndex;
    private short            buyIndex;
    public int               frameCounter = 0;
    public int               anchorX;
    public int               anchorY;
    public Image             background;
    public Image             overlayImage;
    public Image[]           cornerImages;

    private Image            cursorImage;
    private Image            imgGlow;
    private boolean          confirmed;
    private ScrollingText2   detailPanel;
    private Vector           npcList;
    private Vector           hitboxList;
    public Vector            objectList;

    public StatusTable       actorManager;

    public long              startTime;
    public long              lastTime;
    public boolean           timerRunning;

    public int               fadeAlpha;
    public int               fightPhase;
    public String            lastKeyName;
    public static int        dropCount;
    /**角色sprite*/
    public static Sprite     hero;
    public static int[]      expTable;
    public static byte[]     keyBuffer;

    public ScrollingText2    activeDialog;
    public int               activeIndex;
    public String            activeTitle;

    private int              mapLeft;
    private int              idleTimer;
    private int              bounceTimer;
    private int              bounceOffset;

    /**主角*/
    public Hero              player;
    /**辅助角色*/
    public Companion         allyActor;
    public boolean           autoSkill;
    public boolean           autoPlay;
    public boolean           blockInput;
    private boolean          buyBlocked;
    private boolean          inSubMenu;
    private boolean          isRepeating;
    private Vector           battleLog;

    public boolean           fadingOut;
    public boolean           equipMode;

    public ConsumableStack   currentLevel;

    /**得到资源的位置*/
    public static String     basePath;

    private boolean          inStory;

    private int              animX;
    private int              fadeMax;
    private int              animY;

    private boolean          dropsEnabled;

    public int[][]           pointTable;
    public static int        layoutRow;
    /**每帧间隔(毫秒)*/
    public static int        frameDelay;

    private int              effectOffset;

    public int               bgIndex;

    private void loadUi() {
        loadUiMenu();
        cursorImage = DrawUtil.loadImage(basePath + "ui_8.p");
        imgGlow = DrawUtil.loadImage(basePath + "ui_11.p");
    }

    private void leaveDialog() {
        screenState = 30; //返回游戏；
        // Returns to the map (state 30) and drops the two cursor images that loadUi loaded.
        releaseUiMenu();
        cursorImage = null;
        imgGlow = null;
    }

    /**
     * Clears all menu sub-modes before leaving, so the next menu opens in its default state.
     */
    private void resetFlags() {
        buyBlocked = false;
        inSubMenu = false;
        equipMode = false;
        isRepeating = false;
        leaveDialog();
    }

    private void enterMenu() {
        loadUi();
        menuSel = 0;
        buyIndex = 0;
        // The UI images are loaded before the item detail is built. State 80 is set last.
        showItemDetail();
        screenState = 80;
    }

    private void loadTitleImage() {
        background = DrawUtil.loadImage(basePath + "ui_12.p");
        cursorIndex = 0;
        screenState = 81; //标题
    }

    /**
     * bgmIndex 0 means no music. bgmIndex also indexes bgmTable for the volume, so it must stay
     * below that table's length. Any player already running is released before the new one is
     * created.
     */
    private static void playBgm2() {
        if (bgmIndex > 0) {
            if (musicPlayer != null) {
                musicPlayer.release();
                musicPlayer = null;
            }
            musicPlayer = new MidiPlayer(battleMusic, -1);
            musicPlayer.setVolume(bgmTable[bgmIndex]);
            musicPlayer.play();
        }
    }

    public final void run() {
        long t = System.currentTimeMillis();
        while (true) {
            // Clearing started, as stopGame does, makes this loop quit and return on its next
            // pass.
            if (!DoMidlet.instance.started) {
                DoMidlet.quit();
                return;
            }
            // While the canvas is hidden, this pass does no update, no paint and no sleep.
            if (!isShown()) {
                continue;
            }
            // Mode 3 is turned into 0 on the same pass, so a pending script title is picked up at
            // once.
            if (mode == 3) {
                mode = 0;
            }
            if (mode == 0 && title != null) {
                System.out.println("Run Script: " + title);
                if (settings == null) {
                    settings = new GameEngine(config);
                }
                // title is cleared before the script runs, so a script that sets title again
                // schedules another run on a later pass. bannerText keeps the name of the script
                // that is running.
                bannerText = title;
                title = null;
                settings.runScript("/script/"
                        + bannerText);
            } else {
                try {
                    t = System.currentTimeMillis();
                    handleInput();
                    releaseInput();
                    DrawUtil.tick();
                    updateState();
                    repaint();
                    serviceRepaints();
                } catch (Throwable tt2) {
                    tt2.printStackTrace();
                } finally {
                    // t now holds how long this frame took. The thread sleeps for the rest of
                    // frameDelay. With frameDelay 50 and a 20 ms frame it sleeps 30 ms, and a
                    // frame of 50 ms or more gets no sleep. This runs even when the frame threw.
                    if ((t = System.currentTimeMillis() - t) < frameDelay) {
                        try {
                            // In debug mode the frame rate is not capped; the thread only yields
                            // for 1 ms.
                            if (Unit.debugMode) {
                                Thread.sleep(1);
                            } else {
                                Thread.sleep(frameDelay - t);
                            }
                        } catch (InterruptedException e2) {
                        }
                    }
                }
            }
        }
    }

    /**启动游戏线程*/
    public final void startThread() {
        // Only one game thread is ever started; later calls do nothing.
        if (thread == null) {
            thread = new Thread(this);
            thread.start();
        }
    }

    private static void stopGame() {
        DoMidlet.instance.started = false;
        if (musicPlayer != null) {
            musicPlayer.release();
            musicPlayer = null;
        }
    }

    private void loadTables() {
        loadNpcTable("/npc.tbd");
        loadEnemyTable("/enemy.tbd");
        loadEquipTable("/equip.tbd");
        loadItemTable("/item.tbd");
        loadPetTable("/pet.tbd");
        loadStoneTable("/spriteStone.tbd");
        loadData();
        initDefaults();
        initExtras();
        loadRecord("yitian_recordTitle");
    }

    private void loadData() {
        autoSkill = false;
        blockInput = false;
        busy = false;
        dropsEnabled = true;
        objectList = new Vector();
        battleLog = new Vector(20);
        npcList = new Vector();
        hitboxList = new Vector();
        // One Slot with a count of 1 is added for each buffDef. buffDefs must already be filled
        // when this runs.
        for (int index = 0; index < buffDefs.length; ++index) {
            battleLog.addElement(new Slot(buffDefs[index], 1));
        }
        allyActor = null;
    }

    /**
     * 创建主角
     * @param id 角色编号
     */
    private void createBattle(int id) {
        player = null;
        // Stats are recalculated before the starting equipment, itemTypes[0], is put in slot 0.
        player = new Hero(id);
        player.recalcStats();
        player.equipItem((byte) 0, new Equipment(itemTypes[0]));
        if (Unit.debugMode) {
            player.attackPower2 = 9999;
        }
    }

    /**
     * 添加召唤兽，出现在主角的位置
     * @param id 召唤兽编号
     */
    private void createSummon(int id) {
        // player must already exist, because the summon is placed at the player's position.
        allyActor = new Companion(id);
        allyActor.recalcStats();
        allyActor.x = player.x;
        allyActor.y = player.y;
        activeActors.addElement(allyActor);
    }

    /**
     * 移除召唤兽
     */
    private void removeSummon() {
        activeActors.removeElement(allyActor);
        allyActor = null;
    }

    /**
     * 读取关卡的缩略图数据
     */
    private void loadStage(String stage) {
        InputStream stream = null;
        DataInputStream dataStream = null;
        try {
            byte[] array = GzipInflater.inflate(DrawUtil.readAll(stream =
                    this.getClass().getResourceAsStream("/stage/" + stage)));
            ByteArrayInputStream byteStream = new ByteArrayInputStream(array);
            dataStream = new DataInputStream(byteStream);
            this.mapWidth = dataStream.readInt();//取得缩略图的尺寸
            this.mapHeight = dataStream.readInt();
            // The pixel count comes from the two ints just read. A file with width 0 or height 0
            // gives an empty array, and no pixels are read.
            this.minimapPixels = new int[this.mapWidth * this.mapHeight];
            for (int i = 0; i < this.minimapPixels.length; ++i) {
                this.minimapPixels[i] = dataStream.readInt();
                // 保留颜色，设为半透明
                this.minimapPixels[i] = (this.minimapPixels[i] & 0xFFFFFF | 0x90000000);
            }

            // The file gives the second coordinate of each dot first. The first value read goes
            // into index [1] and the second into [0], so keep that order if the format changes.
            this.minimapDots = new int[dataStream.readInt()][2];
            for (int j = 0; j < this.minimapDots.length; ++j) {//取得缩略图像素着色点
                this.minimapDots[j][1] = dataStream.readInt();
                this.minimapDots[j][0] = dataStream.readInt();
            }

            dataStream.close();
            byteStream.close();
        } catch (Exception ex) {
            DrawUtil.logError(ex);
        } finally {
            try {
                if (stream != null) {
                    stream.close();
                }
                if (dataStream != null) {
                    dataStream.close();
                }
            } catch (IOException ex2) {
                ex2.printStackTrace();
            }
        }
    }

    /**
     * While a banner is playing, new text is queued unless it equals the one being shown. Copies
     * already waiting in the queue are not checked.
     */
    public final void queueScript(String text) {
        if (bannerText2 == null) {
            startScript(text);
        } else if (!bannerText2.equals(text)) {
            msgQueue.addElement(text);
        }
    }

    /**开始播放公告*/
    private void startScript(String text) {
        bannerTimer = 1;
        bannerWidth = 0;
        bannerOffset = 0;
        bannerText2 = new String(text);
    }

    public final void setMode(byte mode) {
        this.mode = mode;
    }

    public final byte getMode() {
        return this.mode;
    }

    private void updateState() {
        switch (this.screenState) {
        case 0:
            // Holds state 0 for 31 updates (0x1E is 30), then moves to state 6 and resets the
            // shared frameTick.
            if (frameTick < 0x1E) {
                ++frameTick;
            } else {
                this.screenState = 6;
                frameTick = 0;
            }
            break;
        case 1:
        case 2:
            if (this.dialog != null) {
                this.dialog.animate();
            }
            break;
        case 3:
            dialogChoices[this.cursorCol].animate();
            break;
        case 7:
            try {
                // This sleep blocks the game thread for the delay held in column 6 of the current
                // row. Each row is shown for one update.
                Thread.sleep(pointTable[layoutRow][6]);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
            ++layoutRow;
            // layoutRow is static and is not reset here. After the last row, music is released and
            // the menu assets are loaded.
            if (layoutRow >= pointTable.length) {
                if (musicPlayer != null) {
                    musicPlayer.release();
                    musicPlayer = null;
                }
                loadMenuAssets();
                releaseLogo();
            }
            break;
        case 10:
            // Each background group moves 4 pixels left and 1 up per frame. Starting from x 240,
            // it passes -50 after 73 frames (ending at -52), then restarts at x 240.
            for (int index = 0; index < 2; ++index) {
                if (bgOffsets[index][0] > -50) {
                    bgOffsets[index][0] -= 4;
                    --bgOffsets[index][1];
                } else {
                    bgOffsets[index][0] = 240;
                    if (index == 0) {
                        bgOffsets[index][1] = 160;
                    } else {
                        bgOffsets[index][1] = 220;
                    }
                }
            }

            this.spawnParticle();
            if (!this.blinkReady) {
                this.blinkTimer = 0;
                this.blinkReady = true;
                this.blinkActive = true;
            }

            // The title flash lasts 9 updates, with blinkTimer running from 0 to 8. blinkReady
            // stays true afterwards, so the flash does not repeat until blinkReady is cleared.
            if (this.blinkActive) {
                if (this.blinkTimer < 8) {
                    ++this.blinkTimer;
                } else {
                    this.blinkTimer = 0;
                    this.blinkActive = false;
                }
            }
            break;
        case 12:
            // Each step plays one sprite segment. frameIds[n] is the current frame and saveData[n]
            // is the last frame index, frameCount - 1, stored as a byte, so segments longer than
            // 128 frames wrap.
            switch (this.animStep) {
            case 0:
                // The panel opens 2 pixels per frame until it reaches half of bgImage's height.
                // Step 8 closes it the same way.
                if (this.menuIndex <= (this.bgImage.getHeight() >> 1) - 2) {
                    this.menuIndex += 2;
                } else {
                    this.menuIndex = this.bgImage.getHeight() >> 1;
                    this.animStep = 1;
                    this.frameIds[0] = 0;
                    this.saveData[0] = (byte) (this.sprites[0].actions[this.animStep].size - 1);
                }
                break;
            case 1:
                if (this.frameIds[0] < this.saveData[0]) {
                    ++this.frameIds[0];
                } else {
                    ++this.animStep;
                    this.frameIds[0] = 0;
                    this.saveData[0] = (byte) (this.sprites[0].actions[this.animStep].size - 1);
                }
                break;
            case 2:
                if (this.frameIds[0] < this.saveData[0]) {
                    ++this.frameIds[0];
                } else {
                    ++this.animStep;
                    this.frameIds[0] = 0;
                    this.saveData[0] = (byte) (this.sprites[2].actions[0].size - 1);
                }
                break;
            case 3:
                if (this.frameIds[0] < this.saveData[0]) {
                    ++this.frameIds[0];
                } else {
                    ++this.animStep;
                    this.frameIds[0] = 0;
                    this.saveData[0] = (byte) (this.sprites[0].actions[3].size - 1);
                    this.frameIds[1] = 0;
                    this.saveData[1] = (byte) (this.sprites[1].actions[0].size - 1);
                }
                break;
            case 4:
                // Sprite 1's segment plays out before sprite 0 advances. The step moves on only
                // when both counters sit at their last frame.
                if (this.frameIds[1] < this.saveData[1]) {
                    ++this.frameIds[1];
                } else if (this.frameIds[0] < this.saveData[0]) {
                    ++this.frameIds[0];
                }

                if (this.frameIds[0] == this.saveData[0]
                        && this.frameIds[1] == this.saveData[1]) {
                    ++this.animStep;
                    this.frameIds[0] = 0;
                    this.saveData[0] = (byte) (this.sprites[3].actions[0].size - 1);
                    this.frameIds[1] = 0;
                    this.saveData[1] = (byte) (this.sprites[1].actions[1].size - 1);
                }
                break;
            case 5:
                if (this.frameIds[0] < this.saveData[0]) {
                    ++this.frameIds[0];
                } else {
                    ++this.animStep;
                    this.frameIds[0] = 0;
                    this.saveData[0] = (byte) (this.sprites[4].actions[0].size - 1);
                }
                break;
            case 6:
                if (this.frameIds[0] < this.saveData[0]) {
                    ++this.frameIds[0];
                } else {
                    ++this.animStep;
                    this.frameIds[0] = 0;
                    this.saveData[0] = (byte) (this.sprites[4].actions[1].size - 1);
                }
                break;
            case 7:
                // Loops this segment until dialog2 finishes, so the scene waits on the text, not
                // on the animation.
                if (this.frameIds[0] < this.saveData[0]) {
                    ++this.frameIds[0];
                } else {
                    this.frameIds[0] = 0;
                }

                if (this.dialog2.atEnd) {
                    ++this.animStep;
                    this.frameIds[0] = 0;
                    this.saveData[0] = 0;
                }
                break;
            case 8:
                if (this.menuIndex >= 2) {
                    this.menuIndex -= 2;
                } else {
                    this.menuIndex = 0;
                    releaseGameAssets();
                    this.screenState = 21;
                }
                break;
            default:
                break;
            }

            // dialog2 and bgImage must be non-null for the whole of state 12.
            if (!this.dialog2.atEnd) {
                this.dialog2.animate();
            }
            break;
        case 20:
            // The script engine advances only in mode 2 and only before the battle is won.
            if (!battleWon && mode == 2) {
                settings.update();
            }

            if (this.activePopup != null) {
                this.activePopup.animate();
                // The popup stays for at least 20 frames. After that it closes only once battleWon
                // is set.
                if (this.loadProgress < 20) {
                    ++this.loadProgress;
                } else if (battleWon) {
                    startIfSmallMode();
                    this.loadProgress = 0;
                    this.activePopup = null;

                    DrawUtil.randomRange(0, 2);
                    new Actor(-100,
                            spriteDefs[0x36], -100,
                            -100,
                            (byte) 0,
                            (byte) 0,
                            0,
                            player,
                            null);

                    DrawUtil.randomRange(0, 2);
                    new Actor(-100,
                            spriteDefs[0x19],
                            -100,
                            -100,
                            (byte) 0,
                            (byte) 0,
                            0,
                            player,
                            null);

                    // When inStory is set, sound and vibration are switched on and the story scene
                    // (state 12) plays before the map. Otherwise play goes straight to state 21.
                    if (inStory) {
                        soundOn = true;
                        vibrateOn = true;
                        loadGameAssets();
                        this.screenState = 12;
                        inStory = false;
                    } else {
                        this.screenState = 21;
                    }
                }
            }
            break;
        case 21:
            centerCamera();
            updateActors();
            updateFade();
            break;
        case 25:
            if (this.activeDialog != null) {
                this.activeDialog.animate();
            }
            break;
        case 30:
            updateTitle();
            updateFrame();
            updateMonsters();
            break;
        case 40:
            updateCamera2();
            collectActors();
            updateMonsters();
            break;
        case 50:
            collectActors();
            updateActors();
            updateMonsters();
            break;
        case 51:
            if (this.detailPanel != null) {
                this.detailPanel.animate();
            }
            break;
        case 60:
            updateActors();
            if (this.startTime > 0L) {
                // Counts down twice frameDelay per frame. With frameDelay 50, a startTime of 1000
                // runs out after 10 frames.
                this.startTime -= (long) (frameDelay << 1);
            } else {
                this.screenState = this.previousState;

                if (settings != null) {
                    settings.update();
                }

                FontCache.clearKeys();
            }
            break;
        case 70:
            if (this.activePopup != null) {
                this.activePopup.animate();
            }
            // A startTime of 0 means no timeout, and the popup stays until closed elsewhere.
            // Otherwise lastTime builds up by 2 × frameDelay per frame until it reaches startTime.
            if (this.startTime > 0L) {
                this.lastTime += (long) (frameDelay << 1);
                if (this.lastTime >= this.startTime) {
                    this.activePopup = null;
                    this.startTime = 0L;
                    this.screenState = this.previousState;
                    if (settings != null) {
                        settings.update();
                    }
                }
            }
            break;
        case 80:
            if ((this.buyBlocked || this.confirmed || this.menuSel == 1) && this.detailPanel != null) {
                this.detailPanel.animate();
            }
            break;
        case 90:
            updateCountdown();
            break;
        case 100:
            updateMovingEntities();
            break;
        case 126:
            // Counts animX up to fadeMax once. Setting animY to 1 stops any further counting.
            if (fadingOut && this.animY == 0) {
                if (this.animX < this.fadeMax) {
                    ++this.animX;
                    break;
                }
                this.animY = 1;
                this.animX = 0;
            }
            break;
        case 127:
            // Scrolls 1 pixel per frame until the offset reaches -(320 - image height). A
            // 200-pixel-high image stops at -120, and then the in-game assets are dropped and the
            // title scene (state 10) starts.
            if (this.effectOffset > -(320 - this.bgImage.getHeight())) {
                --this.effectOffset;
            } else {
                this.bgImage = null;
                this.dialog2 = null;
                releaseInGameAssets();
                loadMenuAssets();
                this.screenState = 10;
            }
            break;
        default:
            break;
        }

        updateText();
        updateCamera();
        updateMessages();
    }

    /**
     * 播放公告
     */
    private void updateMessages() {
        int i = 0;
        while (i < messages.size()) {
            ScrollingText2 com;
            com = (ScrollingText2) messages.elementAt(i);

            // 前一条公告移出足够距离后，后一条开始滚动
            if (i != 0
                    && ((ScrollingText2) messages.elementAt(i - 1)).unusedCount
                            + ((ScrollingText2) messages.elementAt(i - 1)).contentWidth
                            + 10 < 240) {
                (((ScrollingText2) messages.elementAt(i))).unusedFlag = true;
            }
            // Moving messages scroll 8 pixels left per frame.
            if (com.unusedFlag) {
                (((ScrollingText2) messages.elementAt(i))).unusedCount -= 8;
            }
            i++;
        }
        // The whole list is cleared only when the last message is fully off the left edge, that is
        // when its x plus its width is at most 0.
        if (!messages.isEmpty()
                && ((ScrollingText2) messages.elementAt(messages.size() - 1)).unusedCount
                        + ((ScrollingText2) messages.elementAt(messages.size() - 1)).contentWidth <= 0) {
            messagesChanged = false; //当前播放完毕
            messages.removeAllElements();
        }
    }

    private void updateCamera() {
        // After 20 frames, bounceOffset rises by 2 per frame, capped at 2. idleTimer is never
        // reset in this method.
        if (idleTimer < 20) {
            idleTimer++;
        } else {
            bounceOffset += 2;
            if (bounceOffset > 2) {
                bounceOffset = 2;
            }
        }
        if (autoPlay) {
            bounceTimer = 0;
            return;
        }
        // After 10 frames without autoPlay, each frame also takes 10 off bounceOffset, so the net
        // change is -8 per frame down to -mapLeft - 3.
        bounceTimer++;
        if (bounceTimer > 10) {
            bounceTimer = 10;
            bounceOffset -= 10;
            if (bounceOffset < -mapLeft - 3) {
                bounceOffset = -mapLeft - 3;
            }
        }
    }

    /**地图界面的每帧更新*/
    private void updateTitle() {
        if (Unit.debugMode) {
            player.attackPower2 = 9999;
            player.stats.invulnerable = false;
        }

        if (busy) { //进度条
            // The progress bar slides in from offset 56 at 4 pixels per frame and is fully in
            // after 14 frames.
            barOffset -= 4;
            if (barOffset <= 0) {
                barOffset = 0;
            }
        }

        updatePlayer();
        collectActors();
        updateObjects();
        updateItemTimers();
    }

    /**
     * 更新单位，并按类型收集摄像机视区内的单位
     */
    private void collectActors() {
        // The per-type lists are rebuilt from scratch every frame and hold only units inside the
        // 240×320 view.
        clickableObjects.removeAllElements();
        enemies.removeAllElements();
        effects.removeAllElements();
        effects2.removeAllElements();
        eventQueue.removeAllElements();
        bullets.removeAllElements();

        int i = 0;
        while (i < activeActors.size()) {
            Sprite m;
            if ((m = (Sprite) activeActors.elementAt(i)) == null) {
                i++;
                continue;
            }
            // The element is removed without advancing i, because removal shifts the next element
            // into slot i.
            if (m.escaped) {
                activeActors.removeElementAt(i);
                continue;
            }
            // Units of type 0 are not updated in this loop.
            if (m.unitType != 0) {
                m.update();
            }
            if (m.isInView(cameraX2, cameraY2, 240, 320)) {
                clickableObjects.addElement(m);
                if (m.layer > 0) {
                    effects.addElement(m);
                } else {
                    switch (m.unitType) {
                    case 4:
                        effects2.addElement(m);
                        break;
                    case 5:
                        enemies.addElement(m);
                        break;
                    case 6:
                        enemies.addElement(m);
                        // For type 6, cursorX takes mapX and cursorY takes hp. The first visible
                        // one with hp above 0 starts the bar only when no bar is already busy.
                        cursorX = ((Unit) m).mapX;
                        cursorY = ((Unit) m).hp;
                        if (cursorY > 0 && !busy) {
                            statusText = ((Unit) m).template.name;
                            busy = true;
                            barOffset = 56;
                        }
                        break;
                    case 7:
                        bullets.addElement(m);
                        break;
                    case 12:
                        eventQueue.addElement(m);
                        break;
                    default:
                        break;
                    }
                }
            } else {
                switch (m.unitType) {
                case 4:
                    ((Actor) m).dead = false;
                    break;
                case 5:
                    ((Unit) m).countdownRespawn();
                    break;
                case 7:
                    // An off-screen type-7 unit is only marked here. It is removed on the next
                    // pass.
                    m.escaped = true;
                    break;
                default:
                    break;
                }
            }
            i++;
        }

        i = 0;
        while (i < actorList.size()) {
            Constants t;
            if ((t = (Constants) actorList.elementAt(i)).expired) {
                // removeElement drops the first matching entry. i is not advanced because the list
                // shifts down.
                actorList.removeElement(t);
            } else {
                i++;
            }
        }
    }

    private void updateActors() {
        // Only clickableObjects is cleared here. effects, effects2 and eventQueue keep what was
        // already in them.
        clickableObjects.removeAllElements();
        for (int i = 0; i < activeActors.size(); i++) {
            Sprite m;
            if ((m = (Sprite) activeActors.elementAt(i)) == null) {
                continue;
            }
            m.update();
            // Dead units are still updated but are never collected.
            if (m.dead) {
                continue;
            }
            // A layer-above-0 Actor that is too far from its spawn point or cannot move is turned
            // back toward its spawn point.
            if (m.layer > 0 && m instanceof Actor
                    && (m.isFarFrom() || !canMoveWithVelocity(m))) {
                ((Actor) m).faceToward(m.spawnX, m.spawnY);
            }
            if (m.isInView(cameraX2, cameraY2, 240, 320)) {
                clickableObjects.addElement(m);

                if (m.layer > 0) {
                    effects.addElement(m);
                } else if (m.unitType == 4) {
                    effects2.addElement(m);
                } else if (m.unitType == 12) {
                    eventQueue.addElement(m);
                }
            }
        }
        updateEffects();
    }

    /**
     * True whenever the sprite is outside the 240×320 view at the current camera position.
     */
    public final boolean isOffscreen(Sprite m) {
        return m.isInView(cameraX2, cameraY2, 240, 320)
                ? false
                : true;
    }

    private void updateHostile(Unit unit) {
        // The player strikes first. A respawning unit is hit but does not strike back.
        if (player.canAttack(unit)) {
            player.attack(unit);
        }

        if (!unit.respawning) {
            // In debug mode units never attack the player. The ally is attacked only while present
            // and alive.
            if (unit.canAttack((Unit) player) && !Unit.debugMode) {
                unit.attack((Unit) player);
            }

            if (allyActor != null && !allyActor.isDead() && unit.canAttack(allyActor)) {
                unit.attack(allyActor);
            }
        }
    }

    private boolean hitByHitbox(Constants hitbox) {
        // A hitbox whose target has unit type 0 or 9 is tested against the visible enemies. Any
        // other hitbox is tested against the player.
        if (hitbox.target.unitType == 0
                || hitbox.target.unitType == 9) {
            for (int i = 0; i < enemies.size(); i++) {
                Unit e = (Unit) enemies.elementAt(i);
                // At most one enemy is hit per call. A non-piercing hitbox expires on its first
                // hit.
                if (hitbox.isHitting(e)) {
                    hitbox.hit(e);
                    if (!hitbox.pierces) {
                        hitbox.expired = true;
                    }

                    return true;
                }
            }

            return false;
        }
        if (hitbox.isHitting((Unit) player)) {
            hitbox.hit((Unit) player);
            if (!hitbox.pierces) {
                hitbox.expired = true;
            }

            return true;
        } else {
            return false;
        }
    }

    /**
     * Same checks and results as hitByHitbox.
     */
    private boolean hitByHitboxOwner(Constants hitbox) {
        if (hitbox.target.unitType == 0
                || hitbox.target.unitType == 9) {
            for (int i = 0; i < enemies.size(); i++) {
                Unit e = (Unit) enemies.elementAt(i);
                if (hitbox.isHitting(e)) {
                    hitbox.hit(e);
                    if (!hitbox.pierces) {
                        hitbox.expired = true;
                    }
                    return true;
                }
            }
            return false;
        }

        if (hitbox.isHitting((Unit) player)) {
            hitbox.hit((Unit) player);
            if (!hitbox.pierces) {
                hitbox.expired = true;
            }

            return true;
        } else {
            return false;
        }
    }
}
