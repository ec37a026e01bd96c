/*
 * A pooled effect or projectile with a position, a velocity, a lifetime timer and an animation
 * frame. configure sets the owner, animation set, position and lifetime, and turns speed and angle
 * into a per-tick step. setTypeAndParams picks mode, which chooses the sheet to draw from and how
 * hits are scored, and moveType, which chooses how the sprite steers. SpritePool calls move and
 * advanceFrame every tick. canAdvance counts the timer down and tests for hits, returning false
 * when the sprite should stop. reset clears owner, which frees the slot for reuse.
 */
import javax.microedition.lcdui.Graphics;

public final class Sprite {
  private int baseX;
  public int baseY;
  private byte mode = 0;
  private byte flags;
  private byte moveType = 0;
  private int effectId;
  private int powerScale;
  private int duration;
  private int setId;
  private int itemIndex;
  private int frame;
  private byte phase = 0;
  public int layer = 0;
  public Drawable owner;
  public Drawable target;
  private int timer;
  private int dx;
  private int dy;
  private int speed;
  private int angle;

  public final void configure(Drawable owner, int setId, int itemIndex, int speed, int angle, int baseX, int baseY, int timer, int layer) {
    this.owner = owner;
    this.setId = setId;
    this.itemIndex = itemIndex;
    this.speed = speed;
    this.angle = angle;
    // The product is shifted right by 10, which divides by 1024; a speed of 8 and a cosine value
    // of 512 give dx 4.
    this.dx = speed * MathUtil.cos(angle) >> 10;
    this.dy = speed * MathUtil.sin(angle) >> 10;
    this.baseX = baseX;
    this.baseY = baseY;
    this.timer = timer;
    this.layer = layer;
    this.frame = 0;
    this.phase = 0;
  }

  public final void setParams(int effectId, int powerScale, int duration) {
    this.effectId = effectId;
    this.powerScale = powerScale;
    this.duration = duration;
  }

  public final void setTypeAndParams(int mode, int flags, int moveType, int effectId, int powerScale) {
    this.mode = (byte)mode;
    this.flags = (byte)flags;
    this.moveType = (byte)moveType;
    this.effectId = effectId;
    this.powerScale = powerScale;
  }

  public final void draw(Graphics g) {
    switch (this.mode) {
      case 6: Config.spriteSheet.drawFrame(g, this.setId, this.frame, this.baseX, this.baseY); break;
      default: this.owner.drawFrame(g, this.setId, this.frame, this.baseX, this.baseY);
    }
  }

  public final boolean canAdvance() {
    int i;
    if (this.timer > 0) {
      this.timer--;
      if (this.timer == 0) {
        switch (this.moveType) {
          case 4:
            // Integer division makes the factor 13 at difficulty 0 and 3 at any higher difficulty;
            // a stat of 200 at difficulty 0 passes 200*13/100+100 = 126.
            GameState.player.adjust(GameState.player.getStat((byte)3) * (3 + 10 * (40 / (40 + GameState.difficulty))) / 100 + 100);
            break;
        }
      }
    }
    // An expired timer, whether it was already 0 or has just reached 0, ends the sprite before any
    // hit test.
    if (this.timer == 0) return false;

    switch (this.mode) {
      case 0:
      case 6: break;
      case 3:
        // The countdown runs before this check, so timer 1 is the last live tick, and the skill is
        // released exactly once.
        if (this.timer == 1) {
          GameState.endCharge();
          GameState.releaseSkill(this.effectId, this.powerScale, this.duration);
        }
        break;
      case 5:
        for (i = 0; i < MainCanvas.unitCount; i++) {
          if (MainCanvas.units[i].team == 2 &&
              this.hitTarget(MainCanvas.units[i])) return false;
          // Mode 5 stops as soon as it meets any finished unit, whatever that unit's team.
          if (MainCanvas.units[i].finished) return false;
        }
        break;
      default:
        for (i = 0; i < MainCanvas.unitCount; i++) {
          // The default modes cast owner to AnimatedSprite, so their owner must be one.
          if (AnimatedSprite.isEnemy(((AnimatedSprite)this.owner).team, MainCanvas.units[i].team) &&
              this.hitTarget(MainCanvas.units[i])) return false;
        }
    }
    return true;
  }

  public final void move() {
    switch (this.moveType) {
      case 1: case 2: case 3:
        switch (this.target.kind) {
          case 6: case 7: case 8: case 10:
            AnimatedSprite tgt = (AnimatedSprite)this.target;
            // A homing sprite whose AnimatedSprite target is dead and finished gets timer 0, so
            // the next canAdvance returns false.
            if (tgt.hp <= 0 && tgt.finished) this.timer = 0;
        }
        break;
    }

    switch (this.moveType) {
      case 1:
        this.angle = MathUtil.atan2(this.target.posX - this.baseX, this.target.posY - this.baseY);
        this.dx = this.speed * MathUtil.cos(this.angle) >> 10;
        this.dy = this.speed * MathUtil.sin(this.angle) >> 10;
        break;
      case 2:
        // The remaining offset is split over the ticks left; an offset of 90 with timer 8 steps
        // 10. The +1 avoids dividing by zero at timer 0.
        this.dx = (this.target.posX - this.baseX) / (this.timer + 1);
        this.dy = (this.target.posY - this.baseY) / (this.timer + 1);
        break;
      case 3:
        // The step equals the whole offset, so the sprite lands on the target, one pixel lower,
        // every tick.
        this.dx = this.target.posX - this.baseX;
        this.dy = this.target.posY + 1 - this.baseY;
        break;
      case 4:
        if (this.timer > 20) {
          this.angle = MathUtil.atan2(GameState.player.posX - this.baseX, GameState.player.posY - this.baseY);
          // While timer is above 20 the sprite backs away from the player with a shrinking step:
          // 80/1 at timer 40 and 80/20 at timer 21. After that it homes to 25 pixels above the
          // player.
          this.dx = -(80 / (40 - this.timer + 1) * MathUtil.cos(this.angle) >> 10);
          this.dy = -(80 / (40 - this.timer + 1) * MathUtil.sin(this.angle) >> 10);
        } else {
          this.dx = (GameState.player.posX - this.baseX) / (this.timer + 1);
          this.dy = (GameState.player.posY - this.baseY - 25) / (this.timer + 1);
        }
        break;
    }

    this.baseX += this.dx;
    this.baseY += this.dy;
  }

