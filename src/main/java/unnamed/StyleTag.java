/*
 * Describes one item inside laid-out text: a colour change, with fgColor as RGB or -1 for the
 * default and bgColor as RGB, or an inline image, marked by an imageId other than -1. A null from
 * parse makes the layout keep the brace as plain text.
 */
package unnamed;

public final class StyleTag {
    public int fgColor = -1;
    public int bgColor = 0;
    public int imageId = -1;
    /**
     * Colours picked by index with the "s" prefix; "fc=s1" selects the second entry.
     */
    public static final int[] palette = {16777215, 14095419, 5157631, 8244744, 16739328, 14091113};

    public StyleTag() {
    }

    public StyleTag(int fg, int bg) {
        this.fgColor = fg;
        this.bgColor = bg;
    }

    public StyleTag(StyleTag other) {
        this.fgColor = other.fgColor;
        this.bgColor = other.bgColor;
        this.imageId = other.imageId;
    }

    public final boolean isImage() {
        return this.imageId != -1;
    }

    public final String toString() {
        return isImage() ? new StringBuffer(" imageid = ").append(this.imageId).toString() : new StringBuffer("Color = ").append(this.fgColor).append(" ").append(this.bgColor).toString();
    }

    // Parses "id=N", "default" or "fc=..,bc=.." tag contents; returns null when invalid.
    public static StyleTag parse(String tag) {
        StyleTag result;
        try {
            result = new StyleTag();
            // "id=N" is accepted only while a shared image source is set and N is below its frame
            // count.
            if (tag.startsWith("id")) {
                if (ScrollingText2.imageSource == null) {
                    return null;
                }
                result.imageId = Integer.parseInt(tag.substring(tag.indexOf(61) + 1));
                if (result.imageId < 0 || result.imageId >= ScrollingText2.imageSource.frameCount()) {
                    return null;
                }
                return result;
            }
            if (tag.startsWith("default")) {
                result.fgColor = -1;
                result.bgColor = 0;
                return result;
            }
            // The colour form must begin with "fc", so a tag listing "bc" first is rejected.
            if (!tag.startsWith("fc")) {
                return null;
            }
            String[] tokens = DrawUtil.split(tag, ',');
            for (int i = 0; i < tokens.length; i++) {
                // Every token, such as "fc=s2" or "bc=000000", needs an '='; tokens with neither
                // prefix are skipped.
                if (tokens[i].indexOf(61) == -1) {
                    return null;
                }
                String value = tokens[i].substring(tokens[i].indexOf(61) + 1);
                if (tokens[i].startsWith("fc")) {
                    if (value.equals("default")) {
                        result.fgColor = -1;
                    } else if (value.startsWith("s")) {
                        result.fgColor = Integer.parseInt(value.substring(1));
                        if (result.fgColor < 0 || result.fgColor >= palette.length) {
                            return null;
                        }
                        result.fgColor = palette[result.fgColor];
                    } else {
                        // Other values are hex RGB; "00ff00" gives 65280.
                        result.fgColor = Integer.parseInt(value, 16);
                        if (result.fgColor < 0 || result.fgColor > 16777215) {
                            return null;
                        }
                    }
                } else if (tokens[i].startsWith("bc")) {
                    if (value.equals("default")) {
                        result.bgColor = 0;
                    } else if (value.startsWith("s")) {
                        result.bgColor = Integer.parseInt(value.substring(1));
                        if (result.bgColor < 0 || result.bgColor >= palette.length) {
                            return null;
                        }
                        result.bgColor = palette[result.bgColor];
                    } else {
                        result.bgColor = Integer.parseInt(value, 16);
                        if (result.bgColor > 16777215) {
                            return null;
                        }
                    }
                }
            }
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
