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
    public GameSettings settings;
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
    public GameMap map;
    public int cameraX2;
    public int cameraY2;
    private int[] minimapPixels;
    private int[][] minimapDots;

    private int mapHeight;
    private int mapWidth2;

    public static ActorType[] spriteDefs;
    public static MonsterSet[] itemDefs;
    public static ItemSet[] itemTypes;
    public static EnemyType[] buffDefs;
    public static BossSet[] anItems;
    public static StageSet[] aItems;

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
    public Hud hud;
    private SubMenu subMenu;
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
    public Player player;

    public Ally allyActor;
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
    private Overlay overlay;
    private Creature targetCreature;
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
    public Creature currentLevel;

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

    public int[] pointTable;
    public int[][] layoutTable;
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

    public int[][] collisionMap;
    public int[][] directionSizes;

    public int boardWidth;
    public int bgIndex;

    public int[] bufferPixels;

}
