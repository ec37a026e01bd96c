/**
 * Drives one unit each tick. aiId 0 stands still, 1 follows the hero, 2 walks to the nearest
 * foe and strikes it, 3 keeps away from it; HERO is the hero, moved by the keys.
 */
public final class AiController {
    public static final int HERO = -1;
    private AnimatedSprite owner;
    private int aiId;
    /**
     * 0 walks or stands, 1 strikes until timer runs out.
     */
    private byte state;
    private int timer;
    private int cooldown;

    public AiController(AnimatedSprite owner, int aiId) {
        this.owner = owner;
        this.aiId = aiId;
    }

    public final void reset(byte state) {
        this.state = state;
        this.timer = 0;
    }

    /**
     * A newly placed unit stands and waits a random part of its step delay before it acts.
     */
    public final void onPlaced() {
        this.owner.setAnimation(this.owner.getActionFrame(0));
        this.cooldown = MathUtil.random(0, this.owner.stepDelay);
    }

    public final void update() {
        if (this.cooldown > 0)
            this.cooldown--;
        if (this.state == 1) {
            if (--this.timer <= 0) {
                this.state = 0;
                if (this.aiId == HERO)
                    GameState.mode = 0;
                this.owner.setAnimation(this.owner.getActionFrame(0));
            }
            return;
        }
        switch (this.aiId) {
            case HERO:
                controlHero();
                return;
            case 1:
                if (this.owner.distanceTo(GameState.player) > 40)
                    walkTo(GameState.player, 1);
                else
                    this.owner.setAnimation(this.owner.getActionFrame(0));
                return;
            case 2:
            case 3: {
                int slot = MainCanvas.findNearestTarget(this.owner);
                if (slot < 0 || this.owner.distanceTo(MainCanvas.units[slot]) > 160) {
                    this.owner.setAnimation(this.owner.getActionFrame(0));
                    return;
                }
                AnimatedSprite target = MainCanvas.units[slot];
                if (this.aiId == 3) {
                    if (this.owner.distanceTo(target) < 80)
                        walkTo(target, -1);
                    return;
                }
                if (this.owner.distanceTo(target) > 30) {
                    walkTo(target, 1);
                    return;
                }
                face(target.posX - this.owner.posX, target.posY - this.owner.posY);
                if (this.cooldown == 0) {
                    strike(0);
                    this.cooldown = 40;
                }
                return;
            }
            default:
                this.owner.setAnimation(this.owner.getActionFrame(0));
        }
    }

    /**
     * The hero in free play: the left soft key opens the menu, 0 turns the eye on and off, 1, 3,
     * 7 and 9 use the shortcuts, fire talks to the one in front, opens the chest in front or
     * strikes, and the arrows walk. While a skill charges the hero stands and the gauge fills.
     */
    private void controlHero() {
        BattleScene hero = (BattleScene) this.owner;
        if (GameState.mode == 3) {
            if (Engine.gauge < 25)
                Engine.gauge++;
            return;
        }
        if (Engine.isKeyPressed(4096)) {
            MainCanvas.getInstance().changeState(2);
            return;
        }
        if (Engine.isKeyPressed(512))
            hero.resetBattle();
        for (int i = 0; i < 4; i++)
            if (Engine.isKeyPressed(32 << i))
                GameState.getInstance().useShortcut(i);
        if (GameState.mode == 3 || MainCanvas.state != 1)
            return;
        if (Engine.isKeyPressed(16)) {
            Drawable front = inFront();
            if (front != null && front.kind == 7) {
                MainCanvas.getInstance().changeState(6);
                ScriptEngine.getInstance().start(front.variant);
                return;
            }
            if (front instanceof ShopItem && !Config.chestOpened[((ShopItem) front).chestIndex]) {
                MainCanvas.getInstance().startPurchase((ShopItem) front);
                return;
            }
            // With the power spent the hero cannot fight.
            if (GameState.energy > 0 && GameState.form >= 0) {
                GameState.mode = 1;
                strike(1);
                return;
            }
        }
        // A key held walks on; a tap too short for a tick to see it held still makes one step.
        int dx = Engine.isKeyPressed(1) | Engine.isKeyHeld(1) ? 1 : Engine.isKeyPressed(2) | Engine.isKeyHeld(2) ? -1 : 0;
        int dy = Engine.isKeyPressed(4) | Engine.isKeyHeld(4) ? 1 : Engine.isKeyPressed(8) | Engine.isKeyHeld(8) ? -1 : 0;
        if (dx == 0 && dy == 0) {
            hero.setAnimation(hero.getActionFrame(0));
            return;
        }
        face(dx, dy);
        hero.moveBy(dx * hero.moveSpeed, dy * hero.moveSpeed);
        hero.setAnimation(hero.getActionFrame(1));
    }

    /**
     * The person or chest within reach in the direction the hero faces, or null.
     */
    private Drawable inFront() {
        int x = this.owner.posX + (this.owner.facing == 2 ? 12 : this.owner.facing == 3 ? -12 : 0);
        int y = this.owner.posY + (this.owner.facing == 0 ? 12 : this.owner.facing == 1 ? -12 : 0);
        for (int i = 0; i < MainCanvas.actorCount; i++) {
            Drawable actor = MainCanvas.actors[i];
            if ((actor.kind == 7 || actor instanceof ShopItem)
                    && Math.abs(actor.posX - x) < 20 && Math.abs(actor.posY - y) < 20)
                return actor;
        }
        return null;
    }

    /**
     * Starts the striking pose and sends the unit's slash (action 3) from its position: a sprite
     * of mode 1 that hits the other side, with the action-table effect given, pushing the way the
     * unit faces.
     */
    public final void strike(int effectId) {
        Sprite sprite = SpritePool.getInstance().acquire();
        int animation = this.owner.getActionFrame(3);
        sprite.configure(this.owner, animation, -1, 0, AnimatedSprite.facingAngle(this.owner.facing), this.owner.posX, this.owner.posY,
                this.owner.frameCount(animation) * this.owner.unitSize, 0);
        sprite.setTypeAndParams(1, -1, 0, effectId, 100);
        this.owner.setAnimation(this.owner.getActionFrame(2));
        this.state = 1;
        this.timer = 8;
    }

    /**
     * Takes one step of moveSpeed toward target, or away from it when way is -1.
     */
    private void walkTo(AnimatedSprite target, int way) {
        int dx = (target.posX - this.owner.posX) * way;
        int dy = (target.posY - this.owner.posY) * way;
        face(dx, dy);
        int speed = this.owner.moveSpeed;
        this.owner.moveBy(dx > speed ? speed : dx < -speed ? -speed : dx, dy > speed ? speed : dy < -speed ? -speed : dy);
        this.owner.setAnimation(this.owner.getActionFrame(1));
    }

    private void face(int dx, int dy) {
        if (Math.abs(dx) > Math.abs(dy))
            this.owner.facing = (byte) (dx > 0 ? 2 : 3);
        else if (dy != 0)
            this.owner.facing = (byte) (dy > 0 ? 0 : 1);
    }
}
