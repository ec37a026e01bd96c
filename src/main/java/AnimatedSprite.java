import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A fighting unit: team, hit points, stats, timed statuses and the animation it plays. Used as it
 * is for the stage's enemies, which an AiController drives; StageScene (companion and other
 * people) and BattleScene (the hero) extend it.
 */
public class AnimatedSprite extends Drawable {
    /**
     * 1 is the hero's side, 2 the enemies; 0 is nobody's, and hits neither.
     */
    public byte team;
    /**
     * 0 down, 1 up, 2 right, 3 left.
     */
    public byte facing;
    public int hp;
    /**
     * The unit's index in MainCanvas.units.
     */
    public int slot;
    /**
     * stats[0]: 3 max HP, 4 attack, 7 defence; the others feed form and skill bonuses.
     */
    public int[][] stats = new int[1][9];
    /**
     * One row per status: [0] ticks left, [1] value. 0 keeps off the HP drain, 1 stuns, 2 holds
     * against knock-back, 12 knocks back, 13 is an item's boost and its cool-down.
     */
    public int[][] statusTable = new int[14][2];
    /**
     * The animation playing and the entry of it shown.
     */
    public int cursor;
    public int step;
    public int stepDelay;
    public int moveSpeed = 1;
    public int loaded;
    public int ready;
    public short spriteId;
    /**
     * Set from the stage record: the unit shows its HP in the boss bar.
     */
    public boolean bossBar;
    /**
     * Extra layers drawn over the body with the same animation.
     */
    public AnimationSet[] party = new AnimationSet[5];
    public AnimationSet reserveUnit;
    private AiController controller;

    public AnimatedSprite() {
        this.isUnit = true;
    }

    public AnimatedSprite(Image image, byte[][] tiles, byte[][][] layers, byte[][] frames, short[][] shorts) {
        super(image, tiles, layers, frames, shorts);
        this.isUnit = true;
    }

    public static boolean isEnemy(byte team, byte other) {
        return team != 0 && other != 0 && team != other;
    }

    /**
     * The angle in degrees (0 right, 90 down) that a facing points to.
     */
    public static int facingAngle(int facing) {
        switch (facing) {
            case 0: return 90;
            case 1: return 270;
            case 2: return 0;
            default: return 180;
        }
    }

    /**
     * The stage record: [12..13] the AI, [15] bit 0 the boss bar; Config.stageInfo[spriteId]
     * [4..6] give max HP, attack and defence.
     */
    public void readConfig(byte[] data) {
        this.stepDelay = 10;
        this.ready = 1;
        this.loaded = 1;
        this.bossBar = (data[15] & 1) == 1;
        this.stats[0][3] = Config.stageInfo[this.spriteId][4];
        this.stats[0][4] = Config.stageInfo[this.spriteId][5];
        this.stats[0][7] = Config.stageInfo[this.spriteId][6];
        this.controller = new AiController(this, (short) MathUtil.toShort(data[12], data[13]));
        resetAi();
        resetUnit();
        this.controller.onPlaced();
    }

    public void update() {
        if (this.statusTable[12][0] > 0 && this.statusTable[2][0] == 0)
            push(1, facingAngle(this.facing), this.statusTable[12][1]);
        if (this.statusTable[1][0] == 0)
            this.controller.update();
        tickStatuses();
    }

    /**
     * An enemy at 0 HP leaves the stage and gives the hero its experience.
     */
    public void startChallenge() {
        MainCanvas.getInstance().removeActor(this);
        GameState.addExp(Config.stageInfo[this.spriteId][7]);
    }

    public void resetAi() {
        this.controller.reset((byte) 0);
    }

    public int getActionFrame(int i) {
        if (i >= 0)
            return actionValue(Config.unitActions[this.spriteId][i << 1], Config.unitActions[this.spriteId][i << 1 | 1]);
        return i;
    }

    public boolean isTargetable() {
        return this.hp > 0 && !this.finished;
    }

    /**
     * The body box of the frame shown, relative to the position: 4 top, 5 bottom, 6 left, 7 right.
     */
    public int getAttr(int i) {
        return boxEdge(this.cursor, this.step, i - 4);
    }

