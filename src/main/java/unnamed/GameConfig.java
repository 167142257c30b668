package unnamed;
import com.fenroto.client.DoMidlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * 主游戏画布，实现 Runnable
 */
public final class GameConfig extends Canvas implements Runnable {
    private GameConfig canvas;
    private Thread thread;
    /**
     * Shared by every instance. fontHeight, lineHeight and bannerHeight copy its height when they
     * are initialised, so they do not follow a later reassignment.
     */
    public static Font font = FontCache.font;
    /**
     * Static fields initialise in textual order, so this must stay below font and above the static
     * block that reads it; moved lower, the block would see 0. It is read once, so a later change
     * to font does not update it.
     */
    private static int fontHeight = font.getHeight();
    private byte screenState;
    private byte previousState;
    private Image titleImage;
    private Image imgFrame;
    private Image soundAskImage;
    private Image buttonImage;
    private static int frameTick;
    /**
     * Lines are separated by \n, so each entry sits on its own line only if the text is split
     * there.
     */
    private String aboutText = "游戏名称\n倚天屠龙决战光明顶(正版)\n服务提供商\n示例运营商\n游戏版本\nV1.0.0\n游戏开发商\n示例开发组\n客服邮箱:support@mail.example\n客服电话:000-0000000";
    /**
     * This text also starts with a space line before the heading, and uses \n as its line
     * separator.
     */
    private String helpText = " \n- 操作方法 -\n人物移动：导航键 及 2,4,6,8键 \n系统菜单及确定：左软键\n 游戏菜单及取消：右软键\n攻击：数字键5及确定键\n物品：*、#\n技能：1、3、7、9\n开启小地图：0";
    private ScrollingText2 dialog;

    private byte introStep;
    private byte[] lastFrames;

    private byte[] currentFrames;

    private AnimSet[] introSprites;

    private Image bgImage;
    private Image bottomBar;
    private ScrollingText2 storyText;

    private int curtainGap;
    public ScriptEngine scriptEngine;
    public String pendingScript;
    private String runningScript;

    public byte mode;
    private byte slotCursor;

    /**
     * archiveNames, archiveTitles and archiveFlags are read side by side, so all three must keep
     * the same length of two.
     */
    private String[] archiveNames = new String[]{"自动存档", "玩家存档"};
    private String[] archiveTitles = new String[]{"", ""};
    /**
     * Both entries start at -1.
     */
    private byte[] archiveFlags = new byte[]{-1, -1};
    private Image defaultPortrait;
    /**
     * This also has two entries, the same count as the archive arrays above.
     */
    public String[] slotKeys = new String[]{"Auto", "player"};

    private byte boxType;
    private ScrollingText2 activePopup;
    private Vector boxQueue = new Vector();
    private Vector boxTypeQueue = new Vector();
    private byte panMode;
    private int panStepX;
    private int panStepY;

    private boolean cameraLocked;
    private int panTargetX;
    private int panTargetY;
    private int savedCameraX;
    private int savedCameraY;
    private int panStep;
    private int panSteps;

    private int waitTicks;
    private int waitLimit;

    private Sprite[] movers;
    private int[] moveDirs;
    private int[] moveSpeeds;
    private int[] moveDistances;
    private int[] moveProgress;

    private boolean followHero;
    public TileMap map;
    public int cameraX;
    public int cameraY;
    private int[] minimapPixels;
    private int[][] minimapDots;

    private int minimapWidth;
    private int minimapHeight;

    public static GameMap[] spriteDefs;
    public static BossTemplate[] enemyTemplates;
    public static ItemKey[] equipKeys;
    public static ItemInfo[] itemInfos;
    public static ConsumableType[] consumableTypes;
    public static ItemTemplate[] levelTemplates;

    /**
     * This starts with room for 100 elements and grows by a fixed 20 each time it fills, instead
     * of doubling.
     */
    private Vector actors = new Vector(/* pool = */ 100, /* increment = */ 20);
    /**
     * Each of these lists grows by its second argument when full, so the first argument sets how
     * many it holds before the first copy.
     */
    private Vector visibleSprites = new Vector(20, 10);
    public Vector enemyVec = new Vector(20, 10);
    public Vector wanderers = new Vector(5, 1);
    public Vector triggerProps = new Vector(5, 1);
    public Vector overheadProps = new Vector(10, 1);
    public Vector bulletVec = new Vector(20, 5);
    public Vector unitEffects = new Vector(10, 2);

    // 游戏提示
    private String[] tipTexts = new String[]{
            "魔导师的主动技能很多，可随情况不同进行切换使用",
            "“0”键可以开启或关闭场景缩略地图",
            "在角色状态栏和物品栏中都可以进行装备操作",
            "技能快捷键位置可在技能菜单中自行更改",
            "游戏设置里可以设置是否自动进食以恢复体力及灵力",
            "不同的地下城中，进入下一层入口的条件可能会不同",
            "世界地图在系统菜单中可以找到",
            "暂时不用的装备可放入城镇中的装备库保存",
            "主角穿装备不会受到等级的限制，但会受到职业的限制",
            "新角色也可以提取老角色存在装备库中的装备",
            "使用水滴可以使非绑定装备的属性提升，但仅能提升两次",
            "力量骑士的的伤害能力很依赖好的武器",
            "法球伤害的类型与武器伤害的类型相同",
            "已与你当前角色绑定的装备不能存入装备库",
            "每个主动技能都会随角色等级上升而升级，最高为四级",
            "被动技能不需要玩家操作，即可发挥效用",
            "当场景内有BOSS出现时，右上角会出现BOSS的血条",
            "当装备被存入装备库中，这时退出游戏，装备依然存在",
            "注意：在地下城中不能保存游戏记录",
            "魔导师在施放技能的时候，可被怪物的攻击打断",
            "寒冰护体存在的时候，主角施放技能可以不被打断",
            "法术伤害属性可以使魔导师的技能更有威力",
            "完成任务后，会得到丰厚的奖励",
            "地下城中的BOSS会随机掉落出不一样的极品装备",
            "与城镇中的特殊NPC对话，才能使地下城中的BOSS再次刷新",
            "灰色叹号代表主角等级继续提升后可以接的任务",
    };

    private int loadProgress;

    public boolean sceneLoaded;
    private boolean letterboxOn;
    private int letterboxHeight;

    public boolean bossBarShown;
    public String bossName;
    public int bossMaxHp;
    public int bossHp;
    /**
     * This is captured per instance at construction, so it equals fontHeight until either is
     * reassigned.
     */
    public int lineHeight = font.getHeight();
    public int bossBarX = 182;
    public int bossBarOffset;
    public boolean minimapShown;

    private byte bannerPhase;
    /**
     * This is the font height plus 10, fixed per instance at construction; a 16-pixel font gives
     * 26.
     */
    private final int bannerHeight = font.getHeight() + 10;
    private int bannerWidth;
    private int bannerOffset;
    private String bannerText;
    private Vector bannerQueue = new Vector(10);
    private Vector messages = new Vector(10);
    private boolean messagesShown;

    private Image[] bgImages;
    private Image coverMenuImage;
    private AnimSet butterflyAnim;
    private AnimSet coverAnim;
    /**
     * This holds two pairs of two ints each.
     */
    private int[][] bgOffsets = new int[][]{{240, 140}, {240, 220}};

    private byte coverIndex;
    private byte settingsCursor;
    private byte blinkTimer;
    private boolean blinkReady;
    private boolean blinkActive;

    private Image filledStarImage;
    private Image emptyStarImage;
    private Image backImage;

    public static MidiPlayer musicPlayer;
    public static String musicName = "/fight2.mid";
    public static byte bgmIndex;
    /**
     * This table has five entries rising by 25 from 0 to 100, so any index into it must stay
     * within 0..4.
     */
    public static final byte[] bgmTable = new byte[]{0, 25, 50, 75, 100};
    private boolean autoRestoreHp;
    private boolean autoRestoreMp;

    // 设置界面
    public static ScrollingText2[] settingTexts = new ScrollingText2[3];
    /**
     * These three strings match the three settingTexts entries one to one. Their order sets which
     * dialog holds which text.
     */
    public static final String[] labels = new String[]{"音量设置", "当主角体力少于{fc=s5,bc=0}25%{default}时，是否自动恢复？",
            "当主角灵力少于{fc=s2,bc=0}25%{default}时，是否自动恢复？"};

    static {
        // The loop runs over labels, but settingTexts has a fixed length of 3. Adding a label
        // without growing that array throws during class initialisation.
        int length = labels.length;
        for (int i = 0; i < length; i++) {
            // The third argument is (fontHeight + 2) << 1, because + binds tighter than <<; with
            // fontHeight 16 it is 36, not 20.
            settingTexts[i] =
                    new ScrollingText2(labels[i], 200, fontHeight + 2 << 1, 2, fontHeight, font);
        }
    }

    private byte menuTab;
    private byte systemMenuIndex;
    private short choiceIndex;
    private byte optionIndex;

    public int detailX = 0;

    public int detailY = 0;
    public int scrollRow;

    public int rowCount;


    public Image menuImage;
    private Image[] digitImages;
    private Image[] arrowImages;


    private Image hunjingImage;
    private Image equipIcons;
    private Image countImage;
    private Image slashImage;
    private Image comboImage;
    private Image statusImage;
    private Image slotImage;
    private Image[] uiImages;
    public Image panelImage;
    public Image[] cornerImages;
    private Image cursorImage;
    private Image scrollThumbImage;
    private Image hotkeyLabelImage;
    private AnimSet menuAnim;

    private boolean replaceMode;
    private String detailText;
    private ScrollingText2 detailPanel;

    private Vector questNames;
    private Vector questTexts;

    private byte hotkeySlot;

    /**
     * There are six entries, all starting at -1. The array is static, so every instance shares and
     * changes the same one.
     */
    public static int[] slotIds = new int[]{-1, -1, -1, -1, -1, -1};

    /**
     * This has two counters, both starting at zero.
     */
    private int[] slotItemCounts = new int[2];

    public Vector timedEffects;

    /** The step by which a shown status icon's timer runs down each update. */
    public static int statusDecay = 1;

    private Vector mapScripts = new Vector(5);
    private int lastTileX;
    private int lastTileY;
    public StatusTable quests;
    private StatusEffect offeredQuest;
    private static final String[] buttonLabels = new String[]{"接受", "拒绝"};
    private ScrollingText2 questText;
    private boolean acceptFocused;
    private Sprite talkTarget;
    private int buttonY = 106;
    private int buttonWidth = 220;
    private int questTextRows = 4;
    public long delayTime;
    public long delayElapsed;
    public boolean killCountOn;

    public int killCount;
    public int killTarget;
    public String killScript;


    public static int ledgeIndex;
    public static int[] ledgeX;
    public static int[] ledgeY;

    public static Sprite jumpSprite;
    public static Sprite laneHint;
    public static int jumpPhase;


    public static int[] laneX;

    public static byte chosenLane;
    public static byte[] ledgeLanes;
    public static boolean falling;

    /**
     * This is a static mutable value shared by every instance, not a per-game setting.
     */
    public static byte triesLeft = 6;
    public static int fallVelocity = 8;
    public static int gravity = 4;
    public static int fallState;

    public ScrollingText2 choicePrompt;
    public Dialog choiceList;
    public int choiceResult;
    public boolean canCancel;

    public ScrollingText2 speechText;
    public String speakerName;
    public Image nameTagImage;
    private Image portraitImage;

    public SpriteDrawer playerView;
    private String mapTitle;
    private int mapTitleWidth;
    private int mapTitleTicks;
    private int idleFrames;
    private int mapTitleOffset;
    private int mapId;
    private byte hotbarOffset;
    public Hero player;

    public Companion allyActor;
    public boolean skillKeysOn;
    /** Set while a hero skill holds every enemy still. */
    public boolean enemiesFrozen;
    public boolean moving;
    public boolean blockInput;
    private boolean fireHeld;
    private boolean talkStarted;
    private int panelX;
    private int panelY;
    private int panelWidth;
    private int panelHeight;
    private int optionWidth;
    private Vector replaceList;
    private Vector forgeList;
    private Vector stoneList;
    private Vector foodList;
    private boolean listFocused;
    private boolean inSubMenu;
    private boolean assigningHotkey;
    private boolean hotbarHidden;
    private String[] optionTexts;

    public byte dialogType;
    private Slot chosenSlot;
    private ConsumableStack chosenStones;
    private int tradeCount;
    private int tradePrice;
    private boolean sellMode;
    private Vector shopStock;
    public static int fadeLeft = 0;
    public static int fadeRight = 0;

    public boolean fadingOut;
    public boolean forging;
    public boolean feeding;

    public byte forgeStep;
    public ConsumableStack chosenStone;

    /** The skill table of each hero, by Hero.heroIndex. */
    public static String[] heroSkillFiles = {"/skill0.tbd"};

    public static String basePath = "/pic/";
    public static String actionRoot = "/action/";

    public static Image damageDigits;
    public static Image healDigits;
    public static Image baojiImage;
    public static AnimSet attackAnim;
    public static AnimSet effectAnim;
    public static AnimSet spriteAnim;
    public static AnimSet freezeAnim;
    public static AnimSet statusIconAnim;

    private AnimSet gameOverAnim;

    private boolean playIntro;
    private int gameOverFrame;
    private int gameOverLastFrame;
    private int gameOverAction;
    private boolean dropsEnabled;
    public boolean inputBlocked;

    public Image logo6Image = null;
    public Image logo7Image = null;
    public Image backdropImage = null;


    public Image[] logoImages;

    /**
     * This is static, so a change made through one instance affects all of them.
     */
    public static int logoDelay = 40;
    public int[] logoSlotX = new int[]{35, 88, 140};

    public int[] logoYOffsets = new int[]{16, 14, 5, 1, -3, -2, 2};

    public int[] logoCodes = new int[] { 18, 15, -2, 0 };

    /**
     * Instance initializers run in textual order, so logoYOffsets and logoCodes must stay declared
     * above this table, or its rows would read null arrays. logoDelay is copied in at
     * construction, so later changes to it do not reach these rows.
     */
    public int[][] logoTable = new int[][] {
            new int[] { 2, logoYOffsets[6], 0, logoYOffsets[6], 1, logoYOffsets[6], 500 },
            new int[] { 2, logoYOffsets[2], 0, logoYOffsets[2], 1, logoYOffsets[2], 700 },
            new int[] { 2, logoYOffsets[1], 0, logoYOffsets[1], 1, logoYOffsets[1], logoDelay },
            new int[] { 2, logoYOffsets[0], 0, logoYOffsets[0], 1, logoYOffsets[0], logoDelay, 2 },
            new int[] { -1, logoCodes[0], -1, logoCodes[0], -1, logoCodes[0], logoDelay },
            new int[] { -1, logoCodes[0], 5, logoCodes[0], -1, logoCodes[0], logoDelay },
            new int[] { -1, logoCodes[0], 5, logoCodes[1], -1, logoCodes[0], logoDelay },
            new int[] { -1, logoCodes[0], 5, logoCodes[2], -1, logoCodes[0], logoDelay },
            new int[] { -1, logoCodes[0], 5, logoCodes[3], -1, logoCodes[0], logoDelay },
            new int[] { -1, logoCodes[0], 5, logoCodes[0], -1, logoCodes[0], logoDelay },
            new int[] { -1, logoCodes[0], 5, logoCodes[1], 5, logoCodes[0], logoDelay, 1 },
            new int[] { -1, logoCodes[0], 5, logoCodes[2], 5, logoCodes[1], logoDelay },
            new int[] { 5, logoCodes[0], 5, logoCodes[3], 5, logoCodes[2], logoDelay },
            new int[] { 5, logoCodes[1], 5, logoCodes[0], 5, logoCodes[3], logoDelay },
            new int[] { 5, logoCodes[2], 5, logoCodes[1], 5, logoCodes[0], logoDelay },
            new int[] { 5, logoCodes[3], 5, logoCodes[2], 5, logoCodes[1], logoDelay },
            new int[] { 5, logoCodes[0], 5, logoCodes[3], 5, logoCodes[2], logoDelay },
            new int[] { 5, logoCodes[1], 5, logoCodes[0], 5, logoCodes[3], logoDelay },
            new int[] { 5, logoCodes[2], 2, logoYOffsets[0], 5, logoCodes[0], logoDelay },
            new int[] { 5, logoCodes[3], 2, logoYOffsets[1], 5, logoCodes[1], logoDelay },
            new int[] { 5, logoCodes[0], 2, logoYOffsets[2], 5, logoCodes[2], logoDelay },
            new int[] { 5, logoCodes[1], 2, logoYOffsets[3], 5, logoCodes[3], logoDelay },
            new int[] { 5, logoCodes[2], 2, logoYOffsets[4], 5, logoCodes[0], logoDelay },
            new int[] { 5, logoCodes[3], 2, logoYOffsets[5], 5, logoCodes[1], logoDelay },
            new int[] { 3, logoYOffsets[0], 2, logoYOffsets[6], 5, logoCodes[2], logoDelay },
            new int[] { 3, logoYOffsets[1], 2, logoYOffsets[6], 5, logoCodes[3], logoDelay },
            new int[] { 3, logoYOffsets[2], 2, logoYOffsets[6], 5, logoCodes[0], logoDelay },
            new int[] { 3, logoYOffsets[3], 2, logoYOffsets[6], 5, logoCodes[1], logoDelay },
            new int[] { 3, logoYOffsets[4], 2, logoYOffsets[6], 5, logoCodes[2], logoDelay },
            new int[] { 3, logoYOffsets[5], 2, logoYOffsets[6], 5, logoCodes[3], logoDelay },
            new int[] { 4, logoYOffsets[0], 2, logoYOffsets[6], 3, logoYOffsets[6], logoDelay },
            new int[] { 4, logoYOffsets[1], 2, logoYOffsets[6], 3, logoYOffsets[6], logoDelay },
            new int[] { 4, logoYOffsets[2], 2, logoYOffsets[6], 3, logoYOffsets[6], logoDelay },
            new int[] { 4, logoYOffsets[6], 2, logoYOffsets[6], 3, logoYOffsets[6], 1000 } };
    public static int logoRow;
    public static int frameDelay = 50;


    /**
     * Each entry is a single bit, from bit 3 down to bit 0, so they can be combined or tested with
     * | and & without overlap.
     */
    private static final int[] sideWeights = new int[]{8, 4, 2, 1};

    // 四个方向，每个方向两侧各四个相对偏移
    public static final int[][][][] directionOffsets = new int[][][][]{
            {{{-1, 0}, {-1, -1}, {-2, 0}, {-2, -1}}, {{1, 0}, {1, -1}, {2, 0}, {2, -1}}},
            {{{-1, 0}, {-1, 1}, {-2, 0}, {-2, 1}}, {{1, 0}, {1, 1}, {2, 0}, {2, 1}}},
            {{{0, -1}, {-1, -1}, {0, -2}, {-1, -2}}, {{0, 1}, {-1, 1}, {0, 2}, {-1, 2}}},
            {{{0, -1}, {1, -1}, {0, -2}, {1, -2}}, {{0, 1}, {1, 1}, {0, 2}, {1, 2}}}
    };

    public Vector forgeIndices;

    public Image[] flowerImages;
    public byte[] particleTypes;
    public int[] particleX;
    public int[] particleY;
    public byte[] particleDx;
    public byte[] particleDy;
    public int[] particleAge;
    public byte[] particleFrameTicks;

    private int endingScroll;

    public static String centerMessage = null;

    public int[][] attackBoxOffsets = new int[][] {
            new int[] { -28, -55 },
            new int[] { -41, -35 },
            new int[] { -28, 0 },
            new int[] { 6, -35 } };

    public int[][] attackBoxSizes = new int[][] {
            new int[] { 64, 48 },
            new int[] { 47, 60 },
            new int[] { 64, 48 },
            new int[] { 50, 64 } };

    public int boardWidth = 240;

    public int messageBarHeight = fontHeight + 6;

    public int[] messageBarPixels;


	public GameConfig() {
		int[] spareOffsets = { 16, 12, 2, -8, -12 };
		setFullScreenMode(true);
		canvas = this;
		FontCache.setBounds(0, 0, boardWidth, 320);
		initPanelBounds();
		ensureMessageBar();

		loadLogoImages();

		screenState = 0;
	}

	private void initPanelBounds() {
		panelWidth = 176;
		panelHeight = 204;
		// Centres the panel on a 240x320 screen: (240 - 176) >> 1 = 32 and (320 - 204) >> 1 = 58.
		panelX = (240 - panelWidth) >> 1;
		panelY = (320 - panelHeight) >> 1;
	}

	private void loadLogoImages() {
		titleImage = DrawUtil.loadImage("/logo/biaoti.p");
		imgFrame = DrawUtil.loadImage("/logo/last.p");
		soundAskImage = DrawUtil.loadImage("/logo/soundask.p");
		buttonImage = DrawUtil.loadImage("/logo/logo13.p");
		backdropImage = DrawUtil.loadImage("/logo/bg.p");
		logoImages = new Image[6];
		for (int index = 0; index < 6; index++) {
			logoImages[index] = DrawUtil.loadImage(new StringBuffer().append("/logo/logo").append(index).append(".p").toString());
		}
		logo6Image = DrawUtil.loadImage("/logo/logo6.p");
		logo7Image = DrawUtil.loadImage("/logo/logo7.p");
	}

	/**
	 * Must run between loadLogoImages and releaseLogoImages, because release nulls logoImages
	 * and the images drawn here.
	 */
	private void drawLogo(Graphics graphics, int width, int height) {
		graphics.setColor(0);
		graphics.fillRect(0, 0, width, height);
		graphics.drawImage(backdropImage, (width - 176) >> 1, (height - 208) >> 1, 0);
		// 三个位置依次按当前布局行绘制 logo 部件
		for (int slot = 0; slot < 3; slot++) {
			// Each row holds (kind, value) pairs for three slots. Kind -1 skips the slot, and only
			// the first six entries are read here. logoRow must stay within 0..33, the 34 rows.
			if (logoTable[logoRow][slot * 2] != -1) {
				int slotX = logoSlotX[slot];
				// Kinds 3 and 4 still pick logoImages[3] or [4] below, but they take the x of
				// slot 0 (35) or slot 2 (140) instead of their own slot.
				if (logoTable[logoRow][slot * 2] == 3) {
					slotX = logoSlotX[0];
				} else if (logoTable[logoRow][slot * 2] == 4) {
					slotX = logoSlotX[2];
				}
				if (logoTable[logoRow][slot * 2] == 5) {
					// The x nudge for the special images is 0 for slot 0 and -1 for slots 1 and 2.
					int[] offsets = new int[3];
					offsets[1] = -1;
					offsets[2] = -1;
					// For kind 5 the value selects the image. logoCodes[0] (18) draws
					// logo6Image, [1] (15) draws logoImages[5], and [2] (-2) draws logo7Image.
					// Value 0 matches none of these branches, so nothing is drawn.
					if (logoTable[logoRow][slot * 2 + 1] == logoCodes[0]) {
						// Subtraction binds tighter than shift, so width - 176 >> 1 is (width -
						// 176) >> 1, which centres the 176x208 backdrop.
						graphics.drawImage(logo6Image, (width - 176 >> 1) + slotX + offsets[slot], (height - 208 >> 1) + 73,
								Graphics.TOP | Graphics.HCENTER);
					} else if (logoTable[logoRow][slot * 2 + 1] == logoCodes[1]) {
						graphics.drawImage(logoImages[logoTable[logoRow][slot * 2]], (width - 176 >> 1) + slotX, (height - 208 >> 1) + 100,
								Graphics.VCENTER | Graphics.HCENTER);
					} else if (logoTable[logoRow][slot * 2 + 1] == logoCodes[2]) {
						graphics.drawImage(logo7Image, (width - 176 >> 1) + slotX + offsets[slot], (height - 208 >> 1) + 72,
								Graphics.TOP | Graphics.HCENTER);
					}
				} else {
					// The kind doubles as the index into logoImages, which has six entries, so
					// kinds are limited to 0..5. The value is a y offset from a baseline 100
					// pixels below the backdrop top.
					graphics.drawImage(logoImages[logoTable[logoRow][slot * 2]], (width - 176 >> 1) + slotX,
							(height - 208 >> 1) + logoTable[logoRow][slot * 2 + 1] + 100, Graphics.VCENTER | Graphics.HCENTER);
				}
			}
		}
	}

	/**
	 * imgFrame and buttonImage are kept, and frameTick restarts at 0 for the next screen.
	 */
	private void releaseLogoImages() {
		titleImage = null;
		soundAskImage = null;
		frameTick = 0;
		backdropImage = null;
		logoImages = null;
		logo6Image = null;
		logo7Image = null;
	}

	/**
	 * Record 1 holds a byte followed by two booleans, in the order saveSettings writes them. With
	 * an empty store only bgmIndex gets a default (2), and autoRestoreHp and autoRestoreMp keep their
	 * current values. Any failure is logged, and whatever fields were read before it stay set.
	 */
	private void loadSettings() {
		RecordStore store = null;
		try {
			if ((store = RecordStore.openRecordStore("GameSet", true)).getNumRecords() > 0) {
				DataInputStream input;
				byte[] record = store.getRecord(1);
				ByteArrayInputStream bytesIn = new ByteArrayInputStream(record);
				bgmIndex = (input = new DataInputStream(bytesIn)).readByte();
				autoRestoreHp = input.readBoolean();
				autoRestoreMp = input.readBoolean();
			} else {
				bgmIndex = 2;
			}
		} catch (Exception e) {
			DrawUtil.logError(e);
		} finally {
			closeStore(store);
		}
	}

	private void saveSettings() {
		try {
			RecordStore store = RecordStore.openRecordStore("GameSet", true);
			ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
			DataOutputStream output;
			(output = new DataOutputStream(bytesOut)).writeByte(bgmIndex);
			output.writeBoolean(autoRestoreHp);
			output.writeBoolean(autoRestoreMp);
			byte[] bytes = bytesOut.toByteArray();
			// Keeps the store to a single record. The first addRecord in a new store receives
			// record ID 1, which is the ID read back and overwritten.
			if (store.getNumRecords() > 0) {
				store.setRecord(1, bytes, 0, bytes.length);
			} else {
				store.addRecord(bytes, 0, bytes.length);
			}
			store.closeRecordStore();
			bytesOut.close();
			output.close();
		} catch (Exception e) {
			DrawUtil.logError(e);
		}
	}

	/**
	 * releaseIntro walks all five sprites entries, so every slot filled here must be non-null
	 * before it runs.
	 */
	private void loadIntro() {
		lastFrames = new byte[2];
		currentFrames = new byte[2];
		introSprites = new AnimSet[5];
		Image[] bgFrames;
		(bgFrames = new Image[1])[0] = DrawUtil.loadImage(new StringBuffer().append(actionRoot).append("bg_1.p").toString());
		introSprites[0] = AnimSet.load(new StringBuffer().append(actionRoot).append("bg.n").toString(), bgFrames);
		Image[] zwjFrames;
		(zwjFrames = new Image[2])[0] = DrawUtil.loadImage(new StringBuffer().append(actionRoot).append("zwj_cg.p").toString());
		zwjFrames[1] = DrawUtil.loadImage(new StringBuffer().append(actionRoot).append("zwj_sc.p").toString());
		introSprites[1] = AnimSet.load(new StringBuffer().append(actionRoot).append("zwj_cg.n").toString(), zwjFrames);
		Image[] mjstFrames;
		(mjstFrames = new Image[1])[0] = DrawUtil.loadImage(new StringBuffer().append(actionRoot).append("m_mjst.p").toString());
		introSprites[2] = AnimSet.load(new StringBuffer().append(actionRoot).append("m_mjst.n").toString(), mjstFrames);
		Image[] huolongFrames;
		(huolongFrames = new Image[1])[0] = DrawUtil.loadImage(new StringBuffer().append(actionRoot).append("m_huolong.p").toString());
		introSprites[3] = AnimSet.load(new StringBuffer().append(actionRoot).append("m_huolong.n").toString(), huolongFrames);
		Image[] huoyuFrames;
		(huoyuFrames = new Image[1])[0] = DrawUtil.loadImage(new StringBuffer().append(actionRoot).append("m_huoyu.p").toString());
		introSprites[4] = AnimSet.load(new StringBuffer().append(actionRoot).append("m_huoyu.n").toString(), huoyuFrames);
		bgImage = DrawUtil.loadImage(new StringBuffer().append(basePath).append("bg_0.p").toString());
		storyText = new ScrollingText2("    \u6b66\u6797\u81f3\u5c0a\uff0c\u5b9d\u5200\u5c60\u9f99\uff01\u501a\u5929\u4e0d\u51fa\uff0c\u8c01\u4e0e\u4e89\u950b\uff01\n    \u8fd9\u5341\u516d\u4e2a\u5b57\u4e2d\u57cb\u85cf\u7740\u5929\u4e0b\u95f4\u6700\u5927\u7684\u79d8\u5bc6\u3002\u76f8\u4f20\uff0c\u8c01\u80fd\u540c\u65f6\u62e5\u6709\u501a\u5929\u5251\u4e0e\u5c60\u9f99\u5200\u8fd9\u4e24\u628a\u795e\u5175\uff0c\u8c01\uff0c\u5c31\u80fd\u62e5\u6709\u6574\u4e2a\u5929\u4e0b\uff01\uff01\u4e00\u767e\u5e74\u95f4\uff0c\u501a\u5929\u5251\u4e0e\u5c60\u9f99\u5200\u8f97\u8f6c\u65e0\u6570\u4eba\u7684\u624b\u4e2d\uff0c\u6c5f\u6e56\u4e2d\uff0c\u8840\u6d41\u4e07\u91cc\uff01\u4f46\u8c01\u90fd\u6ca1\u80fd\u540c\u65f6\u62e5\u6709\u8fd9\u4e24\u628a\u795e\u5175\uff0c\u89e3\u5f00\u8fd9\u5341\u516d\u4e2a\u5b57\u7684\u79d8\u5bc6\u3002\u4f46\u5c31\u5728\u4eca\u5929\uff0c\u8fd9\u4e24\u628a\u5200\u5251\u88ab\u540c\u65f6\u63e1\u5728\u4e86\u4e00\u4e2a\u4eba\u624b\u4e2d...",
				220, ((320 - bgImage.getHeight()) * 3 >> 2) - 20, fontHeight / 10, 260, font);
		bottomBar = DrawUtil.loadImage(new StringBuffer().append(basePath).append("ui_14.p").toString());
		screenState = 12;
	}

	/**
	 * Only valid after loadIntro, since it dereferences every sprites entry.
	 */
	private void releaseIntro() {
		bgImage = null;
		for (int index = 0; index < 5; index++) {
			introSprites[index].images = null;
			introSprites[index] = null;
		}
		lastFrames = null;
		currentFrames = null;
		bottomBar = null;
		introStep = 0;
		curtainGap = 0;
	}

	/**
	 * Restarts playback only when the track actually changes, or when no player exists yet.
	 */
	private void playLogoMusic() {
		if (musicPlayer == null) {
			musicName = "/logosound.mid";
			playMusic();
			return;
		}
		if (!musicName.equals("/logosound.mid")) {
			musicName = "/logosound.mid";
			playMusic();
		}
	}

	/**
	 * Music switches to the fight track under the same rule as playLogoMusic.
	 */
	private void loadCover() {
		if (musicPlayer == null) {
			musicName = "/fight2.mid";
			playMusic();
		} else if (!musicName.equals("/fight2.mid")) {
			musicName = "/fight2.mid";
			playMusic();
		}
		bgImages = new Image[1];
		for (int index = 0; index < bgImages.length; index++) {
			bgImages[index] = DrawUtil.loadImage(new StringBuffer().append(basePath).append("cover_").append(index).append(".p").toString());
		}
		coverMenuImage = DrawUtil.loadImage(new StringBuffer().append(basePath).append("option.p").toString());
		Image[] hudieFrames;
		(hudieFrames = new Image[1])[0] = DrawUtil.loadImage(new StringBuffer().append(actionRoot).append("mainhudie.p").toString());
		butterflyAnim = AnimSet.load(new StringBuffer().append(actionRoot).append("m_hudie.n").toString(), hudieFrames);
		Image[] bg2Frames;
		(bg2Frames = new Image[1])[0] = DrawUtil.loadImage(new StringBuffer().append(actionRoot).append("bg_2.p").toString());
		coverAnim = AnimSet.load(new StringBuffer().append(actionRoot).append("bg_2.n").toString(), bg2Frames);
		// The null-guarded images here are loaded once and kept, because releaseCover does not
		// clear them.
		if (panelImage == null) {
			panelImage = DrawUtil.loadImage(new StringBuffer().append(basePath).append("ui_9.p").toString());
		}
		if (backImage == null) {
			backImage = DrawUtil.loadImage(new StringBuffer().append(basePath).append("back.p").toString());
		}
		if (filledStarImage == null) {
			filledStarImage = DrawUtil.loadImage(new StringBuffer().append(basePath).append("menu_music.p").toString());
			emptyStarImage = DrawUtil.loadImage(new StringBuffer().append(basePath).append("menu_music_bg.p").toString());
		}
		if (arrowImages == null) {
			arrowImages = new Image[2];
			for (int index = 0; index < 2; index++) {
				arrowImages[index] = DrawUtil.loadImage(new StringBuffer().append(basePath).append("arrow_").append(index).append(".p").toString());
			}
		}
		if (defaultPortrait == null) {
			defaultPortrait = DrawUtil.loadImage(new StringBuffer().append(basePath).append("zwj.p").toString());
		}
		loadFlowerImages();
		coverIndex = 0;
		screenState = 10;
	}

	private void releaseCover() {
		bgImages = null;
		coverMenuImage = null;
		if (coverAnim != null) {
			coverAnim.images = null;
			coverAnim = null;
		}
		blinkTimer = 0;
		if (butterflyAnim != null) {
			butterflyAnim.images = null;
			butterflyAnim = null;
		}
		blinkActive = false;
		flowerImages = null;
		particleTypes = null;
		particleX = null;
		particleY = null;
		particleDx = null;
		particleDy = null;
		particleAge = null;
		particleFrameTicks = null;
	}

	/**
	 * Null-guarded sets load once. cursorImage and scrollThumbImage load on every call, because releaseGame
	 * nulls them.
	 */
	private void loadGameUi() {
		if (digitImages == null) {
			digitImages = new Image[3];
			digitImages[0] = DrawUtil.loadImage(new StringBuffer().append(basePath).append("ui_1.p").toString());
			digitImages[1] = DrawUtil.loadImage(new StringBuffer().append(basePath).append("lianji.p").toString());
		}
		if (uiImages == null) {
			uiImages = new Image[5];
			uiImages[0] = DrawUtil.loadImage(new StringBuffer().append(basePath).append("ui_2.p").toString());
			uiImages[1] = DrawUtil.loadImage(new StringBuffer().append(basePath).append("ui_4.p").toString());
			uiImages[2] = DrawUtil.loadImage(new StringBuffer().append(basePath).append("ui_6.p").toString());
			uiImages[3] = DrawUtil.loadImage(new StringBuffer().append(basePath).append("ui_7.p").toString());
			uiImages[4] = DrawUtil.loadImage(new StringBuffer().append(basePath).append("ui_10.p").toString());
		}
		if (countImage == null) {
			countImage = DrawUtil.loadImage(new StringBuffer().append(basePath).append("ui_5.p").toString());
		}
		if (slashImage == null) {
			slashImage = DrawUtil.loadImage(new StringBuffer().append(basePath).append("menu_nu_2.p").toString());
		}
		if (equipIcons == null) {
			equipIcons = DrawUtil.loadImage(new StringBuffer().append(basePath).append("zhuangbei.p").toString());
		}
		if (hunjingImage == null) {
			hunjingImage = DrawUtil.loadImage(new StringBuffer().append(basePath).append("hunjing.p").toString());
		}
		if (hotkeyLabelImage == null) {
			hotkeyLabelImage = DrawUtil.loadImage(new StringBuffer().append(basePath).append("ui_3.p").toString());
		}
		if (statusIconAnim == null) {
			Image[] iconFrames;
			(iconFrames = new Image[1])[0] = DrawUtil.loadImage(new StringBuffer().append(actionRoot).append("icon_bq.p").toString());
			statusIconAnim = AnimSet.load(new StringBuffer().append(actionRoot).append("icon_bq.n").toString(), iconFrames);
		}
		cursorImage = DrawUtil.loadImage(new StringBuffer().append(basePath).append("ui_8.p").toString());
		scrollThumbImage = DrawUtil.loadImage(new StringBuffer().append(basePath).append("ui_11.p").toString());
		if (cornerImages == null) {
			cornerImages = new Image[3];
			for (int index = 0; index < 3; index++) {
				cornerImages[index] = DrawUtil.loadImage(new StringBuffer().append(basePath).append("skilleffect")
						.append(index).append(".p").toString());
			}
		}
		nameTagImage = DrawUtil.loadImage(new StringBuffer().append(basePath).append("ui_13.p").toString());
	}

	/**
	 * Requires player and map to be non-null, since both are dereferenced before any check. The
	 * Fonts cache is cleared last.
	 */
	private void releaseGame() {
		player.bgImage = null;
		player.itemFrameBuffers = null;
		player.skillFrameBuffers = null;
		equipIcons = null;
		cursorImage = null;
		scrollThumbImage = null;
		countImage = null;
		slashImage = null;
		digitImages = null;
		if (spriteAnim != null) {
			spriteAnim.images = null;
			spriteAnim = null;
		}
		if (freezeAnim != null) {
			freezeAnim.images = null;
			freezeAnim = null;
		}
		if (statusIconAnim != null) {
			statusIconAnim.images = null;
			statusIconAnim = null;
		}
		mapScripts.removeAllElements();
		visibleSprites.removeAllElements();
		enemyVec.removeAllElements();
		wanderers.removeAllElements();
		bulletVec.removeAllElements();
		unitEffects.removeAllElements();
		map.release();
		map = null;
		damageDigits = null;
		healDigits = null;
		baojiImage = null;
		comboImage = null;
		if (attackAnim != null) {
			attackAnim.images = null;
			attackAnim = null;
		}
		if (effectAnim != null) {
			effectAnim.images = null;
			effectAnim = null;
		}
		if (spriteAnim != null) {
			spriteAnim.images = null;
			spriteAnim = null;
		}
		if (freezeAnim != null) {
			freezeAnim.images = null;
			freezeAnim = null;
		}
		if (gameOverAnim != null) {
			gameOverAnim.images = null;
			gameOverAnim = null;
		}
		for (int index = 0; index < actors.size(); index++) {
			Sprite sprite;
			if ((sprite = (Sprite) actors.elementAt(index)) != null) {
				sprite.releaseSprites();
			}
		}
		actors.removeAllElements();
		FontCache.cache.clear();
	}

	/**
	 * Loads through FontCache.loadImage, which goes into FontCache.cache, unlike the ImageLoader calls
	 * elsewhere.
	 */
	private void loadMenuAnim() {
		if (menuAnim == null) {
			Image[] menuFrames;
			(menuFrames = new Image[1])[0] = FontCache.loadImage(new StringBuffer().append(actionRoot).append("ui_menu.p").toString());
			menuAnim = AnimSet.load(new StringBuffer().append(actionRoot).append("ui_menu.n").toString(), menuFrames);
		}
	}

	private void releaseMenuAnim() {
		if (menuAnim != null) {
			menuAnim.images = null;
			// The cache key must be built exactly as the path in loadMenuAnim, or the cached image
			// stays in memory.
			FontCache.cache.remove(new StringBuffer().append(actionRoot).append("ui_menu.p").toString());
			menuAnim = null;
		}
	}


    private void loadMenuUi() {
        loadMenuAnim();
        cursorImage = DrawUtil.loadImage(basePath + "ui_8.p");
        scrollThumbImage = DrawUtil.loadImage(basePath + "ui_11.p");
    }

    private void closeMenu() {
        screenState = 30; //返回游戏；
        // Returns to the map (state 30) and drops the two cursor images that loadMenuUi loaded.
        releaseMenuAnim();
        cursorImage = null;
        scrollThumbImage = null;
    }

    /**
     * Clears all menu sub-modes before leaving, so the next menu opens in its default state.
     */
    private void resetMenu() {
        listFocused = false;
        inSubMenu = false;
        feeding = false;
        assigningHotkey = false;
        closeMenu();
    }

    private void openGameMenu() {
        loadMenuUi();
        menuTab = 0;
        choiceIndex = 0;
        // The UI images are loaded before the item detail is built. State 80 is set last.
        showEquipDetail();
        screenState = 80;
    }

    private void openSystemMenu() {
        menuImage = DrawUtil.loadImage(basePath + "ui_12.p");
        systemMenuIndex = 0;
        screenState = 81; //标题
    }

    /**
     * bgmIndex 0 means no music. bgmIndex also indexes bgmTable for the volume, so it must stay
     * below that table's length. Any player already running is released before the new one is
     * created.
     */
    private static void playMusic() {
        if (bgmIndex > 0) {
            if (musicPlayer != null) {
                musicPlayer.release();
                musicPlayer = null;
            }
            musicPlayer = new MidiPlayer(musicName, -1);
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
            // While the canvas is hidden, this pass does no update and no paint. It waits a frame,
            // so that the thread reads the display's state afresh instead of spinning on it.
            if (!isShown()) {
                try {
                    Thread.sleep(frameDelay);
                } catch (InterruptedException e) {
                }
                continue;
            }
            // Mode 3 is turned into 0 on the same pass, so a pending script name is picked up at
            // once.
            if (mode == 3) {
                mode = 0;
            }
            if (mode == 0 && pendingScript != null) {
                System.out.println("Run Script: " + pendingScript);
                if (scriptEngine == null) {
                    scriptEngine = new ScriptEngine(canvas);
                }
                // pendingScript is cleared before the script runs, so a script that sets pendingScript again
                // schedules another run on a later pass. runningScript keeps the name of the script
                // that is running.
                runningScript = pendingScript;
                pendingScript = null;
                scriptEngine.runScript("/script/"
                        + runningScript);
            } else {
                try {
                    t = System.currentTimeMillis();
                    handleKeyPress();
                    handleKeyRelease();
                    DrawUtil.tick();
                    updateState();
                    repaint();
                    serviceRepaints();
                } catch (Throwable error) {
                    error.printStackTrace();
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
        loadUnits("/npc.tbd");
        loadEnemies("/enemy.tbd");
        loadEquipment("/equip.tbd");
        loadItems("/item.tbd");
        loadPets("/pet.tbd");
        loadStones("/spriteStone.tbd");
        loadTasks("/task.tbd");
        loadData();
        releaseCover();
        loadGameUi();
        loadSlotList("yitian_recordTitle");
    }

    private void loadData() {
        skillKeysOn = false;
        blockInput = false;
        bossBarShown = false;
        dropsEnabled = true;
        timedEffects = new Vector();
        shopStock = new Vector(20);
        questNames = new Vector();
        questTexts = new Vector();
        // One Slot with a count of 1 is added for each itemInfo. itemInfos must already be filled
        // when this runs.
        for (int index = 0; index < itemInfos.length; ++index) {
            shopStock.addElement(new Slot(itemInfos[index], 1));
        }
        allyActor = null;
    }

    /**
     * 创建主角
     * @param id 角色编号
     */
    private void createHero(int id) {
        player = null;
        // Stats are recalculated before the starting equipment, equipKeys[0], is put in slot 0.
        player = new Hero(id);
        player.recalcStats();
        player.equip((byte) 0, new Equipment(equipKeys[0]));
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
        actors.addElement(allyActor);
    }

    /**
     * 移除召唤兽
     */
    private void removeSummon() {
        actors.removeElement(allyActor);
        allyActor = null;
    }

    /**
     * 读取关卡的缩略图数据
     */
    private void loadMinimap(String fileName) {
        InputStream stream = null;
        DataInputStream dataStream = null;
        try {
            byte[] array = GzipInflater.inflate(DrawUtil.readAll(stream =
                    this.getClass().getResourceAsStream("/stage/" + fileName)));
            ByteArrayInputStream byteStream = new ByteArrayInputStream(array);
            dataStream = new DataInputStream(byteStream);
            this.minimapHeight = dataStream.readInt();//取得缩略图的尺寸
            this.minimapWidth = dataStream.readInt();
            // The pixel count comes from the two ints just read. A file with width 0 or height 0
            // gives an empty array, and no pixels are read.
            this.minimapPixels = new int[this.minimapHeight * this.minimapWidth];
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
    public final void queueBanner(String text) {
        if (bannerText == null) {
            startBanner(text);
        } else if (!bannerText.equals(text)) {
            bannerQueue.addElement(text);
        }
    }

    /**开始播放公告*/
    private void startBanner(String text) {
        bannerPhase = 1;
        bannerWidth = 0;
        bannerOffset = 0;
        bannerText = new String(text);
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
            settingTexts[this.settingsCursor].animate();
            break;
        case 7:
            try {
                // This sleep blocks the game thread for the delay held in column 6 of the current
                // row. Each row is shown for one update.
                Thread.sleep(logoTable[logoRow][6]);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
            ++logoRow;
            // logoRow is static and is not reset here. After the last row, music is released and
            // the menu assets are loaded.
            if (logoRow >= logoTable.length) {
                if (musicPlayer != null) {
                    musicPlayer.release();
                    musicPlayer = null;
                }
                loadCover();
                releaseLogoImages();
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
            // Each step plays one sprite segment. currentFrames[n] is the current frame and lastFrames[n]
            // is the last frame index, frameCount - 1, stored as a byte, so segments longer than
            // 128 frames wrap.
            switch (this.introStep) {
            case 0:
                // The panel opens 2 pixels per frame until it reaches half of bgImage's height.
                // Step 8 closes it the same way.
                if (this.curtainGap <= (this.bgImage.getHeight() >> 1) - 2) {
                    this.curtainGap += 2;
                } else {
                    this.curtainGap = this.bgImage.getHeight() >> 1;
                    this.introStep = 1;
                    this.currentFrames[0] = 0;
                    this.lastFrames[0] = (byte) (this.introSprites[0].actions[this.introStep].size - 1);
                }
                break;
            case 1:
                if (this.currentFrames[0] < this.lastFrames[0]) {
                    ++this.currentFrames[0];
                } else {
                    ++this.introStep;
                    this.currentFrames[0] = 0;
                    this.lastFrames[0] = (byte) (this.introSprites[0].actions[this.introStep].size - 1);
                }
                break;
            case 2:
                if (this.currentFrames[0] < this.lastFrames[0]) {
                    ++this.currentFrames[0];
                } else {
                    ++this.introStep;
                    this.currentFrames[0] = 0;
                    this.lastFrames[0] = (byte) (this.introSprites[2].actions[0].size - 1);
                }
                break;
            case 3:
                if (this.currentFrames[0] < this.lastFrames[0]) {
                    ++this.currentFrames[0];
                } else {
                    ++this.introStep;
                    this.currentFrames[0] = 0;
                    this.lastFrames[0] = (byte) (this.introSprites[0].actions[3].size - 1);
                    this.currentFrames[1] = 0;
                    this.lastFrames[1] = (byte) (this.introSprites[1].actions[0].size - 1);
                }
                break;
            case 4:
                // Sprite 1's segment plays out before sprite 0 advances. The step moves on only
                // when both counters sit at their last frame.
                if (this.currentFrames[1] < this.lastFrames[1]) {
                    ++this.currentFrames[1];
                } else if (this.currentFrames[0] < this.lastFrames[0]) {
                    ++this.currentFrames[0];
                }

                if (this.currentFrames[0] == this.lastFrames[0]
                        && this.currentFrames[1] == this.lastFrames[1]) {
                    ++this.introStep;
                    this.currentFrames[0] = 0;
                    this.lastFrames[0] = (byte) (this.introSprites[3].actions[0].size - 1);
                    this.currentFrames[1] = 0;
                    this.lastFrames[1] = (byte) (this.introSprites[1].actions[1].size - 1);
                }
                break;
            case 5:
                if (this.currentFrames[0] < this.lastFrames[0]) {
                    ++this.currentFrames[0];
                } else {
                    ++this.introStep;
                    this.currentFrames[0] = 0;
                    this.lastFrames[0] = (byte) (this.introSprites[4].actions[0].size - 1);
                }
                break;
            case 6:
                if (this.currentFrames[0] < this.lastFrames[0]) {
                    ++this.currentFrames[0];
                } else {
                    ++this.introStep;
                    this.currentFrames[0] = 0;
                    this.lastFrames[0] = (byte) (this.introSprites[4].actions[1].size - 1);
                }
                break;
            case 7:
                // Loops this segment until storyText finishes, so the scene waits on the text, not
                // on the animation.
                if (this.currentFrames[0] < this.lastFrames[0]) {
                    ++this.currentFrames[0];
                } else {
                    this.currentFrames[0] = 0;
                }

                if (this.storyText.atEnd) {
                    ++this.introStep;
                    this.currentFrames[0] = 0;
                    this.lastFrames[0] = 0;
                }
                break;
            case 8:
                if (this.curtainGap >= 2) {
                    this.curtainGap -= 2;
                } else {
                    this.curtainGap = 0;
                    releaseIntro();
                    this.screenState = 21;
                }
                break;
            default:
                break;
            }

            // storyText and bgImage must be non-null for the whole of state 12.
            if (!this.storyText.atEnd) {
                this.storyText.animate();
            }
            break;
        case 20:
            // The script engine advances only in mode 2 and only before the battle is won.
            if (!sceneLoaded && mode == 2) {
                scriptEngine.resume();
            }

            if (this.activePopup != null) {
                this.activePopup.animate();
                // The popup stays for at least 20 frames. After that it closes only once sceneLoaded
                // is set.
                if (this.loadProgress < 20) {
                    ++this.loadProgress;
                } else if (sceneLoaded) {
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

                    // When playIntro is set, sound and vibration are switched on and the story scene
                    // (state 12) plays before the map. Otherwise play goes straight to state 21.
                    if (playIntro) {
                        autoRestoreHp = true;
                        autoRestoreMp = true;
                        loadIntro();
                        this.screenState = 12;
                        playIntro = false;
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
            if (this.choicePrompt != null) {
                this.choicePrompt.animate();
            }
            break;
        case 30:
            updateField();
            updateMovement();
            updateWanderers();
            break;
        case 40:
            updateCameraPan();
            collectActors();
            updateWanderers();
            break;
        case 50:
            collectActors();
            updateActors();
            updateWanderers();
            break;
        case 51:
            if (this.detailPanel != null) {
                this.detailPanel.animate();
            }
            break;
        case 60:
            updateActors();
            if (this.delayTime > 0L) {
                // Counts down twice frameDelay per frame. With frameDelay 50, a delayTime of 1000
                // runs out after 10 frames.
                this.delayTime -= frameDelay << 1;
            } else {
                this.screenState = this.previousState;

                if (scriptEngine != null) {
                    scriptEngine.resume();
                }

                FontCache.clearKeys();
            }
            break;
        case 70:
            if (this.activePopup != null) {
                this.activePopup.animate();
            }
            // A delayTime of 0 means no timeout, and the popup stays until closed elsewhere.
            // Otherwise delayElapsed builds up by 2 × frameDelay per frame until it reaches delayTime.
            if (this.delayTime > 0L) {
                this.delayElapsed += frameDelay << 1;
                if (this.delayElapsed >= this.delayTime) {
                    this.activePopup = null;
                    this.delayTime = 0L;
                    this.screenState = this.previousState;
                    if (scriptEngine != null) {
                        scriptEngine.resume();
                    }
                }
            }
            break;
        case 80:
            if ((this.listFocused || this.replaceMode || this.menuTab == 1) && this.detailPanel != null) {
                this.detailPanel.animate();
            }
            break;
        case 90:
            updateWait();
            break;
        case 100:
            updateScriptedMoves();
            break;
        case 126:
            // Counts gameOverFrame up to gameOverLastFrame once. Setting gameOverAction to 1 stops any further counting.
            if (fadingOut && this.gameOverAction == 0) {
                if (this.gameOverFrame < this.gameOverLastFrame) {
                    ++this.gameOverFrame;
                    break;
                }
                this.gameOverAction = 1;
                this.gameOverFrame = 0;
            }
            break;
        case 127:
            // Scrolls 1 pixel per frame until the offset reaches -(320 - image height). A
            // 200-pixel-high image stops at -120, and then the in-game assets are dropped and the
            // title scene (state 10) starts.
            if (this.endingScroll > -(320 - this.bgImage.getHeight())) {
                --this.endingScroll;
            } else {
                this.bgImage = null;
                this.storyText = null;
                releaseGame();
                loadCover();
                this.screenState = 10;
            }
            break;
        default:
            break;
        }

        updateBanner();
        updateMapTitle();
        updateMessages();
    }

    /**
     * 播放公告
     */
    private void updateMessages() {
        int i = 0;
        while (i < messages.size()) {
            ScrollingText2 message;
            message = (ScrollingText2) messages.elementAt(i);

            // 前一条公告移出足够距离后，后一条开始滚动
            if (i != 0
                    && ((ScrollingText2) messages.elementAt(i - 1)).tickerX
                            + ((ScrollingText2) messages.elementAt(i - 1)).contentWidth
                            + 10 < 240) {
                (((ScrollingText2) messages.elementAt(i))).tickerMoving = true;
            }
            // Moving messages scroll 8 pixels left per frame.
            if (message.tickerMoving) {
                (((ScrollingText2) messages.elementAt(i))).tickerX -= 8;
            }
            i++;
        }
        // The whole list is cleared only when the last message is fully off the left edge, that is
        // when its x plus its width is at most 0.
        if (!messages.isEmpty()
                && ((ScrollingText2) messages.elementAt(messages.size() - 1)).tickerX
                        + ((ScrollingText2) messages.elementAt(messages.size() - 1)).contentWidth <= 0) {
            messagesShown = false; //当前播放完毕
            messages.removeAllElements();
        }
    }

    private void updateMapTitle() {
        // After 20 frames, mapTitleOffset rises by 2 per frame, capped at 2. mapTitleTicks is never
        // reset in this method.
        if (mapTitleTicks < 20) {
            mapTitleTicks++;
        } else {
            mapTitleOffset += 2;
            if (mapTitleOffset > 2) {
                mapTitleOffset = 2;
            }
        }
        if (moving) {
            idleFrames = 0;
            return;
        }
        // After 10 frames without moving, each frame also takes 10 off mapTitleOffset, so the net
        // change is -8 per frame down to -mapTitleWidth - 3.
        idleFrames++;
        if (idleFrames > 10) {
            idleFrames = 10;
            mapTitleOffset -= 10;
            if (mapTitleOffset < -mapTitleWidth - 3) {
                mapTitleOffset = -mapTitleWidth - 3;
            }
        }
    }

    /**地图界面的每帧更新*/
    private void updateField() {
        if (Unit.debugMode) {
            player.attackPower2 = 9999;
        }

        if (bossBarShown) { //进度条
            // The progress bar slides in from offset 56 at 4 pixels per frame and is fully in
            // after 14 frames.
            bossBarOffset -= 4;
            if (bossBarOffset <= 0) {
                bossBarOffset = 0;
            }
        }

        updatePlayer();
        collectActors();
        autoUsePotions();
        updateItemTimers();
    }

    /**
     * 更新单位，并按类型收集摄像机视区内的单位
     */
    private void collectActors() {
        // The per-type lists are rebuilt from scratch every frame and hold only units inside the
        // 240×320 view.
        visibleSprites.removeAllElements();
        enemyVec.removeAllElements();
        wanderers.removeAllElements();
        triggerProps.removeAllElements();
        overheadProps.removeAllElements();
        bulletVec.removeAllElements();

        int i = 0;
        while (i < actors.size()) {
            Sprite m;
            if ((m = (Sprite) actors.elementAt(i)) == null) {
                i++;
                continue;
            }
            // The element is removed without advancing i, because removal shifts the next element
            // into slot i.
            if (m.escaped) {
                actors.removeElementAt(i);
                continue;
            }
            // Units of type 0 are not updated in this loop.
            if (m.kind != 0) {
                m.update();
            }
            if (m.overlapsRect(cameraX, cameraY, 240, 320)) {
                visibleSprites.addElement(m);
                if (m.layer > 0) {
                    wanderers.addElement(m);
                } else {
                    switch (m.kind) {
                    case 4:
                        triggerProps.addElement(m);
                        break;
                    case 5:
                        enemyVec.addElement(m);
                        break;
                    case 6:
                        enemyVec.addElement(m);
                        // For type 6, bossMaxHp takes maxHp and bossHp takes hp. The first visible
                        // one with hp above 0 starts the bar only when no bar is already shown.
                        bossMaxHp = ((Unit) m).maxHp;
                        bossHp = ((Unit) m).hp;
                        if (bossHp > 0 && !bossBarShown) {
                            bossName = ((Unit) m).template.name;
                            bossBarShown = true;
                            bossBarOffset = 56;
                        }
                        break;
                    case 7:
                        bulletVec.addElement(m);
                        break;
                    case 12:
                        overheadProps.addElement(m);
                        break;
                    default:
                        break;
                    }
                }
            } else {
                switch (m.kind) {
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
        while (i < unitEffects.size()) {
            Constants t;
            if ((t = (Constants) unitEffects.elementAt(i)).expired) {
                // removeElement drops the first matching entry. i is not advanced because the list
                // shifts down.
                unitEffects.removeElement(t);
            } else {
                i++;
            }
        }
    }

    private void updateActors() {
        // Only visibleSprites is cleared here. wanderers, triggerProps and overheadProps keep what was
        // already in them.
        visibleSprites.removeAllElements();
        for (int i = 0; i < actors.size(); i++) {
            Sprite m;
            if ((m = (Sprite) actors.elementAt(i)) == null) {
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
                    && (m.isFarFrom() || !canStep(m))) {
                ((Actor) m).faceToward(m.spawnX, m.spawnY);
            }
            if (m.overlapsRect(cameraX, cameraY, 240, 320)) {
                visibleSprites.addElement(m);

                if (m.layer > 0) {
                    wanderers.addElement(m);
                } else if (m.kind == 4) {
                    triggerProps.addElement(m);
                } else if (m.kind == 12) {
                    overheadProps.addElement(m);
                }
            }
        }
        advanceVisibleFrames();
    }

    /**
     * True whenever the sprite is outside the 240×320 view at the current camera position.
     */
    public final boolean isOffscreen(Sprite m) {
        return !m.overlapsRect(cameraX, cameraY, 240, 320);
    }

    private void exchangeHits(Unit unit) {
        // The player strikes first. A held unit is hit but does not strike back.
        if (player.canHitTargetBox(unit)) {
            player.attack(unit);
        }

        if (!unit.held) {
            // In debug mode units never attack the player. The ally is attacked only while present
            // and alive.
            if (unit.canHitTargetBox(player) && !Unit.debugMode) {
                unit.attack(player);
            }

            if (allyActor != null && !allyActor.isDead() && unit.canHitTargetBox(allyActor)) {
                unit.attack(allyActor);
            }
        }
    }

    private boolean hitByHitbox(Constants hitbox) {
        // A hitbox whose target has unit type 0 or 9 is tested against the visible enemies. Any
        // other hitbox is tested against the player.
        if (hitbox.owner.kind == 0
                || hitbox.owner.kind == 9) {
            for (int i = 0; i < enemyVec.size(); i++) {
                Unit e = (Unit) enemyVec.elementAt(i);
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
        if (hitbox.isHitting(player)) {
            hitbox.hit(player);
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
        if (hitbox.owner.kind == 0
                || hitbox.owner.kind == 9) {
            for (int i = 0; i < enemyVec.size(); i++) {
                Unit e = (Unit) enemyVec.elementAt(i);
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

        if (hitbox.isHitting(player)) {
            hitbox.hit(player);
            if (!hitbox.pierces) {
                hitbox.expired = true;
            }

            return true;
        } else {
            return false;
        }
    }



    private void chooseMonsterAttack(Unit monster) {
        if (monster.held || player.rageActive) {
            return;
        }
        int playerCenterX = player.x + (player.width >> 1);
        int playerCenterY = player.y + (player.height >> 1);
        if (!monster.triggered) {
            return;
        }
        if (monster.moveState != 0) {
            return;
        }
        int monsterCenterX = monster.x + (monster.width >> 1);
        int monsterCenterY = monster.y + (monster.height >> 1);
        int dx = Math.abs(monsterCenterX - playerCenterX);
        int dy = Math.abs(monsterCenterY - playerCenterY);
        if (monster.attackReady && !player.escaped && !monster.looping) {
            for (int i = 0; i < monster.template.attackRanges.length; i++) {
                // The player must be strictly inside the range on both axes, which is a square
                // test. The first range that passes and whose roll succeeds wins, with action 4 +
                // i.
                if (dx >= monster.template.attackRanges[i] || dy >= monster.template.attackRanges[i]) {
                    continue;
                }
                if (monster.template.mode == 0) {
                    // Faces along the dominant axis. Ties go horizontal.
                    if (dx >= dy) {
                        if (monsterCenterX < playerCenterX) {
                            monster.setDirection((byte) 3);
                        } else {
                            monster.setDirection((byte) 2);
                        }
                    } else if (monsterCenterY < playerCenterY) {
                        monster.setDirection((byte) 1);
                    } else {
                        monster.setDirection((byte) 0);
                    }
                } else if (playerCenterX >= monsterCenterX) {
                    if (playerCenterY > monsterCenterY) {
                        monster.setDirection((byte) 3);
                    } else {
                        monster.setDirection((byte) 0);
                    }
                } else if (playerCenterY > monsterCenterY) {
                    monster.setDirection((byte) 1);
                } else {
                    monster.setDirection((byte) 2);
                }
                int roll = DrawUtil.randomRange(0, 100);
                if (roll < monster.template.chances[i] && monster.canUseSkill((byte) (4 + i))) {
                    monster.attackReady = false;
                    monster.attackCooldown = 0;
                    monster.setActionType((byte) (4 + i));
                    monster.prepareAttack(i);
                    return;
                }
            }
        }
        // Only unit types 5 and 6 chase when no attack fired.
        if ((monster.kind == 5 || monster.kind == 6) && !monster.looping) {
            monster.chooseMove(playerCenterX, playerCenterY);
            return;
        }
    }

    private void moveMonster(Unit monster) {
        if (monster.held || player.rageActive) {
            return;
        }
        // Any remaining dotTicks[1] stops movement entirely for this frame.
        if (monster.dotTicks[1] > 0) {
            return;
        }
        // Large steps go through moveEntity with limits 12 and 6 instead of the velocity check.
        if (monster.stepX > 12 || monster.stepY > 6) {
            moveEntity(monster, 12, 6);
            return;
        }
        if (!canStep(monster)) {
            return;
        }
        if (monster.dotTicks[2] > 0) {
            // Halves the step while dotTicks[2] is active. Example: 6 becomes 3, and -3 becomes -2
            // because the shift rounds toward negative infinity.
            monster.shift(monster.stepX >> 1, monster.stepY >> 1);
        } else {
            monster.move();
        }
    }

    private void updateAlly() {
        if (allyActor.moveState != 0) {
            return;
        }
        int playerCenterX = player.x + (player.width >> 1);
        int playerCenterY = player.y + (player.height >> 1);
        int allyCenterX = allyActor.x + (allyActor.width >> 1);
        int allyCenterY = allyActor.y + (allyActor.height >> 1);
        // Beyond chaseRange on either axis, the ally jumps straight to the player's centre point.
        if (Math.abs(playerCenterX - allyCenterX) > allyActor.levelTemplate.chaseRange
         || Math.abs(playerCenterY - allyCenterY) > allyActor.levelTemplate.chaseRange) {
            allyActor.x = playerCenterX;
            allyActor.y = playerCenterY;
            return;
        }
        if (!allyActor.isDead() && mode == 0) {
            for (int i = 0; i < enemyVec.size(); i++) {
                Unit monster;
                if ((monster = (Unit) enemyVec.elementAt(i)).isDead()) {
                    continue;
                }
                if (monster.kind != 6 && monster.kind != 5) {
                    continue;
                }
                int monsterCenterX = monster.x + (monster.width >> 1);
                int monsterCenterY = monster.y + (monster.height >> 1);
                if (Math.abs(monsterCenterX - allyCenterX) >= allyActor.levelTemplate.attackRange
                 || Math.abs(monsterCenterY - allyCenterY) >= allyActor.levelTemplate.attackRange) {
                    continue;
                }
                int dx = Math.abs(allyCenterX - monsterCenterX);
                int dy = Math.abs(allyCenterY - monsterCenterY);
                // The ally attacks only while attackReady is true. Clearing it commits the ally
                // to this target until something sets it again.
                if (!allyActor.attackReady) {
                    continue;
                }
                allyActor.attackReady = false;
                allyActor.attackCooldown = 0;
                if (dx >= dy) {
                    if (allyCenterX < monsterCenterX) {
                        allyActor.setDirection((byte) 3);
                    } else {
                        allyActor.setDirection((byte) 2);
                    }
                } else if (allyCenterY < monsterCenterY) {
                    allyActor.setDirection((byte) 1);
                } else {
                    allyActor.setDirection((byte) 0);
                }
                allyActor.attackTarget = monster;
                allyActor.setActionType((byte) 4);
                return;
            }
        }
        // With no target, the ally drifts toward the player.
        allyActor.chooseDirection(playerCenterX, playerCenterY);
    }

    private void updatePlayer() {
        player.update();
        if (mode == 0 && !talkStarted && fireHeld) {
            player.handleInput();
        }
    }

    private void updateWanderers() {
        for (int i = 0; i < wanderers.size(); i++) {
            Actor creature;
            if ((creature = (Actor) wanderers.elementAt(i)).script != null
             && creature.script.equals(runningScript)
             && mode != 0) {
                continue;
            }
            if (canStep(creature)) {
                creature.move();
            } else if (DrawUtil.randomRange(0, 100) < 80) {
                creature.setDirection(Unit.oppositeDir(creature.facing));
            } else {
                if (DrawUtil.randomRange(0, 100) < 80) {
                    creature.setActionType((byte) 1);
                } else {
                    creature.setActionType((byte) 0);
                }
                creature.setDirection((byte) DrawUtil.randomRange(0, 4));
            }
        }
        for (int i = 0; i < triggerProps.size(); i++) {
            Actor creature;
            if ((creature = (Actor) triggerProps.elementAt(i)).facing != 1) {
                continue;
            }
            int boxX = creature.x + creature.animation.bounds.x;
            int boxY = creature.y + creature.animation.bounds.y;
            int boxWidth = creature.animation.bounds.width;
            int boxHeight = creature.animation.bounds.height;
            // The player's box is grown by 10 px on every side. Example: a width of 20 tests as
            // 40.
            if (DrawUtil.intersects(player.x + player.animation.bounds.x - 10, player.y + player.animation.bounds.y - 10, player.animation.bounds.width + 20, player.animation.bounds.height + 20, boxX, boxY, boxWidth, boxHeight)) {
                creature.setDirection((byte) 2);
                creature.frameIndex = 0;
            }
        }
    }

    private void checkMapScript() {
        if (mode == 0) {
            int tileX = (player.x + (player.width >> 1)) / map.tileWidth;
            int tileY = (player.y + (player.height >> 1)) / map.tileHeight;
            // The script lookup runs only when the player's centre tile changes. A null result
            // keeps the current title.
            if (tileX == lastTileX && tileY == lastTileY)
                return;
            lastTileX = tileX;
            lastTileY = tileY;
            String name;
            if ((name = findMapScript(tileX, tileY)) != null)
                pendingScript = name;
        }
    }

    private void updateMovement() {
        // When autoplay movement is blocked, the player sidesteps 6 px times the chosen sign.
        // Facings 0 and 1 are vertical in the mapping used by chooseMonsterAttack, so their sidestep is
        // along x, and 2 and 3 sidestep along y.
        if (!moveEntity(player, 12, 6) && moving && player.actionType == 1) {
            int side = 0;
        if (!canMoveOnMap(player, player.stepX, player.stepY)) {
            side = pickEscapeDirection();
         switch (player.facing) {
                case 0:
                case 1:
                    if (isPathFree(player, 6 * side, 0)) {
                        player.shift(6 * side, 0);
                    }
                    break;
                case 2:
                case 3:
                    if (isPathFree(player, 0, 6 * side)) {
                        player.shift(0, 6 * side);
                    }
                    break;
            }
            }
        }
        // Cliff descent stage: the camera scrolls down on its own
        if (ScriptEngine.getVariable("SMALL").value == 1) {
            boolean inView = player.overlapsRect(cameraX, cameraY, 240, 320);
            if (!falling) {
                // Scrolls 4 px per frame. It is clamped so the 320 px tall view never runs past
                // the map's bottom edge.
                cameraY += 4;
                if (cameraY > map.pixelHeight - 320) {
                    cameraY = map.pixelHeight - 320;
                }
                map.setViewPosition(cameraX, cameraY);
                // The player has left the scrolling view, so gravity starts pulling them down.
                // falling becomes true, which moves the next frames into the falling branch below.
                if (!inView) {
                    fallVelocity += gravity;
                    player.y += fallVelocity;
                    falling = true;
                }
                if (jumpPhase == 2) {
                    player.active = false;
                    jumpSprite.active = true;
                    if (jumpSprite.frameEnded) {
                        jumpSprite.active = false;
                        jumpPhase = 1;
                        jumpSprite.x = player.x;
                        jumpSprite.y = ledgeY[ledgeIndex];
                        player.y = ledgeY[ledgeIndex];
                        // ledgeIndex + 1 is read from ledgeLanes, ledgeX and ledgeY only when
                        // ledgeIndex is not 17.
                        if (ledgeIndex != 17) {
                            switch (ledgeLanes[ledgeIndex + 1]) {
                                case 0:
                                    laneHint.setDirection((byte) 0);
                                    break;
                                case 1:
                                    laneHint.setDirection((byte) 1);
                                    break;
                                case 2:
                                    laneHint.setDirection((byte) 2);
                                    break;
                            }
                            laneHint.x = ledgeX[ledgeIndex + 1] - 10;
                            laneHint.y = ledgeY[ledgeIndex + 1] + 10;
                        }
                    }
                } else if (jumpPhase == 1) {
                    jumpSprite.active = true;
                    if (jumpSprite.frameEnded) {
                        jumpSprite.active = false;
                        jumpPhase = 0;
                        player.active = true;
                    }
                } else if (jumpPhase == 0) {
                    // A mismatch between chosenLane and the expected ledgeLanes entry starts a
                    // fall. A match at the last index ends the stage.
                    if (chosenLane != ledgeLanes[ledgeIndex]) {
                        falling = true;
                    } else if (ledgeIndex == ledgeLanes.length - 1) {
                        laneHint.active = false;
                        falling = false;
                        pendingScript = "5051.s";
                    }
                }
            } else {
                // Each frame while falling, velocity grows by gravity and is added to y. fallState
                // 0 queues the message once. fallState 1 then reloads 5051.s if tries are used
                // up, or 5050.s otherwise.
                fallVelocity += gravity;
                player.y += fallVelocity;
                if (!inView) {
                    if (fallState == 0) {
                        falling = false;
                        showTextBox(new StringBuffer("\u5931\u8db3\u8dcc\u843d\u5c71\u5d16!\n\u8fd8\u6709").append(triesLeft).append("\u6b21\u673a\u4f1a").toString(), 0, (byte) 1);
                        fallState = 1;
                    } else if (fallState == 1) {
                        if (triesLeft <= 0) {
                            pendingScript = "5051.s";
                            falling = false;
                        } else {
                            falling = false;
                            mapScripts.removeAllElements();
                            pendingScript = "5050.s";
                            player.active = true;
                        }
                        fallState = 0;
                    }
                }
            }
        } else {
            centerCamera();
        }
        if (player != null && mode == 0) {
            // True when the player's bottom edge is within 28 px of the 320 px view's bottom.
            // Example: cameraY 0, y 280, height 20 gives 300 > 292.
            if (player.y + player.actionSet.height - cameraY > 292) {
                hotbarHidden = true;
            } else {
                hotbarHidden = false;
            }
        }
        if (allyActor != null && allyActor.active) {
            updateAlly();
            if (canStep(allyActor)) {
                allyActor.move();
            }
        }
        for (int i = 0; i < enemyVec.size(); i++) {
            Unit monster;
            if (!(monster = (Unit) enemyVec.elementAt(i)).isDead()) {
                if (!monster.triggered) {
                    monster.tryAggro(player.x + (player.width >> 1), player.y + (player.height >> 1));
                }
                // AI decisions run only on ticks, while movement below runs every frame.
                if (DrawUtil.hasTicked()) {
                    exchangeHits(monster);
                    chooseMonsterAttack(monster);
                }
                moveMonster(monster);
            }
        }
        for (int i = 0; i < bulletVec.size(); i++) {
            Constants actor = (Constants) bulletVec.elementAt(i);
            if (!hitByHitbox(actor)) {
                if (actor.fadeOut) {
                    // A fading bullet is marked finished once moveEntity reports it can no longer
                    // move.
                    if (!moveEntity(actor, 12, 6)) {
                        actor.expired = true;
                    }
                } else {
                    actor.move();
                }
            }
        }
        advanceVisibleFrames();
        for (int i = 0; i < unitEffects.size(); i++) {
            Constants actor = (Constants) unitEffects.elementAt(i);
            if (!hitByHitboxOwner(actor)) {
                actor.shift(actor.stepX, actor.stepY);
                actor.update();
                actor.advanceFrame();
                }
        }
    }

    private void advanceVisibleFrames() {
        for (int i = 0; i < visibleSprites.size(); i++) {
            ((Sprite) visibleSprites.elementAt(i)).advanceFrame();
        }
    }

    // Weighs the free tiles on both sides of the player's facing; returns -1, 0 or 1
    private int pickEscapeDirection() {
        int tileX = (player.x + player.width / 2) / map.tileWidth;
        int tileY = (player.y + player.height / 2) / map.tileHeight;
        int freeA = 0;
        int freeB = 0;
        for (int i = 0; i < directionOffsets[player.facing][0].length; i++) {
            int nx = tileX + directionOffsets[player.facing][0][i][0];
            int ny = tileY + directionOffsets[player.facing][0][i][1];
            if (nx >= 0 && ny >= 0 && nx < map.columns && ny < map.rows && map.isPassable(nx, ny)) {
                freeA += sideWeights[i];
            }
        }
        for (int i = 0; i < directionOffsets[player.facing][1].length; i++) {
            int nx = tileX + directionOffsets[player.facing][1][i][0];
            int ny = tileY + directionOffsets[player.facing][1][i][1];
            if (nx >= 0 && ny >= 0 && nx < map.columns && ny < map.rows && map.isPassable(nx, ny)) {
                freeB += sideWeights[i];
            }
        }
        // Both sides weighing under 11 means no sidestep. A tie favours -1.
        if (freeA < 11 && freeB < 11) {
            return 0;
        } else {
            if (freeA >= freeB) {
                return -1;
            }
            return 1;
        }
    }

    public final void useItem(Slot effect, Unit target) {
        effect.target = target;
        // duration holds the seconds left, which updateItemTimers counts down from lastTick.
        effect.duration = effect.info.duration;
        effect.lastTick = System.currentTimeMillis();
        // This must be read before the new effect is appended below. It is the most recent earlier
        // timed effect, which the bonus comparisons check against.
        Slot previous = null;
        if (timedEffects.size() > 0) {
            previous = (Slot) timedEffects.lastElement();
        }
        if (target.kind == 0) {
            for (int i = 0; i < player.itemCharge.length; i++) {
                // Quick slots 4 and 5 map to itemCharge and slotItemCounts indices 0 and 1.
                if (slotIds[4 + i] == effect.info.typeId) {
                    byte imageId = effect.info.subType;
                    Hero.cacheSkillFrame(player.itemImage, player.itemFrameBuffers, i, imageId, player.itemIconWidth, player.itemIconHeight);
                    player.resetItemCharge(i);
                    break;
                }
            }
        }
        StringBuffer buffer = new StringBuffer();
        if (target.kind != 0 && target.kind == 9) {
            buffer.append("\u5c0f\u662d");
        }
        switch (effect.info.subType) {
            case 0:
                buffer.append(new StringBuffer("\u5403\u4e0b\u4e86").append(effect.info.name).toString());
            int recovered = effect.info.hpPercent * player.maxHp / 100;
            if (target.kind == 0) {
                player.hp += recovered;
                if (player.hp > player.maxHp) {
                    // Reports only what was actually added once HP is capped. Example: maxHp 100,
                    // hp 90, recovered 20 gives hp 110, so recovered becomes 100 - (110 - 20) = 10
                    // and hp is set to 100.
                    recovered = (short) (player.maxHp - (player.hp - recovered));
                    player.hp = player.maxHp;
                }
            } else if (target.kind == 9) {
                allyActor.hp += recovered;
                if (allyActor.hp > allyActor.maxHp) {
                    recovered = (short) (allyActor.maxHp - (allyActor.hp - recovered));
                    allyActor.hp = allyActor.maxHp;
                }
            }
            if (recovered > 0) {
                buffer.append(new StringBuffer("\uff0c\u4f53\u529b\u6062\u590d\u4e86").append(recovered).toString());
            }
            if (effect.info.attackBonus > 0 && (previous == null || previous.target.kind == target.kind && effect.info.attackBonus > previous.info.attackBonus)) {
                if (target.kind == 0) {
                    // The bonus is a percentage of base attack, raised to at least 1. Example:
                    // bonus 10 on attack 5 gives 50 / 100 = 0, so 1 is used.
                    player.buffBonus[2] = effect.info.attackBonus * player.attackPower / 100 > 0 ? effect.info.attackBonus * player.attackPower / 100 : 1;
                    player.attackPower2 = player.attackPower + player.buffBonus[2] + player.tempBonus[2] + player.equipBonus[2];
                    buffer.append(new StringBuffer("\uff0c\u81c2\u529b\u63d0\u5347").append(player.buffBonus[2]).toString());
                } else if (target.kind == 9) {
                    allyActor.bonus = effect.info.attackBonus * allyActor.attackPower / 100 > 0 ? effect.info.attackBonus * allyActor.attackPower / 100 : 1;
                    buffer.append(new StringBuffer("\uff0c\u81c2\u529b\u63d0\u5347").append(allyActor.bonus).toString());
                }
                 }
            break;
            case 1:
                buffer.append(new StringBuffer("\u4f7f\u7528\u4e86").append(effect.info.name).toString());
            int restored = effect.info.mpPercent * player.maxMp / 100;
            player.mp += restored;
            if (player.mp > player.maxMp) {
                restored = (short) (player.maxMp - (player.mp - restored));
                player.mp = player.maxMp;
            }
            if (restored > 0) {
                buffer.append(new StringBuffer("\uff0c\u7075\u529b\u6062\u590d\u4e86").append(restored).toString());
            }
            if (effect.info.defenseBonus > 0 && (previous == null || effect.info.defenseBonus > previous.info.defenseBonus)) {
                // This uses the same rule on defence, with a minimum of 1.
                player.buffBonus[3] = effect.info.defenseBonus * player.defense / 100 > 0 ? effect.info.defenseBonus * player.defense / 100 : 1;
                player.defensePower = player.defense + player.buffBonus[3] + player.tempBonus[3] + player.equipBonus[3];
                buffer.append(new StringBuffer("\uff0c\u6839\u9aa8\u63d0\u5347").append(player.buffBonus[3]).toString());
            }
            break;
            case 2:
                player.refreshStats();
                buffer.append(new StringBuffer("\u5728\u751f\u6b7b\u5173\u5934\u4f7f\u7528\u4e86").append(effect.info.name).append(",\u4f53\u529b\u548c\u7075\u529b\u5168\u989d\u6062\u590d\uff01").toString());
            break;
     }
        queueBanner(buffer.toString());
        timedEffects.addElement(effect);
        // In screen state 80, using an item also closes the dialog.
        if (screenState == 80) {
            listFocused = false;
            closeMenu();
        }
    }

    private void useQuickSlot(int slot) {
        byte typeKind;
        byte newId;
        int newIndex;
        if (slotIds[slot] > -1) {
            // Refills only once the slot's charge reaches 10.
            if (player.itemCharge[slot - 4] < 10) {
                return;
            }
            typeKind = -1;
            for (int i = 0; i < player.inventory.items.size(); i++) {
                Object entry;
                Slot effect;
                if (!((entry = player.inventory.items.elementAt(i)) instanceof Slot)
                 || (effect = (Slot) entry).info.typeId != slotIds[slot]) {
                    continue;
                }
                useItem(effect, player);
                player.inventory.reduceItem(effect, 1);
                slotItemCounts[slot - 4]--;
                // When the stack empties, the slot is cleared and refilled with the first
                // inventory item of the same kind.
                if (slotItemCounts[slot - 4] == 0) {
                    typeKind = effect.info.subType;
                    clearQuickSlot(slotIds[slot], false);
                }
                break;
            }
            if (typeKind < 0) {
                return;
            }
            newId = -1;
            newIndex = -1;
            for (int i = 0; i < player.inventory.items.size(); i++) {
                Object entry;
                if ((entry = player.inventory.items.elementAt(i)) instanceof Slot
                 && ((Slot) entry).info.subType == typeKind) {
                    newId = ((Slot) entry).info.typeId;
                    newIndex = i;
                    slotIds[slot] = newId;
                    // The slot count is that entry's index, plus the index of every other entry
                    // sharing the id.
                    slotItemCounts[slot - 4] = ((Slot) entry).count;
                    byte imageId = ((Slot) entry).info.subType;
                    Hero.cacheSkillFrame(player.itemImage, player.itemFrameBuffers, slot - 4, imageId, player.itemIconWidth, player.itemIconHeight);
                    break;
                }
            }
            if (newId < 0) {
                return;
            }
            for (int i = 0; i < player.inventory.items.size(); i++) {
                Object entry;
                if ((entry = player.inventory.items.elementAt(i)) instanceof Slot
                 && ((Slot) entry).info.typeId == newId
                 && i != newIndex) {
                    slotItemCounts[slot - 4] += ((Slot) entry).count;
                }
            }
        }
    }

    private void clearQuickSlot(int slotValue, boolean front) {
        for (int i = 0; i < 6; i++) {
            // front clears slots 0 to 3 only. Otherwise slots 4 and 5 are cleared along with their
            // counts.
            if (front) {
                if (i < 4 && slotIds[i] == slotValue) {
                    slotIds[i] = -1;
                }
            } else if (i > 3 && slotIds[i] == slotValue) {
                slotIds[i] = -1;
                slotItemCounts[i - 4] = 0;
            }
        }
    }

    public final void adjustItemCount(ItemInfo itemInfo, int amount, boolean add) {
        byte newId;
        int newIndex;
        for (int i = 0; i < 2; i++) {
            if (slotIds[i + 4] != itemInfo.typeId) {
                continue;
            }
            // Adding only bumps the count. Subtracting clamps at 0 and, on empty, refills from the
            // same kind exactly as useQuickSlot does.
            if (add) {
                slotItemCounts[i] += amount;
                return;
            }
            slotItemCounts[i] -= amount;
            if (slotItemCounts[i] <= 0) {
                slotItemCounts[i] = 0;
                clearQuickSlot(slotIds[i + 4], false);
                newId = -1;
                newIndex = -1;
                for (int j = 0; j < player.inventory.items.size(); j++) {
                    Object entry;
                    if ((entry = player.inventory.items.elementAt(j)) instanceof Slot
                        && ((Slot) entry).info.subType == itemInfo.subType) {
                        newId = ((Slot) entry).info.typeId;
                        newIndex = j;
                        slotIds[i + 4] = newId;
                        slotItemCounts[i] = ((Slot) entry).count;
                        Hero.cacheSkillFrame(player.itemImage, player.itemFrameBuffers, i, ((Slot) entry).info.subType, player.itemIconWidth, player.itemIconHeight);
                        break;
                    }
                }
                if (newId < 0) {
                    return;
                }
                for (int j = 0; j < player.inventory.items.size(); j++) {
                    Object entry;
                    if ((entry = player.inventory.items.elementAt(j)) instanceof Slot
                        && ((Slot) entry).info.typeId == newId
                        && j != newIndex) {
                        slotItemCounts[i] += ((Slot) entry).count;
                    }
                }
            }
            return;
        }
    }

    private void autoUsePotions() {
        if ((slotIds[4] > -1 || slotIds[5] > -1) && !player.isDead()) {
            // Triggers below 25% of base max HP. Example: 200 gives under 50. Ids under 4 are
            // treated as HP items.
            if (autoRestoreHp && player.hp < 25 * player.maxHp / 100) {
                if (slotIds[4] > -1 && slotIds[4] < 4) {
                    useQuickSlot(4);
                } else if (slotIds[5] < 4) {
                    useQuickSlot(5);
                }
            }
            if (autoRestoreMp && player.mp < 25 * player.maxMp / 100) {
                // MP items use ids 4 to 7. Slot 4 is preferred, and only one slot is used per
                // call.
                if (slotIds[4] >= 4 && slotIds[4] < 8) {
                    useQuickSlot(4);
                    return;
                }
                if (slotIds[5] >= 4 && slotIds[5] < 8) {
                    useQuickSlot(5);
                }
            }
        }
    }

    private void updateItemTimers() {
        if (timedEffects.size() > 0) {
            for (int i = 0; i < timedEffects.size(); i++) {
                Slot effect;
                if ((effect = (Slot) timedEffects.elementAt(i)).lastTick > 0) {
                    // Durations count down in whole seconds. The timestamp is reset to the current
                    // time, not advanced by 1000, so a late frame stretches the effect slightly.
                    if (System.currentTimeMillis() - effect.lastTick >= 1000L) {
                        effect.lastTick = System.currentTimeMillis();
                        effect.duration--;
                        if (effect.duration <= 0) {
                            // When an effect expires, kind 0 resets the player's attack bonus and
                            // other kinds reset defence. An expired effect on the ally resets its
                            // single bonus.
                            if (effect.target.kind == 0) {
                                if (effect.info.subType == 0) {
                                    player.buffBonus[2] = 0;
                                } else {
                                    player.buffBonus[3] = 0;
                                }
                            } else {
                                allyActor.bonus = 0;
                            }
                            // Removing shifts the next entry into index i, and the loop then moves
                            // past it, so that entry is checked on the next call instead.
                            timedEffects.removeElement(effect);
                            if (timedEffects.size() < 1) {
                                return;
                            }
                        }
                    }
                }
            }
        }
    }

    private void centerCamera() {
        if (map == null || cameraLocked) {
            return;
        }
        // 120 and 160 are half the 240 by 320 view, so the player is centred. Example: x 50 gives
        // -70, which is clamped to 0.
        cameraX = player.x - 120;
        if (cameraX < 0) {
            cameraX = 0;
        } else if (cameraX > map.pixelWidth - 240) {
            cameraX = map.pixelWidth - 240;
        }
        cameraY = player.y - 160;
        if (cameraY < 0) {
            cameraY = 0;
        } else if (cameraY > map.pixelHeight - 320) {
            cameraY = map.pixelHeight - 320;
        }
        map.setViewPosition(cameraX, cameraY);
    }


    /**
     * A zero move counts as blocked. Bounds are strict, so touching a map edge fails. The point 18
     * pixels above the sprite's top must also lie inside the map.
     */
    private boolean canMoveOnMap(Sprite sprite, int dx, int dy) {
        if (dx == 0 && dy == 0) {
            return false;
        }
        int left = sprite.x + dx;
        int top = sprite.y + dy;
        int headTop = top - 18;
        if (left <= 0 || headTop <= 0 || left + sprite.width >= this.map.pixelWidth || top + sprite.height >= this.map.pixelHeight) {
            return false;
        }
        // Inactive sprites are only bounds-checked; map tiles are ignored for them.
        if (!sprite.active) {
            return true;
        }
        // The tile range includes the tile under left + width. With tileWidth 16, left 32 and
        // width 16, columns 2 and 3 are both tested.
        int firstCol = left / this.map.tileWidth;
        int firstRow = top / this.map.tileHeight;
        int lastCol = (left + sprite.width) / this.map.tileWidth;
        int lastRow = (top + sprite.height) / this.map.tileHeight;
        for (int col = firstCol; col <= lastCol; col++) {
            for (int row = firstRow; row <= lastRow; row++) {
                if (!this.map.isPassable(col, row)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * The check uses the sprite's own stepX and stepY.
     */
    private boolean canStep(Sprite sprite) {
        return this.isPathFree(sprite, sprite.stepX, sprite.stepY);
    }

    // 按单位类型决定与哪些其他单位发生碰撞
    private boolean isPathFree(Sprite mover, int dx, int dy) {
        if (!this.canMoveOnMap(mover, dx, dy)) {
            return false;
        }
        int left = mover.x + dx;
        int top = mover.y + dy;
        for (int index = 0; index < this.visibleSprites.size(); index++) {
            Sprite other = (Sprite) this.visibleSprites.elementAt(index);
            if (other != mover && !other.dead) {
                if (mover.kind == 0) {
                    switch (other.kind) {
                    case 3:
                    case 4:
                    case 7:
                    case 8:
                    case 9:
                    case 12:
                    case 13:
                    case 14:
                        break;
                    // Types 5 and 6 fall through to the overlap test only when their template is
                    // solid.
                    case 5:
                    case 6:
                        if (!((Unit) other).template.solid) {
                            break;
                        }
                    default:
                        if (DrawUtil.intersects(left, top, mover.width, mover.height, other.x, other.y, other.width, other.height)) {
                            return false;
                        }
                        break;
                    }
                } else if (mover.kind == 5 || mover.kind == 6) {
                    switch (other.kind) {
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 8:
                    case 9:
                    case 12:
                    case 13:
                    case 14:
                        break;
                    // A monster passes through the player only when its sortId is 203 and its
                    // actionType is 5. Otherwise this case falls through to the overlap test.
                    case 0:
                        if (mover.sortId == 203 && mover.actionType == 5) {
                            break;
                        }
                    default:
                        if (DrawUtil.intersects(left, top, mover.width, mover.height, other.x, other.y, other.width, other.height)) {
                            return false;
                        }
                        break;
                    }
                } else if (mover.kind == 7) {
                    switch (other.kind) {
                    case 0:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                    case 12:
                    case 14:
                        break;
                    default:
                        // Type 7 tests with its animation hit box, offset from the moved position,
                        // rather than the full sprite box.
                        if (DrawUtil.intersects(left + mover.animation.hitBox.x, top + mover.animation.hitBox.y, mover.animation.hitBox.width, mover.animation.hitBox.height, other.x, other.y, other.width, other.height)) {
                            return false;
                        }
                        break;
                    }
                } else if (mover.kind == 9) {
                    switch (other.kind) {
                    case 1:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 10:
                    case 11:
                    case 12:
                    case 13:
                    case 14:
                        break;
                    default:
                        if (DrawUtil.intersects(left, top, mover.width, mover.height, other.x, other.y, other.width, other.height)) {
                            return false;
                        }
                        break;
                    }
                } else if (mover instanceof Constants && ((Constants) mover).damage > 0) {
                    switch (other.kind) {
                    case 1:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 8:
                    case 10:
                    case 11:
                    case 12:
                    case 13:
                    case 14:
                        break;
                    default:
                        if (DrawUtil.intersects(left, top, mover.width, mover.height, other.x, other.y, other.width, other.height)) {
                            return false;
                        }
                        break;
                    }
                }
            }
        }
        return true;
    }

    // 位移超过单步上限时按朝向拆成若干小步逐步检测
    private boolean moveEntity(Sprite entity, int maxStepX, int maxStepY) {
        int steps;
        int totalX = entity.stepX;
        int totalY = entity.stepY;
        if (entity.kind == 0) {
            if (totalX < 0) {
                totalX -= ((Hero) entity).speedBonus;
            } else if (totalX > 0) {
                totalX += ((Hero) entity).speedBonus;
            }
            if (totalY < 0) {
                totalY -= ((Hero) entity).speedBonus;
            } else if (totalY > 0) {
                totalY += ((Hero) entity).speedBonus;
            }
        }
        // Fast path: when both totals fit within one step, the whole move is made at once.
        if (Math.abs(totalX) <= Math.abs(maxStepX) && Math.abs(totalY) <= Math.abs(maxStepY)) {
            if (!this.canStep(entity)) {
                return false;
            }
            entity.shift(totalX, totalY);
            if (entity.kind == 0) {
                this.checkMapScript();
            }
            return true;
        }
        // A move larger than one step is split along the facing into whole steps plus a remainder,
        // and each part is checked on its own. For facing 3 with maxStepX 8 and totalX 20, that is
        // 2 steps of 8 and a rest of 4. For facing 2 with totalX -20, Java's % keeps the
        // dividend's sign, so it is 2 steps of -8 and a rest of -4.
        int unitX = 0;
        int unitY = 0;
        int restX = 0;
        int restY = 0;
        switch (entity.facing) {
            case 0:
                unitX = 0;
                unitY = -maxStepY;
                steps = totalY / unitY;
                restX = 0;
                restY = totalY % maxStepY;
                break;
            case 1:
                unitX = 0;
                unitY = maxStepY;
                steps = totalY / unitY;
                restX = 0;
                restY = totalY % maxStepY;
                break;
            case 2:
                unitX = -maxStepX;
                unitY = 0;
                steps = totalX / unitX;
                restX = totalX % maxStepX;
                restY = 0;
                break;
            case 3:
                unitX = maxStepX;
                unitY = 0;
                steps = totalX / unitX;
                restX = totalX % maxStepX;
                restY = 0;
                break;
            // In facings 11 to 22 the vertical axis leads and x moves half as far per step. With
            // maxStepY 8, each step is (±4, ±8). maxStepY must be at least 2 here, because
            // maxStepY >> 1 is used as a divisor.
            case 11:
                unitX = (-maxStepY) >> 1;
                unitY = -maxStepY;
                steps = totalY / unitY;
                restX = totalX % (maxStepY >> 1);
                restY = totalY % maxStepY;
                break;
            case 12:
                unitX = maxStepY >> 1;
                unitY = -maxStepY;
                steps = totalY / unitY;
                restX = totalX % (maxStepY >> 1);
                restY = totalY % maxStepY;
                break;
            case 21:
                unitX = (-maxStepY) >> 1;
                unitY = maxStepY;
                steps = totalY / unitY;
                restX = totalX % (maxStepY >> 1);
                restY = totalY % maxStepY;
                break;
            case 22:
                unitX = maxStepY >> 1;
                unitY = maxStepY;
                steps = totalY / unitY;
                restX = totalX % (maxStepY >> 1);
                restY = totalY % maxStepY;
                break;
            // In facings 31 to 42 the horizontal axis leads and y moves half of maxStepX per step.
            // maxStepX must be at least 2, because maxStepX >> 1 is a divisor.
            case 31:
                unitX = -maxStepX;
                unitY = (-maxStepX) >> 1;
                steps = totalX / unitX;
                restX = totalX % maxStepX;
                restY = totalY % (maxStepX >> 1);
                break;
            case 32:
                unitX = -maxStepX;
                unitY = maxStepX >> 1;
                steps = totalX / unitX;
                restX = totalX % maxStepX;
                restY = totalY % (maxStepX >> 1);
                break;
            case 41:
                unitX = maxStepX;
                unitY = (-maxStepX) >> 1;
                steps = totalX / unitX;
                restX = totalX % maxStepX;
                restY = totalY % (maxStepX >> 1);
                break;
            case 42:
                unitX = maxStepX;
                unitY = maxStepX >> 1;
                steps = totalX / unitX;
                restX = totalX % maxStepX;
                restY = totalY % (maxStepX >> 1);
                break;
            // An unknown facing gives zero steps and a zero remainder, so the method returns true
            // without moving the entity.
            default:
                steps = 0;
                break;
        }
        int step = 0;
        while (step < steps) {
            // A blocked sub-step returns false, but the steps already taken stay applied. The
            // entity can end part of the way along its path.
            if (!this.isPathFree(entity, unitX, unitY)) {
                return false;
            }
            entity.shift(unitX, unitY);
            if (entity.kind == 0) {
                this.checkMapScript();
            }
            step++;
        }
        // The remainder is checked and moved only if it is non-zero, and only after every whole
        // step has passed.
        if (restY != 0 || restX != 0) {
            if (!this.isPathFree(entity, restX, restY)) {
                return false;
            }
            entity.shift(restX, restY);
            if (entity.kind == 0) {
                this.checkMapScript();
            }
        }
        return true;
    }

    /**
     * State 0 takes one queued message per tick. State 1 grows the banner by 10 while it is under
     * 63 and then sets it to 73. From 0 that is 10, 20, ..., 70, then 73. State 2 scrolls 6 per
     * tick up to the text width plus 138, then drops the text so the next message can start.
     */
    private void updateBanner() {
        switch (bannerPhase) {
            case 0:
                if (bannerQueue.size() > 0) {
                    startBanner((String) bannerQueue.elementAt(0));
                    bannerQueue.removeElementAt(0);
                    return;
                }
                break;
            case 1:
                if (bannerWidth < 63) {
                    bannerWidth += 10;
                    return;
                }
                bannerWidth = 73;
                bannerPhase = 2;
                return;
            case 2:
                bannerOffset += 6;
                if (bannerOffset > font.stringWidth(bannerText) + 146 - 8) {
                    bannerOffset = font.stringWidth(bannerText) + 146 - 8;
                    bannerPhase = 0;
                    bannerText = null;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Mode 0 steps each axis toward its target and clamps any overshoot. If a step is 0 on an axis
     * that has not yet matched, the pan never finishes. Mode 1 takes exactly panSteps steps and
     * reports finished one tick after the last one.
     */
    private void updateCameraPan() {
        boolean finished = false;
        if (panMode == 0) {
            if (cameraX < panTargetX) {
                cameraX += panStepX;
                if (cameraX > panTargetX) {
                    cameraX = panTargetX;
                }
            } else if (cameraX > panTargetX) {
                cameraX -= panStepX;
                if (cameraX < panTargetX) {
                    cameraX = panTargetX;
                }
            }
            if (cameraY < panTargetY) {
                cameraY += panStepY;
                if (cameraY > panTargetY) {
                    cameraY = panTargetY;
                }
            } else if (cameraY > panTargetY) {
                cameraY -= panStepY;
                if (cameraY < panTargetY) {
                    cameraY = panTargetY;
                }
            }
            if (cameraX == panTargetX && cameraY == panTargetY) {
                finished = true;
            }
        } else if (panMode == 1) {
            if (panStep < panSteps) {
                panStep++;
                cameraX += panStepX;
                cameraY += panStepY;
            } else {
                finished = true;
            }
        }
        map.setViewPosition(cameraX, cameraY);
        updateActors();
        // Keys are cleared so that input held during the pan does not act in state 30.
        if (finished) {
            FontCache.clearKeys();
            screenState = 30;
            scriptEngine.resume();
        }
    }

    /**
     * The wait ends on the tick where waitTicks first exceeds waitLimit. The script resumes only
     * in mode 2.
     */
    private void updateWait() {
        waitTicks++;
        updateActors();
        if (waitTicks > waitLimit) {
            screenState = 30;
            if (mode == 2) {
                scriptEngine.resume();
            }
            FontCache.clearKeys();
        }
    }

    // 脚本驱动的多个单位移动，全部到位后回到游戏状态
    private void updateScriptedMoves() {
        updateActors();
        boolean allDone = true;
        for (int index = 0; index < movers.length; index++) {
            if (movers[index] != null) {
                // Progress snaps to the distance once less than one speed remains, and that snap
                // tick does not move the sprite. With distance 20 and speed 8, the sprite moves 8
                // twice (16 pixels), and progress reaches 20 on the third tick.
                if (moveSpeeds[index] != 0) {
                    if (moveProgress[index] < moveDistances[index] - moveSpeeds[index]) {
                        moveProgress[index] += moveSpeeds[index];
                    } else {
                        moveProgress[index] = moveDistances[index];
                    }
                    if (moveProgress[index] < moveDistances[index]) {
                        movers[index].setActionType((byte) 1);
                        switch (moveDirs[index]) {
                            case 0:
                                movers[index].shift(0, -moveSpeeds[index]);
                                break;
                            case 1:
                                movers[index].shift(0, moveSpeeds[index]);
                                break;
                            case 2:
                                movers[index].shift(-moveSpeeds[index], 0);
                                break;
                            case 3:
                                movers[index].shift(moveSpeeds[index], 0);
                                break;
                            default:
                                break;
                        }
                        if (movers[index] == player) {
                            if (followHero) {
                                centerCamera();
                            } else {
                                savedCameraX = player.x - 120;
                                if (savedCameraX < 0) {
                                    savedCameraX = 0;
                                } else if (savedCameraX > map.pixelWidth - 240) {
                                    savedCameraX = map.pixelWidth - 240;
                                }
                                savedCameraY = player.y - 160;
                                if (savedCameraY < 0) {
                                    savedCameraY = 0;
                                } else if (savedCameraY > map.pixelHeight - 320) {
                                    savedCameraY = map.pixelHeight - 320;
                                }
                            }
                        }
                        allDone = false;
                        continue;
                    }
                } else if (moveProgress[index] > 0) {
                    moveProgress[index]--;
                    movers[index].advanceFrame();
                    movers[index].setActionType((byte) 1);
                    allDone = false;
                    continue;
                }
                movers[index].setActionType((byte) 0);
            }
        }
        // The arrays are dropped once everything has arrived, so the next scripted move must
        // supply new ones.
        if (allDone) {
            movers = null;
            moveDirs = null;
            moveSpeeds = null;
            moveDistances = null;
            moveProgress = null;
            screenState = 30;
            if (mode == 2) {
                scriptEngine.resume();
            }
            FontCache.clearKeys();
        }
    }

    /**
     * bgmIndex 0 means the player is already released, so only a running player is freed here. The
     * current state is kept so that state 19 can return to it.
     */
    public final void hideNotify() {
        if (bgmIndex != 0) {
            musicPlayer.release();
            musicPlayer = null;
        }
        this.previousState = this.screenState;
        this.screenState = 19;
    }

    /**
     * Music is not restarted while state 19 is still showing. That state restarts it itself on key
     * 10.
     */
    public final void showNotify() {
        if (musicPlayer == null && this.screenState != 19) {
            playMusic();
        }
    }

    /**
     * Key events are ignored while inputBlocked is set.
     */
    public final void keyPressed(int keyCode) {
        if (this.inputBlocked) {
            return;
        }
        FontCache.keyDown(keyCode);
        FontCache.markKeyDown();
    }

    public final void keyReleased(int keyCode) {
        if (this.inputBlocked) {
            return;
        }
        FontCache.keyUp(keyCode);
        FontCache.markKeyUp();
    }

    // 触屏点击映射为按键
    public final void pointerPressed(int x, int y) {
        if (uiImages != null) {
            if (uiImages[0] == null) {
                return;
            }
            for (int button = 0; button < 6; button++) {
                if (rectsOverlap(x, y, 1, 1, 60 + button % 6 * 22, 320 - uiImages[0].getHeight(), 22, 22)) {
                    if (button == 0) {
                        FontCache.simulateKey(12);
                    }
                    if (button == 1) {
                        FontCache.simulateKey(14);
                    }
                    if (button == 2) {
                        FontCache.simulateKey(18);
                    }
                    if (button == 3) {
                        FontCache.simulateKey(20);
                    }
                    if (button == 4) {
                        FontCache.simulateKey(22);
                    }
                    if (button == 5) {
                        FontCache.simulateKey(21);
                    }
                }
            }
            // This area is mapped only while uiImages is set.
            if (x > 0 && x < 120 && y > 0 && y < 40) {
                FontCache.simulateKey(11);
            }
        }
        // A tap in the bottom-left corner returns early, so the bottom-right test is skipped.
        if (x > 0 && x < 50 && y > 270 && y < 320) {
            FontCache.simulateKey(9);
            return;
        }
        if (x > 190 && x < 240 && y > 270 && y < 320) {
            FontCache.simulateKey(10);
        }
    }

    public final void pointerReleased(int x, int y) {}

    /**
     * Edges count as overlapping, because only strict gaps return false.
     */
    private static boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        if ((y2 + h2 < y1) | (y2 > y1 + h1) | (x2 + w2 < x1) | (x2 > x1 + w1)) {
            return false;
        }
        return true;
    }

    /**
     * Any release stops the walking animation in states 30, 50, 80 and 81. Keys are then cleared,
     * which ends the held-key state.
     */
    private void handleKeyRelease() {
        if (FontCache.anyKeyReleased()) {
            if (screenState == 30) {
                if (moving) {
                    moving = false;
                    if (player.actionType == 1) {
                        player.setActionType((byte) 0);
                    }
                }
            } else if ((screenState == 50 || screenState == 81 || screenState == 80) && player.actionType == 1) {
                player.setActionType((byte) 0);
                moving = false;
            }
            fireHeld = false;
            FontCache.clearKeys();
        }
    }

    /** Whether a direction key is down, for Hero to turn while it attacks. */
    public final boolean isDirectionPressed() {
        return FontCache.isUpPressed() || FontCache.isDownPressed() || FontCache.isLeftPressed() || FontCache.isRightPressed();
    }

    /** The direction key that is down: 0 up, 1 down, 2 left, 3 right. */
    public final int getPressedDirection() {
        return FontCache.isUpPressed() ? 0 : FontCache.isDownPressed() ? 1 : FontCache.isLeftPressed() ? 2 : 3;
    }

    private void handleKeyPress() {
        if (!FontCache.anyKeyPressed()) {
            return;
        }
        switch (screenState) {
            case 0:
                return;
            case 1:
            case 2:
                if (FontCache.isKeyPressed(10, true)) {
                    this.dialog = null;
                    this.screenState = this.previousState;
                    return;
                }
                break;
            case 3:
                // The cursor stays within rows 0 to 2 and does not wrap. The focus on the row
                // being left is reset first.
                if (FontCache.isUpPressed()) {
                    if (settingsCursor > 0) {
                        settingTexts[settingsCursor].scrollY = 0;
                        settingsCursor--;
                        return;
                    }
                    break;
                }
                if (FontCache.isDownPressed()) {
                    if (settingsCursor < 2) {
                        settingTexts[settingsCursor].scrollY = 0;
                        settingsCursor++;
                        return;
                    }
                    break;
                }
                if (FontCache.isKeyPressed(2, true)) {
                    switch (settingsCursor) {
                        case 0:
                            // Lowering the index to 0 releases the player entirely. Any other
                            // index replays with the volume taken from bgmTable.
                            if (bgmIndex > 0) {
                                bgmIndex--;
                                if (bgmIndex == 0) {
                                    musicPlayer.release();
                                    musicPlayer = null;
                                    return;
                                }
                                musicPlayer.rewind();
                                musicPlayer.setVolume(bgmTable[bgmIndex]);
                                musicPlayer.play();
                                return;
                            }
                            return;
                        // Left and right both toggle this setting.
                        case 1:
                            autoRestoreHp = !autoRestoreHp;
                            return;
                        case 2:
                            autoRestoreMp = !autoRestoreMp;
                            break;
                        default:
                            break;
                    }
                    return;
                }
                if (FontCache.isKeyPressed(3, true)) {
                    switch (settingsCursor) {
                        case 0:
                            // Raising from 0 to 1 must go through playMusic, because no player
                            // exists at index 0.
                            if (bgmIndex < bgmTable.length - 1) {
                                bgmIndex++;
                                if (bgmIndex == 1) {
                                    playMusic();
                                    return;
                                }
                                musicPlayer.rewind();
                                musicPlayer.setVolume(bgmTable[bgmIndex]);
                                musicPlayer.play();
                                return;
                            }
                            return;
                        case 1:
                            autoRestoreHp = !autoRestoreHp;
                            return;
                        case 2:
                            autoRestoreMp = !autoRestoreMp;
                            break;
                        default:
                            break;
                    }
                    return;
                }
                // Leaving the options screen saves the settings.
                if (FontCache.isKeyPressed(10, true)) {
                    screenState = previousState;
                    saveSettings();
                    return;
                }
                break;
            case 6:
                loadSettings();
                // Key 10 turns music off and saves. Fire or key 9 turns it on with index 2 if it
                // was off.
                if (FontCache.isKeyPressed(10, true)) {
                    bgmIndex = 0;
                    saveSettings();
                    screenState = 7;
                    return;
                }
                if (!FontCache.isFirePressed(true) && !FontCache.isKeyPressed(9, true)) {
                    break;
                }
                if (bgmIndex == 0) {
                    bgmIndex = 2;
                }
                saveSettings();
                screenState = 7;
                playLogoMusic();
                return;
            case 8:
                if (!FontCache.isKeyPressed(9, true) && !FontCache.isFirePressed(true)) {
                    if (FontCache.isKeyPressed(10, true)) {
                        screenState = 10;
                        return;
                    }
                    break;
                }
                DoMidlet.requestUrl("http://games.example/wap/s.do?j=3channel");
                stopGame();
                return;
            case 9:
                if (!FontCache.isKeyPressed(9, true) && !FontCache.isFirePressed(true)) {
                    if (FontCache.isKeyPressed(10, true)) {
                        previousState = screenState;
                        screenState = 11;
                        return;
                    }
                    break;
                }
                screenState = previousState;
                return;
            case 10:
                // The cover menu ignores input until blinkReady is set. Left and right wrap
                // through items 0 to 6 and restart the blink.
                if (blinkReady) {
                    if (FontCache.isLeftPressed()) {
                        coverIndex--;
                        if (coverIndex < 0) {
                            coverIndex = 6;
                        }
                        blinkActive = true;
                        blinkTimer = 0;
                    } else if (FontCache.isRightPressed()) {
                        coverIndex++;
                        if (coverIndex > 6) {
                            coverIndex = 0;
                        }
                        blinkActive = true;
                        blinkTimer = 0;
                    }
                    if (FontCache.isFirePressed(true)) {
                        switch (coverIndex) {
                            // A new game resets state, enters stage 0, marks every entry of
                            // slotIds as -1, and adds two stacks of equipKeys[8].
                            case 0:
                                playIntro = true;
                                pendingScript = "start.s";
                                loadTables();
                                createHero(0);
                                for (int i = 0; i < slotIds.length; i++) {
                                    slotIds[i] = -1;
                                }
                                player.inventory.items.addElement(new Slot(itemInfos[8], 2));
                                screenState = 20;
                                return;
                            case 1:
                                playIntro = false;
                                loadSlotList("yitian_recordTitle");
                                previousState = 10;
                                screenState = 13;
                                return;
                            case 2:
                                dialog = new ScrollingText2(helpText, 200, 280, font.getHeight() / 10, font.getHeight(), font);
                                previousState = screenState;
                                screenState = 1;
                                return;
                            case 3:
                                settingsCursor = 0;
                                previousState = screenState;
                                screenState = 8;
                                return;
                            case 4:
                                settingsCursor = 0;
                                previousState = screenState;
                                screenState = 3;
                                return;
                            case 5:
                                dialog = new ScrollingText2(aboutText, 200, 280, font.getHeight() / 10, font.getHeight(), font);
                                previousState = screenState;
                                screenState = 2;
                                return;
                            case 6:
                                previousState = screenState;
                                screenState = 9;
                                break;
                            default:
                                break;
                        }
                        return;
                    }
                }
                break;
            case 11:
                if (!FontCache.isKeyPressed(9, true) && !FontCache.isFirePressed(true)) {
                    if (FontCache.isKeyPressed(10, true)) {
                        stopGame();
                        return;
                    }
                    break;
                }
                DoMidlet.requestUrl("http://games.example/wap/s.do?j=3channel");
                stopGame();
                return;
            case 12:
                if (FontCache.isKeyPressed(10, true)) {
                    screenState = 21;
                    releaseIntro();
                    playIntro = false;
                    return;
                }
                break;
            case 13:
                if (FontCache.isUpPressed()) {
                    // The slot cursor wraps at both ends of archiveNames.
                    slotCursor--;
                    if (slotCursor < 0) {
                        slotCursor = (byte) (archiveNames.length - 1);
                        return;
                    }
                    break;
                }
                if (FontCache.isDownPressed()) {
                    slotCursor++;
                    if (slotCursor >= archiveNames.length) {
                        slotCursor = 0;
                        return;
                    }
                    break;
                }
                if (!FontCache.isKeyPressed(9, true) && !FontCache.isFirePressed(true)) {
                    if (FontCache.isKeyPressed(10, true)) {
                        screenState = previousState;
                        return;
                    }
                    break;
                }
                // Only a slot whose role is not -1 can be loaded. The record key is "yitian"
                // followed by the slot key.
                if (archiveFlags[slotCursor] != -1) {
                    loadTables();
                    loadGameState(new StringBuffer("yitian").append(slotKeys[slotCursor]).toString());
                    mapId = ScriptEngine.getVariable("MAP").value;
                    // A MAP value of 0 restarts start.s with the slot's role. Any other value runs
                    // the script named after the map id.
                    if (mapId == 0) {
                        pendingScript = "start.s";
                        ScriptEngine.setVariable("roleType", new IntValue(archiveFlags[slotCursor]));
                        return;
                    }
                    pendingScript = new StringBuffer(String.valueOf(mapId)).append(".s").toString();
                    return;
                }
                break;
            case 18:
                if (!FontCache.isKeyPressed(9, true) && !FontCache.isFirePressed(true)) {
                    if (FontCache.isKeyPressed(10, true)) {
                        screenState = 81;
                        return;
                    }
                    break;
                }
                releaseGame();
                loadCover();
                return;
            // Key 10 leaves the paused state and restarts music.
            case 19:
                if (FontCache.isKeyPressed(10, true)) {
                    screenState = previousState;
                    playMusic();
                    return;
                }
                break;
            case 22:
                handleQuestInput();
                return;
            case 25:
                handleChoiceInput();
                return;
            case 30:
                // 小游戏: 左/右/确认 选择三条通道之一
                if (ScriptEngine.getVariable("SMALL").value == 1) {
                    if (FontCache.isLeftPressed()) {
                        if (jumpPhase == 0 && ledgeIndex < 17 && !falling) {
                            if (jumpPhase <= 0) {
                                jumpPhase = 2;
                            }
                            ledgeIndex++;
                            chosenLane = 0;
                            player.x = laneX[0];
                            return;
                        }
                        break;
                    }
                    if (FontCache.isRightPressed() && !falling) {
                        if (jumpPhase == 0 && ledgeIndex < 17) {
                            if (jumpPhase <= 0) {
                                jumpPhase = 2;
                            }
                            ledgeIndex++;
                            chosenLane = 2;
                            player.x = laneX[2];
                            return;
                        }
                        break;
                    }
                    if (FontCache.isFirePressed(true) && !falling && jumpPhase == 0 && ledgeIndex < 17) {
                        if (jumpPhase <= 0) {
                            jumpPhase = 2;
                        }
                        ledgeIndex++;
                        chosenLane = 1;
                        player.x = laneX[1];
                        return;
                    }
                    break;
                }
                handleFieldInput();
                return;
            case 50:
                handleSpeechInput();
                return;
            case 51:
                handleShopInput();
                return;
            case 70:
                handlePopupQueue();
                return;
            case 80:
                handleMenuInput();
                return;
            case 81:
                handleSystemMenuInput();
                return;
            case 125:
                handleWaitInput();
                return;
            case 126:
                handleGameOverInput();
                break;
            default:
                break;
        }
    }


  private void learnSkill(int index)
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
    this.scriptEngine.pause();
  }

  /**
   * The index packs two values: i / 4 is the action type and i % 4 is the facing. For example, i =
   * 9 gives action 2 and facing 1.
   */
  private void setUnitAction(int unitId, int i, boolean flag)
  {
    Sprite sprite = findUnit(unitId);
    int j = i / 4;
    sprite.facing = (byte)(i % 4);
    sprite.setActionType((byte)j);
    sprite.needsRefresh = true;
    sprite.looping = flag;
    this.scriptEngine.pause();
  }

  private void stopUnitAction(int unitId)
  {
    Sprite sprite = findUnit(unitId);
    sprite.looping = false;
  }

  private void resetUnit(int unitId)
  {
    Sprite sprite = findUnit(unitId);
    sprite.setActionType((byte)3);
  }

  private void setUnitSelected(int unitId, boolean flag)
  {
    Sprite sprite = findUnit(unitId);
    sprite.held = flag;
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
          if ((this.talkTarget != null) && ((this.talkTarget instanceof Actor))) {
            this.talkTarget.setDirection(((Actor)this.talkTarget).homeFacing);
          }
          this.player.setActionType((byte)1);
        }
        if (this.skillKeysOn) {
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
        this.fireHeld = true;
        this.talkStarted = false;
        if (this.player.moveState == 0)
        {
          this.talkTarget = findNextSelectable();
          if ((this.talkTarget != null) && (this.talkTarget.script != null))
          {
            FontCache.clearKeys();
            // turn the target to face the player
            switch (this.player.facing)
            {
            case 0: 
              this.talkTarget.setDirection((byte)1);
              break;
            case 1: 
              this.talkTarget.setDirection((byte)0);
              break;
            case 2: 
              this.talkTarget.setDirection((byte)3);
              break;
            case 3: 
              this.talkTarget.setDirection((byte)2);
              break;
            default: 
              break;
            }
            // Only sprites that have actions are switched to action 0 when a talk starts.
            if (this.talkTarget.actionSet.actionCount > 0) {
              this.talkTarget.setActionType((byte)0);
            }
            this.talkStarted = true;
            this.pendingScript = this.talkTarget.script;
          }
        }
      }
      if (FontCache.isKeyPressed(11, true))
      {
        this.minimapShown = (!this.minimapShown);
      }
      else if (FontCache.isKeyPressed(9, true))
      {
        openSystemMenu();
      }
      else if (!FontCache.confirmOnLeft())
      {
        if (FontCache.isKeyPressed(9, true)) {
          openGameMenu();
        }
      }
      else if (FontCache.isKeyPressed(10, true)) {
        openGameMenu();
      }
      // Key 22 opens panel 4 and skips the check for key 21 in the same frame.
      if (FontCache.isKeyPressed(22, true))
      {
        useQuickSlot(4);
        return;
      }
      if (FontCache.isKeyPressed(21, true)) {
        useQuickSlot(5);
      }
      return;
    }
  }

  /**
   * Input has three levels. When the list is not focused, left and right cycle the five tabs and
   * fire enters one. When the list is focused, the arrows move the cursor. inSubMenu moves
   * optionIndex through optionTexts instead.
   */
  private void handleMenuInput()
  {
    if (!this.listFocused)
    {
      if (FontCache.isLeftPressed())
      {
        this.menuTab--;
        if (this.menuTab < 0) {
          this.menuTab = 4;
        }
        switch (this.menuTab)
        {
        case 0: 
          showEquipDetail();
          return;
        case 1: 
          // This is the page count rounded up at 8 items per page. For example, 17 items give 3
          // pages.
          this.rowCount = (this.player.inventory.items.size() / 8);
          if (this.player.inventory.items.size() % 8 != 0) {
            this.rowCount++;
          }
          this.scrollRow = (this.choiceIndex / 8);
          this.detailText = null;
          this.detailPanel = null;
          return;
        case 2: 
          showSkillDetail();
          return;
        case 4: 
          showQuestDetail();
          return;
        default: 
          this.detailText = null;
          this.detailPanel = null;
          return;
        }
      }
      if (FontCache.isRightPressed())
      {
        this.menuTab++;
        if (this.menuTab > 4) {
          this.menuTab = 0;
        }
        switch (this.menuTab)
        {
        case 0: 
          showEquipDetail();
          return;
        case 1: 
          this.rowCount = (this.player.inventory.items.size() / 8);
          if (this.player.inventory.items.size() % 8 != 0) {
            this.rowCount++;
          }
          this.scrollRow = (this.choiceIndex / 8);
          this.detailText = null;
          this.detailPanel = null;
          return;
        case 2: 
          showSkillDetail();
          return;
        case 4: 
          showQuestDetail();
          return;
        default: 
          this.detailText = null;
          this.detailPanel = null;
          return;
        }
      }
      if ((FontCache.isKeyPressed(9, true)) || (FontCache.isFirePressed(true)))
      {
        switch (this.menuTab)
        {
        case 0: 
          this.listFocused = true;
          showEquipDetail();
          return;
        case 1: 
          // The page is still drawn when there are no items. The list just does not take focus, so
          // the cursor stays on the tab bar.
          if (this.player.inventory.items.size() > 0) {
            this.listFocused = true;
          } else {
            showTextBox("\u6682\u65e0\u7269\u54c1\uff01", 0, (byte)1);
          }
          showListDetail(this.player.inventory.items);
          return;
        case 2: 
          if (Hero.learnedSkills.size() > 0) {
            this.listFocused = true;
          } else {
            showTextBox("\u6682\u65e0\u6280\u80fd\uff01", 0, (byte)1);
          }
          showSkillDetail();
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
          if (this.questTexts.size() > 0) {
            this.listFocused = true;
          } else {
            showTextBox("\u6682\u65e0\u4efb\u52a1\uff01", 0, (byte)1);
          }
          showQuestDetail();
          return;
        default: 
          return;
        }
      }
      // Key 10 on the tab bar closes the menu and sets mode 30.
      if (FontCache.isKeyPressed(10, true))
      {
        closeMenu();
        this.screenState = 30;
        return;
      }
    }
    else if (FontCache.isUpPressed())
    {
      if (!this.inSubMenu)
      {
        switch (this.menuTab)
        {
        case 0: 
          // The equipment tab is a 2-by-2 grid with cursor 0 to 3. Up and down move by 2, and left
          // and right wrap around the four cells.
          if (this.choiceIndex > 1)
          {
            this.choiceIndex -= 2;
            showEquipDetail();
            return;
          }
          return;
        case 1: 
          // Items are shown 8 per page, so cursor / 8 is the page. Up moves back a whole page and
          // is ignored on the first page.
          if ((!this.assigningHotkey) && (this.choiceIndex > 7))
          {
            this.choiceIndex -= 8;
            if (this.replaceMode)
            {
              showListDetail(this.replaceList);
              return;
            }
            if (this.forging)
            {
              if (this.forgeStep == 0)
              {
                showListDetail(this.stoneList);
                return;
              }
              showListDetail(this.forgeList);
              return;
            }
            if (this.feeding)
            {
              showListDetail(this.foodList);
              return;
            }
            showListDetail(this.player.inventory.items);
            return;
          }
          return;
        case 2: 
          if (!this.assigningHotkey)
          {
            this.choiceIndex--;
            if (this.choiceIndex < 0) {
              this.choiceIndex = ((short)(Hero.learnedSkills.size() - 1));
            }
            showSkillDetail();
            return;
          }
          return;
        case 3: 
          // Tab 3 has three entries, 0 to 2: the equipment list, forging and soul stone fusion, as
          // handled on fire.
          this.choiceIndex--;
          if (this.choiceIndex < 0)
          {
            this.choiceIndex = 2;
            return;
          }
          return;
        case 4: 
          this.choiceIndex--;
          if (this.choiceIndex < 0) {
            this.choiceIndex = ((short)(this.questTexts.size() - 1));
          }
          showQuestDetail();
          break;
        default: 
          break;
        }
        return;
      }
      this.optionIndex--;
      if (this.optionIndex < 0)
      {
        this.optionIndex = ((byte)(this.optionTexts.length - 1));
        return;
      }
    }
    else if (FontCache.isDownPressed())
    {
      if (!this.inSubMenu)
      {
        switch (this.menuTab)
        {
        case 0: 
          if (this.choiceIndex < 2)
          {
            this.choiceIndex += 2;
            showEquipDetail();
            return;
          }
          return;
        case 1: 
          if (this.replaceMode)
          {
            if (this.choiceIndex < this.replaceList.size() - 8)
            {
              this.choiceIndex += 8;
              showListDetail(this.replaceList);
              return;
            }
            // When a full row down would overrun the list but a later page exists, the cursor
            // jumps to the last item. With 19 items, cursor 12 fails 12 < 11, then moves to 18
            // because page 1 < page 2.
            if (this.choiceIndex / 8 < (this.replaceList.size() - 1) / 8)
            {
              this.choiceIndex = ((short)(this.replaceList.size() - 1));
              showListDetail(this.replaceList);
              return;
            }
            return;
          }
          if (this.forging)
          {
            if (this.forgeStep == 0)
            {
              if (this.choiceIndex < this.stoneList.size() - 8)
              {
                this.choiceIndex += 8;
                showListDetail(this.stoneList);
                return;
              }
              if (this.choiceIndex / 8 < (this.stoneList.size() - 1) / 8)
              {
                this.choiceIndex = ((short)(this.stoneList.size() - 1));
                showListDetail(this.stoneList);
                return;
              }
              return;
            }
            if (this.choiceIndex < this.forgeList.size() - 8)
            {
              this.choiceIndex += 8;
              showListDetail(this.forgeList);
              return;
            }
            if (this.choiceIndex / 8 < (this.forgeList.size() - 1) / 8)
            {
              this.choiceIndex = ((short)(this.forgeList.size() - 1));
              showListDetail(this.forgeList);
              return;
            }
            return;
          }
          if (this.feeding)
          {
            if (this.choiceIndex < this.foodList.size() - 8)
            {
              this.choiceIndex += 8;
              showListDetail(this.foodList);
              return;
            }
            if (this.choiceIndex / 8 < (this.foodList.size() - 1) / 8)
            {
              this.choiceIndex = ((short)(this.foodList.size() - 1));
              showListDetail(this.foodList);
              return;
            }
            return;
          }
          if (!this.assigningHotkey)
          {
            if (this.choiceIndex < this.player.inventory.items.size() - 8)
            {
              this.choiceIndex += 8;
              showListDetail(this.player.inventory.items);
              return;
            }
            if (this.choiceIndex / 8 < (this.player.inventory.items.size() - 1) / 8)
            {
              this.choiceIndex = ((short)(this.player.inventory.items.size() - 1));
              showListDetail(this.player.inventory.items);
              return;
            }
          }
          return;
        case 2: 
          if (!this.assigningHotkey)
          {
            this.choiceIndex++;
            if (this.choiceIndex > Hero.learnedSkills.size() - 1) {
              this.choiceIndex = 0;
            }
            showSkillDetail();
            return;
          }
          return;
        case 3: 
          this.choiceIndex++;
          if (this.choiceIndex > 2)
          {
            this.choiceIndex = 0;
            return;
          }
          return;
        case 4: 
          this.choiceIndex++;
          if (this.choiceIndex > this.questTexts.size() - 1) {
            this.choiceIndex = 0;
          }
          showQuestDetail();
          break;
        default: 
          break;
        }
        return;
      }
      this.optionIndex++;
      if (this.optionIndex > this.optionTexts.length - 1)
      {
        this.optionIndex = 0;
        return;
      }
    }
    else
    {
      if (FontCache.isLeftPressed())
      {
        switch (this.menuTab)
        {
        case 0: 
          if (!this.inSubMenu)
          {
            this.choiceIndex--;
            if (this.choiceIndex < 0) {
              this.choiceIndex = 3;
            }
            showEquipDetail();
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
            if (this.choiceIndex > 0)
            {
              this.choiceIndex--;
              if (this.replaceMode)
              {
                showListDetail(this.replaceList);
                return;
              }
              if (this.forging)
              {
                if (this.forgeStep == 0)
                {
                  showListDetail(this.stoneList);
                  return;
                }
                showListDetail(this.forgeList);
                return;
              }
              if (this.feeding)
              {
                showListDetail(this.foodList);
                return;
              }
              showListDetail(this.player.inventory.items);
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
        switch (this.menuTab)
        {
        case 0: 
          if (!this.inSubMenu)
          {
            this.choiceIndex++;
            if (this.choiceIndex > 3) {
              this.choiceIndex = 0;
            }
            showEquipDetail();
            return;
          }
          return;
        case 1: 
          if (!this.inSubMenu)
          {
            if (this.replaceMode)
            {
              if (this.choiceIndex < this.replaceList.size() - 1)
              {
                this.choiceIndex++;
                showListDetail(this.replaceList);
                return;
              }
              return;
            }
            if (this.forging)
            {
              if (this.forgeStep == 0)
              {
                if (this.choiceIndex < this.stoneList.size() - 1)
                {
                  this.choiceIndex++;
                  showListDetail(this.stoneList);
                  return;
                }
                return;
              }
              if (this.choiceIndex < this.forgeList.size() - 1)
              {
                this.choiceIndex++;
                showListDetail(this.forgeList);
                return;
              }
              return;
            }
            if (this.feeding)
            {
              if (this.choiceIndex < this.foodList.size() - 1)
              {
                this.choiceIndex++;
                showListDetail(this.foodList);
                return;
              }
              return;
            }
            if (this.assigningHotkey)
            {
              this.hotkeySlot = ((byte)(this.hotkeySlot == 4 ? 5 : 4));
              return;
            }
            if (this.choiceIndex < this.player.inventory.items.size() - 1)
            {
              this.choiceIndex++;
              showListDetail(this.player.inventory.items);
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
          if (this.replaceMode)
          {
            this.replaceMode = false;
            this.menuTab = 0;
            // Cancelling an equipment choice moves the cursor back to the slot of the highlighted
            // candidate on the equipment tab.
            this.choiceIndex = ((Equipment)this.replaceList.elementAt(this.choiceIndex)).template.slot;
            showEquipDetail();
            return;
          }
          if (this.inSubMenu)
          {
            this.inSubMenu = false;
            this.optionTexts = null;
            return;
          }
          if (this.assigningHotkey)
          {
            this.assigningHotkey = false;
            return;
          }
          if (this.feeding)
          {
            this.feeding = false;
            this.menuTab = 3;
            this.choiceIndex = 0;
            this.detailPanel = null;
            return;
          }
          if (this.forging)
          {
            this.forging = false;
            this.menuTab = 3;
            this.choiceIndex = 1;
            this.detailPanel = null;
            return;
          }
          this.listFocused = false;
          this.choiceIndex = 0;
          if (this.menuTab == 1) {
            this.detailPanel = null;
          }
        }
      }
      else
      {
        if (this.menuTab == 0)
        {
          // In the slot's option list, option 0 opens the candidates for that slot. Any other
          // option unequips the slot by passing null.
          if (this.inSubMenu)
          {
            this.inSubMenu = false;
            if (this.optionIndex == 0)
            {
              enterReplaceMode();
              return;
            }
            this.player.equip((byte)this.choiceIndex, null);
            showEquipDetail();
            return;
          }
          openActionMenu((Vector)null);
          return;
        }
        if (this.menuTab == 1)
        {
          if (this.replaceMode)
          {
            Equipment equipment = (Equipment)this.replaceList.elementAt(this.choiceIndex);
            this.player.equip(equipment.template.slot, equipment);
            this.choiceIndex = equipment.template.slot;
            this.menuTab = 0;
            showEquipDetail();
            this.replaceMode = false;
            return;
          }
          if (this.forging)
          {
            if (this.forgeStep == 0)
            {
              // Step 0 picks a stone, and step 1 lists the weapons it can be applied to, starting
              // from the top of page 0.
              this.chosenStone = ((ConsumableStack)this.stoneList.elementAt(this.choiceIndex));
              this.choiceIndex = 0;
              this.scrollRow = 0;
              this.forgeStep = 1;
              showListDetail(this.forgeList);
              showTextBox("\u8bf7\u9009\u62e9\u9700\u8981\u5f3a\u5316\u7684\u6b66\u5668", 0, (byte)1);
              return;
            }
            // forgeIndices maps a row of forgeList to the item's index in the inventory, which is
            // what enhanceWeapon expects.
            enhanceWeapon(((Integer)this.forgeIndices.elementAt(this.choiceIndex)).intValue());
            return;
          }
          if (this.feeding)
          {
            if (this.inSubMenu)
            {
              handleActionSelect(this.foodList);
              return;
            }
            openActionMenu(this.foodList);
            return;
          }
          if (this.inSubMenu)
          {
            handleActionSelect(this.player.inventory.items);
            return;
          }
          // When assigning a hotkey, the slot first drops the chosen item type, then rebinds it
          // and recounts all matching stacks.
          if (this.assigningHotkey)
          {
            this.assigningHotkey = false;
            byte typeId = ((Slot)this.player.inventory.items.elementAt(this.choiceIndex)).info.typeId;
            clearQuickSlot(typeId, false);
            slotIds[this.hotkeySlot] = typeId;
            // slotItemCounts has one entry per item slot, indexed by hotkeySlot - 4. Stacks of 5
            // and 3 of the same type show 8.
            this.slotItemCounts[(this.hotkeySlot - 4)] = 0;
            // total up every stack of this item type for the quick slot
            for (int j = 0; j < this.player.inventory.items.size(); j++)
            {
              Object object;
              if (((object = this.player.inventory.items.elementAt(j)) instanceof Slot) && (((Slot)object).info.typeId == typeId)) {
                this.slotItemCounts[(this.hotkeySlot - 4)] += ((Slot)object).count;
              }
            }
            byte subType = ((Slot)this.player.inventory.items.elementAt(this.choiceIndex)).info.subType;
            Hero.cacheSkillFrame(this.player.itemImage, this.player.itemFrameBuffers, this.hotkeySlot - 4, subType, this.player.itemIconWidth, this.player.itemIconHeight);
            return;
          }
          openActionMenu(this.player.inventory.items);
          return;
        }
        if (this.menuTab == 2)
        {
          if (this.assigningHotkey)
          {
            this.assigningHotkey = false;
            int skillId = ((Integer)Hero.learnedSkills.elementAt(this.choiceIndex)).intValue();
            clearQuickSlot(skillId, true);
            slotIds[this.hotkeySlot] = skillId;
            // The skill is bound to the chosen slot and its energy is reset, so a rebound skill
            // starts from empty.
            this.player.equipSkillSlot(this.hotkeySlot, slotIds[this.hotkeySlot]);
            this.player.resetSkillEnergy(this.hotkeySlot);
            return;
          }
          // only active skills (ids below 4) can be bound to a hotkey
          if (((Integer)Hero.learnedSkills.elementAt(this.choiceIndex)).intValue() < 4)
          {
            this.assigningHotkey = true;
            this.hotkeySlot = 0;
            return;
          }
          showTextBox("\u88ab\u52a8\u6280\u80fd\u65e0\u6cd5\u8bbe\u7f6e\u5feb\u6377\u65b9\u5f0f\uff01", 0, (byte)1);
          return;
        }
        if (this.menuTab == 3)
        {
          if (this.choiceIndex == 0)
          {
            enterFoodMode();
            return;
          }
          if (this.choiceIndex == 1)
          {
            enterSoulMode();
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
      switch (this.chosenStone.type.kind)
      {
      case 1: 
        item.burnChance = this.chosenStone.type.burnChance;
        item.burnDuration = this.chosenStone.type.burnDuration;
        item.burnAmount = this.chosenStone.type.burnAmount;
        break;
      case 2: 
        item.freezeChance = this.chosenStone.type.freezeChance;
        item.freezeDuration = this.chosenStone.type.freezeDuration;
        break;
      case 3: 
        item.poisonChance = this.chosenStone.type.poisonChance;
        item.poisonDuration = this.chosenStone.type.poisonDuration;
        item.poisonAmount = this.chosenStone.type.poisonAmount;
        break;
      case 4: 
        item.strikeChance = this.chosenStone.type.strikeChance;
        break;
      case 5: 
        item.lifestealPct = this.chosenStone.type.lifestealPct;
        break;
      default: 
        break;
      }
      item.bonusType = this.chosenStone.type.kind;
      
      item.buildDescription();
      this.player.inventory.reduceConsumable(this.chosenStone, 1);
      
      showTextBox("\u5f3a\u5316\u6210\u529f\uff01", 0, (byte)1);
      if (this.allyActor != null)
      {
        if (this.allyActor.level < 3) {
          showTextBox("\u5e7b\u517d\u6210\u957f\u5ea6\u589e\u52a05", 0, (byte)1);
        }
        this.allyActor.grow(5);
      }
    }
    else if (item.bonusType == this.chosenStone.type.kind)
    {
      if (!item.maxed)
      {
        boolean flag1;
        boolean flag2;
        switch (this.chosenStone.type.kind)
        {
        case 1: 
          flag1 = false;
          flag2 = false;
          // The percentage growth uses integer division, so small stats can stop growing. Attack
          // 40 with a 25 gain becomes 40 + 40*25/100 = 50. Attack 3 with the same gain adds
          // 3*25/100 = 0.
          if (item.burnChance + item.burnChance * this.chosenStone.type.burnChance / 100 < 100) {
            item.burnChance += item.burnChance * this.chosenStone.type.burnChance / 100;
          } else {
            flag1 = true;
          }
          if (item.burnAmount + this.chosenStone.type.burnAmount < item.template.maxStat >> 1) {
            item.burnAmount += this.chosenStone.type.burnAmount;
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
          if (item.freezeChance + item.freezeChance * this.chosenStone.type.freezeChance / 100 < 50)
          {
            item.freezeChance += item.freezeChance * this.chosenStone.type.freezeChance / 100;
            break;
          }
          item.maxed = true;
          break;
        case 3: 
          flag1 = false;
          flag2 = false;
          if (item.poisonChance + item.poisonChance * this.chosenStone.type.poisonChance / 100 < 100) {
            item.poisonChance += item.poisonChance * this.chosenStone.type.poisonChance / 100;
          } else {
            flag1 = true;
          }
          if (item.poisonAmount + this.chosenStone.type.poisonAmount < item.template.maxStat >> 1) {
            item.poisonAmount += this.chosenStone.type.poisonAmount;
          } else {
            flag2 = true;
          }
          if ((flag1) && (flag2)) {
            item.maxed = true;
          }
          break;
        case 4: 
          if (item.strikeChance + item.strikeChance * this.chosenStone.type.strikeChance / 100 < 60)
          {
            item.strikeChance += item.strikeChance * this.chosenStone.type.strikeChance / 100;
            break;
          }
          item.maxed = true;
          break;
        case 5: 
          if (item.lifestealPct + item.lifestealPct * this.chosenStone.type.lifestealPct / 100 < 255)
          {
            item.lifestealPct += item.lifestealPct * this.chosenStone.type.lifestealPct / 100;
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
        this.player.inventory.reduceConsumable(this.chosenStone, 1);
        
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
    this.menuTab = 3;
    this.choiceIndex = 1;
    this.detailPanel = null;
  }

  /**
   * Fuses every stack with an even type id that holds at least two stones. One random roll against
   * the ally's fusionChance decides for all stacks together. Without an ally, nothing is fused and
   * no message appears.
   */
  private void fuseSoulStones()
  {
    this.stoneList = new Vector(5);
    // collect stacks whose type id is even: those can be fused into the next type
    for (int j = 0; j < this.player.inventory.items.size(); j++)
    {
      ConsumableStack stack;
      if ((this.player.inventory.items.elementAt(j) instanceof ConsumableStack) && ((stack = (ConsumableStack)this.player.inventory.items.elementAt(j)).type.id % 2 == 0)) {
        this.stoneList.addElement(stack);
      }
    }
    // Only stones with an even type id count toward fusion, so other stones never trigger this
    // path.
    if (this.stoneList.size() <= 0)
    {
      showTextBox("\u5305\u88f9\u4e2d\u6ca1\u6709\u53ef\u7528\u6765\u5408\u6210\u7684\u9b42\u7cbe\u77f3\uff01", 0, (byte)1);
      return;
    }
    StringBuffer sb = new StringBuffer();
    boolean fused = false;
    int growth = 0;
    if ((this.allyActor != null) && (DrawUtil.randomRange(0, 100) < this.allyActor.levelTemplate.fusionChance)) {
      for (int j = 0; j < this.stoneList.size(); j++)
      {
        ConsumableStack stack;
        if ((stack = (ConsumableStack)this.stoneList.elementAt(j)).count > 1)
        {
          // The count is read before consumeItem takes stones from this stack. An odd count leaves
          // one stone behind. For example, 7 stones of id 2 use 6, add 3 of id 3 and add 6 to
          // growth.
          int count = stack.count;
          byte typeId = stack.type.id;
          if (stack.count % 2 == 0) {
            this.player.inventory.reduceConsumable(stack, count);
          } else {
            this.player.inventory.reduceConsumable(stack, count - 1);
          }
          // This relies on consumableTypes holding an entry at typeId + 1 for every even id found
          // in the inventory.
          this.player.inventory.addConsumable(consumableTypes[typeId + 1], count >> 1);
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


    private void handleSystemMenuInput() {
        if (FontCache.isUpPressed()) {
            // The main menu has seven entries, 0 to 6, and the cursor wraps at both ends.
            this.systemMenuIndex = (byte) (this.systemMenuIndex - 1);
            if (this.systemMenuIndex < 0) {
                this.systemMenuIndex = 6;
            }
        } else if (FontCache.isDownPressed()) {
            this.systemMenuIndex = (byte) (this.systemMenuIndex + 1);
            if (this.systemMenuIndex > 6) {
                this.systemMenuIndex = 0;
            }
        } else if ((!FontCache.isKeyPressed(9, true)) && (!FontCache.isFirePressed(true))) {
            // Key 10 returns to state 30 without acting.
            if ((FontCache.isKeyPressed(10, true))) {
                this.screenState = 30;
            }
        } else {
            switch (this.systemMenuIndex) {
                case 0:
                    this.screenState = 30;
                    break;
                case 1:
                    // Slot 1 of the archive arrays is filled before saving, so the title record
                    // written next carries this save's hero index and text.
                    this.archiveFlags[1] = (byte) Hero.heroIndex;
                    this.archiveTitles[1] = this.mapTitle;

                    saveSlotList("yitian_recordTitle");
                    // The save key is the fixed prefix plus slotKeys[1].
                    boolean saved = saveGameState("yitian" + this.slotKeys[1]);
                    this.screenState = 30;
                    queueBanner(saved ? "保存成功" : "保存失败");
                    break;
                case 2:
                    loadSlotList("yitian_recordTitle");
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
        // Otherwise they move through optionTexts and adjust the quantity. When sellMode is set
        // the list is player.inventory.items, for selling; otherwise it is shopStock, for buying.
        if (!this.inSubMenu) {
            if (FontCache.isLeftPressed()) {
                if (this.choiceIndex > 0) {
                    this.choiceIndex = (short) (this.choiceIndex - 1);
                    if (!this.sellMode) {
                        showListDetail(this.shopStock);
                    } else {
                        showListDetail(this.player.inventory.items);
                    }
                }
            } else if (FontCache.isRightPressed()) {
                if (!this.sellMode) {
                    if (this.choiceIndex < this.shopStock.size() - 1) {
                        this.choiceIndex = (short) (this.choiceIndex + 1);
                        showListDetail(this.shopStock);
                    }
                } else if (this.choiceIndex < this.player.inventory.items.size() - 1) {
                    this.choiceIndex = (short) (this.choiceIndex + 1);
                    showListDetail(this.player.inventory.items);
                }
            } else if (FontCache.isUpPressed()) {
                // The list is a grid eight wide. Left and Right step by one, and Up and Down step
                // by eight.
                if (this.choiceIndex > 7) {
                    this.choiceIndex = (short) (this.choiceIndex - 8);
                    if (!this.sellMode) {
                        showListDetail(this.shopStock);
                    } else {
                        showListDetail(this.player.inventory.items);
                    }
                }
            } else if (FontCache.isDownPressed()) {
                if (!this.sellMode) {
                    // When fewer than eight entries remain below, Down jumps to the last entry
                    // only if it sits in a later row of eight. With 13 entries, index 3 moves to
                    // 11, index 6 jumps to 12, and index 9 stays put.
                    if (this.choiceIndex < this.shopStock.size() - 8) {
                        this.choiceIndex = (short) (this.choiceIndex + 8);
                        showListDetail(this.shopStock);
                    } else if (this.choiceIndex / 8 < (this.shopStock.size() - 1) / 8) {
                        this.choiceIndex = (short) (this.shopStock.size() - 1);
                        showListDetail(this.shopStock);
                    }
                } else if (this.choiceIndex < this.player.inventory.items.size() - 8) {
                    this.choiceIndex = (short) (this.choiceIndex + 8);
                    showListDetail(this.player.inventory.items);
                } else if (this.choiceIndex / 8 < (this.player.inventory.items.size() - 1) / 8) {
                    this.choiceIndex = (short) (this.player.inventory.items.size() - 1);
                    showListDetail(this.player.inventory.items);
                }
            } else if ((FontCache.isKeyPressed(9, true)) || (FontCache.isFirePressed(true))) {
                if (this.sellMode) {
                    openActionMenu(this.player.inventory.items);
                } else {
                    openActionMenu(this.shopStock);
                }
            } else if ((FontCache.isKeyPressed(10, true))) {
                this.sellMode = false;
                closeMenu();
            }
        } else if (FontCache.isUpPressed()) {
            this.optionIndex = (byte) (this.optionIndex - 1);
            if (this.optionIndex < 0) {
                this.optionIndex = (byte) (this.optionTexts.length - 1);
            }
        } else if (FontCache.isDownPressed()) {
            this.optionIndex = (byte) (this.optionIndex + 1);
            if (this.optionIndex > this.optionTexts.length - 1) {
                this.optionIndex = 0;
            }
        } else if (FontCache.isKeyPressed(2, true)) {
            // Only dialogType 0 and 2 take a quantity, and it never drops below 1. dialogType 1, a
            // single Equipment, keeps the fixed price set in openActionMenu.
            if ((this.dialogType == 0) || (this.dialogType == 2)) {
                if (this.tradeCount > 1) {
                    this.tradeCount -= 1;
                }
                if (!this.sellMode) {
                    // Buying charges the full unit price times the quantity.
                    this.tradePrice = (this.tradeCount * this.chosenSlot.info.price);
                } else if (this.dialogType == 0) {
                    // Selling pays half the unit price times the quantity. The multiply binds
                    // before the shift, so 3 × 25 >> 1 gives 37, rounded down.
                    this.tradePrice = (this.tradeCount * this.chosenSlot.info.price >> 1);
                } else if (this.dialogType == 2) {
                    this.tradePrice = (this.tradeCount * this.chosenStones.type.price >> 1);
                }
            }
        } else if (FontCache.isKeyPressed(3, true)) {
            if ((this.dialogType == 0) || (this.dialogType == 2)) {
                if (this.sellMode) {
                    if (this.dialogType == 0) {
                        if (this.tradeCount < this.chosenSlot.count) {
                            this.tradeCount += 1;
                        }
                        this.tradePrice = (this.tradeCount * this.chosenSlot.info.price >> 1);
                    } else if (this.dialogType == 2) {
                        if (this.tradeCount < this.chosenStones.count) {
                            this.tradeCount += 1;
                        }
                        this.tradePrice = (this.tradeCount * this.chosenStones.type.price >> 1);
                    }
                } else if (this.tradeCount < 20) {
                    this.tradeCount += 1;

                    this.tradePrice = (this.tradeCount * this.chosenSlot.info.price);
                }
            }
        } else if ((FontCache.isKeyPressed(9, true)) || (FontCache.isFirePressed(true))) {
            if (this.sellMode) {
                Object item = this.player.inventory.items.elementAt(this.choiceIndex);

                if (this.optionIndex == 0) {
                    // Money is added only while the total is below 99999999, but the item is
                    // removed either way.
                    if (this.player.inventory.gold < 99999999) {
                        this.player.inventory.gold += this.tradePrice;
                    }
                    if ((item instanceof Equipment)) {
                        this.player.inventory.removeAt(this.choiceIndex);
                    } else if ((item instanceof ConsumableStack)) {
                        this.player.inventory.reduceConsumable((ConsumableStack) item, this.tradeCount);
                    } else {
                        this.player.inventory.reduceItem((Slot) item, this.tradeCount);
                        adjustItemCount(((Slot) item).info, this.tradeCount, false);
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
                    showListDetail(this.player.inventory.items);
                }
            } else if (this.optionIndex == 0) {
                Object stock = this.shopStock.elementAt(this.choiceIndex);
                // The purchase goes through only if the full cost is covered. Otherwise nothing is
                // deducted and nothing is added.
                if (this.player.inventory.gold >= this.tradePrice) {
                    this.player.inventory.gold -= this.tradePrice;
                    this.player.inventory.addItem(((Slot) stock).info, this.tradeCount);
                    adjustItemCount(((Slot) stock).info, this.tradeCount, true);
                    if (this.shopStock.size() > 0) {
                        if (this.choiceIndex > this.shopStock.size() - 1) {
                            this.choiceIndex -= 1;
                        }
                    } else {
                        this.choiceIndex = 0;
                    }
                    showListDetail(this.shopStock);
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

    private void showEquipDetail() {
        this.detailX = (this.panelX + 5);
        this.detailY = (this.panelY + 135);
        // choiceIndex is the equipment slot index here. An empty slot clears the panel.
        if (this.player.equipment[this.choiceIndex] != null) {
            this.detailPanel = new ScrollingText2(this.player.equipment[this.choiceIndex].getDescription() + "\n{fc=s0,bc=0}" + this.player.equipment[this.choiceIndex].description, this.panelWidth - 10, 48, font.getHeight() / 10, font.getHeight(), font);
        } else {
            this.detailPanel = null;
        }
    }

    private void showSkillDetail() {
        this.detailX = (this.panelX + 5);
        this.detailY = (this.panelY + 132);
        this.detailText = Hero.getSkillName(this.choiceIndex);
        if (Hero.getSkillDescription(this.choiceIndex) != null) {
            this.detailPanel = new ScrollingText2("{fc=s0,bc=0}" +
                    Hero.getSkillDescription(this.choiceIndex), this.panelWidth - 10, 48, font.getHeight() / 10, font.getHeight(), font);
        } else {
            this.detailPanel = null;
        }
    }

    private void showQuestDetail() {
        this.detailX = (this.panelX + 5);
        this.detailY = (this.panelY + 132);
        String str = null;
        // An empty questTexts clears the panel. Otherwise choiceIndex must lie within it.
        if (this.questTexts.size() > 0) {
            str = (String) this.questTexts.elementAt(this.choiceIndex);
        }
        if (str != null) {
            this.detailPanel = new ScrollingText2("{fc=s0,bc=0}" + str, this.panelWidth - 10, 48, font.getHeight() / 10, font.getHeight(), font);
        } else {
            this.detailPanel = null;
        }
    }

    // Lists are shown eight entries per page.
    private void showListDetail(Vector list) {
        // elementAt(choiceIndex) below needs choiceIndex inside the list. An empty list only
        // clears the panel.
        if (list.size() > 0) {
            this.scrollRow = (this.choiceIndex / 8);
            // This rounds up. With 17 entries there are 2 full groups plus 1, so rowCount is 3.
            this.rowCount = (list.size() / 8);
            if (list.size() % 8 != 0) {
                this.rowCount += 1;
            }
            // Rows 0–2 put the detail panel below the selected row, so row 1 gives baseY + 106.
            // Rows 3–6 put it above, at baseY − 20 + row × 18. Row 7 and beyond stay at baseY +
            // 88, the row-6 position.
            if (this.scrollRow < 3) {
                this.detailY = (this.panelY + 70 + (this.scrollRow + 1) * 18);
            } else if (this.scrollRow >= 7) {
                this.detailY = (this.panelY - 20 + 108);
            } else {
                this.detailY = (this.panelY - 20 + this.scrollRow * 18);
            }
            this.detailX = (this.panelX + 25);
            Object entry = list.elementAt(this.choiceIndex);
            String description = "";
            if ((entry instanceof Slot)) {
                this.detailText = ((Slot) entry).describe();
                description = ((Slot) entry).info.description;
            } else if ((entry instanceof ConsumableStack)) {
                this.detailText = ((ConsumableStack) entry).describe();
                description = ((ConsumableStack) entry).type.description;
            } else if ((entry instanceof Equipment)) {
                this.detailText = ((Equipment) entry).getDescription();
                description = ((Equipment) entry).description;
            }
            this.detailPanel = new ScrollingText2(this.detailText + "\n{fc=s0,bc=0}" + description, this.panelWidth - 50, 54, font.getHeight() / 10, font.getHeight(), font);
        } else {
            this.detailPanel = null;
        }
    }

    private void openActionMenu(Vector list) {
        // An empty list opens no menu. A null list is allowed and means the menu for
        // player.equipment[choiceIndex].
        if ((list != null) && (list.size() < 1)) {
            return;
        }
        this.inSubMenu = true;
        this.optionTexts = null;
        this.optionIndex = 0;
        Object entry;
        if (list == this.player.inventory.items) {
            // The dialogType set here decides how handleShopInput prices and bounds the quantity:
            // 0 for a Slot, 1 for Equipment, 2 for a ConsumableStack. Each starts at quantity 1
            // and half price.
            if (this.sellMode) {
                entry = list.elementAt(this.choiceIndex);
                if ((entry instanceof Slot)) {
                    this.tradeCount = 1;
                    this.chosenSlot = ((Slot) entry);
                    this.tradePrice = (this.chosenSlot.info.price >> 1);
                    this.dialogType = 0;
                } else if ((entry instanceof Equipment)) {
                    this.dialogType = 1;
                    this.tradePrice = (((Equipment) entry).template.basePrice >> 1);
                } else {
                    this.tradeCount = 1;
                    this.chosenStones = ((ConsumableStack) entry);
                    this.tradePrice = (this.chosenStones.type.price >> 1);
                    this.dialogType = 2;
                }
                this.optionTexts = new String[2];
                this.optionTexts[0] = "出售";
                this.optionTexts[1] = "取消";
            } else {
                entry = list.elementAt(this.choiceIndex);
                if ((entry instanceof Equipment)) {
                    this.optionTexts = new String[3];
                    this.optionTexts[0] = "装备";
                    this.optionTexts[1] = "丢弃";
                    this.optionTexts[2] = "取消";
                } else if ((entry instanceof Slot)) {
                    // Slots with rarity below 2 get four entries. handleActionSelect relies on
                    // this order: 0 shortcut, 1 use, 2 discard.
                    if (((Slot) entry).info.rarity < 2) {
                        this.optionTexts = new String[4];
                        this.optionTexts[0] = "设置快捷键";
                        this.optionTexts[1] = "食用";
                        this.optionTexts[2] = "丢弃";
                        this.optionTexts[3] = "取消";
                    } else {
                        this.optionTexts = new String[2];
                        this.optionTexts[0] = "丢弃";
                        this.optionTexts[1] = "取消";
                    }
                } else {
                    this.optionTexts = new String[2];
                    this.optionTexts[0] = "丢弃";
                    this.optionTexts[1] = "取消";
                }
            }
        } else if (list == this.shopStock) {
            entry = list.elementAt(this.choiceIndex);
            if ((entry instanceof Slot)) {
                this.chosenSlot = ((Slot) entry);
                this.dialogType = 0;
                this.tradeCount = 1;
                this.tradePrice = this.chosenSlot.info.price;
            }
            this.optionTexts = new String[2];
            this.optionTexts[0] = "购买";
            this.optionTexts[1] = "取消";
        } else if (list == null) {
            if (this.player.equipment[this.choiceIndex] == null) {
                this.optionTexts = new String[1];
                this.optionTexts[0] = "装备";
            } else {
                this.optionTexts = new String[2];
                this.optionTexts[0] = "换装";
                this.optionTexts[1] = "取下";
            }
        } else if (list == this.foodList) {
            this.optionTexts = new String[2];
            this.optionTexts[0] = "食用";
            this.optionTexts[1] = "取消";
        }
        // The width is the first entry's width plus 26 pixels.
        this.optionWidth = (font.stringWidth(this.optionTexts[0]) + 26);
    }

    private void enterReplaceMode() {
        this.replaceList = new Vector(5);
        for (int i = 0; i < this.player.inventory.items.size(); i++) {
            Equipment equipment;
            // choiceIndex is the equipment slot being replaced here. It is reset to 0 below so
            // that it indexes replaceList.
            if (((this.player.inventory.items.elementAt(i) instanceof Equipment)) && ((equipment = (Equipment) this.player.inventory.items.elementAt(i)).template.slot == this.choiceIndex)) {
                this.replaceList.addElement(equipment);
            }
        }
        if (this.replaceList.size() > 0) {
            this.replaceMode = true;
            this.menuTab = 1;
            this.choiceIndex = 0;
            showListDetail(this.replaceList);
        } else {
            showTextBox("无可更换装备", 0, (byte) 1);
        }
    }

    private void enterFoodMode() {
        this.foodList = new Vector();
        for (int i = 0; i < this.player.inventory.items.size(); i++) {
            Slot slot;
            // Only Slots with rarity 0 are offered. While feeding is set, handleActionSelect
            // uses the chosen one on allyActor.
            if (((this.player.inventory.items.elementAt(i) instanceof Slot)) && ((slot = (Slot) this.player.inventory.items.elementAt(i)).info.rarity == 0)) {
                this.foodList.addElement(slot);
            }
        }
        if (this.foodList.size() <= 0) {
            this.feeding = false;
            showTextBox("包裹中没有食物！", 0, (byte) 1);
            return;
        }
        this.feeding = true;
        this.menuTab = 1;
        this.choiceIndex = 0;
        showListDetail(this.foodList);
    }

    private void enterSoulMode() {
        this.stoneList = new Vector(10);
        this.forgeList = new Vector(10);
        this.forgeIndices = new Vector(10);
        for (int i = 0; i < this.player.inventory.items.size(); i++) {
            if ((this.player.inventory.items.elementAt(i) instanceof ConsumableStack)) {
                ConsumableStack stack = (ConsumableStack) this.player.inventory.items.elementAt(i);

                this.stoneList.addElement(stack);
            }
            Equipment equipment;
            // Only Equipment whose template.slot is 0 is collected here.
            if (((this.player.inventory.items.elementAt(i) instanceof Equipment)) && ((equipment = (Equipment) this.player.inventory.items.elementAt(i)).template.slot == 0)) {
                this.forgeList.addElement(equipment);
                // forgeIndices runs parallel to forgeList: entry k holds the inventory index of
                // forgeList entry k.
                this.forgeIndices.addElement(new Integer(i));
            }
        }
        // Stones are checked before equipment, so when neither is present only the stone message
        // appears.
        if (this.stoneList.size() <= 0) {
            this.forging = false;
            showTextBox("包裹中没有魂精石！", 0, (byte) 1);
            return;
        }
        if (this.forgeList.size() <= 0) {
            showTextBox("包裹中没有兵器！", 0, (byte) 1);
            return;
        }
        this.scrollRow = 0;
        this.forging = true;
        this.menuTab = 1;
        this.choiceIndex = 0;
        this.forgeStep = 0;
        showTextBox("请选择魂精。\n{fc=s4,bc=0}注意：只能强化无附加特殊属性（特殊属性包括暴击、吸血、冰冻、灼烧和毒性攻击）或与魂精具有相同属性的武器。", 0, (byte) 1);
        showListDetail(this.stoneList);
    }

    private void handleActionSelect(Vector list) {
        Object entry = list.elementAt(this.choiceIndex);
        this.inSubMenu = false;
        this.optionTexts = null;
        Object item;
        int i;
        if ((entry instanceof Equipment)) {
            item = (Equipment) entry;
            if (this.optionIndex == 0) {
                // After equipping, the view switches to menuTab 0 with the cursor on the slot just
                // filled.
                this.player.equip(((Equipment) item).template.slot, (Equipment) item);
                this.menuTab = 0;
                this.choiceIndex = ((Equipment) item).template.slot;
                showEquipDetail();
            } else if (this.optionIndex == 1) {
                this.player.inventory.removeEquipment((Equipment) item);
                if (this.choiceIndex >= this.player.inventory.items.size()) {
                    this.choiceIndex -= 1;
                    if (this.choiceIndex < 0) {
                        this.choiceIndex = 0;
                    }
                }
                showListDetail(list);
            }
        } else if ((entry instanceof Slot)) {
            item = (Slot) entry;
            if (this.optionIndex == 0) {
                if (this.feeding) {
                    this.feeding = false;
                    // slotIds[4] and slotIds[5] pair with itemCharge[0] and itemCharge[1]. An item
                    // bound there cannot be used until its charge reaches 10.
                    for (i = 0; i < 2; i++) {
                        if (((slotIds[(i + 4)] != ((Slot) item).info.typeId) || (this.player.itemCharge[i] >= 10))
                        ) {
                            continue;
                        }
                        addMessage("物品尚未冷却！请稍后使用。");
                        this.listFocused = false;
                        // A blocked use in this mode also closes the dialog and returns to state
                        // 30. The block in the next branch only shows the message.
                        closeMenu();
                        this.screenState = 30;
                        return;
                    }
                    useItem((Slot) item, allyActor);
                    this.player.inventory.reduceItem((Slot) item, 1);
                    adjustItemCount(((Slot) item).info, 1, false);
                } else if (((Slot) item).info.rarity != 2) {
                    this.assigningHotkey = true;
                    this.hotkeySlot = 4;
                } else {
                    this.player.inventory.removeItem((Slot) item);
                    if (this.choiceIndex >= this.player.inventory.items.size()) {
                        this.choiceIndex -= 1;
                        if (this.choiceIndex < 0) {
                            this.choiceIndex = 0;
                        }
                        showListDetail(list);
                    }
                }
            } else if (this.optionIndex == 1) {
                if ((((Slot) item).info.rarity != 2) && (!this.feeding)) {
                    for (i = 0; i < 2; i++) {
                        if (((slotIds[(i + 4)] != ((Slot) item).info.typeId) || (this.player.itemCharge[i] >= 10))
                        ) {
                            continue;
                        }
                        addMessage("物品尚未冷却！请稍后使用。");
                        return;
                    }
                    useItem((Slot) item, this.player);
                    this.player.inventory.reduceItem((Slot) item, 1);
                    adjustItemCount(((Slot) item).info, 1, false);
                    if (this.choiceIndex >= this.player.inventory.items.size()) {
                        this.choiceIndex -= 1;
                        if (this.choiceIndex < 0) {
                            this.choiceIndex = 0;
                        }
                    }
                }
                showListDetail(list);
            } else if (this.optionIndex == 2) {
                this.player.inventory.removeItem((Slot) item);
                // Discarding drops the whole stack, so the count is adjusted by the full stack
                // size held in count.
                adjustItemCount(((Slot) item).info, ((Slot) item).count, false);
                if (this.choiceIndex >= list.size()) {
                    this.choiceIndex -= 1;
                    if (this.choiceIndex < 0) {
                        this.choiceIndex = 0;
                    }
                }
                showListDetail(list);
            }
        } else if (this.optionIndex == 0) {
            this.player.inventory.removeAt(this.choiceIndex);
            if (this.choiceIndex >= list.size()) {
                this.choiceIndex -= 1;
                if (this.choiceIndex < 0) {
                    this.choiceIndex = 0;
                }
            }
            showListDetail(list);
        }
    }

    private void handleQuestInput() {
        if ((FontCache.isLeftPressed()) || (FontCache.isRightPressed())) {
            this.acceptFocused = !this.acceptFocused;
        } else if (FontCache.isFirePressed(true)) {
            if (this.acceptFocused) {
                // Only the focused button applies selectedMenu, but both buttons close the box.
                // The bar offset is then reapplied to talkTarget and to every active actor
                // whose animState is 1.
                this.quests.accept(this.offeredQuest);
                if (this.talkTarget != null) {
                    applyTaskFlags((Actor) this.talkTarget, ((Actor) this.talkTarget).def.questMarks);
                    for (int i = 0; i < this.actors.size(); i++) {
                        Sprite sprite;
                        if (((sprite = (Sprite) this.actors.elementAt(i)).kind == 1)) {
                            applyTaskFlags((Actor) sprite, ((Actor) sprite).def.questMarks);
                        }
                    }
                }
            }
            this.questText = null;
            this.offeredQuest = null;
            this.screenState = 30;
            if (this.mode == 2) {
                this.scriptEngine.resume();
            }
        }
        // After closing, questText is null, so this update runs only while the box stays open.
        if (this.questText != null) {
            this.questText.update();
        }
    }

    private void handleSpeechInput() {
        if (this.speechText != null) {
            this.speechText.update();
            if (this.speechText.atEnd) {
                this.speechText = null;
                this.portraitImage = null;
                // Pending keys are cleared so the press that ended the text does not carry into
                // state 30.
                FontCache.clearKeys();
                if (this.talkTarget != null) {
                    this.talkTarget = null;
                }
                this.screenState = 30;
                if (this.scriptEngine != null) {
                    this.scriptEngine.resume();
                }
            }
        }
    }

    private void handlePopupQueue() {
        if (this.activePopup != null) {
            // While delayTime is positive, the popup ignores input and cannot be dismissed.
            if (this.delayTime > 0L) {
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
                        this.scriptEngine.resume();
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
        if (this.choiceList != null) {
            this.choiceList.advance();
        }
        boolean chosen = false;
        if ((FontCache.isFirePressed(true)) || (FontCache.isKeyPressed(9, true))) {
            this.choiceResult = this.choiceList.selection;
            chosen = true;
        } else if ((this.canCancel) && (FontCache.isKeyPressed(10, true))) {
            // An choiceResult of -1 marks a cancel, and cancelling works only when canCancel is
            // set.
            this.choiceResult = -1;
            chosen = true;
        }
        if (chosen) {
            this.choicePrompt = null;
            this.choiceList = null;
            this.screenState = 30;
            if (this.mode == 2) {
                this.scriptEngine.resume();
            }
        }
    }

    private void handleWaitInput() {
        if (FontCache.isBackPressed()) {
            this.minimapShown = false;
            this.screenState = 30;
        }
    }

    private void handleGameOverInput() {
        if ((FontCache.isKeyPressed(10, true))) {
            // Release runs before loading so both asset sets are not held at once.
            releaseGame();
            loadCover();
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


    private void drawCurrentScreen(Graphics g) {
        // Every screen starts with the shared font applied.
        FontCache.applyFont(g);
        switch (screenState) {
            case 0:
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                // With the top centre anchor, x 120 centres the image; y centres it vertically,
                // then lifts it 30 px.
                g.drawImage(titleImage, 120, (320 - titleImage.getHeight() >> 1) - 30, Graphics.TOP | Graphics.HCENTER);
                break;
            case 6:
                drawSplash(g);
                break;
            case 7:
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                g.setClip(0, 0, 240, 320);
                drawLogo(g, 240, 320);
                break;
            case 8:
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                DrawUtil.drawWrappedText("你确定要访问游戏频道^并退出游戏吗？", 120, 160 - font.getHeight(), Graphics.TOP | Graphics.HCENTER, g, 16777215, 120, '^');
                // The button strip sits 10 px above the label baseline row at 320 - fontHeight -
                // 5.
                g.drawImage(buttonImage, 120, 320 - buttonImage.getHeight() - font.getHeight() - 10, Graphics.TOP | Graphics.HCENTER);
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
                DrawUtil.drawWrappedText("是否退出", 120, 160 - font.getHeight() * 2, Graphics.TOP | Graphics.HCENTER, g, 16777215, 120, '^');
                g.drawImage(buttonImage, 120, 320 - buttonImage.getHeight() - font.getHeight() - 10, Graphics.TOP | Graphics.HCENTER);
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
                introSprites[0].drawFrame(g, 0, DrawUtil.ticks, 120, 160 - (320 - bgImage.getHeight() >> 2) - 10);
                if (introStep < 3) {
                    introSprites[0].drawFrame(g, introStep, currentFrames[0], 120, 160 - (320 - bgImage.getHeight() >> 2) - 10);
                } else if (introStep == 3) {
                    introSprites[2].drawFrame(g, 0, currentFrames[0], 120, 190);
                    introSprites[0].draw(g, 33, 120, 160 - (320 - bgImage.getHeight() >> 2) - 10);
                } else if (introStep == 4) {
                    introSprites[0].drawFrame(g, 3, currentFrames[0], 120, 160 - (320 - bgImage.getHeight() >> 2) - 10);
                    introSprites[1].drawFrame(g, 0, currentFrames[1], 120, 230);
                } else {
                    if (introStep == 5) {
                        introSprites[3].drawFrame(g, 0, currentFrames[0], 120, 160 - (320 - bgImage.getHeight() >> 2) - 10);
                    }
                    if (introStep == 6) {
                        introSprites[4].drawFrame(g, 0, currentFrames[0], 120, 160 - (320 - bgImage.getHeight() >> 2) - 10);
                    }
                    if (introStep == 7) {
                        introSprites[4].drawFrame(g, 1, currentFrames[0], 120, 160 - (320 - bgImage.getHeight() >> 2) - 10);
                    }
                    introSprites[1].drawFrame(g, 1, DrawUtil.frameCount, 120, 230);
                }
                g.setColor(0);
                // Two black curtains part from y = (320 + h >> 2) - 10 as curtainGap grows, leaving
                // a gap of 2 * curtainGap. For example, with bgImage height 160 both edges start at
                // 110, and curtainGap 30 leaves rows 80 to 140 open.
                g.setClip(0, 0, 240, (320 + bgImage.getHeight() >> 2) - curtainGap - 10);
                g.fillRect(0, 0, 240, (320 + bgImage.getHeight() >> 2) - curtainGap - 10);
                // This band runs from the lower curtain edge to 320 - 10 (up to shift rounding).
                // The bottom bar fill below covers the last rows.
                g.setClip(0, curtainGap + (320 + bgImage.getHeight() >> 2) - 10, 240, (960 - bgImage.getHeight() >> 2) - curtainGap);
                g.fillRect(0, curtainGap + (320 + bgImage.getHeight() >> 2) - 10, 240, (960 - bgImage.getHeight() >> 2) - curtainGap);
                if (introStep > 3) {
                    storyText.paint(g, 10, (320 - bgImage.getHeight() >> 2) + bgImage.getHeight() - 5);
                }
                // The curtain clips above would otherwise cut off the bottom bar.
                g.setClip(0, 0, 240, 320);
                g.setColor(0);
                g.fillRect(0, 320 - bottomBar.getHeight() - 3, 240, bottomBar.getHeight() + 3);
                drawClippedImage(g, bottomBar, 240 - bottomBar.getWidth() - 3, 320 - bottomBar.getHeight() - 3, 0, 0, bottomBar.getWidth(), bottomBar.getHeight());
                break;
            case 10:
                drawCoverMenu(g);
                break;
            case 11:
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                g.drawImage(imgFrame, 240 - imgFrame.getWidth() >> 1, 320 - imgFrame.getHeight() >> 1, 0);
                DrawUtil.drawWrappedText("更多精彩游戏^尽在游戏频道^wap.games.example", 120, 160 - font.getHeight() * 2, Graphics.TOP | Graphics.HCENTER, g, 16777215, 120, '^');
                g.drawImage(buttonImage, 120, 320 - buttonImage.getHeight() - font.getHeight() - 10, Graphics.TOP | Graphics.HCENTER);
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
                        g.drawImage(bgImages[0], 0, 0, Graphics.TOP | Graphics.LEFT);
                    }
                } else if (previousState == 81 && map != null) {
                    paintFrame(g);
                }

                drawSaveSlots(g);
                break;
            case 18:
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                DrawUtil.drawWrappedText("是否返回主菜单？", 120, 160 - font.getHeight() * 2, Graphics.TOP | Graphics.HCENTER, g, 16777215, 120, '^');
                g.drawImage(buttonImage, 120, 320 - buttonImage.getHeight() - font.getHeight() - 10, Graphics.TOP | Graphics.HCENTER);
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
                DrawUtil.drawWrappedText("[游戏暂停]", 120, 160 - font.getHeight(), Graphics.TOP | Graphics.HCENTER, g, 16777215, 120, '^');
                if (FontCache.confirmOnLeft()) {
                    g.drawString("返回", 235 - font.stringWidth("返回"), 320 - font.getHeight() - 5, DrawUtil.anchor);
                } else {
                    g.drawString("返回", 5, 320 - font.getHeight() - 5, DrawUtil.anchor);
                }
                break;
            case 25:
                drawChoices(g);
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
                    paintGameMenu(g);
                } else if (screenState == 81) {
                    paintSystemMenu(g);
                } else if (screenState == 51) {
                    paintShop(g);
                } else if (screenState == 50) {
                    drawSpeech(g);
                } else if (screenState == 70) {
                    // The choice box is drawn over the page only when it was opened from screen
                    // 80.
                    if (previousState == 80) {
                        paintGameMenu(g);
                    }

                    drawTextBox(g);
                } else if (screenState == 22) {
                    drawQuestOffer(g);
                } else if (screenState == 126) {
                    drawGameOver(g);
                } else if (screenState == 60 && previousState == 80) {
                    paintGameMenu(g);
                } else if (screenState == 60 && previousState == 81) {
                    paintSystemMenu(g);
                }
                break;
            case 127:
                drawEnding(g);
                break;
            case 20:
                drawLoading(g);
                break;
            case 21:
                paintFrame(g);
                drawLetterbox(g);
                break;
            case 125:
                paintFrame(g);
                break;
            default:
                break;
            case 1:
            case 2:
                if (previousState == 10)
                    g.drawImage(bgImages[0], 0, 0, Graphics.TOP | Graphics.LEFT);
                drawPanel(g, 0, 0, 240, 320, true);
                if (FontCache.confirmOnLeft()) {
                    // The back arrow bobs 0-2 px, changing every 4 frames, and sits on the side
                    // given by confirmOnLeft.
                    DrawUtil.drawRotatedRegion(g, backImage, 0, 0, backImage.getWidth(), backImage.getHeight(), 0, 240 - backImage.getWidth() - 8 - DrawUtil.frameCount / 4 % 3, 320 - backImage.getHeight() - 8);
                } else {
                    DrawUtil.drawRotatedRegion(g, backImage, 0, 0, backImage.getWidth(), backImage.getHeight(), 2, 8 + DrawUtil.frameCount / 4 % 3, 320 - backImage.getHeight() - 8);
                }
                dialog.paint(g, 20, 20);
                break;
            case 3:
                if (previousState == 10)
                    g.drawImage(bgImages[0], 0, 0, Graphics.TOP | Graphics.LEFT);
                drawOptions(g);
                break;
        }
    }

    private void drawSplash(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        g.drawImage(titleImage, 120, (320 - titleImage.getHeight() >> 1) - 30, Graphics.TOP | Graphics.HCENTER);
        g.drawImage(soundAskImage, 120, 320 - soundAskImage.getHeight() - 10, Graphics.TOP | Graphics.HCENTER);
    }

    private void loadFlowerImages() {
        // The 16 images form four groups of four, one group per particle type, of which three
        // frames are used. The 20 slots must exist before spawnParticle or drawParticles runs.
        flowerImages = new Image[16];
        particleTypes = new byte[20];
        particleX = new int[20];
        particleY = new int[20];
        particleDx = new byte[20];
        particleDy = new byte[20];
        particleAge = new int[20];
        particleFrameTicks = new byte[20];

        for (int i = 0; i < flowerImages.length; ++i) {
            flowerImages[i] = DrawUtil.loadImage(basePath + "hua" + i + ".p");
        }

    }

    // Now and then starts a free particle entering from the top or the left edge.
    private void spawnParticle() {
        int i;
        if (DrawUtil.randomRange(0, 10) > 8) {
            for (i = 0; i < 20; ++i) {
                // Type 0 marks a free slot; when all 20 are busy, no particle is started.
                if (particleTypes[i] == 0) {
                    // Only X is set; Y is still 0 because drawParticles zeroes freed slots, so the
                    // particle enters from the top edge.
                    particleX[i] = DrawUtil.randomRange(0, 240);
                    particleDx[i] = (byte) DrawUtil.randomRange(2, 4);
                    particleDy[i] = (byte) DrawUtil.randomRange(1, 4);
                    particleTypes[i] = (byte) DrawUtil.randomRange(1, 3);
                    particleFrameTicks[i] = (byte) DrawUtil.randomRange(2, 3);
                    break;
                }
            }
        } else if (DrawUtil.randomRange(0, 10) < 1) {
            for (i = 0; i < 20; ++i) {
                if (particleTypes[i] == 0) {
                    // Only Y is set; X is still 0 from the slot reset, so the particle enters from
                    // the left edge.
                    particleY[i] = DrawUtil.randomRange(0, 320);
                    particleDx[i] = (byte) DrawUtil.randomRange(1, 4);
                    particleDy[i] = (byte) DrawUtil.randomRange(2, 4);
                    particleTypes[i] = (byte) DrawUtil.randomRange(1, 3);
                    particleFrameTicks[i] = (byte) DrawUtil.randomRange(2, 3);
                    break;
                }
            }
        }
    }

    private void drawParticles(Graphics g) {
        g.setClip(0, 0, 240, 320);

        for (int i = 0; i < 20; ++i) {
            if (particleTypes[i] != 0) {
                ++particleAge[i];
                switch (particleTypes[i]) {
                    case 1:
                        // The += inside the call moves the particle before it is drawn, so every
                        // call of drawParticles also advances it. The image is base + (particleAge
                        // / particleFrameTicks) % 3; for example, type 2 with particleAge 7 and
                        // particleFrameTicks 2 gives 4 + 3 % 3 = image 4. particleFrameTicks must not be zero.
                        g.drawImage(flowerImages[particleAge[i] / particleFrameTicks[i] % 3], particleX[i] += particleDx[i], particleY[i] += particleDy[i], 0);
                        break;
                    case 2:
                        g.drawImage(flowerImages[4 + particleAge[i] / particleFrameTicks[i] % 3], particleX[i] += particleDx[i], particleY[i] += particleDy[i], 0);
                        break;
                    case 3:
                        g.drawImage(flowerImages[8 + particleAge[i] / particleFrameTicks[i] % 3], particleX[i] += particleDx[i], particleY[i] += particleDy[i], 0);
                        break;
                    case 4:
                        g.drawImage(flowerImages[12 + particleAge[i] / particleFrameTicks[i] % 3], particleX[i] += particleDx[i], particleY[i] += particleDy[i], 0);
                }
            }

            // Particles that left the screen become free again.
            if (particleX[i] >= 240 || particleY[i] >= 320) {
                // Only the right and bottom edges are tested, so particles must keep moving right
                // and down. Free slots sit at 0,0 and never reach this. The zeroing here is what
                // spawnParticle relies on.
                particleTypes[i] = 0;
                particleX[i] = 0;
                particleY[i] = 0;
                particleAge[i] = 0;
            }
        }

    }

    private void drawCoverMenu(Graphics g) {
        g.drawImage(bgImages[0], 0, 0, Graphics.TOP | Graphics.LEFT);
        int sheetWidth = coverMenuImage.getWidth();
        // coverMenuImage holds 7 stacked frames and coverIndex picks one. For example, a 70-px sheet
        // gives 10-px frames drawn at y 300.
        int frameHeight = coverMenuImage.getHeight() / 7;
        int menuY = 320 - frameHeight - 10;
        butterflyAnim.drawFrame(g, 0, DrawUtil.ticks, 60, menuY + 9);
        butterflyAnim.drawFrame(g, 1, DrawUtil.ticks, 171, menuY + 9);
        DrawUtil.drawRotatedRegion(g, coverMenuImage, 0, coverIndex * frameHeight, sheetWidth, frameHeight, 0, 240 - sheetWidth >> 1, menuY);
        // Particles are drawn last so they float over the menu art.
        drawParticles(g);
    }

    private void drawSaveSlots(Graphics g) {
        for (int i = 0; i < 2; ++i) {
            // Two 157-px slot panels are placed at y 2 and 161, leaving a 2-px gap.
            int slotY = 2 + i * 159;
            drawPanel(g, 2, slotY, 236, 157, true);
            // archiveFlags -1 marks an empty slot. archiveNames, archiveTitles and archiveFlags
            // share slot index 0 (auto) and 1 (player).
            if (archiveFlags[i] != -1) {
                drawClippedImage(g, defaultPortrait, 7, slotY + (157 - defaultPortrait.getHeight() >> 1), 0, 0, defaultPortrait.getWidth(), defaultPortrait.getHeight());
                g.setClip(2, slotY, 236, 157);
                DrawUtil.drawString(g, archiveNames[i], 240 - font.stringWidth(archiveNames[i]) >> 1, slotY + 4, -1, 0);
                // The label and the title share one x so their left edges line up. The block is
                // centred below the name line; with fontHeight 16, (149 - 48) >> 1 = 50, which
                // puts the label at j + 70 and the title at j + 90.
                DrawUtil.drawString(g, "存档点：", 7 + defaultPortrait.getWidth() + (226 - defaultPortrait.getWidth() - font.stringWidth(archiveTitles[i]) >> 1), slotY + 4 + fontHeight + (149 - fontHeight - (fontHeight << 1) >> 1), 65280, -1);
                DrawUtil.drawString(g, archiveTitles[i], 7 + defaultPortrait.getWidth() + (226 - defaultPortrait.getWidth() - font.stringWidth(archiveTitles[i]) >> 1), slotY + 8 + (fontHeight << 1) + (149 - fontHeight - (fontHeight << 1) >> 1), slotCursor == i ? (DrawUtil.frameCount % 10 > 5 ? 65280 : 65535) : -1, slotCursor == i ? 16777215 : 0);
            } else {
                g.setClip(240 - font.stringWidth(archiveNames[i]) >> 1, slotY + 4, font.stringWidth(archiveNames[i]), fontHeight);
                DrawUtil.drawString(g, archiveNames[i], 240 - font.stringWidth(archiveNames[i]) >> 1, slotY + 4, -1, 0);
                g.setClip(2, slotY, 236, 157);
                // The selected empty slot blinks, showing 65535 for frameCount % 10 in 0..5 and
                // 16711680 otherwise.
                DrawUtil.drawString(g, "暂无存档", 240 - font.stringWidth("暂无存档") >> 1, slotY + 8 + font.getHeight() + (149 - (font.getHeight() << 1) >> 1), (slotCursor != i || DrawUtil.frameCount % 10 > 5) ? 16711680 : 65535, slotCursor == i ? 16777215 : 0);
            }
        }
    }

    private void drawEnding(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        // The text starts at the bottom edge and is shown only once endingScroll goes negative.
        // The image is drawn after it, so it covers the text passing behind.
        storyText.paint(g, 10, 320 + endingScroll);
        g.setClip(0, 0, 240, 320);
        g.drawImage(bgImage, 0, (320 - bgImage.getHeight() >> 2) - 10, 0);
    }

    private void drawOptions(Graphics g) {
        drawPanel(g, 0, 0, 240, 320, true);
        g.setClip(0, 0, 240, 320);
        g.setColor(8929314);
        // Highlight rows start at settingsCursor * 320 / 3 + 3, which gives 3, 109 and 216 for rows 0,
        // 1 and 2.
        g.fillRect(3, settingsCursor * 320 / 3 + 3, 234, 100);

        for (int i = 0; i < 3; ++i) {
            settingTexts[i].paint(g, 20, 106 * i + 10);
        }

        FontCache.applyFont(g);
        DrawUtil.drawString(g, autoRestoreHp ? "是" : "否", 240 - font.stringWidth("是") >> 1, 183, 0, -1);
        DrawUtil.drawString(g, autoRestoreMp ? "是" : "否", 240 - font.stringWidth("是") >> 1, 290, 0, -1);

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
        switch (settingsCursor) {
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


    private void drawEffects( Graphics g ) {
        if ( player.skill2Active ) {
            for ( int i = 0; i < 5; i++ ) {
                // Each charge frame is centred on its spawn position by subtracting half the frame
                // size. A random jitter of up to 20 px sideways and 30 px vertically is then added
                // each frame.
                player.chargeAnimation.drawFrame( g, 1, player.skill2Timer,
                        Hero.spawnPositions[ i ][ 0 ] - ( player.chargeAnimation.width >> 1 ) + DrawUtil
                                .randomRange( -20, 20 ),
                        Hero.spawnPositions[ i ][ 1 ] - ( player.chargeAnimation.height >> 1 ) + DrawUtil.randomRange( -30, 30 ) );
            }

            drawCorners( g, 0, 0, 240, 320, 1 );
        }
        else if ( player.skill3Active ) {
            // Phases 1 to 3 each play at one point in turn, once phase 0 has finished. Phase 4
            // plays at all four points at once.
            if ( player.skill3Timers[ 0 ] >= player.skill3Durations[ 0 ] ) {
                if ( player.skill3Timers[ 1 ] < player.skill3Durations[ 1 ] ) {
                    player.skillAnimations[ 3 ].drawFrame( g, 2, player.skill3Timers[ 1 ], 64, 140 );
                }
                else if ( player.skill3Timers[ 2 ] < player.skill3Durations[ 2 ] ) {
                    player.skillAnimations[ 3 ].drawFrame( g, 2, player.skill3Timers[ 2 ], 164, 140 );
                }
                else if ( player.skill3Timers[ 3 ] < player.skill3Durations[ 3 ] ) {
                    player.skillAnimations[ 3 ].drawFrame( g, 2, player.skill3Timers[ 3 ], 114, 190 );
                }
                else if ( player.skill3Timers[ 4 ] < player.skill3Durations[ 4 ] ) {
                    player.skillAnimations[ 3 ].drawFrame( g, 2, player.skill3Timers[ 4 ], 114, 160 );
                    player.skillAnimations[ 3 ].drawFrame( g, 2, player.skill3Timers[ 4 ], 64, 140 );
                    player.skillAnimations[ 3 ].drawFrame( g, 2, player.skill3Timers[ 4 ], 164, 140 );
                    player.skillAnimations[ 3 ].drawFrame( g, 2, player.skill3Timers[ 4 ], 114, 190 );
                }
            }

            drawCorners( g, 0, 0, 240, 320, 0 );
        }
        else if ( player.actionType == 10 || player.actionType >= 4 && player.actionType <= 7 && player.critical2 ) {
            drawCorners( g, 0, 0, 240, 320, 2 );
        }

        // Checked separately from the skill branches above, so rage can draw on top of any of
        // them.
        if ( player.rageActive ) {
            player.skillAnimations[ 2 ].drawFrame( g, 0, player.rageTimer, 120, 160 );
        }

        // draw target effects
        if ( player.activeAttacker != null && !player.activeAttacker.isDead() )
        {
            if ( player.activeAttacker.throwMode == 0 ) {
                if ( player.activeAttacker.flightFrames > 0 && player.activeAttacker.flightCounter < player.activeAttacker.flightFrames ) {
                    // Target positions are in world coordinates. Subtracting the camera gives
                    // screen coordinates.
                    player.activeAttacker.animSet.drawFrame( g, 1, player.activeAttacker.flightCounter, player.activeAttacker.hitX1 - cameraX, player.activeAttacker.hitY1 - cameraY );
                    player.activeAttacker.animSet.drawFrame( g, 1, player.activeAttacker.flightCounter, player.activeAttacker.hitX2 - cameraX, player.activeAttacker.hitY2 - cameraY );
                }
            }
            else if ( player.activeAttacker.flightFrames > 0 && player.activeAttacker.flightCounter < player.activeAttacker.flightFrames ) {
                player.activeAttacker.secondAnimSet.drawFrame( g, 25, player.activeAttacker.flightCounter, player.activeAttacker.hitX1 - cameraX, player.activeAttacker.hitY1 - cameraY );
                player.activeAttacker.secondAnimSet.drawFrame( g, 25, player.activeAttacker.flightCounter, player.activeAttacker.hitX2 - cameraX, player.activeAttacker.hitY2 - cameraY );
            }

            if ( player.activeAttacker.aimFrames > 0 && player.activeAttacker.aimCounter < player.activeAttacker.aimFrames ) {
                player.activeAttacker.animSet.drawFrame( g, 0, player.activeAttacker.aimCounter, player.activeAttacker.x - cameraX, player.activeAttacker.y - cameraY );
            }

            if ( player.activeAttacker.chargeFrames > 0 && player.activeAttacker.chargeCounter < player.activeAttacker.chargeFrames ) {
                player.activeAttacker.animSet.drawFrame( g, 0, player.activeAttacker.chargeCounter, player.activeAttacker.x - cameraX, player.activeAttacker.y - cameraY );
            }

            // Cells in the first column (i % 3 == 0) are never drawn here. That also keeps i - 1
            // inside the array. A cell only starts once the cell to its left has run for a third
            // of gridDuration.
            if ( player.activeAttacker.volleyFrames > 0 ) {
                for ( int i = 0; i < 9; i++ ) {
                    if ( player.activeAttacker.volleyCounters[ i ] < player.activeAttacker.volleyFrames && i % 3 > 0 && player.activeAttacker.volleyCounters[ i - 1 ] >= player.activeAttacker.volleyFrames / 3 ) {
                        player.activeAttacker.animSet.drawFrame( g, 0, player.activeAttacker.volleyCounters[ i ], player.activeAttacker.volleyTargets[ i ][ 0 ] - cameraX,
                                player.activeAttacker.volleyTargets[ i ][ 1 ] - cameraY );
                    }
                }
            }

            if ( player.activeAttacker.swingFrames > 0 && player.activeAttacker.swingCounter < player.activeAttacker.swingFrames ) {
                player.activeAttacker.secondAnimSet.drawFrame( g, 0, player.activeAttacker.swingCounter, player.activeAttacker.x - cameraX, player.activeAttacker.y - cameraY );
            }
        }
    }

    /**
     * Order decides what covers what: map, sprites, map overlay, actors, effects, messages,
     * top-right text, minimap, HUD, inventory, black bars, centre message. With no map, only the
     * centre message is drawn.
     */
    private void paintFrame( Graphics g ) {
        if ( map == null ) {
            drawCenterMessage( g );
            return;
        }
        else {
            map.paint( g, 0, 0 );

            if ( player.skill3Active ) {
                if ( player.skill3Timers[ 0 ] < player.skill3Durations[ 0 ] ) {
                    player.skillAnimations[ 3 ].drawFrame( g, 0, player.skill3Timers[ 0 ], 114, 160 );
                }
                else {
                    player.skillAnimations[ 3 ].draw( g, 0, 114, 160 );
                }
            }

            drawSprites( g );
            map.paintOverlay( g, 0, 0 );

            for ( int i = 0; i < unitEffects.size(); i++ ) {
                ( ( Constants ) unitEffects.elementAt( i ) ).paint( g, cameraX, cameraY, 0, 0 );
            }

            drawEffects( g );

            // draw Message
            drawMessages( g );
            FontCache.applyFont( g );

            if ( bannerPhase > 0 ) {
                drawBanner( g );
            }
            else if ( bossBarShown ) {
                drawBossBar( g );
            }
            else {
                DrawUtil.drawString( g, mapTitle, 240 + mapTitleOffset, 0, 0, 0xFFFFFF );
            }

            if ( player.comboCount > 1 && player.comboTicks < 40 ) {
                DrawUtil.drawImageRotated( g, comboImage, 240 - comboImage.getWidth() - 10, 40, 0 );
                drawNumber( g, digitImages[ 1 ], player.comboCount, 240 - comboImage.getWidth() + 15, 36, 1, 0, 3, 1 );
            }

            if ( minimapShown ) {
                drawMinimap( g );
            }

            // draw HUD
            drawHud( g, 5 );

            // draw inventory
            if ( screenState != 70 ) {
                // While hotbarHidden is set, the inventory slides 4 px per frame down toward 48 px
                // below its rest place. Otherwise it returns at 2 px per frame. The byte holds
                // these values without overflow.
                if ( hotbarHidden ) {
                    if ( hotbarOffset < 48 ) {
                        hotbarOffset += 4;
                    }
                    else {
                        hotbarOffset = 48;
                    }
                }
                else if ( hotbarOffset > 0 ) {
                    hotbarOffset -= 2;
                }
                else {
                    hotbarOffset = 0;
                }

                // The inventory bar is not drawn while the "SMALL" setting is 1.
                if ( ScriptEngine.getVariable( "SMALL" ).value != 1 ) {
                    drawHotbar( g, 320 - uiImages[ 0 ].getHeight() - 2 + hotbarOffset );
                }
            }

            // Black screen
            if ( letterboxOn ) {
                g.setColor( 0 );
                g.setClip( 0, 0, 240, letterboxHeight );
                g.fillRect( 0, 0, 240, letterboxHeight );
                g.setClip( 0, 320 - letterboxHeight, 240, letterboxHeight );
                g.fillRect( 0, 320 - letterboxHeight, 240, letterboxHeight );
            }
        }

        drawCenterMessage( g );
    }

    private static void drawCenterMessage( Graphics graphics ) {
        if ( centerMessage != null ) {
            FontCache.applyFont( graphics );
            graphics.setColor( 0xFF0000 );// red
            // The same precedence as in drawMinimap: (240 - textWidth) / 2 centres the text.
            graphics.drawString( centerMessage, 240 - font.stringWidth( centerMessage ) >> 1, 20, 0 );
        }
    }

    /**
     * minimapWidth is the minimap's horizontal size and minimapHeight its vertical size. Player and
     * sprite positions are scaled by the same ratios. For a map 960 px wide and a 240 px minimap,
     * x = 480 lands at 120.
     */
    private void drawMinimap( Graphics graphics ) {
        // '>>' binds looser than '-', so this centres the minimap: (240 - minimapWidth) / 2.
        int offsetX = 240 - minimapWidth >> 1;
        int offsetY = 320 - minimapHeight >> 1;

        // Map bigger than screen
        if ( minimapWidth > 225 ) {
            if ( ( offsetX -= player.x * minimapWidth / map.pixelWidth - ( minimapWidth >> 1 ) ) > 15 ) {
                offsetX = 15;
            }
            else if ( 240 - offsetX - minimapWidth > 15 ) {
                offsetX = 240 - minimapWidth - 15;
            }
        }

        // Same scrolling for the vertical axis. The bottom is clamped so the minimap ends 15 px
        // above the screen bottom.
        if ( minimapHeight > 305 ) {
            if ( ( offsetY -= player.y * minimapHeight / map.pixelHeight - ( minimapHeight >> 1 ) ) > 15 ) {
                offsetY = 15;
            }
            else if ( 320 - offsetY - minimapHeight > 15 ) {
                offsetY = 320 - minimapHeight - 15;
            }
        }

        FontCache.applyFont( graphics );
        // Draw minimap
        DrawUtil.drawRotatedRGB( graphics, this.minimapPixels, offsetX, offsetY, minimapWidth, minimapHeight, 0, true );
        graphics.setColor( 0xffffff );

        for ( int dot = 0; dot < minimapDots.length; dot++ ) {
            if ( DrawUtil.ticks % 8 < 4 ) {
                graphics.drawRoundRect( offsetX + minimapDots[ dot ][ 0 ] - 2, offsetY + minimapDots[ dot ][ 1 ] - 2, 4, 4, 2, 2 );
            }
            else {
                graphics.drawRoundRect( offsetX + minimapDots[ dot ][ 0 ] - 3, offsetY + minimapDots[ dot ][ 1 ] - 3, 6, 6, 3, 3 );
            }
        }

        graphics.setColor( 0xffff00 );// Hero is yellow
        int heroDotX = offsetX + player.x * minimapWidth / map.pixelWidth;
        int heroDotY = offsetY + player.y * minimapHeight / map.pixelHeight;
        // The hero marker cycles through three sizes every 6 ticks. Other dots alternate between
        // two sizes every 8 ticks.
        if ( DrawUtil.ticks % 6 < 2 ) {
            graphics.drawRoundRect( heroDotX - 1, heroDotY - 1, 2, 2, 1, 1 );
        }
        else if ( DrawUtil.ticks % 6 < 4 ) {
            graphics.drawRoundRect( heroDotX - 2, heroDotY - 2, 4, 4, 2, 2 );
        }
        else if ( DrawUtil.ticks % 6 < 6 ) { // 1 cycle = 6 ticks
            graphics.drawRoundRect( heroDotX - 3, heroDotY - 3, 6, 6, 4, 4 );
        }

        for ( int m = 0; m < actors.size(); m++ ) {
            Sprite sprite;
            int sx = ( sprite = ( Sprite ) actors.elementAt( m ) ).x * minimapWidth / map.pixelWidth;
            int sy = sprite.y * minimapHeight / map.pixelHeight;
            // Hidden sprites get no dot. Types without a colour case below are not shown either.
            if ( sprite.active ) {
                if ( sprite.kind == 6 || sprite.kind == 5 ) {
                    graphics.setColor( 0xff0000 );// red
                    graphics.fillRect( offsetX + sx - 1, offsetY + sy - 1, 3, 3 );
                }
                else if ( sprite.kind == 1 ) {
                    graphics.setColor( 0 );// black
                    graphics.fillRect( offsetX + sx - 1, offsetY + sy - 1, 3, 3 );
                }
                else if ( sprite.kind == 11 ) {
                    graphics.setColor( 0x6c44f0 );
                    graphics.fillRect( offsetX + sx - 2, offsetY + sy - 2, 4, 4 );
                }
                else if ( sprite.kind == 10 ) {
                    graphics.setColor( 0xffffff );
                    graphics.fillRect( offsetX + sx - 2, offsetY + sy - 2, 4, 4 );
                }
                else if ( sprite.kind == 3 ) {
                    graphics.setColor( 0xffffff );
                    if ( DrawUtil.ticks % 8 < 4 ) {
                        graphics.drawRoundRect( offsetX + sx - 2, offsetY + sy - 2, 4, 4, 2, 2 );
                    }
                    else {
                        graphics.drawRoundRect( offsetX + sx - 3, offsetY + sy - 3, 6, 6, 3, 3 );
                    }
                }
            }
        }
    }

    /**
     * The panel is 2 * bannerWidth wide and centred on x = 162. The text is clipped to the 138 px
     * window starting at x = 93. It scrolls left from x = 235 as bannerOffset grows and is centred
     * vertically in the 5 px padding on each side.
     */
    private void drawBanner( Graphics graphics ) {
        // draw panel
        drawPanel( graphics, 162 - bannerWidth, 3, bannerWidth << 1, bannerHeight, true );
        graphics.setClip( 93, 3, 138, bannerHeight );
        DrawUtil.drawString( graphics, bannerText, 235 - bannerOffset, 3 + ( bannerHeight - font.getHeight() >> 1 ), -1, 0 );
    }

    private void drawBossBar( Graphics graphics ) {
        // The status text is right-aligned against the screen edge. The bar sits one line below
        // it.
        DrawUtil.drawString( graphics, bossName, 240 - font.stringWidth( bossName ), 1, 0, 0xFFffff );

        // Draw progress bar
        graphics.setClip( bossBarX, lineHeight, 57, 9 );

        // Draw bg
        graphics.setColor( 0x3D3D38 );
        graphics.fillRect( bossBarX + 1, lineHeight + 1, 55, 7 );

        // Draw fill bar
        graphics.setColor( 0xffff00 );
        // The fill is bossHp / bossMaxHp of 55 px, so bossMaxHp must not be 0. With bossHp 3 and
        // bossMaxHp 4 it is 41 px.
        graphics.fillRect( bossBarX + 1, lineHeight + 1, bossHp * 55 / bossMaxHp, 7 );

        graphics.setColor( 0xf3c86c );
        graphics.drawLine( bossBarX + 1, lineHeight + 1, bossBarX + bossHp * 55 / bossMaxHp, lineHeight + 1 );
        graphics.drawLine( bossBarX + 1, lineHeight + 8 - 1, bossBarX + bossHp * 55 / bossMaxHp, lineHeight + 8 - 1 );

        // Border
        graphics.setColor( 0xF3886C );
        graphics.drawLine( bossBarX + 1, lineHeight, bossBarX + 56 - 1, lineHeight );
        graphics.drawLine( bossBarX + 1, lineHeight + 8, bossBarX + 56 - 1, lineHeight + 8 );
        graphics.drawLine( bossBarX, lineHeight + 1, bossBarX, lineHeight + 8 - 1 );
        graphics.drawLine( bossBarX + 56, lineHeight + 1, bossBarX + 56, lineHeight + 8 - 1 );
    }

    private void drawMessages( Graphics graphics ) {
        // The message strip is repainted only while messagesShown is set. It sits just above the
        // bottom UI image, raised by messageBarHeight.
        if ( messagesShown ) {
            drawMessageBar( graphics, 0,
                    320 - messageBarHeight - uiImages[ 4 ].getHeight(), 0 );

            for ( int i = 0; i < messages.size(); i++ ) {
                ScrollingText2 text;
                text = ( ScrollingText2 ) messages.elementAt( i );
                text.paint( graphics, text.tickerX,
                        320 - messageBarHeight - uiImages[ 4 ].getHeight() + 3 );
            }
        }
    }

    /**
     * Draws visibleSprites in four layers: types 14 and 3 plus type-7 objects of variant 12
     * first, then the depth-sorted rest, then types 12 and 4, and other type-7 objects last. Null
     * entries are skipped in every pass.
     */
    private void drawSprites( Graphics graphics ) {
        int size;
        if ( ( size = visibleSprites.size() ) <= 0 ) {
            return;
        }
        // types 14 and 3, and type-7 objects of variant 12, go first
        for ( int i = 0; i < size; i++ ) {
            Sprite sprite;
            if ( ( sprite = ( Sprite ) visibleSprites.elementAt( i ) ) != null && ( sprite.kind == 14 || sprite.kind == 3 || sprite.kind == 7 && ( ( Constants ) sprite ).variant == 0xc ) ) {
                sprite.paint( graphics, cameraX, cameraY, 0, 0 );
            }
        }

        // all other objects except types 4 and 12, ordered by their bottom edge
        for ( int i = 0; i < size; i++ ) {
            Sprite sprite;
            if ( ( sprite = ( Sprite ) visibleSprites.elementAt( i ) ) != null && sprite.kind != 4 && sprite.kind != 0xc ) {
                // Selection sort step: move the object with the lowest bottom edge to this index
                int bottom = sprite.y + sprite.height;
                int minIdx = i;
                // The sort swaps elements inside visibleSprites itself, so the vector keeps the
                // new order between frames. The strict '<' keeps the current order for objects
                // with the same bottom edge.
                if ( i < size - 1 ) {
                    for ( int j = i + 1; j < size; j++ ) {
                        Sprite other;
                        int otherBottom;
                        if ( ( other = ( Sprite ) visibleSprites.elementAt( j ) ) != null && other.kind != 4 && other.kind != 0xc && ( otherBottom = other.y + other.height ) < bottom ) {
                            bottom = otherBottom;
                            minIdx = j;
                        }
                    }

                    if ( minIdx != i ) {
                        Object obj = visibleSprites.elementAt( minIdx );
                        visibleSprites.setElementAt( obj, i );
                        visibleSprites.setElementAt( sprite, minIdx );
                    }
                }

                Sprite other;
                // Types 14 and 7 are skipped here because their own passes draw them.
                if ( ( other = ( Sprite ) visibleSprites.elementAt( i ) ).kind != 14 && other.kind != 7 ) {
                    if ( other.kind == 8 ) {
                        // Type-8 objects blink, showing on two ticks out of four, until their
                        // timer reaches 60.
                        if ( ( ( Actor ) other ).timer >= 60 || DrawUtil.ticks % 4 < 2 ) {
                            other.paint( graphics, cameraX, cameraY, 0, 0 );
                        }
                    }
                    else {
                        other.paint( graphics, cameraX, cameraY, 0, 0 );
                    }
                }
            }
        }

        // types 12 and 4
        for ( int i = 0; i < size; i++ ) {
            Sprite sprite;
            if ( ( sprite = ( Sprite ) visibleSprites.elementAt( i ) ) != null && ( sprite.kind == 0xc || sprite.kind == 4 ) ) {
                sprite.paint( graphics, cameraX, cameraY, 0, 0 );
            }
        }

        // type-7 objects of other variants last
        for ( int i = 0; i < size; i++ ) {
            Sprite sprite;
            if ( ( sprite = ( Sprite ) visibleSprites.elementAt( i ) ) != null && sprite.kind == 7 && ( ( Constants ) sprite ).variant != 0xc ) {
                sprite.paint( graphics, cameraX, cameraY, 0, 0 );
            }
        }
    }

    /**
     * Shows one region of a sheet by clipping to the target rectangle and shifting the whole image
     * left and up by the region offset. The clip stays set after return.
     */
    private static void drawClippedImage( Graphics g, Image image, int x, int y, int offsetX, int offsetY, int width, int height ) {
        g.setClip( x, y, width, height );
        g.drawImage( image, x - offsetX, y - offsetY, 20 );
    }

    /**
     * Draws value as digits cut from a strip of ten equal glyphs, each glyph one pixel apart, and
     * returns the width used: digitCount * (digitWidth + 1). Negative values draw as 0. imgRow is
     * the number of glyph rows in the image and overflowRow picks the row. align 0 starts at x, 1
     * ends at x, 2 centres on x; any other value starts at 0.
     */
    private int drawNumber( Graphics g, Image image, long value, int x, int y, int imgRow, int overflowRow, int maxDigits, int align ) {
        int startX = 0;
        if ( value < 0L ) {
            value = 0L;
        }

        int digitWidth = image.getWidth() / 10;
        int digitHeight = image.getHeight() / imgRow;
        int digitCount = 1;
        long[] digits;
        ( digits = new long[ 2 ] )[ 0 ] = value;
        digits[ 1 ] = 1L;

        // Leaves digits[0] as the leading digit and digits[1] as 10^(digitCount-1). For 305:
        // digitCount 3, digits[0] = 3, digits[1] = 100.
        while ( digits[ 0 ] > 9L ) {
            digitCount++;
            digits[ 0 ] = digits[ 0 ] / 10L;
            digits[ 1 ] *= 10L;
        }

        // A number longer than maxDigits draws frame 1 of the three-frame slashImage strip in place
        // of its digits.
        if ( digitCount > maxDigits ) {
            for ( int d = 0; d < maxDigits; d++ ) {
                drawAlignedTile( g, slashImage, x, y, 3, 1, align );
            }
        }
        else {
            for ( int d = 0; d < digitCount; d++ ) {
                if ( d == 0 ) {
                    switch ( align ) {
                        case 0:
                            startX = x;
                            break;
                        case 1:
                            startX = x - ( digitWidth + 1 ) * digitCount;
                            break;
                        case 2:
                            startX = x - ( ( digitWidth + 1 ) * digitCount >> 1 );
                            break;
                        default:
                            break;
                    }

                    drawClippedImage( g, image, startX, y, ( int ) ( digits[ 0 ] * digitWidth ), overflowRow * digitHeight, digitWidth,
                            digitHeight );
                }
                else {
                    // Steps the divisor down one power of ten per digit. For 305: 305 / 10 % 10 =
                    // 0, then 305 / 1 % 10 = 5.
                    digits[ 1 ] /= 10L;
                    switch ( align ) {
                        case 0:
                            startX = x + ( digitWidth + 1 ) * d;
                            break;
                        case 1:
                            // Right alignment puts the last glyph just left of x. With digitWidth
                            // 8, three digits and x = 100, the glyphs start at 73, 82 and 91.
                            startX = x + ( digitWidth + 1 ) * ( d - digitCount );
                            break;
                        case 2:
                            startX = x - ( ( digitWidth + 1 ) * digitCount >> 1 ) + ( digitWidth + 1 ) * d;
                            break;
                        default:
                            break;
                    }

                    drawClippedImage( g, image, startX, y,
                            ( int ) ( value / digits[ 1 ] % 10L * digitWidth ), overflowRow * digitHeight,
                            digitWidth, digitHeight );
                }
            }
        }

        return digitCount * ( digitWidth + 1 );
    }

    /**
     * Draws frame 'frame' of a strip of 'frames' equal frames, aligned like drawNumber, and
     * returns the frame width.
     */
    private static int drawAlignedTile( Graphics g, Image image, int x, int y, int frames, int frame,
                                        int align ) {
        int frameWidth = image.getWidth() / frames;
        int height = image.getHeight();
        int startX = 0;
        switch ( align ) {
            case 0:
                startX = x;
                break;
            case 1:
                startX = x - frameWidth;
                break;
            case 2:
                startX = x - ( frameWidth >> 1 );
                break;
            default:
                break;
        }

        drawClippedImage( g, image, startX, y, frame * frameWidth, 0, frameWidth, height );
        return frameWidth;
    }

    /**
     * Fills part/full of scale pixels by repeating a tile one third of the image wide, then draws
     * the leftover width as a partial tile. With tileWidth 6, part 50, full 100 and scale 39: 19
     * px, three full tiles and 1 px more. Nothing is drawn when full is 0 or part exceeds full,
     * which also avoids dividing by zero.
     */
    private static void drawTiledImage( Graphics g, Image image, int part, int full, int scale, int srcX, int srcY,
                                        int destX, int destY ) {
        if ( full >= part && full > 0 ) {
            int tileWidth = image.getWidth() / 3;
            int tileHeight = image.getHeight();
            int tileCount = part * scale / ( full * tileWidth );

            int t;
            for ( t = 0; t < tileCount; t++ ) {
                DrawUtil.drawRotatedRegion( g, image, srcX, srcY, tileWidth, tileHeight, 0, t * tileWidth + destX, destY );
            }

            DrawUtil.drawRotatedRegion( g, image, srcX, srcY,
                    part * scale / full - t * tileWidth, tileHeight, 0, t * tileWidth + destX, destY );
        }
    }

    private void drawHud( Graphics g, int baseY ) {
        // Clipping to the top-left 100 x 100 keeps the HUD bars and popups from drawing over the
        // rest of the screen.
        g.setClip( 0, 0, 100, 100 );
        g.drawImage( player.bgImage, 7, baseY - 2, 0 );
        // The hp and mp bars are 39 px long and the exp bar is 24 px. Source x 0, 6 and 12 pick
        // each bar's strip in the same image.
        drawTiledImage( g, uiImages[ 1 ], player.hp, player.maxHp, 39, 0, 0, 36, 18 );
        drawTiledImage( g, uiImages[ 1 ], player.mp, player.maxMp, 39, 6, 0, 36, 25 );
        drawTiledImage( g, uiImages[ 1 ], player.exp, player.nextLevelExp, 24, 12, 0, 51, 30 );
        drawNumber( g, digitImages[ 0 ], player.level, 51, 30, 1, 0, 2, 1 );
        if ( player.healShowTimer > 0 ) {
            // damageDigits is split into 11 equal glyphs.
            int glyphWidth = damageDigits.getWidth() / 11;
            String text = new StringBuffer( "/" ).append( player.healShown ).toString();
            // The popup rises 5 px per tick: timer 10 draws at y = 21, timer 9 at y = 16. The dash
            // text starts rising from timer 40 instead.
            int textY = 21 - ( 10 - player.healShowTimer ) * 5;
            DrawUtil.drawImageText( g, damageDigits, text, 5, textY, glyphWidth, 0 );
        }
        else if ( player.healShowTimer > 0 ) {
            int glyphWidth = damageDigits.getWidth() / 11;
            String text = new StringBuffer( "/" ).append( player.healShown ).toString();
            int textY = 21 - ( 40 - player.healShowTimer ) * 5;
            DrawUtil.drawImageText( g, damageDigits, text, 5, textY, glyphWidth, 0 );
        }
    }

    private void drawHotbar( Graphics g, int y ) {
        // Centres six square slots, each as wide as the slot image is tall, with 1 px gaps between
        // them. For a slot height of 30: (240 - 185) / 2 = 27.
        int startX = 240 - ( uiImages[ 0 ].getHeight() * 6 + 5 ) >> 1;
        DrawUtil.drawRotatedRegion( g, uiImages[ 4 ], 0, 0, uiImages[ 4 ].getWidth(),
                uiImages[ 4 ].getHeight(), 0, ( 240 - uiImages[ 4 ].getWidth() >> 1 ) + 10, y - 16 );

        for ( int slot = 0; slot < 6; slot++ ) {
            // A ready, filled slot blinks between the second and the first frame. It stays on the
            // second frame while isRepeating is set and its blink counter is in the first half of
            // each 8-tick cycle.
            if ( player.slotReady[ slot ] && slotIds[ slot ] > -1 ) {
                drawClippedImage( g, uiImages[ 0 ], startX + slot * ( 1 + uiImages[ 0 ]
                        .getHeight() ), y, player.slotBlink[ slot ] % 8 < 4 && !assigningHotkey ? uiImages[ 0 ]
                        .getHeight() : 0, 0, uiImages[ 0 ].getHeight(), uiImages[ 0 ].getHeight() );
            }
            else {
                drawClippedImage( g, uiImages[ 0 ], startX + slot * ( 1 + uiImages[ 0 ]
                        .getHeight() ), y, 0, 0, uiImages[ 0 ].getHeight(), uiImages[ 0 ].getHeight() );
            }

            if ( slotIds[ slot ] > -1 ) {
                // Slots 0 to 3 show skill icons. Slots 4 and 5 show item icons with a count of up
                // to four digits, right-aligned to the slot's right edge.
                if ( slot < 4 ) {
                    DrawUtil.drawRotatedRGB( g, player.skillFrameBuffers[ slot ], startX + 2 + slot * ( 1 + uiImages[ 0 ]
                            .getHeight() ), y + 2, player.skillIconWidth, player.skillIconHeight, 0, true );
                }
                else {
                    DrawUtil.drawRotatedRGB( g, player.itemFrameBuffers[ slot - 4 ], startX + 1 + slot * ( 1 + uiImages[ 0 ]
                            .getHeight() ), y + 1, player.itemIconWidth, player.itemIconHeight, 0, true );
                    drawNumber( g, countImage, slotItemCounts[ slot - 4 ], startX + slot * ( 1 + uiImages[ 0 ]
                                    .getHeight() ) + uiImages[ 0 ].getHeight(), y + 10, 1, 0, 4, 1 );
                }
            }

            // The hotkey label image has six frames, one for each slot index.
            drawAlignedTile( g, hotkeyLabelImage, startX + slot * ( 1 + uiImages[ 0 ].getHeight() ), y
                    , 6, slot, 0 );
        }
    }

    /**
     * Builds a framed panel from panelImage, cut into six equal tiles: corners, edges, fill and
     * bottom edge. Column and row counts are rounded up so the fill covers the whole inner area.
     * flipped swaps which tiles go in the two right-hand corners.
     */
    private void drawPanel( Graphics g, int x, int y, int w, int h, boolean flipped ) {
        int cornerW = panelImage.getWidth() / 6;
        int cornerH = panelImage.getHeight();
        int cols = ( w - 2 * cornerW ) / cornerW;
        int rows = ( h - 2 * cornerH ) / cornerH;
        if ( cols * cornerW < w - 2 * cornerW ) {
            cols++;
        }

        if ( rows * cornerH < h - 2 * cornerH ) {
            rows++;
        }

        for ( int col = 0; col < cols; col++ ) {
            for ( int row = 0; row < rows; row++ ) {
                DrawUtil.drawRotatedRegion( g, panelImage, cornerW * 3, 0, cornerW, cornerH, 0, x + ( col + 1 ) * cornerW, y + ( row + 1 ) * cornerH );
            }
        }

        for ( int col = 0; col < cols; col++ ) {
            DrawUtil.drawRotatedRegion( g, panelImage, cornerW << 1, 0, cornerW, cornerH, 0, x + ( col + 1 ) * cornerW, y );
            DrawUtil.drawRotatedRegion( g, panelImage, ( cornerW << 2 ) + cornerW, 0, cornerW, cornerH, 0, x + ( col + 1 ) * cornerW, y + h - cornerH );
        }

        for ( int row = 0; row < rows; row++ ) {
            DrawUtil.drawRotatedRegion( g, panelImage, cornerW << 1, 0, cornerW, cornerH, 6, x, y + ( row + 1 ) * cornerH );
            DrawUtil.drawRotatedRegion( g, panelImage, cornerW << 1, 0, cornerW, cornerH, 5, x + w - cornerW, y + ( row + 1 ) * cornerH );
        }

        DrawUtil.drawRotatedRegion( g, panelImage, cornerW << 2, 0, cornerW, cornerH, 0, x, y + h - cornerH );
        DrawUtil.drawRotatedRegion( g, panelImage, 0, 0, cornerW, cornerH, 0, x, y );
        if ( !flipped ) {
            DrawUtil.drawRotatedRegion( g, panelImage, cornerW, 0, cornerW, cornerH, 3, x + w - cornerW, y + h - cornerH );
            DrawUtil.drawRotatedRegion( g, panelImage, 0, 0, cornerW, cornerH, 2, x + w - cornerW, y );
        }
        else {
            DrawUtil.drawRotatedRegion( g, panelImage, cornerW, 0, cornerW, cornerH, 2, x + w - cornerW, y );
            DrawUtil.drawRotatedRegion( g, panelImage, 0, 0, cornerW, cornerH, 3, x + w - cornerW, y + h - cornerH );
        }

    }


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
    private void paintGameMenu(Graphics graphics) {
        // Nothing is drawn, not even the panel, until menuAnim is set.
        if (menuAnim == null) {
            return;
        }
        drawPanel(graphics, panelX, panelY, panelWidth, panelHeight, false);
        switch (menuTab) {
            case 0:
                {
                    menuAnim.draw(graphics, 0, 120, 160);
                    player.actionSet.drawFrame(graphics, 1, DrawUtil.ticks, panelX + 15, panelY + 102);
                    int hpWidth = drawNumber(graphics, countImage, player.hp, panelX + 68, panelY + 59 - 16, 1, 0, 10, 0);
                    int slashWidth = drawAlignedTile(graphics, slashImage, panelX + 68 + hpWidth, panelY + 58 - 16, 3, 1, 0);
                    // The MP and SP rows reuse the HP row's separator width. With hpWidth 24 and
                    // slashWidth 6, the max HP starts at panelX + 98.
                    drawNumber(graphics, countImage, player.maxHp, panelX + 68 + slashWidth + hpWidth, panelY + 59 - 16, 1, 0, 10, 0);
                    int mpWidth = drawNumber(graphics, countImage, player.mp, panelX + 68, panelY + 73 - 16, 1, 0, 4, 0);
                    drawAlignedTile(graphics, slashImage, panelX + 68 + mpWidth, panelY + 72 - 16, 3, 1, 0);
                    drawNumber(graphics, countImage, player.maxMp, panelX + 68 + slashWidth + mpWidth, panelY + 73 - 16, 1, 0, 4, 0);
                    int spWidth = drawNumber(graphics, countImage, player.exp, panelX + 68, panelY + 73, 1, 0, 4, 0);
                    drawAlignedTile(graphics, slashImage, panelX + 68 + spWidth, panelY + 72, 3, 1, 0);
                    drawNumber(graphics, countImage, player.nextLevelExp, panelX + 68 + slashWidth + spWidth, panelY + 73, 1, 0, 4, 0);
                    drawNumber(graphics, countImage, player.attackPower2, panelX + 68, panelY + 88, 1, 0, 4, 0);
                    drawNumber(graphics, countImage, player.defense, panelX + 134, panelY + 88, 1, 0, 4, 0);
                    // 四个装备槽按 2x2 排列
                    for (int i = 0; i < 4; i++) {
                        // Slots 0 and 2 sit at panelX + 78, and 1 and 3 at panelX + 142. Slots 0
                        // and 1 form the upper row, and choiceIndex 0 to 3 selects the matching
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
                            drawClippedImage(graphics, equipIcons, slotX, slotY, player.equipment[i].template.iconIndex * 17, 0, 17, 17);
                        }
                        // blinkTick % 8 < 5 shows the cursor for five ticks out of every eight.
                        if (listFocused && choiceIndex == i && DrawUtil.frameCount % 8 < 5) {
                            drawClippedImage(graphics, cursorImage, slotX, slotY, 0, 0, 17, 17);
                        }
                    }
                    break;
                }
            case 1:
                menuAnim.draw(graphics, 1, 120, 160);
                // Only one list is shown, in the priority stash, trade, loot, then the player's
                // inventory. Trade side 0 shows the buy list.
                if (replaceMode) {
                    drawItemGrid(graphics, panelX + 13, panelY + 49, replaceList);
                } else if (forging) {
                    if (forgeStep == 0) {
                        drawItemGrid(graphics, panelX + 13, panelY + 49, stoneList);
                    } else {
                        drawItemGrid(graphics, panelX + 13, panelY + 49, forgeList);
                    }
                } else if (feeding) {
                    drawItemGrid(graphics, panelX + 13, panelY + 49, foodList);
                } else {
                    drawItemGrid(graphics, panelX + 13, panelY + 49, player.inventory.items);
                }
                if (rowCount > 1) {
                    // This maps scrollRow 0 to rowCount - 1 onto a 117 px track. For example,
                    // rowCount 10 and scrollRow 3 give 3 * 117 / 9 = 39. The else branch avoids
                    // dividing by zero when there is one row or none.
                    drawClippedImage(graphics, scrollThumbImage, panelX + 157, panelY + 49 + scrollRow * 117 / (rowCount - 1), 0, 0, 8, 8);
                } else {
                    drawClippedImage(graphics, scrollThumbImage, panelX + 157, panelY + 49, 0, 0, 8, 8);
                }
                if (listFocused) {
                    if (assigningHotkey) {
                        // The icon always comes from the player's inventory at choiceIndex,
                        // whichever list is shown, and is cast to Slot. In hotkey mode choiceIndex
                        // must therefore point at a Slot in the inventory.
                        byte icon = ((Slot) player.inventory.items.elementAt(choiceIndex)).info.subType;
                        // 两个快捷键槽位，编号从 4 开始
                        for (int i = 0; i < 2; i++) {
                            drawClippedImage(graphics, uiImages[0], panelX + 14 + i * (5 + uiImages[0].getHeight()), panelY + 180, 0, 0,
                                    uiImages[0].getHeight(), uiImages[0].getHeight());
                            // Item hotkeys are slots 4 and 5, while skill hotkeys use 0 to 3. A
                            // hotkeySlot outside 4 and 5 shows no item icon here.
                            if (hotkeySlot == i + 4 && DrawUtil.frameCount % 8 < 5) {
                                drawClippedImage(graphics, player.itemImage, panelX + 13 + i * (5 + uiImages[0].getHeight()), panelY + 179,
                                        icon * player.itemImage.getHeight(), 0, player.itemImage.getHeight(), player.itemImage.getHeight());
                            }
                            drawAlignedTile(graphics, hotkeyLabelImage, panelX + 12 + i * (5 + uiImages[0].getHeight()), panelY + 178, 6, i + 4, 0);
                        }
                    }
                    if (DrawUtil.frameCount % 8 < 5) {
                        // From scrollRow 7 on, the grid scrolls instead of the cursor. The cursor
                        // stays on the last visible row, 6 * 18 = 108 px down.
                        if (scrollRow >= 7) {
                            drawClippedImage(graphics, cursorImage, panelX + 13 + choiceIndex % 8 * 18, panelY + 49 + 108, 0, 0, 17, 17);
                        } else {
                            drawClippedImage(graphics, cursorImage, panelX + 13 + choiceIndex % 8 * 18, panelY + 49 + scrollRow * 18, 0, 0, 17, 17);
                        }
                    }
                    if (!inSubMenu && player.inventory.items.size() > 0) {
                        drawPanel(graphics, panelX + 12, detailY - 13, panelWidth - 24, 72, false);
                    }
                }
                break;
            case 2:
                {
                    menuAnim.draw(graphics, 2, 120, 160);
                    if (Hero.learnedSkills.size() > 0) {
                        // The highlight bar follows the cursor down to the fourth row and stays
                        // there once the list scrolls.
                        if (choiceIndex > 2) {
                            drawClippedImage(graphics, uiImages[3], panelX + 10, panelY + 46 + 3 * (player.skillIcon.getHeight() + 6), 0, 0, uiImages[3].getWidth(),
                                    uiImages[3].getHeight());
                            drawClippedImage(graphics, uiImages[3], panelX - 10 + uiImages[3].getWidth(), panelY + 46 + 3 * (player.skillIcon.getHeight() + 6), 0, 0,
                                    uiImages[3].getWidth(), uiImages[3].getHeight());
                        } else {
                            drawClippedImage(graphics, uiImages[3], panelX + 10, panelY + 46 + choiceIndex * (player.skillIcon.getHeight() + 6), 0, 0, uiImages[3].getWidth(),
                                    uiImages[3].getHeight());
                            drawClippedImage(graphics, uiImages[3], panelX - 10 + uiImages[3].getWidth(), panelY + 46 + choiceIndex * (player.skillIcon.getHeight() + 6), 0, 0,
                                    uiImages[3].getWidth(), uiImages[3].getHeight());
                        }
                    }
                    graphics.setColor(-1);
                    int firstRow = 0;
                    int scrollOffset = 0;
                    // 超过可见行数时整体上移
                    if (choiceIndex > 3) {
                        // Each row is the skill icon height plus 6 px. With a 14 px icon and
                        // choiceIndex 5, the list moves up 2 * 20 = 40 px.
                        scrollOffset = (choiceIndex - 3) * (player.skillIcon.getHeight() + 6);
                    }
                    for (int i = 0; i < Hero.learnedSkills.size(); i++) {
                        // At most four skills are shown. Once the cursor passes 3 these are rows
                        // choiceIndex - 3 to choiceIndex; otherwise they are rows 0 to 3. Together
                        // with scrollOffset this keeps the cursor on the fourth visible row.
                        if (choiceIndex - 3 <= i && i < 4 + choiceIndex - 3 || choiceIndex - 3 <= i && i < 4) {
                            drawClippedImage(graphics, player.skillIcon, panelX + 24, panelY + 48 + i * (player.skillIcon.getHeight() + 6) - scrollOffset,
                                    Hero.getSkillType(Hero.getLearnedSkill(i)) * player.skillIcon.getHeight(), 0, player.skillIcon.getHeight(), player.skillIcon.getHeight());
                            // "(20 - fontHeight >> 1)" centres the text in a 20 px row, so a 16 px
                            // font sits 2 px down.
                            graphics.setClip(panelX + 42, panelY + 45 + (20 - fontHeight >> 1) + i * (player.skillIcon.getHeight() + 6) - scrollOffset,
                                    font.stringWidth(Hero.getSkillName(i)), fontHeight);
                            graphics.drawString(Hero.getSkillName(i), panelX + 42,
                                    panelY + 45 + (20 - fontHeight >> 1) + i * (player.skillIcon.getHeight() + 6) - scrollOffset, 0);
                        }
                    }
                    if (Hero.learnedSkills.size() > 1) {
                        // The thumb travels 76 px over the whole skill list. The else branch
                        // covers a single skill or none.
                        drawClippedImage(graphics, scrollThumbImage, panelX + 157, panelY + 43 + choiceIndex * 76 / (Hero.learnedSkills.size() - 1), 0, 0, 8, 8);
                    } else {
                        drawClippedImage(graphics, scrollThumbImage, panelX + 157, panelY + 43, 0, 0, 8, 8);
                    }
                    if (listFocused) {
                        if (DrawUtil.frameCount % 8 < 5) {
                            if (choiceIndex < 3) {
                                drawClippedImage(graphics, cursorImage, panelX + 22, panelY + 46 + choiceIndex * 20, 0, 0, 17, 17);
                            } else {
                                drawClippedImage(graphics, cursorImage, panelX + 22, panelY + 46 + 60, 0, 0, 17, 17);
                            }
                        }
                        if (assigningHotkey) {
                            // 四个技能快捷键槽位
                            for (int slot = 0; slot < 4; slot++) {
                                drawClippedImage(graphics, uiImages[0], panelX + 7 + slot * (2 + uiImages[0].getHeight()), panelY + 183, 0, 0,
                                        uiImages[0].getHeight(), uiImages[0].getHeight());
                                if (hotkeySlot == slot && DrawUtil.frameCount % 8 < 5) {
                                    drawClippedImage(graphics, player.skillIcon, panelX + 8 + slot * (2 + uiImages[0].getHeight()), panelY + 184,
                                            Hero.getSkillType(Hero.getLearnedSkill(choiceIndex)) * player.skillIcon.getHeight(), 0, player.skillIcon.getHeight(), player.skillIcon.getHeight());
                                }
                                drawAlignedTile(graphics, hotkeyLabelImage, panelX + 8 + slot * (2 + uiImages[0].getHeight()), panelY + 183, 6, slot, 0);
                            }
                        }
                    }
                    break;
                }
            case 3:
                // The frame is 3 when unfocused and 3 + choiceIndex when focused.
                if (!listFocused) {
                    menuAnim.draw(graphics, 3, 120, 160);
                } else {
                    menuAnim.draw(graphics, 3 + choiceIndex, 120, 160);
                }
                // While the list has focus, both arrows move 3 px toward the centre for three
                // ticks out of every five.
                DrawUtil.drawRotatedRegion(graphics, uiImages[2], 0, 0, uiImages[2].getWidth(), uiImages[2].getHeight(), 0,
                        panelX + panelWidth - uiImages[2].getWidth() - 20 - (DrawUtil.frameCount % 5 < 3 && listFocused ? 3 : 0), panelY + 120 + 20 * choiceIndex);
                DrawUtil.drawRotatedRegion(graphics, uiImages[2], 0, 0, uiImages[2].getWidth(), uiImages[2].getHeight(), 2,
                        panelX + 20 + (DrawUtil.frameCount % 5 < 3 && listFocused ? 3 : 0), panelY + 120 + 20 * choiceIndex);
                if (allyActor != null) {
                    allyActor.actionSet.drawFrame(graphics, 1, DrawUtil.ticks, panelX + 15, panelY + 92);
                    drawTiledImage(graphics, uiImages[1], allyActor.hp, allyActor.maxHp, 69, 12, 0, panelX + 50, panelY + 42);
                    int hpWidth = drawNumber(graphics, countImage, allyActor.hp, panelX + 80, panelY + 60, 1, 0, 6, 0);
                    int slashWidth = drawAlignedTile(graphics, slashImage, panelX + 80 + hpWidth, panelY + 59, 3, 1, 0);
                    drawNumber(graphics, countImage, allyActor.maxHp, panelX + 80 + slashWidth + hpWidth, panelY + 60, 1, 0, 6, 0);
                    int mpWidth = drawNumber(graphics, countImage, allyActor.mp, panelX + 80, panelY + 77, 1, 0, 6, 0);
                    int mpSlashWidth = drawAlignedTile(graphics, slashImage, panelX + 80 + mpWidth, panelY + 76, 3, 1, 0);
                    drawNumber(graphics, countImage, allyActor.baseMaxMp, panelX + 80 + mpSlashWidth + mpWidth, panelY + 77, 1, 0, 6, 0);
                    // 异常状态标记：火、冰、毒
                    String status = "";
                    // Only one mark is shown, checked in the order burn, freeze, poison.
                    if (allyActor.dotDurations[0] > 0) {
                        graphics.setColor(14095419);
                        status = "\u706b";
                    } else if (allyActor.dotDurations[1] > 0) {
                        status = "\u51b0";
                        graphics.setColor(5157631);
                    } else if (allyActor.dotDurations[2] > 0) {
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
                menuAnim.draw(graphics, 6, 120, 160);
                if (questTexts.size() > 0) {
                    if (choiceIndex > 2) {
                        drawClippedImage(graphics, uiImages[3], panelX + 10, panelY + 46 + 3 * (player.skillIcon.getHeight() + 6), 0, 0, uiImages[3].getWidth(),
                                uiImages[3].getHeight());
                        drawClippedImage(graphics, uiImages[3], panelX - 10 + uiImages[3].getWidth(), panelY + 46 + 3 * (player.skillIcon.getHeight() + 6), 0, 0,
                                uiImages[3].getWidth(), uiImages[3].getHeight());
                    } else {
                        drawClippedImage(graphics, uiImages[3], panelX + 10, panelY + 46 + choiceIndex * (player.skillIcon.getHeight() + 6), 0, 0, uiImages[3].getWidth(),
                                uiImages[3].getHeight());
                        drawClippedImage(graphics, uiImages[3], panelX - 10 + uiImages[3].getWidth(), panelY + 46 + choiceIndex * (player.skillIcon.getHeight() + 6), 0, 0,
                                uiImages[3].getWidth(), uiImages[3].getHeight());
                    }
                }
                graphics.setColor(-1);
                for (int i = 0; i < 4; i++) {
                    if (choiceIndex > 3) {
                        // When scrolled, labels choiceIndex - 3 to choiceIndex are shown, all
                        // dimmed. questNames must hold at least choiceIndex + 1 labels.
                        graphics.setColor(7434609);
                        detailText = (String) questNames.elementAt(i + choiceIndex - 3);
                        // Shift binds looser than minus, so "148 - w >> 1" means (148 - w) / 2.
                        // The label is centred in a 148 px strip that starts at panelX + 10, so a
                        // 100 px label starts 24 px in.
                        graphics.setClip(panelX + 10 + (148 - font.stringWidth(detailText) >> 1), panelY + 45 + (20 - fontHeight >> 1) + i * 20,
                                font.stringWidth(detailText), fontHeight);
                        graphics.drawString(detailText, panelX + 10 + (148 - font.stringWidth(detailText) >> 1),
                                panelY + 45 + (20 - fontHeight >> 1) + i * 20, 0);
                    } else {
                        // When not scrolled, the first row is bright and the rest are dimmed. Rows
                        // at or past entries.size() are left empty.
                        if (i != 0) {
                            graphics.setColor(7434609);
                        } else {
                            graphics.setColor(16777215);
                        }
                        if (i < questTexts.size()) {
                            detailText = (String) questNames.elementAt(i);
                            graphics.setClip(panelX + 10 + (148 - font.stringWidth(detailText) >> 1),
                                    panelY + 45 + (20 - fontHeight >> 1) + i * 20, font.stringWidth(detailText), fontHeight);
                            graphics.drawString(detailText, panelX + 10 + (148 - font.stringWidth(detailText) >> 1),
                                    panelY + 45 + (20 - fontHeight >> 1) + i * 20, 0);
                        }
                    }
                }
                if (questTexts.size() > 1) {
                    drawClippedImage(graphics, scrollThumbImage, panelX + 157, panelY + 43 + choiceIndex * 76 / (questTexts.size() - 1), 0, 0, 8, 8);
                    // The break skips the fallback thumb at the top of the track.
                    break;
                }
                drawClippedImage(graphics, scrollThumbImage, panelX + 157, panelY + 43, 0, 0, 8, 8);
                break;
            default:
                break;
        }
        // 当前分页标签上的选框
        graphics.setClip(panelX + 41 + menuTab * 19, panelY + 20, 17, 17);
        // Tabs are 19 px apart starting at panelX + 41, so tab 4 sits at panelX + 117.
        graphics.drawImage(cursorImage, panelX + 41 + menuTab * 19, panelY + 20, 0);
        if (!inSubMenu && player.inventory.items.size() > 0 && menuTab == 1 && listFocused) {
            drawPanel(graphics, panelX + 12, detailY - 13, panelWidth - 24, 72, false);
        }
        // The option dialog replaces the detail panel. Both are drawn after the page so they
        // appear on top.
        if (inSubMenu) {
            drawOptionDialog(graphics, optionTexts, optionWidth, 16 + fontHeight);
        } else if (detailPanel != null) {
            detailPanel.paint(graphics, detailX, detailY);
        }
        // Gold is drawn last, on every tab.
        drawNumber(graphics, countImage, player.inventory.gold, panelX + 110, panelY + 192, 1, 0, 9, 0);
    }

    /** 主菜单：七个按钮竖排，选中项取图集右半边。 */
    private void paintSystemMenu(Graphics graphics) {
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
            if (systemMenuIndex == i) {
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
                    optionIndex == i ? 65535 : -1, -1);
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
                    selected == i ? DrawUtil.ticks % 10 > 5 ? 16711680 : 0 : 0, -1);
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
                byte icon = ((Slot) entry).info.subType;
                int count = ((Slot) entry).count;
                // Only seven rows fit. Past row 6 the window is rows scrollRow - 6 to scrollRow,
                // with scrollRow at the bottom. For example, scrollRow 9 shows rows 3 to 9, and
                // row 3 is drawn at y.
                if (scrollRow > 6) {
                    if (row >= scrollRow - 6 && row <= scrollRow) {
                        drawClippedImage(graphics, player.itemImage, x + column * 18, y + (row - scrollRow + 6) * 18, 17 * icon, 0, 17, 17);
                        // 商店货架不显示数量
                        if (items != shopStock) {
                            drawNumber(graphics, countImage, count, x + column * 18 + 18, y + (row - scrollRow + 6) * 18 + 13, 1, 0, 4, 1);
                        }
                    }
                } else if (row < 7) {
                    drawClippedImage(graphics, player.itemImage, x + column * 18, y + row * 18, 17 * icon, 0, 17, 17);
                    if (items != shopStock) {
                        drawNumber(graphics, countImage, count, x + column * 18 + 18, y + row * 18 + 13, 1, 0, 4, 1);
                    }
                }
            } else if (entry instanceof ConsumableStack) {
                byte icon = ((ConsumableStack) entry).type.icon;
                int count = ((ConsumableStack) entry).count;
                if (scrollRow > 6) {
                    if (row >= scrollRow - 6 && row <= scrollRow) {
                        drawClippedImage(graphics, hunjingImage, x + column * 18, y + (row - scrollRow + 6) * 18, 17 * icon, 0, 17, 17);
                        if (items != shopStock) {
                            drawNumber(graphics, countImage, count, x + column * 18 + 18, y + (row - scrollRow + 6) * 18 + 13, 1, 0, 4, 1);
                        }
                    }
                } else if (row < 7) {
                    drawClippedImage(graphics, hunjingImage, x + column * 18, y + row * 18, 17 * icon, 0, 17, 17);
                    if (items != shopStock) {
                        drawNumber(graphics, countImage, count, x + column * 18 + 18, y + row * 18 + 13, 1, 0, 4, 1);
                    }
                }
            } else if (entry instanceof Equipment) {
                byte icon = ((Equipment) entry).template.iconIndex;
                if (scrollRow > 6) {
                    if (row >= scrollRow - 6 && row <= scrollRow) {
                        drawClippedImage(graphics, equipIcons, x + column * 18, y + (row - scrollRow + 6) * 18, 17 * icon, 0, 17, 17);
                    }
                } else if (row < 7) {
                    drawClippedImage(graphics, equipIcons, x + column * 18, y + row * 18, 17 * icon, 0, 17, 17);
                }
            }
        }
    }

    /** 商店界面：货架或背包网格，以及买卖确认框。 */
    private void paintShop(Graphics graphics) {
        drawPanel(graphics, panelX, panelY, panelWidth, panelHeight, false);
        menuAnim.draw(graphics, 7, 120, 160);
        // Buying shows the shop stock, and sell mode shows the player's inventory.
        if (!sellMode) {
            drawItemGrid(graphics, panelX + 13, panelY + 49, shopStock);
        } else {
            drawItemGrid(graphics, panelX + 13, panelY + 49, player.inventory.items);
        }
        if (rowCount > 1) {
            drawClippedImage(graphics, scrollThumbImage, panelX + 157, panelY + 49 + scrollRow * 117 / (rowCount - 1), 0, 0, 8, 8);
        } else {
            drawClippedImage(graphics, scrollThumbImage, panelX + 157, panelY + 49, 0, 0, 8, 8);
        }
        if (DrawUtil.frameCount % 8 < 5) {
            drawClippedImage(graphics, cursorImage, panelX + 13 + choiceIndex % 8 * 18, panelY + 49 + scrollRow * 18, 0, 0, 17, 17);
        }
        if (inSubMenu) {
            // dialogType 0 and 2 show the quantity box and 1 shows the plain option list. Any
            // other value draws no dialog.
            if (dialogType != 0 && dialogType != 2) {
                if (dialogType == 1) {
                    drawOptionDialog(graphics, optionTexts, optionWidth, 50);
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
                drawOptionsAt(graphics, optionTexts, optionWidth + 16, rowHeight, 240 - optionWidth - 10 >> 1, boxY + (rowHeight << 1) + 5, optionIndex);
                // 数量两侧的左右箭头
                DrawUtil.drawRotatedRegion(graphics, arrowImages[0], 0, 0, arrowImages[0].getWidth(), arrowImages[0].getHeight(), 2,
                        (240 + font.stringWidth(countText) >> 1) + 3 + DrawUtil.frameCount % 3, textY + rowHeight + 7);
                // The left arrow ends 3 px left of the count text, mirroring the right one. Both
                // drift outward by blinkTick % 3, that is 0 to 2 px.
                DrawUtil.drawRotatedRegion(graphics, arrowImages[0], 0, 0, arrowImages[0].getWidth(), arrowImages[0].getHeight(), 0, countX - arrowImages[0].getWidth() - 3 - DrawUtil.frameCount % 3,
                        textY + rowHeight + 7);
            }
        } else if (detailPanel != null) {
            drawPanel(graphics, panelX + 12, detailY - 13, panelWidth - 24, 72, false);
            detailPanel.paint(graphics, detailX, detailY);
        }
        drawNumber(graphics, countImage, player.inventory.gold, panelX + 110, panelY + 192, 1, 0, 9, 0);
    }


    private void drawSpeech(Graphics g) {
        int boxH;
        int panelTop;
        int panelHeight;
        if (this.speechText != null) {
            // The box height is rounded up to an even number so that boxH / 2 is exact. For
            // example, fontHeight 15 gives 19, which becomes 20 with a half of 10.
            if (((boxH = fontHeight + 4) & 1) != 0) boxH++;
            panelHeight = this.speechText.getVisibleHeight() + 8 + boxH / 2;
            if (this.letterboxOn) {
                // panelTop is the top y of the text panel, measured up from the 320 px screen
                // bottom. While the letterbox is on, the panel is raised by letterboxHeight.
                panelTop = 320 - panelHeight - this.letterboxHeight;
            } else {
                panelTop = 320 - panelHeight;
            }

            // Portrait bubble overlay + nametag
            if (this.portraitImage != null) {
                // The speaker portrait sits right-aligned 5 px from the 240 px screen edge, with
                // its bottom resting on the panel top.
                int tagX = 240 - this.portraitImage.getWidth() - 5;
                int tagY = panelTop - this.portraitImage.getHeight();
                drawClippedImage(g, this.portraitImage, tagX, tagY, 0, 0,
                        this.portraitImage.getWidth(), this.portraitImage.getHeight());
            }
            drawClippedImage(g, this.nameTagImage, 10, panelTop - fontHeight / 2 - 15, 0, 0,
                    this.nameTagImage.getWidth(), this.nameTagImage.getHeight());
            drawClippedImage(g, this.nameTagImage, 1, panelTop - fontHeight / 2 - 8, 0, 0,
                    this.nameTagImage.getWidth(), this.nameTagImage.getHeight());
            drawPanel(g, 0, panelTop, 240, panelHeight, true);

            FontCache.applyFont(g);
            this.speechText.paint(g, 10, panelTop + 4 + fontHeight / 2);
            // The clip is reset before the title is drawn because the title sits above the panel
            // top and would otherwise be clipped by the text paint.
            g.setClip(0, 0, 240, 320);
            DrawUtil.drawOutlinedString(g, this.speakerName, 5, panelTop - fontHeight / 2 - 10,
                    0xFFFFFFFF, 0, (byte) 1);
        }
    }

    private void drawTextBox(Graphics g) {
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

    private void drawQuestOffer(Graphics g) {
        // Outer frame
        int frameX = 240 - this.buttonWidth >> 1;
        drawPanel(g, frameX, this.buttonY - 5, this.buttonWidth, fontHeight * this.questTextRows + 10, false);
        this.questText.paint(g, (240 - this.buttonWidth) / 2 + 5, this.buttonY);

        // Button backgrounds
        drawPanel(g, 100 - font.stringWidth(buttonLabels[0]) - 3,
                this.buttonY + fontHeight * this.questTextRows + 10 - 2,
                font.stringWidth(buttonLabels[0]) + 6, fontHeight + 4, false);
        drawPanel(g, 137, this.buttonY + fontHeight * this.questTextRows + 10 - 2,
                font.stringWidth(buttonLabels[0]) + 6, fontHeight + 4, false);

        // Button text
        FontCache.applyFont(g);
        // Label colours alternate every 2 ticks. With focus on, the first label blinks and the
        // second stays white. With focus off, the second label blinks in the same phase and the
        // first stays white.
        int labelColor = this.acceptFocused ?
                ((DrawUtil.ticks % 4 < 2) ? 5003506 : 0xFFFFFF) : 0xFFFFFF;
        // The first label is right-aligned to x 100 by subtracting its width; the second label
        // starts at x 140.
        DrawUtil.drawString(g, buttonLabels[0], 100 - font.stringWidth(buttonLabels[0]),
                this.buttonY + fontHeight * this.questTextRows + 10, labelColor, 0);
        int altColor = (this.acceptFocused || DrawUtil.ticks % 4 >= 2) ? 0xFFFFFF : 5003506;
        DrawUtil.drawString(g, buttonLabels[1], 140,
                this.buttonY + fontHeight * this.questTextRows + 10, altColor, 2);
    }

    private void drawChoices(Graphics g) {
        int panelY;
        int panelH;
        paintFrame(g);
        if (this.choicePrompt != null) {
            panelH = this.choicePrompt.width;
            int textH = this.choicePrompt.getVisibleHeight();
            int panelX = 240 - panelH >> 1;
            // When a prompt exists, the option list goes 30 px below the prompt text, which starts
            // at y 50. Without a prompt, the list goes at y 80.
            panelY = 50 + textH + 30;
            drawPanel(g, panelX - 10, 40, panelH + 20, textH + 20, true);
            FontCache.applyFont(g);
            this.choicePrompt.paint(g, panelX, 50);
        } else {
            panelY = 80;
        }

        if (this.choiceList != null) {
            FontCache.applyFont(g);
            panelH = this.choiceList.width;
            int dlgH = this.choiceList.getHeight();
            int listX = 240 - panelH >> 1;
            drawPanel(g, listX - 30, panelY - 15, panelH + 60, dlgH + 30, true);
            this.drawChoiceList(g, this.choiceList, listX, panelY, (byte) 0);
        }
    }

    private void drawGameOver(Graphics g) {
        this.gameOverAnim.drawFrame(g, this.gameOverAction, this.gameOverFrame, 120, 160);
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

    private void drawChoiceList(Graphics g, Dialog dialog, int x, int y, byte mode) {
        // An empty list draws nothing. This also keeps drawScrollBar from dividing by a zero item
        // count.
        if (dialog.getItemCount() <= 0) return;
        FontCache.applyFont(g);

        // Row text colors
        int[] selectedStyle = new int[3];
        int[] rowStyle = new int[3];
        selectedStyle[0] = 13947468;
        selectedStyle[2] = 2;
        rowStyle[0] = 0xFFFFFF;
        rowStyle[2] = 2;

        int w = dialog.width;
        int h = dialog.getHeight();
        int selectedY = y + dialog.getSelectedIndex() * dialog.rowHeight;

        // Selected row highlight
        g.setColor(8612255);
        g.drawRect(x - 5, selectedY, w + 8 + 1, dialog.rowHeight - 1);
        g.fillRect(x - 3, selectedY + 2, w + 6, dialog.rowHeight - 4);

        // List rows
        dialog.paint(g, x, y, selectedStyle, rowStyle, mode);

        // Scroll bar
        drawScrollBar(g, dialog, x, y, w, h);
    }

    private static void drawScrollBar(Graphics g, Dialog dialog, int x, int y, int width, int height) {
        FontCache.applyFont(g);
        int barX = x + width + 7;
        int barY = y;
        int barH = height;
        DrawUtil.fillBox(g, barX, barY, 6, barH, 13817549, 0xFFFFFFFF, true);

        // The thumb height is the inner track split by item count, but at least 3 px. Its offset
        // is proportional to scrollTop and clamped so it never runs past the track. For example,
        // height 62 gives an inner height of 60; with 4 items the thumb is 15 px, and scrollTop 2
        // puts it at 30. The item count must be above zero or the division throws; drawChoiceList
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
            this.pendingScript = ScriptEngine.popString(args);
            break;
        case 33:
            this.startLoading(ScriptEngine.popString(args));
            break;
        case 34:
            this.finishLoading();
            break;
        case 35:
            this.loadMap(ScriptEngine.popString(args));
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
            this.closeMenu();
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
            this.showTimedDialog(arg1, arg2);
            break;
        }
        case 41: {
            String arg1 = ScriptEngine.popString(args);
            // Music restarts only when the track name changes, so repeating the current track
            // keeps it playing.
            if (!arg1.equals(musicName)) {
                musicName = arg1;
                this.playMusic();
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
            this.setTileBlocked(arg1, arg2, arg3);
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
            return new IntValue(this.choiceResult);
        case 46: {
            String arg1 = ScriptEngine.popString(args);
            String arg2 = ScriptEngine.popString(args);
            this.addQuestEntry(arg1, arg2);
            break;
        }
        case 47:
            this.loadMinimap(ScriptEngine.popString(args));
            break;
        case 48: {
            int arg1 = ScriptEngine.popInt(args);
            boolean arg3 = ScriptEngine.popBoolean(args);
            this.addGold(arg1, arg3);
            break;
        }
        case 49: {
            int arg1 = ScriptEngine.popInt(args);
            this.addEquipment(arg1);
            break;
        }
        case 50: {
            int arg1 = ScriptEngine.popInt(args);
            this.equipById(arg1);
            break;
        }
        case 51: {
            int arg1 = ScriptEngine.popInt(args);
            int arg2 = ScriptEngine.popInt(args);
            boolean arg3 = ScriptEngine.popBoolean(args);
            this.addItem(arg1, arg2, arg3);
            break;
        }
        case 52: {
            String arg1 = ScriptEngine.popString(args);
            this.showText(arg1);
            break;
        }
        case 53: {
            this.hotbarHidden = ScriptEngine.popBoolean(args);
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
        // differ only in the source list and the sellMode flag.
        case 58:
            this.loadMenuUi();
            this.sellMode = false;
            this.inSubMenu = false;
            this.choiceIndex = 0;
            this.showListDetail(this.shopStock);
            this.screenState = 51;
            break;
        case 59:
            this.loadMenuUi();
            this.sellMode = true;
            this.inSubMenu = false;
            this.choiceIndex = 0;
            this.showListDetail(player.inventory.items);
            this.screenState = 51;
            break;
        case 60: {
            boolean arg1 = ScriptEngine.popBoolean(args);
            this.blockInput = arg1;
            break;
        }
        case 61: {
            String arg1 = ScriptEngine.popString(args);
            this.queueBanner(arg1);
            break;
        }
        case 62:
            this.learnSkill(ScriptEngine.popInt(args));
            break;
        case 63: {
            int arg1 = ScriptEngine.popInt(args);
            this.forgetSkill(arg1);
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
            this.queueWait(arg1);
            break;
        }
        case 68: {
            int arg1 = ScriptEngine.popInt(args);
            this.shakeScreen(arg1);
            break;
        }
        case 69:
            this.stopScreenShake();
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
            this.setLetterbox(arg1, arg2);
            break;
        }
        case 77: {
            int arg1 = ScriptEngine.popInt(args);
            this.removeEquipment(arg1);
            break;
        }
        case 78: {
            int arg1 = ScriptEngine.popInt(args);
            this.unequipSlot(arg1);
            break;
        }
        case 79: {
            int arg1 = ScriptEngine.popInt(args);
            this.stopUnitAction(arg1);
            break;
        }
        case 80: {
            int arg1 = ScriptEngine.popInt(args);
            this.openTaskAndPause(arg1);
            break;
        }
        case 81: {
            int arg1 = ScriptEngine.popInt(args);
            return new ResultValue(this.quests.isAvailable(arg1));
        }
        case 82: {
            int arg1 = ScriptEngine.popInt(args);
            return new ResultValue(this.quests.isAccepted(arg1));
        }
        case 83: {
            int arg1 = ScriptEngine.popInt(args);
            this.completeTask(arg1);
            break;
        }
        case 84: {
            int arg1 = ScriptEngine.popInt(args);
            return new ResultValue(this.quests.isDone(arg1));
        }
        case 85: {
            int arg1 = ScriptEngine.popInt(args);
            this.quests.markDone(arg1);
            break;
        }
        case 86: {
            int arg1 = ScriptEngine.popInt(args);
            return new ResultValue(this.quests.isCompleted(arg1));
        }
        case 87: {
            int arg1 = ScriptEngine.popInt(args);
            int arg2 = ScriptEngine.popInt(args);
            this.setUnitTaskMark(arg1, arg2);
            break;
        }
        case 88: {
            // Slot 0 of the archive arrays takes the current level and title text. Both are
            // written before the record is saved so that the save includes them.
            this.archiveFlags[0] = (byte) player.level;
            this.archiveTitles[0] = this.mapTitle;
            saveSlotList("yitian_recordTitle");
            saveGameState(new StringBuffer("yitian").append(this.slotKeys[0]).toString());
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
            this.setUnitStatusIcon(arg1, arg2, arg3);
            break;
        }
        case 91: {
            int arg1 = ScriptEngine.popInt(args);
            return new IntValue(this.countStones(arg1));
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
            this.createUnit(arg1, arg2, parseDirection(arg3), arg4, arg5);
            break;
        }
        case 97: {
            int arg1 = ScriptEngine.popInt(args);
            int arg2 = ScriptEngine.popInt(args);
            String arg3 = ScriptEngine.popString(args);
            this.setPlayerPosition(arg1, arg2, parseDirection(arg3));
            break;
        }
        case 98: {
            int arg1 = ScriptEngine.popInt(args);
            String arg2 = ScriptEngine.popString(args);
            this.setUnitDirection(arg1, parseDirection(arg2));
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
            this.scheduleHeroMoveAndPause(parseDirection(arg1), arg2, arg3, arg4);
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
            this.scheduleMoveGroupSame(arg1, parseDirection(arg2), arg3, arg4);
            break;
        }
        case 103: {
            int arg1 = ScriptEngine.popInt(args);
            String arg2 = ScriptEngine.popString(args);
            int arg3 = ScriptEngine.popInt(args);
            int arg4 = ScriptEngine.popInt(args);
            this.scheduleMove(arg1, parseDirection(arg2), arg3, arg4);
            break;
        }
        case 104: {
            int arg1 = ScriptEngine.popInt(args);
            String arg2 = ScriptEngine.popString(args);
            int arg3 = ScriptEngine.popInt(args);
            this.setUnitScript(arg1, arg2, arg3);
            break;
        }
        case 107: {
            int arg1 = ScriptEngine.popInt(args);
            int arg2 = ScriptEngine.popInt(args);
            String arg3 = ScriptEngine.popString(args);
            this.setMapScript(arg1, arg2, arg3);
            break;
        }
        case 108: {
            int arg1 = ScriptEngine.popInt(args);
            boolean arg2 = ScriptEngine.popBoolean(args);
            this.setUnitHidden(arg1, arg2);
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
            this.setUnitLevel(arg1, arg2);
            break;
        }
        case 111: {
            int arg1 = ScriptEngine.popInt(args);
            this.changeHero(arg1);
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
            this.handleKeyPress();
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
            this.handleKeyPress();
            FontCache.clearKeys();
            break;
        }
        case 120:
            this.resetMenu();
            break;
        case 121: {
            int arg1 = ScriptEngine.popInt(args);
            int arg2 = ScriptEngine.popInt(args);
            this.player.inventory.reduceConsumableById(arg1, arg2);
            break;
        }
        case 129: {
            int arg1 = ScriptEngine.popInt(args);
            this.resetUnit(arg1);
            break;
        }
        case 130: {
            int arg1 = ScriptEngine.popInt(args);
            String arg2 = ScriptEngine.popString(args);
            this.startKillCount(arg1, arg2);
            break;
        }
        case 131:
            this.startEnding();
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

    private void startEnding() {
        this.bgImage = DrawUtil.loadImage(new StringBuffer(String.valueOf(basePath)).append("bg_0.p").toString());
        // The text height is three quarters of the space left below the background, minus 20. For
        // example, a 160 px image gives 160 * 3 >> 2 = 120, so the height is 100.
        this.storyText = new ScrollingText2("\t\t张无忌返回了光明顶！明教众人感激张无忌之前的义举，一起拥戴张无忌成为了明教的第35代教主...", 220, ((320 - this.bgImage.getHeight()) * 3 >> 2) - 20, fontHeight / 10, 300, font);
        this.endingScroll = 0;
        this.screenState = 127;
    }

    private void startKillCount(int target, String script) {
        this.killCountOn = true;
        this.killTarget = target;
        this.killScript = script;
    }

    public final void stopKillCount() {
        this.killScript = null;
        this.killCount = 0;
        this.killCountOn = false;
    }

    /**
     * The match is case-insensitive. "u" gives 0, "l" gives 2 and "r" gives 3; every other string,
     * including an empty one, gives 1. A null argument throws NullPointerException.
     */
    private static byte parseDirection(String s) {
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
                for (int i = 0; i < this.actors.size(); i++) {
                    Sprite unit = (Sprite) this.actors.elementAt(i);
                    if (unit.kind != 9 && unit.kind != 0 &&
                            unit instanceof Unit && !((Unit) unit).isDead()) {
                        return;
                    }
                }
                this.pendingScript = "101s3.s";
            }
        } else if (this.mapId == 115) {
            if (ScriptEngine.getVariable("ST").value == 1151) {
                for (int i = 0; i < this.actors.size(); i++) {
                    Sprite unit = (Sprite) this.actors.elementAt(i);
                    if (unit.kind != 9 && unit.kind != 0 &&
                            unit instanceof Unit && !((Unit) unit).isDead()) {
                        return;
                    }
                }
                this.pendingScript = "115s1.s";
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
                if (this.scriptEngine != null) this.scriptEngine.resume();
            }
        }
    }

    private void startLoading(String text) {
        FontCache.clearKeys();
        this.mapTitleTicks = 0;
        this.mapTitle = text;
        this.mapTitleWidth = font.stringWidth(text);
        // The title scroll starts one full text width to the left of its origin.
        this.mapTitleOffset = -this.mapTitleWidth;
        // A failure while resetting objects is printed and ignored so that the rest of the scene
        // setup still runs.
        try {
            this.resetObjects();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        this.lastTileX = -1;
        this.lastTileY = -1;
        this.loadProgress = 0;
        this.sceneLoaded = false;
        this.activePopup = new ScrollingText2(
                new StringBuffer("{fc=205281,bc=0}").append(tipTexts[randomInt(0, tipTexts.length)]).toString(),
                210, 100, font.getHeight() / 3, font.getHeight(), font);
        this.activePopup.centerText();
        // Both fade offsets are set to 0 (strips closed) before entering state 20.
        fadeRight = 0;
        fadeLeft = 0;
        this.screenState = 20;
    }

    private void finishLoading() {
        FontCache.clearKeys();
        // The stage file name is the map id plus ".sm", e.g. 101 gives "101.sm".
        this.loadMinimap(new StringBuffer(String.valueOf(this.mapId)).append(".sm").toString());
        this.skillKeysOn = true;
        this.loadSpriteSheets();
        this.bossBarShown = false;
        this.sceneLoaded = true;
        this.fadingOut = false;
        this.player.comboCount = 1;
        // The script is paused here only in mode 1.
        if (mode == 1) this.scriptEngine.pause();
    }

    private void loadMap(String mapName) {
        // The overlay map is sized to the 240×320 screen.
        this.map = new TileMap(240, 320);
        this.map.loadMap(mapName, true);
        this.scriptEngine.pause();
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
        this.speakerName = name;
        // The portrait is stored in portraitImage, which drawSpeech draws beside the name box.
        this.portraitImage = this.loadPortrait(name, portrait);
        this.speechText = new ScrollingText2(text, 210, 2, font, font.getHeight(), this.playerView);
        this.screenState = 50;
        if (this.scriptEngine != null) this.scriptEngine.pause();
    }

    private void showDialog(String text) {
        this.showTextBox(text, 0, (byte) 0);
        this.scriptEngine.pause();
    }

    private void showTimedDialog(String text, int duration) {
        this.showTextBox(text, duration, (byte) 1);
        this.scriptEngine.pause();
    }

    private void addQuestEntry(String name, String desc) {
        // Both lists are kept parallel by index, and the newest entry goes first.
        this.questNames.insertElementAt(name, 0);
        this.questTexts.insertElementAt(desc, 0);
        // The update notice names whichever soft key opens the menu in the current key layout.
        if (FontCache.confirmOnLeft()) {
            this.queueBanner("当前任务已更新。请使用右软键查看");
        } else {
            this.queueBanner("当前任务已更新。请使用左软键查看");
        }
    }

    private void showOptions(String title, ArrayValue options, boolean cancel) {
        String[] labels = new String[options.size()];
        for (int i = 0; i < labels.length; i++) {
            // Every option must be a LabelText, or the cast throws ClassCastException.
            labels[i] = ((LabelText) options.getElement(i)).text;
        }
        this.showChoices(title, labels, cancel);
        this.scriptEngine.pause();
    }

    private void showChoices(String prompt, String[] options, boolean canCancel) {
        // A null or empty prompt means no prompt box, and the list is then placed at y 80.
        if (prompt == null) {
            this.choicePrompt = null;
        } else if (prompt.length() == 0) {
            this.choicePrompt = null;
        } else {
            this.choicePrompt = new ScrollingText2(prompt, 180, 80, font.getHeight() / 3, font.getHeight(), font);
        }
        int listY = fontHeight + 5;
        this.choiceList = new Dialog(options, 170, listY, 3, font, true);
        this.canCancel = canCancel;
        // choiceResult stays -1 until a choice is made; command 45 returns it to the script.
        this.choiceResult = -1;
        this.screenState = 25;
    }

    private void showTextBox(String text, int duration, byte type) {
        // delayTime carries the display duration passed in; showDialog always passes 0.
        this.delayTime = duration;
        this.delayElapsed = 0L;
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


	private void setTileBlocked(int x, int y, boolean blocked) {
		if (map != null) {
			map.setBlocked(x, y, blocked);
		}
	}

	private void addGold(int amount, boolean showMessage) {
		player.inventory.gold += amount;
		// Gold is kept within 0 to 99999999. For example, 99999990 plus 20 stays at 99999999.
		if (player.inventory.gold > 99999999) {
			player.inventory.gold = 99999999;
		}
		if (player.inventory.gold < 0) {
			player.inventory.gold = 0;
		}
		if (showMessage) {
			// An amount of zero falls to the loss text.
			if (amount > 0) {
				showTextBox(("{fc=s0,bc=-1}\u5f97\u5230  {fc=s3,bc=0}" + amount) + "{fc=s0,bc=0}G", 0,
						(byte) 1);
			} else {
				showTextBox(("{fc=s0,bc=-1}\u5931\u53bb  {fc=s3,bc=0}" + amount) + "{fc=s0,bc=0}G", 0,
						(byte) 1);
			}
			scriptEngine.pause();
		}
	}

	private void addEquipment(int index) {
		player.inventory.addEquipment(new Equipment(equipKeys[index]));
	}

	private void removeEquipment(int index) {
		player.inventory.removeEquipmentByKey(equipKeys[index]);
	}

	private void equipById(int index) {
		Equipment found = null;

		// The first equipment whose template id equals index is equipped. Nothing changes when
		// none matches.
		for (int i = 0; i < player.inventory.items.size(); ++i) {
			Object item;
			if ((item = player.inventory.items.elementAt(i)) instanceof Equipment
					&& ((Equipment) item).template.id == index) {
				found = (Equipment) item;
				break;
			}
		}

		if (found != null) {
			player.equip(equipKeys[index].slot, found);
		}

	}

	private void unequipSlot(int slot) {
		// Only occupied slots are cleared.
		if (player.equipment[slot] != null) {
			player.equip((byte) slot, null);
		}
	}

	/**
	 * 添加物品
	 */
	private void addItem(int id, int count, boolean showMessage) {
		player.inventory.addItem(itemInfos[id], count);
		adjustItemCount(itemInfos[id], count, true);
		if (showMessage) {
			showTextBox(("{fc=s0,bc=-1}\u5f97\u5230  {fc=s3,bc=0}" + count) + "{fc=s0,bc=-1}\u4e2a" + "{"
							+ "fc=s0,bc=-1}" + itemInfos[id].name
							+ "!",
					0, (byte) 1);
			if (scriptEngine != null) {
				scriptEngine.pause();
			}
		}
	}

	private int countStones(int id) {
		// This returns the count of the first matching stack, or 0 when none exists.
		for (int i = 0; i < player.inventory.items.size(); ++i) {
			Object item;
			if ((item = player.inventory.items.elementAt(i)) instanceof ConsumableStack
					&& ((ConsumableStack) item).type.id == id) {
				return ((ConsumableStack) item).count;
			}
		}

		return 0;
	}

	private void showText(String str) {
		addMessage(str);
	}

	private void setUnitPriority(final int id, final int priority) {
		Sprite sprite;
		if ((sprite = findUnit(id)) != null)
			sprite.layer = priority;
	}

	private void startCameraPan(final int dx, final int dy, final int stepX, boolean saveCamera) {
		panMode = 0;
		// The target is shifted before panning; dx=200 and dy=300 give panTargetX=80 and panTargetY=140.
		panTargetX = dx - 120;
		panTargetY = dy - 160;
		this.panStepX = stepX;
		panStepY = stepX;
		if (saveCamera) {
			savedCameraX = cameraX;
			savedCameraY = cameraY;
		}
		screenState = 40;
		scriptEngine.pause();
	}

	/**
	 * 剧情镜头移动 方式2
	 */
	private void startCameraReturn(final int speed, boolean saveCamera) {
		this.panMode = 0;
		this.panTargetX = savedCameraX;
		this.panTargetY = savedCameraY;
		this.panStepX = speed;
		this.panStepY = speed;
		if (saveCamera) {
			this.savedCameraX = this.cameraX;
			this.savedCameraY = this.cameraY;
		}
		this.screenState = 40;
		this.scriptEngine.pause();
	}

	/**
	 * 剧情镜头移动 方式3
	 *
	 * @param stepX
	 *            每下移动像素
	 */
	private void startCameraSlide(final int offsetX,final int offsetY,final int stepX,boolean saveCamera) {
		panMode = 1;
		// Each axis takes its sign from its offset. An axis with zero offset gets step 0 and does
		// not move.
		this.panStepX = offsetX>0?stepX:-stepX;
		if(offsetX==0)this.panStepX=0;
		this.panStepY = offsetY>0?stepX:-stepX;
		if(offsetY==0)this.panStepY=0;

		// Frames are counted along the longer axis. For example, offsetX=30, offsetY=-50 and
		// stepX=5 give panStepX=5, panStepY=-5 and panSteps=10. stepX must be greater than zero, since
		// zero divides by zero here.
		panSteps = Math.abs(offsetX)>Math.abs(offsetY) ? Math.abs(offsetX)/stepX : Math.abs(offsetY)/stepX;
		panStep = 0;
		if(saveCamera) {
			savedCameraX = cameraX;
			savedCameraY = cameraY;
		}
		screenState = 40;
		scriptEngine.pause();
	}

	private void queueWait(final int limit) {
		// A transition already in state 90 is left running, so its counter is not reset.
		if (screenState != 90) {
			startWait(limit);
			scriptEngine.pause();
		}
	}

	private void setLetterbox(final boolean enable, final int height) {
		letterboxOn = enable;
		letterboxHeight = height;
	}

	private void setScreenPosition(final int x, final int y) {
		// The current offset is kept in cameraX/cameraY before it is replaced, so a later camera
		// return has a point to go back to.
		savedCameraX = cameraX;
		savedCameraY = cameraY;
		cameraX = x;
		cameraY = y;
		map.setViewPosition(cameraX, cameraY);
	}

	private void startWait(final int limit) {
		FontCache.clearKeys();
		waitTicks = 0;
		waitLimit = limit;
		screenState = 90;
	}

	/**
	 *
	 * @param delay
	 *            屏幕不动时间
	 */
	private void startDelay(int delay) {
		this.delayTime = delay;
		// The current state is kept so it can be restored after the delay. delayTime holds the
		// delay value here, not a clock reading.
		previousState = this.screenState;
		this.screenState = 60;
		scriptEngine.pause();
	}

	private void shakeScreen(int duration) {
		startShake(duration, 2);
	}

	/**
	 * 屏幕颤抖，-1 表示不限时
	 */
	private void startShake(final int duration, int strength) {
		if (map != null) {
			if (duration == -1) {
				// A duration of -1 is passed on as 1000000000 so the shake runs without a
				// practical end.
				map.startShake(1000000000, strength);
				return;
			}
			map.startShake(duration, strength);
		}
	}

	private void stopScreenShake() {
		if (map != null) {
			map.stopShake();
		}
	}

	private void setMapScript(int x, int y, String script) {
		boolean found = false;
		if (script == null) {
			script = "";
		}

		int index = 0;

		// Each (x, y) holds at most one script. A null or empty script removes the entry, and a
		// non-empty one replaces the script in place.
		while (true) {
			if (index >= mapScripts.size()) {
				break;
			}

			MapScript entry;
			if ((entry = (MapScript) mapScripts.elementAt(index)).x == x && entry.y == y) {
				found = true;
				if (script.length() == 0) {
					mapScripts.removeElementAt(index);
				} else {
					entry.script = script;
				}
				break;
			}

			++index;
		}

		// A new entry is added only when no entry matched and the script is not empty.
		if (!found && script.length() > 0) {
			mapScripts.addElement(new MapScript(x, y, script));
		}
	}

	private void removeScriptsNamed(String script) {
		// The index advances only when nothing was removed, so adjacent matching entries are all
		// removed.
		for (int i = 0; i < mapScripts.size();) {
			MapScript entry;
			if ((entry = (MapScript) mapScripts.elementAt(i)).script.equals(script)) {
				mapScripts.removeElementAt(i);
				System.out.println(new StringBuffer("mapScripts=").append(script).toString());
			} else {
				++i;
			}
		}
	}

	private String findMapScript(int x, int y) {
		for (int i = 0; i < mapScripts.size(); ++i) {
			MapScript entry;
			if ((entry = (MapScript) mapScripts.elementAt(i)).x == x && entry.y == y) {
				return entry.script;
			}
		}

		return null;
	}

	private void openTaskAndPause(int taskIndex) {
		this.openTask(taskIndex);
		this.scriptEngine.pause();
	}

	/**
	 *
	 * @param taskIndex
	 *            任务编号
	 */
	private void openTask(final int taskIndex) {
		StatusEntry task;
		if ((task = quests.findEntry(taskIndex)) == null) {
			System.out.println(new StringBuffer("No Such Task: ").append(taskIndex).toString());
		} else {
			acceptFocused = true;
			offeredQuest = new StatusEffect(task);
			questText = new ScrollingText2(task.description, buttonWidth - 10, questTextRows, font, fontHeight, null);
			screenState = 22;
		}
	}

	private void completeTask(int taskIndex) {
		showTaskReward(quests.findEntry(taskIndex));
		quests.markCompleted(taskIndex);
		applyTaskFlags((Actor) talkTarget, ((Actor) talkTarget).def.questMarks);
	}

	private static void showTaskReward(final StatusEntry task) {
		String text = "\u5956\u52b1\uff1a";
		if (task.expReward > 0) {
			text = new StringBuffer(String.valueOf(text)).append(task.expReward).append("\u7ecf\u9a8c, ")
					.toString();
		}

		if (task.goldReward > 0) {
			new StringBuffer(String.valueOf(text)).append(task.goldReward).append("G, ").toString();
		}

	}

	public final void onUnitKilled(final Unit unit) {
		// Unit type 6 releases the boss bar.
		if (unit.kind == 6) {
			bossBarShown = false;
		}

		// A unit with a script hands it over as the title. Otherwise the unit is marked done and
		// the ending condition is checked.
		if (unit.script != null) {
			pendingScript = unit.script;
		} else {
			unit.setActionType((byte) 3);
			this.checkEndingCondition();
		}

		this.player.addExperience(unit.calcExpReward());
		this.player.inventory.gold += unit.collectGold();
		spawnLoot(unit);
	}

	private void setUnitTaskMark(int id, int mark) {
		((Actor) findUnit(id)).questMark = mark;
	}

	private void setUnitStatusIcon(final int id, final int icon, final int timer) {
		final Sprite sprite;
		(sprite = findUnit(id)).statusIcon = icon;
		sprite.statusTimer = timer;
	}

	/**
	 * 添加怪物至界面
	 */
	private void createUnit(int id, int sortid, byte dir, final int x, final int y) {
		mapId = ScriptEngine.getVariable("MAP").value;
		GameMap def = null;
		for (int i = 0; i < spriteDefs.length; i++) {
			if (spriteDefs[i].id == sortid) {
				def = spriteDefs[i];
				break;
			}
		}
		if (def == null) {
			try {
				throw new Exception(new StringBuffer("No Such SortID: ").append(sortid).toString());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		Sprite sprite;
		switch (def.category) {
		case 0:
		case 5: {
			BossTemplate template = null;

			for (int i = 0; i < enemyTemplates.length; ++i) {
				if (enemyTemplates[i].id == sortid) {
					template = enemyTemplates[i];
					break;
				}
			}

			if (template == null) {
				try {
					throw new Exception(new StringBuffer("No Such SortID: ").append(sortid).toString());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			sprite = new Unit(id, template, x, y);
			break;
		}
		case 6: {
			BossTemplate template = null;

			for (int i = 0; i < enemyTemplates.length; ++i) {
				if (enemyTemplates[i].id == sortid) {
					template = enemyTemplates[i];
					break;
				}
			}

			if (template == null) {
				try {
					throw new Exception(new StringBuffer("No Such SortID: ").append(sortid).toString());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			sprite = new Unit(id, template, x, y);
			break;
		}
		default:
			((Actor) (sprite = new Actor(id, def, x, y))).homeFacing = dir;
			break;
		}

		sprite.setDirection(dir);
		addSprite(sprite);
		// The engine pauses only for a visible sprite.
		if (sprite.active && scriptEngine != null) {
			scriptEngine.pause();
		}

	}

	private void setUnitLevel(int sortId, int level) {
		for (int i = 0; i < actors.size(); ++i) {
			Sprite sprite;
			if ((sprite = (Sprite) actors.elementAt(i)).sortId == sortId) {
				((Unit) sprite).level = (byte) level;
				((Unit) sprite).recalcStats();
			}
		}

	}

	/**
	 * 根据任务状态设置角色的任务标记
	 */
	private void applyTaskFlags(Actor actor, String conditions) {
		boolean matched = false;
		short[][] table = DrawUtil.parseShortTable(conditions);

		// Row 0 of the table holds task indexes and row 1 the accepted condition for each. The
		// first matching entry fixes the mark and returns. A non-matching entry sets -1 and
		// checking goes on. State 5 sets mark 5 and moves to the next entry without resetting it.
		for (int i = 0; i < table[0].length; ++i) {
			switch (quests.states[table[0][i]]) {
			case 0:
				if (table[1][i] == 0 || table[1][i] == 1) {
					matched = true;
					actor.questMark = 0;
				}
				break;
			case 1:
				if (table[1][i] == 0 || table[1][i] == 1) {
					matched = true;
					actor.questMark = 1;
				}
				break;
			case 2:
				if (table[1][i] == 0 || table[1][i] == 2) {
					matched = true;
					actor.questMark = 2;
				}
				break;
			case 3:
				if (table[1][i] == 0 || table[1][i] == 2) {
					matched = true;
					actor.questMark = 3;
				}
				break;
			case 5:
				actor.questMark = 5;
				continue;
			}

			if (matched) {
				return;
			}

			actor.questMark = -1;
		}

	}

	private void setPlayerPosition(int x, int y, byte dir) {
		this.player.x = x;
		this.player.y = y;
		this.player.setDirection(dir);
		this.player.loadFrameData();
		if (this.allyActor != null) {
			this.allyActor.x = x;
			this.allyActor.y = y;
			this.allyActor.setDirection(dir);
			this.allyActor.loadFrameData();
		}

		this.centerCamera();
	}

	private void changeHero(int heroId) {
		player.releaseResources();
		// The player is taken out before the battle is built and added back after the slots are
		// cleared, so it appears only once in activeActors.
		actors.removeElement(player);
		createHero(heroId);

		for (int i = 0; i < slotIds.length; ++i) {
			slotIds[i] = -1;
		}

		addSprite(player);
	}

	private void setUnitDirection(final int id, final byte dir) {
		Sprite unit;
		if ((unit = findUnit(id)) != null) {
			unit.setDirection(dir);
		}
	}

	private void allocateMoveArrays(int count) {
		this.movers = new Sprite[count];
		this.moveDirs = new int[count];
		this.moveSpeeds = new int[count];
		this.moveDistances = new int[count];
		this.moveProgress = new int[count];
	}

	private void scheduleMove(int id, int moveX, int moveY, int moveHp) {
		allocateMoveArrays(1);
		movers[0] = findUnit(id);
		moveDirs[0] = moveX;
		moveSpeeds[0] = moveY;
		moveDistances[0] = moveHp;
		moveProgress[0] = 0;
		this.screenState = 100;
		this.scriptEngine.pause();
	}

	private void scheduleMoveForGroup(ArrayValue ids, ArrayValue codes, ArrayValue ys, ArrayValue hps) {
		final int size = ids.size();
		// Any pending move arrays are replaced. All four lists must have at least ids.size()
		// entries.
		allocateMoveArrays(size);
		for (int i = 0; i < size; ++i) {
			movers[i] = findUnit(((IntValue) ids.getElement(i)).value);
			moveDirs[i] = parseDirection(((LabelText) codes.getElement(i)).text);
			moveSpeeds[i] = ((IntValue) ys.getElement(i)).value;
			moveDistances[i] = ((IntValue) hps.getElement(i)).value;
			moveProgress[i] = 0;
		}
		screenState = 100;
		scriptEngine.pause();
	}

	private void scheduleMoveGroupSame(ArrayValue ids, int moveX, int moveY, int moveHp) {
		int size = ids.size();
		this.allocateMoveArrays(size);

		for (int i = 0; i < size; ++i) {
			this.movers[i] = findUnit(((IntValue) ids.getElement(i)).value);
			this.moveDirs[i] = moveX;
			this.moveSpeeds[i] = moveY;
			this.moveDistances[i] = moveHp;
			this.moveProgress[i] = 0;
		}

		this.screenState = 100;
		this.scriptEngine.pause();
	}

	/**
	 * This variant does not pause the engine; the AndPause variant does.
	 */
	private void scheduleHeroMove(int moveX, int moveY, int moveHp, boolean withHero) {
		allocateMoveArrays(1);
		movers[0] = player;
		moveDirs[0] = moveX;
		moveSpeeds[0] = moveY;
		moveDistances[0] = moveHp;
		moveProgress[0] = 0;
		followHero = withHero;
		this.screenState = 100;
	}

	private void scheduleHeroMoveAndPause(int moveX, int moveY, int moveHp, boolean withHero) {
		this.scheduleHeroMove(moveX, moveY, moveHp, withHero);
		this.scriptEngine.pause();
	}

	/**
	 * -1 为玩家，-2 为友军，其它按编号查找
	 */
	private Sprite findUnit(int id) {
		if (id == -1) {
			return player;
		}
		if (id == -2) {
			return allyActor;
		}
		// The search runs from the end, so with duplicate ids the most recently added sprite wins.
		// Ids -1 and -2 never reach this loop.
		for (int i = this.actors.size() - 1; i >= 0; --i) {
			Sprite sprite;
			if ((sprite = (Sprite) this.actors.elementAt(i)) != null && sprite.id == id) {
				return sprite;
			}
		}

		return null;
	}

	private void setUnitHidden(int id, boolean inactive) {
		findUnit(id).active = !inactive;
	}

	public final void removeUnit(int id) {
		// Only the last-added sprite with this id is removed; earlier duplicates stay.
		for (int i = actors.size() - 1; i >= 0; --i) {
			Sprite sprite;
			if ((sprite = (Sprite) actors.elementAt(i)) != null && sprite.id == id) {
				actors.removeElementAt(i);
				return;
			}
		}

	}

	private void setUnitScript(int id, String script, int index) {
		Sprite sprite;
		if ((sprite = findUnit(id)) != null) {
			// An empty script is stored as null. Indexes other than 0 change nothing.
			if (script != null && script.length() == 0) {
				script = null;
			}

			if (index == 0) {
				sprite.script = script;
			}

		}
	}

	private static int getYear() {
		Calendar calendar;
		(calendar = Calendar.getInstance()).setTime(new Date());
		return calendar.get(Calendar.YEAR);
	}

	private static int getMonth() {
		Calendar calendar;
		(calendar = Calendar.getInstance()).setTime(new Date());
		// MONTH counts from 0, hence the +1.
		return calendar.get(Calendar.MONTH) + 1;
	}

	private static int getDay() {
		Calendar calendar;
		(calendar = Calendar.getInstance()).setTime(new Date());
		return calendar.get(Calendar.DAY_OF_MONTH);
	}

	private static int getHour() {
		Calendar calendar;
		(calendar = Calendar.getInstance()).setTime(new Date());
		// HOUR_OF_DAY is on a 24-hour clock.
		return calendar.get(Calendar.HOUR_OF_DAY);
	}

	private static int getMinute() {
		Calendar calendar;
		(calendar = Calendar.getInstance()).setTime(new Date());
		return calendar.get(Calendar.MINUTE);
	}

	private void loadSlotList(String storeName) {
		RecordStore store = null;
		try {
			// The store is created if absent. An empty store returns early and leaves the default
			// names, titles and flags in place.
			if ((store = RecordStore.openRecordStore(storeName, true)).getNumRecords() == 0) {
				return;
			}

			byte[] record = store.getRecord(1);
			ByteArrayInputStream byteIn = new ByteArrayInputStream(record);
			DataInputStream in = new DataInputStream(byteIn);

			int i;
			// Names, then titles, then flags are read in the same order saveSlotList writes them.
			// The array lengths decide how many values are read.
			for (i = 0; i < archiveNames.length; ++i) {
				archiveNames[i] = in.readUTF();
			}

			for (i = 0; i < archiveTitles.length; ++i) {
				archiveTitles[i] = in.readUTF();
			}

			for (i = 0; i < archiveFlags.length; ++i) {
				archiveFlags[i] = in.readByte();
			}

			in.close();
			byteIn.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeStore(store);
		}

	}

	private void saveSlotList(String storeName) {
		try {
			RecordStore store = RecordStore.openRecordStore(storeName, true);
			ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(byteOut);

			int i;
			for (i = 0; i < archiveNames.length; ++i) {
				out.writeUTF(archiveNames[i]);
			}

			for (i = 0; i < archiveTitles.length; ++i) {
				out.writeUTF(archiveTitles[i]);
			}

			for (i = 0; i < archiveFlags.length; ++i) {
				out.writeByte(archiveFlags[i]);
			}

			byte[] data = byteOut.toByteArray();
			// Only record 1 is used. The first save adds it and later saves overwrite it.
			if (store.getNumRecords() == 0) {
				store.addRecord(data, 0, data.length);
			} else {
				store.setRecord(1, data, 0, data.length);
			}

			out.close();
			byteOut.close();
			store.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private void loadGameState(String storeName) {
		RecordStore store = null;
		try {
			if ((store = RecordStore.openRecordStore(storeName, true)).getNumRecords() == 0) {
				return;
			}

			byte[] record = store.getRecord(1);
			ByteArrayInputStream byteIn = new ByteArrayInputStream(record);
			DataInputStream in = new DataInputStream(byteIn);
			player = Hero.load(in);
			// A flag byte of 1 means companion data follows; it mirrors the 1 or 0 written by
			// saveGameState.
			if (in.readByte() == 1) {
				allyActor = Companion.load(in);
			}

			int i;
			// Slot data must be read in exactly the order saveGameState writes it. Slots 0 to 3
			// carry one int each, and later slots carry an extra int into slotItemCounts[i - 4].
			// Since slotItemCounts has two entries, this layout supports at most six slots.
			for (i = 0; i < slotIds.length; ++i) {
				slotIds[i] = in.readInt();
				if (i > 3) {
					slotItemCounts[i - 4] = in.readInt();
				}

				if (slotIds[i] >= 0) {
					if (i < 4) {
						player.equipSkillSlot(i, slotIds[i]);
					} else {
						Hero.cacheSkillFrame(player.itemImage, player.itemFrameBuffers, i - 4,
								itemInfos[slotIds[i]].subType, player.itemIconWidth, player.itemIconHeight);
					}
				}
			}

			int variableCount = in.readInt();

			for (i = 0; i < variableCount; ++i) {
				ScriptEngine.setVariable(in.readUTF(), new IntValue(in.readInt()));
			}

			int npcCount = in.readInt();

			for (i = 0; i < npcCount; ++i) {
				questNames.addElement(in.readUTF());
				questTexts.addElement(in.readUTF());
			}

			in.close();
			byteIn.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeStore(store);
		}

	}

	/** Returns false when the game could not be written. */
	private boolean saveGameState(String storeName) {
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore(storeName, true);
			ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(byteOut);
			player.save(out);
			if (allyActor != null) {
				out.writeByte(1);
				allyActor.save(out);
			} else {
				out.writeByte(0);
			}

			// This write order must stay in step with the reads in loadGameState, or every later
			// field in the record shifts.
			for (int i = 0; i < slotIds.length; ++i) {
				out.writeInt(slotIds[i]);
				if (i > 3) {
					out.writeInt(slotItemCounts[i - 4]);
				}
			}

			// 变量表按 名称、值 成对存放
			Object[] variables;
			// The variable table holds name and value in alternating entries, so the count is half
			// its length; six entries give three variables, each written as a UTF name followed by
			// an int value.
			int variableCount = (variables = ScriptEngine.getVariables()).length / 2;
			out.writeInt(variableCount);

			int i;
			for (i = 0; i < variableCount; ++i) {
				out.writeUTF((String) variables[i * 2]);
				out.writeInt(((IntValue) variables[i * 2 + 1]).value);
			}

			out.writeInt(questNames.size());

			for (i = 0; i < questNames.size(); ++i) {
				out.writeUTF((String) questNames.elementAt(i));
				out.writeUTF((String) questTexts.elementAt(i));
			}

			byte[] data = byteOut.toByteArray();
			if (store.getNumRecords() == 0) {
				store.addRecord(data, 0, data.length);
			} else {
				store.setRecord(1, data, 0, data.length);
			}

			out.close();
			byteOut.close();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			closeStore(store);
		}
	}

	private static void closeStore(RecordStore store) {
		try {
			if (store != null) {
				store.closeRecordStore();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 获得可点击对象
	 */
	private Sprite findNextSelectable() {
		// This returns the first object in list order that has type 1, 10 or 11, is not inactive
		// and can be reached by the player. It returns null when none qualifies.
		for (int i = 0; i < visibleSprites.size(); ++i) {
			final Sprite sprite;
			if (((sprite = (Sprite) visibleSprites.elementAt(i)).kind == 1||sprite.kind == 11||sprite.kind == 10) && sprite.active && player.overlaps(sprite)) {
				return sprite;
			}
		}
		return null;
	}

    
    /**
     * Fills the static unit table from a binary resource: an int count, then one record per unit.
     * The resource must exist. A missing one gives a null stream, and the first read then fails
     * with an unchecked exception that is not caught here.
     */
    private void loadUnits(String path){
        InputStream in=null;
        DataInputStream data=null;
        try{
            in = getClass().getResourceAsStream(path);
            data=new DataInputStream(in);
            int count = data.readInt();
            spriteDefs = new GameMap[count];
            for (int i = 0; i < spriteDefs.length; i++)
            {
                spriteDefs[i] = new GameMap();
                spriteDefs[i].id = data.readShort();
                spriteDefs[i].name = data.readUTF();
                spriteDefs[i].animName = data.readUTF();
                String frameText = data.readUTF();
                String[] frameEntries = DrawUtil.split(frameText, ';');
                spriteDefs[i].imageNames = new String[frameEntries.length];
                spriteDefs[i].maskNames = new String[frameEntries.length];
                
                for (int j = 0; j < frameEntries.length; j++)
                {
                    // An entry with no comma gets the value "0", so the value array never holds
                    // null for a parsed entry.
                    String[] frameFields = DrawUtil.split(frameEntries[j], ',');
                    spriteDefs[i].imageNames[j] = frameFields[0];
                    if (frameFields.length > 1)
                    {
                        spriteDefs[i].maskNames[j] = frameFields[1];
                    }
                    else
                    {
                        spriteDefs[i].maskNames[j] = "0";
                    }
                }
                spriteDefs[i].category = data.readByte();
                spriteDefs[i].questMarks = data.readUTF();
            }
        }catch(IOException err){
            err.printStackTrace();
        }finally{
            // Both streams are closed in separate try blocks so a failure closing one still lets
            // the other close.
            try {
                if (data != null) data.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            try {
                if (in != null) in.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }
    
    private void loadEnemies(String path){
        InputStream in=null;
        DataInputStream data=null;
        try{
            int spriteIndex = 0;
            // loadUnits must have run first. If no unit has id 200, spriteIndex stays 0 and rows
            // are matched from the start of the unit table.
            for (int i = 0; i < spriteDefs.length; i++)
            {
                // the first entry with id 200 is where the rows for these records start
                if (spriteDefs[i].id == 200)
                {
                    spriteIndex = i;
                    break;
                }
            }
            in = getClass().getResourceAsStream(path);
            data=new DataInputStream(in);
            int count = data.readInt();
            enemyTemplates = new BossTemplate[count];
            // Fields are read strictly in file order with fixed widths (short, int or byte), so
            // the order and the read method of every line must match the resource layout exactly.
            // Changing one read shifts every later field.
            for (int i = 0; i < enemyTemplates.length; i++)
            {
                enemyTemplates[i] = new BossTemplate();
                enemyTemplates[i].id = data.readShort();

                // Text columns come from the unit table by position: row i here takes unit row
                // spriteIndex + i, so both files must list these records in the same order, and
                // the unit table must hold at least spriteIndex + count rows past the anchor.
                enemyTemplates[i].name = spriteDefs[spriteIndex + i].name;
                enemyTemplates[i].animName = spriteDefs[spriteIndex + i].animName;
                // The name and value arrays are shared with the unit record, not copied, so
                // changing an element through either record changes both.
                enemyTemplates[i].imageNames = spriteDefs[spriteIndex + i].imageNames;
                enemyTemplates[i].maskNames = spriteDefs[spriteIndex + i].maskNames;
                enemyTemplates[i].category = spriteDefs[spriteIndex + i].category;

                enemyTemplates[i].maxHp = data.readInt();
                enemyTemplates[i].maxMp = data.readInt();
                enemyTemplates[i].defensePerLevel = data.readShort();
                enemyTemplates[i].mpPerLevel = data.readByte();
                enemyTemplates[i].defense = data.readShort();
                enemyTemplates[i].expReward = data.readInt();
                enemyTemplates[i].mode = data.readByte();
                enemyTemplates[i].gold = data.readInt();
                enemyTemplates[i].aggroRange = data.readShort();
                enemyTemplates[i].critChance = (byte) data.readShort();
                enemyTemplates[i].parryRate = data.readShort();
                enemyTemplates[i].actionInterval = data.readShort();
                enemyTemplates[i].hpPerLevel = data.readInt();
                String skillText = data.readUTF();
                String[] skillEntries = DrawUtil.split(skillText, ';');
                enemyTemplates[i].chances = new byte[skillEntries.length];
                enemyTemplates[i].attackPerLevel = new byte[skillEntries.length];
                enemyTemplates[i].attackRanges = new short[skillEntries.length];
                enemyTemplates[i].attack = new short[skillEntries.length];
                for (int j = 0; j < skillEntries.length; j++)
                {
                    // Each skill entry must carry four comma fields (chance, attack per level, range, attack).
                    // Fewer fields or non-numeric text throws an unchecked exception that the
                    // IOException handler below does not catch.
                    String[] skillFields = DrawUtil.split(skillEntries[j], ',');
                    enemyTemplates[i].chances[j] = java.lang.Byte.parseByte(skillFields[0]);
                    enemyTemplates[i].attackPerLevel[j] = java.lang.Byte.parseByte(skillFields[1]);
                    enemyTemplates[i].attackRanges[j] = java.lang.Short.parseShort(skillFields[2]);
                    enemyTemplates[i].attack[j] = java.lang.Short.parseShort(skillFields[3]);
                }
                // Only a stored byte of exactly 1 marks the record solid; any other value reads as
                // false.
                enemyTemplates[i].solid = data.readByte() == 1;
                enemyTemplates[i].attackDelay = data.readByte();
                String dropText = data.readUTF();
                String[] dropEntries = DrawUtil.split(dropText, ';');
                enemyTemplates[i].dropItems = new byte[dropEntries.length];
                enemyTemplates[i].dropChances = new byte[dropEntries.length];
                for (int j = 0; j < dropEntries.length; j++)
                {
                    // A drop entry without a rate keeps the array default of 0.
                    String[] dropFields = DrawUtil.split(dropEntries[j], ',');
                    enemyTemplates[i].dropItems[j] = java.lang.Byte.parseByte(dropFields[0]);
                    if (dropFields.length > 1)
                    {
                        enemyTemplates[i].dropChances[j] = java.lang.Byte.parseByte(dropFields[1]);
                    }
                }
                enemyTemplates[i].parryRatePerLevel = data.readShort();
            }
        }catch(IOException err){
            err.printStackTrace();
        }finally{
            try {
                if (data != null) data.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            try {
                if (in != null) in.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }
    
    
    /**
     * Each record holds an id byte, an unused text field, the name, a property list, stats, three
     * effect strings and a quality byte.
     */
    private void loadPets(String path){
        InputStream in=null;
        DataInputStream data=null;
        try{
            in = getClass().getResourceAsStream(path);
            data=new DataInputStream(in);
            int count = data.readInt();
            levelTemplates = new ItemTemplate[count];
            for (int i = 0; i < levelTemplates.length; i++)
            {
                levelTemplates[i]=new ItemTemplate();
                levelTemplates[i].id = data.readByte();
                // this text entry is read but not kept
                data.readUTF();
                levelTemplates[i].name = data.readUTF();
                String frameText = data.readUTF();
                String[] frameEntries = DrawUtil.split(frameText, ';');
                levelTemplates[i].imageNames = new String[frameEntries.length];
                levelTemplates[i].maskNames = new String[frameEntries.length];
                for (int j = 0; j < frameEntries.length; j++)
                {
                    String[] frameFields = DrawUtil.split(frameEntries[j], ',');
                    levelTemplates[i].imageNames[j] = frameFields[0];
                    if (frameFields.length > 1)
                    {
                        levelTemplates[i].maskNames[j] = frameFields[1];
                    }
                    else
                    {
                        levelTemplates[i].maskNames[j] = "0";
                    }
                }
                levelTemplates[i].attackPower = data.readShort();
                levelTemplates[i].defense = data.readShort();
                levelTemplates[i].attackRange = data.readShort();
                levelTemplates[i].chaseRange = data.readShort();
                levelTemplates[i].maxHp = data.readInt();
                levelTemplates[i].attackDelay = data.readShort();
                levelTemplates[i].critChance = data.readByte();
                levelTemplates[i].parryRate = data.readShort();
                levelTemplates[i].speed = data.readShort();
                String burnText = data.readUTF();
                // The first and third effect strings take up to three fields (type, value, param),
                // but the second takes only two. A field that is absent leaves that member
                // unassigned by this loader.
                String[] burnFields = DrawUtil.split(burnText, ',');
                levelTemplates[i].burnChance = java.lang.Byte.parseByte(burnFields[0]);
                if (burnFields.length > 1)
                {
                    levelTemplates[i].burnDuration = java.lang.Short.parseShort(burnFields[1]);
                }
                if (burnFields.length > 2)
                {
                    levelTemplates[i].burnAmount = java.lang.Short.parseShort(burnFields[2]);
                }
                String freezeText = data.readUTF();
                String[] freezeFields = DrawUtil.split(freezeText, ',');
                levelTemplates[i].freezeChance = java.lang.Byte.parseByte(freezeFields[0]);
                if (freezeFields.length > 1)
                {
                    levelTemplates[i].freezeDuration = java.lang.Short.parseShort(freezeFields[1]);
                }
                String poisonText = data.readUTF();
                String[] poisonFields = DrawUtil.split(poisonText, ',');
                levelTemplates[i].poisonChance = java.lang.Byte.parseByte(poisonFields[0]);
                if (poisonFields.length > 1)
                {
                    levelTemplates[i].poisonDuration = java.lang.Short.parseShort(poisonFields[1]);
                }
                if (poisonFields.length > 2)
                {
                    levelTemplates[i].poisonAmount = java.lang.Short.parseShort(poisonFields[2]);
                }
                levelTemplates[i].fusionChance = data.readByte();
            }
        }catch(IOException err){
            err.printStackTrace();
        }finally{
            try {
                if (data != null) data.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            try {
                if (in != null) in.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }
    
    private void loadStones(String path){
        InputStream in=null;
    DataInputStream data=null;
    try{
             in = getClass().getResourceAsStream(path);
            data=new DataInputStream(in);
        int count = data.readInt();
        consumableTypes = new ConsumableType[count];
        for (int i = 0; i < consumableTypes.length; i++)
        {
            consumableTypes[i]=new ConsumableType();
            consumableTypes[i].id = data.readByte();
            consumableTypes[i].name = data.readUTF();
            consumableTypes[i].description = data.readUTF();
            consumableTypes[i].kind = data.readByte();
            consumableTypes[i].icon = data.readByte();
            String freezeText = data.readUTF();
            // In this table the first effect takes two fields, and the second and third take
            // three.
            String[] freezeFields = DrawUtil.split(freezeText, ',');
            consumableTypes[i].freezeChance = java.lang.Byte.parseByte(freezeFields[0]);
            if (freezeFields.length > 1)
            {
                consumableTypes[i].freezeDuration = java.lang.Short.parseShort(freezeFields[1]);
            }
            String burnText = data.readUTF();
            String[] burnFields = DrawUtil.split(burnText, ',');
            consumableTypes[i].burnChance = java.lang.Byte.parseByte(burnFields[0]);
            if (burnFields.length > 1)
            {
                consumableTypes[i].burnDuration = java.lang.Short.parseShort(burnFields[1]);
            }
            if (burnFields.length > 2)
            {
                consumableTypes[i].burnAmount = java.lang.Short.parseShort(burnFields[2]);
            }
            String poisonText = data.readUTF();
            String[] poisonFields = DrawUtil.split(poisonText, ',');
            consumableTypes[i].poisonChance = java.lang.Byte.parseByte(poisonFields[0]);
            if (poisonFields.length > 1)
            {
                consumableTypes[i].poisonDuration = java.lang.Short.parseShort(poisonFields[1]);
            }
            if (poisonFields.length > 2)
            {
                consumableTypes[i].poisonAmount = java.lang.Short.parseShort(poisonFields[2]);
            }
            consumableTypes[i].price = data.readInt();
                }
                }catch(IOException err){
                err.printStackTrace();
                }finally{
                try {
                if (data != null) data.close();
                } catch (IOException ex) {
                ex.printStackTrace();
                }
                try {
                if (in != null) in.close();
                } catch (IOException ex) {
                ex.printStackTrace();
                }
                }
    }
    
    /**
     * Fills the quest table (quests) from /task.tbd: an int count, then per quest its kind, rule,
     * targetId, starting state, description, expReward and goldReward. A quest's id is its row.
     */
    private void loadTasks(String path) {
        DataInputStream data = null;
        try {
            data = new DataInputStream(getClass().getResourceAsStream(path));
            quests = new StatusTable();
            quests.entries = new StatusEntry[data.readInt()];
            quests.states = new byte[quests.entries.length];
            quests.accepted = new Vector();
            for (int i = 0; i < quests.entries.length; i++) {
                StatusEntry entry = quests.entries[i] = new StatusEntry();
                entry.id = i;
                entry.kind = data.readByte();
                entry.rule = data.readByte();
                entry.targetId = data.readShort();
                quests.states[i] = data.readByte();
                entry.description = data.readUTF();
                entry.expReward = data.readInt();
                entry.goldReward = data.readInt();
            }
        } catch (IOException err) {
            err.printStackTrace();
        } finally {
            try {
                if (data != null) data.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }

     /**
      * Each record ends with a stack limit byte, read after the three effect strings.
      */
     private void loadEquipment(String path){
                InputStream in=null;
    DataInputStream data=null;
    try{
           in = getClass().getResourceAsStream(path);
            data=new DataInputStream(in);
        int count = data.readInt();
        equipKeys = new ItemKey[count];
        for (int i = 0; i < equipKeys.length; i++)
        {
            equipKeys[i] = new ItemKey();
            equipKeys[i].id = data.readByte();
            equipKeys[i].name = data.readUTF();
            equipKeys[i].slot = data.readByte();
            equipKeys[i].actionName = data.readUTF();
            equipKeys[i].description = data.readUTF();
            equipKeys[i].basePrice = data.readInt();
            equipKeys[i].attackBonus = data.readShort();
            equipKeys[i].defenseBonus = data.readShort();
            equipKeys[i].hpBonus = data.readShort();
            equipKeys[i].mpBonus = data.readShort();
            equipKeys[i].parryBonus = data.readShort();
            equipKeys[i].weaponType = data.readByte();
            equipKeys[i].iconIndex = data.readByte();
            String freezeText = data.readUTF();
            String[] freezeFields = DrawUtil.split(freezeText, ',');
            equipKeys[i].freezeChance = java.lang.Byte.parseByte(freezeFields[0]);
            if (freezeFields.length > 1)
            {
                equipKeys[i].freezeDuration = java.lang.Short.parseShort(freezeFields[1]);
            }
            String burnText = data.readUTF();
            String[] burnFields = DrawUtil.split(burnText, ',');
            equipKeys[i].burnChance = java.lang.Byte.parseByte(burnFields[0]);
            if (burnFields.length > 1)
            {
                equipKeys[i].burnDuration = java.lang.Short.parseShort(burnFields[1]);
            }
            if (burnFields.length > 2)
            {
                equipKeys[i].burnAmount = java.lang.Short.parseShort(burnFields[2]);
            }
            String poisonText = data.readUTF();
            String[] poisonFields = DrawUtil.split(poisonText, ',');
            equipKeys[i].poisonChance = java.lang.Byte.parseByte(poisonFields[0]);
            if (poisonFields.length > 1)
            {
                equipKeys[i].poisonDuration = java.lang.Short.parseShort(poisonFields[1]);
            }
            if (poisonFields.length > 2)
            {
                equipKeys[i].poisonAmount = java.lang.Short.parseShort(poisonFields[2]);
            }
            equipKeys[i].maxStat = data.readByte();
        }
    }catch(IOException err){
            err.printStackTrace();
   }finally{
            try {
                if (data != null) data.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            try {
                if (in != null) in.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
   }
 }
     
     /**
      * Each record is fixed-width apart from its two UTF strings, with no delimited lists to
      * parse.
      */
     private void loadItems(String path){
          InputStream in=null;
          DataInputStream data=null;
         try{
               in = getClass().getResourceAsStream(path);
            data=new DataInputStream(in);
        int count = data.readInt();
        itemInfos = new ItemInfo[count];
        for (int i = 0; i < itemInfos.length; i++)
        {
            itemInfos[i] = new ItemInfo();
            itemInfos[i].typeId = data.readByte();
            itemInfos[i].name = data.readUTF();
            itemInfos[i].subType = data.readByte();
            itemInfos[i].description = data.readUTF();
            itemInfos[i].price = data.readInt();
            itemInfos[i].duration = data.readByte();
            itemInfos[i].mpPercent = data.readByte();
            itemInfos[i].hpPercent = data.readByte();
            itemInfos[i].attackBonus = data.readByte();
            itemInfos[i].defenseBonus = data.readShort();
            itemInfos[i].rarity = data.readByte();
        }    
             }catch(IOException err){
            err.printStackTrace();
   }finally{
            try {
                if (data != null) data.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            try {
                if (in != null) in.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
   }
     
     }
    
    /**
     * Clears all per-scene lists and then puts the player, and the ally if present, back as the
     * only active sprites.
     */
    private void resetObjects(){
          Sprite tempActor;
            for (int i = 0; i < actors.size(); i++)
            {
                tempActor = (Sprite)actors.elementAt(i);
                // Only sprites whose state is neither 0 nor 9 are released. Null slots are
                // skipped.
                if (tempActor!=null && tempActor.kind != 0&& tempActor.kind != 9)
                {
                    // Release has to happen before the list is cleared, because the list is what
                    // gives access to the sprites here.
                    tempActor.releaseSprites();
                }
            }
            FontCache.cache.clear();
            actors.removeAllElements();
            mapScripts.removeAllElements();
            visibleSprites.removeAllElements();
            enemyVec.removeAllElements();
            wanderers.removeAllElements();
            triggerProps.removeAllElements();
            overheadProps.removeAllElements();
            bulletVec.removeAllElements();
            unitEffects.removeAllElements();
            // The player is added back after the clear so it stays active. Its status and position
            // are reset after it is registered.
            addSprite(player);
            player.resetState();
            player.resetAction();
            if (allyActor != null) addSprite(allyActor);
    }
    
    /**
     * basePath and actionRoot must be set before this runs, since every path is built from them.
     */
    private void loadSpriteSheets(){
        damageDigits = DrawUtil.loadImage(basePath + "shanghai" + ".p");
        baojiImage = DrawUtil.loadImage(basePath + "baoji" + ".p");
        healDigits = DrawUtil.loadImage(basePath + "huifu" + ".p");
        comboImage = DrawUtil.loadImage(basePath + "lian" + ".p");
        // Each animation set gets a fresh one-element image array, so a later load cannot replace
        // an image an earlier set was given.
        Image[] images = new Image[1];images[0] = DrawUtil.loadImage(actionRoot + "attack" + ".p");
        attackAnim = AnimSet.load(actionRoot + "attack" + ".n", images);
        images = new Image[1];images[0] = DrawUtil.loadImage(actionRoot + "fire_e" + ".p");
        // The image and descriptor names differ here ("fire_e" image, "effect" frames). They are
        // paired only by this line.
        effectAnim = AnimSet.load(actionRoot + "effect" + ".n", images);
        images = new Image[1];images[0] = DrawUtil.loadImage(actionRoot + "sprite" + ".p");
        spriteAnim = AnimSet.load(actionRoot + "sprite" + ".n", images);
        images = new Image[1];images[0] = DrawUtil.loadImage(actionRoot + "bingdong" + ".p");
        freezeAnim = AnimSet.load(actionRoot + "bingdong" + ".n", images);
    }




	public final void addSprite(final Sprite object)
	{
		actors.addElement(object);
	}
	/**
	 * Looks up the template whose id equals n2. If none matches, the last entry checked is used;
	 * template stays null only when enemyTemplates is empty.
	 */
	public final void spawnUnit(final int id, final int sortId, final byte dir, final int sx, final int sy, final boolean warpOnSpawn)
	{
		BossTemplate template = null;
		for (int i = 0; i < enemyTemplates.length; ++i)
		{
			if ((template = enemyTemplates[i]).id == sortId)
			{
				break;
			}
		}
		final Sprite unit = new Unit(id, template, sx, sy, warpOnSpawn);
		unit.looping = true;
		unit.setDirection(dir);
		addSprite(unit);
	}
	private void spawnActor(final int id, final int sortId, final byte dir, final int x, final int y)
	{
		// Same lookup rule as spawnUnit: with no matching id the last entry is used.
		GameMap template = null;
		for (int j = 0; j < spriteDefs.length; ++j)
		{
			if ((template = spriteDefs[j]).id == sortId)
			{
				break;
			}
		}
		final Actor actor = new Actor(id, template, x, y);
		actor.setDirection(dir);
		addSprite(actor);
	}
	private void startIfSmallMode()
	{
		if (ScriptEngine.getVariable("SMALL").value == 1) {initSmallMode();}
	}
	/**
	 * Lays out 18 rows at y = 142 + i*108, each in one of three columns: left (0), centre
	 * ((width-60)/2) or right (width-70). With width 240, row 2 in the centre sits at x 90, y 358,
	 * so ledgeX is 120 and ledgeY is 368.
	 */
	private void initSmallMode()
	{
		// Must run before the arrays below are allocated, because it sets them to null.
		resetLevelState();
		GameConfig.ledgeIndex = 0;
		GameConfig.ledgeY = new int[18];
		GameConfig.ledgeX = new int[18];
		GameConfig.ledgeLanes = new byte[18];
		GameConfig.laneX = new int[3];
		for (int i = 0; i < 18; ++i)
		{
			final int lane = DrawUtil.randomRange(0, 3);
			int x;
			if (lane == 0)
			{
				x = 0;
			}
			else if (lane == 1)
			{
				x = (map.pixelWidth - 60 >> 1);
			}
			else
			{
				x = map.pixelWidth - 70;
			}
			GameConfig.ledgeLanes[i] = (byte)lane;
			// Row 0 is always placed in the centre column, whatever was rolled.
			if (i == 0)
			{
				GameConfig.ledgeLanes[i] = 2;
				x = (map.pixelWidth - 60 >> 1);
			}
			spawnActor(i, 62, (byte)0, x, 142 + i * 108);
			GameConfig.ledgeX[i] = x + 30;
			GameConfig.ledgeY[i] = 142 + i * 108 + 10;
		}
		// Column centres in the same order as the ledgeLanes codes 0, 1 and 2.
		GameConfig.laneX[0] = 30;
		GameConfig.laneX[1] = (map.pixelWidth - 60 >> 1) + 30;
		GameConfig.laneX[2] = map.pixelWidth - 40;
		spawnActor(198, 63, (byte)0, 0, 0);
		spawnActor(199, 23, (byte)0, 0, 0);
		// Both lookups depend on the two spawnActor calls just above.
		GameConfig.jumpSprite = findUnit(199);
		GameConfig.laneHint = findUnit(198);
		switch (GameConfig.ledgeLanes[1])
		{
		case 0:
			GameConfig.laneHint.setDirection((byte)0);
			break;
		case 1:
			GameConfig.laneHint.setDirection((byte)1);
			break;
		case 2:
			GameConfig.laneHint.setDirection((byte)2);
			break;
		}
		// The lane hint is placed 10 left of and 10 below the centre of row 1, in the state matching
		// that row's column.
		GameConfig.laneHint.x = GameConfig.ledgeX[1] - 10;
		GameConfig.laneHint.y = GameConfig.ledgeY[1] + 10;
		GameConfig.laneHint.active = false;
		GameConfig.jumpSprite.active = true;
		// Needs player to be set already.
		GameConfig.jumpSprite.x = player.x;
		GameConfig.jumpSprite.y = player.y;
		--GameConfig.triesLeft;
		GameConfig.chosenLane = 2;
		GameConfig.falling = false;
	}
	private static void resetLevelState()
	{
		GameConfig.fallVelocity = 8;
		GameConfig.gravity = 4;
		GameConfig.ledgeIndex = 0;
		GameConfig.ledgeX = null;
		GameConfig.ledgeY = null;
		GameConfig.jumpSprite = null;
		GameConfig.jumpPhase = 0;
		GameConfig.laneX = null;
	}
	public final void addMessage(final String s)
	{
		final ScrollingText2 sm = new ScrollingText2(s, 240, 1, GameConfig.font, GameConfig.font.getHeight() + 2);
		sm.tickerX = 240;
		// Only a message added to an empty queue gets the flag set.
		if (messages.isEmpty()) {
			sm.tickerMoving = true;
		} else {
			sm.tickerMoving = false;
		}
		messages.addElement(sm);
		messagesShown = true;
	}
	public final void spawnLoot(final Unit monster)
	{
		if (!dropsEnabled)
		{
			return;
		}
		int i = 0;
		final Vector drops = new Vector(9);
		final int pick = DrawUtil.randomRange(0, 2);
		
		// Monsters of sort 202 at level 5 or below get no equipment.
		switch (monster.sortId)
		{
		case 202:
			if (monster.level > 5 && monster.level < 40)
			{
				if (pick == 0)
				{
					drops.addElement(new Equipment(equipKeys[14]));
					break;
				} else
				{
					drops.addElement(new Equipment(equipKeys[19]));
					break;
				}
			}
			if (monster.level >= 40)
			{
				if (pick == 0)
				{
					drops.addElement(new Equipment(equipKeys[16]));
					break;
				} else
				{
					drops.addElement(new Equipment(equipKeys[20]));
					break;
				}
			}
			break;
		case 203:
			if (pick == 0)
			{
				drops.addElement(new Equipment(equipKeys[12]));
				break;
			} else
			{
				drops.addElement(new Equipment(equipKeys[22]));
				break;
			}
		case 233:
			if (pick == 0)
			{
				drops.addElement(new Equipment(equipKeys[16]));
				break;
			} else
			{
				drops.addElement(new Equipment(equipKeys[20]));
				break;
			}
		case 222:
			if (pick == 0)
			{
				drops.addElement(new Equipment(equipKeys[21]));
				break;
			} else
			{
				drops.addElement(new Equipment(equipKeys[25]));
				break;
			}
		case 220:
			if (pick == 0)
			{
				drops.addElement(new Equipment(equipKeys[15]));
				break;
			} else
			{
				drops.addElement(new Equipment(equipKeys[24]));
				break;
			}
		case 206:
			if (pick == 0)
			{
				drops.addElement(new Equipment(equipKeys[13]));
				break;
			} else
			{
				drops.addElement(new Equipment(equipKeys[17]));
				break;
			}
		}
		// About a 15% roll for one buff, tiered by level at 10, 20 and 30.
		if (drops.size() < 9 && DrawUtil.randomRange(0, 100) < 15)
		{
			if (monster.level < 10)
			{
				if (DrawUtil.randomRange(0, 2) == 0)
				{
					drops.addElement(new Slot(itemInfos[0], 1));
				} else
				{
					drops.addElement(new Slot(itemInfos[4], 1));
				}
			} else if (monster.level < 20)
			{
				if (DrawUtil.randomRange(0, 2) == 0)
				{
					drops.addElement(new Slot(itemInfos[1], 1));
				} else
				{
					drops.addElement(new Slot(itemInfos[5], 1));
				}
			} else if (monster.level < 30)
			{
				if (DrawUtil.randomRange(0, 2) == 0)
				{
					drops.addElement(new Slot(itemInfos[2], 1));
				} else
				{
					drops.addElement(new Slot(itemInfos[6], 1));
				}
			} else if (DrawUtil.randomRange(0, 2) == 0)
			{
				drops.addElement(new Slot(itemInfos[3], 1));
			} else
			{
				drops.addElement(new Slot(itemInfos[7], 1));
			}
		}
		// sortId - 200 indexes enemyTemplates, so sortId must be at least 200 and inside the table.
		for (int j = 0; j < enemyTemplates[monster.sortId - 200].dropChances.length; ++j)
		{
			if (DrawUtil.randomRange(0, 100) < enemyTemplates[monster.sortId - 200].dropChances[j])
			{
				drops.addElement(new ConsumableStack(consumableTypes[enemyTemplates[monster.sortId - 200].dropItems[j]], 1));
			}
		}
		// the result is unused; the call only advances the random sequence
		DrawUtil.randomRange(0, 2);
		// Added for every kill that passes the dropsEnabled check, even one with no loot.
		addSprite(new Actor(-100, spriteDefs[54], monster.x, monster.y, (byte)8, (byte)10, 300, player, null));
		if ((i = drops.size()) <= 0)
		{
			return;
		}
		// A single drop sits on the monster itself, with id -101.
		if (i == 1)
		{
			DrawUtil.randomRange(0, 2);
			addSprite(new Actor(-100 - i, spriteDefs[25], monster.x, monster.y, (byte)8, (byte)10, 300, player, drops.elementAt(0)));
			return;
		}
		// Cells 0..8 of a 3x3 grid around the monster, each drawn once without repeats. So at most
		// nine drops get a cell.
		final Vector<Integer> cells = new Vector<Integer>(9);
		for (int k = 0; k < 9; ++k)
		{
			cells.addElement(new Integer(k));
		}
		for (int l = 0; l < 9; ++l)
		{
			final int cellIndex = DrawUtil.randomRange(0, cells.size());
			final Integer cell = cells.elementAt(cellIndex);
			cells.removeElementAt(cellIndex);
			// Cell n is offset by ((n%3)-1, (n/3)-1) * 30. Cell 5 gives (+30, 0) and cell 0 gives
			// (-30, -30).
			int sx = monster.x + (cell % 3 - 1) * 30;
			int sy = monster.y + (cell / 3 - 1) * 30;
			// Keeps drops at least 15 pixels inside the map edges.
			if (sx < 15)
			{
				sx = 15;
			}
			if (sx > map.pixelWidth - 15)
			{
				sx = map.pixelWidth - 15;
			}
			if (sy < 15)
			{
				sy = 15;
			}
			if (sy > map.pixelHeight - 15)
			{
				sy = map.pixelHeight - 15;
			}
			DrawUtil.randomRange(0, 2);
			// Drops are placed from the last vector entry back to the first, with ids -100-(i-1)
			// down to -100.
			addSprite(new Actor(-100 - --i, spriteDefs[25], sx, sy, (byte)8, (byte)10, 300, player, drops.elementAt(i)));
			if (i <= 0)
			{
				return;
			}
		}
	}
	public final boolean isPathClear()
	{
		int n = 0;
		while (n < this.enemyVec.size())
		{
			final Sprite sprite = (Sprite)this.enemyVec.elementAt(n);
			if (((Unit)sprite).isDead()) {
				n++;
				continue;
			}
			// Directions 1 and 2 read rows 2 and 1 of the box tables. A direction outside 0..3
			// checks nothing and counts as clear.
			switch (player.facing)
			{
			case 0:
				if (DrawUtil.intersects(player.x + attackBoxOffsets[0][0], player.y + attackBoxOffsets[0][1], attackBoxSizes[0][0], attackBoxSizes[0][1], sprite.x + sprite.animation.attackBox.x, sprite.y + sprite.animation.attackBox.y, sprite.animation.attackBox.width, sprite.animation.attackBox.height)) {
					return false;
				}
				break;
			case 1:
				
				if (DrawUtil.intersects(player.x + attackBoxOffsets[2][0], player.y + attackBoxOffsets[2][1], attackBoxSizes[2][0], attackBoxSizes[2][1], sprite.x + sprite.animation.attackBox.x, sprite.y + sprite.animation.attackBox.y, sprite.animation.attackBox.width, sprite.animation.attackBox.height)) {
					return false;
				}
				break;
			case 2:	
				if (DrawUtil.intersects(player.x + attackBoxOffsets[1][0], player.y + attackBoxOffsets[1][1], attackBoxSizes[1][0], attackBoxSizes[1][1], sprite.x + sprite.animation.attackBox.x, sprite.y + sprite.animation.attackBox.y, sprite.animation.attackBox.width, sprite.animation.attackBox.height)) {
					return false;
				}
				break;
			case 3:
				if (DrawUtil.intersects(player.x + attackBoxOffsets[3][0], player.y + attackBoxOffsets[3][1], attackBoxSizes[3][0], attackBoxSizes[3][1], sprite.x + sprite.animation.attackBox.x, sprite.y + sprite.animation.attackBox.y, sprite.animation.attackBox.width, sprite.animation.attackBox.height)) {
					return false;
				}
				break;
			}
			++n;
		}
		return true;
	}
	/**
	 * Returns the first box row (0..3) that overlaps a live enemy's attack box. When none does,
	 * returns the player's current direction. Unlike isPathClear, it uses the row index directly.
	 */
	public final int findFreeDirection()
	{
		int n = 0;
		while (n < this.enemyVec.size())
		{
			final Sprite sprite = (Sprite)this.enemyVec.elementAt(n);
			if (((Unit)sprite).isDead()) {
				n++;
				continue;
			}
			for (int i = 0; i < 4; ++i) {
				if (DrawUtil.intersects(player.x + attackBoxOffsets[i][0], player.y + attackBoxOffsets[i][1], attackBoxSizes[i][0], attackBoxSizes[i][1], sprite.x + sprite.animation.attackBox.x, sprite.y + sprite.animation.attackBox.y, sprite.animation.attackBox.width, sprite.animation.attackBox.height)) {
					return i;
				}
			}
			n++;
		}
		return this.player.facing;
	}
	public final void showGameOver()
	{
		final Image[] frames = new Image[1];
		frames[0] = DrawUtil.loadImage(String.valueOf(actionRoot) + "gameover.p");
		gameOverAnim = AnimSet.load(String.valueOf(actionRoot) + "gameover.n", frames);
		fadingOut = true;
		gameOverFrame = 0;
		// Index of the last frame of the first animation.
		gameOverLastFrame = (byte)(gameOverAnim.actions[0].size - 1);
		screenState = 126;
	}
	private void ensureMessageBar()
	{
		// Built only once. Later changes to boardWidth or messageBarHeight do not resize it.
		if (messageBarPixels == null)
		{
			messageBarPixels = new int[boardWidth * messageBarHeight];
			for (int i = 0; i < messageBarPixels.length; ++i)
			{
				// 0xFF000000, which is opaque black.
				messageBarPixels[i] = -16777216;
				// keep the colour, set a translucent alpha
				messageBarPixels[i] = messageBarPixels[i] & 0xFFFFFF | 0x90000000;
			}
			return;
		}
	}
	private void drawMessageBar(final Graphics graphics, final int x, final int y, final int transform)
	{
		// Passes the same width and height that sized the buffer.
		DrawUtil.drawRotatedRGB(graphics, messageBarPixels, x, y, boardWidth, messageBarHeight, transform, true);
	}
}
