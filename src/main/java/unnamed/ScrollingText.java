package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ScrollingText {
	private String text;
	private int scrollOffset;
	private int width;
	private int scrollSpeed;

	public ScrollingText(String text, int width, int speed) {
		this.text = text;
		this.scrollOffset = 0;
		this.width = width;
		this.scrollSpeed = speed;
	}

	public final void reset() {
		scrollOffset = 0;
	}

	/**
	 * Clips to width by the font height; text that fits is drawn still, longer text is shifted
	 * left by scrollOffset * scrollSpeed, and scrollOffset goes up by one on each draw.
	 */
	public final void draw(Graphics g, int x, int y, int fontColor,
			int obrColor, byte align) {
		if (text == null) {
			return;
		}
		Font font = g.getFont();
		g.setClip(x, y, width, font.getHeight());
		int textW = font.stringWidth(text);
		if (textW <= width) {
			DrawUtil.drawOutlinedString(g, text, x, y, fontColor, obrColor,
					align);
		} else {
			int tx = scrollOffset * scrollSpeed;
			if (tx >= textW) {
				// Once the text has fully passed, restarts from a negative offset so it re-enters
				// from the right; width 100, speed 3 gives -34.
				scrollOffset = -(width / scrollSpeed + 1);
			}
			DrawUtil.drawOutlinedString(g, text, x - tx, y, fontColor,
					obrColor, align);
			scrollOffset++;
		}
	}
}