    /**
     * The stat with the item boost of status 13 added to attack.
     */
    public int getStat(byte k) {
        if (k == 4 && this.statusTable[13][0] > 0)
            return this.stats[0][k] + this.statusTable[13][1];
        return this.stats[0][k];
    }

    public void addEffect(int type, int value, int duration) {
        this.statusTable[type][0] = duration;
        this.statusTable[type][1] = value;
    }

    /**
     * Changes HP by d within 0 and max HP; a hit on an enemy counts for the combo, a boss shows its
     * bar, and the blow that takes the last HP runs startChallenge.
     */
    public void adjust(int d) {
        this.hp += d;
        if (this.hp > getStat((byte) 3))
            this.hp = getStat((byte) 3);
        if (this.hp < 0)
            this.hp = 0;
        if (d < 0 && this.team == 2)
            MainCanvas.getInstance().addCombo();
        if (this.bossBar)
            MainCanvas.getInstance().setHp(this.hp, getStat((byte) 3));
        if (d < 0 && this.hp == 0)
            startChallenge();
    }

    public final void setPosition(int x, int y) {
        this.posX = x;
        this.posY = y;
    }

    public final void setDirection(byte direction) {
        this.facing = direction;
    }

    public final void setAnimation(int animation) {
        if (this.cursor == animation)
            return;
        this.cursor = animation;
        this.step = 0;
    }

    public final int distanceTo(AnimatedSprite other) {
        return Math.abs(other.posX - this.posX) + Math.abs(other.posY - this.posY);
    }

    /**
     * Moves by dx, dy and keeps the unit inside the map.
     */
    public final void moveBy(int dx, int dy) {
        this.posX += dx;
        this.posY += dy;
        int right = TileMap.getInstance().width - 8;
        int bottom = TileMap.getInstance().height - 2;
        this.posX = this.posX < 8 ? 8 : this.posX > right ? right : this.posX;
        this.posY = this.posY < 32 ? 32 : this.posY > bottom ? bottom : this.posY;
    }

    public void animate() {
        if (++this.step >= frameCount(this.cursor))
            this.step = 0;
    }

    public void draw(Graphics g) {
        drawFrame(g, this.cursor, this.step, this.posX, this.posY);
        for (int i = 0; i < this.party.length; i++)
            if (this.party[i] != null)
                this.party[i].drawFrame(g, this.cursor, this.step, this.posX, this.posY);
    }

    /**
     * Marks a boosted unit (status 13) with a frame round its body and a stunned one (status 1)
     * with a bar over it.
     */
    public void drawEffects(Graphics g) {
        int x = this.posX - MainCanvas.scrollX;
        int y = this.posY - MainCanvas.scrollY;
        if (this.statusTable[13][0] > 0) {
            g.setColor(0xFFD000);
            g.drawRect(x + getAttr(6) - 2, y + getAttr(4) - 2, getAttr(7) - getAttr(6) + 3, getAttr(5) - getAttr(4) + 3);
        }
        if (this.statusTable[1][0] > 0) {
            g.setColor(0xC0C0C0);
            g.fillRect(x - 8, y + getAttr(4) - 6, 16, 3);
        }
    }

    /**
     * Counts every running status down by one tick.
     */
    public void tickStatuses() {
        for (int i = 0; i < this.statusTable.length; i++)
            if (this.statusTable[i][0] > 0)
                this.statusTable[i][0]--;
    }

    /**
     * The animation of an action: its first animation plus, when it has one per direction, the
     * facing.
     */
    public final int actionValue(int base, int perDirection) {
        return base + perDirection * this.facing;
    }

    /**
     * Pushes the unit amount pixels along angle; kind 1 is a knock-back.
     */
    public final void push(int kind, int angle, int amount) {
        moveBy(kind * amount * MathUtil.cos(angle) >> 10, kind * amount * MathUtil.sin(angle) >> 10);
    }

    /**
     * Readies a unit that joins the stage: full HP and its standing animation.
     */
    public final void resetUnit() {
        this.hp = getStat((byte) 3);
        this.cursor = getActionFrame(0);
        this.step = 0;
    }
}
