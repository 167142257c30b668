/*
 * Drives one combatant on the field. The constructors take a BossTemplate and load images, the
 * extra attack animations and stats scaled by level, and resetAction puts the unit in its idle
 * frame. Each call to update counts down the damage-number, status, damage-over-time, recoil and
 * stun timers, runs any multi-frame special attack in progress, and then calls onFrameEnd and
 * spawnAttackEffects. Movement comes from tryAggro and chooseMove, and attacks are gated by
 * attackCooldown and attackReady; hits go through attack or hitTarget into applyDamage, which
 * keeps three floating damage numbers that paint draws. prepareAttack arms a special attack and
 * registers the unit as the player's activeAttacker, and update clears that reference when the
 * attack's counter runs out.
 */
package unnamed;

import com.fenroto.client.DoMidlet;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Hero code paths are chosen by kind 0: attack and hitTarget cast the target to Hero when its kind
 * is 0.
 */
public class Unit extends Sprite {
    public static boolean debugMode = false;
    /**
     * Zero means a plain hit; any other value is one past an index into elementNames and into the
     * effectAnim actions.
     */
    public byte element;
    /**
     * Source of all base stats; recalcStats, prepareAttack, chooseMove, tryAggro and
     * spawnAttackEffects read it, so it must be set before any of them run.
     */
    public BossTemplate template;
    /**
     * Copied from the current frame's attacking flag by loadFrameData, and overwritten by the
     * special-attack hit tests with the flag of the frame they test; canHitTarget requires it.
     */
    public boolean attackActive;
    /**
     * The current frame's hittable flag. applyDamage clears it until the next loadFrameData, which
     * stops a second hit in the same tick.
     */
    public boolean canBeHit;
    /**
     * Ticks since the last direction choice. spawnAttackEffects adds one while moveState is 0, and
     * chooseMove sets it back to 0 once it reaches template.actionInterval.
     */
    public int actionTimer;
    /**
     * Counts up by one per spawnAttackEffects call in move state 0 and stops at
     * template.attackDelay.
     */
    public int attackCooldown;
    /**
     * Cleared at the start of every spawnAttackEffects call on units whose kind is not 7, and set
     * again only for kinds 5 and 6 once attackCooldown has reached the delay.
     */
    public boolean attackReady;
    /**
     * Player position plus random jitter, picked by chooseMove each time it re-aims.
     */
    public int targetX;
    public int targetY;
    /**
     * Latched by tryAggro; nothing in this class clears it.
     */
    public boolean triggered;
    /**
     * Three slots with the newest hit in slot 0. Each starts at 10 and loses one per update call,
     * and paint raises the number 5 pixels per elapsed tick.
     */
    public int[] damageTimers = new int[3];
    /**
     * Top of the frame bounds at the moment of the last hit, so the numbers start from where the
     * sprite was then.
     */
    public int damageTextY;
    public int[] damageValues = new int[3];
    public boolean[] damageCrit = new boolean[3];
    /**
     * Set or cleared by the attacker's crit roll. applyDamage copies it into the damage slot, and
     * loadHitAnim and paint pick the crit animation from it.
     */
    public boolean critical;

    /**
     * Indexed by element - 1 to build the image path that loadHitAnim loads.
     */
    public static final String[] elementNames = new String[]{"fire_e", "ice_e", "poison_e", "willkill_e", "blood_e"};
    /**
     * Regeneration clock for kind 6. From 0 it counts to 80, and the next update call heals 10 and
     * restarts it, so a heal comes every 81 calls. Every applyDamage call sets it back to 0.
     */
    public int regenCounter;
    public int hitFlash;
    public byte hitType;
    /**
     * Length in ticks of the hit effect chosen by loadHitAnim. update advances effectFrame when
     * DrawUtil.hasTicked reports a tick, and clears both when the effect finishes.
     */
    public int effectDuration;
    public int effectFrame;
    /**
     * stunFor sets a slot to 10, and update lowers it by one per call; attack uses only slot 0.
     */
    public int[] stunTimers = new int[3];
    /**
     * While positive, canHitTarget and the try* hit tests refuse to hit this unit. update lowers
     * it by one per call.
     */
    public int recoilTimer;
    /**
     * deathCounter advances only while moveState is 2, and both reset to 0 when it reaches
     * deathDuration.
     */
    public int deathDuration;
    public int deathCounter;
    /**
     * Each stat grows by its per-level increment times (level - 1), so level 1 uses the template
     * values unchanged.
     */
    public short level;
    public int hp;
    public int maxHp;
    public int mp;
    public int baseMaxMp;
    public int attackPower;
    public int defense;
    public int parryRate;
    /**
     * A percentage from 0 to 100, read by rollCrit.
     */
    public byte critChance;
    public int exp;
    public int nextLevelExp;
    public byte lifestealPct;
    /**
     * freezeChance, burnChance and poisonChance are percentages for rollFreeze, rollBurn and
     * rollPoison; 0 and 100 skip the random draw.
     */
    public byte freezeChance;
    public short freezeDuration;
    public byte poisonChance;
    public short poisonDuration;
    public short poisonAmount;
    public byte burnChance;
    public short burnDuration;
    public short burnAmount;
    /**
     * Three status slots: 0 is burn, 1 is freeze and 2 is poison, as written by applyBurn,
     * applyFreeze and applyPoison. The tick count rises by one per update, damage lands on every
     * multiple of 20, and a positive freeze count stops chooseMove.
     */
    public int[] dotTicks = new int[3];
    /**
     * Lengths in ticks: the apply methods store 20 ticks per second passed in.
     */
    public int[] dotDurations = new int[3];
    public short[] dotDamage = new short[3];
    /**
     * When a freeze runs out, update plays freezeAnim action 3 once; these three fields track that
     * playback.
     */
    public boolean buffActive;
    public int buffDuration;
    public int buffFrame;
    // Spawn offsets around the unit as {dx, dy, direction}
    public final int[][] attackOffsets = new int[][]{{6, -50, 0}, {10, -40, 1}, {14, -30, 2}, {18, -20, 3}, {14, -10, 4}, {10, 0, 5}, {6, 10, 6}, {2, 0, 7}, {-2, -10, 8}, {-6, -20, 9}, {-2, -30, 10}, {2, -40, 11}};
    /**
     * Extra effect animation loaded by loadAnimations for some sortIds only; it stays null for the
     * others, so any path that reads it needs one of those ids.
     */
    public AnimSet animSet;
    /**
     * Loaded only for sortIds 202 and 203.
     */
    public AnimSet secondAnimSet;
    /**
     * Selects the flight stage in update. At 0 the flight length comes from animSet action 1;
     * otherwise it comes from secondAnimSet action 25, and the end of the flight spawns two sortId
     * 218 units.
     */
    public int throwMode;
    /**
     * A throw runs in two stages that share flightCounter: windupFrames counts down the wind-up
     * first, then update converts it into flightFrames, and both end at 0.
     */
    public int windupFrames;
    public int flightFrames;
    public int flightCounter;
    /**
     * Two landing points for a throw. tryShootArrow tests the hit box at both, and a non-zero
     * throwMode spawns units at the player's activeAttacker's points.
     */
    public int hitX1;
    public int hitY1;
    public int hitX2;
    public int hitY2;
    /**
     * Only checked for sortId 218. At the end of action 5 such a unit is removed and respawned
     * with escaped set, instead of going back to idle.
     */
    public boolean explodeOnDeath;
    /**
     * Ticks before countdownRespawn restores the unit. The first constructor starts it at 500, the
     * second leaves it at 0, and each restore resets it to 300.
     */
    public int respawnTimer;
    /**
     * Each frames/counter pair below drives one special attack. A non-zero frames value means the
     * attack is running, update steps the counter to it, and the counter is the frame index passed
     * to the matching hit test.
     */
    public int chargeFrames;
    public int chargeCounter;
    public int aimFrames;
    public int aimCounter;
    public int swingFrames;
    public int swingCounter;
    public int volleyFrames;
    /**
     * One frame index per volley shot into animSet action 0; prepareAttack allocates these for
     * sortId 217.
     */
    public int[] volleyCounters;
    public int[][] volleyTargets;

    /**
     * template stays null here, so loadTemplate has to run before recalcStats, prepareAttack or
     * spawnAttackEffects.
     */
    public Unit() {
        this.active = true;
    }

    /**
     * The order matters: loadTemplate sets sortId, which loadAnimations switches on, and it loads
     * the action images that resetAction's loadFrameData indexes.
     */
    public Unit(int id, BossTemplate template, int spawnX, int spawnY) {
        this.id = id;
        this.kind = template.category;
        this.loadTemplate(template);
        this.loadAnimations();
        this.spawnX = spawnX;
        this.x = this.spawnX;
        this.spawnY = spawnY;
        this.y = this.spawnY;
        this.active = true;
        // actionTimer starts at the interval, so the first chooseMove call picks a direction at
        // once. attackCooldown starts at a random point so units of the same template do not reach
        // attackDelay together.
        this.actionTimer = template.actionInterval;
        this.attackCooldown = DrawUtil.randomRange(0, template.attackDelay);
        // Only this constructor starts respawnTimer at 500; the second one leaves it at 0.
        this.respawnTimer = 500;
        this.recalcStats();
        this.resetAction();
    }

