package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/** The scrollable option list of a scripted choice (command 44). */
public final class Dialog {
    private final String[] options;
    private final Font font;
    private final int visibleRows;
    private final boolean wrap;
    public int width;
    public int rowHeight;
    /** The first row shown. */
    public int scrollTop;
    /** The chosen option, counted from the first. */
    public int selection;

    public Dialog(String[] options, int width, int rowHeight, int visibleRows, Font font, boolean wrap) {
        this.options = options;
        this.width = width;
        this.rowHeight = rowHeight;
        this.visibleRows = visibleRows;
        this.font = font;
        this.wrap = wrap;
    }

    public int getItemCount() {
        return options.length;
    }

    public int getHeight() {
        // The list is shorter than visibleRows rows when there are fewer options.
        return Math.min(visibleRows, options.length) * rowHeight;
    }

    /** The row of the selection among the rows shown. */
    public int getSelectedIndex() {
        return selection - scrollTop;
    }

    /** Up and down move the selection, wrapping at the ends when wrap is set. */
    public void advance() {
        int next = selection;
        // Up wins when up and down are both held.
        if (FontCache.isUpPressed()) {
            next--;
        } else if (FontCache.isDownPressed()) {
            next++;
        }
        // Without wrap the selection stops at the first or last option.
        if (next < 0) {
            next = wrap ? options.length - 1 : 0;
        } else if (next >= options.length) {
            next = wrap ? 0 : options.length - 1;
        }
        selection = next;
        // Keeps the selection in view. With 4 visible rows, moving to option 5 sets scrollTop to
        // 2, so options 2 to 5 are shown.
        if (selection < scrollTop) {
            scrollTop = selection;
        } else if (selection >= scrollTop + visibleRows) {
            scrollTop = selection - visibleRows + 1;
        }
    }

    /**
     * Draws the rows shown; the selected one takes the first style, the others the second. A
     * style is {colour, outline colour, outline width}, as DrawUtil.drawOutlinedString takes them.
     * The caller's mode is 0, rows drawn from the left edge.
     */
    public void paint(Graphics g, int x, int y, int[] selectedStyle, int[] style, byte mode) {
        g.setFont(font);
        // Centres the text vertically in its row. This is negative if the font is taller than the
        // row.
        int top = (rowHeight - font.getHeight()) / 2;
        // Stops early when fewer than visibleRows options remain below scrollTop.
        for (int row = 0; row < visibleRows && scrollTop + row < options.length; row++) {
            int[] s = scrollTop + row == selection ? selectedStyle : style;
            DrawUtil.drawOutlinedString(g, options[scrollTop + row], x, y + row * rowHeight + top, s[0], s[1], (byte) s[2]);
        }
    }
}
