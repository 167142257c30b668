/*
 * Base for animated map objects, holding position, facing, action and frame state and the AnimSet
 * used to draw them. loadImages loads the frame images and the animation set and shares sets
 * through FontCache.cache for every kind except 0 and 9. isFarFrom tests how far the sprite has
 * moved from its spawn point.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class Sprite {
	public int id, sortId;
	public byte kind;

	public byte prevDir, facing;
	public int x, y;

	public int width, height, spawnX, spawnY;
	public int stepX, stepY;

	public int reach;

	public boolean active, dead, held, needsRefresh, looping, escaped;

	public byte actionType, moveState;

	public AnimSet actionSet;
	public Grid currentAction;

	public AnimationData animation;

	public boolean loaded;

	/** Set when the frame index runs past the end of the action. */
	public boolean frameEnded;

	public int frameTicks, frameIndex, statusIcon = -1, statusTimer;

	/** Sprites above layer 0 wander about the map (GameConfig.updateWanderers). */
	public int layer;

	public String script;

	public boolean cached;

	public abstract void update();

	public abstract void paint(Graphics g, int viewX, int viewY, int screenX, int screenY);

	public abstract boolean overlapsRect(int rectX, int rectY, int rectWidth,
			int rectHeight);

	public abstract void setDirection(byte direction);

	public abstract void resetAction();

	public abstract void move();

	public abstract void shift(int px, int py);

	public abstract void setActionType(byte actionType);

	public abstract void advanceFrame();

	public abstract void releaseSprites();

	public final boolean isFarFrom() {
		// Each axis is checked against half the reach: with reach 100, a sprite 51 pixels from
		// spawn on either axis counts as far.
		if (Math.abs(this.x - this.spawnX) > reach >> 1
				|| Math.abs(this.y - this.spawnY) > reach >> 1) {
			return true;
		}
		return false;
	}

	public final void loadImages(String key, String[] imageNames,
			String[] maskNames) {
		// Collects the mask names so that the same set with different masks is cached under
		// separate keys.
		String maskKey = "";
		Image[] images = new Image[imageNames.length];
		for (int i = 0; i < imageNames.length; i++) {
			// A mask name of "0" means no mask file for that frame.
			if (maskNames == null || maskNames[i].equals("0")) {
				// Kinds 0 and 9 load through DrawUtil, and their sets are never put in the shared
				// cache.
				if (kind == 0 || kind == 9) {
					images[i] = DrawUtil.loadImage("/action/" + imageNames[i]
							+ ".p");
				} else {
					images[i] = FontCache.loadImage("/action/" + imageNames[i]
							+ ".p");
				}
			} else {
				if (kind == 0 || kind == 9) {
					images[i] = DrawUtil.loadImageMasked("/action/"
							+ imageNames[i] + ".p", "/action/" + maskNames[i]
							+ ".pt");
				} else {
					maskKey += maskNames[i];
					images[i] = FontCache.loadImageMasked("/action/"
							+ imageNames[i] + ".p", "/action/" + maskNames[i]
							+ ".pt");
				}
			}
		}

		key = "/action/" + key + ".n";
		// The cache key is the .n path plus the joined mask names, which stay empty for kinds 0
		// and 9.
		if (FontCache.cache.containsKey(key + maskKey)) {
			this.actionSet = (AnimSet) FontCache.cache.get(key + maskKey);
			this.cached = true;
		} else {
			this.actionSet = AnimSet.load(key, images);
			if (kind != 0 && kind != 9) {
				FontCache.cache.put(key + maskKey, this.actionSet);
			}
			this.cached = false;
		}
		// Every load starts at action 0, and the sprite's width and height are taken from the set.
		this.currentAction = this.actionSet.actions[0];
		this.width = this.actionSet.width;
		this.height = this.actionSet.height;
	}
}