    /**
     * Same setup as the first constructor, but it records explodeOnDeath and leaves respawnTimer
     * at 0, so the first countdownRespawn call restores the unit at once.
     */
    public Unit(int id, BossTemplate template, int spawnX, int spawnY, boolean explodeOnDeath) {
        this.id = id;
        this.kind = template.category;
        this.loadTemplate(template);
        this.loadAnimations();
        this.spawnX = spawnX;
        this.x = this.spawnX;
        this.spawnY = spawnY;
        this.y = this.spawnY;
        this.active = true;
        this.actionTimer = template.actionInterval;
        this.attackCooldown = DrawUtil.randomRange(0, template.attackDelay);
        this.explodeOnDeath = explodeOnDeath;
        this.recalcStats();
        this.resetAction();
    }

    /**
     * Each loaded set pairs an animation data file with a single image. The ids listed with
     * default load nothing and keep animSet null.
     */
    public final void loadAnimations() {
        switch(this.sortId) {
            case 202:
                this.animSet = AnimSet.load("/action/m_mjst.n", new Image[]{DrawUtil.loadImage("/action/m_mjst.p")});
                this.secondAnimSet = AnimSet.load("/action/m_mjst2.n", new Image[]{DrawUtil.loadImage("/action/m_mjst2.p")});
                break;
            case 203:
                this.animSet = AnimSet.load("/action/m_shs.n", new Image[]{DrawUtil.loadImage("/action/m_shs.p")});
                this.secondAnimSet = AnimSet.load("/action/shs_box.n", new Image[]{DrawUtil.loadImage("/action/shs_box.p")});
                break;
            case 204:
            case 205:
            case 207:
            case 208:
            case 209:
            case 210:
            case 211:
            case 214:
            case 215:
            case 218:
            default:
                break;
            case 206:
                this.animSet = AnimSet.load("/action/m_sqs.n", new Image[]{DrawUtil.loadImage("/action/m_sqs.p")});
                break;
            case 212:
                this.animSet = AnimSet.load("/action/m_ygl.n", new Image[]{DrawUtil.loadImage("/action/m_ygl.p")});
                break;
            case 213:
                this.animSet = AnimSet.load("/action/m_hszr.n", new Image[]{DrawUtil.loadImage("/action/m_hszr.p")});
                break;
            case 216:
                this.animSet = AnimSet.load("/action/m_nu.n", new Image[]{DrawUtil.loadImage("/action/m_nu.p")});
                break;
            case 217:
                this.animSet = AnimSet.load("/action/mg08.n", new Image[]{DrawUtil.loadImage("/action/mg08.p")});
        }

    }

    /**
     * Example: template maxHp 100, hpPerLevel 20, level 3 gives 100 + 2 * 20 = 140, and hp is
     * refilled to that value. parryRate is on the 0–10000 scale that rollParry uses.
     */
    public void recalcStats() {
        this.maxHp = this.template.maxHp + (this.level - 1) * this.template.hpPerLevel;
        this.hp = this.maxHp;
        this.defense = this.template.defense + (this.level - 1) * this.template.defensePerLevel;
        this.parryRate = this.template.parryRate + (this.level - 1) * this.template.parryRatePerLevel;
        this.critChance = this.template.critChance;
    }

    /**
     * Called before an attack with the skill index. It always sets attackPower, and for some
     * sortIds it also arms a multi-frame attack that update then drives one frame per call.
     */
    public final void prepareAttack(int skill) {
        // attack and attackPerLevel are indexed by skill, so both arrays must have an entry
        // for every skill used.
        this.attackPower = this.template.attack[skill] + (this.level - 1) * this.template.attackPerLevel[skill];
        // Skill 1 arms the aim attack for 213, the charge for 216 and the volley for 217. Each
        // counts up to the last frame index of animSet action 0.
        if(skill == 1) {
            if(this.sortId == 213) {
                this.aimCounter = 0;
                this.aimFrames = this.animSet.actions[0].size - 1;
                DoMidlet.instance.canvas.player.activeAttacker = this;
            } else if(this.sortId == 216) {
                this.chargeCounter = 0;
                this.chargeFrames = this.animSet.actions[0].size - 1;
                DoMidlet.instance.canvas.player.activeAttacker = this;
            } else if(this.sortId == 217) {
                this.volleyFrames = this.animSet.actions[0].size - 1;
                // One counter and one target point per shot.
                this.volleyCounters = new int[9];
                this.volleyTargets = new int[9][2];
                DoMidlet.instance.canvas.player.activeAttacker = this;
                // The centres decide which axis the volley fans along; a tie goes to the
                // horizontal branch.
                int playerCenterX = DoMidlet.instance.canvas.player.x + (DoMidlet.instance.canvas.player.width >> 1);
                int playerCenterY = DoMidlet.instance.canvas.player.y + (DoMidlet.instance.canvas.player.height >> 1);
                int centerX = this.x + (this.width >> 1);
                int centerY = this.y + (this.height >> 1);
                int index;
                // Nine targets toward the player: a straight line of three and two diagonal rows of three
                if(Math.abs(centerX - playerCenterX) >= Math.abs(centerY - playerCenterY)) {
                    // Player to the right: shots 0–2 land at x+64, x+128 and x+192 on the same
                    // row; shots 3–5 at (x+50, y-32), (x+100, y-64) and (x+150, y-96); shots 6–8
                    // mirror those downward. All points are offsets from the unit's x and y, not
                    // its centre.
                    if(centerX < playerCenterX) {
                        for(index = 0; index < 9; ++index) {
                            if(index < 3) {
                                this.volleyTargets[index][0] = this.x + 64 * (index + 1);
                                this.volleyTargets[index][1] = this.y;
                            } else if(index < 6) {
                                this.volleyTargets[index][0] = this.x + 50 * (index - 2);
                                this.volleyTargets[index][1] = this.y - 32 * (index - 2);
                            } else {
                                this.volleyTargets[index][0] = this.x + 50 * (index - 5);
                                this.volleyTargets[index][1] = this.y + 32 * (index - 5);
                            }
                        }
                    } else {
                        for(index = 0; index < 9; ++index) {
                            if(index < 3) {
                                this.volleyTargets[index][0] = this.x - 64 * (index + 1);
                                this.volleyTargets[index][1] = this.y;
                            } else if(index < 6) {
                                this.volleyTargets[index][0] = this.x - 50 * (index - 2);
                                this.volleyTargets[index][1] = this.y - 32 * (index - 2);
                            } else {
                                this.volleyTargets[index][0] = this.x - 50 * (index - 5);
                                this.volleyTargets[index][1] = this.y + 32 * (index - 5);
                            }
                        }
                    }
                } else if(centerY < playerCenterY) {
                    for(index = 0; index < 9; ++index) {
                        if(index < 3) {
                            this.volleyTargets[index][0] = this.x;
                            this.volleyTargets[index][1] = this.y + 64 * (index + 1);
                        } else if(index < 6) {
                            this.volleyTargets[index][0] = this.x - 32 * (index - 2);
                            this.volleyTargets[index][1] = this.y + 50 * (index - 2);
                        } else {
                            this.volleyTargets[index][0] = this.x + 32 * (index - 5);
                            this.volleyTargets[index][1] = this.y + 50 * (index - 5);
                        }
                    }
                } else {
                    for(index = 0; index < 9; ++index) {
                        if(index < 3) {
                            this.volleyTargets[index][0] = this.x;
                            this.volleyTargets[index][1] = this.y - 64 * (index + 1);
                        } else if(index < 6) {
                            this.volleyTargets[index][0] = this.x - 32 * (index - 2);
                            this.volleyTargets[index][1] = this.y - 50 * (index - 2);
                        } else {
                            this.volleyTargets[index][0] = this.x + 32 * (index - 5);
                            this.volleyTargets[index][1] = this.y - 50 * (index - 5);
                        }
                    }
                }
            }
        }

        // Skill 2 on sortId 202 arms the swing attack, driven by secondAnimSet action 0.
        if(skill == 2 && this.sortId == 202) {
            this.swingCounter = 0;
            this.swingFrames = this.secondAnimSet.actions[0].size - 1;
            DoMidlet.instance.canvas.player.activeAttacker = this;
        }

    }

    /**
     * If needsRefresh is set, it is cleared and the canvas script engine resumes when the canvas
     * mode is 2. A non-looping unit then goes back to idle action 0 at frame 0 in move state 0; a
     * looping one stays on the last frame of its current action.
     */
    public final void resetAction() {
        if(this.needsRefresh) {
            this.needsRefresh = false;
            if(DoMidlet.instance.canvas.mode == 2) {
                DoMidlet.instance.canvas.scriptEngine.resume();
            }
        }

        if(!this.looping) {
            this.frameIndex = 0;
            this.actionType = 0;
            this.moveState = 0;
            this.loadFrameData();
        } else {
            this.frameIndex = this.currentAction.size - 1;
        }

    }

