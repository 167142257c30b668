package unnamed;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public final class GameConfig extends Canvas
 implements Runnable {

    public static Font font = FontCache.font;

    private byte screenState;

    public Config config;

    public String title;

    private String bannerText;

    public byte mode;

    public String[] modeNames = {"Auto", "player"};

    private boolean cameraLocked;

    public GameMap map;

    public int cameraX2;

    public int cameraY2;

    public static ActorType[] spriteDefs;

    public static EnemyType[] buffDefs;

    public Vector effects = new Vector(5, 1);

    public Vector bullets = new Vector(20, 5);

    public Vector actorList = new Vector(10, 2);

    public int cursorX;

    public int cursorY;

    /**
     * font is static, so accessing it through a null reference does not throw. FontCache.font
     * must already be set when this is constructed.
     */
    public int lineHeight = ((GameConfig) (null)).font.getHeight();

    private boolean soundOn;

    private boolean vibrateOn;

    public int offsetY = 0;

    public int mapWidth;

    public int pageCount;

    public Image background;
    public Image imgGround;

    public Image[] cornerImages;

    public static int[] slotIds;

    private int[] bonusCounts = new int[2];

    public Vector timedEffects;

    private Vector dialogs = new Vector(5);

    private int hintX;

    private int hintY;

    public Hud camera;
    public long startTime;
    public static int dropCount;
    public static int[] slotX;
    public static int[] itemCounts;
    public static Sprite ally;

    public static Sprite hero;
    public static int dropChance;

    public static byte difficulty2;
    public static byte[] keyBuffer;

    public static boolean paused;

    public static byte chances;

    public static int fallVelocity;

    public static int gravity;

    public static int fallState;

    public Player player;

    public Ally allyActor;

    public boolean autoPlay;

    private boolean autoSave;

    private boolean actionTriggered;

    private boolean buyBlocked;

    private boolean bottomShown;

    public static AnimSet attackAnim;

    public static AnimSet animFrames;

    public static AnimSet animFramesAlt;

    public boolean inputBlocked;


    public Image background2 = null;

    public Image[] imgCacheList;

    public static int animSpeed;

    public int[] pointTable;

    private static final int[] shiftTable;

    public static final int[][][][] directionOffsets;

    public Vector dropItems;

    public byte[] entityTypes;
    public byte[] entityDir;
    private Vector clickableObjects = new Vector(20, 10);

    public Vector enemies = new Vector(20, 10);

    public Vector effects2 = new Vector(5, 1);

    public Vector eventQueue = new Vector(10, 1);


    private void aggroMonster(Monster monster) {
        if (monster.respawning || player.rageActive) {
            return;
        }
        int playerCenterX = player.x + (player.width >> 1);
        int playerCenterY = player.y + (player.height >> 1);
        if (!monster.triggered) {
            return;
        }
        if (monster.moveState != 0) {
            return;
        }
        int monsterCenterX = monster.x + (monster.width >> 1);
        int monsterCenterY = monster.y + (monster.height >> 1);
        int dx = Math.abs(monsterCenterX - playerCenterX);
        int dy = Math.abs(monsterCenterY - playerCenterY);
        if (monster.cannotAdvance && !player.escaped && !monster.looping) {
            for (int i = 0; i < monster.template.attackRanges.length; i++) {
                // The player must be strictly inside the range on both axes, which is a square
                // test. The first range that passes and whose roll succeeds wins, with action 4 +
                // i.
                if (dx >= monster.template.attackRanges[i] || dy >= monster.template.attackRanges[i]) {
                    continue;
                }
                if (monster.template.mode == 0) {
                    // Faces along the dominant axis. Ties go horizontal.
                    if (dx >= dy) {
                        if (monsterCenterX < playerCenterX) {
                            monster.setDirection((byte) 3);
                        } else {
                            monster.setDirection((byte) 2);
                        }
                    } else if (monsterCenterY < playerCenterY) {
                        monster.setDirection((byte) 1);
                    } else {
                        monster.setDirection((byte) 0);
                    }
                } else if (playerCenterX >= monsterCenterX) {
                    if (playerCenterY > monsterCenterY) {
                        monster.setDirection((byte) 3);
                    } else {
                        monster.setDirection((byte) 0);
                    }
                } else if (playerCenterY > monsterCenterY) {
                    monster.setDirection((byte) 1);
                } else {
                    monster.setDirection((byte) 2);
                }
                int roll = DrawUtil.randomRange(0, 100);
                if (roll < monster.template.chances[i] && monster.canUseSkill((byte) (4 + i))) {
                    monster.cannotAdvance = false;
                    monster.counter = 0;
                    monster.setAction((byte) (4 + i));
                    monster.prepareAttack(i);
                    return;
                }
            }
        }
        // Only unit types 5 and 6 chase when no attack fired.
        if ((monster.unitType == 5 || monster.unitType == 6) && !monster.looping) {
            monster.chooseMove(playerCenterX, playerCenterY);
            return;
        }
    }

    private void moveMonster(Monster monster) {
        if (monster.respawning || player.rageActive) {
            return;
        }
        // Any remaining dotTicks[1] stops movement entirely for this frame.
        if (monster.dotTicks[1] > 0) {
            return;
        }
        // Large steps go through moveEntity with limits 12 and 6 instead of the velocity check.
        if (monster.stepX > 12 || monster.stepY > 6) {
            moveEntity(monster, 12, 6);
            return;
        }
        if (!canMoveWithVelocity(monster)) {
            return;
        }
        if (monster.dotTicks[2] > 0) {
            // Halves the step while dotTicks[2] is active. Example: 6 becomes 3, and -3 becomes -2
            // because the shift rounds toward negative infinity.
            monster.shift(monster.stepX >> 1, monster.stepY >> 1);
        } else {
            monster.move();
        }
    }

    private void autoTargetEnemy() {
        if (allyActor.moveState != 0) {
            return;
        }
        int playerCenterX = player.x + (player.width >> 1);
        int playerCenterY = player.y + (player.height >> 1);
        int allyCenterX = allyActor.x + (allyActor.width >> 1);
        int allyCenterY = allyActor.y + (allyActor.height >> 1);
        // Beyond chaseRange on either axis, the ally jumps straight to the player's centre point.
        if (Math.abs(playerCenterX - allyCenterX) > allyActor.type.chaseRange
         || Math.abs(playerCenterY - allyCenterY) > allyActor.type.chaseRange) {
            allyActor.x = playerCenterX;
            allyActor.y = playerCenterY;
            return;
        }
        if (!allyActor.isDead() && mode == 0) {
            for (int i = 0; i < enemies.size(); i++) {
                Monster monster;
                if ((monster = (Monster) enemies.elementAt(i)).isDead()) {
                    continue;
                }
                if (monster.unitType != 6 && monster.unitType != 5) {
                    continue;
                }
                int monsterCenterX = monster.x + (monster.width >> 1);
                int monsterCenterY = monster.y + (monster.height >> 1);
                if (Math.abs(monsterCenterX - allyCenterX) >= allyActor.type.attackRange
                 || Math.abs(monsterCenterY - allyCenterY) >= allyActor.type.attackRange) {
                    continue;
                }
                int dx = Math.abs(allyCenterX - monsterCenterX);
                int dy = Math.abs(allyCenterY - monsterCenterY);
                // The ally attacks only while cannotAdvance is true. Clearing it commits the ally
                // to this target until something sets it again.
                if (!allyActor.cannotAdvance) {
                    continue;
                }
                allyActor.cannotAdvance = false;
                allyActor.counter = 0;
                if (dx >= dy) {
                    if (allyCenterX < monsterCenterX) {
                        allyActor.setDirection((byte) 3);
                    } else {
                        allyActor.setDirection((byte) 2);
                    }
                } else if (allyCenterY < monsterCenterY) {
                    allyActor.setDirection((byte) 1);
                } else {
                    allyActor.setDirection((byte) 0);
                }
                allyActor.target = monster;
                allyActor.setAction((byte) 4);
                return;
            }
        }
        // With no target, the ally drifts toward the player.
        allyActor.chooseDirection(playerCenterX, playerCenterY);
    }

    private void updatePlayer() {
        player.update();
        if (mode == 0 && !actionTriggered && autoSave) {
            player.handleInput();
        }
    }

    private void updateMonsters() {
        for (int i = 0; i < effects.size(); i++) {
            Creature2 creature;
            if ((creature = (Creature2) effects.elementAt(i)).mapName != null
             && creature.mapName.equals(bannerText)
             && mode != 0) {
                continue;
            }
            if (canMoveWithVelocity(creature)) {
                creature.move();
            } else if (DrawUtil.randomRange(0, 100) < 80) {
                creature.setDirection(Monster.oppositeDir(creature.facing));
            } else {
                if (DrawUtil.randomRange(0, 100) < 80) {
                    creature.setAction((byte) 1);
                } else {
                    creature.setAction((byte) 0);
                }
                creature.setDirection((byte) DrawUtil.randomRange(0, 4));
            }
        }
        for (int i = 0; i < effects2.size(); i++) {
            Creature2 creature;
            if ((creature = (Creature2) effects2.elementAt(i)).facing != 1) {
                continue;
            }
            int boxX = creature.x + creature.animation.bounds.x;
            int boxY = creature.y + creature.animation.bounds.y;
            int boxWidth = creature.animation.bounds.width;
            int boxHeight = creature.animation.bounds.height;
            // The player's box is grown by 10 px on every side. Example: a width of 20 tests as
            // 40.
            if (DrawUtil.intersects(player.x + player.animation.bounds.x - 10, player.y + player.animation.bounds.y - 10, player.animation.bounds.width + 20, player.animation.bounds.height + 20, boxX, boxY, boxWidth, boxHeight)) {
                creature.setDirection((byte) 2);
                creature.frameIndex = 0;
            }
        }
    }

    private void updateRegionName() {
        if (mode == 0) {
            int tileX = (player.x + (player.width >> 1)) / map.tileWidth;
            int tileY = (player.y + (player.height >> 1)) / map.tileHeight;
            // The script lookup runs only when the player's centre tile changes. A null result
            // keeps the current title.
            if (tileX == hintX && tileY == hintY)
                return;
            hintX = tileX;
            hintY = tileY;
            String name;
            if ((name = findScriptLine(tileX, tileY)) != null)
                title = name;
        }
    }

    private void updateFrame() {
        // When autoplay movement is blocked, the player sidesteps 6 px times the chosen sign.
        // Facings 0 and 1 are vertical in the mapping used by aggroMonster, so their sidestep is
        // along x, and 2 and 3 sidestep along y.
        if (!moveEntity(player, 12, 6) && autoPlay && player.actionType == 1) {
            int speed = 0;
        if (!canMoveBy(player, player.stepX, player.stepY)) {
            speed = pickEscapeDirection();
         switch (player.facing) {
                case 0:
                case 1:
                    if (isPathFree(player, 6 * speed, 0)) {
                        player.shift(6 * speed, 0);
                    }
                    break;
                case 2:
                case 3:
                    if (isPathFree(player, 0, 6 * speed)) {
                        player.shift(0, 6 * speed);
                    }
                    break;
            }
            }
        }
        // Cliff descent stage: the camera scrolls down on its own
        if (Config.get("SMALL").value == 1) {
            boolean inView = player.isInView(cameraX2, cameraY2, 240, 320);
            if (!paused) {
                // Scrolls 4 px per frame. It is clamped so the 320 px tall view never runs past
                // the map's bottom edge.
                cameraY2 += 4;
                if (cameraY2 > map.pixelHeight - 320) {
                    cameraY2 = map.pixelHeight - 320;
                }
                map.setViewPosition(cameraX2, cameraY2);
                // The player has left the scrolling view, so gravity starts pulling them down.
                // paused becomes true, which moves the next frames into the falling branch below.
                if (!inView) {
                    fallVelocity += gravity;
                    player.y += fallVelocity;
                    paused = true;
                }
                if (dropChance == 2) {
                    player.hidden = true;
                    ally.hidden = false;
                    if (ally.animDone) {
                        ally.hidden = true;
                        dropChance = 1;
                        ally.x = player.x;
                        ally.y = itemCounts[dropCount];
                        player.y = itemCounts[dropCount];
                        // dropCount + 1 is read from keyBuffer, slotX and itemCounts only when
                        // dropCount is not 17.
                        if (dropCount != 17) {
                            switch (keyBuffer[dropCount + 1]) {
                                case 0:
                                    hero.setDirection((byte) 0);
                                    break;
                                case 1:
                                    hero.setDirection((byte) 1);
                                    break;
                                case 2:
                                    hero.setDirection((byte) 2);
                                    break;
                            }
                            hero.x = slotX[dropCount + 1] - 10;
                            hero.y = itemCounts[dropCount + 1] + 10;
                        }
                    }
                } else if (dropChance == 1) {
                    ally.hidden = false;
                    if (ally.animDone) {
                        ally.hidden = true;
                        dropChance = 0;
                        player.hidden = false;
                    }
                } else if (dropChance == 0) {
                    // A mismatch between difficulty2 and the expected keyBuffer entry starts a
                    // fall. A match at the last index ends the stage.
                    if (difficulty2 != keyBuffer[dropCount]) {
                        paused = true;
                    } else if (dropCount == keyBuffer.length - 1) {
                        hero.hidden = true;
                        paused = false;
                        title = "5051.s";
                    }
                }
            } else {
                // Each frame while falling, velocity grows by gravity and is added to y. fallState
                // 0 queues the message once. fallState 1 then reloads 5051.s if chances are used
                // up, or 5050.s otherwise.
                fallVelocity += gravity;
                player.y += fallVelocity;
                if (!inView) {
                    if (fallState == 0) {
                        paused = false;
                        queueScript(new StringBuffer("\u5931\u8db3\u8dcc\u843d\u5c71\u5d16!\n\u8fd8\u6709").append(chances).append("\u6b21\u673a\u4f1a").toString(), 0, (byte) 1);
                        fallState = 1;
                    } else if (fallState == 1) {
                        if (chances <= 0) {
                            title = "5051.s";
                            paused = false;
                        } else {
                            paused = false;
                            dialogs.removeAllElements();
                            title = "5050.s";
                            player.hidden = false;
                        }
                        fallState = 0;
                    }
                }
            }
        } else {
            centerCamera();
        }
        if (player != null && mode == 0) {
            int offset;
            // True when the player's bottom edge is within 28 px of the 320 px view's bottom.
            // Example: cameraY2 0, y 280, height 20 gives 300 > 292.
            if ((offset = player.y + player.actionSet.height - cameraY2) > 292) {
                bottomShown = true;
            } else {
                bottomShown = false;
            }
        }
        if (allyActor != null && !allyActor.hidden) {
            autoTargetEnemy();
            if (canMoveWithVelocity(allyActor)) {
                allyActor.move();
            }
        }
        for (int i = 0; i < enemies.size(); i++) {
            Monster monster;
            if (!(monster = (Monster) enemies.elementAt(i)).isDead()) {
                if (!monster.triggered) {
                    monster.tryAggro(player.x + (player.width >> 1), player.y + (player.height >> 1));
                }
                // AI decisions run only on ticks, while movement below runs every frame.
                if (DrawUtil.hasTicked()) {
                    updateHostile(monster);
                    aggroMonster(monster);
                }
                moveMonster(monster);
            }
        }
        for (int i = 0; i < bullets.size(); i++) {
            Sprite sprite;
            Actor actor = (Actor) (sprite = (Sprite) bullets.elementAt(i));
            if (!hitByHitbox(actor)) {
                if (actor.fadeOut) {
                    // A fading bullet is marked finished once moveEntity reports it can no longer
                    // move.
                    if (!moveEntity(actor, 12, 6)) {
                        actor.finished = true;
                    }
                } else {
                    actor.move();
                }
            }
        }
        updateEffects();
        for (int i = 0; i < actorList.size(); i++) {
            Actor actor = (Actor) actorList.elementAt(i);
            if (!hitByHitboxOwner(actor)) {
                actor.shift(actor.kind, actor.timer);
                actor.update();
                actor.advanceFrame();
                }
        }
    }

    private void updateEffects() {
        for (int i = 0; i < clickableObjects.size(); i++) {
            Sprite sprite;
            (sprite = (Sprite) clickableObjects.elementAt(i)).advanceFrame();
        }
    }

    // Weighs the free tiles on both sides of the player's facing; returns -1, 0 or 1
    private int pickEscapeDirection() {
        int tileX = (player.x + player.width / 2) / map.tileWidth;
        int tileY = (player.y + player.height / 2) / map.tileHeight;
        int freeA = 0;
        int freeB = 0;
        for (int i = 0; i < directionOffsets[player.facing][0].length; i++) {
            int nx = tileX + directionOffsets[player.facing][0][i][0];
            int ny = tileY + directionOffsets[player.facing][0][i][1];
            if (nx >= 0 && ny >= 0 && nx < map.columns && ny < map.rows && map.isPassable(nx, ny)) {
                freeA += shiftTable[i];
            }
        }
        for (int i = 0; i < directionOffsets[player.facing][1].length; i++) {
            int nx = tileX + directionOffsets[player.facing][1][i][0];
            int ny = tileY + directionOffsets[player.facing][1][i][1];
            if (nx >= 0 && ny >= 0 && nx < map.columns && ny < map.rows && map.isPassable(nx, ny)) {
                freeB += shiftTable[i];
            }
        }
        // Both sides weighing under 11 means no sidestep. A tie favours -1.
        if (freeA < 11 && freeB < 11) {
            return 0;
        } else {
            if (freeA >= freeB) {
                return -1;
            }
            return 1;
        }
    }

    public final void useItem(ItemEffect effect, Monster target) {
        effect.target = target;
        // flags holds the remaining duration, which updateItemTimers decrements once per second.
        effect.flags = effect.owner.duration;
        effect.timestamp = System.currentTimeMillis();
        // This must be read before the new effect is appended below. It is the most recent earlier
        // timed effect, which the bonus comparisons check against.
        ItemEffect previous = null;
        if (timedEffects.size() > 0) {
            previous = (ItemEffect) timedEffects.lastElement();
        }
        if (target.unitType == 0) {
            for (int i = 0; i < player.itemCharge.length; i++) {
                // Quick slots 4 and 5 map to itemCharge and bonusCounts indices 0 and 1.
                if (slotIds[4 + i] == effect.owner.id) {
                    byte imageId = effect.owner.imageId;
                    Player.cacheSkillFrame(player.itemImage, player.itemFrameBuffers, i, imageId, player.itemIconWidth, player.itemIconHeight);
                    player.resetItemCharge(i);
                    break;
                }
            }
        }
        StringBuffer buffer = new StringBuffer();
        if (target.unitType != 0 && target.unitType == 9) {
            buffer.append("\u5c0f\u662d");
        }
        switch (effect.owner.kind) {
            case 0:
                buffer.append(new StringBuffer("\u5403\u4e0b\u4e86").append(effect.owner.name).toString());
            int recovered = effect.owner.hpPercent * player.maxHp / 100;
            if (target.unitType == 0) {
                player.hp += recovered;
                if (player.hp > player.maxHp) {
                    // Reports only what was actually added once HP is capped. Example: maxHp 100,
                    // hp 90, recovered 20 gives hp 110, so recovered becomes 100 - (110 - 20) = 10
                    // and hp is set to 100.
                    recovered = (short) (player.maxHp - (player.hp - recovered));
                    player.hp = player.maxHp;
                }
            } else if (target.unitType == 9) {
                allyActor.hp += recovered;
                if (allyActor.hp > allyActor.baseMaxHp) {
                    recovered = (short) (allyActor.baseMaxHp - (allyActor.hp - recovered));
                    allyActor.hp = allyActor.baseMaxHp;
                }
            }
            if (recovered > 0) {
                buffer.append(new StringBuffer("\uff0c\u4f53\u529b\u6062\u590d\u4e86").append(recovered).toString());
            }
            if (effect.owner.attackBonus > 0 && previous != null && previous.target.unitType == target.unitType && effect.owner.attackBonus > previous.owner.attackBonus) {
                if (target.unitType == 0) {
                    // The bonus is a percentage of base attack, raised to at least 1. Example:
                    // bonus 10 on attack 5 gives 50 / 100 = 0, so 1 is used.
                    player.buffBonus[2] = effect.owner.attackBonus * player.attackPower / 100 > 0 ? effect.owner.attackBonus * player.attackPower / 100 : 1;
                    player.attackPower2 = player.attackPower + player.buffBonus[2] + player.tempBonus[2] + player.equipBonus[2];
                    buffer.append(new StringBuffer("\uff0c\u81c2\u529b\u63d0\u5347").append(player.buffBonus[2]).toString());
                } else if (target.unitType == 9) {
                    allyActor.bonus = effect.owner.attackBonus * allyActor.attackPower / 100 > 0 ? effect.owner.attackBonus * allyActor.attackPower / 100 : 1;
                    buffer.append(new StringBuffer("\uff0c\u81c2\u529b\u63d0\u5347").append(allyActor.bonus).toString());
                }
                 }
            break;
            case 1:
                buffer.append(new StringBuffer("\u4f7f\u7528\u4e86").append(effect.owner.name).toString());
            int restored = effect.owner.mpPercent * player.maxMp / 100;
            player.mp += restored;
            if (player.mp > player.maxMp) {
                restored = (short) (player.maxMp - (player.mp - restored));
                player.mp = player.maxMp;
            }
            if (restored > 0) {
                buffer.append(new StringBuffer("\uff0c\u7075\u529b\u6062\u590d\u4e86").append(restored).toString());
            }
            if (effect.owner.defenseBonus > 0 && (previous == null || effect.owner.defenseBonus > previous.owner.defenseBonus)) {
                // This uses the same rule on defence, with a minimum of 1.
                player.buffBonus[3] = effect.owner.defenseBonus * player.defense / 100 > 0 ? effect.owner.defenseBonus * player.defense / 100 : 1;
                player.defensePower = player.defense + player.buffBonus[3] + player.tempBonus[3] + player.equipBonus[3];
                buffer.append(new StringBuffer("\uff0c\u6839\u9aa8\u63d0\u5347").append(player.buffBonus[3]).toString());
            }
            break;
            case 2:
                player.refreshStats();
                buffer.append(new StringBuffer("\u5728\u751f\u6b7b\u5173\u5934\u4f7f\u7528\u4e86").append(effect.owner.name).append(",\u4f53\u529b\u548c\u7075\u529b\u5168\u989d\u6062\u590d\uff01").toString());
            break;
     }
        queueScript(buffer.toString());
        timedEffects.addElement(effect);
        // In screen state 80, using an item also closes the dialog.
        if (screenState == 80) {
            buyBlocked = false;
            leaveDialog();
        }
    }

    private void refillQuickSlot(int slot) {
        byte typeKind;
        byte newId;
        int newIndex;
        if (slotIds[slot] > -1) {
            // Refills only once the slot's charge reaches 10.
            if (player.itemCharge[slot - 4] < 10) {
                return;
            }
            typeKind = -1;
            for (int i = 0; i < player.inventory.items.size(); i++) {
                Object entry;
                ItemEffect effect;
                if (!((entry = player.inventory.items.elementAt(i)) instanceof ItemEffect)
                 || (effect = (ItemEffect) entry).owner.id != slotIds[slot]) {
                    continue;
                }
                useItem(effect, player);
                player.inventory.reduceItem(effect, 1);
                bonusCounts[slot - 4]--;
                // When the stack empties, the slot is cleared and refilled with the first
                // inventory item of the same kind.
                if (bonusCounts[slot - 4] == 0) {
                    typeKind = effect.owner.kind;
                    clearQuickSlot(slotIds[slot], false);
                }
                break;
            }
            if (typeKind < 0) {
                return;
            }
            newId = -1;
            newIndex = -1;
            for (int i = 0; i < player.inventory.items.size(); i++) {
                Object entry;
                if ((entry = player.inventory.items.elementAt(i)) instanceof ItemEffect
                 && ((ItemEffect) entry).owner.kind == typeKind) {
                    newId = ((ItemEffect) entry).owner.id;
                    newIndex = i;
                    slotIds[slot] = newId;
                    // The slot count is that entry's index, plus the index of every other entry
                    // sharing the id.
                    bonusCounts[slot - 4] = ((ItemEffect) entry).index;
                    byte imageId = ((ItemEffect) entry).owner.imageId;
                    Player.cacheSkillFrame(player.itemImage, player.itemFrameBuffers, slot - 4, imageId, player.itemIconWidth, player.itemIconHeight);
                    break;
                }
            }
            if (newId < 0) {
                return;
            }
            for (int i = 0; i < player.inventory.items.size(); i++) {
                Object entry;
                if ((entry = player.inventory.items.elementAt(i)) instanceof ItemEffect
                 && ((ItemEffect) entry).owner.id == newId
                 && i != newIndex) {
                    bonusCounts[slot - 4] += ((ItemEffect) entry).index;
                }
            }
        }
    }

    private void clearQuickSlot(int slotValue, boolean front) {
        for (int i = 0; i < 6; i++) {
            // front clears slots 0 to 3 only. Otherwise slots 4 and 5 are cleared along with their
            // counts.
            if (front) {
                if (i < 4 && slotIds[i] == slotValue) {
                    slotIds[i] = -1;
                }
            } else if (i > 3 && slotIds[i] == slotValue) {
                slotIds[i] = -1;
                bonusCounts[i - 4] = 0;
            }
        }
    }

    public final void adjustItemCount(EnemyType itemInfo, int amount, boolean add) {
        byte newId;
        int newIndex;
        for (int i = 0; i < 2; i++) {
            if (slotIds[i + 4] != itemInfo.id) {
                continue;
            }
            // Adding only bumps the count. Subtracting clamps at 0 and, on empty, refills from the
            // same kind exactly as refillQuickSlot does.
            if (add) {
                bonusCounts[i] += amount;
                return;
            }
            bonusCounts[i] -= amount;
            if (bonusCounts[i] <= 0) {
                bonusCounts[i] = 0;
                clearQuickSlot(slotIds[i + 4], false);
                newId = -1;
                newIndex = -1;
                for (int j = 0; j < player.inventory.items.size(); j++) {
                    Object entry;
                    if ((entry = player.inventory.items.elementAt(j)) instanceof ItemEffect
                        && ((ItemEffect) entry).owner.kind == itemInfo.kind) {
                        newId = ((ItemEffect) entry).owner.id;
                        newIndex = j;
                        slotIds[i + 4] = newId;
                        bonusCounts[i] = ((ItemEffect) entry).index;
                        Player.cacheSkillFrame(player.itemImage, player.itemFrameBuffers, i, ((ItemEffect) entry).owner.imageId, player.itemIconWidth, player.itemIconHeight);
                        break;
                    }
                }
                if (newId < 0) {
                    return;
                }
                for (int j = 0; j < player.inventory.items.size(); j++) {
                    Object entry;
                    if ((entry = player.inventory.items.elementAt(j)) instanceof ItemEffect
                        && ((ItemEffect) entry).owner.id == newId
                        && j != newIndex) {
                        bonusCounts[i] += ((ItemEffect) entry).index;
                    }
                }
            }
            return;
        }
    }

    private void autoUsePotions() {
        if ((slotIds[4] > -1 || slotIds[5] > -1) && !player.isDead()) {
            // Triggers below 25% of base max HP. Example: 200 gives under 50. Ids under 4 are
            // treated as HP items.
            if (soundOn && player.hp < 25 * player.baseMaxHp / 100) {
                if (slotIds[4] > -1 && slotIds[4] < 4) {
                    refillQuickSlot(4);
                } else if (slotIds[5] < 4) {
                    refillQuickSlot(5);
                }
            }
            if (vibrateOn && player.mp < 25 * player.baseMaxMp / 100) {
                // MP items use ids 4 to 7. Slot 4 is preferred, and only one slot is used per
                // call.
                if (slotIds[4] >= 4 && slotIds[4] < 8) {
                    refillQuickSlot(4);
                    return;
                }
                if (slotIds[5] >= 4 && slotIds[5] < 8) {
                    refillQuickSlot(5);
                }
            }
        }
    }

    private void updateItemTimers() {
        if (timedEffects.size() > 0) {
            for (int i = 0; i < timedEffects.size(); i++) {
                ItemEffect effect;
                if ((effect = (ItemEffect) timedEffects.elementAt(i)).flags > 0) {
                    long now;
                    // Durations count down in whole seconds. The timestamp is reset to the current
                    // time, not advanced by 1000, so a late frame stretches the effect slightly.
                    if ((now = System.currentTimeMillis()) - effect.timestamp >= 1000L) {
                        effect.timestamp = System.currentTimeMillis();
                        effect.flags--;
                        if (effect.flags <= 0) {
                            // When an effect expires, kind 0 resets the player's attack bonus and
                            // other kinds reset defence. An expired effect on the ally resets its
                            // single bonus.
                            if (effect.target.unitType == 0) {
                                if (effect.owner.kind == 0) {
                                    player.buffBonus[2] = 0;
                                } else {
                                    player.buffBonus[3] = 0;
                                }
                            } else {
                                allyActor.bonus = 0;
                            }
                            // Removing shifts the next entry into index i, and the loop then moves
                            // past it, so that entry is checked on the next call instead.
                            timedEffects.removeElement(effect);
                            if (timedEffects.size() < 1) {
                                return;
                            }
                        }
                    }
                }
            }
        }
    }

    private void centerCamera() {
        if (map == null || cameraLocked == true) {
            return;
        }
        // 120 and 160 are half the 240 by 320 view, so the player is centred. Example: x 50 gives
        // -70, which is clamped to 0.
        cameraX2 = player.x - 120;
        if (cameraX2 < 0) {
            cameraX2 = 0;
        } else if (cameraX2 > map.pixelWidth - 240) {
            cameraX2 = map.pixelWidth - 240;
        }
        cameraY2 = player.y - 160;
        if (cameraY2 < 0) {
            cameraY2 = 0;
        } else if (cameraY2 > map.pixelHeight - 320) {
            cameraY2 = map.pixelHeight - 320;
        }
        map.setViewPosition(cameraX2, cameraY2);
    }

}