  private boolean hitTarget(AnimatedSprite lx) {
    // This is a strict overlap test between the target's box (attrs 4 to 7, relative to its
    // position) and this frame's edges 0 to 3, relative to base; boxes that only touch do not
    // count.
    if (lx.isTargetable() &&
        lx.getAttr(4) + lx.posY < this.owner.boxEdge(this.setId, this.frame, 1) + this.baseY &&
        lx.getAttr(5) + lx.posY > this.owner.boxEdge(this.setId, this.frame, 0) + this.baseY &&
        lx.getAttr(6) + lx.posX < this.owner.boxEdge(this.setId, this.frame, 3) + this.baseX &&
        lx.getAttr(7) + lx.posX > this.owner.boxEdge(this.setId, this.frame, 2) + this.baseX) {
      int dmg, id;
      switch (this.mode) {
        // Mode 4 scores only while phase is odd, then falls through to the shared damage code.
        case 4: if ((this.phase & 1) != 1) return false;
        case 1: case 2: case 5:
          dmg = ((AnimatedSprite)this.owner).getStat((byte)4);
          // With attack 50, defense 50 and powerScale 120: 2500/100 = 25, and 25*120/100 = 30.
          dmg = dmg * dmg / (dmg + lx.getStat((byte)7)) * this.powerScale / 100;

          if (this.effectId >= 0) {
            id = this.effectId;
            // actionTable row layout: [0] is a percent chance, [1] is passed to every addEffect
            // call, [2] is a pair count, and the (type, value) pairs start at index 3.
            if (MathUtil.random(0, 99) < Config.actionTable[id][0]) {
              for (int k = 0; k < Config.actionTable[id][2]; k++) {
                switch (Config.actionTable[id][3 + (k << 1)]) {
                  case 12:
                    int ang = this.angle;
                    // Effect 12 sets facing from the angle: 45 to 134 gives 0, 135 to 224 gives 3,
                    // 225 to 315 gives 1, and anything else gives 2.
                    lx.facing = (byte)(ang >= 45 && ang <= 315 ? ang >= 45 && ang < 135 ? 0 : ang >= 135 && ang < 225 ? 3 : 1 : 2);
                    break;
                }
                lx.addEffect(Config.actionTable[id][3 + (k << 1)], Config.actionTable[id][4 + (k << 1)], Config.actionTable[id][1]);
              }
            }
          }

          MainCanvas.getInstance().addFloatingText(8, lx.team == 1 ? 2 : 0, dmg, lx.posX, lx.posY - 50, 0, -2);
          lx.adjust(-dmg);
          // A follow-up sprite from set itemIndex rides on the hit unit through moveType 3, for
          // frame count times unitSize ticks.
          if (this.itemIndex != -1) {
            SpritePool pool;
            Sprite sp;
            Drawable src;
            pool = SpritePool.getInstance();
            src = (AnimatedSprite)this.owner;
            int i = this.itemIndex;
            sp = pool.acquire();
            switch (src.kind) {
              case 6: sp.configure(src, i, -1, 0, 0, 0, 0, ((BattleScene)src).frameLists[i].length * src.unitSize, 0); break;
              default: sp.configure(src, i, -1, 0, 0, 0, 0, src.frames[i].length * src.unitSize, 0);
            }
            sp.setTypeAndParams(0, -1, 3, 0, 0);
            sp.target = lx;
          }
          break;
      }

      switch (this.mode) {
        // Mode 4 returns false so it keeps flying through targets; the other scoring modes end on
        // a hit.
        case 4: return false;
        default: return true;
      }
    }
    return false;
  }

  public final void advanceFrame() {
    // Frames advance every second tick; for example, a three-frame set shows 0, 1, 2, 0 on ticks
    // 2, 4 and 6.
    this.phase++;
    switch (this.mode) {
      // A frame index already beyond the set forces phase 2, so it advances and wraps to 0 this
      // tick.
      case 6: if (this.frame >= Config.spriteSheet.frames[this.setId].length) this.phase = 2; break;
      default: if (this.frame >= this.owner.frameCount(this.setId)) this.phase = 2; break;
    }
    if (this.phase >= 2) {
      this.phase = 0;
      switch (this.mode) {
        case 6:
          this.frame++;
          this.frame = this.frame >= Config.spriteSheet.frames[this.setId].length ? 0 : this.frame;
          break;
        default:
          this.frame++;
          this.frame = this.frame >= this.owner.frameCount(this.setId) ? 0 : this.frame;
      }
    }
  }

  public final void reset() {
    this.timer = 0;
    this.frame = 0;
    this.phase = 0;
    // Clearing owner is what lets SpritePool.acquire treat this slot as free.
    this.owner = null;
    this.target = null;
  }
}