    /**
     * sortId comes from the template's id, and loadImages loads the template's animation and image
     * names.
     */
    public final void loadTemplate(BossTemplate template) {
        this.template = template;
        this.sortId = this.template.id;
        this.loadImages(this.template.animName, this.template.imageNames, this.template.maskNames);
    }

    /**
     * paint skips a unit whose actionSet is null, but loadFrameData would still index it and end
     * up in its catch block.
     */
    public final void releaseSprites() {
        this.actionSet.images = null;
        this.actionSet = null;
    }

    /**
     * Setting the same action again does nothing, so a running action is not restarted.
     */
    public final void setActionType(byte actionType) {
        if(this.actionType != actionType) {
            // A dead unit can only switch to action 3; for any other request the type stays the
            // same, but the frame and move state are still reset and reloaded.
            if(actionType == 3 || !this.isDead()) {
                this.actionType = actionType;
            }

            this.frameIndex = 0;
            // Actions 0 and 1 use move state 0, which lets spawnAttackEffects advance actionTimer
            // and attackCooldown. Every other action uses move state 1.
            if(this.actionType != 0 && this.actionType != 1) {
                this.moveState = 1;
            } else {
                this.moveState = 0;
            }

            this.loadFrameData();
        }
    }

    /**
     * sortId 208 spawns its action-5 effects into unitEffects through spawnEffectAt, and this
     * blocks its skill 5 while that list holds more than 4 entries.
     */
    public final boolean canUseSkill(byte skillId) {
        return !(this.sortId == 208 && skillId == 5 && DoMidlet.instance.canvas.unitEffects.size() > 4);
    }

    /**
     * Acts only once frameIndex has run past the last frame of the action; otherwise it just loads
     * the frame at the current index.
     */
    public void onFrameEnd() {
        if(this.frameIndex >= this.currentAction.size) {
            switch(this.actionType) {
                case 3:
                    DoMidlet.instance.canvas.removeUnit(this.id);
                    this.respawn();
                    // Count the kill toward an active kill quest
                    if(DoMidlet.instance.canvas.killCountOn) {
                        ++DoMidlet.instance.canvas.killCount;
                        // Once the target is reached, a message is posted, killScript is handed to
                        // pendingScript and counting stops.
                        if(DoMidlet.instance.canvas.killCount >= DoMidlet.instance.canvas.killTarget) {
                            DoMidlet.instance.canvas.addMessage("恭喜任务完成");
                            DoMidlet.instance.canvas.pendingScript = DoMidlet.instance.canvas.killScript;
                            DoMidlet.instance.canvas.stopKillCount();
                        } else if(DoMidlet.instance.canvas.killCount < DoMidlet.instance.canvas.killTarget) {
                            // Progress message showing the kill count over the target.
                            DoMidlet.instance.canvas.addMessage(new StringBuffer().append("已经消灭").append(DoMidlet.instance.canvas.killCount).append("/").append(DoMidlet.instance.canvas.killTarget).append("个敌人").toString());
                        }
                    }
                    break;
                // For most ids a special attack holds its last frame while a windup, flight or aim
                // stage is still counting, and returns to idle once all three are 0.
                case 5:
                    if(this.sortId != 218) {
                        if(this.windupFrames <= 0 && this.flightFrames <= 0 && this.aimFrames <= 0) {
                            this.resetAction();
                        } else {
                            this.frameIndex = this.currentAction.size - 1;
                        }
                        break;
                    }

                    // A sortId 218 unit with explodeOnDeath leaves the field at the end of action
                    // 5; the early return skips the idle reset.
                    if(this.explodeOnDeath) {
                        DoMidlet.instance.canvas.removeUnit(this.id);
                        this.respawn();
                        this.escaped = true;
                        return;
                    }

                    if(this.windupFrames <= 0 && this.flightFrames <= 0 && this.aimFrames <= 0) {
                        this.resetAction();
                    } else {
                        this.frameIndex = this.currentAction.size - 1;
                    }
                    break;
                // Actions that advanceFrame does not wrap end up here: non-looping units return to
                // idle, and looping units hold the last frame.
                default:
                    if(!this.looping) {
                        this.resetAction();
                    } else {
                        this.frameIndex = this.currentAction.size - 1;
                    }
            }
        } else {
            this.loadFrameData();
        }

    }

    /**
     * Move state 2 freezes the frame. Actions 0 and 1 always wrap to frame 0, and action 2 wraps
     * unless kind is 6; every other action runs past its end so onFrameEnd can end it.
     */
    public void advanceFrame() {
        if(this.moveState != 2) {
            ++this.frameIndex;
            if(this.frameIndex >= this.currentAction.size && (this.actionType == 0 || this.actionType == 1 || this.kind != 6 && this.actionType == 2)) {
                this.frameIndex = 0;
            }
        }

    }

