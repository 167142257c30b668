package unnamed;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameConfig extends Canvas implements Runnable
{


	public static Font font = FontCache.font;
	private byte screenState;
	public GameEngine settings;
	public String title;
	public byte mode;
	public String[] modeNames 
			= { 
				"Auto", 
				"player" 
			};
	public TileMap map;
	public static GameMap spriteDefs[];
	public static BossTemplate itemDefs[];
	public static ItemKey itemTypes[];
	public static ItemInfo buffDefs[];
	public static ConsumableType anItems[];
	private Vector activeActors = new Vector(100, 20);
	public Vector enemies = new Vector(20, 10);
	public int cursorX;
	public int cursorY;
	private Vector messages = new Vector(10);
	private boolean messagesChanged;
	public static int dropCount;
	public static int[] slotX;
	public static int[] itemCounts;
	public static Sprite ally;
	public static Sprite hero;
	public static int dropChance;
	public static int[] expTable;
	public static byte difficulty2;
	public static byte[] keyBuffer;
	public static boolean paused;
	public static byte chances;
	public static int fallVelocity;
	public static int gravity;
	public int activeIndex;
	public Hero player;
	public boolean fadingOut;
	public ConsumableStack currentLevel;
	public static String basePath;
	public static String actionRoot;
	public static Image bannerImage;
	public static AnimSet animFrames;
	public static AnimSet animFramesAlt;
	private AnimSet animator;
	private int animX;
	private int fadeMax;
	private boolean dropsEnabled;
	public int pointTable[];
	public int[][] collisionMap;
	public int[][] directionSizes;
	public int boardWidth;
	public int bgIndex;
	public int[] bufferPixels;



	public final void addSprite(final Sprite object)
	{
		activeActors.addElement(object);
	}
	/**
	 * Looks up the template whose id equals n2. If none matches, the last entry checked is used;
	 * template stays null only when itemDefs is empty.
	 */
	public final void spawnUnit(final int n, final int n2, final byte b, final int sx, final int sy, final boolean warpOnSpawn)
	{
		BossTemplate template = null;
		for (int i = 0; i < itemDefs.length; ++i)
		{
			if ((template = itemDefs[i]).id == n2)
			{
				break;
			}
		}
		final Sprite monsterToAdd = new Monster(n, template, sx, sy, warpOnSpawn);
		monsterToAdd.looping = true;
		monsterToAdd.setState(b);
		addSprite(monsterToAdd);
	}
	private void spawnBuilding(final int n, final int n2, final byte b, final int n3, final int n4)
	{
		// Same lookup rule as spawnUnit: with no matching id the last entry is used.
		final GameMap[] spriteDefs = GameConfig.spriteDefs;
		GameMap template = null;
		for (int j = 0; j < spriteDefs.length; ++j)
		{
			if ((template = spriteDefs[j]).id == n2)
			{
				break;
			}
		}
		final Actor spriteToAdd = new Actor(n, template, n3, n4);
		spriteToAdd.setState(b);
		addSprite(spriteToAdd);
	}
	private void startIfSmallMode()
	{
		if (GameEngine.find("SMALL").value == 1) {initSmallMode();}
	}
	/**
	 * Lays out 18 rows at y = 142 + i*108, each in one of three columns: left (0), centre
	 * ((width-60)/2) or right (width-70). With width 240, row 2 in the centre sits at x 90, y 358,
	 * so slotX is 120 and itemCounts is 368.
	 */
	private void initSmallMode()
	{
		// Must run before the arrays below are allocated, because it sets them to null.
		resetLevelState();
		GameConfig.dropCount = 0;
		GameConfig.itemCounts = new int[18];
		GameConfig.slotX = new int[18];
		GameConfig.keyBuffer = new byte[18];
		GameConfig.expTable = new int[3];
		for (int i = 0; i < 18; ++i)
		{
			final int randomRange = DrawUtil.randomRange(0, 3);
			int n;
			if (randomRange == 0)
			{
				n = 0;
			}
			else if (randomRange == 1)
			{
				n = (map.width - 60 >> 1);
			}
			else
			{
				n = map.width - 70;
			}
			GameConfig.keyBuffer[i] = (byte)randomRange;
			// Row 0 is always placed in the centre column, whatever was rolled.
			if (i == 0)
			{
				GameConfig.keyBuffer[i] = 2;
				n = (map.width - 60 >> 1);
			}
			spawnBuilding(i, 62, (byte)0, n, 142 + i * 108);
			GameConfig.slotX[i] = n + 30;
			GameConfig.itemCounts[i] = 142 + i * 108 + 10;
		}
		// Column centres in the same order as the keyBuffer codes 0, 1 and 2.
		GameConfig.expTable[0] = 30;
		GameConfig.expTable[1] = (map.width - 60 >> 1) + 30;
		GameConfig.expTable[2] = map.width - 40;
		spawnBuilding(198, 63, (byte)0, 0, 0);
		spawnBuilding(199, 23, (byte)0, 0, 0);
		// Both lookups depend on the two spawnBuilding calls just above.
		GameConfig.ally = findSpriteById(199);
		GameConfig.hero = findSpriteById(198);
		switch (GameConfig.keyBuffer[1])
		{
		case 0:
			GameConfig.hero.setState((byte)0);
			break;
		case 1:
			GameConfig.hero.setState((byte)1);
			break;
		case 2:
			GameConfig.hero.setState((byte)2);
			break;
		}
		// The hero is placed 10 left of and 10 below the centre of row 1, in the state matching
		// that row's column.
		GameConfig.hero.x = GameConfig.slotX[1] - 10;
		GameConfig.hero.y = GameConfig.itemCounts[1] + 10;
		GameConfig.hero.active = false;
		GameConfig.ally.active = true;
		// Needs player to be set already.
		GameConfig.ally.x = player.x;
		GameConfig.ally.y = player.y;
		--GameConfig.chances;
		GameConfig.difficulty2 = 2;
		GameConfig.paused = false;
	}
	private static void resetLevelState()
	{
		GameConfig.fallVelocity = 8;
		GameConfig.gravity = 4;
		GameConfig.dropCount = 0;
		GameConfig.slotX = null;
		GameConfig.itemCounts = null;
		GameConfig.ally = null;
		GameConfig.dropChance = 0;
		GameConfig.expTable = null;
	}
	public final void addMessage(final String s)
	{
		final ScrollingText2 sm = new ScrollingText2(s, 240, 1, GameConfig.font, GameConfig.font.getHeight() + 2);
		sm.unusedCount = 240;
		// Only a message added to an empty queue gets the flag set.
		if (messages.isEmpty()) {
			sm.unusedFlag = true;
		} else {
			sm.unusedFlag = false;
		}
		messages.addElement(sm);
		messagesChanged = true;
	}
	public final void spawnLoot(final Monster monster)
	{
		if (!dropsEnabled)
		{
			return;
		}
		int i = 0;
		final Vector vector = new Vector(9);
		final int randomRange = DrawUtil.randomRange(0, 2);
		
		// Monsters of sort 202 at level 5 or below get no equipment.
		switch (monster.sortId)
		{
		case 202:
			if (monster.level > 5 && monster.level < 40)
			{
				if (randomRange == 0)
				{
					vector.addElement(new Equipment(itemTypes[14]));
					break;
				} else
				{
					vector.addElement(new Equipment(itemTypes[19]));
					break;
				}
			}
			if (monster.level >= 40)
			{
				if (randomRange == 0)
				{
					vector.addElement(new Equipment(itemTypes[16]));
					break;
				} else
				{
					vector.addElement(new Equipment(itemTypes[20]));
					break;
				}
			}
			break;
		case 203:
			if (randomRange == 0)
			{
				vector.addElement(new Equipment(itemTypes[12]));
				break;
			} else
			{
				vector.addElement(new Equipment(itemTypes[22]));
				break;
			}
		case 233:
			if (randomRange == 0)
			{
				vector.addElement(new Equipment(itemTypes[16]));
				break;
			} else
			{
				vector.addElement(new Equipment(itemTypes[20]));
				break;
			}
		case 222:
			if (randomRange == 0)
			{
				vector.addElement(new Equipment(itemTypes[21]));
				break;
			} else
			{
				vector.addElement(new Equipment(itemTypes[25]));
				break;
			}
		case 220:
			if (randomRange == 0)
			{
				vector.addElement(new Equipment(itemTypes[15]));
				break;
			} else
			{
				vector.addElement(new Equipment(itemTypes[24]));
				break;
			}
		case 206:
			if (randomRange == 0)
			{
				vector.addElement(new Equipment(itemTypes[13]));
				break;
			} else
			{
				vector.addElement(new Equipment(itemTypes[17]));
				break;
			}
		}
		// About a 15% roll for one buff, tiered by level at 10, 20 and 30.
		if (vector.size() < 9 && DrawUtil.randomRange(0, 100) < 15)
		{
			if (monster.level < 10)
			{
				if (DrawUtil.randomRange(0, 2) == 0)
				{
					vector.addElement(new Slot(buffDefs[0], 1));
				} else
				{
					vector.addElement(new Slot(buffDefs[4], 1));
				}
			} else if (monster.level < 20)
			{
				if (DrawUtil.randomRange(0, 2) == 0)
				{
					vector.addElement(new Slot(buffDefs[1], 1));
				} else
				{
					vector.addElement(new Slot(buffDefs[5], 1));
				}
			} else if (monster.level < 30)
			{
				if (DrawUtil.randomRange(0, 2) == 0)
				{
					vector.addElement(new Slot(buffDefs[2], 1));
				} else
				{
					vector.addElement(new Slot(buffDefs[6], 1));
				}
			} else if (DrawUtil.randomRange(0, 2) == 0)
			{
				vector.addElement(new Slot(buffDefs[3], 1));
			} else
			{
				vector.addElement(new Slot(buffDefs[7], 1));
			}
		}
		// sortId - 200 indexes itemDefs, so sortId must be at least 200 and inside the table.
		for (int j = 0; j < itemDefs[monster.sortId - 200].dropChances.length; ++j)
		{
			if (DrawUtil.randomRange(0, 100) < itemDefs[monster.sortId - 200].dropChances[j])
			{
				vector.addElement(new ConsumableStack(anItems[itemDefs[monster.sortId - 200].dropItems[j]], 1));
			}
		}
		// the result is unused; the call only advances the random sequence
		DrawUtil.randomRange(0, 2);
		// Added for every kill that passes the dropsEnabled check, even one with no loot.
		addSprite(new Actor(-100, spriteDefs[54], monster.x, monster.y, (byte)8, (byte)10, 300, player, null));
		if ((i = vector.size()) <= 0)
		{
			return;
		}
		// A single drop sits on the monster itself, with id -101.
		if (i == 1)
		{
			DrawUtil.randomRange(0, 2);
			addSprite(new Actor(-100 - i, spriteDefs[25], monster.x, monster.y, (byte)8, (byte)10, 300, player, vector.elementAt(0)));
			return;
		}
		// Cells 0..8 of a 3x3 grid around the monster, each drawn once without repeats. So at most
		// nine drops get a cell.
		final Vector<Integer> vector2 = new Vector<Integer>(9);
		for (int k = 0; k < 9; ++k)
		{
			vector2.addElement(new Integer(k));
		}
		for (int l = 0; l < 9; ++l)
		{
			final int randomRange2 = DrawUtil.randomRange(0, vector2.size());
			final Integer n = vector2.elementAt(randomRange2);
			vector2.removeElementAt(randomRange2);
			// Cell n is offset by ((n%3)-1, (n/3)-1) * 30. Cell 5 gives (+30, 0) and cell 0 gives
			// (-30, -30).
			int sx = monster.x + (n % 3 - 1) * 30;
			int sy = monster.y + (n / 3 - 1) * 30;
			// Keeps drops at least 15 pixels inside the map edges.
			if (sx < 15)
			{
				sx = 15;
			}
			if (sx > map.width - 15)
			{
				sx = map.width - 15;
			}
			if (sy < 15)
			{
				sy = 15;
			}
			if (sy > map.height - 15)
			{
				sy = map.height - 15;
			}
			DrawUtil.randomRange(0, 2);
			// Drops are placed from the last vector entry back to the first, with ids -100-(i-1)
			// down to -100.
			addSprite(new Actor(-100 - --i, spriteDefs[25], sx, sy, (byte)8, (byte)10, 300, player, vector.elementAt(i)));
			if (i <= 0)
			{
				return;
			}
		}
	}
	public final boolean isPathClear()
	{
		int n = 0;
		while (n < this.enemies.size())
		{
			final Sprite sprite = (Sprite)this.enemies.elementAt(n);
			if (((Monster)sprite).isDead()) {
				n++;
				continue;
			}
			// Directions 1 and 2 read rows 2 and 1 of the box tables. A direction outside 0..3
			// checks nothing and counts as clear.
			switch (player.direction)
			{
			case 0:
				if (DrawUtil.intersects(player.x + collisionMap[0][0], player.y + collisionMap[0][1], directionSizes[0][0], directionSizes[0][1], sprite.x + sprite.animation.attackBoxes.x, sprite.y + sprite.animation.attackBoxes.y, sprite.animation.attackBoxes.width, sprite.animation.attackBoxes.height)) {
					return false;
				}
				break;
			case 1:
				
				if (DrawUtil.intersects(player.x + collisionMap[2][0], player.y + collisionMap[2][1], directionSizes[2][0], directionSizes[2][1], sprite.x + sprite.animation.attackBoxes.x, sprite.y + sprite.animation.attackBoxes.y, sprite.animation.attackBoxes.width, sprite.animation.attackBoxes.height)) {
					return false;
				}
				break;
			case 2:	
				if (DrawUtil.intersects(player.x + collisionMap[1][0], player.y + collisionMap[1][1], directionSizes[1][0], directionSizes[1][1], sprite.x + sprite.animation.attackBoxes.x, sprite.y + sprite.animation.attackBoxes.y, sprite.animation.attackBoxes.width, sprite.animation.attackBoxes.height)) {
					return false;
				}
				break;
			case 3:
				if (DrawUtil.intersects(player.x + collisionMap[3][0], player.y + collisionMap[3][1], directionSizes[3][0], directionSizes[3][1], sprite.x + sprite.animation.attackBoxes.x, sprite.y + sprite.animation.attackBoxes.y, sprite.animation.attackBoxes.width, sprite.animation.attackBoxes.height)) {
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
		while (n < this.enemies.size())
		{
			final Sprite sprite = (Sprite)this.enemies.elementAt(n);
			if (((Monster)sprite).isDead()) {
				n++;
				continue;
			}
			for (int i = 0; i < 4; ++i) {
				if (DrawUtil.intersects(player.x + collisionMap[i][0], player.y + collisionMap[i][1], directionSizes[i][0], directionSizes[i][1], sprite.x + sprite.animation.attackBoxes.x, sprite.y + sprite.animation.attackBoxes.y, sprite.animation.attackBoxes.width, sprite.animation.attackBoxes.height)) {
					return i;
				}
			}
			n++;
		}
		return this.player.direction;
	}
	public final void showGameOver()
	{
		final Image[] array = new Image[1];
		array[0] = DrawUtil.loadImage(String.valueOf(actionRoot) + "gameover.p");
		animator = AnimSet.load(String.valueOf(actionRoot) + "gameover.n", array);
		fadingOut = true;
		animX = 0;
		// Index of the last frame of the first animation.
		fadeMax = (byte)(animator.actions[0].size - 1);
		screenState = 126;
	}
	private void ensureBuffer()
	{
		// Built only once. Later changes to boardWidth or bgIndex do not resize it.
		if (bufferPixels == null)
		{
			bufferPixels = new int[boardWidth * bgIndex];
			for (int i = 0; i < bufferPixels.length; ++i)
			{
				// 0xFF000000, which is opaque black.
				bufferPixels[i] = -16777216;
				// keep the colour, set a translucent alpha
				bufferPixels[i] = bufferPixels[i] & 0xFFFFFF | 0x90000000;
			}
			return;
		}
	}
	private void drawBuffer(final Graphics graphics, final int n, final int n2, final int n3)
	{
		// Passes the same width and height that sized the buffer.
		DrawUtil.drawRotatedRGB(graphics, bufferPixels, n, n2, boardWidth, bgIndex, n3, true);
	}
}
