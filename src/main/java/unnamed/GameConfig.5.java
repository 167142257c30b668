package unnamed;

import com.fenroto.client.DoMidlet;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public final class GameConfig extends Canvas implements Runnable {
    public static Font font = FontCache.font;

    private byte screenState;      // 当前界面状态码
    private byte previousState;    // 上一个界面状态码（弹窗关闭后返回）
    private ScrollingText2 dialog;
    public ScriptEngine script;
    public String scriptName;      // 当前脚本文件名
    public byte mode;
    private byte saveSlotIndex;    // 存档列表光标
    private String[] saveSlotNames = {"\u81ea\u52a8\u5b58\u6863", "\u73a9\u5bb6\u5b58\u6863"};
    private byte[] saveSlotRoles = {-1, -1};  // -1 表示空存档
    public String[] saveSlotKeys = {"Auto", "player"};
    private byte cameraMode;       // 0=逼近目标 1=按固定步数移动
    private int cameraStepX;
    private int cameraStepY;
    private int cameraTargetX;
    private int cameraTargetY;
    private int viewX;
    private int viewY;
    private int cameraStep;
    private int cameraSteps;
    private int waitTicks;
    private int waitLimit;
    /**
     * These five arrays run in parallel, one entry per scripted sprite.
     */
    private Sprite[] movingSprites;
    private int[] moveDirections;
    private int[] moveSpeeds;
    private int[] moveDistances;
    private int[] moveProgress;
    private boolean followCamera;
    public GameMap map;
    public int cameraX;            // 镜头X坐标
    public int cameraY;            // 镜头Y坐标
    public static EnemyType[] enemyTypes;
    public static SkillType[] skillTypes;
    public static ItemType[] itemTypes;
    public static NpcType[] npcTypes;
    public static SceneType[] sceneTypes;
    private Vector clickableObjects = new Vector(20, 10);
    public Vector enemies = new Vector(20, 10);
    public Vector eventQueue = new Vector(10, 1);
    public int cursorX;
    public int lineHeight = font.getHeight();
    public int barWidth = 182;
    public int barProgress;
    private byte bannerState;      // 横幅状态: 0=取队列 1=展开 2=滚动
    private int bannerHeight;
    private int bannerScroll;
    private String bannerText;
    private Vector msgQueue = new Vector(10);
    private byte coverIndex;       // 封面菜单光标值
    private byte cursorCol;        // 通用光标列
    private byte blinkTimer;
    private boolean blinkReady;
    private boolean blinkActive;
    public static MidiPlayer musicPlayer;
    public static byte bgmIndex;
    /**
     * Index 0 means music is off. The other entries are passed to setVolume.
     */
    public static final byte[] bgmTable;
    private boolean soundOn;       // 音效开关
    private boolean vibrateOn;     // 震动开关
    public static ScrollingText2[] dialogChoices;
    public int frameCounter = 0;
    public Image background;
    private Image[] uiImages;  // [0]=底部面板
    public static int[] slotIndices;
    public long startTime;
    public long lastTime;
    public boolean timerRunning;
    public int targetX;
    public int targetY;
    public String lastKeyName;
    public static int smallGameCount;
    public static int[] expTable;
    public static int[] itemCounts;
    public static Sprite hero;
    public static int smallGameCooldown;
    public static int[] laneX;
    public static byte lane;
    public static byte[] keyBuffer;
    public static boolean smallGameLocked;
    public static int fallState;
    public ScrollingText2 activeDialog;
    public Effect effect;
    public int counter;
    private int mapId;
    public Player player;
    public boolean heroMoving;
    private boolean keyHeld;
    private boolean newGame;
    public boolean hideState;

    /**
     * A zero move counts as blocked. Bounds are strict, so touching a map edge fails. The point 18
     * pixels above the sprite's top must also lie inside the map.
     */
    private boolean canMoveOnMap(Sprite sprite, int dx, int dy) {
        if (dx == 0 && dy == 0) {
            return false;
        }
        int left = sprite.x + dx;
        int top = sprite.y + dy;
        int headTop = top - 18;
        if (left <= 0 || headTop <= 0 || left + sprite.width >= this.map.pixelWidth || top + sprite.height >= this.map.pixelHeight) {
            return false;
        }
        // Inactive sprites are only bounds-checked; map tiles are ignored for them.
        if (!sprite.active) {
            return true;
        }
        // The tile range includes the tile under left + width. With tileWidth 16, left 32 and
        // width 16, columns 2 and 3 are both tested.
        int firstCol = left / this.map.tileWidth;
        int firstRow = top / this.map.tileHeight;
        int lastCol = (left + sprite.width) / this.map.tileWidth;
        int lastRow = (top + sprite.height) / this.map.tileHeight;
        for (int col = firstCol; col <= lastCol; col++) {
            for (int row = firstRow; row <= lastRow; row++) {
                if (!this.map.isPassable(col, row)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * The check uses the sprite's own stepX and stepY.
     */
    private boolean canStep(Sprite sprite) {
        return this.isPathFree(sprite, sprite.stepX, sprite.stepY);
    }

    // 按单位类型决定与哪些其他单位发生碰撞
    private boolean isPathFree(Sprite mover, int dx, int dy) {
        if (!this.canMoveOnMap(mover, dx, dy)) {
            return false;
        }
        int left = mover.x + dx;
        int top = mover.y + dy;
        for (int index = 0; index < this.clickableObjects.size(); index++) {
            Sprite other = (Sprite) this.clickableObjects.elementAt(index);
            if (other != mover && !other.dead) {
                if (mover.unitType == 0) {
                    switch (other.unitType) {
                    case 3:
                    case 4:
                    case 7:
                    case 8:
                    case 9:
                    case 12:
                    case 13:
                    case 14:
                        break;
                    // Types 5 and 6 fall through to the overlap test only when their template is
                    // solid.
                    case 5:
                    case 6:
                        if (!((Monster) other).template.solid) {
                            break;
                        }
                    default:
                        if (DrawUtil.intersects(left, top, mover.width, mover.height, other.x, other.y, other.width, other.height)) {
                            return false;
                        }
                        break;
                    }
                } else if (mover.unitType == 5 || mover.unitType == 6) {
                    switch (other.unitType) {
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 8:
                    case 9:
                    case 12:
                    case 13:
                    case 14:
                        break;
                    // A monster passes through the player only when its sortId is 203 and its
                    // actionType is 5. Otherwise this case falls through to the overlap test.
                    case 0:
                        if (mover.sortId == 203 && mover.actionType == 5) {
                            break;
                        }
                    default:
                        if (DrawUtil.intersects(left, top, mover.width, mover.height, other.x, other.y, other.width, other.height)) {
                            return false;
                        }
                        break;
                    }
                } else if (mover.unitType == 7) {
                    switch (other.unitType) {
                    case 0:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                    case 12:
                    case 14:
                        break;
                    default:
                        // Type 7 tests with its animation hit box, offset from the moved position,
                        // rather than the full sprite box.
                        if (DrawUtil.intersects(left + mover.animation.hitBoxes.x, top + mover.animation.hitBoxes.y, mover.animation.hitBoxes.width, mover.animation.hitBoxes.height, other.x, other.y, other.width, other.height)) {
                            return false;
                        }
                        break;
                    }
                } else if (mover.unitType == 9) {
                    switch (other.unitType) {
                    case 1:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 10:
                    case 11:
                    case 12:
                    case 13:
                    case 14:
                        break;
                    default:
                        if (DrawUtil.intersects(left, top, mover.width, mover.height, other.x, other.y, other.width, other.height)) {
                            return false;
                        }
                        break;
                    }
                } else if (mover.damage > 0) {
                    switch (other.unitType) {
                    case 1:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 8:
                    case 10:
                    case 11:
                    case 12:
                    case 13:
                    case 14:
                        break;
                    default:
                        if (DrawUtil.intersects(left, top, mover.width, mover.height, other.x, other.y, other.width, other.height)) {
                            return false;
                        }
                        break;
                    }
                }
            }
        }
        return true;
    }

    // 位移超过单步上限时按朝向拆成若干小步逐步检测
    private boolean moveEntity(Sprite entity, int maxStepX, int maxStepY) {
        int steps;
        int totalX = entity.stepX;
        int totalY = entity.stepY;
        if (entity.unitType == 0) {
            if (totalX < 0) {
                totalX -= ((Player) entity).skillParam;
            } else if (totalX > 0) {
                totalX += ((Player) entity).skillParam;
            }
            if (totalY < 0) {
                totalY -= ((Player) entity).skillParam;
            } else if (totalY > 0) {
                totalY += ((Player) entity).skillParam;
            }
        }
        // Fast path: when both totals fit within one step, the whole move is made at once.
        if (Math.abs(totalX) <= Math.abs(maxStepX) && Math.abs(totalY) <= Math.abs(maxStepY)) {
            if (!this.canStep(entity)) {
                return false;
            }
            entity.move(totalX, totalY);
            if (entity.unitType == 0) {
                this.updateRegionName();
            }
            return true;
        }
        // A move larger than one step is split along the facing into whole steps plus a remainder,
        // and each part is checked on its own. For facing 3 with maxStepX 8 and totalX 20, that is
        // 2 steps of 8 and a rest of 4. For facing 2 with totalX -20, Java's % keeps the
        // dividend's sign, so it is 2 steps of -8 and a rest of -4.
        int unitX = 0;
        int unitY = 0;
        int restX = 0;
        int restY = 0;
        switch (entity.facing) {
            case 0:
                unitX = 0;
                unitY = -maxStepY;
                steps = totalY / unitY;
                restX = 0;
                restY = totalY % maxStepY;
                break;
            case 1:
                unitX = 0;
                unitY = maxStepY;
                steps = totalY / unitY;
                restX = 0;
                restY = totalY % maxStepY;
                break;
            case 2:
                unitX = -maxStepX;
                unitY = 0;
                steps = totalX / unitX;
                restX = totalX % maxStepX;
                restY = 0;
                break;
            case 3:
                unitX = maxStepX;
                unitY = 0;
                steps = totalX / unitX;
                restX = totalX % maxStepX;
                restY = 0;
                break;
            // In facings 11 to 22 the vertical axis leads and x moves half as far per step. With
            // maxStepY 8, each step is (±4, ±8). maxStepY must be at least 2 here, because
            // maxStepY >> 1 is used as a divisor.
            case 11:
                unitX = (-maxStepY) >> 1;
                unitY = -maxStepY;
                steps = totalY / unitY;
                restX = totalX % (maxStepY >> 1);
                restY = totalY % maxStepY;
                break;
            case 12:
                unitX = maxStepY >> 1;
                unitY = -maxStepY;
                steps = totalY / unitY;
                restX = totalX % (maxStepY >> 1);
                restY = totalY % maxStepY;
                break;
            case 21:
                unitX = (-maxStepY) >> 1;
                unitY = maxStepY;
                steps = totalY / unitY;
                restX = totalX % (maxStepY >> 1);
                restY = totalY % maxStepY;
                break;
            case 22:
                unitX = maxStepY >> 1;
                unitY = maxStepY;
                steps = totalY / unitY;
                restX = totalX % (maxStepY >> 1);
                restY = totalY % maxStepY;
                break;
            // In facings 31 to 42 the horizontal axis leads and y moves half of maxStepX per step.
            // maxStepX must be at least 2, because maxStepX >> 1 is a divisor.
            case 31:
                unitX = -maxStepX;
                unitY = (-maxStepX) >> 1;
                steps = totalX / unitX;
                restX = totalX % maxStepX;
                restY = totalY % (maxStepX >> 1);
                break;
            case 32:
                unitX = -maxStepX;
                unitY = maxStepX >> 1;
                steps = totalX / unitX;
                restX = totalX % maxStepX;
                restY = totalY % (maxStepX >> 1);
                break;
            case 41:
                unitX = maxStepX;
                unitY = (-maxStepX) >> 1;
                steps = totalX / unitX;
                restX = totalX % maxStepX;
                restY = totalY % (maxStepX >> 1);
                break;
            case 42:
                unitX = maxStepX;
                unitY = maxStepX >> 1;
                steps = totalX / unitX;
                restX = totalX % maxStepX;
                restY = totalY % (maxStepX >> 1);
                break;
            // An unknown facing gives zero steps and a zero remainder, so the method returns true
            // without moving the entity.
            default:
                steps = 0;
                break;
        }
        int step = 0;
        while (step < steps) {
            // A blocked sub-step returns false, but the steps already taken stay applied. The
            // entity can end part of the way along its path.
            if (!this.isPathFree(entity, unitX, unitY)) {
                return false;
            }
            entity.move(unitX, unitY);
            if (entity.unitType == 0) {
                this.updateRegionName();
            }
            step++;
        }
        // The remainder is checked and moved only if it is non-zero, and only after every whole
        // step has passed.
        if (restY != 0 || restX != 0) {
            if (!this.isPathFree(entity, restX, restY)) {
                return false;
            }
            entity.move(restX, restY);
            if (entity.unitType == 0) {
                this.updateRegionName();
            }
        }
        return true;
    }

    /**
     * State 0 takes one queued message per tick. State 1 grows the banner by 10 while it is under
     * 63 and then sets it to 73. From 0 that is 10, 20, ..., 70, then 73. State 2 scrolls 6 per
     * tick up to the text width plus 138, then drops the text so the next message can start.
     */
    private void updateBanner() {
        switch (bannerState) {
            case 0:
                if (msgQueue.size() > 0) {
                    showBanner((String) msgQueue.elementAt(0));
                    msgQueue.removeElementAt(0);
                    return;
                }
                break;
            case 1:
                if (bannerHeight < 63) {
                    bannerHeight += 10;
                    return;
                }
                bannerHeight = 73;
                bannerState = 2;
                return;
            case 2:
                bannerScroll += 6;
                if (bannerScroll > font.stringWidth(bannerText) + 146 - 8) {
                    bannerScroll = font.stringWidth(bannerText) + 146 - 8;
                    bannerState = 0;
                    bannerText = null;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Mode 0 steps each axis toward its target and clamps any overshoot. If a step is 0 on an axis
     * that has not yet matched, the pan never finishes. Mode 1 takes exactly cameraSteps steps and
     * reports finished one tick after the last one.
     */
    private void updateCameraPan() {
        boolean finished = false;
        if (cameraMode == 0) {
            if (cameraX < cameraTargetX) {
                cameraX += cameraStepX;
                if (cameraX > cameraTargetX) {
                    cameraX = cameraTargetX;
                }
            } else if (cameraX > cameraTargetX) {
                cameraX -= cameraStepX;
                if (cameraX < cameraTargetX) {
                    cameraX = cameraTargetX;
                }
            }
            if (cameraY < cameraTargetY) {
                cameraY += cameraStepY;
                if (cameraY > cameraTargetY) {
                    cameraY = cameraTargetY;
                }
            } else if (cameraY > cameraTargetY) {
                cameraY -= cameraStepY;
                if (cameraY < cameraTargetY) {
                    cameraY = cameraTargetY;
                }
            }
            if (cameraX == cameraTargetX && cameraY == cameraTargetY) {
                finished = true;
            }
        } else if (cameraMode == 1) {
            if (cameraStep < cameraSteps) {
                cameraStep++;
                cameraX += cameraStepX;
                cameraY += cameraStepY;
            } else {
                finished = true;
            }
        }
        map.setOrigin(cameraX, cameraY);
        updateScene();
        // Keys are cleared so that input held during the pan does not act in state 30.
        if (finished) {
            FontCache.clearKeys();
            screenState = 30;
            script.resume();
        }
    }

    /**
     * The wait ends on the tick where waitTicks first exceeds waitLimit. The script resumes only
     * in mode 2.
     */
    private void updateWait() {
        waitTicks++;
        updateScene();
        if (waitTicks > waitLimit) {
            screenState = 30;
            if (mode == 2) {
                script.resume();
            }
            FontCache.clearKeys();
        }
    }

    // 脚本驱动的多个单位移动，全部到位后回到游戏状态
    private void updateScriptedMoves() {
        updateScene();
        boolean allDone = true;
        for (int index = 0; index < movingSprites.length; index++) {
            if (movingSprites[index] != null) {
                // Progress snaps to the distance once less than one speed remains, and that snap
                // tick does not move the sprite. With distance 20 and speed 8, the sprite moves 8
                // twice (16 pixels), and progress reaches 20 on the third tick.
                if (moveSpeeds[index] != 0) {
                    if (moveProgress[index] < moveDistances[index] - moveSpeeds[index]) {
                        moveProgress[index] += moveSpeeds[index];
                    } else {
                        moveProgress[index] = moveDistances[index];
                    }
                    if (moveProgress[index] < moveDistances[index]) {
                        movingSprites[index].setAction((byte) 1);
                        switch (moveDirections[index]) {
                            case 0:
                                movingSprites[index].move(0, -moveSpeeds[index]);
                                break;
                            case 1:
                                movingSprites[index].move(0, moveSpeeds[index]);
                                break;
                            case 2:
                                movingSprites[index].move(-moveSpeeds[index], 0);
                                break;
                            case 3:
                                movingSprites[index].move(moveSpeeds[index], 0);
                                break;
                            default:
                                break;
                        }
                        if (movingSprites[index] == player) {
                            if (followCamera) {
                                centerCamera();
                            } else {
                                viewX = player.x - 120;
                                if (viewX < 0) {
                                    viewX = 0;
                                } else if (viewX > map.pixelWidth - 240) {
                                    viewX = map.pixelWidth - 240;
                                }
                                viewY = player.y - 160;
                                if (viewY < 0) {
                                    viewY = 0;
                                } else if (viewY > map.pixelHeight - 320) {
                                    viewY = map.pixelHeight - 320;
                                }
                            }
                        }
                        allDone = false;
                        continue;
                    }
                } else if (moveProgress[index] > 0) {
                    moveProgress[index]--;
                    movingSprites[index].updateAnimation();
                    movingSprites[index].setAction((byte) 1);
                    allDone = false;
                    continue;
                }
                movingSprites[index].setAction((byte) 0);
            }
        }
        // The arrays are dropped once everything has arrived, so the next scripted move must
        // supply new ones.
        if (allDone) {
            movingSprites = null;
            moveDirections = null;
            moveSpeeds = null;
            moveDistances = null;
            moveProgress = null;
            screenState = 30;
            if (mode == 2) {
                script.resume();
            }
            FontCache.clearKeys();
        }
    }

    /**
     * bgmIndex 0 means the player is already released, so only a running player is freed here. The
     * current state is kept so that state 19 can return to it.
     */
    public final void hideNotify() {
        if (bgmIndex != 0) {
            musicPlayer.release();
            musicPlayer = null;
        }
        this.previousState = this.screenState;
        this.screenState = (byte) 19;
    }

    /**
     * Music is not restarted while state 19 is still showing. That state restarts it itself on key
     * 10.
     */
    public final void showNotify() {
        if (musicPlayer == null && this.screenState != (byte) 19) {
            startMusic();
        }
    }

    /**
     * Key events are ignored while hideState is set.
     */
    public final void keyPressed(int keyCode) {
        if (this.hideState) {
            return;
        }
        FontCache.keyDown(keyCode);
        FontCache.markKeyDown();
    }

    public final void keyReleased(int keyCode) {
        if (this.hideState) {
            return;
        }
        FontCache.keyUp(keyCode);
        FontCache.markKeyUp();
    }

    // 触屏点击映射为按键
    public final void pointerPressed(int x, int y) {
        if (uiImages != null) {
            if (uiImages[0] == null) {
                return;
            }
            for (int button = 0; button < 6; button++) {
                if (rectsOverlap(x, y, 1, 1, 60 + button % 6 * 22, 320 - uiImages[0].getHeight(), 22, 22)) {
                    if (button == 0) {
                        FontCache.simulateKey(12);
                    }
                    if (button == 1) {
                        FontCache.simulateKey(14);
                    }
                    if (button == 2) {
                        FontCache.simulateKey(18);
                    }
                    if (button == 3) {
                        FontCache.simulateKey(20);
                    }
                    if (button == 4) {
                        FontCache.simulateKey(22);
                    }
                    if (button == 5) {
                        FontCache.simulateKey(21);
                    }
                }
            }
            // This area is mapped only while uiImages is set.
            if (x > 0 && x < 120 && y > 0 && y < 40) {
                FontCache.simulateKey(11);
            }
        }
        // A tap in the bottom-left corner returns early, so the bottom-right test is skipped.
        if (x > 0 && x < 50 && y > 270 && y < 320) {
            FontCache.simulateKey(9);
            return;
        }
        if (x > 190 && x < 240 && y > 270 && y < 320) {
            FontCache.simulateKey(10);
        }
    }

    public final void pointerReleased(int x, int y) {}

    /**
     * Edges count as overlapping, because only strict gaps return false.
     */
    private static boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        if ((y2 + h2 < y1) | (y2 > y1 + h1) | (x2 + w2 < x1) | (x2 > x1 + w1)) {
            return false;
        }
        return true;
    }

    /**
     * Any release stops the walking animation in states 30, 50, 80 and 81. Keys are then cleared,
     * which ends the held-key state.
     */
    private void handleKeyRelease() {
        if (FontCache.anyKeyReleased()) {
            if (screenState == 30) {
                if (heroMoving) {
                    heroMoving = false;
                    if (player.actionType == 1) {
                        player.setAction((byte) 0);
                    }
                }
            } else if ((screenState == 50 || screenState == 81 || screenState == 80) && player.actionType == 1) {
                player.setAction((byte) 0);
                heroMoving = false;
            }
            keyHeld = false;
            FontCache.clearKeys();
        }
    }

    private void handleKeyPress() {
        if (!FontCache.anyKeyPressed()) {
            return;
        }
        switch (screenState) {
            case 0:
                return;
            case 1:
            case 2:
                if (FontCache.isKeyPressed(10, true)) {
                    this.dialog = null;
                    this.screenState = this.previousState;
                    return;
                }
                break;
            case 3:
                // The cursor stays within rows 0 to 2 and does not wrap. The focus on the row
                // being left is reset first.
                if (FontCache.isUpPressed()) {
                    if (cursorCol > 0) {
                        dialogChoices[cursorCol].scrollY = 0;
                        cursorCol--;
                        return;
                    }
                    break;
                }
                if (FontCache.isDownPressed()) {
                    if (cursorCol < 2) {
                        dialogChoices[cursorCol].scrollY = 0;
                        cursorCol++;
                        return;
                    }
                    break;
                }
                if (FontCache.isKeyPressed(2, true)) {
                    switch (cursorCol) {
                        case 0:
                            // Lowering the index to 0 releases the player entirely. Any other
                            // index replays with the volume taken from bgmTable.
                            if (bgmIndex > 0) {
                                bgmIndex--;
                                if (bgmIndex == 0) {
                                    musicPlayer.release();
                                    musicPlayer = null;
                                    return;
                                }
                                musicPlayer.rewind();
                                musicPlayer.setVolume(bgmTable[bgmIndex]);
                                musicPlayer.play();
                                return;
                            }
                            return;
                        // Left and right both toggle this setting.
                        case 1:
                            soundOn = !soundOn;
                            return;
                        case 2:
                            vibrateOn = !vibrateOn;
                            break;
                        default:
                            break;
                    }
                    return;
                }
                if (FontCache.isKeyPressed(3, true)) {
                    switch (cursorCol) {
                        case 0:
                            // Raising from 0 to 1 must go through startMusic, because no player
                            // exists at index 0.
                            if (bgmIndex < bgmTable.length - 1) {
                                bgmIndex++;
                                if (bgmIndex == 1) {
                                    startMusic();
                                    return;
                                }
                                musicPlayer.rewind();
                                musicPlayer.setVolume(bgmTable[bgmIndex]);
                                musicPlayer.play();
                                return;
                            }
                            return;
                        case 1:
                            soundOn = !soundOn;
                            return;
                        case 2:
                            vibrateOn = !vibrateOn;
                            break;
                        default:
                            break;
                    }
                    return;
                }
                // Leaving the options screen saves the settings.
                if (FontCache.isKeyPressed(10, true)) {
                    screenState = previousState;
                    saveSettings();
                    return;
                }
                break;
            case 6:
                pollSoundPrompt();
                // Key 10 turns music off and saves. Fire or key 9 turns it on with index 2 if it
                // was off.
                if (FontCache.isKeyPressed(10, true)) {
                    bgmIndex = 0;
                    saveSettings();
                    screenState = 7;
                    return;
                }
                if (!FontCache.isFirePressed(true) && !FontCache.isKeyPressed(9, true)) {
                    break;
                }
                if (bgmIndex == 0) {
                    bgmIndex = 2;
                }
                saveSettings();
                screenState = 7;
                initSound();
                return;
            case 8:
                if (!FontCache.isKeyPressed(9, true) && !FontCache.isFirePressed(true)) {
                    if (FontCache.isKeyPressed(10, true)) {
                        screenState = 10;
                        return;
                    }
                    break;
                }
                DoMidlet.openUrl("http://games.example/wap/s.do?j=3channel");
                quitGame();
                return;
            case 9:
                if (!FontCache.isKeyPressed(9, true) && !FontCache.isFirePressed(true)) {
                    if (FontCache.isKeyPressed(10, true)) {
                        previousState = screenState;
                        screenState = 11;
                        return;
                    }
                    break;
                }
                screenState = previousState;
                return;
            case 10:
                // The cover menu ignores input until blinkReady is set. Left and right wrap
                // through items 0 to 6 and restart the blink.
                if (blinkReady) {
                    if (FontCache.isLeftPressed()) {
                        coverIndex--;
                        if (coverIndex < 0) {
                            coverIndex = 6;
                        }
                        blinkActive = true;
                        blinkTimer = 0;
                    } else if (FontCache.isRightPressed()) {
                        coverIndex++;
                        if (coverIndex > 6) {
                            coverIndex = 0;
                        }
                        blinkActive = true;
                        blinkTimer = 0;
                    }
                    if (FontCache.isFirePressed(true)) {
                        switch (coverIndex) {
                            // A new game resets state, enters stage 0, marks every entry of
                            // slotIndices as -1, and adds two stacks of itemTypes[8].
                            case 0:
                                newGame = true;
                                scriptName = "start.s";
                                resetGame();
                                enterStage(0);
                                for (int i = 0; i < slotIndices.length; i++) {
                                    slotIndices[i] = -1;
                                }
                                player.inventory.items.addElement(new ItemStack(itemTypes[8], 2));
                                screenState = 20;
                                return;
                            case 1:
                                newGame = false;
                                loadSaveList("yitian_recordTitle");
                                previousState = 10;
                                screenState = 13;
                                return;
                            case 2:
                                dialog = new ScrollingText2(helpText, 200, 280, font.getHeight() / 10, font.getHeight(), font);
                                previousState = screenState;
                                screenState = 1;
                                return;
                            case 3:
                                cursorCol = 0;
                                previousState = screenState;
                                screenState = 8;
                                return;
                            case 4:
                                cursorCol = 0;
                                previousState = screenState;
                                screenState = 3;
                                return;
                            case 5:
                                dialog = new ScrollingText2(aboutText, 200, 280, font.getHeight() / 10, font.getHeight(), font);
                                previousState = screenState;
                                screenState = 2;
                                return;
                            case 6:
                                previousState = screenState;
                                screenState = 9;
                                break;
                            default:
                                break;
                        }
                        return;
                    }
                }
                break;
            case 11:
                if (!FontCache.isKeyPressed(9, true) && !FontCache.isFirePressed(true)) {
                    if (FontCache.isKeyPressed(10, true)) {
                        quitGame();
                        return;
                    }
                    break;
                }
                DoMidlet.openUrl("http://games.example/wap/s.do?j=3channel");
                quitGame();
                return;
            case 12:
                if (FontCache.isKeyPressed(10, true)) {
                    screenState = 21;
                    beginPlay();
                    newGame = false;
                    return;
                }
                break;
            case 13:
                if (FontCache.isUpPressed()) {
                    // The slot cursor wraps at both ends of saveSlotNames.
                    saveSlotIndex--;
                    if (saveSlotIndex < 0) {
                        saveSlotIndex = (byte) (saveSlotNames.length - 1);
                        return;
                    }
                    break;
                }
                if (FontCache.isDownPressed()) {
                    saveSlotIndex++;
                    if (saveSlotIndex >= saveSlotNames.length) {
                        saveSlotIndex = 0;
                        return;
                    }
                    break;
                }
                if (!FontCache.isKeyPressed(9, true) && !FontCache.isFirePressed(true)) {
                    if (FontCache.isKeyPressed(10, true)) {
                        screenState = previousState;
                        return;
                    }
                    break;
                }
                // Only a slot whose role is not -1 can be loaded. The record key is "yitian"
                // followed by the slot key.
                if (saveSlotRoles[saveSlotIndex] != -1) {
                    resetGame();
                    loadGame(new StringBuffer("yitian").append(saveSlotKeys[saveSlotIndex]).toString());
                    mapId = ScriptEngine.getVar("MAP").value;
                    // A MAP value of 0 restarts start.s with the slot's role. Any other value runs
                    // the script named after the map id.
                    if (mapId == 0) {
                        scriptName = "start.s";
                        ScriptEngine.setVar("roleType", new ScriptValue(saveSlotRoles[saveSlotIndex]));
                        return;
                    }
                    scriptName = new StringBuffer(String.valueOf(mapId)).append(".s").toString();
                    return;
                }
                break;
            case 18:
                if (!FontCache.isKeyPressed(9, true) && !FontCache.isFirePressed(true)) {
                    if (FontCache.isKeyPressed(10, true)) {
                        screenState = 81;
                        return;
                    }
                    break;
                }
                clearScene();
                returnToTitle();
                return;
            // Key 10 leaves the paused state and restarts music.
            case 19:
                if (FontCache.isKeyPressed(10, true)) {
                    screenState = previousState;
                    startMusic();
                    return;
                }
                break;
            case 22:
                handleState22Input();
                return;
            case 25:
                handleState25Input();
                return;
            case 30:
                // 小游戏: 左/右/确认 选择三条通道之一
                if (ScriptEngine.getVar("SMALL").value == 1) {
                    if (FontCache.isLeftPressed()) {
                        if (smallGameCooldown == 0 && smallGameCount < 17 && !smallGameLocked) {
                            if (smallGameCooldown <= 0) {
                                smallGameCooldown = 2;
                            }
                            smallGameCount++;
                            lane = 0;
                            player.x = laneX[0];
                            return;
                        }
                        break;
                    }
                    if (FontCache.isRightPressed() && !smallGameLocked) {
                        if (smallGameCooldown == 0 && smallGameCount < 17) {
                            if (smallGameCooldown <= 0) {
                                smallGameCooldown = 2;
                            }
                            smallGameCount++;
                            lane = 2;
                            player.x = laneX[2];
                            return;
                        }
                        break;
                    }
                    if (FontCache.isFirePressed(true) && !smallGameLocked && smallGameCooldown == 0 && smallGameCount < 17) {
                        if (smallGameCooldown <= 0) {
                            smallGameCooldown = 2;
                        }
                        smallGameCount++;
                        lane = 1;
                        player.x = laneX[1];
                        return;
                    }
                    break;
                }
                handlePlayInput();
                return;
            case 50:
                handleState50Input();
                return;
            case 51:
                handleState51Input();
                return;
            case 70:
                handleState70Input();
                return;
            case 80:
                handleState80Input();
                return;
            case 81:
                handleState81Input();
                return;
            case 125:
                handleState125Input();
                return;
            case 126:
                handleState126Input();
                break;
            default:
                break;
        }
    }
}
