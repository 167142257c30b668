package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game font, the shared image and AnimSet cache, the screen bounds and the key state.
 * <p>
 * Keys are kept by logical id: 0-3 up, down, left, right; 4 fire (the select key); 9 the left soft
 * key (confirm, system menu); 10 the right soft key (back, game menu); 11-20 the digit keys 0-9; 21
 * '#' and 22 '*'. The digits 2, 4, 6 and 8 move like the arrows and 5 fires.
 */
public final class FontCache {
    public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);

    /** Images by .p path, AnimSets by .n path plus mask names. */
    public static Hashtable cache = new Hashtable();

    /**
     * All zero until setBounds is called, so restoreClip clips everything away before then.
     */
    private static int boundsX, boundsY, boundsWidth, boundsHeight;

    private static final boolean[] keys = new boolean[23];
    private static boolean anyPressed, anyReleased;

    public static void applyFont(Graphics g) {
        g.setFont(font);
        restoreClip(g);
    }

    public static void clearScreen(Graphics g, int color) {
        restoreClip(g);
        g.setColor(color);
        g.fillRect(boundsX, boundsY, boundsWidth, boundsHeight);
    }

    public static void setBounds(int x, int y, int width, int height) {
        boundsX = x;
        boundsY = y;
        boundsWidth = width;
        boundsHeight = height;
    }

    public static void restoreClip(Graphics g) {
        g.setClip(boundsX, boundsY, boundsWidth, boundsHeight);
    }

    /** Drawn last in every frame; a keypad phone has nothing to lay over the screen. */
    public static void drawOverlay(Graphics g) {
        restoreClip(g);
    }

    public static Image loadImage(String path) {
        Image image = (Image) cache.get(path);
        // A failed load is not cached, so each later call tries again.
        if (image == null && (image = DrawUtil.loadImage(path)) != null) {
            cache.put(path, image);
        }
        return image;
    }

    public static Image loadImageMasked(String path, String maskPath) {
        // Keyed by both paths joined, so the same image under another mask is cached separately.
        Image image = (Image) cache.get(path + maskPath);
        if (image == null && (image = DrawUtil.loadImageMasked(path, maskPath)) != null) {
            cache.put(path + maskPath, image);
        }
        return image;
    }

    /** The codes MicroEmulator's device sends: getGameAction gives UP, DOWN, LEFT, RIGHT, FIRE for -1..-5. */
    private static int keyId(int keyCode) {
        switch (keyCode) {
        case -1: return 0;
        case -2: return 1;
        case -3: return 2;
        case -4: return 3;
        case -5: return 4;
        case -6: return 9;
        case -7: return 10;
        case 35: return 21;
        case 42: return 22;
        }
        // Character codes '0'..'9' map to 11-20. For example '5' (53) becomes 16, which
        // isFirePressed reads.
        if (keyCode >= 48 && keyCode <= 57) {
            return 11 + keyCode - 48;
        }
        // keyDown ignores -1, so unmapped keys change nothing.
        return -1;
    }

    public static void keyDown(int keyCode) {
        int id = keyId(keyCode);
        if (id >= 0) {
            keys[id] = true;
        }
    }

    /**
     * A single release changes no key here: the frame loop sees it through anyKeyReleased and
     * clears every key after the press handler has run, so a tap shorter than a frame still counts.
     */
    public static void keyUp(int keyCode) {
    }

    public static void markKeyDown() {
        anyPressed = true;
    }

    public static void markKeyUp() {
        anyReleased = true;
    }

    /**
     * Whether a key went down since the last call: the frame loop handles a press once, while the
     * key itself stays down until a release (a walk goes on by itself until then).
     */
    public static boolean anyKeyPressed() {
        // Reading clears the flag, so each press is reported once.
        boolean pressed = anyPressed;
        anyPressed = false;
        return pressed;
    }

    public static boolean anyKeyReleased() {
        // Reading does not clear this flag; only clearKeys resets it.
        return anyReleased;
    }

    /** Acts like a press of the key with this logical id (touch areas, scripted presses). */
    public static void simulateKey(int id) {
        // id must be 0 to 22.
        keys[id] = true;
        anyPressed = true;
    }

    public static void clearKeys() {
        for (int i = 0; i < keys.length; i++) {
            keys[i] = false;
        }
        // Resets both flags as well as every key.
        anyPressed = false;
        anyReleased = false;
    }

    /** With consume set, the press is reported once. */
    public static boolean isKeyPressed(int id, boolean consume) {
        boolean pressed = keys[id];
        if (consume) {
            keys[id] = false;
        }
        return pressed;
    }

    public static boolean isFirePressed(boolean consume) {
        // 16 is the digit 5.
        boolean pressed = keys[4] || keys[16];
        if (consume) {
            keys[4] = keys[16] = false;
        }
        return pressed;
    }

    public static boolean isUpPressed() {
        // 13, 19, 15 and 17 are the digits 2, 8, 4 and 6.
        return keys[0] || keys[13];
    }

    public static boolean isDownPressed() {
        return keys[1] || keys[19];
    }

    public static boolean isLeftPressed() {
        return keys[2] || keys[15];
    }

    public static boolean isRightPressed() {
        return keys[3] || keys[17];
    }

    /** The back key (right soft key) or fire; the press is consumed. */
    public static boolean isBackPressed() {
        // The non-short-circuit | calls both, so both presses are consumed even when the first is
        // true.
        return isKeyPressed(10, true) | isFirePressed(true);
    }

    /** True where the left soft key confirms and the right one goes back, as on MicroEmulator's device. */
    public static boolean confirmOnLeft() {
        return true;
    }
}
