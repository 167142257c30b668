package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.rms.RecordStore;

public final class GameConfig extends Canvas implements Runnable {

	public static Font font = FontCache.font;
	/**
	 * This height is read once, when the class loads, from the font set at that time.
	 */
	private static int fontHeight = font.getHeight();

	private byte screenState; // 当前游戏界面状态
	private byte previousState; // 保存暂停前游戏界面的状态

	public GameEngine settings;
	// -----------游戏菜单参数----------------
	public String title;
	public byte mode;
	private String[] archiveNames = { "\u81ea\u52a8\u5b58\u6863", "\u73a9\u5bb6\u5b58\u6863" };

	private String[] archiveTitles = { "", "" };
	private byte[] archiveFlags = { -1, -1 };
	public String[] modeNames = { "Auto", "player" };

	private byte animationPhase;
	private int stepX, stepY, panelX, panelY, cameraX, cameraY, frame, frameCount, counter, counterLimit;
	private Sprite[] monsters;
	private int[] monsterX, monsterY, monsterHp, monsterState;
	private boolean followHero; // 是否进行包含主角的剧情移动

	// -----------地图相关参数-------------
	/**
	 * 地图渲染控制点
	 */
	public TileMap map;
	/**
	 * 画面偏移点
	 */
	public int cameraX2, cameraY2; // screen offset
	public static GameMap spriteDefs[];
	public static BossTemplate itemDefs[];
	public static ItemKey itemTypes[];
	public static ItemInfo buffDefs[];
	public static ConsumableType consumableTypes[];
	public static ItemTemplate itemTemplates[];

	// 精灵相关参数
	private Vector activeActors = new Vector(100, 20);
	private Vector clickableObjects = new Vector(20, 10);
	public Vector enemies = new Vector(20, 10);
	public Vector effects = new Vector(5, 1);
	public Vector effects2 = new Vector(5, 1);
	public Vector eventQueue = new Vector(10, 1);
	public Vector bullets = new Vector(20, 5);
	public Vector actorList = new Vector(10, 2);
	private boolean dragEnabled;
	private int dragSpeed;
	public boolean busy;
	public String statusText;
	public int cursorX, cursorY;
	/**
	 * 每行文字高度
	 */
	public int lineHeight = font.getHeight();
	private Vector npcList;
	private Vector hitboxList;
	/**
	 * 技能键映射数组，对应条目ID
	 */
	public static int slotIds[];
	private int bonusCounts[] = new int[2];
	private Vector dialogs = new Vector(5); // store map scripts
	/**
	 * 任务表
	 */
	public StatusTable taskTable;
	private SubMenu selectedMenu;
	private ScrollingText2 buttonBox;
	private boolean buttonFocus;
	private Sprite focusedObject;
	private int buttonWidth = 220;
	private int borderSize = 4;
	public long startTime;
	public static Sprite hero;
	public static int[] expTable;
	public static byte difficulty2;
	public static byte[] keyBuffer;
	public int activeIndex;
	public SpriteDrawer playerView;
	private int mapId;
	public Hero player; // 我方玩家单位

	/**
	 * 友军对象
	 */
	public Companion allyActor;

	public boolean autoPlay;
	public boolean blockInput;
	public byte endingType;
	public static int fadeLeft, fadeRight;
	public boolean fadingOut;
	public boolean dataReady;
	public int bgIndex;

