package unnamed;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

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
    private Image footerImage;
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

    private byte animStep;
    private byte[] saveData;

    private byte[] frameIds;

    private AnimSet[] sprites;

    private Image bgImage;
    private Image bottomBar;
    private ScrollingText2 dialog2;

    private int menuIndex;
    public ScriptEngine settings;
    public String title;
    private String bannerText;

    public byte mode;
    private byte keyState;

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
    public String[] modeNames = new String[]{"Auto", "player"};

    private byte boxType;
    private ScrollingText2 activePopup;
    private Vector boxQueue = new Vector();
    private Vector boxTypeQueue = new Vector();
    private byte animationPhase;
    private int stepX;
    private int score;

    private boolean cameraLocked;
    private int panelX;
    private int panelY;
    private int cameraX;
    private int cameraY;
    private int frame;
    private int frameCount;

    private int counter;
    private int counterLimit;

    private Sprite[] monsters;
    private int[] monsterX;
    private int[] monsterY;
    private int[] monsterHp;
    private int[] monsterState;

    private boolean followHero;
    public TileMap map;
    public int cameraX2;
    public int cameraY2;
    private int[] minimapPixels;
    private int[][] minimapDots;

    private int mapHeight;
    private int mapWidth2;

    public static GameMap[] spriteDefs;
    public static BossTemplate[] itemDefs;
    public static ItemKey[] itemTypes;
    public static ItemInfo[] buffDefs;
    public static ConsumableType[] anItems;
    public static ItemTemplate[] aItems;

    /**
     * This starts with room for 100 elements and grows by a fixed 20 each time it fills, instead
     * of doubling.
     */
    private Vector actors = new Vector(/* pool = */ 100, /* increment = */ 20);
    /**
     * Each of these lists grows by its second argument when full, so the first argument sets how
     * many it holds before the first copy.
     */
    private Vector clickableObjects = new Vector(20, 10);
    public Vector enemyVec = new Vector(20, 10);
    public Vector effectList = new Vector(5, 1);
    public Vector dashEffects = new Vector(5, 1);
    public Vector bgmTimeline = new Vector(10, 1);
    public Vector bulletVec = new Vector(20, 5);
    public Vector lootVec = new Vector(10, 2);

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

    public boolean battleWon;
    private boolean dragEnabled;
    private int dragSpeed;

    public boolean busy;
    public String statusText;
    public int cursorX;
    public int cursorY;
    /**
     * This is captured per instance at construction, so it equals fontHeight until either is
     * reassigned.
     */
    public int lineHeight = font.getHeight();
    public int barWidth = 182;
    public int barOffset;
    public boolean barVisible;

    private byte bannerTimer;
    /**
     * This is the font height plus 10, fixed per instance at construction; a 16-pixel font gives
     * 26.
     */
    private final int bannerHeight = font.getHeight() + 10;
    private int bannerWidth;
    private int bannerOffset;
    private String bannerText2;
    private Vector msgQueue = new Vector(10);
    private Vector messages = new Vector(10);
    private boolean messagesChanged;

    private Image[] bgImages;
    private Image animSheet;
    private AnimSet bgset1;
    private AnimSet bgset2;
    /**
     * This holds two pairs of two ints each.
     */
    private int[][] bgOffsets = new int[][]{{240, 140}, {240, 220}};

    private byte coverIndex;
    private byte cursorCol;
    private byte blinkTimer;
    private boolean blinkReady;
    private boolean blinkActive;

    private Image filledStarImage;
    private Image emptyStarImage;
    private Image backImage;

    public static MidiPlayer musicPlayer;
    public static String battleMusic = "/fight2.mid";
    public static byte bgmIndex;
    /**
     * This table has five entries rising by 25 from 0 to 100, so any index into it must stay
     * within 0..4.
     */
    public static final byte[] bgmTable = new byte[]{0, 25, 50, 75, 100};
    private boolean soundOn;
    private boolean vibrateOn;

    // 设置界面
    public static ScrollingText2[] dialogChoices = new ScrollingText2[3];
    /**
     * These three strings match the three dialogChoices entries one to one. Their order sets which
     * dialog holds which text.
     */
    public static final String[] labels = new String[]{"音量设置", "当主角体力少于{fc=s5,bc=0}25%{default}时，是否自动恢复？",
            "当主角灵力少于{fc=s2,bc=0}25%{default}时，是否自动恢复？"};

    static {
        // The loop runs over labels, but dialogChoices has a fixed length of 3. Adding a label
        // without growing that array throws during class initialisation.
        int length = labels.length;
        for (int i = 0; i < length; i++) {
            // The third argument is (fontHeight + 2) << 1, because + binds tighter than <<; with
            // fontHeight 16 it is 36, not 20.
            dialogChoices[i] =
                    new ScrollingText2(labels[i], 200, fontHeight + 2 << 1, 2, fontHeight, font);
        }
    }

    private byte menuSel;
    private byte settingsCol;
    private short settingsTimer;
    private byte settingsRow;

    public int frameCounter = 0;

    public int offsetY = 0;
    public int mapWidth;

    public int pageCount;


    public Image background;
    private Image[] imgSet1;
    private Image[] arrowImages;


    private Image hunjingImage;
    private Image bagSheet;
    private Image countImage;
    private Image imgMpBar;
    private Image imgCoin;
    private Image statusImage;
    private Image slotImage;
    private Image[] uiImages;
    public Image imgGround;
    public Image[] cornerImages;
    private Image cursorImage;
    private Image imgGlow;
    private Image arrowSheet;
    private AnimSet itemC;

    private boolean menuIndex2;
    private String detailText;
    private ScrollingText2 detailPanel;

    private Vector pageTabs;
    private Vector gridItems;

    private byte pendingAction;

    /**
     * There are six entries, all starting at -1. The array is static, so every instance shares and
     * changes the same one.
     */
    public static int[] slotIds = new int[]{-1, -1, -1, -1, -1, -1};

    /**
     * This has two counters, both starting at zero.
     */
    private int[] bonusCounts = new int[2];

    public Vector pendingList;

    private Vector dialogs = new Vector(5);
    private int hintX;
    private int hintY;
    public StatusTable hud;
    private StatusEffect subMenu;
    private static final String[] buttonLabels = new String[]{"接受", "拒绝"};
    private ScrollingText2 buttonBox;
    private boolean buttonFocus;
    private Sprite focusedObject;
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
    public static int[] slotX;
    public static int[] itemCounts;

    public static Sprite ally;
    public static Sprite hero;
    public static int dropChance;


    public static int[] expTable;

    public static byte difficulty;
    public static byte[] keyBuffer;
    public static boolean paused;

    /**
     * This is a static mutable value shared by every instance, not a per-game setting.
     */
    public static byte difficulty2 = 6;
    public static int fallVelocity = 8;
    public static int gravity = 4;
    public static int fallState;

    public ScrollingText2 activeDialog;
    public Dialog activeDialog2;
    public int activeIndex;
    public boolean canCancel;

    public ScrollingText2 activeSubMenu;
    public String activeTitle;
    public Image activeImage;
    private Image activeIcon;

    public SpriteDrawer playerView;
    private String popupText;
    private int popupX;
    private int popupY;
    private int popupWidth;
    private int popupHeight;
    private int popupScroll;
    private byte popupState;
    public Hero player;

    public Companion allyActor;
    public boolean autoSkill;
    public boolean autoPlay;
    public boolean blockInput;
    private boolean popupOpen;
    private boolean popupDone;
    private int listIndex;
    private int listTop;
    private int listSize;
    private int listX;
    private int listY;
    private Vector topActions;
    private Vector npcList;
    private Vector hitboxList;
    private Vector eventQueue;
    private boolean listOpen;
    private boolean listChanged;
    private boolean listLocked;
    private boolean listReady;
    private String[] optionTexts;

    public byte endingType;
    private Slot overlay;
    private ConsumableStack targetCreature;
    private int targetX;
    private int targetY;
    private boolean targetLocked;
    private Vector targetList;
    public static int fadeLeft = 0;
    public static int fadeRight = 0;

    public boolean fadingOut;
    public boolean dataReady;
    public boolean equipMode;

    public byte difficulty3;
    public ConsumableStack currentLevel;

    public static String basePath = "/pic/";
    public static String actionRoot = "/action/";

    public static Image bannerImage;
    public static Image frameImage;
    public static Image baojiImage;
    public static AnimSet attackAnim;
    public static AnimSet effectAnim;
    public static AnimSet fontBold;
    public static AnimSet animFrames;
    public static AnimSet animFramesAlt;

    private AnimSet animator;

    private boolean inStory;
    private int animX;
    private int fadeMax;
    private int animY;
    private boolean dropsEnabled;
    public boolean inputBlocked;

    public Image background2 = null;
    public Image imgCache2 = null;
    public Image backdropImage = null;


    public Image[] imgCacheList;

    /**
     * This is static, so a change made through one instance affects all of them.
     */
    public static int animSpeed = 40;
    public int[] levelCurve = new int[]{35, 88, 140};

    public int[] damageCurve = new int[]{16, 14, 5, 1, -3, -2, 2};

    public int[] pointTable = new int[] { 18, 15, -2, 0 };

    /**
     * Instance initializers run in textual order, so damageCurve and pointTable must stay declared
     * above this table, or its rows would read null arrays. animSpeed is copied in at
     * construction, so later changes to it do not reach these rows.
     */
    public int[][] layoutTable = new int[][] {
            new int[] { 2, damageCurve[6], 0, damageCurve[6], 1, damageCurve[6], 500 },
            new int[] { 2, damageCurve[2], 0, damageCurve[2], 1, damageCurve[2], 700 },
            new int[] { 2, damageCurve[1], 0, damageCurve[1], 1, damageCurve[1], animSpeed },
            new int[] { 2, damageCurve[0], 0, damageCurve[0], 1, damageCurve[0], animSpeed, 2 },
            new int[] { -1, pointTable[0], -1, pointTable[0], -1, pointTable[0], animSpeed },
            new int[] { -1, pointTable[0], 5, pointTable[0], -1, pointTable[0], animSpeed },
            new int[] { -1, pointTable[0], 5, pointTable[1], -1, pointTable[0], animSpeed },
            new int[] { -1, pointTable[0], 5, pointTable[2], -1, pointTable[0], animSpeed },
            new int[] { -1, pointTable[0], 5, pointTable[3], -1, pointTable[0], animSpeed },
            new int[] { -1, pointTable[0], 5, pointTable[0], -1, pointTable[0], animSpeed },
            new int[] { -1, pointTable[0], 5, pointTable[1], 5, pointTable[0], animSpeed, 1 },
            new int[] { -1, pointTable[0], 5, pointTable[2], 5, pointTable[1], animSpeed },
            new int[] { 5, pointTable[0], 5, pointTable[3], 5, pointTable[2], animSpeed },
            new int[] { 5, pointTable[1], 5, pointTable[0], 5, pointTable[3], animSpeed },
            new int[] { 5, pointTable[2], 5, pointTable[1], 5, pointTable[0], animSpeed },
            new int[] { 5, pointTable[3], 5, pointTable[2], 5, pointTable[1], animSpeed },
            new int[] { 5, pointTable[0], 5, pointTable[3], 5, pointTable[2], animSpeed },
            new int[] { 5, pointTable[1], 5, pointTable[0], 5, pointTable[3], animSpeed },
            new int[] { 5, pointTable[2], 2, damageCurve[0], 5, pointTable[0], animSpeed },
            new int[] { 5, pointTable[3], 2, damageCurve[1], 5, pointTable[1], animSpeed },
            new int[] { 5, pointTable[0], 2, damageCurve[2], 5, pointTable[2], animSpeed },
            new int[] { 5, pointTable[1], 2, damageCurve[3], 5, pointTable[3], animSpeed },
            new int[] { 5, pointTable[2], 2, damageCurve[4], 5, pointTable[0], animSpeed },
            new int[] { 5, pointTable[3], 2, damageCurve[5], 5, pointTable[1], animSpeed },
            new int[] { 3, damageCurve[0], 2, damageCurve[6], 5, pointTable[2], animSpeed },
            new int[] { 3, damageCurve[1], 2, damageCurve[6], 5, pointTable[3], animSpeed },
            new int[] { 3, damageCurve[2], 2, damageCurve[6], 5, pointTable[0], animSpeed },
            new int[] { 3, damageCurve[3], 2, damageCurve[6], 5, pointTable[1], animSpeed },
            new int[] { 3, damageCurve[4], 2, damageCurve[6], 5, pointTable[2], animSpeed },
            new int[] { 3, damageCurve[5], 2, damageCurve[6], 5, pointTable[3], animSpeed },
            new int[] { 4, damageCurve[0], 2, damageCurve[6], 3, damageCurve[6], animSpeed },
            new int[] { 4, damageCurve[1], 2, damageCurve[6], 3, damageCurve[6], animSpeed },
            new int[] { 4, damageCurve[2], 2, damageCurve[6], 3, damageCurve[6], animSpeed },
            new int[] { 4, damageCurve[6], 2, damageCurve[6], 3, damageCurve[6], 1000 } };
    public static int layoutRow;
    public static int frameDelay = 50;


    /**
     * Each entry is a single bit, from bit 3 down to bit 0, so they can be combined or tested with
     * | and & without overlap.
     */
    private static final int[] shiftTable = new int[]{8, 4, 2, 1};

    // 四个方向，每个方向两侧各四个相对偏移
    public static final int[][][][] directionOffsets = new int[][][][]{
            {{{-1, 0}, {-1, -1}, {-2, 0}, {-2, -1}}, {{1, 0}, {1, -1}, {2, 0}, {2, -1}}},
            {{{-1, 0}, {-1, 1}, {-2, 0}, {-2, 1}}, {{1, 0}, {1, 1}, {2, 0}, {2, 1}}},
            {{{0, -1}, {-1, -1}, {0, -2}, {-1, -2}}, {{0, 1}, {-1, 1}, {0, 2}, {-1, 2}}},
            {{{0, -1}, {1, -1}, {0, -2}, {1, -2}}, {{0, 1}, {1, 1}, {0, 2}, {1, 2}}}
    };

    public Vector dropItems;

    public Image[] entityImages;
    public byte[] entityTypes;
    public int[] entityX;
    public int[] entityY;
    public byte[] entityDir;
    public byte[] entityAnim;
    public int[] entitySpeed;
    public byte[] entityFlags;

    private int effectOffset;

    public static String centerMessage = null;

    public int[][] collisionMap = new int[][] {
            new int[] { -28, -55 },
            new int[] { -41, -35 },
            new int[] { -28, 0 },
            new int[] { 6, -35 } };

    public int[][] directionSizes = new int[][] {
            new int[] { 64, 48 },
            new int[] { 47, 60 },
            new int[] { 64, 48 },
            new int[] { 50, 64 } };

    public int boardWidth = 240;

    public int bgIndex = fontHeight + 6;

    public int[] bufferPixels;


	public GameConfig() {
		int[] spareOffsets = { 16, 12, 2, -8, -12 };
		setFullScreenMode(true);
		canvas = this;
		FontCache.setBounds(0, 0, boardWidth, 320);
		initPanelBounds();
		ensureBuffer();

		loadLogoImages();

		screenState = 0;
	}

	private void initPanelBounds() {
		listSize = 176;
		listX = 204;
		// Centres the panel on a 240x320 screen: (240 - 176) >> 1 = 32 and (320 - 204) >> 1 = 58.
		listIndex = (240 - listSize) >> 1;
		listTop = (320 - listX) >> 1;
	}

	private void loadLogoImages() {
		titleImage = DrawUtil.loadImage("/logo/biaoti.p");
		imgFrame = DrawUtil.loadImage("/logo/last.p");
		footerImage = DrawUtil.loadImage("/logo/soundask.p");
		buttonImage = DrawUtil.loadImage("/logo/logo13.p");
		backdropImage = DrawUtil.loadImage("/logo/bg.p");
		imgCacheList = new Image[6];
		for (int index = 0; index < 6; index++) {
			imgCacheList[index] = DrawUtil.loadImage(new StringBuffer().append("/logo/logo").append(index).append(".p").toString());
		}
		background2 = DrawUtil.loadImage("/logo/logo6.p");
		imgCache2 = DrawUtil.loadImage("/logo/logo7.p");
	}

	/**
	 * Must run between loadLogoImages and releaseLogoImages, because release nulls imgCacheList
	 * and the images drawn here.
	 */
	private void drawLogo(Graphics graphics, int width, int height) {
		graphics.setColor(0);
		graphics.fillRect(0, 0, width, height);
		graphics.drawImage(backdropImage, (width - 176) >> 1, (height - 208) >> 1, 0);
		// 三个位置依次按当前布局行绘制 logo 部件
		for (int slot = 0; slot < 3; slot++) {
			// Each row holds (kind, value) pairs for three slots. Kind -1 skips the slot, and only
			// the first six entries are read here. layoutRow must stay within 0..33, the 34 rows.
			if (layoutTable[layoutRow][slot * 2] != -1) {
				int slotX = levelCurve[slot];
				// Kinds 3 and 4 still pick imgCacheList[3] or [4] below, but they take the x of
				// slot 0 (35) or slot 2 (140) instead of their own slot.
				if (layoutTable[layoutRow][slot * 2] == 3) {
					slotX = levelCurve[0];
				} else if (layoutTable[layoutRow][slot * 2] == 4) {
					slotX = levelCurve[2];
				}
				if (layoutTable[layoutRow][slot * 2] == 5) {
					// The x nudge for the special images is 0 for slot 0 and -1 for slots 1 and 2.
					int[] offsets = new int[3];
					offsets[1] = -1;
					offsets[2] = -1;
					int[] offsetsView = offsets;
					// For kind 5 the value selects the image. pointTable[0] (18) draws
					// background2, [1] (15) draws imgCacheList[5], and [2] (-2) draws imgCache2.
					// Value 0 matches none of these branches, so nothing is drawn.
					if (layoutTable[layoutRow][slot * 2 + 1] == pointTable[0]) {
						// Subtraction binds tighter than shift, so width - 176 >> 1 is (width -
						// 176) >> 1, which centres the 176x208 backdrop.
						graphics.drawImage(background2, (width - 176 >> 1) + slotX + offsetsView[slot], (height - 208 >> 1) + 73,
								Graphics.TOP | Graphics.HCENTER);
					} else if (layoutTable[layoutRow][slot * 2 + 1] == pointTable[1]) {
						graphics.drawImage(imgCacheList[layoutTable[layoutRow][slot * 2]], (width - 176 >> 1) + slotX, (height - 208 >> 1) + 100,
								Graphics.VCENTER | Graphics.HCENTER);
					} else if (layoutTable[layoutRow][slot * 2 + 1] == pointTable[2]) {
						graphics.drawImage(imgCache2, (width - 176 >> 1) + slotX + offsetsView[slot], (height - 208 >> 1) + 72,
								Graphics.TOP | Graphics.HCENTER);
					}
				} else {
					// The kind doubles as the index into imgCacheList, which has six entries, so
					// kinds are limited to 0..5. The value is a y offset from a baseline 100
					// pixels below the backdrop top.
					graphics.drawImage(imgCacheList[layoutTable[layoutRow][slot * 2]], (width - 176 >> 1) + slotX,
							(height - 208 >> 1) + layoutTable[layoutRow][slot * 2 + 1] + 100, Graphics.VCENTER | Graphics.HCENTER);
				}
			}
		}
	}

	/**
	 * imgFrame and buttonImage are kept, and frameTick restarts at 0 for the next screen.
	 */
	private void releaseLogoImages() {
		titleImage = null;
		footerImage = null;
		frameTick = 0;
		backdropImage = null;
		imgCacheList = null;
		background2 = null;
		imgCache2 = null;
	}

	/**
	 * Record 1 holds a byte followed by two booleans, in the order saveSettings writes them. With
	 * an empty store only bgmIndex gets a default (2), and soundOn and vibrateOn keep their
	 * current values. Any failure is logged, and whatever fields were read before it stay set.
	 */
	private void loadSettings() {
		try {
			RecordStore store;
			if ((store = RecordStore.openRecordStore("GameSet", true)).getNumRecords() > 0) {
				DataInputStream input;
				byte[] record = store.getRecord(1);
				ByteArrayInputStream bytesIn = new ByteArrayInputStream(record);
				bgmIndex = (input = new DataInputStream(bytesIn)).readByte();
				soundOn = input.readBoolean();
				vibrateOn = input.readBoolean();
			} else {
				bgmIndex = 2;
			}
			store.closeRecordStore();
		} catch (Exception e) {
			DrawUtil.logError(e);
		}
	}

	private void saveSettings() {
		try {
			RecordStore store = RecordStore.openRecordStore("GameSet", true);
			ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
			DataOutputStream output;
			(output = new DataOutputStream(bytesOut)).writeByte(bgmIndex);
			output.writeBoolean(soundOn);
			output.writeBoolean(vibrateOn);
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
		saveData = new byte[2];
		frameIds = new byte[2];
		sprites = new AnimSet[5];
		Image[] bgFrames;
		(bgFrames = new Image[1])[0] = DrawUtil.loadImage(new StringBuffer().append(actionRoot).append("bg_1.p").toString());
		sprites[0] = AnimSet.load(new StringBuffer().append(actionRoot).append("bg.n").toString(), bgFrames);
		Image[] zwjFrames;
		(zwjFrames = new Image[2])[0] = DrawUtil.loadImage(new StringBuffer().append(actionRoot).append("zwj_cg.p").toString());
		zwjFrames[1] = DrawUtil.loadImage(new StringBuffer().append(actionRoot).append("zwj_sc.p").toString());
		sprites[1] = AnimSet.load(new StringBuffer().append(actionRoot).append("zwj_cg.n").toString(), zwjFrames);
		Image[] mjstFrames;
		(mjstFrames = new Image[1])[0] = DrawUtil.loadImage(new StringBuffer().append(actionRoot).append("m_mjst.p").toString());
		sprites[2] = AnimSet.load(new StringBuffer().append(actionRoot).append("m_mjst.n").toString(), mjstFrames);
		Image[] huolongFrames;
		(huolongFrames = new Image[1])[0] = DrawUtil.loadImage(new StringBuffer().append(actionRoot).append("m_huolong.p").toString());
		sprites[3] = AnimSet.load(new StringBuffer().append(actionRoot).append("m_huolong.n").toString(), huolongFrames);
		Image[] huoyuFrames;
		(huoyuFrames = new Image[1])[0] = DrawUtil.loadImage(new StringBuffer().append(actionRoot).append("m_huoyu.p").toString());
		sprites[4] = AnimSet.load(new StringBuffer().append(actionRoot).append("m_huoyu.n").toString(), huoyuFrames);
		bgImage = DrawUtil.loadImage(new StringBuffer().append(basePath).append("bg_0.p").toString());
		dialog2 = new ScrollingText2("    \u6b66\u6797\u81f3\u5c0a\uff0c\u5b9d\u5200\u5c60\u9f99\uff01\u501a\u5929\u4e0d\u51fa\uff0c\u8c01\u4e0e\u4e89\u950b\uff01\n    \u8fd9\u5341\u516d\u4e2a\u5b57\u4e2d\u57cb\u85cf\u7740\u5929\u4e0b\u95f4\u6700\u5927\u7684\u79d8\u5bc6\u3002\u76f8\u4f20\uff0c\u8c01\u80fd\u540c\u65f6\u62e5\u6709\u501a\u5929\u5251\u4e0e\u5c60\u9f99\u5200\u8fd9\u4e24\u628a\u795e\u5175\uff0c\u8c01\uff0c\u5c31\u80fd\u62e5\u6709\u6574\u4e2a\u5929\u4e0b\uff01\uff01\u4e00\u767e\u5e74\u95f4\uff0c\u501a\u5929\u5251\u4e0e\u5c60\u9f99\u5200\u8f97\u8f6c\u65e0\u6570\u4eba\u7684\u624b\u4e2d\uff0c\u6c5f\u6e56\u4e2d\uff0c\u8840\u6d41\u4e07\u91cc\uff01\u4f46\u8c01\u90fd\u6ca1\u80fd\u540c\u65f6\u62e5\u6709\u8fd9\u4e24\u628a\u795e\u5175\uff0c\u89e3\u5f00\u8fd9\u5341\u516d\u4e2a\u5b57\u7684\u79d8\u5bc6\u3002\u4f46\u5c31\u5728\u4eca\u5929\uff0c\u8fd9\u4e24\u628a\u5200\u5251\u88ab\u540c\u65f6\u63e1\u5728\u4e86\u4e00\u4e2a\u4eba\u624b\u4e2d...",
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
			sprites[index].images = null;
			sprites[index] = null;
		}
		saveData = null;
		frameIds = null;
		bottomBar = null;
		animStep = 0;
		menuIndex = 0;
	}

	/**
	 * Restarts playback only when the track actually changes, or when no player exists yet.
	 */
	private void playLogoMusic() {
		if (musicPlayer == null) {
			battleMusic = "/logosound.mid";
			playBgm2();
			return;
		}
		if (!battleMusic.equals("/logosound.mid")) {
			battleMusic = "/logosound.mid";
			playBgm2();
		}
	}

	/**
	 * Music switches to the fight track under the same rule as playLogoMusic.
	 */
	private void loadCover() {
		if (musicPlayer == null) {
			battleMusic = "/fight2.mid";
			playBgm2();
		} else if (!battleMusic.equals("/fight2.mid")) {
			battleMusic = "/fight2.mid";
			playBgm2();
		}
		bgImages = new Image[1];
		for (int index = 0; index < bgImages.length; index++) {
			bgImages[index] = DrawUtil.loadImage(new StringBuffer().append(basePath).append("cover_").append(index).append(".p").toString());
		}
		animSheet = DrawUtil.loadImage(new StringBuffer().append(basePath).append("option.p").toString());
		Image[] hudieFrames;
		(hudieFrames = new Image[1])[0] = DrawUtil.loadImage(new StringBuffer().append(actionRoot).append("mainhudie.p").toString());
		bgset1 = AnimSet.load(new StringBuffer().append(actionRoot).append("m_hudie.n").toString(), hudieFrames);
		Image[] bg2Frames;
		(bg2Frames = new Image[1])[0] = DrawUtil.loadImage(new StringBuffer().append(actionRoot).append("bg_2.p").toString());
		bgset2 = AnimSet.load(new StringBuffer().append(actionRoot).append("bg_2.n").toString(), bg2Frames);
		// The null-guarded images here are loaded once and kept, because releaseCover does not
		// clear them.
		if (imgGround == null) {
			imgGround = DrawUtil.loadImage(new StringBuffer().append(basePath).append("ui_9.p").toString());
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
		animSheet = null;
		if (bgset2 != null) {
			bgset2.images = null;
			bgset2 = null;
		}
		blinkTimer = 0;
		if (bgset1 != null) {
			bgset1.images = null;
			bgset1 = null;
		}
		blinkActive = false;
		entityImages = null;
		entityTypes = null;
		entityX = null;
		entityY = null;
		entityDir = null;
		entityAnim = null;
		entitySpeed = null;
		entityFlags = null;
	}

	/**
	 * Null-guarded sets load once. cursorImage and imgGlow load on every call, because releaseGame
	 * nulls them.
	 */
	private void loadGameUi() {
		if (imgSet1 == null) {
			imgSet1 = new Image[3];
			imgSet1[0] = DrawUtil.loadImage(new StringBuffer().append(basePath).append("ui_1.p").toString());
			imgSet1[1] = DrawUtil.loadImage(new StringBuffer().append(basePath).append("lianji.p").toString());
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
		if (imgMpBar == null) {
			imgMpBar = DrawUtil.loadImage(new StringBuffer().append(basePath).append("menu_nu_2.p").toString());
		}
		if (bagSheet == null) {
			bagSheet = DrawUtil.loadImage(new StringBuffer().append(basePath).append("zhuangbei.p").toString());
		}
		if (hunjingImage == null) {
			hunjingImage = DrawUtil.loadImage(new StringBuffer().append(basePath).append("hunjing.p").toString());
		}
		if (arrowSheet == null) {
			arrowSheet = DrawUtil.loadImage(new StringBuffer().append(basePath).append("ui_3.p").toString());
		}
		if (animFramesAlt == null) {
			Image[] iconFrames;
			(iconFrames = new Image[1])[0] = DrawUtil.loadImage(new StringBuffer().append(actionRoot).append("icon_bq.p").toString());
			animFramesAlt = AnimSet.load(new StringBuffer().append(actionRoot).append("icon_bq.n").toString(), iconFrames);
		}
		cursorImage = DrawUtil.loadImage(new StringBuffer().append(basePath).append("ui_8.p").toString());
		imgGlow = DrawUtil.loadImage(new StringBuffer().append(basePath).append("ui_11.p").toString());
		if (cornerImages == null) {
			cornerImages = new Image[3];
			for (int index = 0; index < 3; index++) {
				cornerImages[index] = DrawUtil.loadImage(new StringBuffer().append(basePath).append("skilleffect")
						.append(index).append(".p").toString());
			}
		}
		activeImage = DrawUtil.loadImage(new StringBuffer().append(basePath).append("ui_13.p").toString());
	}

	/**
	 * Requires player and map to be non-null, since both are dereferenced before any check. The
	 * Fonts cache is cleared last.
	 */
	private void releaseGame() {
		player.bgImage = null;
		player.statusCache = null;
		player.skillCache = null;
		bagSheet = null;
		cursorImage = null;
		imgGlow = null;
		countImage = null;
		imgMpBar = null;
		imgSet1 = null;
		if (fontBold != null) {
			fontBold.images = null;
			fontBold = null;
		}
		if (animFrames != null) {
			animFrames.images = null;
			animFrames = null;
		}
		if (animFramesAlt != null) {
			animFramesAlt.images = null;
			animFramesAlt = null;
		}
		dialogs.removeAllElements();
		clickableObjects.removeAllElements();
		enemyVec.removeAllElements();
		effectList.removeAllElements();
		bulletVec.removeAllElements();
		lootVec.removeAllElements();
		actors.removeAllElements();
		map.release();
		map = null;
		bannerImage = null;
		frameImage = null;
		baojiImage = null;
		imgCoin = null;
		if (attackAnim != null) {
			attackAnim.images = null;
			attackAnim = null;
		}
		if (effectAnim != null) {
			effectAnim.images = null;
			effectAnim = null;
		}
		if (fontBold != null) {
			fontBold.images = null;
			fontBold = null;
		}
		if (animFrames != null) {
			animFrames.images = null;
			animFrames = null;
		}
		if (animator != null) {
			animator.images = null;
			animator = null;
		}
		for (int index = 0; index < actors.size(); index++) {
			Sprite sprite;
			if ((sprite = (Sprite) actors.elementAt(index)) != null) {
				sprite.releaseSprites();
			}
		}
		FontCache.cache.clear();
	}

	/**
	 * Loads through FontCache.loadImage, which goes into FontCache.cache, unlike the ImageLoader calls
	 * elsewhere.
	 */
	private void loadMenuAnim() {
		if (itemC == null) {
			Image[] menuFrames;
			(menuFrames = new Image[1])[0] = FontCache.loadImage(new StringBuffer().append(actionRoot).append("ui_menu.p").toString());
			itemC = AnimSet.load(new StringBuffer().append(actionRoot).append("ui_menu.n").toString(), menuFrames);
		}
	}

	private void releaseMenuAnim() {
		if (itemC != null) {
			itemC.images = null;
			// The cache key must be built exactly as the path in loadMenuAnim, or the cached image
			// stays in memory.
			FontCache.cache.remove(new StringBuffer().append(actionRoot).append("ui_menu.p").toString());
			itemC = null;
		}
	}


    private void loadUi() {
        loadMenuAnim();
        cursorImage = DrawUtil.loadImage(basePath + "ui_8.p");
        imgGlow = DrawUtil.loadImage(basePath + "ui_11.p");
    }

    private void leaveDialog() {
        screenState = 30; //返回游戏；
        // Returns to the map (state 30) and drops the two cursor images that loadUi loaded.
        releaseMenuAnim();
        cursorImage = null;
        imgGlow = null;
    }

    /**
     * Clears all menu sub-modes before leaving, so the next menu opens in its default state.
     */
    private void resetFlags() {
        listOpen = false;
        listChanged = false;
        equipMode = false;
        listLocked = false;
        leaveDialog();
    }

    private void enterMenu() {
        loadUi();
        menuSel = 0;
        settingsTimer = 0;
        // The UI images are loaded before the item detail is built. State 80 is set last.
        showItemDetail();
        screenState = 80;
    }

    private void loadTitleImage() {
        background = DrawUtil.loadImage(basePath + "ui_12.p");
        settingsCol = 0;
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
                    settings = new ScriptEngine(canvas);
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
                    handleKeyPress();
                    handleKeyRelease();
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
        loadUnits("/npc.tbd");
        loadStates("/enemy.tbd");
        loadMaps("/equip.tbd");
        loadEffects("/item.tbd");
        loadItems("/pet.tbd");
        loadTerrain("/spriteStone.tbd");
        loadData();
        releaseCover();
        loadGameUi();
        loadRecord("yitian_recordTitle");
    }

    private void loadData() {
        autoSkill = false;
        blockInput = false;
        busy = false;
        dropsEnabled = true;
        pendingList = new Vector();
        targetList = new Vector(20);
        pageTabs = new Vector();
        gridItems = new Vector();
        // One Slot with a count of 1 is added for each buffDef. buffDefs must already be filled
        // when this runs.
        for (int index = 0; index < buffDefs.length; ++index) {
            targetList.addElement(new Slot(buffDefs[index], 1));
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
    private void loadStage(String stage) {
        InputStream stream = null;
        DataInputStream dataStream = null;
        try {
            byte[] array = GzipInflater.inflate(DrawUtil.readAll(stream =
                    this.getClass().getResourceAsStream("/stage/" + stage)));
            ByteArrayInputStream byteStream = new ByteArrayInputStream(array);
            dataStream = new DataInputStream(byteStream);
            this.mapWidth2 = dataStream.readInt();//取得缩略图的尺寸
            this.mapHeight = dataStream.readInt();
            // The pixel count comes from the two ints just read. A file with width 0 or height 0
            // gives an empty array, and no pixels are read.
            this.minimapPixels = new int[this.mapWidth2 * this.mapHeight];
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
                Thread.sleep(layoutTable[layoutRow][6]);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
            ++layoutRow;
            // layoutRow is static and is not reset here. After the last row, music is released and
            // the menu assets are loaded.
            if (layoutRow >= layoutTable.length) {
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
                    releaseIntro();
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
                        loadIntro();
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
            updateCameraPan();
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
            if ((this.listOpen || this.menuIndex2 || this.menuSel == 1) && this.detailPanel != null) {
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
                releaseGame();
                loadCover();
                this.screenState = 10;
            }
            break;
        default:
            break;
        }

        updateBanner();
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
        if (popupY < 20) {
            popupY++;
        } else {
            popupHeight += 2;
            if (popupHeight > 2) {
                popupHeight = 2;
            }
        }
        if (autoPlay) {
            popupWidth = 0;
            return;
        }
        // After 10 frames without autoPlay, each frame also takes 10 off bounceOffset, so the net
        // change is -8 per frame down to -mapLeft - 3.
        popupWidth++;
        if (popupWidth > 10) {
            popupWidth = 10;
            popupHeight -= 10;
            if (popupHeight < -popupX - 3) {
                popupHeight = -popupX - 3;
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
        autoUsePotions();
        updateItemTimers();
    }

    /**
     * 更新单位，并按类型收集摄像机视区内的单位
     */
    private void collectActors() {
        // The per-type lists are rebuilt from scratch every frame and hold only units inside the
        // 240×320 view.
        clickableObjects.removeAllElements();
        enemyVec.removeAllElements();
        effectList.removeAllElements();
        dashEffects.removeAllElements();
        bgmTimeline.removeAllElements();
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
            if (m.unitType != 0) {
                m.update();
            }
            if (m.isInView(cameraX2, cameraY2, 240, 320)) {
                clickableObjects.addElement(m);
                if (m.layer > 0) {
                    effectList.addElement(m);
                } else {
                    switch (m.unitType) {
                    case 4:
                        dashEffects.addElement(m);
                        break;
                    case 5:
                        enemyVec.addElement(m);
                        break;
                    case 6:
                        enemyVec.addElement(m);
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
                        bulletVec.addElement(m);
                        break;
                    case 12:
                        bgmTimeline.addElement(m);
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
        while (i < lootVec.size()) {
            Constants t;
            if ((t = (Constants) lootVec.elementAt(i)).expired) {
                // removeElement drops the first matching entry. i is not advanced because the list
                // shifts down.
                lootVec.removeElement(t);
            } else {
                i++;
            }
        }
    }

    private void updateActors() {
        // Only clickableObjects is cleared here. effects, effects2 and eventQueue keep what was
        // already in them.
        clickableObjects.removeAllElements();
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
            if (m.isInView(cameraX2, cameraY2, 240, 320)) {
                clickableObjects.addElement(m);

                if (m.layer > 0) {
                    effectList.addElement(m);
                } else if (m.unitType == 4) {
                    dashEffects.addElement(m);
                } else if (m.unitType == 12) {
                    bgmTimeline.addElement(m);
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



    private void aggroMonster(Unit monster) {
        if (monster.respawning || player.rageActive) {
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
        if (monster.cannotAdvance && !player.escaped && !monster.looping) {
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
                    monster.cannotAdvance = false;
                    monster.counter = 0;
                    monster.setAction((byte) (4 + i));
                    monster.prepareAttack(i);
                    return;
                }
            }
        }
        // Only unit types 5 and 6 chase when no attack fired.
        if ((monster.unitType == 5 || monster.unitType == 6) && !monster.looping) {
            monster.chooseMove(playerCenterX, playerCenterY);
            return;
        }
    }

    private void moveMonster(Unit monster) {
        if (monster.respawning || player.rageActive) {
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

    private void autoTargetEnemy() {
        if (allyActor.moveState != 0) {
            return;
        }
        int playerCenterX = player.x + (player.width >> 1);
        int playerCenterY = player.y + (player.height >> 1);
        int allyCenterX = allyActor.x + (allyActor.width >> 1);
        int allyCenterY = allyActor.y + (allyActor.height >> 1);
        // Beyond chaseRange on either axis, the ally jumps straight to the player's centre point.
        if (Math.abs(playerCenterX - allyCenterX) > allyActor.type.chaseRange
         || Math.abs(playerCenterY - allyCenterY) > allyActor.type.chaseRange) {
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
                if (monster.unitType != 6 && monster.unitType != 5) {
                    continue;
                }
                int monsterCenterX = monster.x + (monster.width >> 1);
                int monsterCenterY = monster.y + (monster.height >> 1);
                if (Math.abs(monsterCenterX - allyCenterX) >= allyActor.type.attackRange
                 || Math.abs(monsterCenterY - allyCenterY) >= allyActor.type.attackRange) {
                    continue;
                }
                int dx = Math.abs(allyCenterX - monsterCenterX);
                int dy = Math.abs(allyCenterY - monsterCenterY);
                // The ally attacks only while cannotAdvance is true. Clearing it commits the ally
                // to this target until something sets it again.
                if (!allyActor.cannotAdvance) {
                    continue;
                }
                allyActor.cannotAdvance = false;
                allyActor.counter = 0;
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
                allyActor.target = monster;
                allyActor.setAction((byte) 4);
                return;
            }
        }
        // With no target, the ally drifts toward the player.
        allyActor.chooseDirection(playerCenterX, playerCenterY);
    }

    private void updatePlayer() {
        player.update();
        if (mode == 0 && !popupDone && popupOpen) {
            player.handleInput();
        }
    }

    private void updateMonsters() {
        for (int i = 0; i < effectList.size(); i++) {
            Actor creature;
            if ((creature = (Actor) effectList.elementAt(i)).mapName != null
             && creature.mapName.equals(bannerText)
             && mode != 0) {
                continue;
            }
            if (canStep(creature)) {
                creature.move();
            } else if (DrawUtil.randomRange(0, 100) < 80) {
                creature.setDirection(Unit.oppositeDir(creature.facing));
            } else {
                if (DrawUtil.randomRange(0, 100) < 80) {
                    creature.setAction((byte) 1);
                } else {
                    creature.setAction((byte) 0);
                }
                creature.setDirection((byte) DrawUtil.randomRange(0, 4));
            }
        }
        for (int i = 0; i < dashEffects.size(); i++) {
            Actor creature;
            if ((creature = (Actor) dashEffects.elementAt(i)).facing != 1) {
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

    private void updateRegionName() {
        if (mode == 0) {
            int tileX = (player.x + (player.width >> 1)) / map.tileWidth;
            int tileY = (player.y + (player.height >> 1)) / map.tileHeight;
            // The script lookup runs only when the player's centre tile changes. A null result
            // keeps the current title.
            if (tileX == hintX && tileY == hintY)
                return;
            hintX = tileX;
            hintY = tileY;
            String name;
            if ((name = findScriptLine(tileX, tileY)) != null)
                title = name;
        }
    }

    private void updateFrame() {
        // When autoplay movement is blocked, the player sidesteps 6 px times the chosen sign.
        // Facings 0 and 1 are vertical in the mapping used by aggroMonster, so their sidestep is
        // along x, and 2 and 3 sidestep along y.
        if (!moveEntity(player, 12, 6) && autoPlay && player.actionType == 1) {
            int speed = 0;
        if (!canMoveOnMap(player, player.stepX, player.stepY)) {
            speed = pickEscapeDirection();
         switch (player.facing) {
                case 0:
                case 1:
                    if (isPathFree(player, 6 * speed, 0)) {
                        player.shift(6 * speed, 0);
                    }
                    break;
                case 2:
                case 3:
                    if (isPathFree(player, 0, 6 * speed)) {
                        player.shift(0, 6 * speed);
                    }
                    break;
            }
            }
        }
        // Cliff descent stage: the camera scrolls down on its own
        if (ScriptEngine.get("SMALL").value == 1) {
            boolean inView = player.isInView(cameraX2, cameraY2, 240, 320);
            if (!paused) {
                // Scrolls 4 px per frame. It is clamped so the 320 px tall view never runs past
                // the map's bottom edge.
                cameraY2 += 4;
                if (cameraY2 > map.pixelHeight - 320) {
                    cameraY2 = map.pixelHeight - 320;
                }
                map.setViewPosition(cameraX2, cameraY2);
                // The player has left the scrolling view, so gravity starts pulling them down.
                // paused becomes true, which moves the next frames into the falling branch below.
                if (!inView) {
                    fallVelocity += gravity;
                    player.y += fallVelocity;
                    paused = true;
                }
                if (dropChance == 2) {
                    player.hidden = true;
                    ally.hidden = false;
                    if (ally.animDone) {
                        ally.hidden = true;
                        dropChance = 1;
                        ally.x = player.x;
                        ally.y = itemCounts[dropCount];
                        player.y = itemCounts[dropCount];
                        // dropCount + 1 is read from keyBuffer, slotX and itemCounts only when
                        // dropCount is not 17.
                        if (dropCount != 17) {
                            switch (keyBuffer[dropCount + 1]) {
                                case 0:
                                    hero.setDirection((byte) 0);
                                    break;
                                case 1:
                                    hero.setDirection((byte) 1);
                                    break;
                                case 2:
                                    hero.setDirection((byte) 2);
                                    break;
                            }
                            hero.x = slotX[dropCount + 1] - 10;
                            hero.y = itemCounts[dropCount + 1] + 10;
                        }
                    }
                } else if (dropChance == 1) {
                    ally.hidden = false;
                    if (ally.animDone) {
                        ally.hidden = true;
                        dropChance = 0;
                        player.hidden = false;
                    }
                } else if (dropChance == 0) {
                    // A mismatch between difficulty2 and the expected keyBuffer entry starts a
                    // fall. A match at the last index ends the stage.
                    if (difficulty != keyBuffer[dropCount]) {
                        paused = true;
                    } else if (dropCount == keyBuffer.length - 1) {
                        hero.hidden = true;
                        paused = false;
                        title = "5051.s";
                    }
                }
            } else {
                // Each frame while falling, velocity grows by gravity and is added to y. fallState
                // 0 queues the message once. fallState 1 then reloads 5051.s if chances are used
                // up, or 5050.s otherwise.
                fallVelocity += gravity;
                player.y += fallVelocity;
                if (!inView) {
                    if (fallState == 0) {
                        paused = false;
                        showTextBox(new StringBuffer("\u5931\u8db3\u8dcc\u843d\u5c71\u5d16!\n\u8fd8\u6709").append(difficulty2).append("\u6b21\u673a\u4f1a").toString(), 0, (byte) 1);
                        fallState = 1;
                    } else if (fallState == 1) {
                        if (difficulty2 <= 0) {
                            title = "5051.s";
                            paused = false;
                        } else {
                            paused = false;
                            dialogs.removeAllElements();
                            title = "5050.s";
                            player.hidden = false;
                        }
                        fallState = 0;
                    }
                }
            }
        } else {
            centerCamera();
        }
        if (player != null && mode == 0) {
            int offset;
            // True when the player's bottom edge is within 28 px of the 320 px view's bottom.
            // Example: cameraY2 0, y 280, height 20 gives 300 > 292.
            if ((offset = player.y + player.actionSet.height - cameraY2) > 292) {
                listReady = true;
            } else {
                listReady = false;
            }
        }
        if (allyActor != null && !allyActor.hidden) {
            autoTargetEnemy();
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
                    updateHostile(monster);
                    aggroMonster(monster);
                }
                moveMonster(monster);
            }
        }
        for (int i = 0; i < bulletVec.size(); i++) {
            Sprite sprite;
            Constants actor = (Constants) (sprite = (Sprite) bulletVec.elementAt(i));
            if (!hitByHitbox(actor)) {
                if (actor.fadeOut) {
                    // A fading bullet is marked finished once moveEntity reports it can no longer
                    // move.
                    if (!moveEntity(actor, 12, 6)) {
                        actor.finished = true;
                    }
                } else {
                    actor.move();
                }
            }
        }
        updateEffects();
        for (int i = 0; i < lootVec.size(); i++) {
            Constants actor = (Constants) lootVec.elementAt(i);
            if (!hitByHitboxOwner(actor)) {
                actor.shift(actor.kind, actor.timer);
                actor.update();
                actor.advanceFrame();
                }
        }
    }

    private void updateEffects() {
        for (int i = 0; i < clickableObjects.size(); i++) {
            Sprite sprite;
            (sprite = (Sprite) clickableObjects.elementAt(i)).advanceFrame();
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
                freeA += shiftTable[i];
            }
        }
        for (int i = 0; i < directionOffsets[player.facing][1].length; i++) {
            int nx = tileX + directionOffsets[player.facing][1][i][0];
            int ny = tileY + directionOffsets[player.facing][1][i][1];
            if (nx >= 0 && ny >= 0 && nx < map.columns && ny < map.rows && map.isPassable(nx, ny)) {
                freeB += shiftTable[i];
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
        // flags holds the remaining duration, which updateItemTimers decrements once per second.
        effect.flags = effect.owner.duration;
        effect.timestamp = System.currentTimeMillis();
        // This must be read before the new effect is appended below. It is the most recent earlier
        // timed effect, which the bonus comparisons check against.
        Slot previous = null;
        if (pendingList.size() > 0) {
            previous = (Slot) pendingList.lastElement();
        }
        if (target.unitType == 0) {
            for (int i = 0; i < player.itemCharge.length; i++) {
                // Quick slots 4 and 5 map to itemCharge and bonusCounts indices 0 and 1.
                if (slotIds[4 + i] == effect.owner.id) {
                    byte imageId = effect.owner.imageId;
                    Hero.cacheSkillFrame(player.itemImage, player.itemFrameBuffers, i, imageId, player.itemIconWidth, player.itemIconHeight);
                    player.resetItemCharge(i);
                    break;
                }
            }
        }
        StringBuffer buffer = new StringBuffer();
        if (target.unitType != 0 && target.unitType == 9) {
            buffer.append("\u5c0f\u662d");
        }
        switch (effect.owner.kind) {
            case 0:
                buffer.append(new StringBuffer("\u5403\u4e0b\u4e86").append(effect.owner.name).toString());
            int recovered = effect.owner.hpPercent * player.maxHp / 100;
            if (target.unitType == 0) {
                player.hp += recovered;
                if (player.hp > player.maxHp) {
                    // Reports only what was actually added once HP is capped. Example: maxHp 100,
                    // hp 90, recovered 20 gives hp 110, so recovered becomes 100 - (110 - 20) = 10
                    // and hp is set to 100.
                    recovered = (short) (player.maxHp - (player.hp - recovered));
                    player.hp = player.maxHp;
                }
            } else if (target.unitType == 9) {
                allyActor.hp += recovered;
                if (allyActor.hp > allyActor.baseMaxHp) {
                    recovered = (short) (allyActor.baseMaxHp - (allyActor.hp - recovered));
                    allyActor.hp = allyActor.baseMaxHp;
                }
            }
            if (recovered > 0) {
                buffer.append(new StringBuffer("\uff0c\u4f53\u529b\u6062\u590d\u4e86").append(recovered).toString());
            }
            if (effect.owner.attackBonus > 0 && previous != null && previous.target.unitType == target.unitType && effect.owner.attackBonus > previous.owner.attackBonus) {
                if (target.unitType == 0) {
                    // The bonus is a percentage of base attack, raised to at least 1. Example:
                    // bonus 10 on attack 5 gives 50 / 100 = 0, so 1 is used.
                    player.buffBonus[2] = effect.owner.attackBonus * player.attackPower / 100 > 0 ? effect.owner.attackBonus * player.attackPower / 100 : 1;
                    player.attackPower2 = player.attackPower + player.buffBonus[2] + player.tempBonus[2] + player.equipBonus[2];
                    buffer.append(new StringBuffer("\uff0c\u81c2\u529b\u63d0\u5347").append(player.buffBonus[2]).toString());
                } else if (target.unitType == 9) {
                    allyActor.bonus = effect.owner.attackBonus * allyActor.attackPower / 100 > 0 ? effect.owner.attackBonus * allyActor.attackPower / 100 : 1;
                    buffer.append(new StringBuffer("\uff0c\u81c2\u529b\u63d0\u5347").append(allyActor.bonus).toString());
                }
                 }
            break;
            case 1:
                buffer.append(new StringBuffer("\u4f7f\u7528\u4e86").append(effect.owner.name).toString());
            int restored = effect.owner.mpPercent * player.maxMp / 100;
            player.mp += restored;
            if (player.mp > player.maxMp) {
                restored = (short) (player.maxMp - (player.mp - restored));
                player.mp = player.maxMp;
            }
            if (restored > 0) {
                buffer.append(new StringBuffer("\uff0c\u7075\u529b\u6062\u590d\u4e86").append(restored).toString());
            }
            if (effect.owner.defenseBonus > 0 && (previous == null || effect.owner.defenseBonus > previous.owner.defenseBonus)) {
                // This uses the same rule on defence, with a minimum of 1.
                player.buffBonus[3] = effect.owner.defenseBonus * player.defense / 100 > 0 ? effect.owner.defenseBonus * player.defense / 100 : 1;
                player.defensePower = player.defense + player.buffBonus[3] + player.tempBonus[3] + player.equipBonus[3];
                buffer.append(new StringBuffer("\uff0c\u6839\u9aa8\u63d0\u5347").append(player.buffBonus[3]).toString());
            }
            break;
            case 2:
                player.refreshStats();
                buffer.append(new StringBuffer("\u5728\u751f\u6b7b\u5173\u5934\u4f7f\u7528\u4e86").append(effect.owner.name).append(",\u4f53\u529b\u548c\u7075\u529b\u5168\u989d\u6062\u590d\uff01").toString());
            break;
     }
        queueScript(buffer.toString());
        pendingList.addElement(effect);
        // In screen state 80, using an item also closes the dialog.
        if (screenState == 80) {
            listOpen = false;
            leaveDialog();
        }
    }

    private void refillQuickSlot(int slot) {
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
                 || (effect = (Slot) entry).owner.id != slotIds[slot]) {
                    continue;
                }
                useItem(effect, player);
                player.inventory.reduceItem(effect, 1);
                bonusCounts[slot - 4]--;
                // When the stack empties, the slot is cleared and refilled with the first
                // inventory item of the same kind.
                if (bonusCounts[slot - 4] == 0) {
                    typeKind = effect.owner.kind;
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
                 && ((Slot) entry).owner.kind == typeKind) {
                    newId = ((Slot) entry).owner.id;
                    newIndex = i;
                    slotIds[slot] = newId;
                    // The slot count is that entry's index, plus the index of every other entry
                    // sharing the id.
                    bonusCounts[slot - 4] = ((Slot) entry).index;
                    byte imageId = ((Slot) entry).owner.imageId;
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
                 && ((Slot) entry).owner.id == newId
                 && i != newIndex) {
                    bonusCounts[slot - 4] += ((Slot) entry).index;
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
                bonusCounts[i - 4] = 0;
            }
        }
    }

    public final void adjustItemCount(ItemInfo itemInfo, int amount, boolean add) {
        byte newId;
        int newIndex;
        for (int i = 0; i < 2; i++) {
            if (slotIds[i + 4] != itemInfo.id) {
                continue;
            }
            // Adding only bumps the count. Subtracting clamps at 0 and, on empty, refills from the
            // same kind exactly as refillQuickSlot does.
            if (add) {
                bonusCounts[i] += amount;
                return;
            }
            bonusCounts[i] -= amount;
            if (bonusCounts[i] <= 0) {
                bonusCounts[i] = 0;
                clearQuickSlot(slotIds[i + 4], false);
                newId = -1;
                newIndex = -1;
                for (int j = 0; j < player.inventory.items.size(); j++) {
                    Object entry;
                    if ((entry = player.inventory.items.elementAt(j)) instanceof Slot
                        && ((Slot) entry).owner.kind == itemInfo.kind) {
                        newId = ((Slot) entry).owner.id;
                        newIndex = j;
                        slotIds[i + 4] = newId;
                        bonusCounts[i] = ((Slot) entry).index;
                        Hero.cacheSkillFrame(player.itemImage, player.itemFrameBuffers, i, ((Slot) entry).owner.imageId, player.itemIconWidth, player.itemIconHeight);
                        break;
                    }
                }
                if (newId < 0) {
                    return;
                }
                for (int j = 0; j < player.inventory.items.size(); j++) {
                    Object entry;
                    if ((entry = player.inventory.items.elementAt(j)) instanceof Slot
                        && ((Slot) entry).owner.id == newId
                        && j != newIndex) {
                        bonusCounts[i] += ((Slot) entry).index;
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
            if (soundOn && player.hp < 25 * player.baseMaxHp / 100) {
                if (slotIds[4] > -1 && slotIds[4] < 4) {
                    refillQuickSlot(4);
                } else if (slotIds[5] < 4) {
                    refillQuickSlot(5);
                }
            }
            if (vibrateOn && player.mp < 25 * player.baseMaxMp / 100) {
                // MP items use ids 4 to 7. Slot 4 is preferred, and only one slot is used per
                // call.
                if (slotIds[4] >= 4 && slotIds[4] < 8) {
                    refillQuickSlot(4);
                    return;
                }
                if (slotIds[5] >= 4 && slotIds[5] < 8) {
                    refillQuickSlot(5);
                }
            }
        }
    }

    private void updateItemTimers() {
        if (pendingList.size() > 0) {
            for (int i = 0; i < pendingList.size(); i++) {
                Slot effect;
                if ((effect = (Slot) pendingList.elementAt(i)).flags > 0) {
                    long now;
                    // Durations count down in whole seconds. The timestamp is reset to the current
                    // time, not advanced by 1000, so a late frame stretches the effect slightly.
                    if ((now = System.currentTimeMillis()) - effect.timestamp >= 1000L) {
                        effect.timestamp = System.currentTimeMillis();
                        effect.flags--;
                        if (effect.flags <= 0) {
                            // When an effect expires, kind 0 resets the player's attack bonus and
                            // other kinds reset defence. An expired effect on the ally resets its
                            // single bonus.
                            if (effect.target.unitType == 0) {
                                if (effect.owner.kind == 0) {
                                    player.buffBonus[2] = 0;
                                } else {
                                    player.buffBonus[3] = 0;
                                }
                            } else {
                                allyActor.bonus = 0;
                            }
                            // Removing shifts the next entry into index i, and the loop then moves
                            // past it, so that entry is checked on the next call instead.
                            pendingList.removeElement(effect);
                            if (pendingList.size() < 1) {
                                return;
                            }
                        }
                    }
                }
            }
        }
    }

    private void centerCamera() {
        if (map == null || cameraLocked == true) {
            return;
        }
        // 120 and 160 are half the 240 by 320 view, so the player is centred. Example: x 50 gives
        // -70, which is clamped to 0.
        cameraX2 = player.x - 120;
        if (cameraX2 < 0) {
            cameraX2 = 0;
        } else if (cameraX2 > map.pixelWidth - 240) {
            cameraX2 = map.pixelWidth - 240;
        }
        cameraY2 = player.y - 160;
        if (cameraY2 < 0) {
            cameraY2 = 0;
        } else if (cameraY2 > map.pixelHeight - 320) {
            cameraY2 = map.pixelHeight - 320;
        }
        map.setViewPosition(cameraX2, cameraY2);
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
        for (int index = 0; index < this.clickableObjects.size(); index++) {
            Sprite other = (Sprite) this.clickableObjects.elementAt(index);
            if (other != mover && !other.dead) {
                if (mover.unitType == 0) {
                    switch (other.unitType) {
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
                } else if (mover.unitType == 5 || mover.unitType == 6) {
                    switch (other.unitType) {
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
                } else if (mover.unitType == 7) {
                    switch (other.unitType) {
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
                        if (DrawUtil.intersects(left + mover.animation.hitBoxes.x, top + mover.animation.hitBoxes.y, mover.animation.hitBoxes.width, mover.animation.hitBoxes.height, other.x, other.y, other.width, other.height)) {
                            return false;
                        }
                        break;
                    }
                } else if (mover.unitType == 9) {
                    switch (other.unitType) {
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
                } else if (mover.damage > 0) {
                    switch (other.unitType) {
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
        if (entity.unitType == 0) {
            if (totalX < 0) {
                totalX -= ((Hero) entity).skillParam;
            } else if (totalX > 0) {
                totalX += ((Hero) entity).skillParam;
            }
            if (totalY < 0) {
                totalY -= ((Hero) entity).skillParam;
            } else if (totalY > 0) {
                totalY += ((Hero) entity).skillParam;
            }
        }
        // Fast path: when both totals fit within one step, the whole move is made at once.
        if (Math.abs(totalX) <= Math.abs(maxStepX) && Math.abs(totalY) <= Math.abs(maxStepY)) {
            if (!this.canStep(entity)) {
                return false;
            }
            entity.move(totalX, totalY);
            if (entity.unitType == 0) {
                this.updateRegionName();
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
            entity.move(unitX, unitY);
            if (entity.unitType == 0) {
                this.updateRegionName();
            }
            step++;
        }
        // The remainder is checked and moved only if it is non-zero, and only after every whole
        // step has passed.
        if (restY != 0 || restX != 0) {
            if (!this.isPathFree(entity, restX, restY)) {
                return false;
            }
            entity.move(restX, restY);
            if (entity.unitType == 0) {
                this.updateRegionName();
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
        switch (bannerTimer) {
            case 0:
                if (msgQueue.size() > 0) {
                    startScript((String) msgQueue.elementAt(0));
                    msgQueue.removeElementAt(0);
                    return;
                }
                break;
            case 1:
                if (bannerWidth < 63) {
                    bannerWidth += 10;
                    return;
                }
                bannerWidth = 73;
                bannerTimer = 2;
                return;
            case 2:
                bannerOffset += 6;
                if (bannerOffset > font.stringWidth(bannerText2) + 146 - 8) {
                    bannerOffset = font.stringWidth(bannerText2) + 146 - 8;
                    bannerTimer = 0;
                    bannerText2 = null;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Mode 0 steps each axis toward its target and clamps any overshoot. If a step is 0 on an axis
     * that has not yet matched, the pan never finishes. Mode 1 takes exactly cameraSteps steps and
     * reports finished one tick after the last one.
     */
    private void updateCameraPan() {
        boolean finished = false;
        if (animationPhase == 0) {
            if (cameraX2 < panelX) {
                cameraX2 += stepX;
                if (cameraX2 > panelX) {
                    cameraX2 = panelX;
                }
            } else if (cameraX2 > panelX) {
                cameraX2 -= stepX;
                if (cameraX2 < panelX) {
                    cameraX2 = panelX;
                }
            }
            if (cameraY2 < panelY) {
                cameraY2 += score;
                if (cameraY2 > panelY) {
                    cameraY2 = panelY;
                }
            } else if (cameraY2 > panelY) {
                cameraY2 -= score;
                if (cameraY2 < panelY) {
                    cameraY2 = panelY;
                }
            }
            if (cameraX2 == panelX && cameraY2 == panelY) {
                finished = true;
            }
        } else if (animationPhase == 1) {
            if (frame < frameCount) {
                frame++;
                cameraX2 += stepX;
                cameraY2 += score;
            } else {
                finished = true;
            }
        }
        map.setViewPosition(cameraX2, cameraY2);
        updateActors();
        // Keys are cleared so that input held during the pan does not act in state 30.
        if (finished) {
            FontCache.clearKeys();
            screenState = 30;
            settings.resume();
        }
    }

    /**
     * The wait ends on the tick where waitTicks first exceeds waitLimit. The script resumes only
     * in mode 2.
     */
    private void updateWait() {
        counter++;
        updateActors();
        if (counter > counterLimit) {
            screenState = 30;
            if (mode == 2) {
                settings.resume();
            }
            FontCache.clearKeys();
        }
    }

    // 脚本驱动的多个单位移动，全部到位后回到游戏状态
    private void updateScriptedMoves() {
        updateActors();
        boolean allDone = true;
        for (int index = 0; index < monsters.length; index++) {
            if (monsters[index] != null) {
                // Progress snaps to the distance once less than one speed remains, and that snap
                // tick does not move the sprite. With distance 20 and speed 8, the sprite moves 8
                // twice (16 pixels), and progress reaches 20 on the third tick.
                if (monsterY[index] != 0) {
                    if (monsterState[index] < monsterHp[index] - monsterY[index]) {
                        monsterState[index] += monsterY[index];
                    } else {
                        monsterState[index] = monsterHp[index];
                    }
                    if (monsterState[index] < monsterHp[index]) {
                        monsters[index].setAction((byte) 1);
                        switch (monsterX[index]) {
                            case 0:
                                monsters[index].move(0, -monsterY[index]);
                                break;
                            case 1:
                                monsters[index].move(0, monsterY[index]);
                                break;
                            case 2:
                                monsters[index].move(-monsterY[index], 0);
                                break;
                            case 3:
                                monsters[index].move(monsterY[index], 0);
                                break;
                            default:
                                break;
                        }
                        if (monsters[index] == player) {
                            if (followHero) {
                                centerCamera();
                            } else {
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
                            }
                        }
                        allDone = false;
                        continue;
                    }
                } else if (monsterState[index] > 0) {
                    monsterState[index]--;
                    monsters[index].updateAnimation();
                    monsters[index].setAction((byte) 1);
                    allDone = false;
                    continue;
                }
                monsters[index].setAction((byte) 0);
            }
        }
        // The arrays are dropped once everything has arrived, so the next scripted move must
        // supply new ones.
        if (allDone) {
            monsters = null;
            monsterX = null;
            monsterY = null;
            monsterHp = null;
            monsterState = null;
            screenState = 30;
            if (mode == 2) {
                settings.resume();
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
        this.screenState = (byte) 19;
    }

    /**
     * Music is not restarted while state 19 is still showing. That state restarts it itself on key
     * 10.
     */
    public final void showNotify() {
        if (musicPlayer == null && this.screenState != (byte) 19) {
            playBgm2();
        }
    }

    /**
     * Key events are ignored while hideState is set.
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
                if (autoPlay) {
                    autoPlay = false;
                    if (player.actionType == 1) {
                        player.setAction((byte) 0);
                    }
                }
            } else if ((screenState == 50 || screenState == 81 || screenState == 80) && player.actionType == 1) {
                player.setAction((byte) 0);
                autoPlay = false;
            }
            popupOpen = false;
            FontCache.clearKeys();
        }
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
                    if (cursorCol > 0) {
                        dialogChoices[cursorCol].scrollY = 0;
                        cursorCol--;
                        return;
                    }
                    break;
                }
                if (FontCache.isDownPressed()) {
                    if (cursorCol < 2) {
                        dialogChoices[cursorCol].scrollY = 0;
                        cursorCol++;
                        return;
                    }
                    break;
                }
                if (FontCache.isKeyPressed(2, true)) {
                    switch (cursorCol) {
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
                            soundOn = !soundOn;
                            return;
                        case 2:
                            vibrateOn = !vibrateOn;
                            break;
                        default:
                            break;
                    }
                    return;
                }
                if (FontCache.isKeyPressed(3, true)) {
                    switch (cursorCol) {
                        case 0:
                            // Raising from 0 to 1 must go through startMusic, because no player
                            // exists at index 0.
                            if (bgmIndex < bgmTable.length - 1) {
                                bgmIndex++;
                                if (bgmIndex == 1) {
                                    playBgm2();
                                    return;
                                }
                                musicPlayer.rewind();
                                musicPlayer.setVolume(bgmTable[bgmIndex]);
                                musicPlayer.play();
                                return;
                            }
                            return;
                        case 1:
                            soundOn = !soundOn;
                            return;
                        case 2:
                            vibrateOn = !vibrateOn;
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
                            // slotIndices as -1, and adds two stacks of itemTypes[8].
                            case 0:
                                inStory = true;
                                title = "start.s";
                                loadTables();
                                createBattle(0);
                                for (int i = 0; i < slotIds.length; i++) {
                                    slotIds[i] = -1;
                                }
                                player.inventory.items.addElement(new Slot(buffDefs[8], 2));
                                screenState = 20;
                                return;
                            case 1:
                                inStory = false;
                                loadRecord("yitian_recordTitle");
                                previousState = 10;
                                screenState = 13;
                                return;
                            case 2:
                                dialog = new ScrollingText2(helpText, 200, 280, font.getHeight() / 10, font.getHeight(), font);
                                previousState = screenState;
                                screenState = 1;
                                return;
                            case 3:
                                cursorCol = 0;
                                previousState = screenState;
                                screenState = 8;
                                return;
                            case 4:
                                cursorCol = 0;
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
                    inStory = false;
                    return;
                }
                break;
            case 13:
                if (FontCache.isUpPressed()) {
                    // The slot cursor wraps at both ends of saveSlotNames.
                    keyState--;
                    if (keyState < 0) {
                        keyState = (byte) (archiveNames.length - 1);
                        return;
                    }
                    break;
                }
                if (FontCache.isDownPressed()) {
                    keyState++;
                    if (keyState >= archiveNames.length) {
                        keyState = 0;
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
                if (archiveFlags[keyState] != -1) {
                    loadTables();
                    loadGameState(new StringBuffer("yitian").append(modeNames[keyState]).toString());
                    popupScroll = ScriptEngine.getVar("MAP").value;
                    // A MAP value of 0 restarts start.s with the slot's role. Any other value runs
                    // the script named after the map id.
                    if (popupScroll == 0) {
                        title = "start.s";
                        ScriptEngine.setVar("roleType", new IntValue(archiveFlags[keyState]));
                        return;
                    }
                    title = new StringBuffer(String.valueOf(popupScroll)).append(".s").toString();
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
                    playBgm2();
                    return;
                }
                break;
            case 22:
                handleDialogInput();
                return;
            case 25:
                handleChoiceInput();
                return;
            case 30:
                // 小游戏: 左/右/确认 选择三条通道之一
                if (ScriptEngine.getVar("SMALL").value == 1) {
                    if (FontCache.isLeftPressed()) {
                        if (dropChance == 0 && dropCount < 17 && !paused) {
                            if (dropChance <= 0) {
                                dropChance = 2;
                            }
                            dropCount++;
                            difficulty = 0;
                            player.x = expTable[0];
                            return;
                        }
                        break;
                    }
                    if (FontCache.isRightPressed() && !paused) {
                        if (dropChance == 0 && dropCount < 17) {
                            if (dropChance <= 0) {
                                dropChance = 2;
                            }
                            dropCount++;
                            difficulty = 2;
                            player.x = expTable[2];
                            return;
                        }
                        break;
                    }
                    if (FontCache.isFirePressed(true) && !paused && dropChance == 0 && dropCount < 17) {
                        if (dropChance <= 0) {
                            dropChance = 2;
                        }
                        dropCount++;
                        difficulty = 1;
                        player.x = expTable[1];
                        return;
                    }
                    break;
                }
                handleFieldInput();
                return;
            case 50:
                handleMessageInput();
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
                handleMainInput();
                return;
            case 125:
                handleWaitInput();
                return;
            case 126:
                handleCancelInput();
                break;
            default:
                break;
        }
    }
}
