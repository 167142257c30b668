package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A projectile or hit box launched by a unit. It plays one action of an animation set, moves by
 * its step and damages the units of the other side that it touches (GameConfig.hitByHitbox).
 * <p>
 * Projectiles (Unit.spawnEffect) are sprites of kind 7 that fly until they hit or leave the view.
 * Their direction is 0 up, 1 down, 2 left, 3 right, or 10 * (d + 1) + v, which adds half the
 * speed across direction d: v 1 to the left (up for 2 and 3), v 2 to the right (down).
 * <p>
 * Hit boxes with an aim (Unit.spawnEffectAt) run in the canvas's effect list and expire once
 * their action has played. Their direction is a clock position, 0 to 11, 30 degrees apart from up.
 */
public final class Constants extends Sprite {
    /** Sine of the clock positions 0 to 11, scaled by 100. */
    private static final int[] CLOCK_SIN = {0, 50, 87, 100, 87, 50, 0, -50, -87, -100, -87, -50};

    /** The unit that launched it; its side decides whom it hits. */
    public Unit owner;
    /** The sprite a hit box was launched at. */
    public Sprite aim;
    /** Set damage (a hero skill's); otherwise the launcher's attack power less the defence hit. */
    public int damage;
    private int attackPower;
    public boolean pierces, repeatHit, expired, fadeOut;
    /** The action it plays. */
    public byte variant;
    private int frameStep = 1;
    private final java.util.Vector struck = new java.util.Vector();

    public Constants(Unit owner, int x, int y, byte dir, byte speed, AnimSet anim, int action) {
        start(owner, x, y, anim, action);
        // Kind 7 makes update loop the action. The aimed constructor leaves kind unset, so its hit
        // box expires after one play.
        kind = 7;
        // For dir 31 and speed 6, d is 2 (left) and side is -3, so the step is (-6, -3), up and to
        // the left. For dir 12, d is 0 (up) with side +speed/2 to the right.
        int d = dir < 10 ? dir : dir / 10 - 1;
        int side = dir < 10 ? 0 : (dir % 10 == 1 ? -speed / 2 : speed / 2);
        stepX = d == 2 ? -speed : d == 3 ? speed : side;
        stepY = d == 0 ? -speed : d == 1 ? speed : side;
        // Stores the base direction d, not the combined code.
        setDirection((byte) d);
    }

    public Constants(Unit owner, int x, int y, byte dir, byte speed, byte layer, byte frameStep, AnimSet anim,
            int action, Sprite aim) {
        start(owner, x, y, anim, action);
        this.layer = layer;
        this.frameStep = frameStep;
        this.aim = aim;
        // x uses the sine and y the sine three positions on, which is the cosine. Dir 0 gives (0,
        // -speed) and dir 3 gives (speed, 0). Integer division truncates: speed 5 at dir 1 gives
        // stepX 2.
        stepX = speed * CLOCK_SIN[dir % 12] / 100;
        stepY = -speed * CLOCK_SIN[(dir + 3) % 12] / 100;
    }

    private void start(Unit owner, int x, int y, AnimSet anim, int action) {
        this.owner = owner;
        this.x = x;
        this.y = y;
        this.actionSet = anim;
        this.variant = (byte) action;
        this.active = true;
        this.currentAction = anim.actions[action];
        loadFrame();
    }

    private void loadFrame() {
        animation = actionSet.frames[currentAction.frameIds[frameIndex]];
        width = animation.bounds.width;
        height = animation.bounds.height;
    }

    /** Damage from a hero skill: from min up to max, plus bonus. */
    public void setSkillDamage(int min, int max, int bonus) {
        damage = DrawUtil.randomRange(min, max + 1) + bonus;
    }

    public void setDamage(int attackPower) {
        this.attackPower = attackPower;
    }

    public boolean isHitting(Unit unit) {
        // A unit is struck once per sprite unless repeatHit is set. Dead, unhittable and recoiling
        // units are passed over. This sprite's hitBox is tested against the unit's attackBox.
        return !unit.isDead() && unit.canBeHit && unit.recoilTimer <= 0 && (repeatHit || !struck.contains(unit))
                && DrawUtil.intersectsRect(x, y, animation.hitBox, unit.x, unit.y, unit.animation.attackBox);
    }

    public void hit(Unit unit) {
        int amount = damage;
        // A damage of 0 or less means none was set, so the amount comes from attack power. With
        // attack 120 and defence 20, base 100 is varied by about 5 either way.
        if (amount <= 0) {
            int base = attackPower - (unit instanceof Hero ? ((Hero) unit).defensePower : unit.defense);
            amount = base + DrawUtil.randomRange(-base * 5 / 100, base * 5 / 100);
        }
        // Recorded first, so isHitting passes over this unit from now on.
        struck.addElement(unit);
        unit.element = 0;
        unit.critical = false;
        // Kind 6 units keep their current action type when hit.
        if (unit.kind != 6) {
            unit.setActionType((byte) 2);
        }
        // A hit always deals at least 1.
        unit.applyDamage(amount < 1 ? 1 : amount);
        unit.loadHitAnim();
        unit.setRecoil();
    }

    /** A projectile loops its action; a hit box expires after it. Expired sprites leave the map. */
    public void update() {
        if (expired) {
            // Flagged here, one update after expiring, so the sprite leaves the map on the next
            // pass.
            escaped = true;
            return;
        }
        // Update never advances a hit box's frame; only advanceFrame moves it.
        if (kind == 7) {
            advanceFrame();
        }
        // >= also catches a frameStep that jumps past the end. A projectile restarts at 0, not at
        // the remainder.
        if (frameIndex >= currentAction.size) {
            if (kind != 7) {
                expired = true;
                return;
            }
            frameIndex = 0;
        }
        loadFrame();
    }

    public void advanceFrame() {
        frameIndex += frameStep;
    }

    public void paint(Graphics g, int viewX, int viewY, int screenX, int screenY) {
        if (!expired) {
            actionSet.drawAnimation(g, animation, x - viewX + screenX, y - viewY + screenY);
        }
    }

    public boolean overlapsRect(int left, int top, int w, int h) {
        return DrawUtil.intersects(x + animation.bounds.x, y + animation.bounds.y, animation.bounds.width,
                animation.bounds.height, left, top, w, h);
    }

    public void setDirection(byte direction) {
        facing = direction;
    }

    public void resetAction() {
        frameIndex = 0;
        loadFrame();
    }

    public void move() {
        x += stepX;
        y += stepY;
    }

    public void shift(int px, int py) {
        x += px;
        y += py;
    }

    public void setActionType(byte actionType) {
        this.actionType = actionType;
    }

    public void releaseSprites() {
        actionSet = null;
    }
}
