/*
 * Static drawing, timing, text and resource helpers shared by the game's canvas code. A frame
 * counter advanced by tick drives a slower ticks counter that hasTicked compares against. Image
 * loaders rebuild a PNG in memory by wrapping resource bytes with pngHeader and pngTrailer. Text
 * drawing runs through wrapText, alignOffset and the font set up in the static block. Most draw
 * methods call setClip, which replaces the caller's clip, so a caller that needs its own clip must
 * restore it afterwards.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class DrawUtil {
	/**
	 * Anchor passed to every drawString, drawImage and drawRegion call here except drawCentered,
	 * which passes 0.
	 */
	public static int anchor = Graphics.TOP | Graphics.LEFT;
	public static final byte[] pngHeader = { (byte) 0x89, 0x50, 0x4e, 0x47, 0x0d, 0x0a, 0x1a, 0x0a, 0x00, 0x00, 0x00, 0x0d, 0x49, 0x48, 0x44, 0x52 };
    public static final byte[] pngTrailer = { 0x00, 0x00, 0x00, 0x00, 0x49, 0x45, 0x4e, 0x44, (byte) 0xae, 0x42, 0x60, (byte) 0x82 };
    public static int frameCount = 0;
    public static int ticks = 0;
    public static int lastTicks = 0;
    public static Random random = new Random(System.currentTimeMillis());
    public static Font font;
    /**
     * Assigned once in the static block, after font is set.
     */
    public static final int fontHeight;
	 
	static {
	// font must be assigned before textWidth and getHeight run, because both read that field.
	preload(); font = FontCache.font; textWidth("中"); fontHeight = font.getHeight();
    }
	
	/**
	 * Reads a single pixel from a fresh 1x1 image and discards the result.
	 */
	private static void preload() {getPixels(Image.createImage(1, 1), 0, 0, 1, 1);}

	/**
	 * ticks advances on every second call: frame 1 leaves it at 0, and frame 2 sets lastTicks to 0
	 * and ticks to 1.
	 */
	public static void tick() {frameCount ++; lastTicks = ticks; if (frameCount % 2 == 0) ticks ++;}

	/**
	 * Swaps 0 with 2 and 1 with 3; any other value gives 0.
	 */
	public static int mapIndex(int i) {
		switch (i) {
		case 0: return 2;
		case 1: return 3;
		case 2: return 0;
		case 3: return 1;
		} return 0;
	}

	/**
	 * True only right after a tick call that advanced ticks, so it holds on every second frame.
	 */
	public static boolean hasTicked() {if (lastTicks != ticks) return true; return false;}
	
	// transforms from TRANS_MIRROR_ROT270 on swap width and height
	public static void drawRotatedRegion(Graphics g, Image image, int x, int y, int w, int h, int rotation, int x2, int y2) {
    	if (rotation < Sprite.TRANS_MIRROR_ROT270) g.setClip(x2, y2, w, h);
    	else g.setClip(x2, y2, h, w);
    	g.drawRegion(image, x, y, w, h, rotation, x2, y2, anchor);
	}
    
	/**
	 * Frames are laid out row by row. With an image 64 wide and frameWidth 16 there are 4 columns,
	 * so frame 6 is taken from x 32 in the second row, at y frameHeight.
	 */
	public static void drawFrame(Graphics g, Image image, int frameNumber, int frameWidth, int frameHeight, int rotation, int x2, int y2) {
    	int columns = image.getWidth() / frameWidth;
    	drawRotatedRegion(g, image, frameNumber % columns * frameWidth, frameNumber / columns * frameHeight, frameWidth, frameHeight, rotation, x2, y2);
    }
	
	public static void drawImageRotated(Graphics g, Image image, int x, int y, int rotation) {
    	if (rotation == Sprite.TRANS_NONE) {
	    	g.setClip(x, y, image.getWidth(), image.getHeight());
	    	g.drawImage(image, x, y, anchor);
    	} else drawRotatedRegion(g, image, 0, 0, image.getWidth(), image.getHeight(), rotation, x, y);
	}

	public static int randomRange(int min, int max) {
		if (max <= min) return -1;
		// The result lies in [min, max); randomRange(3, 7) gives 3 to 6.
		return min + Math.abs(random.nextInt()) % (max - min);
	}
	
	/**
	 * Keeps empty fields: "a,,b" gives "a", "" and "b", a trailing separator adds a final "", and
	 * an empty string gives one "".
	 */
	public static String[] split(String str, char separator) {
		int startIndex = 0, nextIndex = 0;
		Vector vector = new Vector();
		while ((nextIndex = str.indexOf(separator, startIndex)) != -1) {
			vector.addElement(str.substring(startIndex, nextIndex)); startIndex = nextIndex + 1;
		} vector.addElement(str.substring(startIndex));
		String [] strings = new String[vector.size()]; vector.copyInto(strings);
		return strings;
	}
	
	/**
	 * A negative outlineColor skips the outline. lineWidth 1 stamps the text offset by one pixel
	 * in four directions, 2 draws a single copy up and to the left, and any other width draws no
	 * outline. The text in color is drawn last so it sits on top.
	 */
	public static void drawOutlinedString(Graphics g, String s, int x, int y, int color, int outlineColor, byte lineWidth) {
		if (outlineColor >= 0) {
    		g.setColor(outlineColor);
            if (lineWidth == 1) {
            	g.drawString(s, x, (y - 1), anchor); g.drawString(s, x, (y + 1), anchor);
                g.drawString(s, (x - 1), y, anchor); g.drawString(s, (x + 1), y, anchor);
            } else if (lineWidth == 2) {
            	g.drawString(s, x - 1, y - 1, anchor);
            }} g.setColor(color);
            g.drawString(s, x, y, anchor);}
	
	public static void drawString(Graphics g, String s, int x, int y, int fgColor, int bgColor) {
		drawOutlinedString(g, s, x, y, fgColor, bgColor, (byte) 1);
	}
	
	// draws digits from a strip image, one cell per character starting at '0'
    public static void drawImageText(Graphics g, Image image, String text, int x, int y, int charWidth, int spacing) {
        String ch = null; int index = 0, w = 0;
        for (int i = 0; i < text.length(); ++ i) {
            // For a one-character string hashCode is the char value, so '3' gives 51 and then
            // index 4. Shifting the image left by 4 * charWidth puts the fifth cell of the strip
            // inside the clip.
            ch = text.substring(i, i + 1); index = ch.hashCode();
            w = (i * (charWidth + spacing)) + x; index -= 47;
            g.setClip(w, y, charWidth, image.getHeight());
            g.drawImage(image, w - (index * charWidth), y, anchor);
        }
    }
    
    /**
     * Touching edges count as a hit: with x 0 and w 10, a box at x2 10 still intersects, because
     * the tests use strict comparisons.
     */
    public static boolean intersects(int x, int y, int w, int h, int x2, int y2, int w2, int h2) {
		if ((y2 + h2) < y || (y2) > (y+h)) return false;
		if ((x2 + w2) < x || (x2) > (x+w)) return false;
		return true;
	}
    
    public static boolean intersectsRect(int x, int y, Rect r, int x2, int y2, Rect r2) {
		// The Rect offsets are relative to each position, so the boxes are compared in world
		// coordinates.
		return intersects(x + r.x, y + r.y, r.width, r.height, x2 + r2.x, y2 + r2.y, r2.width, r2.height);
	}
    
    /**
     * Copies in 64-byte chunks until end of stream, then closes the caller's stream.
     */
    public static byte[] readAll(InputStream inputStream) throws IOException {
    	ByteArrayOutputStream bas = new ByteArrayOutputStream(); byte[] buf = new byte[64];
    	int count = 0;
    	while((count = inputStream.read(buf)) != -1) {bas.write(buf, 0, count);}
    	byte[] store = bas.toByteArray();
    	bas.close(); 
    	inputStream.close(); return store;
    }
    
    public static void logError(Exception e) {
    	e.printStackTrace();
    }
    
    // the resource holds a 4-byte length followed by the PNG body stored in 100-byte blocks from the end backwards
    public static Image loadImage(String loc) {
        Image image = null;
        try {
            DataInputStream stream = new DataInputStream("".getClass().getResourceAsStream(loc));
            byte[] header = new byte[4];
            stream.readFully(header);
            // The length is read big-endian from the first four bytes.
            int size = ((header[0] & 0xff) << 24) + ((header[1] & 0xff) << 16) + ((header[2] & 0xff) << 8) + (header[3] & 0xff);
            // The buffer holds header, body and trailer. For size 250 it is 278 bytes, with the
            // body at offsets 16 to 265.
            byte[] image_buffer = new byte[pngHeader.length + size + pngTrailer.length];
            System.arraycopy(pngHeader, 0, image_buffer, 0, pngHeader.length);
            System.arraycopy(pngTrailer, 0, image_buffer, image_buffer.length - pngTrailer.length, pngTrailer.length);
            int bufferFloor = 100;
            int powerVal = size / bufferFloor;
            int remain = size % bufferFloor;
            int startIndex = pngHeader.length + size;
            // Tracing size 250: the 50 leftover bytes come first in the stream and fill 216 to
            // 265. The loop then fills 116 to 215, and finally 16 to 115.
            if (remain != 0) {
                startIndex -= remain;
                // Each read waits for the full count, however the stream splits it.
                stream.readFully(image_buffer, startIndex, remain);
            }
            for (int _k = powerVal - 1; _k >= 0; _k--) {
                startIndex -= bufferFloor;
                stream.readFully(image_buffer, startIndex, bufferFloor);
            }
            stream.close();
            image = Image.createImage(image_buffer, 0, image_buffer.length);
        } catch (Exception e){
         // Any failure, including a missing resource, is printed, and null is returned.
         System.out.println("loadPImage Error :" + loc);
         Exception e1 = e; e1.printStackTrace();
        }
        return image;
    }
    
    public static Image loadImageMasked(String path, String maskPath) {
        Image image = null;
        try {
            DataInputStream stream = new DataInputStream("".getClass().getResourceAsStream(path));
            byte[] header = new byte[4];
            stream.readFully(header);
            int size = ((header[0] & 0xff) << 24) + ((header[1] & 0xff) << 16) + ((header[2] & 0xff) << 8) + (header[3] & 0xff);
            byte[] image_buffer = new byte[pngHeader.length + size + pngTrailer.length];
            System.arraycopy(pngHeader, 0, image_buffer, 0, pngHeader.length);
            System.arraycopy(pngTrailer, 0, image_buffer, image_buffer.length - pngTrailer.length, pngTrailer.length);
            int bufferFloor = 100;
            int powerVal = size / bufferFloor;
            int remain = size % bufferFloor;
            int startIndex = pngHeader.length + size;
            if (remain != 0) {
                startIndex -= remain;
                stream.readFully(image_buffer, startIndex, remain);
            }
            for (int _k = powerVal - 1; _k >= 0; _k--) {
                startIndex -= bufferFloor;
                stream.readFully(image_buffer, startIndex, bufferFloor);
            }
            stream.close();
            // overwrite the image data from offset 41 with the second resource, skipping its first 4 bytes
            byte[] alpha = readAll("".getClass().getResourceAsStream(maskPath));
            // Throws if the second resource is shorter than 4 bytes or overruns the buffer; the
            // catch then leaves the result null.
            System.arraycopy(alpha, 4, image_buffer, 41, alpha.length - 4);
            image = Image.createImage(image_buffer, 0, image_buffer.length);
        } catch (Exception e){
         System.out.println("loadPtImage Error :" + path);
         Exception e1 = e; e1.printStackTrace();
        }
        return image;
    }
    
    public static void fillBox(Graphics g, int x, int y, int w, int h, int fill, int outline, boolean squareCorners) {
		// A negative outline means a plain fill. Otherwise the outline is a drawRect when squareCorners is
		// set, or four edge strips that leave the corners unpainted.
		if (outline < 0) {g.setColor(fill); g.fillRect(x, y, w, h); return;}
		// The fill is inset one pixel on each side, so the outline never paints over it.
		g.setColor(fill); g.fillRect(x + 1, y + 1, w - 2, h - 2); g.setColor(outline);
		// drawRect with w - 1 and h - 1 covers exactly w by h pixels.
		if (squareCorners) {g.drawRect(x, y, w - 1, h - 1); return;}
		g.fillRect(x + 1, y, w - 2, 1); g.fillRect(x + 1, y + h - 1, w - 2, 1);
		g.fillRect(x, y + 1, 1, h - 2); g.fillRect(x + w - 1, y + 1, 1, h - 2);
	}

	private static int textWidth(String s) {return font.stringWidth(s);}
	
	/**
	 * Returns the number of lines drawn, or 0 when wrapping produced none. Line i is placed
	 * fontHeight * i below y and aligned by the position code.
	 */
	public static int drawWrappedText(String s, int x, int y, int position, Graphics g, int color, int width, char replacement) {
		Vector vector; if ((vector = wrapText(s, font, width, replacement)).isEmpty()) return 0;
		int size = vector.size(); g.setColor(color);
		for (int i = 0; i < size; i ++) drawCentered(g, vector.elementAt(i).toString(), x, y + i * fontHeight, position); return size;
	}
	
	/**
	 * The replacement char is appended as an end marker. A replacement char in the text forces a
	 * line break and is dropped from both lines. When a prefix grows wider than width, the line
	 * ends before the overflowing char, which starts the next line. With replacement '|' and room
	 * for three letters, "abcd" becomes "abc" and "d". An exception ends wrapping and keeps the
	 * lines found so far.
	 */
	private static Vector wrapText(String str, Font font, int width, char replacement) {
		Vector vector = new Vector();
		try {
			str = new StringBuffer(String.valueOf(str)).append(replacement).toString();
			boolean flag1 = false;
			int i = 0, j2 = 0, index = j2;
			while (index < str.length()) {
				char c;
				flag1 = (c = str.charAt(index)) == replacement;
				if ((c == ' ' || c == ',') && isNarrow(c) || flag1 || !isNarrow(c)) j2 = index;
				boolean flag = font.stringWidth(str.substring(i, index + 1)) > width;
				if (flag || flag1) {
					if (flag) j2 = index;
					vector.addElement(str.substring(i, j2));
					i = flag1 ? j2 + 1 : j2;
				}
				index ++;
			}
		} catch (Exception exception) {}
		return vector;
	}

	private static boolean isNarrow(char ch) {return (short)ch < 255;}
	
	private static void drawCentered(Graphics g, String s, int x, int y, int align) {
		int[] position = alignOffset(align, textWidth(s), fontHeight);
		// An anchor of 0 is treated by MIDP as TOP | LEFT, so the offset from alignOffset alone
		// positions the text.
		g.drawString(s, x += position[0], y += position[1], 0);		
	}
	
	/**
	 * Codes are sums of Graphics anchor constants: 3 is HCENTER | VCENTER, 6 VCENTER | LEFT, 10
	 * VCENTER | RIGHT, 17 TOP | HCENTER, 24 TOP | RIGHT, 33 BOTTOM | HCENTER, 36 BOTTOM | LEFT,
	 * and 40 BOTTOM | RIGHT. Any other code gives no shift. Width 40, height 12 and code 3 give
	 * {-20, -6}.
	 */
	private static int[] alignOffset(int position, int width, int height) {
		int x = 0, y = 0;
		switch (position) {
		case 3: x = width >> 1; y = height >> 1; break;
		case 6: y = height >> 1; break;
		case 10: x = width; y = height >> 1; break;
		case 17: x = width >> 1; break;
		case 24: x = width; break;
		case 33: x = width >> 1; y = height; break;
		case 36: y = height; break;
		case 40: x = width; y = height; break;
		} return new int[] {-x, -y};
	}
	
	/**
	 * Rows are split on ';' and values on ','. The result is transposed, so "1,2;3,4;5,6" gives
	 * array[0] = {1,3,5} and array[1] = {2,4,6}. The first row sets the column count: longer rows
	 * throw and shorter ones leave zeros.
	 */
	public static short[][] parseShortTable(String s) {
    	String[] strings = split(s, ';'); String[] strings2 = split(strings[0], ',');
    	short[][] array = new short[strings2.length][strings.length];
    	for (int i = 0; i < strings.length; i ++) {
    		strings2 = split(strings[i], ',');
    		for (int j = 0; j < strings2.length; j ++) {
    			array[j][i] = Short.parseShort(strings2[j]);
    		}
    	}
    	return array;
	}
	
	public static int[] getPixels(Image image, int x, int y, int width, int height) {
		int[] array = new int[width * height];
		// Pixels come back row-major with scanlength equal to width.
		image.getRGB(array, 0, width, x, y, width, height); return array;
	}
	
	/**
	 * data is w by h, row-major. The quarter turns write an h-wide, w-tall result and draw it with
	 * scanlength h. Rotation values that no case handles draw data unchanged.
	 */
	public static void drawRotatedRGB(Graphics g, int[] data, int x, int y, int w, int h, int rotation, boolean processAlpha) {
		if (rotation < Sprite.TRANS_MIRROR_ROT270) g.setClip(x, y, w, h);
    	else g.setClip(x, y, h, w);
		int l = w * h;
		switch (rotation) {
		case Sprite.TRANS_MIRROR_ROT180: {
			int[] data2 = new int[l];
			for (int i = 0; i < h; i ++) {
				// Copying whole rows in reverse order flips the image vertically.
				System.arraycopy(data, i * w, data2, (h - i - 1) * w, w);
			}
			g.drawRGB(data2, 0, w, x, y, w, h, processAlpha); break;
		}
		case Sprite.TRANS_MIRROR: {
			int[] data2 = new int[l];
			for (int i = 0; i < h; i ++) {
				for (int j = 0; j < w; j ++) {
					data2[i * w + j] = data[i * w + w - j - 1];
				}
			}
			g.drawRGB(data2, 0, w, x, y, w, h, processAlpha); break;
		}
		case Sprite.TRANS_ROT90: {
			int[] data2 = new int[l];
			for (int i = 0; i < w; i ++) {
				for (int j = 0; j < h; j ++) {
					// Output row i is source column i read from bottom to top, which turns the
					// picture clockwise. For w 3 and h 2, data2[0] takes data[3], the bottom-left
					// pixel.
					data2[i * h + j] = data[(h - j - 1) * w + i];
				}
			}
			g.drawRGB(data2, 0, h, x, y, h, w, processAlpha); break;
		}
		case Sprite.TRANS_ROT270: {
			int[] data2 = new int[l];
			for (int i = 0; i < w; i ++) {
				for (int j = 0; j < h; j ++) {
					// Output row i is source column w - i - 1 read from top to bottom, the
					// counter-clockwise turn.
					data2[i * h + j] = data[j * w + w - i - 1];
				}
			}
			g.drawRGB(data2, 0, h, x, y, h, w, processAlpha); break;
		}
		case Sprite.TRANS_ROT180: {
			int[] data2 = new int[l];
			for (int i = 0; i < h; i ++) {
				for (int j = 0; j < w; j ++) {
					data2[i * w + j] = data[(h - i - 1) * w + w - j - 1];
				}
			}
			g.drawRGB(data2, 0, w, x, y, w, h, processAlpha); break;
		}
		default:
			g.drawRGB(data, 0, w, x, y, w, h, processAlpha);
		}
	}
}
