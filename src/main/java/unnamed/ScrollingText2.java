/*
 * Lays out text carrying "{...}" tags into lines no wider than a given width, then draws a window
 * of those lines. Each line is a Vector of String pieces and StyleTag items; charWidthAt acts as a
 * one-character lookahead that also parses an upcoming tag into currentTag and tagEnd for the '{'
 * case to use on the next step. Text is shown page by page, with update moving topLine by
 * visibleLines, or as a continuous scroll that animate drives through scrollY; paint serves both.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ScrollingText2 {
    public int height;
    public int scrollY;
    public int scrollSpeed;
    public int contentWidth;
    public int lineHeight;
    private int textColor;
    private int backColor;
    public int width;
    private int tagEnd = 0;
    public int topLine;
    public boolean scrolling;
    public int tickerX;
    public boolean atEnd;
    public boolean atStart;
    private Font font;
    private Vector lines = new Vector();
    public static SpriteDrawer imageSource;
    public StyleTag currentTag;
    public int visibleLines = 1;
    private int xOffset;
    public boolean tickerMoving;

    /**
     * imageSource is static, so the handler set here is shared by every instance.
     */
    public ScrollingText2(String input, int maxWidth, int totalHeight, Font font, int lineHeight, SpriteDrawer imageHandler) {
        this(input, maxWidth, totalHeight, font, lineHeight);
        this.width = maxWidth;
        this.height = totalHeight * lineHeight;
        imageSource = imageHandler;
    }

    /**
     * totalHeight counts lines here; height becomes pixels, e.g. 4 lines of 12 pixels give 48.
     */
    public ScrollingText2(String input, int maxWidth, int totalHeight, Font font, int lineHeight) {
        this.lineHeight = lineHeight;
        this.visibleLines = totalHeight;
        this.width = maxWidth;
        this.height = this.visibleLines * lineHeight;
        layoutText(input, maxWidth, font);
    }

    /**
     * Here totalHeight is in pixels, every line counts as visible, and scrolling starts at yPos
     * only when the text is taller than that height.
     */
    public ScrollingText2(String input, int maxWidth, int totalHeight, int speed, int yPos, Font font) {
        this.lineHeight = font.getHeight();
        layoutText(input, maxWidth, font);
        this.visibleLines = this.lines.size();
        this.width = maxWidth;
        this.height = totalHeight;
        this.scrollSpeed = speed;
        if (this.lines.size() * this.lineHeight > totalHeight) {
            this.scrolling = true;
            this.scrollY = yPos;
        }
    }

    /**
     * Only single-line text is centred, by half the unused width; width 120 and contentWidth 80
     * give xOffset 20.
     */
    public final void centerText() {
        if (this.visibleLines <= 1) {
            this.xOffset = this.width - this.contentWidth;
            this.xOffset >>= 1;
        }
    }

    // Splits the text into lines of strings and style tags; "{...}" sequences are parsed as tags.
    private void layoutText(String source, int maxWidth, Font font) {
        this.font = font;
        // first records whether the current line already holds a style item; if not, the active
        // style is inserted before its first text so each line sets its own colours.
        boolean first = false;
        StyleTag tag = new StyleTag(-1, 0);
        this.lines.removeAllElements();
        Vector current = new Vector();
        StringBuffer sb = new StringBuffer();
        // The added newline flushes the last line and keeps every lookahead at i + 1 inside the
        // string.
        String source2 = new StringBuffer(String.valueOf(source)).append('\n').toString();
        int width = 0;
        boolean newLine = false;
        this.currentTag = null;
        this.tagEnd = 0;
        // Primes the lookahead so a tag at the very start is parsed before the loop reaches it.
        charWidthAt(source2, 0);
        for (int i = 0; i < source2.length(); i++) {
            char c = source2.charAt(i);
            switch (c) {
                case 10:
                    if (i + 1 < source2.length()) {
                        charWidthAt(source2, i + 1);
                    }
                    newLine = true;
                    break;
                case '{':
                    // A non-null currentTag means the lookahead parsed this '{' as a valid tag;
                    // otherwise the brace stays text.
                    if (this.currentTag != null) {
                        if (sb.length() > 0) {
                            String text = sb.toString();
                            width += font.stringWidth(text);
                            this.contentWidth = width;
                            if (!first) {
                                first = true;
                                current.addElement(tag);
                            }
                            current.addElement(text);
                            sb = new StringBuffer();
                        }
                        if (this.currentTag.isImage()) {
                            current.addElement(this.currentTag);
                            width += getImageSlotWidth();
                            this.contentWidth = width;
                        } else {
                            // A colour tag becomes the style re-applied at the start of later
                            // lines; image tags are not.
                            tag = new StyleTag(this.currentTag);
                            current.addElement(this.currentTag);
                            first = true;
                        }
                        i = this.tagEnd;
                    } else {
                        sb.append('{');
                    }
                    // Wraps when width used plus pending text plus the next character passes
                    // maxWidth: 95 pixels used, a 6-pixel next character and maxWidth 100 break
                    // before that character.
                    if (exceeds(width + this.font.stringWidth(sb.toString()), charWidthAt(source2, i + 1), maxWidth)) {
                        newLine = true;
                        break;
                    }
                    break;
                default:
                    sb.append(c);
                    if (exceeds(width + this.font.stringWidth(sb.toString()), charWidthAt(source2, i + 1), maxWidth)) {
                        newLine = true;
                        break;
                    }
                    break;
            }
            if (newLine) {
                width = 0;
                if (sb.length() > 0) {
                    if (!first) {
                        current.addElement(tag);
                    }
                    String text2 = sb.toString();
                    current.addElement(text2);
                    this.contentWidth += font.stringWidth(text2);
                    sb = new StringBuffer();
                }
                this.lines.addElement(current);
                first = false;
                current = new Vector();
                newLine = false;
            }
        }
        // Text ending in a newline leaves an empty last line, which is dropped; "ab\n" yields one
        // line.
        Vector last = (Vector) this.lines.elementAt(this.lines.size() - 1);
        if (last.isEmpty()) {
            this.lines.removeElementAt(this.lines.size() - 1);
        }
        this.topLine = 0;
        this.atStart = true;
    }

    private static boolean exceeds(int currentWidth, int charWidth, int maxWidth) {
        return currentWidth + charWidth > maxWidth;
    }

    private static int getImageSlotWidth() {
        return 18;
    }

    private static int getImageOffset() {
        return 16;
    }

    /**
     * Gives the pixel width at pos; for '{' it parses up to the next '}', which must exist, giving
     * 0 for a colour tag, 18 for an image and the brace's width for an invalid tag.
     */
    private int charWidthAt(String text, int pos) {
        char c = text.charAt(pos);
        switch (c) {
            case 10:
                return 0;
            case '{':
                this.tagEnd = text.indexOf(125, pos);
                String tagStr = text.substring(pos + 1, this.tagEnd);
                this.currentTag = StyleTag.parse(tagStr);
                if (this.currentTag == null) {
                    return this.font.charWidth('{');
                }
                if (this.currentTag.isImage()) {
                    return getImageSlotWidth();
                }
                return 0;
            default:
                return this.font.charWidth(c);
        }
    }

    private void scrollUp() {
        this.atEnd = false;
        if (this.atStart) {
            return;
        }
        if (this.topLine > 0) {
            this.topLine -= this.visibleLines;
        }
        if (this.topLine <= 0) {
            this.topLine = 0;
            this.atStart = true;
        } else {
            this.atStart = false;
        }
    }

    private void scrollDown() {
        this.atEnd = false;
        // With 7 lines and 3 visible, topLine goes 0, 3, 6, and the next call sets atEnd instead.
        if (this.topLine + this.visibleLines < this.lines.size()) {
            this.topLine += this.visibleLines;
            if (this.topLine <= 0) {
                this.atStart = true;
            } else {
                this.atStart = false;
            }
        } else {
            this.atEnd = true;
        }
    }

    public final void animate() {
        this.atEnd = false;
        if (this.scrolling) {
            this.scrollY -= this.scrollSpeed;
            // Once every line has moved above the top edge, the text restarts from the bottom and
            // atEnd is true for that one call.
            if (this.scrollY <= (-this.lines.size()) * this.lineHeight) {
                this.scrollY = this.height;
                this.atEnd = true;
            }
        }
    }

    public final void update() {
        if (FontCache.isUpPressed()) {
            scrollUp();
        } else if (FontCache.isDownPressed() || FontCache.isFirePressed(true)) {
            scrollDown();
        }
    }

    private void drawLine(Graphics g, int lineIndex, int x, int y) {
        Vector line = (Vector) this.lines.elementAt(lineIndex);
        for (int i = 0; i < line.size(); i++) {
            Object element = line.elementAt(i);
            if (element instanceof StyleTag) {
                StyleTag tag = (StyleTag) element;
                if (tag.isImage()) {
                    if (imageSource != null) {
                        // The image top sits 16 pixels above the bottom of the text row, and the
                        // pen advances by an 18-pixel slot.
                        imageSource.draw(g, tag.imageId, x + 1, y + this.font.getHeight() - getImageOffset());
                        FontCache.restoreClip(g);
                        x += getImageSlotWidth();
                    }
                } else {
                    // Colours stay in fields, so a style carries into later items and lines until
                    // another tag changes it.
                    this.textColor = tag.fgColor;
                    this.backColor = tag.bgColor;
                }
            } else {
                String text = (String) element;
                DrawUtil.drawString(g, text, x, y, this.textColor, this.backColor);
                x += this.font.stringWidth(text);
            }
        }
    }

    public final void paint(Graphics g, int originX, int originY) {
        int orig_y = originY;
        // scrollY shifts all lines together for continuous scrolling.
        g.setClip(originX, orig_y, this.width + 1, this.height + 1);
        for (int i = 0; i < this.visibleLines; i++) {
            if (this.topLine + i < this.lines.size()) {
                drawLine(g, this.topLine + i, originX + this.xOffset, orig_y + this.scrollY);
                orig_y += this.lineHeight;
            }
        }
    }

    public final int getVisibleHeight() {
        return this.lineHeight * this.visibleLines;
    }
}
