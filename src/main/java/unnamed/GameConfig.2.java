package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Full-screen canvas that loads and releases image sets one screen at a time. screenState is 0
 * after construction, 12 once the intro is loaded and 10 once the cover is loaded. Static members
 * are shared across screens and survive the release methods unless a release method nulls them.
 */
public final class GameConfig extends Canvas implements Runnable {

	private GameConfig canvas;

	public static Font font = FontCache.font;

	/**
	 * Static initializers also run in order, so font must be assigned before this line reads its
	 * height.
	 */
	private static int fontHeight = font.getHeight();

	// 画面状态
	private byte screenState;
	// 标题图片
	private Image titleImage;
	private Image imgFrame;
	private Image footerImage;
	private Image buttonImage;

	private static int frameTick;

	private byte animStep;

	private byte[] saveData;

	private byte[] frameIds;
	// 精灵数据
	private AnimSet[] sprites;

	private Image bgImage;
	private Image bottomBar;

	// 旁白信息
	private ScrollingText2 dialog2;

	private int menuIndex;

	private Image defaultPortrait;

	/** 當前顯示的地圖 */
	public GameMap map;
	public int cameraX2;
	public static ActorType[] spriteDefs;
	public static MonsterSet[] itemDefs;

	public static ItemSet[] itemTypes;
	public static EnemyType[] buffDefs;

	public static BossSet[] bossSets;
	public static StageSet[] stageSets;

	private Vector activeActors = new Vector(100, 20);

	private Vector clickableObjects = new Vector(20, 10);

	public Vector enemies = new Vector(20, 10);
	public Vector effects = new Vector(5, 1);

	public Vector effects2 = new Vector(5, 1);

	public Vector eventQueue = new Vector(10, 1);

	public Vector bullets = new Vector(20, 5);

	public Vector actorList = new Vector(10, 2);

	public int lineHeight = font.getHeight();

	private Image[] bgImages;
	private Image animSheet;
	private AnimSet avatarSprite;
	private AnimSet bg2Set;
	private byte coverIndex;
	private byte blinkTimer;
	private boolean blinkActive;

	private Image filledStarImage;
	private Image emptyStarImage;
	private Image backImage;

	public static MidiPlayer musicPlayer;

	public static String battleMusic = "/fight2.mid";

	public static byte bgmIndex;

	private boolean soundOn;
	private boolean vibrateOn;

	private Image[] imgSet1;
	private Image[] arrowImages;
	private Image hunjingImage;
	private Image bagSheet;
	private Image countImage;
	private Image imgMpBar;
	private Image imgCoin;
	private Image[] uiImages;
	private Image cursorImage;
	private Image imgGlow;
	private Image arrowSheet;
	private AnimSet menuAnim;

	private Vector dialogs = new Vector(5);

	public Image imgGround;

	public Image[] cornerImages;

	public static Sprite hero;

	public static byte[] keyBuffer;

	public ScrollingText2 activeSubMenu;

	public Image activeImage;
	public Player player;

	private int baseX;
	private int baseY;
	private int panelWidth;
	private int dragStartY;

	public static String basePath;

	public static String actionRoot;

	public static Image bannerImage;

	public static Image frameImage;

	public static Image baojiImage;

	public static AnimSet attackAnim;
	public static AnimSet effectAnim;
	public static AnimSet fontBold;
	public static AnimSet animFrames;
	public static AnimSet animFramesAlt;

	private AnimSet animator;

	public Image background2 = null;

	public Image imgCache2 = null;

	public Image backdropImage = null;

	public Image[] imgCacheList;

	public static int animSpeed;

	public int[] levelCurve = { 35, 88, 140 };

	public int[] damageCurve = { 16, 14, 5, 1, -3, -2, 2 };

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

	public Image[] entityImages;

	public byte[] entityTypes;

	public int[] entityX;

	public int[] entityY;

	public byte[] entityDir;

	public byte[] entityAnim;

	public int[] entitySpeed;

	public byte[] entityFlags;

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
		panelWidth = 176;
		dragStartY = 204;
		// Centres the panel on a 240x320 screen: (240 - 176) >> 1 = 32 and (320 - 204) >> 1 = 58.
		baseX = (240 - panelWidth) >> 1;
		baseY = (320 - dragStartY) >> 1;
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
			playBgm();
			return;
		}
		if (!battleMusic.equals("/logosound.mid")) {
			battleMusic = "/logosound.mid";
			playBgm();
		}
	}

	/**
	 * Music switches to the fight track under the same rule as playLogoMusic.
	 */
	private void loadCover() {
		if (musicPlayer == null) {
			battleMusic = "/fight2.mid";
			playBgm();
		} else if (!battleMusic.equals("/fight2.mid")) {
			battleMusic = "/fight2.mid";
			playBgm();
		}
		bgImages = new Image[1];
		for (int index = 0; index < bgImages.length; index++) {
			bgImages[index] = DrawUtil.loadImage(new StringBuffer().append(basePath).append("cover_").append(index).append(".p").toString());
		}
		animSheet = DrawUtil.loadImage(new StringBuffer().append(basePath).append("option.p").toString());
		Image[] hudieFrames;
		(hudieFrames = new Image[1])[0] = DrawUtil.loadImage(new StringBuffer().append(actionRoot).append("mainhudie.p").toString());
		avatarSprite = AnimSet.load(new StringBuffer().append(actionRoot).append("m_hudie.n").toString(), hudieFrames);
		Image[] bg2Frames;
		(bg2Frames = new Image[1])[0] = DrawUtil.loadImage(new StringBuffer().append(actionRoot).append("bg_2.p").toString());
		bg2Set = AnimSet.load(new StringBuffer().append(actionRoot).append("bg_2.n").toString(), bg2Frames);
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
		if (bg2Set != null) {
			bg2Set.images = null;
			bg2Set = null;
		}
		blinkTimer = 0;
		if (avatarSprite != null) {
			avatarSprite.images = null;
			avatarSprite = null;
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
		enemies.removeAllElements();
		effects.removeAllElements();
		bullets.removeAllElements();
		actorList.removeAllElements();
		activeActors.removeAllElements();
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
		for (int index = 0; index < activeActors.size(); index++) {
			Sprite sprite;
			if ((sprite = (Sprite) activeActors.elementAt(index)) != null) {
				sprite.release();
			}
		}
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

}