	private void notifyRenderer(int x, int y, boolean blocked) {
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
			settings.pause();
		}
	}

	private void addNpcItem(int index) {
		player.inventory.addAccessory(new Equipment(itemTypes[index]));
	}

	private void removeNpcItem(int index) {
		player.inventory.removeAccessoryByKey(itemTypes[index]);
	}

	private void equipNpcItem(int index) {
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
			player.equipItem(itemTypes[index].slot, found);
		}

	}

	private void clearBuildSlot(int slot) {
		// Only occupied slots are cleared.
		if (player.equipment[slot] != null) {
			player.equipItem((byte) slot, null);
		}
	}

	/**
	 * 添加物品
	 */
	private void addMapItem(int id, int count, boolean showMessage) {
		player.inventory.addItem(buffDefs[id], count);
		adjustItemCount(buffDefs[id], count, true);
		if (showMessage) {
			showTextBox(("{fc=s0,bc=-1}\u5f97\u5230  {fc=s3,bc=0}" + count) + "{fc=s0,bc=-1}\u4e2a" + "{"
							+ "fc=s0,bc=-1}" + buffDefs[id].name
							+ "!",
					0, (byte) 1);
			if (settings != null) {
				settings.pause();
			}
		}
	}

	private int countItem(int id) {
		// This returns the count of the first matching stack, or 0 when none exists.
		for (int i = 0; i < player.inventory.items.size(); ++i) {
			Object item;
			if ((item = player.inventory.items.elementAt(i)) instanceof ConsumableStack
					&& ((ConsumableStack) item).item.id == id) {
				return ((ConsumableStack) item).count;
			}
		}

		return 0;
	}

	private void showText(String str) {
		addMessage(str);
	}

	private void markUnitDone(int id) {
		Sprite sprite;
		(sprite = findUnit(id)).setActionType((byte) 3);
	}

	private void setUnitPriority(final int id, final int priority) {
		Sprite sprite;
		if ((sprite = findUnit(id)) != null)
			sprite.priority = priority;
	}

	private void startCameraPan(final int dx, final int dy, final int stepX, boolean saveCamera) {
		animationPhase = 0;
		// The target is shifted before panning; dx=200 and dy=300 give panelX=80 and panelY=140.
		panelX = dx - 120;
		panelY = dy - 160;
		this.stepX = stepX;
		stepY = stepX;
		if (saveCamera) {
			cameraX = cameraX2;
			cameraY = cameraY2;
		}
		screenState = 40;
		settings.pause();
	}

	/**
	 * 剧情镜头移动 方式2
	 */
	private void startCameraReturn(final int speed, boolean saveCamera) {
		this.animationPhase = 0;
		this.panelX = cameraX;
		this.panelY = cameraY;
		this.stepX = speed;
		this.stepY = speed;
		if (saveCamera) {
			this.cameraX = this.cameraX2;
			this.cameraY = this.cameraY2;
		}
		this.screenState = 40;
		this.settings.pause();
	}

	/**
	 * 剧情镜头移动 方式3
	 *
	 * @param stepX
	 *            每下移动像素
	 */
	private void startCameraSlide(final int offsetX,final int offsetY,final int stepX,boolean saveCamera) {
		animationPhase = 1;
		// Each axis takes its sign from its offset. An axis with zero offset gets step 0 and does
		// not move.
		this.stepX = offsetX>0?stepX:-stepX;
		if(offsetX==0)this.stepX=0;
		this.stepY = offsetY>0?stepX:-stepX;
		if(offsetY==0)this.stepY=0;

		// Frames are counted along the longer axis. For example, offsetX=30, offsetY=-50 and
		// stepX=5 give stepX=5, stepY=-5 and frameCount=10. stepX must be greater than zero, since
		// zero divides by zero here.
		frameCount = Math.abs(offsetX)>Math.abs(offsetY) ? Math.abs(offsetX)/stepX : Math.abs(offsetY)/stepX;
		frame = 0;
		if(saveCamera) {
			cameraX = cameraX2;
			cameraY = cameraY2;
		}
		screenState = 40;
		settings.pause();
	}

	private void queueTransition(final int limit) {
		// A transition already in state 90 is left running, so its counter is not reset.
		if (screenState != 90) {
			enterState90(limit);
			settings.pause();
		}
	}

	private void setDragMode(final boolean enable, final int range) {
		dragEnabled = enable;
		dragSpeed = range;
	}

	private void setScreenPosition(final int x, final int y) {
		// The current offset is kept in cameraX/cameraY before it is replaced, so a later camera
		// return has a point to go back to.
		cameraX = cameraX2;
		cameraY = cameraY2;
		cameraX2 = x;
		cameraY2 = y;
		map.setViewPosition(cameraX2, cameraY2);
	}

	private void enterState90(final int limit) {
		FontCache.clearKeys();
		counter = 0;
		counterLimit = limit;
		screenState = 90;
	}

	/**
	 *
	 * @param delay
	 *            屏幕不动时间
	 */
	private void startDelay(int delay) {
		this.startTime = delay;
		// The current state is kept so it can be restored after the delay. startTime holds the
		// delay value here, not a clock reading.
		previousState = this.screenState;
		this.screenState = 60;
		settings.pause();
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

	private void setScriptLine(int x, int y, String script) {
		boolean found = false;
		if (script == null) {
			script = "";
		}

		int index = 0;

		// Each (x, y) holds at most one script. A null or empty script removes the entry, and a
		// non-empty one replaces the script in place.
		while (true) {
			if (index >= dialogs.size()) {
				break;
			}

			MapScript entry;
			if ((entry = (MapScript) dialogs.elementAt(index)).x == x && entry.y == y) {
				found = true;
				if (script.length() == 0) {
					dialogs.removeElementAt(index);
				} else {
					entry.script = script;
				}
				break;
			}

			++index;
		}

		// A new entry is added only when no entry matched and the script is not empty.
		if (!found && script.length() > 0) {
			dialogs.addElement(new MapScript(x, y, script));
		}
	}

	private void removeScriptsNamed(String script) {
		// The index advances only when nothing was removed, so adjacent matching entries are all
		// removed.
		for (int i = 0; i < dialogs.size();) {
			MapScript entry;
			if ((entry = (MapScript) dialogs.elementAt(i)).script.equals(script)) {
				dialogs.removeElementAt(i);
				System.out.println(new StringBuffer("mapScripts=").append(script).toString());
			} else {
				++i;
			}
		}
	}

	private String findScriptLine(int x, int y) {
		for (int i = 0; i < dialogs.size(); ++i) {
			MapScript entry;
			if ((entry = (MapScript) dialogs.elementAt(i)).x == x && entry.y == y) {
				return entry.script;
			}
		}

		return null;
	}

	private void openTaskAndRedraw(int taskIndex) {
		this.openTask(taskIndex);
		this.settings.pause();
	}

	/**
	 *
	 * @param taskIndex
	 *            任务编号
	 */
	private void openTask(final int taskIndex) {
		Task task;
		if ((task = taskTable.findEntry(taskIndex)) == null) {
			System.out.println(new StringBuffer("No Such Task: ").append(taskIndex).toString());
		} else {
			buttonFocus = true;
			selectedMenu = new SubMenu(task);
			buttonBox = new ScrollingText2(task.description, buttonWidth - 10, borderSize, font, fontHeight, null);
			screenState = 22;
		}
	}

	private void completeTask(int taskIndex) {
		Task task;
		showTaskReward(task = taskTable.findEntry(taskIndex));
		taskTable.finish(taskIndex);
		applyTaskFlags((Actor) focusedObject, ((Actor) focusedObject).map.taskConditions);
	}

	private static void showTaskReward(final Task task) {
		String text = "\u5956\u52b1\uff1a";
		if (task.expReward > 0) {
			text = new StringBuffer(String.valueOf(text)).append(task.expReward).append("\u7ecf\u9a8c, ")
					.toString();
		}

		if (task.goldReward > 0) {
			new StringBuffer(String.valueOf(text)).append(task.goldReward).append("G, ").toString();
		}

	}

	public final void handleUnitAction(final Unit unit) {
		// Unit type 6 releases the busy flag.
		if (unit.unitType == 6) {
			busy = false;
		}

		// A unit with a script hands it over as the title. Otherwise the unit is marked done and
		// the ending condition is checked.
		if (unit.script != null) {
			title = unit.script;
		} else {
			unit.setActionType((byte) 3);
			this.checkEndingCondition();
		}

		this.player.addExperience(unit.calcExpReward());
		this.player.inventory.gold += unit.collectGold();
	}

	private void setUnitTaskMark(int id, int mark) {
		Sprite sprite;
		((Actor) (sprite = findUnit(id))).taskMark = mark;
	}

	private void setUnitPosition(final int id, final int value, final int offset) {
		final Sprite sprite;
		(sprite = findUnit(id)).shownValue = value;
		sprite.shownOffset = offset;
	}

	/**
	 * 添加怪物至界面
	 */
	private void createUnit(int id, int sortid, byte dir, final int x, final int y) {
		mapId = GameEngine.getVariable("MAP").value;
		GameMap def = null;
		for (int i = 0; i < spriteDefs.length; i++) {
			if ((def = spriteDefs[i]).sortId == sortid) {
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

			for (int i = 0; i < itemDefs.length; ++i) {
				if ((template = itemDefs[i]).sortId == sortid) {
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

			for (int i = 0; i < itemDefs.length; ++i) {
				if ((template = itemDefs[i]).sortId == sortid) {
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
			((Actor) (sprite = new Actor(id, def, x, y))).kind = dir;
			break;
		}

		sprite.setDirection(dir);
		addSprite(sprite);
		// The engine pauses only for a visible sprite.
		if (!sprite.hidden && settings != null) {
			settings.pause();
		}

	}

	private void setUnitLevel(int sortId, int level) {
		for (int i = 0; i < activeActors.size(); ++i) {
			Sprite sprite;
			if ((sprite = (Sprite) activeActors.elementAt(i)).sortId == sortId) {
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
			switch (taskTable.states[table[0][i]]) {
			case 0:
				if (table[1][i] == 0 || table[1][i] == 1) {
					matched = true;
					actor.taskMark = 0;
				}
				break;
			case 1:
				if (table[1][i] == 0 || table[1][i] == 1) {
					matched = true;
					actor.taskMark = 1;
				}
				break;
			case 2:
				if (table[1][i] == 0 || table[1][i] == 2) {
					matched = true;
					actor.taskMark = 2;
				}
				break;
			case 3:
				if (table[1][i] == 0 || table[1][i] == 2) {
					matched = true;
					actor.taskMark = 3;
				}
				break;
			case 5:
				actor.taskMark = 5;
				continue;
			}

			if (matched) {
				return;
			}

			actor.taskMark = -1;
		}

	}

	private void setPlayerPosition(int x, int y, byte dir) {
		this.player.x = x;
		this.player.y = y;
		this.player.setDirection(dir);
		this.player.updateFrame();
		if (this.allyActor != null) {
			this.allyActor.x = x;
			this.allyActor.y = y;
			this.allyActor.setDirection(dir);
			this.allyActor.updateFrame();
		}

		this.centerCamera();
	}

	private void rebuildScene(int battleId) {
		player.releaseResources();
		// The player is taken out before the battle is built and added back after the slots are
		// cleared, so it appears only once in activeActors.
		activeActors.removeElement(player);
		createBattle(battleId);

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
		this.monsters = new Sprite[count];
		this.monsterX = new int[count];
		this.monsterY = new int[count];
		this.monsterHp = new int[count];
		this.monsterState = new int[count];
	}

	private void scheduleMove(int id, int moveX, int moveY, int moveHp) {
		allocateMoveArrays(1);
		monsters[0] = findUnit(id);
		monsterX[0] = moveX;
		monsterY[0] = moveY;
		monsterHp[0] = moveHp;
		monsterState[0] = 0;
		this.screenState = 100;
		this.settings.pause();
	}

	private void scheduleMoveForGroup(ArrayValue ids, ArrayValue codes, ArrayValue ys, ArrayValue hps) {
		final int size = ids.size();
		// Any pending move arrays are replaced. All four lists must have at least ids.size()
		// entries.
		allocateMoveArrays(size);
		for (int i = 0; i < size; ++i) {
			monsters[i] = findUnit(((IntValue) ids.getElement(i)).value);
			monsterX[i] = parseMoveCode(((LabelText) codes.getElement(i)).text);
			monsterY[i] = ((IntValue) ys.getElement(i)).value;
			monsterHp[i] = ((IntValue) hps.getElement(i)).value;
			monsterState[i] = 0;
		}
		screenState = 100;
		settings.pause();
	}

	private void scheduleMoveGroupSame(ArrayValue ids, int moveX, int moveY, int moveHp) {
		int size = ids.size();
		this.allocateMoveArrays(size);

		for (int i = 0; i < size; ++i) {
			this.monsters[i] = findUnit(((IntValue) ids.getElement(i)).value);
			this.monsterX[i] = moveX;
			this.monsterY[i] = moveY;
			this.monsterHp[i] = moveHp;
			this.monsterState[i] = 0;
		}

		this.screenState = 100;
		this.settings.pause();
	}

	/**
	 * This variant does not pause the engine; the AndRedraw variant does.
	 */
	private void scheduleSelectedMove(int moveX, int moveY, int moveHp, boolean withHero) {
		allocateMoveArrays(1);
		monsters[0] = player;
		monsterX[0] = moveX;
		monsterY[0] = moveY;
		monsterHp[0] = moveHp;
		monsterState[0] = 0;
		followHero = withHero;
		this.screenState = 100;
	}

	private void scheduleSelectedMoveAndRedraw(int moveX, int moveY, int moveHp, boolean withHero) {
		this.scheduleSelectedMove(moveX, moveY, moveHp, withHero);
		this.settings.pause();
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
		for (int i = this.activeActors.size() - 1; i >= 0; --i) {
			Sprite sprite;
			if ((sprite = (Sprite) this.activeActors.elementAt(i)) != null && sprite.id == id) {
				return sprite;
			}
		}

		return null;
	}

	private void setUnitFlag(int id, boolean inactive) {
		Sprite sprite;
		(sprite = findUnit(id)).inactive = inactive;
	}

	private void removeUnit(int id) {
		// Only the last-added sprite with this id is removed; earlier duplicates stay.
		for (int i = activeActors.size() - 1; i >= 0; --i) {
			Sprite sprite;
			if ((sprite = (Sprite) activeActors.elementAt(i)) != null && sprite.id == id) {
				activeActors.removeElementAt(i);
				return;
			}
		}

	}

	private void setUnitText(int id, String script, int index) {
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
		// Calendar field 1 is YEAR.
		return calendar.get(1);
	}

	private static int getMonth() {
		Calendar calendar;
		(calendar = Calendar.getInstance()).setTime(new Date());
		// Field 2 is MONTH, which counts from 0, hence the +1.
		return calendar.get(2) + 1;
	}

	private static int getDay() {
		Calendar calendar;
		(calendar = Calendar.getInstance()).setTime(new Date());
		// Field 5 is DAY_OF_MONTH.
		return calendar.get(5);
	}

	private static int getHour() {
		Calendar calendar;
		(calendar = Calendar.getInstance()).setTime(new Date());
		// Field 11 is HOUR_OF_DAY, on a 24-hour clock.
		return calendar.get(11);
	}

	private static int getMinute() {
		Calendar calendar;
		(calendar = Calendar.getInstance()).setTime(new Date());
		// Field 12 is MINUTE.
		return calendar.get(12);
	}

	private void loadRecord(String storeName) {
		try {
			RecordStore store;
			// The store is created if absent. An empty store returns early and leaves the default
			// names, titles and flags in place.
			if ((store = RecordStore.openRecordStore(storeName, true)).getNumRecords() == 0) {
				return;
			}

			byte[] record = store.getRecord(1);
			ByteArrayInputStream byteIn = new ByteArrayInputStream(record);
			DataInputStream in = new DataInputStream(byteIn);

			int i;
			// Names, then titles, then flags are read in the same order saveRecord writes them.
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
			store.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private void saveRecord(String storeName) {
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
		try {
			RecordStore store;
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
			// carry one int each, and later slots carry an extra int into bonusCounts[i - 4].
			// Since bonusCounts has two entries, this layout supports at most six slots.
			for (i = 0; i < slotIds.length; ++i) {
				slotIds[i] = in.readInt();
				if (i > 3) {
					bonusCounts[i - 4] = in.readInt();
				}

				if (slotIds[i] >= 0) {
					if (i < 4) {
						player.equipSkillSlot(i, slotIds[i]);
					} else {
						Hero.cacheSkillFrame(player.itemImage, player.itemFrameBuffers, i - 4,
								buffDefs[slotIds[i]].subType, player.itemIconWidth, player.itemIconHeight);
					}
				}
			}

			int variableCount = in.readInt();

			for (i = 0; i < variableCount; ++i) {
				GameEngine.setVariable(in.readUTF(), new IntValue(in.readInt()));
			}

			int npcCount = in.readInt();

			for (i = 0; i < npcCount; ++i) {
				npcList.addElement(in.readUTF());
				hitboxList.addElement(in.readUTF());
			}

			in.close();
			byteIn.close();
			store.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private void saveGameState(String storeName) {
		try {
			RecordStore store = RecordStore.openRecordStore(storeName, true);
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
					out.writeInt(bonusCounts[i - 4]);
				}
			}

			// 变量表按 名称、值 成对存放
			Object[] variables;
			// The variable table holds name and value in alternating entries, so the count is half
			// its length; six entries give three variables, each written as a UTF name followed by
			// an int value.
			int variableCount = (variables = GameEngine.getVariables()).length / 2;
			out.writeInt(variableCount);

			int i;
			for (i = 0; i < variableCount; ++i) {
				out.writeUTF((String) variables[i * 2]);
				out.writeInt(((IntValue) variables[i * 2 + 1]).value);
			}

			out.writeInt(npcList.size());

			for (i = 0; i < npcList.size(); ++i) {
				out.writeUTF((String) npcList.elementAt(i));
				out.writeUTF((String) hitboxList.elementAt(i));
			}

			byte[] data = byteOut.toByteArray();
			if (store.getNumRecords() == 0) {
				store.addRecord(data, 0, data.length);
			} else {
				store.setRecord(1, data, 0, data.length);
			}

			out.close();
			byteOut.close();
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
		for (int i = 0; i < clickableObjects.size(); ++i) {
			final Sprite sprite;
			if (((sprite = (Sprite) clickableObjects.elementAt(i)).unitType == 1||sprite.unitType == 11||sprite.unitType == 10) && !sprite.inactive && player.canReach(sprite)) {
				return sprite;
			}
		}
		return null;
	}
}
