/*
 * A companion unit whose stats, images and attack delay come from the per-level template at index
 * level - 1, growing through grow until level 3. update runs once per tick: it counts the attack
 * cooldown, regenerates hp, ages status and hit timers, then calls onFrameEnd to load the current
 * frame or fall back to idle. At frame 3 of action 4 it spawns an attack effect aimed at
 * attackTarget. chooseDirection turns it toward a point, and save and load write and read the same
 * fields in matching order.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class Companion extends Unit {
	public ItemTemplate levelTemplate;

	/** The enemy it attacks. */
	public Unit attackTarget;

	/** Attack added by a fed item's buff. */
	public int bonus;

	/**
	 * Level must be at least 1, since the template is looked up at level - 1; images are loaded
	 * before the action is reset and stats are computed.
	 */
	public Companion(int level) {
		kind = 9; // 随从编码

		this.level = (short) level;
		this.levelTemplate = GameConfig.levelTemplates[this.level - 1];
		this.sortId = this.levelTemplate.id;

		loadImages(levelTemplate.name, levelTemplate.imageNames, levelTemplate.maskNames);

		resetAction();

		recalcStats();

		updateNextLevelExp();
	}

	public final void recalcStats() {
		// 计算数值
		maxHp = levelTemplate.maxHp;
		// hp is refilled to the new maximum on each recalculation, so a level-up also fully heals.
		hp = maxHp;
		attackPower = levelTemplate.attackPower;
		defense = levelTemplate.defense;
		parryRate = levelTemplate.parryRate;

		critChance = levelTemplate.critChance;
		burnChance = levelTemplate.burnChance;

		burnDuration = levelTemplate.burnDuration;
		burnAmount = levelTemplate.burnAmount;

		freezeChance = levelTemplate.freezeChance;
		poisonChance = levelTemplate.poisonChance;

		poisonDuration = levelTemplate.poisonDuration;
		poisonAmount = levelTemplate.poisonAmount;
		freezeDuration = levelTemplate.freezeDuration;
	}

	/**
	 * nextLevelExp holds the experience needed for the next level; level 3 and above get 0 because they
	 * no longer grow.
	 */
	private void updateNextLevelExp() {
		switch (level) {
		case 1:
			this.nextLevelExp = 80;
			break;
		case 2:
			this.nextLevelExp = 180;
			break;
		default:
			this.nextLevelExp = 0;
			break;
		}
	}

	/**
	 * Surplus carries over: with exp 70 and limit 80, a gain of 30 reaches level 2 with 20 left.
	 * At level 3 the surplus is dropped.
	 */
	public final void grow(int gain) {
		if (this.level < 3) {
			// 升级经验
			this.exp += gain;
			// Only one level is gained per call: at level 1 with exp 0, a gain of 300 gives level
			// 2 with exp 220, above the new limit of 180, and the next level comes on a later
			// call.
			if (this.exp >= this.nextLevelExp) {
				level++;
				if (level < 3) {
					this.exp -= this.nextLevelExp;
				} else {
					this.exp = 0;
				}

				updateNextLevelExp();

				// actionSet is dropped and then rebuilt by loadImages from the new level's image
				// lists, followed by the new level's stats.
				setActionType((byte) 5);
				actionSet = null;
				this.levelTemplate = GameConfig.levelTemplates[level - 1];
				loadImages(this.levelTemplate.name, this.levelTemplate.imageNames,
						this.levelTemplate.maskNames);// 重新加载图片
				recalcStats();
			}
		}

	}

	public final void update() {
		// 计数达到模板上限时设置标记
		if (moveState == 0) {
			// The cooldown only counts while moveState is 0; this method sets attackReady but
			// never clears it.
			if (attackCooldown < this.levelTemplate.attackDelay) {
				attackCooldown++;
			} else {
				this.attackReady = true;
			}
		}
		// Heals 5 hp on every 81st call: the counter climbs from 0 to 80, and the next call resets
		// it and heals.
		if (regenCounter < 80) {
			regenCounter++;
		} else {
			// 恢复hp
			regenCounter = 0;
			changeHp(5);
		}

		// 更新状态效果计时器
		if (statusIcon >= 0) {
			// Each tick takes statusDecay off the timer; with timer 10 and decay 4 it goes 6, then
			// 2, then clears to 0 and removes the icon.
			if (statusTimer >= GameConfig.statusDecay) {
				this.statusTimer -= GameConfig.statusDecay;
			} else {
				this.statusTimer = 0;
				this.statusIcon = -1;// 图标清空
			}
		}
		// effectFrame runs from 0 up to effectDuration - 1; reaching the duration stops the
		// effect.
		if (this.effectDuration > 0) {
			this.effectFrame++;
			if (this.effectFrame >= this.effectDuration) {
				this.effectDuration = 0;
				this.effectFrame = 0;
			}
		}
		for (int i = 0; i < damageTimers.length; i++) {
			if (damageTimers[i] > 0) {
				damageTimers[i]--;
			}
		}
		if (recoilTimer > 0) {
			--recoilTimer;

		}
		for (int i = 0; i < 3; i++) {
			if (stunTimers[i] > 0) {
				--stunTimers[i];
			}
		}

		// Runs before the attack check, so frameIndex and currentAction are already settled for
		// this tick.
		onFrameEnd();

		// 生成攻击判定轮框
		if (actionType == 4) {
			// 如果是攻击动作中
			if (frameIndex == 3) {
				// Facings 0, 1, 2 and 3 read attackOffsets rows 0, 6, 9 and 3; each row gives an x
				// offset, a y offset and a third value passed as a byte.
				switch (facing) {
				case 0:
					spawnEffectAt(this, actionSet, 20, x
							+ this.attackOffsets[0][0], y
							+ this.attackOffsets[0][1],
							(byte) this.attackOffsets[0][2], (byte) 10, (byte) 1,
							(byte) 1, this.attackTarget, false);
					break;
				case 1:
					spawnEffectAt(this, actionSet, 20, x
							+ this.attackOffsets[6][0], y
							+ this.attackOffsets[6][1],
							(byte) this.attackOffsets[6][2], (byte) 10, (byte) 1,
							(byte) 1, this.attackTarget, false);
					break;
				case 2:
					spawnEffectAt(this, actionSet, 20, x
							+ this.attackOffsets[9][0], y
							+ this.attackOffsets[9][1],
							(byte) this.attackOffsets[9][2], (byte) 10, (byte) 1,
							(byte) 1, this.attackTarget, false);
					break;
				case 3:
					spawnEffectAt(this, actionSet, 20, x
							+ this.attackOffsets[3][0], y
							+ this.attackOffsets[3][1],
							(byte) this.attackOffsets[3][2], (byte) 10, (byte) 1,
							(byte) 1, this.attackTarget, false);
					break;
				}
			}
		}
	}

	public final void loadFrameData() {
		try {
			// Action types below 5 have four entries, one per facing, so type 1 with facing 2
			// reads index 6; types 5 and up use only their first slot.
			if (actionType < 5) {
				currentAction = this.actionSet.actions[(actionType << 2)
						+ facing];
			} else {
				currentAction = this.actionSet.actions[(actionType << 2)];
			}

			animation = this.actionSet.frames[currentAction.frameIds[frameIndex]];

			stepX = currentAction.dx[frameIndex];
			stepY = currentAction.dy[frameIndex];

			attackActive = currentAction.attacking[frameIndex];
			canBeHit = currentAction.hittable[frameIndex];

		} catch (Exception e) {
			System.out.println("ID=" + this.id);
			System.out.println("sortID=" + this.sortId);
			System.out.println("actID=" + this.actionType);
			System.out.println("curDir=" + this.facing);
			System.out.println("curFrameIndex=" + this.frameIndex);
			System.out.println("frameNum=" + currentAction.size);

			e.printStackTrace();
		}
	}

	public final void onFrameEnd() {
		// Once frameIndex has run past the action's last frame, the companion returns to its idle
		// action.
		if (this.frameIndex >= this.currentAction.size) {
			// 如果动作完毕了，就自动切换回正常待机
			resetAction();
		} else {

			loadFrameData();
		}
	}

	public final void advanceFrame() {
		this.frameIndex++;
		// Only run (1) and idle (0) loop back to frame 0; other actions stay past the end until
		// onFrameEnd resets them.
		if (frameIndex >= this.currentAction.size) {
			// 动作播放完毕，如果是跑或者待机，就返回第一帧
			if (this.actionType == 0
					|| this.actionType == 1) {
				frameIndex = 0;
			}
		}

	}

	public final void paint(Graphics g, int viewX, int viewY, int screenX, int screenY) {
		if (dead) {
			// 不绘画
			return;
		}
		int px = x - viewX + screenX;
		int py = y - viewY + screenY;
		this.actionSet.drawAnimation(g, animation, px, py);

		if (this.effectDuration > 0) {
			// 在角色身上绘画特效
			int ex = px;
			// The hit effect is drawn a third of the way down the frame bounds.
			int off = animation.bounds.y + (animation.bounds.height / 3);
			int ey = py + off;
			if (this.critical) {
				GameConfig.attackAnim.drawFrame(g, 1, this.effectFrame,ex, ey);
			} else {
				GameConfig.attackAnim.drawFrame(g, 0, this.effectFrame,ex, ey);
			}
		}
		if (statusIcon >= 0) {
			// 在特殊状态的时候，绘画头上图标
			int dx = px;
			// The status icon sits two icon heights above the top of the frame bounds.
			int dy = py + animation.bounds.y
					- (GameConfig.statusIconAnim.height << 1);
			
			GameConfig.statusIconAnim.drawFrame(g, this.statusIcon, DrawUtil.frameCount, dx, dy);
		}
	}

	public final void chooseDirection(int px, int py) {
		// 用途只是找到并选择好正确的方向
		int cx = this.x + (width >> 1);
		int cy = this.y + (height >> 1);
		// Only a result of 0 tries the horizontal axis first; any other value goes vertical-first.
		int orientation = DrawUtil.randomRange(0, 2);
		if (orientation == 0) {
			// 左右优先的寻路
			if (Math.abs(px - cx) - this.levelTemplate.attackRange >= Math
					.abs(this.stepX)) {
				// 目标在自己右侧
				if (px >= cx) {
					setDirection((byte) 3);
					setActionType((byte) 1);

					return;
				} else {
					setDirection((byte) 2);
					setActionType((byte) 1);

					return;
				}
			} else {
				// 目标和自己在同一横坐标区间内
				if (Math.abs(py - cy) - this.levelTemplate.attackRange >= Math
						.abs(this.stepY)) {
					// 目标在自己的下方
					if (py >= cy) {
						setDirection((byte) 1);
						setActionType((byte) 1);
						return;
					} else {
						// 目标在自己的上方
						setDirection((byte) 0);
						setActionType((byte) 1);
						return;
					}
				} else {
					// 原地待机
					setActionType((byte) 0);
					return;
				}
			}
		}
		// 上下优先的寻路
		if (Math.abs(py - cy) - this.levelTemplate.attackRange >= Math.abs(stepY)) {
			// 目标在自己的下方
			if (py >= cy) {
				setDirection((byte) 1);
				setActionType((byte) 1);
				return;
			} else {
				// 目标在自己的上方
				setDirection((byte) 0);
				setActionType((byte) 1);
				return;
			}
		} else {
			// 目标和自己在同一纵坐标区间内
			if (Math.abs(px - cx) - this.levelTemplate.attackRange >= Math
					.abs(this.stepX)) {
				// 目标在自己右侧
				if (px >= cx) {
					setDirection((byte) 3);
					setActionType((byte) 1);

					return;
				} else {
					setDirection((byte) 2);
					setActionType((byte) 1);

					return;
				}
			} else {
				// 原地待机
				setActionType((byte) 0);
				return;
			}
		}
	}

	/**
	 * exp is only written below level 3, and load must read the fields in exactly this order.
	 */
	public final void save(DataOutputStream dos) throws IOException {
		// exp is only written below level 3, and load must read the fields in exactly this order.
		try {
			dos.writeByte(this.level);
			if (this.level < 3) {
				dos.writeInt(this.exp);
			}
			dos.writeInt(this.x);
			dos.writeInt(this.y);
			dos.writeByte(facing);
			dos.writeInt(this.hp);

		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}

	public static Companion load(DataInputStream dis) throws IOException {
		Companion c = null;
		try {
			byte level = dis.readByte();

			// The constructor already applies the level's template, images and stats; the saved
			// fields then overwrite position, facing and hp.
			c = new Companion(level);
			c.recalcStats();

			c.level = level;
			if (c.level < 3) {
				// The exp limit is set again before exp is read, matching save's rule that exp is
				// only stored below level 3.
				c.updateNextLevelExp();
				c.exp = dis.readInt();
			}

			c.x = dis.readInt();
			c.y = dis.readInt();

			c.facing = dis.readByte();
			c.hp = dis.readInt();

		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
		return c;
	}
}
