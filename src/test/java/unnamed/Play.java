package unnamed;

import static org.junit.Assert.assertTrue;

import com.fenroto.client.DoMidlet;

/**
 * Drives the running game the way a player does, for tests that run DoMidlet in MicroEmulator
 * (see Phone): presses keys on the canvas, waits for frames and reads the canvas's fields.
 */
public final class Play {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    public static GameConfig canvas() {
        for (int i = 0; i < 200 && (DoMidlet.instance == null || DoMidlet.instance.canvas == null); i++) {
            sleep(50);
        }
        return DoMidlet.instance.canvas;
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Waits up to ten seconds for the frame loop to take FontCache's anyPressed or anyReleased,
     * then for two more frames, so that the pass that took it, and a script it started, are done.
     */
    private static void taken(String flag) {
        try {
            java.lang.reflect.Field f = FontCache.class.getDeclaredField(flag);
            f.setAccessible(true);
            for (int i = 0; i < 1000 && f.getBoolean(null); i++) {
                sleep(10);
            }
            assertTrue("the frame loop took no key for ten seconds", !f.getBoolean(null));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        int frame = DrawUtil.frameCount;
        for (int i = 0; i < 1000 && DrawUtil.frameCount < frame + 2; i++) {
            sleep(10);
        }
    }

    /** A key tap: down until the frame loop has handled the press, then up until it has seen the release. */
    public static void press(int keyCode) {
        canvas().keyPressed(keyCode);
        taken("anyPressed");
        canvas().keyReleased(keyCode);
        taken("anyReleased");
    }

    /** A tap on the screen, once the frame loop has handled the key it stands for. */
    public static void tap(int x, int y) {
        canvas().pointerPressed(x, y);
        taken("anyPressed");
    }

    public static Object get(Object owner, String field) {
        try {
            java.lang.reflect.Field f = owner.getClass().getDeclaredField(field);
            f.setAccessible(true);
            return f.get(owner);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static Object get(String field) {
        return get(canvas(), field);
    }

    public static int state() {
        return ((Number) get("screenState")).intValue();
    }

    /** Waits up to thirty seconds for the screen state, as a scene's camera moves frame by frame. */
    public static void waitState(int state) {
        for (int i = 0; i < 600 && state() != state; i++) {
            sleep(50);
        }
        assertTrue("state " + state() + " instead of " + state, state() == state);
    }

    /** From the start: answers the sound question (off) and waits for the cover. */
    public static void toCover() {
        if (state() == 0 || state() == 6) {
            waitState(6);
            press(RIGHT_SOFT);
        }
        waitState(10);
        sleep(200);
    }

    /** On the cover: moves to entry n and chooses it. */
    public static void choose(int n) {
        toCover();
        while (((Number) get("coverIndex")).intValue() != n) {
            press(RIGHT);
        }
        press(FIRE);
    }

    /** A key held down for ms milliseconds. */
    public static void hold(int keyCode, long ms) {
        canvas().keyPressed(keyCode);
        sleep(ms);
        canvas().keyReleased(keyCode);
        taken("anyReleased");
    }

    public static Hero player() {
        return canvas().player;
    }

    /** Waits for the running script to reach the map and the field. */
    public static void waitField() {
        waitState(30);
        for (int i = 0; i < 200 && canvas().mode != 0; i++) {
            sleep(50);
        }
        sleep(100);
    }

    /** A new game from the cover: the intro is skipped and the field comes up. */
    public static void newGame() {
        choose(0);
        waitState(12);
        press(RIGHT_SOFT);
        waitField();
    }

    /** Stands the hero at (x, y) and walks with the key until he leaves the map (state 20). */
    public static void walkOff(int x, int y, int keyCode) {
        player().x = x;
        player().y = y;
        canvas().keyPressed(keyCode);
        waitState(20);
        canvas().keyReleased(keyCode);
    }

    /** Holds fire below the enemy, facing it, until it dies (up to five seconds) and the swing ends. */
    public static void fight(Unit enemy) {
        canvas().keyPressed(FIRE);
        for (int i = 0; i < 100 && !enemy.isDead(); i++) {
            player().x = enemy.x;
            player().y = enemy.y + 30;
            player().setDirection((byte) 0);
            sleep(50);
        }
        canvas().keyReleased(FIRE);
        taken("anyReleased");
        for (int i = 0; i < 100 && player().moveState != 0; i++) {
            sleep(50);
        }
    }

    /** The screen as the canvas paints it now: 240x320 ARGB pixels, row by row. */
    public static int[] screen() {
        javax.microedition.lcdui.Image image = javax.microedition.lcdui.Image.createImage(240, 320);
        canvas().paint(image.getGraphics());
        int[] pixels = new int[240 * 320];
        image.getRGB(pixels, 0, 240, 0, 0, 240, 320);
        return pixels;
    }

    /** Calls a method of the canvas, private ones too. */
    public static Object call(String method) {
        try {
            java.lang.reflect.Method m = GameConfig.class.getDeclaredMethod(method);
            m.setAccessible(true);
            return m.invoke(canvas());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** The lines of the text box in the canvas field `field`. */
    public static String text(String field) {
        return String.valueOf(get(get(field), "lines"));
    }

    /** The lines of the newest message on the field. */
    public static String lastMessage() {
        return String.valueOf(get(((java.util.Vector) get("messages")).lastElement(), "lines"));
    }

    /** How many of item itemId the hero's bag holds in its first stack. */
    public static int count(int itemId) {
        Slot slot = (Slot) player().inventory.find(GameConfig.itemInfos[itemId]);
        return slot == null ? 0 : slot.count;
    }

    /** The unit with this id on the map. */
    public static Unit unit(int id) {
        try {
            java.lang.reflect.Method find = GameConfig.class.getDeclaredMethod("findUnit", int.class);
            find.setAccessible(true);
            return (Unit) find.invoke(canvas(), new Object[] {new Integer(id)});
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
