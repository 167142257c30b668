/*
 * Actor places an animated sprite on the map from a GameMap definition and a spawn point, then
 * steps its animation, movement and status icon once per update. The animation is chosen as
 * actions[actionType*4 + facing]. advanceFrame moves the frame counter, and the next update's
 * onFrameEnd either loads that frame or resets the action. Units of kind 8 run a timed
 * rise-and-fall arc, then home in on a Hero target and hand it the reward. paint draws the sprite
 * relative to the camera.
 */
package unnamed;

import com.fenroto.client.DoMidlet;

import javax.microedition.lcdui.Graphics;

// Actor - 地图上的角色
public final class Actor extends Sprite {

    // timer/speed/vSpeed：用于 unitType==8 的特殊单位
    public int timer;                       // 计时
    public int questMark = -1;

    public GameMap def;
    public byte homeFacing;

    private byte speed;
    private byte vSpeed;
    /**
     * maxVSpeed keeps the starting vSpeed, so the falling half of the arc speeds back up to the
     * same step it began with.
     */
    private byte maxVSpeed;
    public boolean facingLeft;
    /**
     * turnedBack switches the arc from rising to falling, and finished stops the arc from moving
     * at all.
     */
    public boolean turnedBack;
    public boolean finished;
    private Hero target;
    private Object reward;

    public Actor(int id, GameMap def, int x, int y) {
        this.active = true;
        this.id = id;

        // bindDef has to run first, because loadImages reads the image and mask names through
        // this.def.
        bindDef(def, x, y);
        loadImages(this.def.animName, this.def.imageNames, this.def.maskNames);
        // Action 0 is set here so that currentAction is not null when resetAction reads its size.
        this.currentAction = this.actionSet.actions[0];
        this.width = this.actionSet.width;
        this.height = this.actionSet.height;

        resetAction();
    }

    // 带速度/目标/触发参数的构造
    public Actor(int id, GameMap def, int x, int y, byte speed, byte vSpeed, int timer, Hero target, Object reward) {
        this(id, def, x, y);
        this.timer = timer;
        this.target = target;
        this.reward = reward;
        this.speed = speed;
        this.vSpeed = vSpeed;
        this.maxVSpeed = vSpeed;
        loadFrame();
    }

    private void bindDef(GameMap def, int x, int y) {
        this.def = def;
        this.kind = this.def.category;
        this.sortId = this.def.id;
        this.x = x;
        this.y = y;
        this.spawnX = x;
        this.spawnY = y;
    }

    public final void releaseSprites() {
        // Once actionSet is null, paint returns without drawing.
        this.actionSet.images = null;
        this.actionSet = null;
    }

    // 动画复位：需要刷新则触发画面刷新
    public final void resetAction() {
        if (this.needsRefresh) {
            this.needsRefresh = false;
            // The script engine is resumed only when the canvas is in mode 2.
            if (com.fenroto.client.DoMidlet.instance.canvas.mode == 2) {
                com.fenroto.client.DoMidlet.instance.canvas.scriptEngine.resume();
            }
        }
        if (!this.looping) {
            this.frameIndex = 0;
            this.actionType = 0;
            this.moveState = 0;
            loadFrame();
            return;
        }
        // A looping action stays on its last frame instead of restarting, so frameIndex is
        // currentAction.size - 1 after this.
        this.frameIndex = this.currentAction.size - 1;
    }

    public final void move() {
        this.x += this.stepX;
        this.y += this.stepY;
    }

    public final void shift(int dx, int dy) {
        this.x += dx;
        this.y += dy;
    }

    public final void setDirection(byte dir) {
        this.facing = dir;
    }
 private void loadFrame() {

    try {
        // Each action type has four facings, so actionType 1 with facing 3 selects actions[7].
        this.currentAction = this.actionSet.actions[(this.actionType << 2) + this.facing];
        this.animation = this.actionSet.frames[this.currentAction.frameIds[this.frameIndex]];
        this.stepX = this.currentAction.dx[this.frameIndex];
        this.stepY = this.currentAction.dy[this.frameIndex];
    } catch (Exception e) {
        // 调试输出
        System.out.println("ID=" + this.id);
        System.out.println("sortID=" + this.sortId);
        System.out.println("actID=" + this.actionType);
        System.out.println("curDir=" + this.facing);
        System.out.println("curFrameIndex=" + this.frameIndex);
        System.out.println("frameNum=" + this.currentAction.size);

        e.printStackTrace();
    }
}


    private void onFrameEnd() {
        // Types 0 and 1 are already wrapped to 0 by advanceFrame, so only other action types reach
        // size here and get reset.
        if (this.frameIndex >= this.currentAction.size) {
            resetAction();
            return;
        }
        loadFrame();
    }

    public final void advanceFrame() {
        this.frameIndex++;
        this.frameEnded = false;
        if (this.frameIndex >= this.currentAction.size) {
            this.frameEnded = true;
            if (this.actionType == 0 || this.actionType == 1) {
                this.frameIndex = 0;
                // When a kind 4 unit facing 2 ends a looping cycle, it is marked dead and turned
                // to facing 1.
                if (this.kind == 4 && this.facing == 2) {
                    this.facing = 1;
                    this.dead = true;
                }
            }
        }
    }