    /**
     * Actions are stored in blocks of four, one per facing, at index actionType * 4 + facing. The
     * frame image, step and flags all come from frameIndex within that block.
     */
    public void loadFrameData() {
        Grid previousGrid = null;

        try {
            // Action 5 of sortId 206 and action 6 of sortId 202 reuse the block of the action
            // before them; for example, 206 facing 2 reads index (5 - 1) * 4 + 2 = 18.
            if(this.sortId == 206 && this.actionType == 5 || this.sortId == 202 && this.actionType == 6) {
                this.currentAction = this.actionSet.actions[(this.actionType - 1 << 2) + this.facing];
            } else {
                this.currentAction = this.actionSet.actions[(this.actionType << 2) + this.facing];
            }

            int turning = 0;
            if(this.moveState == 0) {
                // Only in move state 0 is the previous direction's block looked up, for the turn
                // check below.
                previousGrid = this.actionSet.actions[(this.actionType << 2) + this.prevDir];
                // Keep the previous direction's frame when turning to the opposite side
                if(this.facing != this.prevDir) {
                    // The pairs (facing, prevDir) that count as turning are (0,2), (1,3), (2,1)
                    // and (3,0). For those the image comes from the previous direction's block at
                    // the same frame index, while the step and flags come from the new facing.
                    if(this.facing == 0) {
                        if(this.prevDir == 2) {
                            turning = 1;
                        }
                    } else if(this.facing == 1) {
                        if(this.prevDir == 3) {
                            turning = 1;
                        }
                    } else if(this.facing == 2) {
                        if(this.prevDir == 1) {
                            turning = 1;
                        }
                    } else if(this.facing == 3 && this.prevDir == 0) {
                        turning = 1;
                    }
                }
            }

            if(turning != 0) {
                this.animation = this.actionSet.frames[previousGrid.frameIds[this.frameIndex]];
            } else {
                this.animation = this.actionSet.frames[this.currentAction.frameIds[this.frameIndex]];
            }

            this.stepX = this.currentAction.dx[this.frameIndex];
            this.stepY = this.currentAction.dy[this.frameIndex];
            this.attackActive = this.currentAction.attacking[this.frameIndex];
            this.canBeHit = this.currentAction.hittable[this.frameIndex];
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("ID=").append(this.id).toString());
            System.out.println(new StringBuffer().append("sortID=").append(this.sortId).toString());
            System.out.println(new StringBuffer().append("actID=").append(this.actionType).toString());
            System.out.println(new StringBuffer().append("curDir=").append(this.facing).toString());
            System.out.println(new StringBuffer().append("curFrameIndex=").append(this.frameIndex).toString());
            System.out.println(new StringBuffer().append("frameNum=").append(this.currentAction.size).toString());
            e.printStackTrace();
        }

    }

    /**
     * Called once per update after onFrameEnd; kind 7 skips it completely. It also spawns each
     * special's projectiles whenever it runs while frameIndex is on that special's trigger frame.
     */
    public final void spawnAttackEffects() {
        if(this.kind != 7) {
            this.attackReady = false;
            if(this.moveState == 0) {
                ++this.actionTimer;
                if(this.attackCooldown < this.template.attackDelay) {
                    ++this.attackCooldown;
                } else if(this.kind == 5 || this.kind == 6) {
                    // Types 5 and 6 are ready to attack once attackCooldown reaches the template
                    // delay.
                    this.attackReady = true;
                }
            }

            if(this.actionType == 5) {
                if(this.sortId == 202) {
                    if(this.frameIndex == 5) {
                        // sortId 202 at frame 5 spawns twelve effects from animSet action 0 at
                        // speed 8: three per position, at the top, middle, left and right of the
                        // unit.
                        this.spawnEffect(this, this.animSet, 0, this.x, this.y - 36, (byte)0, (byte)8, true, true, true);
                        this.spawnEffect(this, this.animSet, 0, this.x, this.y - 36, (byte)11, (byte)8, true, true, true);
                        this.spawnEffect(this, this.animSet, 0, this.x, this.y - 36, (byte)12, (byte)8, true, true, true);
                        this.spawnEffect(this, this.animSet, 0, this.x, this.y - 24, (byte)1, (byte)8, true, true, true);
                        this.spawnEffect(this, this.animSet, 0, this.x, this.y - 24, (byte)21, (byte)8, true, true, true);
                        this.spawnEffect(this, this.animSet, 0, this.x, this.y - 24, (byte)22, (byte)8, true, true, true);
                        this.spawnEffect(this, this.animSet, 0, this.x - 16, this.y - 35, (byte)2, (byte)8, true, true, true);
                        this.spawnEffect(this, this.animSet, 0, this.x - 16, this.y - 35, (byte)31, (byte)8, true, true, true);
                        this.spawnEffect(this, this.animSet, 0, this.x - 16, this.y - 35, (byte)32, (byte)8, true, true, true);
                        this.spawnEffect(this, this.animSet, 0, this.x + 16, this.y - 35, (byte)3, (byte)8, true, true, true);
                        this.spawnEffect(this, this.animSet, 0, this.x + 16, this.y - 35, (byte)41, (byte)8, true, true, true);
                        this.spawnEffect(this, this.animSet, 0, this.x + 16, this.y - 35, (byte)42, (byte)8, true, true, true);
                    }
                } else if(this.sortId == 203) {
                    if(this.frameIndex == 5) {
                        // sortId 203 hands its action-5 attack to the player's startTargetEffect
                        // with arguments 10 and 0; its action 6 below passes 1.
                        DoMidlet.instance.canvas.player.startTargetEffect(this, 10, 0);
                    }
                } else if(this.sortId == 206) {
                    if(this.frameIndex == 4) {
                        // sortId 206 uses the animSet action equal to its facing. Frame 4 fires
                        // one shot in front of it, and frame 6 fires two shots, one on each side
                        // of that line.
                        switch(this.facing) {
                            case 0:
                                this.spawnEffect(this, this.animSet, 0, this.x + 6, this.y - 24, (byte)0, (byte)12, true, true, true);
                                break;
                            case 1:
                                this.spawnEffect(this, this.animSet, 1, this.x + 6, this.y + 12, (byte)1, (byte)12, true, true, true);
                                break;
                            case 2:
                                this.spawnEffect(this, this.animSet, 2, this.x - 16, this.y - 12, (byte)2, (byte)12, true, true, true);
                                break;
                            case 3:
                                this.spawnEffect(this, this.animSet, 3, this.x + 16, this.y - 12, (byte)3, (byte)12, true, true, true);
                        }
                    } else if(this.frameIndex == 6) {
                        switch(this.facing) {
                            case 0:
                                this.spawnEffect(this, this.animSet, 0, this.x - 26, this.y - 24, (byte)0, (byte)12, true, true, true);
                                this.spawnEffect(this, this.animSet, 0, this.x + 38, this.y - 24, (byte)0, (byte)12, true, true, true);
                                break;
                            case 1:
                                this.spawnEffect(this, this.animSet, 1, this.x - 26, this.y + 12, (byte)1, (byte)12, true, true, true);
                                this.spawnEffect(this, this.animSet, 1, this.x + 38, this.y + 12, (byte)1, (byte)12, true, true, true);
                                break;
                            case 2:
                                this.spawnEffect(this, this.animSet, 2, this.x - 16, this.y - 44, (byte)2, (byte)12, true, true, true);
                                this.spawnEffect(this, this.animSet, 2, this.x - 16, this.y + 20, (byte)2, (byte)12, true, true, true);
                                break;
                            case 3:
                                this.spawnEffect(this, this.animSet, 3, this.x + 16, this.y - 44, (byte)3, (byte)12, true, true, true);
                                this.spawnEffect(this, this.animSet, 3, this.x + 16, this.y + 20, (byte)3, (byte)12, true, true, true);
                        }
                    }
                } else if(this.sortId == 208) {
                    if(this.frameIndex == 4) {
                        switch(this.facing) {
                            case 0:
                                // sortId 208 takes offset rows 0, 6, 9 and 3 for facings 0–3. Each
                                // row gives dx, dy and the direction byte, and the shot uses
                                // action 24 of the unit's own actionSet, aimed at the player.
                                this.spawnEffectAt(this, this.actionSet, 24, this.x + this.attackOffsets[0][0], this.y + this.attackOffsets[0][1], (byte)this.attackOffsets[0][2], (byte)10, (byte)1, (byte)1, DoMidlet.instance.canvas.player, false);
                                break;
                            case 1:
                                this.spawnEffectAt(this, this.actionSet, 24, this.x + this.attackOffsets[6][0], this.y + this.attackOffsets[6][1], (byte)this.attackOffsets[6][2], (byte)10, (byte)1, (byte)1, DoMidlet.instance.canvas.player, false);
                                break;
                            case 2:
                                this.spawnEffectAt(this, this.actionSet, 24, this.x + this.attackOffsets[9][0], this.y + this.attackOffsets[9][1], (byte)this.attackOffsets[9][2], (byte)10, (byte)1, (byte)1, DoMidlet.instance.canvas.player, false);
                                break;
                            case 3:
                                this.spawnEffectAt(this, this.actionSet, 24, this.x + this.attackOffsets[3][0], this.y + this.attackOffsets[3][1], (byte)this.attackOffsets[3][2], (byte)10, (byte)1, (byte)1, DoMidlet.instance.canvas.player, false);
                        }
                    }
                } else if(this.sortId == 212 && this.frameIndex == 5) {
                    // sortId 212 spawns the same twelve-shot pattern as 202 at frame 5, at speed
                    // 10.
                    this.spawnEffect(this, this.animSet, 0, this.x, this.y - 36, (byte)0, (byte)10, true, true, true);
                    this.spawnEffect(this, this.animSet, 0, this.x, this.y - 36, (byte)11, (byte)10, true, true, true);
                    this.spawnEffect(this, this.animSet, 0, this.x, this.y - 36, (byte)12, (byte)10, true, true, true);
                    this.spawnEffect(this, this.animSet, 0, this.x, this.y - 24, (byte)1, (byte)10, true, true, true);
                    this.spawnEffect(this, this.animSet, 0, this.x, this.y - 24, (byte)21, (byte)10, true, true, true);
                    this.spawnEffect(this, this.animSet, 0, this.x, this.y - 24, (byte)22, (byte)10, true, true, true);
                    this.spawnEffect(this, this.animSet, 0, this.x - 16, this.y - 35, (byte)2, (byte)10, true, true, true);
                    this.spawnEffect(this, this.animSet, 0, this.x - 16, this.y - 35, (byte)31, (byte)10, true, true, true);
                    this.spawnEffect(this, this.animSet, 0, this.x - 16, this.y - 35, (byte)32, (byte)10, true, true, true);
                    this.spawnEffect(this, this.animSet, 0, this.x + 16, this.y - 35, (byte)3, (byte)10, true, true, true);
                    this.spawnEffect(this, this.animSet, 0, this.x + 16, this.y - 35, (byte)41, (byte)10, true, true, true);
                    this.spawnEffect(this, this.animSet, 0, this.x + 16, this.y - 35, (byte)42, (byte)10, true, true, true);
                }
            } else if(this.actionType == 6 && this.sortId == 203) {
                if(this.frameIndex == 5) {
                    DoMidlet.instance.canvas.player.startTargetEffect(this, 10, 1);
                }
            }
        }

    }

    /**
     * Growth compounds 4% per level above 1 with integer truncation. At level 3: 104 → 108 → 112,
     * so an expReward of 50 gives 60 + 112 * 50 / 100 = 116.
     */
    public final int calcExpReward() {
        int exp = 0;
        int growth = 104;

        for(int lv = 1; lv < this.level; ++lv) {
            growth = growth * 104 / 100;
        }

        exp = 60 + growth * this.template.expReward / 100;
        return exp;
    }

    /**
     * The gold value is jittered by ±15% with integer division; for example, 100 gold gives bounds
     * of -15 and 15, while 5 gold gives bounds of 0 and so no jitter. A message is posted with the
     * amount.
     */
    public final int collectGold() {
        int gold = this.template.gold + DrawUtil.randomRange(-15 * this.template.gold / 100, 15 * this.template.gold / 100);
        DoMidlet.instance.canvas.addMessage(new StringBuffer().append("得到").append(gold).append("金钱").toString());
        return gold;
    }

    /**
     * Uses a square test around the unit's centre: both axis distances must be strictly below
     * aggroRange.
     */
    public final void tryAggro(int px, int py) {
        int centerX = this.x + (this.width >> 1);
        int centerY = this.y + (this.height >> 1);
        if(Math.abs(px - centerX) < this.template.aggroRange && Math.abs(py - centerY) < this.template.aggroRange && !this.triggered) {
            this.triggered = true;
        }

    }

    public final void chooseMove(int px, int py) {
        // While the freeze slot's tick count is positive the unit neither turns nor walks.
        if(this.dotTicks[1] <= 0) {
            // The unit re-aims only once every actionInterval ticks; between choices it keeps its
            // facing but is still put into the walk action.
            if(this.actionTimer >= this.template.actionInterval) {
                this.actionTimer = 0;
                int centerX = this.x + (this.width >> 1);
                int centerY = this.y + (this.height >> 1);
                // The same attackRanges[0] jitter is used on both axes.
                this.targetX = px + DrawUtil.randomRange(-this.template.attackRanges[0], this.template.attackRanges[0]);
                this.targetY = py + DrawUtil.randomRange(-this.template.attackRanges[0], this.template.attackRanges[0]);
                // A fair roll picks which axis to try first. An axis is used only if the gap to
                // the target is at least one step on it; otherwise the other axis is tried, and if
                // neither qualifies the facing stays the same. Larger x gives 3, smaller x 2,
                // larger y 1 and smaller y 0.
                int roll = DrawUtil.randomRange(0, 100);
                if(roll < 50) {
                    if(Math.abs(this.targetX - centerX) >= Math.abs(this.stepX)) {
                        if(this.targetX > centerX) {
                            this.setDirection((byte)3);
                        } else {
                            this.setDirection((byte)2);
                        }
                    } else if(Math.abs(this.targetY - centerY) >= Math.abs(this.stepY)) {
                        if(this.targetY > centerY) {
                            this.setDirection((byte)1);
                        } else {
                            this.setDirection((byte)0);
                        }
                    }
                } else if(Math.abs(this.targetY - centerY) >= Math.abs(this.stepY)) {
                    if(this.targetY > centerY) {
                        this.setDirection((byte)1);
                    } else {
                        this.setDirection((byte)0);
                    }
                } else if(Math.abs(this.targetX - centerX) >= Math.abs(this.stepX)) {
                    if(this.targetX > centerX) {
                        this.setDirection((byte)3);
                    } else {
                        this.setDirection((byte)2);
                    }
                }
            }

            // Action 1 loops in advanceFrame, so the unit keeps walking until something else
            // changes its action.
            this.setActionType((byte)1);
        }
    }

    /**
     * Moves by the current frame's step, which loadFrameData sets from the action data.
     */
    public final void move() {
        this.x += this.stepX;
        this.y += this.stepY;
    }

    public final void shift(int dx, int dy) {
        this.x += dx;
        this.y += dy;
    }

    /**
     * The new facing only takes effect at the next loadFrameData, which also compares it with
     * prevDir for the turn check.
     */
    public final void setDirection(byte dir) {
        this.prevDir = this.facing;
        this.facing = dir;
    }

    /**
     * A target that is dead or recoiling cannot be hit. Otherwise a hit needs this unit's current
     * frame to be attacking and the target's frame to be hittable.
     */
    public final boolean canHitTarget(Unit target) {
        if(target.isDead()) {
            return false;
        } else if(target.recoilTimer > 0) {
            return false;
        } else if(this.attackActive && target.canBeHit) {
            return true;
        }
        return false;
    }

    public final boolean canHitTargetBox(Unit target) {
        // This unit's hitBox is tested against the target's attackBox.
        return this.canHitTarget(target) && DrawUtil.intersectsRect(this.x, this.y, this.animation.hitBox, target.x, target.y, target.animation.attackBox);
    }

    /**
     * Zero or less never parries and exactly 10000 always parries, without a random draw.
     */
    public boolean rollParry() {
        // parryRate is on a 0–10000 scale, so 2500 means 25%.
        if(this.parryRate <= 0) {
            return false;
        } else if(this.parryRate == 10000) {
            return true;
        } else {
            return DrawUtil.randomRange(0, 10000) < this.parryRate;
        }
    }

    /**
     * Example: a critChance of 25 succeeds when the 0–100 draw comes out below 25.
     */
    public boolean rollCrit() {
        if(this.critChance == 0) {
            return false;
        } else if(this.critChance == 100) {
            return true;
        } else {
            return DrawUtil.randomRange(0, 100) < this.critChance;
        }
    }

    /**
     * Same pattern as rollCrit, using freezeChance.
     */
    public final boolean rollFreeze() {
        if(this.freezeChance == 0) {
            return false;
        } else if(this.freezeChance == 100) {
            return true;
        } else {
            return DrawUtil.randomRange(0, 100) < this.freezeChance;
        }
    }

    /**
     * Same pattern as rollCrit, using burnChance.
     */
    public final boolean rollBurn() {
        if(this.burnChance == 0) {
            return false;
        } else if(this.burnChance == 100) {
            return true;
        } else {
            return DrawUtil.randomRange(0, 100) < this.burnChance;
        }
    }

    /**
     * Same pattern as rollCrit, using poisonChance.
     */
    public final boolean rollPoison() {
        if(this.poisonChance == 0) {
            return false;
        } else if(this.poisonChance == 100) {
            return true;
        } else {
            return DrawUtil.randomRange(0, 100) < this.poisonChance;
        }
    }

    /**
     * changeHp clamps the result to 0..maxHp. hitType keeps the amount cast to a byte, so values
     * outside -128..127 wrap; for example, 200 is stored as -56.
     */
    public final void gainHp(int amount) {
        this.hitType = (byte)amount;
        this.changeHp(amount);
        this.hitFlash = 10;
    }

    public void attack(Unit target) {
        // For unit types 5 and 6, a successful rollParry on the target cancels the damage. Instead,
        // the attacker's stun slot 0 is set and the target recoils.
        if(this.kind != 5 && this.kind != 6 || !target.rollParry()) {
            // A Hero target uses its defensePower field instead of defense.
            int targetDefense = target.defense;
            if(target.kind == 0) {
                targetDefense = ((Hero)target).defensePower;
            }

            // Example: attackPower 50 against defense 20 gives a base of 30 and a jitter of ±1 (30
            // * 5 / 100), so 29 to 31. When defense is higher the base is negative, the jitter
            // cannot bring it up to 1, and the floor gives 1.
            int baseDamage = this.attackPower - targetDefense;
            int damage;
            if((damage = baseDamage + DrawUtil.randomRange(-baseDamage * 5 / 100, baseDamage * 5 / 100)) < 1) {
                damage = 1;
            }

            // A melee hit carries no element, so loadHitAnim picks the plain or crit animation.
            target.element = 0;
            // A successful rollCrit by the attacker multiplies damage by 3/2 and marks the target
            // critical, so 30 becomes 45.
            if(this.rollCrit()) {
                target.critical = true;
                damage = damage * 3 / 2;
            } else {
                target.critical = false;
            }

            if(target.kind == 0) {
                // The hero turns to face the attacker before the hit is resolved.
                target.setDirection(oppositeDir(this.facing));
                // When the hero's skill proc succeeds, its skill 4 animation starts and the
                // attacker takes the computed damage and the recoil itself.
                if(((Hero)target).rollSkillProc()) {
                    ((Hero)target).skill4Active = true;
                    ((Hero)target).skill4Timer = 0;
                    ((Hero)target).skill4Duration = ((Hero)target).skillAnimations[4].actions[0].size - 1;
                    this.recoilTimer = 10;
                    this.applyDamage(damage);
                    this.loadHitAnim();
                } else {
                    // The hurt action is entered only when Hero.canAct allows it, but damage,
                    // recoil, the combo reset and the recomputation of attackPower2 from base plus
                    // the three bonus arrays always happen.
                    if(Hero.canAct()) {
                        target.setActionType((byte)2);
                    }

                    target.recoilTimer = 10;
                    target.applyDamage(damage);
                    target.loadHitAnim();
                    ((Hero)target).comboCount = 0;
                    ((Hero)target).attackPower2 = target.attackPower + ((Hero)target).buffBonus[2] + ((Hero)target).tempBonus[2] + ((Hero)target).equipBonus[2];
                }
            } else {
                // For other targets setActionType moves them into the hurt action (2) unless they
                // are already dead.
                target.setActionType((byte)2);
                target.recoilTimer = 10;
                target.applyDamage(damage);
                target.loadHitAnim();
            }
        } else {
            this.stunFor(0);
            target.setRecoil();
        }

    }

    /**
     * Records the hit for display first and then lowers hp; regeneration restarts and the unit
     * cannot be hit again until its next frame load.
     */
    public final void applyDamage(int damage) {
        this.regenCounter = 0;
        this.canBeHit = false;
        // Shift older damage numbers down to make room for the new one
        if(this.damageTimers[1] > 0) {
            this.damageTimers[2] = this.damageTimers[1];
            this.damageValues[2] = this.damageValues[1];
            this.damageCrit[2] = this.damageCrit[1];
        }

        // Slot 1 moves to slot 2 before slot 0 moves to slot 1, so neither is lost. If slot 1 has
        // expired, slot 2 keeps whatever it already held.
        if(this.damageTimers[0] > 0) {
            this.damageTimers[1] = this.damageTimers[0];
            this.damageValues[1] = this.damageValues[0];
            this.damageCrit[1] = this.damageCrit[0];
        }

        this.damageTimers[0] = 10;
        this.damageValues[0] = damage;
        this.damageCrit[0] = this.critical;
        this.damageTextY = this.animation.bounds.y;
        // A unit that is already dead still shows the number, but its hp is not changed again.
        if(!this.isDead()) {
            if(this.hp > damage) {
                this.hp -= damage;
            } else {
                // Damage equal to the remaining hp is lethal; for example, 30 damage on 30 hp goes
                // to this branch. Kind 0 enters the death action, kind 9 is not reported, and any
                // other kind goes to the canvas's onUnitKilled.
                this.hp = 0;
                if(this.kind == 0) {
                    this.setActionType((byte)3);
                } else if(this.kind != 9) {
                    DoMidlet.instance.canvas.onUnitKilled(this);
                }
            }
        }

    }

    public final boolean isDead() {
        return this.hp <= 0;
    }

    /**
     * Restarts the burn slot even if one is already running. Example: 3 seconds gives 60 ticks,
     * and update applies the damage at ticks 20, 40 and 60, so three times.
     */
    public final void applyBurn(int seconds, short damage) {
        if(!this.isDead()) {
            this.dotTicks[0] = 0;
            this.dotDurations[0] = 20 * seconds;
            this.dotDamage[0] = damage;
        }

    }

    /**
     * The damage is 0, but update still calls applyDamage(0) every 20 ticks. That resets
     * regenerateion and canBeHit, and paint skips zero values. When the freeze ends, update starts
     * the freeze-end animation.
     */
    public final void applyFreeze(int seconds) {
        if(!this.isDead()) {
            this.dotTicks[1] = 0;
            this.dotDurations[1] = 20 * seconds;
            this.dotDamage[1] = 0;
        }

    }

    /**
     * Same as applyBurn, using the poison slot 2.
     */
    public final void applyPoison(int seconds, short damage) {
        if(!this.isDead()) {
            this.dotTicks[2] = 0;
            this.dotDurations[2] = 20 * seconds;
            this.dotDamage[2] = damage;
        }

    }

    public final void stunFor(int slot) {
        this.stunTimers[slot] = 10;
    }

    public final void setRecoil() {
        this.recoilTimer = 10;
    }

    /**
     * A crit uses attackAnim action 1, a plain hit action 0, and an elemental hit effectAnim
     * action 0. The element image is loaded only while image slot 0 is empty, so once one
     * element's image is loaded it stays for later calls. effectFrame restarts at 0.
     */
    public final void loadHitAnim() {
        if(this.critical) {
            this.effectDuration = GameConfig.attackAnim.actions[1].size;
        } else if(this.element == 0) {
            this.effectDuration = GameConfig.attackAnim.actions[0].size;
        } else {
            this.effectDuration = GameConfig.effectAnim.actions[0].size;
            if(GameConfig.effectAnim.images[0] == null) {
                GameConfig.effectAnim.images[0] = DrawUtil.loadImage(new StringBuffer().append("/action/").append(elementNames[this.element - 1]).append(".p").toString());
            }
        }

        this.effectFrame = 0;
    }

    /**
     * The unit goes back to its spawn point with all timers cleared and hp unchanged (0 after a
     * kill); countdownRespawn restores hp later.
     */
    public final void respawn() {
        this.dead = true;
        this.active = false;
        this.x = this.spawnX;
        this.y = this.spawnY;
        this.resetState();
        this.resetAction();
    }

    /**
     * When the timer reaches 0 it refills hp and clears dead, and resets to 300 for the next time.
     * It does not set active again.
     */
    public final void countdownRespawn() {
        if(this.respawnTimer > 0) {
            --this.respawnTimer;
        } else {
            this.respawnTimer = 300;
            this.hp = this.maxHp;
            this.dead = false;
        }

    }

    /**
     * Clears every per-hit and status timer so a respawned unit starts with no floating numbers,
     * stuns, damage over time or freeze-end animation.
     */
    public void resetState() {
        int index;
        for(index = 0; index < this.damageTimers.length; ++index) {
            this.damageTimers[index] = 0;
        }

        for(index = 0; index < this.stunTimers.length; ++index) {
            this.stunTimers[index] = 0;
        }

        for(index = 0; index < this.dotDurations.length; ++index) {
            this.dotDurations[index] = 0;
            this.dotTicks[index] = 0;
            this.dotDamage[index] = 0;
        }

        this.regenCounter = 0;
        this.effectDuration = 0;
        this.recoilTimer = 0;
        this.buffFrame = 0;
        this.buffDuration = 0;
        this.buffActive = false;
    }

    /**
     * In move state 2 only the death counter runs. Otherwise timers are counted down, and for a
     * living unit the status, special-attack and effect stages are also advanced.
     */
    public void update() {
        if(this.moveState != 2) {
            int index;
            // Damage numbers keep fading even after death.
            for(index = 0; index < this.damageTimers.length; ++index) {
                if(this.damageTimers[index] > 0) {
                    --this.damageTimers[index];
                }
            }

            if(!this.isDead()) {
                if(this.kind == 6) {
                    if(this.regenCounter < 80) {
                        ++this.regenCounter;
                    } else if(this.hp > 0) {
                        this.regenCounter = 0;
                        this.changeHp(10);
                    }
                }

                // The status icon's timer drops by GameConfig.statusDecay per call, and the icon
                // clears to -1 once less than one step remains.
                if(this.statusIcon >= 0) {
                    if(this.statusTimer >= GameConfig.statusDecay) {
                        this.statusTimer -= GameConfig.statusDecay;
                    } else {
                        this.statusTimer = 0;
                        this.statusIcon = -1;
                    }
                }

                // When the windup count runs out, the flight stage takes over, with its length
                // taken from animSet action 1 (throwMode 0) or secondAnimSet action 25;
                // flightCounter restarts at 0.
                if(this.windupFrames > 0) {
                    if(this.throwMode == 0) {
                        if(this.flightCounter < this.windupFrames) {
                            ++this.flightCounter;
                        } else {
                            this.flightCounter = 0;
                            this.windupFrames = 0;
                            this.flightFrames = this.animSet.actions[1].size - 1;
                            System.err.println(new StringBuffer().append("落石头：").append(this.flightFrames).toString());
                        }
                    } else if(this.flightCounter < this.windupFrames) {
                        ++this.flightCounter;
                    } else {
                        this.flightCounter = 0;
                        this.windupFrames = 0;
                        this.flightFrames = this.secondAnimSet.actions[25].size - 1;
                        System.err.println(new StringBuffer().append("落箱子：").append(this.flightFrames).toString());
                    }
                }

                if(this.flightFrames > 0) {
                    if(this.flightCounter < this.flightFrames) {
                        // Each flight tick tests the frame at flightCounter before advancing, so
                        // frames 0 to flightFrames - 1 are all checked.
                        this.tryShootArrow(DoMidlet.instance.canvas.player);
                        ++this.flightCounter;
                    } else if(this.throwMode == 0) {
                        DoMidlet.instance.canvas.player.activeAttacker = null;
                        this.flightCounter = 0;
                        this.flightFrames = 0;
                    } else {
                        // A roll above 50 marks both spawned units to explode. Their positions are
                        // read from the player's activeAttacker, which must still be set when the
                        // flight ends.
                        int roll;
                        boolean explode = false;
                        if((roll = DrawUtil.randomRange(0, 100)) > 50) {
                            explode = true;
                        }

                        DoMidlet.instance.canvas.spawnUnit(1, 218, (byte)1, DoMidlet.instance.canvas.player.activeAttacker.hitX1, DoMidlet.instance.canvas.player.activeAttacker.hitY1, explode);
                        DoMidlet.instance.canvas.spawnUnit(1, 218, (byte)1, DoMidlet.instance.canvas.player.activeAttacker.hitX2, DoMidlet.instance.canvas.player.activeAttacker.hitY2, explode);
                        DoMidlet.instance.canvas.player.activeAttacker = null;
                        this.flightCounter = 0;
                        this.flightFrames = 0;
                    }
                }

                if(this.aimFrames > 0) {
                    if(this.aimCounter < this.aimFrames) {
                        // The aim stage calls trySwing with aimCounter as the frame index until it
                        // reaches aimFrames, then releases the player's activeAttacker.
                        this.trySwing(DoMidlet.instance.canvas.player);
                        ++this.aimCounter;
                    } else {
                        DoMidlet.instance.canvas.player.activeAttacker = null;
                        this.aimCounter = 0;
                        this.aimFrames = 0;
                    }
                }

                if(this.chargeFrames > 0) {
                    if(this.chargeCounter < this.chargeFrames) {
                        // The charge stage calls tryStrike every tick until chargeCounter reaches
                        // chargeFrames.
                        this.tryStrike(DoMidlet.instance.canvas.player);
                        ++this.chargeCounter;
                    } else {
                        DoMidlet.instance.canvas.player.activeAttacker = null;
                        this.chargeCounter = 0;
                        this.chargeFrames = 0;
                    }
                }

                if(this.swingFrames > 0) {
                    if(this.swingCounter < this.swingFrames) {
                        // The swing stage calls tryAim with swingCounter as the frame index.
                        this.tryAim(DoMidlet.instance.canvas.player);
                        ++this.swingCounter;
                    } else {
                        DoMidlet.instance.canvas.player.activeAttacker = null;
                        this.swingCounter = 0;
                        this.swingFrames = 0;
                    }
                }

                if(this.volleyFrames > 0) {
                    // Hits are tested before the counters move, so each shot's frame is checked at
                    // its current index.
                    this.tryVolleyHit(DoMidlet.instance.canvas.player);

                    // Each row starts once the previous shot in it is a third of the way through
                    for(index = 0; index < 9; ++index) {
                        // Example with volleyFrames 12: shots 0, 3 and 6 advance from the first
                        // tick, shot 1 starts once shot 0 reaches 4, and shot 2 once shot 1
                        // reaches 4. Each stops at 12, which is the last valid frame index.
                        if((index % 3 == 0 || index % 3 > 0 && this.volleyCounters[index - 1] >= this.volleyFrames / 3) && this.volleyCounters[index] < this.volleyFrames) {
                            ++this.volleyCounters[index];
                        }
                    }

                    // The volley ends when the last shot of the third row reaches its final frame.
                    if(this.volleyCounters[8] == this.volleyFrames) {
                        this.volleyFrames = 0;
                        DoMidlet.instance.canvas.player.activeAttacker = null;
                    }
                }

                if(this.effectDuration > 0) {
                    if(DrawUtil.hasTicked()) {
                        ++this.effectFrame;
                    }

                    if(this.effectFrame >= this.effectDuration) {
                        this.effectDuration = 0;
                        this.effectFrame = 0;
                        if(this.actionType == 2) {
                            this.resetAction();
                        }
                    }
                }

                // Each slot adds damage every 20th tick. A lethal tick returns at once, skipping
                // the rest of this update, including onFrameEnd and spawnAttackEffects.
                for(index = 0; index < 3; ++index) {
                    if(this.dotDurations[index] > 0) {
                        ++this.dotTicks[index];
                        if(this.dotTicks[index] % 20 == 0) {
                            this.applyDamage(this.dotDamage[index]);
                            if(this.isDead()) {
                                return;
                            }
                        }

                        if(this.dotTicks[index] >= this.dotDurations[index]) {
                            this.dotTicks[index] = 0;
                            this.dotDurations[index] = 0;
                            // A freeze that runs its course starts the freeze-end animation for
                            // the length of freezeAnim action 3.
                            if(index == 1) {
                                this.buffActive = true;
                                this.buffDuration = GameConfig.freezeAnim.actions[3].size;
                            }
                        }
                    }
                }

                if(this.recoilTimer > 0) {
                    --this.recoilTimer;
                }

                if(this.buffDuration > 0) {
                    ++this.buffFrame;
                    if(this.buffFrame >= this.buffDuration) {
                        this.buffFrame = 0;
                        this.buffDuration = 0;
                        this.buffActive = false;
                    }
                }

                for(index = 0; index < 3; ++index) {
                    if(this.stunTimers[index] > 0) {
                        --this.stunTimers[index];
                    }
                }
            }

            // Runs for dead units too, so a finished death action reaches onFrameEnd's removal and
            // respawn.
            this.onFrameEnd();
            this.spawnAttackEffects();
        } else if(this.deathDuration > 0) {
            ++this.deathCounter;
            if(this.deathCounter >= this.deathDuration) {
                this.deathDuration = 0;
                this.deathCounter = 0;
                return;
            }
        }

    }

    /**
     * Takes the flight frame at flightCounter from animSet action 1. It hits when the frame's hit
     * box placed at either landing point meets the hero's attack box and the first landing point
     * is no more than 20 pixels below the hero's y.
     */
    public final void tryShootArrow(Hero hero) {
        if(hero.recoilTimer <= 0 && !hero.isDead()) {
            this.attackActive = this.animSet.actions[1].attacking[this.flightCounter];
            AnimationData frame = this.animSet.frames[this.animSet.actions[1].frameIds[this.flightCounter]];
            if(this.attackActive && hero.canBeHit && !hero.actionLocked) {
                if((DrawUtil.intersectsRect(this.hitX1, this.hitY1, frame.hitBox, hero.x, hero.y, hero.animation.attackBox) || DrawUtil.intersectsRect(this.hitX2, this.hitY2, frame.hitBox, hero.x, hero.y, hero.animation.attackBox)) && this.hitY1 - hero.y <= 20) {
                    this.hitTarget(hero, this.attackPower);
                }

            }
        }
    }

    /**
     * Tests animSet action 0 at aimCounter, with the hit box placed at the unit's own position.
     */
    public final void trySwing(Hero hero) {
        if(hero.recoilTimer <= 0 && !hero.isDead()) {
            this.attackActive = this.animSet.actions[0].attacking[this.aimCounter];
            AnimationData frame = this.animSet.frames[this.animSet.actions[0].frameIds[this.aimCounter]];
            if(this.attackActive && hero.canBeHit && !hero.actionLocked) {
                if(DrawUtil.intersectsRect(this.x, this.y, frame.hitBox, hero.x, hero.y, hero.animation.attackBox)) {
                    this.hitTarget(hero, this.attackPower);
                }

            }
        }
    }

    /**
     * No frame or box test: the hero is hit on any tick they are hittable. The 10-tick recoil set
     * by hitTarget is what spaces out the repeat hits.
     */
    public final void tryStrike(Hero hero) {
        if(hero.recoilTimer <= 0 && !hero.isDead()) {
            if(hero.canBeHit && !hero.actionLocked) {
                this.hitTarget(hero, this.attackPower);
            }

        }
    }

    /**
     * Tests secondAnimSet action 0 at swingCounter, placed at the unit's own position.
     */
    public final void tryAim(Hero hero) {
        if(hero.recoilTimer <= 0 && !hero.isDead()) {
            this.attackActive = this.secondAnimSet.actions[0].attacking[this.swingCounter];
            AnimationData frame = this.secondAnimSet.frames[this.secondAnimSet.actions[0].frameIds[this.swingCounter]];
            if(this.attackActive && hero.canBeHit && !hero.actionLocked && DrawUtil.intersectsRect(this.x, this.y, frame.hitBox, hero.x, hero.y, hero.animation.attackBox)) {
                this.hitTarget(hero, this.attackPower);
            }

        }
    }

    /**
     * All nine shots are tested, including ones still at frame 0. The first hit's applyDamage
     * clears the hero's canBeHit, so at most one shot lands per call.
     */
    public final void tryVolleyHit(Hero hero) {
        if(hero.recoilTimer <= 0 && !hero.isDead()) {
            for(int index = 0; index < 9; ++index) {
                this.attackActive = this.animSet.actions[0].attacking[this.volleyCounters[index]];
                AnimationData frame = this.animSet.frames[this.animSet.actions[0].frameIds[this.volleyCounters[index]]];
                if(this.attackActive && hero.canBeHit && !hero.actionLocked && DrawUtil.intersectsRect(this.volleyTargets[index][0], this.volleyTargets[index][1], frame.hitBox, hero.x, hero.y, hero.animation.attackBox)) {
                    this.hitTarget(hero, this.attackPower);
                }
            }

        }
    }

    /**
     * Defense is not subtracted here, unlike in attack. Example: a power of 40 gives 38 to 42
     * before the crit, and a crit raises 40 to 60. Only a crit clears the hero's element.
     */
    public final void hitTarget(Hero hero, int power) {
        int damage;
        if((damage = power + DrawUtil.randomRange(-power * 5 / 100, power * 5 / 100)) < 1) {
            damage = 1;
        }

        if(this.rollCrit()) {
            hero.element = 0;
            hero.critical = true;
            damage = damage * 3 / 2;
        } else {
            hero.critical = false;
        }

        if(Hero.canAct()) {
            hero.setActionType((byte)2);
        }

        hero.applyDamage(damage);
        hero.loadHitAnim();
        hero.comboCount = 0;
        hero.attackPower2 = hero.attackPower + hero.buffBonus[2] + hero.tempBonus[2] + hero.equipBonus[2];
        hero.recoilTimer = 10;
        hero.setDirection(oppositeDir(this.facing));
    }

    /**
     * World coordinates become screen coordinates by subtracting the camera and adding the offset.
     * Overlays are drawn after the sprite in this order: status icon, HP bar, status effects,
     * freeze-end animation, hit effect, damage numbers.
     */
    public void paint(Graphics g, int cameraX, int cameraY, int offsetX, int offsetY) {
        if(!this.dead && this.actionSet != null) {
            int drawX = this.x - cameraX + offsetX;
            int drawY = this.y - cameraY + offsetY;

            try {
                this.actionSet.drawAnimation(g, this.animation, drawX, drawY);
            } catch (Exception e) {
                System.out.println(new StringBuffer().append("ID=").append(this.sortId).toString());
            }

            int rowY;
            if(this.statusIcon >= 0) {
                rowY = drawX;
                // The status icon sits two icon heights above the top of the frame bounds.
                int markerY = drawY + this.animation.bounds.y - (GameConfig.statusIconAnim.height << 1);
                GameConfig.statusIconAnim.drawFrame(g, this.statusIcon, DrawUtil.frameCount, rowY, markerY);
            }

            int barX;
            // Small HP bar while hurt
            if(this.kind == 5 && this.actionType == 2) {
                barX = drawX + (this.width - 20) / 2;
                rowY = drawY + this.animation.bounds.y - 8;
                g.setClip(barX, rowY, 21, 5);
                g.setColor(4013368);
                g.fillRect(barX + 1, rowY + 1, 19, 3);
                g.setColor(16776960);
                // The fill width scales hp to the 19-pixel interior; for example, hp 50 of maxHp
                // 200 fills 50 * 19 / 200 = 4 pixels.
                g.fillRect(barX + 1, rowY + 1, this.hp * 19 / this.maxHp, 3);
                g.setColor(15976556);
                g.drawLine(barX + 1, rowY + 1, barX + this.hp * 19 / this.maxHp, rowY + 1);
                g.drawLine(barX + 1, rowY + 4 - 1, barX + this.hp * 19 / this.maxHp, rowY + 4 - 1);
                g.setColor(15960172);
                g.drawLine(barX + 1, rowY, barX + 20 - 1, rowY);
                g.drawLine(barX + 1, rowY + 4, barX + 20 - 1, rowY + 4);
                g.drawLine(barX, rowY + 1, barX, rowY + 4 - 1);
                g.drawLine(barX + 20, rowY + 1, barX + 20, rowY + 4 - 1);
            }

            // The status slot index selects the freezeAnim action. The freeze overlay is drawn at
            // the unit's y, and burn and poison are raised by a third of the attack box height.
            // They show once the slot's tick count is positive.
            for(barX = 0; barX < this.dotTicks.length; ++barX) {
                if(this.dotTicks[barX] > 0) {
                    if(barX != 1) {
                        rowY = drawY - this.animation.attackBox.height / 3;
                    } else {
                        rowY = drawY;
                    }

                    GameConfig.freezeAnim.drawFrame(g, barX, DrawUtil.ticks, drawX, rowY);
                }
            }

            if(this.buffActive) {
                GameConfig.freezeAnim.drawFrame(g, 3, this.buffFrame, drawX, drawY);
            }

            int index;
            if(this.effectDuration > 0) {
                barX = drawX;
                rowY = drawY + this.animation.bounds.y + this.animation.bounds.height / 3;
                // The hit flash is drawn flipped for facings 0 and 3 and unflipped for 1 and 2.
                if(this.facing != 1 && this.facing != 2) {
                    GameConfig.attackAnim.drawActionFlipped(g, 2, this.effectFrame, barX, rowY, true);
                } else {
                    GameConfig.attackAnim.drawFrame(g, 2, this.effectFrame, barX, rowY);
                }

                index = drawY + this.animation.bounds.y + this.animation.bounds.height / 2;
                if(this.critical) {
                    GameConfig.attackAnim.drawFrame(g, 1, this.effectFrame, barX, index);
                } else {
                    GameConfig.attackAnim.drawFrame(g, 0, this.effectFrame, barX, index);
                }

                if(this.element > 0) {
                    GameConfig.effectAnim.drawFrame(g, this.element - 1, this.effectFrame, drawX, drawY);
                }
            }

            // Floating damage numbers rise as their timers run down
            for(index = this.damageTimers.length - 1; index >= 0; --index) {
                if(this.damageTimers[index] > 0 && this.damageValues[index] > 0) {
                    // The digit strip is split into 11 equal glyph cells. The text is centred over
                    // the unit from its character count, and a timer of 1 puts it 45 pixels above
                    // its start.
                    int digitWidth = GameConfig.damageDigits.getWidth() / 11;
                    Image digits = GameConfig.damageDigits;
                    if(this.damageCrit[index]) {
                        digitWidth = GameConfig.baojiImage.getWidth() / 11;
                        digits = GameConfig.baojiImage;
                    }

                    String text = new StringBuffer().append("/").append(this.damageValues[index]).toString();
                    DrawUtil.drawImageText(g, digits, text, drawX + (this.width - digitWidth * text.length()) / 2, drawY + this.damageTextY - (10 - this.damageTimers[index]) * 5, digitWidth, 0);
                }
            }

        }
    }

    /**
     * Tests the current frame's bounds first and falls back to the unit's fixed width and height
     * box, so a hit on either counts.
     */
    public final boolean overlapsRect(int rectX, int rectY, int rectWidth, int rectHeight) {
        boolean hit;
        if(hit = DrawUtil.intersects(this.x + this.animation.bounds.x, this.y + this.animation.bounds.y, this.animation.bounds.width, this.animation.bounds.height, rectX, rectY, rectWidth, rectHeight)) {
            return hit;
        } else {
            hit = DrawUtil.intersects(this.x, this.y, this.width, this.height, rectX, rectY, rectWidth, rectHeight);
            return hit;
        }
    }

    /**
     * Compares centre distances with 15 pixels of slack horizontally and 10 vertically. Example:
     * two units 20 wide overlap horizontally while their centres are less than 35 apart.
     */
    public final boolean overlaps(Sprite other) {
        int centerX = this.x + (this.width >> 1);
        int centerY = this.y + (this.height >> 1);
        int otherCenterX = other.x + (other.width >> 1);
        int otherCenterY = other.y + (other.height >> 1);
        int distX = Math.abs(otherCenterX - centerX);
        int distY = Math.abs(otherCenterY - centerY);
        return distX < 15 + (this.width >> 1) + (other.width >> 1) && distY < 10 + (this.height >> 1) + (other.height >> 1);
    }

    /**
     * Pairs 0 with 1 and 2 with 3, the same vertical and horizontal pairs chooseMove uses; for
     * example, 3 maps to 2.
     */
    public static byte oppositeDir(int dir) {
        return dir % 2 == 0?(byte)(dir + 1):(byte)(dir - 1);
    }

    /**
     * Clamps to the range 0..maxHp.
     */
    public void changeHp(int amount) {
        this.hp += amount;
        if(this.hp > this.maxHp) {
            this.hp = this.maxHp;
        } else if(this.hp < 0) {
            this.hp = 0;
        }

    }

    /**
     * For a Hero owner the damage comes from the active skill's data or from attackPower2. Any
     * other owner uses this unit's attackPower, not the owner's. The effect goes to the canvas
     * through addSprite, not into unitEffects.
     */
    public final void spawnEffect(Unit owner, AnimSet anim, int action, int posX, int posY, byte direction, byte speed, boolean piercing, boolean useSkillDamage, boolean repeatHit) {
        Constants effect = new Constants(owner, posX, posY, direction, speed, anim, action);
        if(owner instanceof Hero) {
            Hero hero = (Hero)owner;
            if(useSkillDamage) {
                effect.setSkillDamage(Hero.skillData[hero.activeSkill].cooldown, Hero.skillData[hero.activeSkill].mpCost, Hero.skillData[hero.activeSkill].damage);
            } else {
                effect.setDamage(((Hero)owner).attackPower2);
            }
        } else {
            effect.setDamage(this.attackPower);
        }

        effect.pierces = piercing;
        effect.repeatHit = repeatHit;
        DoMidlet.instance.canvas.addSprite(effect);
    }

    /**
     * Builds a targeted effect and adds it to unitEffects, the list canUseSkill counts. Damage
     * follows the same rules as spawnEffect.
     */
    public final void spawnEffectAt(Unit owner, AnimSet anim, int action, int posX, int posY, byte direction, byte speed, byte layer, byte frameStep, Sprite target, boolean useSkillDamage) {
        Constants effect = new Constants(owner, posX, posY, direction, speed, layer, frameStep, anim, action, target);
        int damage;
        if(owner instanceof Hero) {
            Hero hero = (Hero)owner;
            if(useSkillDamage) {
                effect.setSkillDamage(Hero.skillData[hero.activeSkill].cooldown, Hero.skillData[hero.activeSkill].mpCost, Hero.skillData[hero.activeSkill].damage);
            } else {
                damage = ((Hero)owner).attackPower2;
                effect.setDamage(damage);
            }
        } else {
            // A Companion owner adds its bonus to this unit's attack power.
            if(owner instanceof Companion) {
                damage = this.attackPower + ((Companion)owner).bonus;
            } else {
                damage = this.attackPower;
            }
            effect.setDamage(damage);
        }

        DoMidlet.instance.canvas.unitEffects.addElement(effect);
    }
}
