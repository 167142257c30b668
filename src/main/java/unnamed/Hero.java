/*
 * Builds and runs the player character: base stats come from a template and the level, and the
 * totals add buff, temporary and equipment bonuses and the percentage bonuses of learned passive
 * skills. Equipping gear, learning skills and levelling up each finish in updateStats, which
 * rebuilds maxHp, maxMp, attackPower2, defensePower, totalParryRate and totalCritChance. Each
 * tick, update advances regeneration, the timed skills, slot recharge and status timers, then
 * calls onFrameEnd, which either chains to the next action or calls loadFrameData for the current
 * action and facing; paint draws the result. skillData, learnedSkills and heroIndex are static,
 * and GameConfig.slotIds maps slots to skill ids. save and load use the same field order.
 */
package unnamed;

import com.fenroto.client.DoMidlet;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Hero extends Unit {
   /**
    * Static, so only one hero index is live at a time; the constructor and load set it before
    * GameConfig.heroSkillFiles is indexed with it.
    */
   public static int heroIndex;
   /**
    * Set by equip from the weapon's effects: 0 none, 1 burn, 2 freeze, 3 poison, 5 lifesteal; when
    * it is positive, paint draws row attackType - 1 of GameConfig.spriteAnim.
    */
   public byte attackType;
   /**
    * Image names for weapon tiers 0, 1 and 2, indexed by the tier that loadActionFiles picks from
    * the weapon type.
    */
   public static final String[] actionFileSuffixes = new String[]{"zwj_jdg", "zwj_ddg", "zwj_sc_dg"};
   /**
    * The skill id chosen by tryConsumeSkill, or the raw slot argument when autoCast is set;
    * useSkill and activateSkill switch on it.
    */
   public byte activeSkill;
   /**
    * Records read by loadSkillTable. Ids 0 to 3 are active skills, 4 to 9 are passives tracked in
    * skillLearned, and record 10 drives the burst that ends action 10 in onFrameEnd.
    */
   public static FileInfo[] skillData;
   /**
    * Integer skill ids in the order they were learned; learnSkill uses this order to place an
    * active skill in a slot.
    */
   public static Vector learnedSkills;
   /**
    * Energy per skill slot 0 to 3; a slot can cast once skillEnergy reaches skillMaxEnergy, and
    * update adds one per tick.
    */
   public short[] skillMaxEnergy;
   public short[] skillEnergy;
   public Image skillIcon;
   public Image itemImage;
   public int skillIconWidth;
   public int skillIconHeight;
   public int itemIconWidth;
   public int itemIconHeight;
   /**
    * Pixel copies of each slot's icon, built by cacheSkillFrame, dimmed by applyTranslucency and
    * made opaque again piece by piece by drawRadialMask.
    */
   public int[][] skillFrameBuffers;
   public int[][] itemFrameBuffers;
   /**
    * Charge of item slots 4 and 5, kept at index slot - 4; a slot is ready when the charge reaches
    * 20.
    */
   public short[] itemCharge = new short[2];
   /**
    * slotReady marks full slots, and slotBlink cycles from 0 to 20 while a slot is ready.
    */
   public boolean[] slotReady = new boolean[6];
   public int[] slotBlink = new int[6];
   /**
    * When set, useSkill skips the energy and MP checks and treats its argument as the skill id;
    * the skill clears the flag and resumes the script engine when it ends.
    */
   public boolean autoCast;
   /**
    * Set when input arrives during action 4; when that action ends, onFrameEnd chains into action
    * 5 + actionTier.
    */
   public boolean counterReady;
   /**
    * comboTicks counts ticks since the last hit, and countCombo uses it to decide whether
    * comboCount grows or resets.
    */
   public int comboTicks;
   public int comboCount;
   /**
    * Each bonus array is indexed 0 hp, 1 mp, 2 attack, 3 defense, 4 parry, 5 crit; updateStats
    * adds the three arrays together.
    */
   public int[] buffBonus = new int[6];
   public int[] tempBonus = new int[6];
   public int[] equipBonus = new int[6];
   /**
    * Totals after bonuses. This maxHp hides Unit's maxHp, which recalcStats fills with the base
    * value that code here reaches as super.maxHp.
    */
   public int maxHp;
   public int maxMp;
   public int attackPower2;
   public int defensePower;
   public int totalParryRate;
   public int totalCritChance;
   /**
    * 0, 1 or 2 from the weapon type; onFrameEnd adds it to 5 to choose the follow-up action.
    */
   public byte actionTier;
   /**
    * Slot 0 is the weapon: equipping it also loads action images and copies freeze, burn, poison,
    * crit and lifesteal values.
    */
   public Equipment[] equipment = new Equipment[4];
   public Image bgImage;
   /**
    * Overlay animations for skills 0 to 4, loaded in init; paint and update read entries 0, 1, 2,
    * 3 and 4.
    */
   public AnimSet[] skillAnimations = new AnimSet[5];
   public AnimSet chargeAnimation;
   public AnimSet attackAnimation;
   public Inventory inventory;
   /**
    * True while any timed skill is running; each skill's branch in update sets it and clears it
    * when that skill ends.
    */
   public boolean actionLocked;
   /**
    * Skill 0 state: skillTimer counts ticks up to skillDuration, which useSkill sets to params[0]
    * times 20.
    */
   public int skillDuration;
   public boolean skillActive;
   public int skillTimer;
   /**
    * Extra speed granted by skill 0 from params[2], cleared when skill 0 ends.
    */
   public byte speedBonus;
   /**
    * Skill 1 state: the timer advances only on ticks where DrawUtil.hasTicked is true, until it
    * reaches the overlay animation's last frame.
    */
   public int skill1Duration;
   public boolean skill1Active;
   public int skill1Timer;
   /**
    * healShown is the HP actually restored by skill 1, capped at the missing amount, and
    * healShowTimer counts it down from 40.
    */
   public int healShowTimer;
   public int healShown;
   /**
    * Five x, y pairs filled in init.
    */
   public static int[][] spawnPositions;
   /**
    * Skill 2 state: skill2Duration is the last frame index of the charge animation.
    */
   public boolean skill2Active;
   public int skill2Duration;
   public int skill2Timer;
   /**
    * Skill 3 runs five phases in turn, each with its own timer and duration.
    */
   public boolean skill3Active;
   public int[] skill3Durations = new int[5];
   public int[] skill3Timers = new int[5];
   /**
    * Set when input arrives during action 7 while a weapon of type 11 is equipped; onFrameEnd then
    * chains into action 9.
    */
   public boolean counterPending;
   /**
    * Flags for passive skills 4 to 9, kept at index skill - 4.
    */
   public boolean[] skillLearned = new boolean[6];
   /**
    * Rage state, started when action 9 ends; rageTimer runs past rageDuration once before the flag
    * clears.
    */
   public boolean rageActive;
   public int rageDuration;
   public int rageTimer;
   /**
    * Skill 4 state; while it is active, paint draws skillAnimations[4] at frame skill4Timer.
    */
   public boolean skill4Active;
   public int skill4Timer;
   public int skill4Duration;
   /**
    * Level-up overlay; paint advances levelUpFrame and stops at levelUpDuration.
    */
   public AnimSet levelUpAnimation;
   public boolean levelUpPlaying;
   public int levelUpFrame;
   public int levelUpDuration;
   /**
    * The unit passed to startTargetEffect; paint draws its projectile at two points while it is
    * alive and its sortId is 203.
    */
   public Unit activeAttacker;
   // Sine of 0 to 90 degrees in 3-degree steps, scaled by 100000
   private final int[] sinTable = new int[]{0, 5236, 10453, 15643, 20791, 25882, 30902, 35837, 40674, 45400, 50000, 54464, 58779, 62932, 66913, 70711, 74314, 77715, 80902, 83867, 86603, 89101, 91355, 93358, 95106, 96593, 97815, 98769, 99452, 99863, 100000};
   /**
    * waveDivisors[0] splits the charge animation into waves; with 40 frames and a divisor of 4, a
    * wave comes every 10 ticks.
    */
   private int[] waveDivisors = new int[]{4, 4};
   /**
    * waveLevel counts the waves already dealt, and skills 2 and 3 share it; each final blow deals
    * a quarter less per wave.
    */
   private int waveInterval;
   private int waveLevel;
   /**
    * Set by a successful crit in attack, and cleared whenever handleInput or onFrameEnd starts a
    * new attack action.
    */
   public boolean critical2;


   /**
    * Order matters: heroIndex must be set before the skill file is picked, and sortId 200 maps to
    * entry 0 of the enemy template table, which supplies the hero's base stats.
    */
   public Hero(int index) {
      heroIndex = index;
      this.sortId = 200;
      this.loadTemplate(GameConfig.enemyTemplates[this.sortId - 200]);
      this.kind = 0;
      this.init();
      // Replaces the table read in init, so skillData ends up holding the hero's own file from
      // GameConfig.heroSkillFiles.
      this.loadSkillTable(GameConfig.heroSkillFiles[heroIndex]);
      this.resetAction();
   }

   /**
    * Prepares level 1, an experience goal of 300, a new empty learnedSkills, four energy slots,
    * every image and animation, the slot icon buffers, five spawn points and an empty inventory,
    * and it zeroes all bonuses.
    */
   private void init() {
      this.level = 1;
      this.updateExpRequirement();
      this.comboCount = 1;
      // learnedSkills is static, so every new Hero, including one built by load, starts with an
      // empty list.
      learnedSkills = new Vector(4);
      this.loadSkillTable("/skill.tbd");
      this.skillMaxEnergy = new short[4];
      this.skillEnergy = new short[4];
      if(this.bgImage == null) {
         this.bgImage = DrawUtil.loadImage("/pic/ui_0.p");
      }

      this.skillAnimations[0] = AnimSet.load("/action/m_tyz.n", new Image[]{DrawUtil.loadImage("/action/m_tyz.p")});
      this.skillAnimations[1] = AnimSet.load("/action/m_huifu.n", new Image[]{DrawUtil.loadImage("/action/m_huifu.p")});
      this.skillAnimations[2] = AnimSet.load("/action/m_nu.n", new Image[]{DrawUtil.loadImage("/action/m_nu.p")});
      this.skillAnimations[3] = AnimSet.load("/action/m_jysg.n", new Image[]{DrawUtil.loadImage("/action/m_jysg.p")});
      this.skillAnimations[4] = AnimSet.load("/action/m_qkdny.n", new Image[]{DrawUtil.loadImage("/action/m_qkdny.p")});
      this.chargeAnimation = AnimSet.load("/action/mg08.n", new Image[]{DrawUtil.loadImage("/action/mg08.p")});
      this.attackAnimation = AnimSet.load("/action/mg11.n", new Image[]{DrawUtil.loadImage("/action/mg11.p")});
      this.levelUpAnimation = AnimSet.load("/action/shengji.n", new Image[]{DrawUtil.loadImage("/action/shengji.p")});
      this.skillIcon = DrawUtil.loadImage("/pic/skill_icon.p");
      this.itemImage = DrawUtil.loadImage("/pic/shiwu.p");
      // Both cell sizes are taken from the image height, so each strip is read as a row of square
      // cells picked by column in cacheSkillFrame.
      this.skillIconWidth = this.skillIcon.getHeight();
      this.skillIconHeight = this.skillIcon.getHeight();
      this.itemIconWidth = this.itemImage.getHeight();
      this.itemIconHeight = this.itemImage.getHeight();
      // In debug mode the records for skills 2 and 3 deal 9999 damage.
      if(Unit.debugMode) {
         skillData[2].damage = 9999;
         skillData[3].damage = 9999;
      }

      this.skillFrameBuffers = new int[4][];
      this.itemFrameBuffers = new int[2][];
      spawnPositions = new int[5][2];
      spawnPositions[0][0] = 60;
      spawnPositions[0][1] = 80;
      spawnPositions[1][0] = 180;
      spawnPositions[1][1] = 80;
      spawnPositions[2][0] = 120;
      spawnPositions[2][1] = 160;
      spawnPositions[3][0] = 60;
      spawnPositions[3][1] = 240;
      spawnPositions[4][0] = 180;
      spawnPositions[4][1] = 240;
      this.inventory = new Inventory();

      for(int i = 0; i < 6; ++i) {
         this.buffBonus[i] = 0;
         this.tempBonus[i] = 0;
         this.equipBonus[i] = 0;
      }

      this.activeAttacker = null;
   }

   /**
    * Drops image references so they can be collected; paint, equipSkillSlot and the slot code in
    * update use these objects, so call this only once the hero is no longer drawn or updated.
    */
   public final void releaseResources() {
      this.activeAttacker = null;
      this.bgImage = null;

      for(int i = 0; i < this.skillAnimations.length; ++i) {
         this.skillAnimations[i].images = null;
         this.skillAnimations[i] = null;
      }

      this.chargeAnimation.images = null;
      this.chargeAnimation = null;
      this.attackAnimation.images = null;
      this.attackAnimation = null;
      this.skillIcon = null;
      this.itemImage = null;
   }

   /**
    * Copies one cell of an icon strip into a pixel buffer: the source is drawn shifted left by
    * column times width, so only that cell lands in the width by height frame, over a solid
    * background fill. For example, column 2 with width 24 is drawn at x = -48.
    */
   public static void cacheSkillFrame(Image source, int[][] buffers, int slot, int column, int width, int height) {
      Image frame = Image.createImage(width, height);
      Graphics graphics = frame.getGraphics();
      graphics.setColor(5853785);
      graphics.fillRect(0, 0, width, height);
      graphics.setClip(0, 0, width, height);
      graphics.drawImage(source, -column * width, 0, 0);
      buffers[slot] = DrawUtil.getPixels(frame, 0, 0, width, height);
   }

   /**
    * Replaces the alpha byte of the icon's pixels with a fixed partial value and keeps their
    * colour, which dims the icon until drawRadialMask restores it.
    */
   private static void applyTranslucency(int[] pixels, int width, int height) {
      for(int x = 0; x < height; ++x) {
         for(int y = 0; y < width; ++y) {
            setPixelTranslucent(pixels, x, y, height);
         }
      }

   }

   private static void setPixelTranslucent(int[] pixels, int x, int y, int stride) {
      setPixelAlpha(pixels, x, y, stride, 1342177280);
   }

   /**
    * Keeps the low 24 colour bits (mask 16777215) and ORs in the given alpha byte; callers pass
    * -16777216 for fully opaque.
    */
   private static void setPixelAlpha(int[] pixels, int x, int y, int stride, int alpha) {
      pixels[y * stride + x] = pixels[y * stride + x] & 16777215 | alpha;
   }

   /**
    * Rebuilds the base values from the template and the level, then refills HP and MP and resets
    * the totals to the base without bonuses. For example, maxHp 100 with hpPerLevel 20 at level 3
    * gives 140. Call updateStats afterwards to add the bonuses back.
    */
   public final void recalcStats() {
      super.recalcStats();
      super.maxHp = this.template.maxHp + (this.level - 1) * this.template.hpPerLevel;
      this.hp = super.maxHp;
      this.baseMaxMp = this.template.maxMp + (this.level - 1) * this.template.mpPerLevel;
      this.mp = this.baseMaxMp;
      this.attackPower = this.template.attack[0] + (this.level - 1) * this.template.attackPerLevel[0];
      this.maxHp = super.maxHp;
      this.maxMp = this.baseMaxMp;
      this.attackPower2 = this.attackPower;
      this.defensePower = this.defense;
      this.totalParryRate = this.parryRate;
      this.totalCritChance = this.critChance;
   }

   /**
    * Each level multiplies the goal by 120 + 100/level percent, using integer division. Level 2
    * gives 170 percent, so 300 becomes 510; level 3 gives 153 percent, so 510 becomes 780.
    */
   private void updateExpRequirement() {
      if(this.level == 1) {
         this.nextLevelExp = 300;
      } else {
         int percent = 120 + 100 / this.level;
         this.nextLevelExp = this.nextLevelExp * percent / 100;
      }

   }

   /**
    * The loop spends leftover experience on several levels at once, and each level refills HP and
    * MP through updateStats(true). The banner and overlay play only when sortId is not 200.
    */
   public final void addExperience(int amount) {
      this.exp += amount;
      while(this.exp >= this.nextLevelExp) {
         this.exp -= this.nextLevelExp;
         ++this.level;
         this.updateExpRequirement();
         this.recalcStats();
         this.updateStats(true);
         if(this.sortId != 200) {
            this.levelUpPlaying = true;
            this.levelUpDuration = this.levelUpAnimation.actions[0].size - 1;
            DoMidlet.instance.canvas.queueBanner("等级提升为" + this.level);
         }
      }

   }

   /**
    * With reset the old values stay at 1, so HP and MP become full; without it they keep their
    * share of the maximum. For example, 50 of 100 HP with a new maximum of 120 becomes 60.
    */
   private void updateStats(boolean reset) {
      int oldHp = 1;
      int oldMaxHp = 1;
      int oldMp = 1;
      int oldMaxMp = 1;
      if(!reset) {
         oldHp = this.hp;
         oldMp = this.mp;
         oldMaxHp = this.maxHp;
         oldMaxMp = this.maxMp;
      }

      // Learned passive skills 4 to 9 add a percentage to each stat
      byte[] percentBonus = new byte[6];

      for(int i = 0; i < percentBonus.length; ++i) {
         if(this.skillLearned[i]) {
            // The passive's percentage is the first param of its record, parsed as a byte;
            // unlearned passives add 0.
            percentBonus[i] = Byte.parseByte(skillData[4 + i].params[0]);
         }
      }

      // Base from recalcStats plus flat bonuses, then the passive percentage: 200 base, 50 from
      // gear and a 10 percent passive give 250 * 110 / 100 = 275.
      this.maxHp = (super.maxHp + this.buffBonus[0] + this.tempBonus[0] + this.equipBonus[0]) * (100 + percentBonus[0]) / 100;
      this.maxMp = (this.baseMaxMp + this.buffBonus[1] + this.tempBonus[1] + this.equipBonus[1]) * (100 + percentBonus[1]) / 100;
      // HP and MP keep their old share of the maximum, or are filled on reset
      this.hp = this.maxHp * oldHp / oldMaxHp;
      this.mp = this.maxMp * oldMp / oldMaxMp;
      this.attackPower2 = (this.attackPower + this.buffBonus[2] + this.tempBonus[2] + this.equipBonus[2]) * (100 + percentBonus[2]) / 100;
      this.defensePower = (this.defense + this.buffBonus[3] + this.tempBonus[3] + this.equipBonus[3]) * (100 + percentBonus[3]) / 100;
      this.totalParryRate = (this.parryRate + this.buffBonus[4] + this.tempBonus[4] + this.equipBonus[4]) * (100 + percentBonus[4]) / 100;
      // Parry is on a 0 to 10000 scale, matching rollParry.
      if(this.totalParryRate > 10000) {
         this.totalParryRate = 10000;
      }

      // Crit chance gets flat bonuses only, with no passive percentage, and is capped at 80.
      this.totalCritChance = this.critChance + this.buffBonus[5] + this.tempBonus[5] + this.equipBonus[5];
      if(this.totalCritChance > 80) {
         this.totalCritChance = 80;
      }

   }

   /**
    * Refills HP and MP with the current bonuses and returns to the default action.
    */
   public final void refreshStats() {
      this.updateStats(true);
      this.resetAction();
   }

   /**
    * 0 or less never parries and exactly 10000 always does; otherwise a random value from 0 to
    * 10000 must fall below the rate, so 2500 succeeds on rolls under 2500.
    */
   public final boolean rollParry() {
      return this.totalParryRate <= 0?false:(this.totalParryRate == 10000?true:DrawUtil.randomRange(0, 10000) < this.totalParryRate);
   }

   /**
    * Same scheme on a 0 to 100 scale: 0 never crits, 100 always does, and other values compare
    * against a random roll.
    */
   public final boolean rollCrit() {
      return this.totalCritChance == 0?false:(this.totalCritChance == 100?true:DrawUtil.randomRange(0, 100) < this.totalCritChance);
   }

   /**
    * Adding a skill that is already learned does nothing. An active skill goes into the slot at
    * its position in learnedSkills, so learning skill 1 after a passive puts it in slot 1.
    * Passives 4 to 8 rebuild stats at once; skill 9 only sets its flag, which rollSkillProc reads.
    */
   public final void learnSkill(int skill) {
      int count = learnedSkills.size();

      for(int i = 0; i < count; ++i) {
         if(((Integer)learnedSkills.elementAt(i)).intValue() == skill) {
            return;
         }
      }

      learnedSkills.addElement(new Integer(skill));
      count = learnedSkills.size();
      if(skill < 4) {
         GameConfig.slotIds[count - 1] = skill;
         this.equipSkillSlot(count - 1, skill);
      } else if(skill < 10) {
         this.skillLearned[skill - 4] = true;
         if(skill < 9) {
            this.updateStats(false);
         }
      }

   }

   /**
    * Forgetting an active skill clears every slot that holds it. Forgetting passives 4 to 9 clears
    * their flag.
    */
   public final void forgetSkill(int skill) {
      for(int index = 0; index < learnedSkills.size(); ++index) {
         if(((Integer)learnedSkills.elementAt(index)).intValue() == skill) {
            // After removing the element the loop returns or breaks, so it never reads past the
            // shifted entries.
            learnedSkills.removeElementAt(index);
            if(skill < 4) {
               for(int slot = 0; slot < 4; ++slot) {
                  if(GameConfig.slotIds[slot] == skill) {
                     GameConfig.slotIds[slot] = -1;
                  }
               }

               return;
            }

            if(skill < 10) {
               this.skillLearned[skill - 4] = false;
            }
            break;
         }
      }

   }

   /**
    * Caches the icon cell for the skill's iconType and starts the slot fully charged, so a newly
    * placed skill can be cast at once.
    */
   public final void equipSkillSlot(int slot, int skill) {
      cacheSkillFrame(this.skillIcon, this.skillFrameBuffers, slot, getSkillType(skill), this.skillIconWidth, this.skillIconHeight);
      // The recharge time in ticks is the record's cooldown times 20, so a cooldown of 5 needs
      // 100 ticks.
      this.skillMaxEnergy[slot] = (short)(skillData[skill].cooldown * 20);
      this.skillEnergy[slot] = this.skillMaxEnergy[slot];
   }

   /**
    * Called after a cast: energy drops to 0 and the icon dims, then update refills it by one per
    * tick and uncovers the icon by angle.
    */
   public final void resetSkillEnergy(int slot) {
      this.skillEnergy[slot] = 0;
      applyTranslucency(this.skillFrameBuffers[slot], this.skillIconWidth, this.skillIconHeight);
   }

   /**
    * Same as resetSkillEnergy for item slots, whose charge refills to 20.
    */
   public final void resetItemCharge(int slot) {
      this.itemCharge[slot] = 0;
      applyTranslucency(this.itemFrameBuffers[slot], this.itemIconWidth, this.itemIconHeight);
   }

   /**
    * When moveState is 0 it starts action 4 and clears the crit flag. Otherwise input during
    * action 4 queues the follow-up, input during action 7 with a type 11 weapon queues action 9,
    * and a pressed direction turns the hero.
    */
   public final void handleInput() {
      if(this.moveState == 0) {
         this.critical2 = false;
         this.setActionType((byte)4);
      } else {
         if(this.actionType == 4) {
            this.counterReady = true;
         } else if(this.actionType == 7) {
            if(this.equipment[0] != null) {
               if(this.equipment[0].template.weaponType == 11) {
                  this.counterPending = true;
               }
            }
         }

         if(DoMidlet.instance.canvas.isDirectionPressed()) {
            this.setDirection((byte)DoMidlet.instance.canvas.getPressedDirection());
         }

      }
   }

   public static boolean canAct() {
      return true;
   }

   /**
    * Needs passive skill 9, which is index 5 in skillLearned; the chance is that record's first
    * param, out of 100.
    */
   public final boolean rollSkillProc() {
      return this.skillLearned[5] && DrawUtil.randomRange(0, 100) < Byte.parseByte(skillData[9].params[0]);
   }

   /**
    * Returns -1 when index is past the end of the list, so getSkillName and getSkillDescription
    * return null there.
    */
   public static int getLearnedSkill(int index) {
      int skill = -1;
      if(learnedSkills.size() > index) {
         skill = ((Integer)learnedSkills.elementAt(index)).intValue();
      }

      return skill;
   }

   public static int getSkillType(int skill) {
      return skillData[skill].iconType;
   }

   public static String getSkillName(int index) {
      String name = null;
      int skill = getLearnedSkill(index);
      if(skill >= 0) {
         name = skillData[skill].name;
      }

      return name;
   }

   public static String getSkillDescription(int index) {
      String description = null;
      int skill = getLearnedSkill(index);
      if(skill >= 0) {
         description = skillData[skill].description;
      }

      return description;
   }

   /**
    * Reads the skill records at path into skillData. On any error the stack trace is printed and
    * whatever was read stays, with records never reached left null; both streams are closed in the
    * finally block.
    */
   private void loadSkillTable(String path) {
      InputStream input = null;
      DataInputStream data = null;

      try {
         input = this.getClass().getResourceAsStream(path);
         data = new DataInputStream(input);
         // The file starts with a record count; each record is a discarded byte, name,
         // description, icon byte, three shorts, a mode byte and a param string, read in exactly
         // this order.
         int count = data.readInt();
         skillData = new FileInfo[count];

         for(int i = 0; i < count; ++i) {
            skillData[i] = new FileInfo();
            data.readByte();
            skillData[i].name = data.readUTF();
            skillData[i].description = data.readUTF();
            skillData[i].iconType = data.readByte();
            skillData[i].cooldown = data.readShort();
            skillData[i].mpCost = data.readShort();
            skillData[i].damage = data.readShort();
            skillData[i].mode = data.readByte();
            // Params are kept as strings split on commas; callers parse single entries with
            // Byte.parseByte or Short.parseShort, which throw if the text does not fit.
            skillData[i].params = DrawUtil.split(data.readUTF(), ',');
         }
      } catch (Exception e) {
         e.printStackTrace();
      } finally {
         try {
            if(data != null) {
               data.close();
            }
         } catch (IOException e) {
            e.printStackTrace();
         }

         try {
            if(input != null) {
               input.close();
            }
         } catch (IOException e) {
            e.printStackTrace();
         }

      }
   }

   /**
    * Maps charge to degrees and rounds down to a multiple of 3 so quarterSin reads a whole table
    * entry: 37 of 100 gives 133, then 132. skillMaxEnergy must be nonzero, so a skill with
    * cooldown 0 in a slot would fail here.
    */
   private int skillChargeAngle(int slot) {
      int angle = this.skillEnergy[slot] * 360 / this.skillMaxEnergy[slot];
      return angle / 3 * 3;
   }

   /**
    * Items charge to 20, so a charge of 7 gives 126 degrees.
    */
   private int itemChargeAngle(int slot) {
      int angle = this.itemCharge[slot] * 360 / 20;
      return angle / 3 * 3;
   }

   /**
    * Casting needs full energy and strictly more MP than the cost in the record's mpCost field; if
    * it fails, only a message is shown.
    */
   private boolean tryConsumeSkill(int slot) {
      // The slot is mapped to a skill id through GameConfig.slotIds. With MP 30 and a cost of 30
      // the cast fails, because MP must exceed the cost.
      byte skill = (byte)GameConfig.slotIds[slot];
      if(this.skillEnergy[slot] >= this.skillMaxEnergy[slot]) {
         if(this.mp > skillData[skill].mpCost) {
            this.mp -= skillData[skill].mpCost;
            this.activeSkill = skill;
            return true;
         }

         DoMidlet.instance.canvas.addMessage("{fc=s0,bc=0}能量不足！");
      } else {
         DoMidlet.instance.canvas.addMessage("{fc=s0,bc=0}技能还没准备好！");
      }

      return false;
   }

   /**
    * Clears buffs, temporary bonuses and every running skill flag after death; equipBonus stays,
    * so worn gear still counts.
    */
   public final void resetState() {
      super.resetState();
      this.hitFlash = 0;

      for(int i = 0; i < 6; ++i) {
         this.buffBonus[i] = 0;
         this.tempBonus[i] = 0;
      }

      this.counterReady = false;
      this.skill1Active = false;
      this.skill2Active = false;
      this.skill3Active = false;
      this.skill4Active = false;
      this.counterPending = false;
      this.rageActive = false;
   }

   /**
    * Writes fields in the exact order load reads them, then each equipment slot as a present flag
    * plus data, the weapon's action name or "0", the learned skill ids and the inventory. Failures
    * are printed and rethrown.
    */
   public final void save(DataOutputStream out) throws IOException {
      try {
         out.writeByte(heroIndex);
         out.writeByte(this.level);
         out.writeInt(this.exp);
         out.writeInt(this.nextLevelExp);
         out.writeInt(this.x);
         out.writeInt(this.y);
         out.writeByte(this.facing);
         out.writeInt(this.hp);
         out.writeInt(this.mp);
         out.writeInt(this.maxHp);
         out.writeInt(this.maxMp);
         out.writeInt(this.equipBonus[4]);

         for(int i = 0; i < this.equipment.length; ++i) {
            if(this.equipment[i] == null) {
               out.writeBoolean(false);
            } else {
               out.writeBoolean(true);
               this.equipment[i].save(out);
            }
         }

         if(this.equipment[0] != null) {
            out.writeUTF(this.equipment[0].template.actionName);
         } else {
            out.writeUTF("0");
         }

         out.writeInt(learnedSkills.size());

         for(int i = 0; i < learnedSkills.size(); ++i) {
            out.writeInt(((Integer)learnedSkills.elementAt(i)).intValue());
         }

         this.inventory.save(out);
      } catch (Exception e) {
         e.printStackTrace();
         throw e;
      }

   }

   /**
    * Builds a fresh Hero, which reloads assets and empties the static learnedSkills, then
    * overwrites its fields from the stream in save's order. recalcStats runs first, so the saved
    * HP and MP values replace the refilled ones.
    */
   public static Hero load(DataInputStream in) throws IOException {
      Hero hero = null;

      try {
         heroIndex = in.readByte();
         hero = new Hero(heroIndex);
         hero.level = in.readByte();
         hero.recalcStats();
         hero.exp = in.readInt();
         hero.nextLevelExp = in.readInt();
         hero.x = in.readInt();
         hero.y = in.readInt();
         hero.facing = in.readByte();
         hero.hp = in.readInt();
         hero.mp = in.readInt();
         hero.maxHp = in.readInt();
         hero.maxMp = in.readInt();
         // The saved crit bonus is the equipment's, which equipping it below adds again.
         in.readInt();

         for(int i = 0; i < hero.equipment.length; ++i) {
            if(!in.readBoolean()) {
               hero.equipment[i] = null;
            } else {
               // Goes through equip so equipBonus, weapon effects and action images are rebuilt;
               // equip's updateStats scales HP and MP using the values just read.
               hero.equip((byte)i, Equipment.load(in));
            }
         }

         String actionName = in.readUTF();
         if(!actionName.equals("0")) {
            hero.loadActionFiles(actionName, hero.equipment[0].template.weaponType);
         }

         int count = in.readInt();

         // Skill ids are appended in saved order, and passives 4 to 9 get their flags back.
         for(int i = 0; i < count; ++i) {
            int skill = in.readInt();
            learnedSkills.addElement(new Integer(skill));
            if(skill > 3 && skill < 10) {
               hero.skillLearned[skill - 4] = true;
            }
         }

         hero.inventory = Inventory.load(in);
      } catch (Exception e) {
         e.printStackTrace();
         throw e;
      }

      return hero;
   }

   /**
    * Image 1 of the action set is the weapon's own image, and image 2 depends on the weapon tier.
    * For example, weapon type 5 falls in tier 1 and loads zwj_ddg.
    */
   private void loadActionFiles(String actionName, byte weaponType) {
      this.actionSet.images[1] = DrawUtil.loadImage("/action/" + actionName + ".p");
      if(weaponType < 4) {
         this.actionTier = 0;
         this.actionSet.images[2] = DrawUtil.loadImage("/action/" + actionFileSuffixes[0] + ".p");
      } else if(weaponType < 8) {
         this.actionTier = 1;
         this.actionSet.images[2] = DrawUtil.loadImage("/action/" + actionFileSuffixes[1] + ".p");
      } else {
         this.actionTier = 2;
         this.actionSet.images[2] = DrawUtil.loadImage("/action/" + actionFileSuffixes[2] + ".p");
      }

   }

   /**
    * Each accepted type goes to its own inventory list; a Slot also updates the canvas item count.
    * The message is shown for any non-null reward.
    */
   public final void obtainReward(Object reward) {
      if(reward != null) {
         String description = null;
         if(reward instanceof Equipment) {
            this.inventory.addEquipment((Equipment)reward);
            description = ((Equipment)reward).getDescription();
         } else if(reward instanceof Slot) {
            this.inventory.addItem(((Slot)reward).info, 1);
            DoMidlet.instance.canvas.adjustItemCount(((Slot)reward).info, 1, true);
            description = ((Slot)reward).describe();
         } else if(reward instanceof ConsumableStack) {
            this.inventory.addConsumable(((ConsumableStack)reward).type, 1);
            description = ((ConsumableStack)reward).describe();
         }

         DoMidlet.instance.canvas.addMessage("得到了" + description);
      }

   }

   // Makes the part of the icon swept so far by the given angle fully opaque again
   private void drawRadialMask(int[] pixels, int angle, int width, int height) {
      // Angles are measured clockwise from the top: quadrant 1 is top-right, 2 bottom-right, 3
      // bottom-left and 4 top-left. Within the current quadrant a pixel becomes opaque when its
      // offset from the centre lies on the swept side of the line at lineAngle = 90 - angle.
      // Earlier quadrants are filled whole only up to 145, 225 or 315 degrees; past that they keep
      // the opaque pixels from earlier ticks.
      int halfWidth = width >> 1;
      int halfHeight = height >> 1;
      int edge = 0;
      if(angle > 0 && angle <= 90) {
         // With angle 45 the sine and cosine match, so edge equals dy and every pixel whose dx is
         // at most dy, between the vertical and the diagonal, turns opaque.
         int lineAngle = -angle + 90;

         for(int y = 0; y < halfHeight; ++y) {
            for(int x = halfWidth; x < width; ++x) {
               int dy = halfWidth - y;
               int dx = x - halfWidth;
               // A zero sine means the line lies on the quadrant's edge, as at 90 degrees, so the
               // pixel is made opaque directly instead of dividing by zero.
               if(this.sinDegrees(lineAngle) == 0) {
                  setPixelAlpha(pixels, x, y, height, -16777216);
               } else {
                  edge = dy * this.cosDegrees(lineAngle) / this.sinDegrees(lineAngle);
               }

               if(edge >= dx) {
                  setPixelAlpha(pixels, x, y, height, -16777216);
               }
            }
         }

      } else if(angle > 90 && angle <= 180) {
         if(angle <= 145) {
            for(int y = 0; y < halfHeight; ++y) {
               for(int x = halfWidth; x < width; ++x) {
                  setPixelAlpha(pixels, x, y, height, -16777216);
               }
            }
         }

         int lineAngle = -angle + 90;

         for(int y = halfHeight; y < height; ++y) {
            for(int x = halfWidth; x < width; ++x) {
               int dy = halfWidth - y;
               int dx = x - halfWidth;
               if(this.sinDegrees(lineAngle) == 0) {
                  setPixelAlpha(pixels, x, y, height, -16777216);
               } else {
                  edge = dy * this.cosDegrees(lineAngle) / this.sinDegrees(lineAngle);
               }

               if(edge <= dx) {
                  setPixelAlpha(pixels, x, y, height, -16777216);
               }
            }
         }

      } else if(angle > 180 && angle <= 270) {
         if(angle <= 225) {
            for(int y = halfHeight; y < height; ++y) {
               for(int x = halfWidth; x < width; ++x) {
                  setPixelAlpha(pixels, x, y, height, -16777216);
               }
            }
         }

         int lineAngle = -angle + 90;

         for(int y = halfHeight; y < height; ++y) {
            for(int x = 0; x < halfWidth; ++x) {
               int dy = halfWidth - y;
               int dx = x - halfWidth;
               if(this.sinDegrees(lineAngle) == 0) {
                  setPixelAlpha(pixels, x, y, height, -16777216);
               } else {
                  edge = dy * this.cosDegrees(lineAngle) / this.sinDegrees(lineAngle);
               }

               if(edge <= dx) {
                  setPixelAlpha(pixels, x, y, height, -16777216);
               }
            }
         }

      } else if(angle > 270 && angle <= 360) {
         if(angle <= 315) {
            for(int y = halfHeight; y < height; ++y) {
               for(int x = 0; x < halfWidth; ++x) {
                  setPixelAlpha(pixels, x, y, height, -16777216);
               }
            }
         }

         int lineAngle = -angle + 90;

         for(int y = 0; y < halfHeight; ++y) {
            for(int x = 0; x < halfWidth; ++x) {
               int dy = halfWidth - y;
               int dx = x - halfWidth;
               if(this.sinDegrees(lineAngle) == 0) {
                  setPixelAlpha(pixels, x, y, height, -16777216);
               } else {
                  edge = dy * this.cosDegrees(lineAngle) / this.sinDegrees(lineAngle);
               }

               if(edge >= dx) {
                  setPixelAlpha(pixels, x, y, height, -16777216);
               }
            }
         }

      }
   }

   /**
    * Brings degrees into 0 to 359, then folds it into the first quadrant with the sign of the
    * sine: 210 gives -quarterSin(30) = -50000, and -45 becomes 315, giving -70711.
    */
   private int sinDegrees(int degrees) {
      int angle = degrees % 360;
      if(angle < 0) {
         angle += 360;
      }

      return angle <= 90?this.quarterSin(angle):(angle <= 180?this.quarterSin(180 - angle):(angle <= 270?-this.quarterSin(angle - 180):-this.quarterSin(360 - angle)));
   }

   /**
    * Cosine as the sine shifted by 90 degrees, with the same scale of 100000.
    */
   private int cosDegrees(int degrees) {
      return this.sinDegrees(degrees + 90);
   }

   /**
    * degrees must lie in 0 to 90; integer division picks the entry at or below it, so 46 reads the
    * value for 45.
    */
   private int quarterSin(int degrees) {
      return this.sinTable[degrees / 3];
   }

   /**
    * Primes the attacker's projectile: it starts at the hero's position and also targets a random
    * point within 25 horizontally and 30 vertically, and paint draws it at both points while its
    * windup or flight frames last.
    */
   public final void startTargetEffect(Unit unit, int windup, int mode) {
      this.activeAttacker = unit;
      unit.windupFrames = windup;
      unit.flightCounter = 0;
      unit.throwMode = mode;
      unit.hitX1 = this.x;
      unit.hitY1 = this.y;
      unit.hitX2 = this.x + DrawUtil.randomRange(-25, 25);
      unit.hitY2 = this.y + DrawUtil.randomRange(-30, 30);
   }

   /**
    * A null item empties the slot. Swapping takes the old item's bonuses off and returns it to the
    * inventory before the new item's are added, so equipBonus never counts two items in one slot.
    * Only slot 0 touches action images and attack effects, and updateStats(false) keeps the HP and
    * MP shares.
    */
   public final void equip(byte slot, Equipment item) {
      if(item != null) {
         this.inventory.removeEquipment(item);
         if(this.equipment[slot] != null) {
            this.equipBonus[0] -= this.equipment[slot].template.hpBonus;
            this.equipBonus[1] -= this.equipment[slot].template.mpBonus;
            this.equipBonus[2] -= this.equipment[slot].template.attackBonus;
            this.equipBonus[3] -= this.equipment[slot].template.defenseBonus;
            this.equipBonus[4] -= this.equipment[slot].template.parryBonus;
            this.inventory.addEquipment(this.equipment[slot]);
         }

         this.equipment[slot] = item;
         this.equipBonus[0] += this.equipment[slot].template.hpBonus;
         this.equipBonus[1] += this.equipment[slot].template.mpBonus;
         this.equipBonus[2] += this.equipment[slot].template.attackBonus;
         this.equipBonus[3] += this.equipment[slot].template.defenseBonus;
         this.equipBonus[4] += this.equipment[slot].template.parryBonus;
         if(slot == 0) {
            this.loadActionFiles(item.template.actionName, item.template.weaponType);
            this.freezeChance = item.freezeChance;
            this.freezeDuration = item.freezeDuration;
            this.burnChance = item.burnChance;
            this.burnDuration = item.burnDuration;
            this.burnAmount = item.burnAmount;
            this.poisonChance = item.poisonChance;
            this.poisonDuration = item.poisonDuration;
            this.poisonAmount = item.poisonAmount;
            // The weapon's crit bonus is a percentage of the base crit, with a minimum of 1. For
            // example, base 10 with a 5 percent bonus gives 0, which becomes 1.
            this.equipBonus[5] = this.critChance * item.strikeChance / 100 < 1?1:this.critChance * item.strikeChance / 100;
            this.lifestealPct = item.lifestealPct;
            // When a weapon has several effects, the last positive check wins, so lifesteal outranks
            // poison, which outranks burn, which outranks freeze.
            if(this.freezeChance > 0) {
               this.attackType = 2;
            }

            if(this.burnChance > 0) {
               this.attackType = 1;
            }

            if(this.poisonChance > 0) {
               this.attackType = 3;
            }

            if(this.lifestealPct > 0) {
               this.attackType = 5;
            }
         }
      } else {
         if(this.equipment[slot] != null) {
            this.equipBonus[0] -= this.equipment[slot].template.hpBonus;
            this.equipBonus[1] -= this.equipment[slot].template.mpBonus;
            this.equipBonus[2] -= this.equipment[slot].template.attackBonus;
            this.equipBonus[3] -= this.equipment[slot].template.defenseBonus;
            this.equipBonus[4] -= this.equipment[slot].template.parryBonus;
            this.inventory.addEquipment(this.equipment[slot]);
            this.equipment[slot] = null;
         }

         // An empty weapon slot returns to the default action images at tier 0 and clears every
         // weapon effect and the crit bonus.
         if(slot == 0) {
            this.attackType = 0;
            this.loadActionFiles("zwj_chunyang", (byte)0);
            this.freezeChance = 0;
            this.freezeDuration = 0;
            this.burnChance = 0;
            this.burnDuration = 0;
            this.burnAmount = 0;
            this.poisonChance = 0;
            this.poisonDuration = 0;
            this.poisonAmount = 0;
            this.equipBonus[5] = 0;
            this.lifestealPct = 0;
         }
      }

      this.updateStats(false);
   }

   /**
    * On success a cast either uses the slot directly under autoCast or spends the slot's energy,
    * then starts the skill's timed state and switches to action 8. Skill 0 is a buff lasting
    * params[0] times 20 ticks, skill 1 a heal, and skills 2 and 3 hold every enemy and deal damage
    * in waves that update drives.
    */
   public final void useSkill(int slot) {
      if(this.autoCast || this.tryConsumeSkill(slot)) {
         if(this.autoCast) {
            this.activeSkill = (byte)slot;
         } else {
            this.resetSkillEnergy(slot);
         }

         int left = DoMidlet.instance.canvas.cameraX;
         int top = DoMidlet.instance.canvas.cameraY;
         switch(this.activeSkill) {
         case 0:
            this.skillActive = true;
            this.skillDuration = Short.parseShort(skillData[0].params[0]) * 20;
            this.skillTimer = 0;
            this.activateSkill();
            break;
         case 1:
            this.skill1Active = true;
            this.skill1Duration = this.skillAnimations[1].actions[0].size - 1;
            this.skill1Timer = 0;
            this.activateSkill();
            break;
         case 2:
            DoMidlet.instance.canvas.enemiesFrozen = true;
            // Fourteen effects are placed around the corners, sides, top and bottom of a 240 by
            // 320 area from the camera origin, centring the top and bottom ones by half the
            // animation width.
            this.spawnEffect(this, this.attackAnimation, 6, left, top, (byte)42, (byte)15, false, false, false);
            this.spawnEffect(this, this.attackAnimation, 7, left + 240, top, (byte)32, (byte)15, false, false, false);
            this.spawnEffect(this, this.attackAnimation, 4, left, top + 320, (byte)41, (byte)15, false, false, false);
            this.spawnEffect(this, this.attackAnimation, 5, left + 240, top + 320, (byte)31, (byte)15, false, false, false);
            this.spawnEffect(this, this.attackAnimation, 0, left, top + 100, (byte)3, (byte)15, false, false, false);
            this.spawnEffect(this, this.attackAnimation, 0, left, top + 150, (byte)3, (byte)15, false, false, false);
            this.spawnEffect(this, this.attackAnimation, 0, left, top + 200, (byte)3, (byte)15, false, false, false);
            this.spawnEffect(this, this.attackAnimation, 1, left + 240, top + 100, (byte)2, (byte)15, false, false, false);
            this.spawnEffect(this, this.attackAnimation, 1, left + 240, top + 150, (byte)2, (byte)15, false, false, false);
            this.spawnEffect(this, this.attackAnimation, 1, left + 240, top + 200, (byte)2, (byte)15, false, false, false);
            this.spawnEffect(this, this.attackAnimation, 3, left + 80 - (this.attackAnimation.width >> 1), top, (byte)1, (byte)15, false, false, false);
            this.spawnEffect(this, this.attackAnimation, 3, left + 160 - (this.attackAnimation.width >> 1), top, (byte)1, (byte)15, false, false, false);
            this.spawnEffect(this, this.attackAnimation, 2, left + 80 - (this.attackAnimation.width >> 1), top + 320, (byte)0, (byte)15, false, false, false);
            this.spawnEffect(this, this.attackAnimation, 2, left + 160 - (this.attackAnimation.width >> 1), top + 320, (byte)0, (byte)15, false, false, false);
            this.skill2Active = true;
            this.skill2Duration = this.chargeAnimation.actions[0].size - 1;
            this.skill2Timer = 0;
            // The charge animation needs at least waveDivisors[0] frames; otherwise the interval
            // is 0 and the modulo in update would divide by zero.
            this.waveInterval = this.chargeAnimation.actions[0].size / this.waveDivisors[0];
            this.waveLevel = 0;

            for(int i = 0; i < DoMidlet.instance.canvas.enemyVec.size(); ++i) {
               Unit enemy = (Unit)DoMidlet.instance.canvas.enemyVec.elementAt(i);
               // Marking enemies as held lets the final blow of the skill clear the mark;
               // attack also clears it.
               enemy.held = true;
            }
            break;
         case 3:
            DoMidlet.instance.canvas.enemiesFrozen = true;
            this.skill3Active = true;

            for(int i = 0; i < 5; ++i) {
               if(i < 2) {
                  // Phases 0 and 1 use their own action lengths, and phases 2 to 4 reuse the
                  // length of action 2.
                  this.skill3Durations[i] = this.skillAnimations[3].actions[i].size - 1;
               } else {
                  this.skill3Durations[i] = this.skillAnimations[3].actions[2].size - 1;
               }

               this.skill3Timers[i] = 0;
            }

            this.waveLevel = 0;

            for(int i = 0; i < DoMidlet.instance.canvas.enemyVec.size(); ++i) {
               Unit enemy = (Unit)DoMidlet.instance.canvas.enemyVec.elementAt(i);
               enemy.held = true;
            }
         }

         this.setActionType((byte)8);
      }
   }

   /**
    * Skill 0 sets a temporary parry bonus and speed. Skill 1 heals a percentage of the base
    * maximum: 30 percent of 200 is 60, but at 170 HP healShown is 30, while changeHp caps HP at
    * the total maximum.
    */
   private void activateSkill() {
      switch(this.activeSkill) {
      case 0:
         this.tempBonus[4] = Short.parseShort(skillData[0].params[1]);
         this.speedBonus = Byte.parseByte(skillData[0].params[2]);
         break;
      case 1:
         int heal = super.maxHp * Byte.parseByte(skillData[1].params[0]) / 100;
         this.healShown = heal < super.maxHp - this.hp?heal:super.maxHp - this.hp;
         this.healShowTimer = 40;
         this.changeHp(heal);
      }

      if(this.autoCast) {
         this.autoCast = false;
         DoMidlet.instance.canvas.scriptEngine.resume();
      }

   }

   /**
    * A hit within 40 ticks of the last one grows the combo, and every fifth hit adds a tenth of
    * the flat attack sum, at least 1: with a sum of 85, hits 5, 10 and so on add 8. A late hit
    * resets the count to 1 and attack to the flat sum.
    */
   public final void countCombo() {
      if(this.comboTicks < 40) {
         ++this.comboCount;
         if(this.comboCount % 5 == 0) {
            this.attackPower2 += (this.attackPower + this.buffBonus[2] + this.tempBonus[2] + this.equipBonus[2]) / 10 > 0?(this.attackPower + this.buffBonus[2] + this.tempBonus[2] + this.equipBonus[2]) / 10:1;
         }
      } else {
         this.comboCount = 1;
         this.attackPower2 = this.attackPower + this.buffBonus[2] + this.tempBonus[2] + this.equipBonus[2];
      }

      this.comboTicks = 0;
   }

   /**
    * Clamps HP between 0 and the total maxHp from updateStats.
    */
   public final void changeHp(int amount) {
      this.hp += amount;
      if(this.hp > this.maxHp) {
         this.hp = this.maxHp;
      } else if(this.hp < 0) {
         this.hp = 0;
      }

   }

   /**
    * sortId 218 stops looping, and one that explodes on death switches to action 5 and takes no
    * damage. Damage is attack minus defense with up to 5 percent spread: 100 against 40 gives 60,
    * plus or minus 3.
    */
   public final void attack(Unit enemy) {
      if(enemy.sortId == 218) {
         enemy.looping = false;
         if(enemy.explodeOnDeath) {
            enemy.setActionType((byte)5);
            return;
         }
      }

      // A successful parry by the enemy stuns the hero, and no damage is dealt.
      if(enemy.rollParry()) {
         this.stunFor(0);
         enemy.setRecoil();
         return;
      }

      enemy.setDirection(oppositeDir(this.facing));
      int baseDamage = this.attackPower2 - enemy.defense;
      int damage = baseDamage + DrawUtil.randomRange(-baseDamage * 5 / 100, baseDamage * 5 / 100);
      if(damage < 0) {
         damage = 1;
      }

      // Later successful rolls overwrite element, so poison shows over freeze, which shows over
      // burn, and lifesteal over all of them.
      enemy.element = 0;
      if(this.rollBurn()) {
         enemy.element = 1;
         enemy.applyBurn(this.burnDuration, this.burnAmount);
      }

      if(this.rollFreeze()) {
         enemy.element = 2;
         enemy.applyFreeze(this.freezeDuration);
      }

      if(this.rollPoison()) {
         enemy.element = 3;
         enemy.applyPoison(this.poisonDuration, this.poisonAmount);
      }

      // A successful crit roll multiplies the damage by 1.5.
      if(this.rollCrit()) {
         this.critical2 = true;
         enemy.critical = true;
         damage = damage * 3 / 2;
      } else {
         enemy.critical = false;
      }

      // Lifesteal gives the hero that percentage of the damage dealt as HP, at least 1.
      if(this.lifestealPct > 0) {
         enemy.element = 5;
         this.gainHp(this.lifestealPct * damage / 100 > 0?this.lifestealPct * damage / 100:1);
      }

      if(!enemy.isDead() && enemy.kind != 6) {
         enemy.setActionType((byte)2);
      }

      if(enemy.held) {
         enemy.held = false;
      }

      enemy.applyDamage(damage);
      enemy.loadHitAnim();
      enemy.setRecoil();
      this.countCombo();
   }

   /**
    * Only actions 0 and 1 loop; other actions run past their last frame so onFrameEnd can see the
    * end and choose what follows.
    */
   public final void advanceFrame() {
      ++this.frameIndex;
      if(this.frameIndex >= this.currentAction.size && (this.actionType == 0 || this.actionType == 1)) {
         this.frameIndex = 0;
      }

   }

   /**
    * Runs when the current action has passed its last frame. Action 3 holds its last frame and
    * starts a 10-tick death countdown by setting moveState 2, which sends update to its death
    * branch. Actions 4 and 7 chain into a queued follow-up or reset, action 9 leads to 10 with
    * rage, and action 10 leads to 11 and burns and damages every enemy using record 10.
    */
   public final void onFrameEnd() {
      if(this.frameIndex >= this.currentAction.size) {
         switch(this.actionType) {
         case 3:
            this.frameIndex = this.currentAction.size - 1;
            this.deathCounter = 0;
            this.deathDuration = 10;
            this.moveState = 2;
            return;
         case 4:
            if(this.counterReady) {
               this.counterReady = false;
               this.critical2 = false;
               this.setActionType((byte)(5 + this.actionTier));
               return;
            } else {
               this.resetAction();
               return;
            }
         case 7:
            if(this.counterPending) {
               this.counterPending = false;
               this.critical2 = false;
               this.setActionType((byte)9);
               return;
            } else {
               this.resetAction();
               return;
            }
         case 9:
            this.setActionType((byte)10);
            this.rageActive = true;
            this.rageDuration = this.skillAnimations[2].actions[0].size;
            this.rageTimer = 0;
            return;
         case 10:
            this.setActionType((byte)11);

            for(int i = 0; i < DoMidlet.instance.canvas.enemyVec.size(); ++i) {
               Unit enemy = (Unit)DoMidlet.instance.canvas.enemyVec.elementAt(i);
               enemy.applyBurn(Short.parseShort(skillData[10].params[0]), Short.parseShort(skillData[10].params[1]));
               enemy.element = 1;
               enemy.loadHitAnim();
               enemy.setActionType((byte)2);
               enemy.applyDamage(skillData[10].damage);
            }

            return;
         default:
            this.resetAction();
         }
      } else {
         // While frames remain, refresh the per-frame data for the new frameIndex.
         this.loadFrameData();
      }

   }

   public final void loadFrameData() {
      // Each action has four entries, one per facing, so action 2 facing 3 uses entry 11.
      int actionIndex = (this.actionType << 2) + this.facing;
      this.currentAction = this.actionSet.actions[actionIndex];
      this.animation = this.actionSet.frames[this.currentAction.frameIds[this.frameIndex]];
      this.stepX = this.currentAction.dx[this.frameIndex];
      this.stepY = this.currentAction.dy[this.frameIndex];
      this.attackActive = this.currentAction.attacking[this.frameIndex];
      this.canBeHit = this.currentAction.hittable[this.frameIndex];
   }

   /**
    * While alive, HP regenerates 5 every 41 ticks as long as HP is above 0, the timers advance,
    * and onFrameEnd runs. After death the countdown ends by using the item at
    * GameConfig.itemInfos[8] if the inventory has one, and otherwise shows the game-over screen.
    */
   public final void update() {
      if(this.moveState != 2) {
         ++this.comboTicks;
         if(this.regenCounter < 40) {
            ++this.regenCounter;
         } else if(this.hp > 0) {
            this.regenCounter = 0;
            this.changeHp(5);
         }

         if(this.statusIcon >= 0) {
            // The status icon fades as its timer loses GameConfig.statusDecay per tick and clears
            // once less than that remains.
            if(this.statusTimer >= GameConfig.statusDecay) {
               this.statusTimer -= GameConfig.statusDecay;
            } else {
               this.statusTimer = 0;
               this.statusIcon = -1;
            }
         }

         if(this.skillActive) {
            this.actionLocked = true;
            if(this.skillTimer < this.skillDuration) {
               ++this.skillTimer;
            } else {
               this.skillTimer = 0;
               this.skillDuration = 0;
               this.skillActive = false;
               this.actionLocked = false;
               this.speedBonus = 0;
               this.tempBonus[4] = 0;
            }
         }

         if(this.skill1Active) {
            this.actionLocked = true;
            if(this.skill1Timer < this.skill1Duration) {
               if(DrawUtil.hasTicked()) {
                  ++this.skill1Timer;
               }
            } else {
               this.skill1Timer = 0;
               this.skill1Duration = 0;
               this.skill1Active = false;
               this.actionLocked = false;
            }
         }

         if(this.skill2Active) {
            this.actionLocked = true;
            if(this.skill2Timer >= this.skill2Duration) {
               this.skill2Timer = 0;
               this.skill2Duration = 0;
               this.skill2Active = false;
               this.actionLocked = false;

               for(int i = 0; i < DoMidlet.instance.canvas.enemyVec.size(); ++i) {
                  Unit enemy = (Unit)DoMidlet.instance.canvas.enemyVec.elementAt(i);
                  enemy.held = false;
                  enemy.applyFreeze(Short.parseShort(skillData[2].params[0]));
                  enemy.element = 2;
                  enemy.loadHitAnim();
                  enemy.setActionType((byte)2);
                  // The final blow deals the damage minus a quarter per wave already dealt; with
                  // 400 damage and 3 waves it deals 100, so the total matches 400.
                  enemy.applyDamage(skillData[2].damage - (skillData[2].damage >> 2) * this.waveLevel);
               }

               DoMidlet.instance.canvas.enemiesFrozen = false;
               if(this.autoCast) {
                  this.autoCast = false;
                  DoMidlet.instance.canvas.scriptEngine.resume();
               }
            } else if(DrawUtil.hasTicked()) {
               // Each wave deals a quarter of the skill damage right away
               if(this.skill2Timer % this.waveInterval == this.waveInterval - 1) {
                  ++this.waveLevel;

                  for(int i = 0; i < DoMidlet.instance.canvas.enemyVec.size(); ++i) {
                     Unit enemy = (Unit)DoMidlet.instance.canvas.enemyVec.elementAt(i);
                     enemy.element = 2;
                     enemy.loadHitAnim();
                     enemy.setActionType((byte)2);
                     enemy.applyDamage(skillData[2].damage >> 2);
                  }
               }

               ++this.skill2Timer;
            }
         }

         if(this.skill3Active) {
            this.actionLocked = true;
            // Only one phase timer advances per tick, so the phases play one after another; the
            // skill ends once phase 4 is full.
            if(this.skill3Timers[0] < this.skill3Durations[0]) {
               ++this.skill3Timers[0];
            } else if(this.skill3Timers[1] < this.skill3Durations[1]) {
               ++this.skill3Timers[1];
            } else if(this.skill3Timers[2] < this.skill3Durations[2]) {
               ++this.skill3Timers[2];
            } else if(this.skill3Timers[3] < this.skill3Durations[3]) {
               ++this.skill3Timers[3];
            } else if(this.skill3Timers[4] >= this.skill3Durations[4]) {
               this.skill3Active = false;
               this.actionLocked = false;

               for(int i = 0; i < DoMidlet.instance.canvas.enemyVec.size(); ++i) {
                  Unit enemy = (Unit)DoMidlet.instance.canvas.enemyVec.elementAt(i);
                  enemy.held = false;
                  enemy.applyBurn(Short.parseShort(skillData[3].params[0]), Short.parseShort(skillData[3].params[1]));
                  enemy.element = 1;
                  enemy.loadHitAnim();
                  enemy.setActionType((byte)2);
                  enemy.applyDamage(skillData[3].damage - (skillData[3].damage >> 2) * this.waveLevel);
               }

               DoMidlet.instance.canvas.enemiesFrozen = false;
               if(this.autoCast) {
                  this.autoCast = false;
                  DoMidlet.instance.canvas.scriptEngine.resume();
               }
            } else {
               ++this.skill3Timers[4];
            }

            // Each of phases 1 to 3 deals a wave of a quarter damage while its timer equals 12,
            // and each wave lowers the final blow by a quarter.
            for(int phase = 1; phase < 4; ++phase) {
               if(this.skill3Timers[phase] == 12) {
                  ++this.waveLevel;

                  for(int i = 0; i < DoMidlet.instance.canvas.enemyVec.size(); ++i) {
                     Unit enemy = (Unit)DoMidlet.instance.canvas.enemyVec.elementAt(i);
                     enemy.element = 1;
                     enemy.loadHitAnim();
                     enemy.setActionType((byte)2);
                     enemy.applyDamage(skillData[3].damage >> 2);
                  }
               }
            }
         }

         if(this.skill4Active) {
            this.actionLocked = true;
            if(this.skill4Timer < this.skill4Duration) {
               if(DrawUtil.hasTicked()) {
                  ++this.skill4Timer;
               }
            } else {
               this.skill4Active = false;
               this.actionLocked = false;
            }
         }

         if(this.rageActive) {
            ++this.rageTimer;
            if(this.rageTimer > this.rageDuration) {
               this.rageActive = false;
               this.rageTimer = 0;
               this.rageDuration = 0;
            }
         }

         // Slots 0 to 3 hold skills, slots 4 and 5 hold items
         for(int slot = 0; slot < 6; ++slot) {
            // Empty slots hold -1 and are skipped. A skill cooldown of 5 refills in 100 ticks and
            // an item in 20, and the mask is redrawn every tick so the icon uncovers as the charge
            // grows.
            if(GameConfig.slotIds[slot] >= 0 && GameConfig.slotIds[slot] != -1) {
               if(slot < 4) {
                  if(this.skillEnergy[slot] < this.skillMaxEnergy[slot]) {
                     ++this.skillEnergy[slot];
                     this.slotReady[slot] = false;
                  } else {
                     this.slotReady[slot] = true;
                  }

                  this.drawRadialMask(this.skillFrameBuffers[slot], this.skillChargeAngle(slot), this.skillIconWidth, this.skillIconHeight);
               } else {
                  if(this.itemCharge[slot - 4] < 20) {
                     ++this.itemCharge[slot - 4];
                     this.slotReady[slot] = false;
                  } else {
                     this.slotReady[slot] = true;
                  }

                  this.drawRadialMask(this.itemFrameBuffers[slot - 4], this.itemChargeAngle(slot - 4), this.itemIconWidth, this.itemIconHeight);
               }
            }

            if(this.slotReady[slot]) {
               if(this.slotBlink[slot] < 20) {
                  ++this.slotBlink[slot];
               } else {
                  this.slotBlink[slot] = 0;
               }
            }
         }

         for(int i = 0; i < this.damageTimers.length; ++i) {
            if(this.damageTimers[i] > 0) {
               --this.damageTimers[i];
            }
         }

         if(this.recoilTimer > 0) {
            --this.recoilTimer;
         }

         if(this.hitFlash > 0 && DrawUtil.hasTicked()) {
            --this.hitFlash;
         }

         if(this.healShowTimer > 0 && DrawUtil.hasTicked()) {
            --this.healShowTimer;
         }

         for(int i = 0; i < 3; ++i) {
            if(this.stunTimers[i] > 0) {
               --this.stunTimers[i];
            }
         }

         if(this.effectDuration > 0) {
            ++this.effectFrame;
            if(this.effectFrame >= this.effectDuration) {
               this.effectDuration = 0;
               this.effectFrame = 0;
            }
         }

         this.onFrameEnd();
         return;
      }

      // Counts down the death delay set by onFrameEnd, then restores state before deciding between
      // the item and game over.
      if(this.deathDuration > 0) {
         ++this.deathCounter;
         if(this.deathCounter >= this.deathDuration) {
            this.deathDuration = 0;
            this.deathCounter = 0;
            this.resetState();
            if(this.inventory.find(GameConfig.itemInfos[8]) != null) {
               DoMidlet.instance.canvas.useItem((Slot)this.inventory.find(GameConfig.itemInfos[8]), this);
               this.inventory.reduceItem((Slot)this.inventory.find(GameConfig.itemInfos[8]), 1);
               return;
            }

            this.escaped = true;
            DoMidlet.instance.canvas.showGameOver();
         }
      }
   }

   /**
    * Positions are world coordinates minus the camera plus the offset. Layers are drawn in order:
    * the attacker's projectile, the hero frame, skill overlays, the weapon effect, the status
    * icon, the hit effect, damage numbers and the level-up overlay.
    */
   public final void paint(Graphics graphics, int cameraX, int cameraY, int offsetX, int offsetY) {
      int x = this.x - cameraX + offsetX;
      int y = this.y - cameraY + offsetY;
      if(!this.dead && this.actionSet != null) {
         int effectX = x + 15;
         int effectY = y - 30;
         if(this.activeAttacker != null && !this.activeAttacker.isDead() && this.activeAttacker.sortId == 203) {
            if(this.activeAttacker.throwMode == 0) {
               if(this.activeAttacker.windupFrames > 0) {
                  this.activeAttacker.animSet.drawFrame(graphics, 0, this.activeAttacker.flightCounter, this.activeAttacker.hitX1 - cameraX + offsetX, this.activeAttacker.hitY1 - cameraY + offsetY);
                  this.activeAttacker.animSet.drawFrame(graphics, 0, this.activeAttacker.flightCounter, this.activeAttacker.hitX2 - cameraX + offsetX, this.activeAttacker.hitY2 - cameraY + offsetY);
               } else if(this.activeAttacker.flightFrames > 0) {
                  this.activeAttacker.animSet.draw(graphics, 2, this.activeAttacker.hitX1 - cameraX + offsetX, this.activeAttacker.hitY1 - cameraY + offsetY);
                  this.activeAttacker.animSet.draw(graphics, 2, this.activeAttacker.hitX2 - cameraX + offsetX, this.activeAttacker.hitY2 - cameraY + offsetY);
               }
            } else if(this.activeAttacker.windupFrames > 0) {
               this.activeAttacker.secondAnimSet.drawFrame(graphics, 24, this.activeAttacker.flightCounter, this.activeAttacker.hitX1 - cameraX + offsetX, this.activeAttacker.hitY1 - cameraY + offsetY);
               this.activeAttacker.secondAnimSet.drawFrame(graphics, 24, this.activeAttacker.flightCounter, this.activeAttacker.hitX2 - cameraX + offsetX, this.activeAttacker.hitY2 - cameraY + offsetY);
            } else if(this.activeAttacker.flightFrames > 0) {
               this.activeAttacker.secondAnimSet.draw(graphics, 1, this.activeAttacker.hitX1 - cameraX + offsetX, this.activeAttacker.hitY1 - cameraY + offsetY);
               this.activeAttacker.secondAnimSet.draw(graphics, 1, this.activeAttacker.hitX2 - cameraX + offsetX, this.activeAttacker.hitY2 - cameraY + offsetY);
            }
         }

         this.actionSet.drawAnimation(graphics, this.animation, x, y);
         if(this.skillActive) {
            this.skillAnimations[0].drawFrame(graphics, 0, DrawUtil.ticks, x, y);
         }

         if(this.skill1Active) {
            this.skillAnimations[1].drawFrame(graphics, 1, this.skill1Timer, x, y);
         }

         if(this.skill4Active) {
            this.skillAnimations[4].drawFrame(graphics, 0, this.skill4Timer, x, y);
         }

         if(this.attackType > 0) {
            GameConfig.spriteAnim.drawFrame(graphics, this.attackType - 1, this.frameIndex, effectX, effectY);
         }

         if(this.statusIcon > 0) {
            int iconX = x;
            // The icon sits two icon heights above the top of the current frame's bounds.
            int iconY = y + this.animation.bounds.y - (GameConfig.statusIconAnim.height << 1);
            GameConfig.statusIconAnim.drawFrame(graphics, this.statusIcon, DrawUtil.frameCount, iconX, iconY);
         }

         if(this.effectDuration > 0) {
            int hitX = x;
            int hitY = y + this.animation.bounds.y + this.animation.bounds.height / 3;
            if(this.critical) {
               // Row 1 of the hit animation is used for critical hits and row 0 otherwise.
               GameConfig.attackAnim.drawFrame(graphics, 1, this.effectFrame, hitX, hitY);
            } else {
               GameConfig.attackAnim.drawFrame(graphics, 0, this.effectFrame, hitX, hitY);
            }
         }
      }

      // Floating damage numbers; each digit image strip holds 11 glyphs
      for(int i = this.damageTimers.length - 1; i >= 0; --i) {
         if(this.damageTimers[i] > 0 && this.damageValues[i] > 0) {
            // Digit strips hold 11 equal glyph cells, and crit numbers use the baoji strip
            // instead.
            int digitWidth = GameConfig.damageDigits.getWidth() / 11;
            Image digits = GameConfig.damageDigits;
            if(this.damageCrit[i]) {
               digitWidth = GameConfig.baojiImage.getWidth() / 11;
               digits = GameConfig.baojiImage;
            }

            String text = "/" + this.damageValues[i];
            // Text is centred on the hero's width and rises 5 pixels per tick as its timer falls
            // from 10: at timer 4 it sits 30 pixels above damageTextY.
            DrawUtil.drawImageText(graphics, digits, text, x + (this.width - digitWidth * text.length()) / 2, y + this.damageTextY - (10 - this.damageTimers[i]) * 5, digitWidth, 0);
         }
      }

      // The level-up overlay advances inside paint, so its speed follows the draw rate, and it is
      // drawn at the camera-relative position without the offset.
      if(this.levelUpPlaying) {
         if(this.levelUpFrame < this.levelUpDuration) {
            ++this.levelUpFrame;
         } else {
            this.levelUpFrame = 0;
            this.levelUpPlaying = false;
         }

         this.levelUpAnimation.drawFrame(graphics, 0, this.levelUpFrame, this.x - cameraX, this.y - cameraY);
      }

   }
}