    // 行为更新
  public final void update() {
    if (this.dead) return;

    // 状态数字计时：到期后置为 -1（不显示）
    if (this.statusIcon >= 0) {
        // For example, with statusTimer 10 and statusDecay 4 the timer goes 10, 6, 2, and on the
        // third update 2 is below 4, so the icon is cleared.
        if (this.statusTimer >= GameConfig.statusDecay) {
            this.statusTimer -= GameConfig.statusDecay; // 扣减时间
        } else {
            this.statusTimer = 0;                       // 到期
            this.statusIcon = -1;                       // 到期视为“不显示”
        }
    }

    onFrameEnd();

    // unitType==8：计时较大时先散开移动，之后追向目标
    if (this.kind == 8) {
        // timer drops by one each update: at 260 or above the unit runs the arc, below 260 it
        // homes in, and at 0 or less it is marked escaped.
        if (this.timer > 0) {
            if (this.timer < 260) {
                int dx = 0, dy = 0;
                // Each axis moves speed pixels until it lies inside a band around the target's
                // box. With speed 3, target.x 100 and width 20, x moves right while x <= 97, moves
                // left while x > 123, and otherwise counts as arrived.
                if (this.x <= this.target.x - this.speed) {
                    this.x += this.speed;
                } else if (this.x > this.target.x + this.target.width + this.speed) {
                    this.x -= this.speed;
                } else {
                    dx = 1;
                }
                if (this.y <= this.target.y - this.speed) {
                    this.y += this.speed;
                } else if (this.y > this.target.y + this.target.height + this.speed) {
                    this.y -= this.speed;
                } else {
                    dy = 1;
                }
                // Only when both axes have arrived is the unit marked escaped and the reward
                // passed to the target.
                if (dx != 0 && dy != 0) {
                    this.escaped = true;
                    this.target.obtainReward(this.reward);
                }
            } else if (!this.finished) {
                if (!this.turnedBack) {
                    // Trace with vSpeed 7: rising lifts y by 7, 5, 3, then vSpeed 1 sets
                    // turnedBack. Falling then drops y by 3, 5, 7, and once vSpeed reaches 7 the
                    // arc is finished.
                    if (this.vSpeed > 1) {
                        if (this.y >= this.vSpeed)
                            this.y -= this.vSpeed;
                        this.vSpeed -= 2;
                    } else {
                        this.turnedBack = true;
                    }
                } else if (this.vSpeed <= this.maxVSpeed - 2) {
                    this.vSpeed += 2;
                    if (this.y <= com.fenroto.client.DoMidlet.instance.canvas.map.pixelHeight - this.vSpeed) {
                        this.y += this.vSpeed;
                    }
                } else {
                    this.finished = true;
                }

                // The arc also drifts 2 pixels per tick sideways, kept inside the map's pixel
                // width.
                if (this.facingLeft) {
                    if (this.x > 1) this.x -= 2;
                } else {
                    if (this.x < com.fenroto.client.DoMidlet.instance.canvas.map.pixelWidth - 1)
                        this.x += 2;
                }
            }
            this.timer--;
        } else {
            this.escaped = true;
        }
    }
}


    // 动作切换
    public final void setActionType(byte actionId) {
        // Asking for the action already playing returns at once, so its animation does not restart
        // from frame 0.
        if (this.actionType == actionId) return;
        this.actionType = actionId;
        this.frameIndex = 0;
        loadFrame();
    }

    // 绘制角色：主体动画 + 状态数字
 public final void paint(javax.microedition.lcdui.Graphics g,
                       int cameraX, int cameraY,
                       int offsetX, int offsetY) {

    if (this.dead) return;
    if (this.actionSet == null) return;

    // These turn map coordinates into screen coordinates, with the offset added after the camera
    // is subtracted.
    int sx = this.x - cameraX + offsetX;
    int sy = this.y - cameraY + offsetY;

    // 绘制主体动画
    this.actionSet.drawAnimation(g, this.animation, sx, sy);

    // 用数字图集绘制状态数字
   if (this.statusIcon > 0) {
     int px = sx;
// The icon sits two icon-heights above the top edge of the current frame's bounds.
int py = sy + this.animation.bounds.y - (GameConfig.statusIconAnim.height << 1);
GameConfig.statusIconAnim
    .drawFrame(g, this.statusIcon, DrawUtil.frameCount, px, py);


   }
}


    // 命中检测：animation.bounds + (x,y)
    public final boolean overlapsRect(int hx, int hy, int hw, int hh) {
        // The hit box is the current frame's bounds moved to the actor's position, so it changes
        // from frame to frame.
        return DrawUtil.intersects(this.x + this.animation.bounds.x,
                                   this.y + this.animation.bounds.y,
                                   this.animation.bounds.width,
                                   this.animation.bounds.height,
                                   hx, hy, hw, hh);
    }

    /** 根据位置朝向最近方向 */
  public final void faceToward(int tx, int ty) {
   			int actorCentreX = x + (width >> 1);
			int actorCentreY = y + (height >> 1);
			// Facing 2 means the target is mostly to the left and facing 3 mostly to the right.
			// Otherwise the actor faces 1 when the target is below and 0 when it is level or
			// above, and ties between the two distances go vertical. For example, centre (50,50)
			// and target (10,60) give a horizontal distance of 40 against 10, so the facing is 2.
			if (actorCentreX > tx) {

				if (Math.abs(tx - actorCentreX) > Math.abs(ty - actorCentreY)) {
					setDirection((byte) 2);
				} else if (ty - actorCentreY > 0) {
					setDirection((byte) 1);
				} else {
					setDirection((byte) 0);
				}

			} else {

				if (Math.abs(tx - actorCentreX) > Math.abs(ty - actorCentreY)) {
					setDirection((byte) 3);
				} else if (ty - actorCentreY > 0) {
					setDirection((byte) 1);
				} else {
					setDirection((byte) 0);
				}

			}


  	}
}
