package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * An animation set read from an /action/*.n file. Frames are made of parts, each a region of one
 * of the images; actions are sequences of frames, four per action type (one per facing).
 * <p>
 * The .n file, big-endian as DataInputStream reads it:
 * <pre>
 * short width, height
 * short clipCount;   clipCount x {short x, y, w, h}          regions of the images
 * short frameCount;  frameCount x {
 *     short partCount; partCount x {byte image, short clip, byte transform, short x, short y}
 *     3 x {short x, y, w, h}                                  hit box, attack box, bounds
 * }
 * short actionCount; actionCount x {
 *     short size; size x {short frame, short dx, short dy, boolean attack, boolean hittable}
 * }
 * </pre>
 */
public final class AnimSet {
    /** Read at draw time: owners swap images after loading. */
    public Image[] images;
    public Grid[] actions;
    public AnimationData[] frames;
    public int width, height;
    /** The number of actions. */
    public int actionCount;
    private short[][] clips;

    public static AnimSet load(String path, Image[] images) {
        try {
            // "".getClass() is String, in java.lang, so a path without a leading "/" would resolve
            // under java/lang. Paths must start with "/".
            DataInputStream in = new DataInputStream("".getClass().getResourceAsStream(path));
            AnimSet set = new AnimSet();
            set.images = images;
            set.width = in.readShort();
            set.height = in.readShort();
            // Each clip is {x, y, w, h} in its image. A part's clip number indexes this array.
            set.clips = new short[in.readShort()][4];
            for (int i = 0; i < set.clips.length; i++) {
                readBox(in, set.clips[i]);
            }
            set.frames = new AnimationData[in.readShort()];
            for (int i = 0; i < set.frames.length; i++) {
                // Only the first partCount slots of each part array are filled.
                AnimationData frame = set.frames[i] = new AnimationData(in.readShort());
                for (int j = 0; j < frame.partCount; j++) {
                    frame.partImages[j] = in.readByte();
                    frame.partClips[j] = in.readShort();
                    frame.partTransforms[j] = in.readByte();
                    frame.partX[j] = in.readShort();
                    frame.partY[j] = in.readShort();
                }
                readRect(in, frame.hitBox);
                readRect(in, frame.attackBox);
                readRect(in, frame.bounds);
            }
            set.actions = new Grid[in.readShort()];
            for (int i = 0; i < set.actions.length; i++) {
                Grid grid = set.actions[i] = new Grid(in.readShort());
                for (int j = 0; j < grid.size; j++) {
                    grid.frameIds[j] = in.readShort();
                    grid.dx[j] = in.readShort();
                    grid.dy[j] = in.readShort();
                    grid.attacking[j] = in.readBoolean();
                    grid.hittable[j] = in.readBoolean();
                }
            }
            // Kept equal to actions.length.
            set.actionCount = set.actions.length;
            in.close();
            return set;
        } catch (Exception e) {
            System.out.println("loadAnimSet Error :" + path);
            e.printStackTrace();
            return null;
        }
    }

    private static void readBox(DataInputStream in, short[] box) throws java.io.IOException {
        for (int i = 0; i < 4; i++) {
            box[i] = in.readShort();
        }
    }

    private static void readRect(DataInputStream in, Rect r) throws java.io.IOException {
        r.x = in.readShort();
        r.y = in.readShort();
        r.width = in.readShort();
        r.height = in.readShort();
    }

    public void drawAnimation(Graphics g, AnimationData frame, int x, int y) {
        drawParts(g, frame, x, y, false);
    }

    /** Draws frame number frame of the action; the number wraps around the action's length. */
    public void drawFrame(Graphics g, int action, int frame, int x, int y) {
        drawActionFlipped(g, action, frame, x, y, false);
    }

    /** Draws the action on the global clock, DrawUtil.ticks. */
    public void draw(Graphics g, int action, int x, int y) {
        drawFrame(g, action, DrawUtil.ticks, x, y);
    }

    /** With mirror set the frame is drawn flipped left to right about x. */
    public void drawActionFlipped(Graphics g, int action, int frame, int x, int y, boolean mirror) {
        Grid grid = actions[action];
        // A negative frame number also wraps: with size 4, frame -5 gives -1 % 4 = -1, then 1. An
        // action of size 0 throws ArithmeticException.
        int i = Math.abs(frame % grid.size);
        // Mirroring negates only the horizontal step; dy stays as it is.
        int dx = mirror ? -grid.dx[i] : grid.dx[i];
        drawParts(g, frames[grid.frameIds[i]], x + dx, y + grid.dy[i], mirror);
    }

    private void drawParts(Graphics g, AnimationData frame, int x, int y, boolean mirror) {
        for (int i = 0; i < frame.partCount; i++) {
            Image image = images[frame.partImages[i]];
            // A part whose image slot is null is skipped, and the other parts are still drawn.
            if (image == null) {
                continue;
            }
            short[] clip = clips[frame.partClips[i]];
            int transform = frame.partTransforms[i];
            int px = x + frame.partX[i];
            if (mirror) {
                // the drawn width is the clip height once a transform swaps the axes
                int drawnWidth = transform < Sprite.TRANS_MIRROR_ROT270 ? clip[2] : clip[3];
                // Reflects the part's left edge about x. With x 100, partX 10 and width 20 it
                // spans 70..90, the mirror of 110..130.
                px = x - frame.partX[i] - drawnWidth;
                // For Sprite transforms 0-3, xor 2 pairs NONE with MIRROR and MIRROR_ROT180 with
                // ROT180. For 4-7, xor 1 pairs 4 with 5 and 6 with 7.
                transform = transform < Sprite.TRANS_MIRROR_ROT270 ? transform ^ 2 : transform ^ 1;
            }
            DrawUtil.drawRotatedRegion(g, image, clip[0], clip[1], clip[2], clip[3], transform, px, y + frame.partY[i]);
        }
    }
}
