/**
 * Hands out reusable Sprite objects from a growable array. spriteSlots records, in order, which
 * slots were acquired since the last resetAll. acquire reuses the first sprite that has no owner
 * or creates a new one. updateAll moves and animates each recorded sprite. The spawn helpers
 * create sprites drawn from the shared sheet that ride on a given owner.
 */
public final class SpritePool {
  public Sprite[] sprites = new Sprite[10];
  /**
   * Entries 0 to count-1 are indexes into sprites.
   */
  public short[] spriteSlots = new short[10];
  public int count = 0;
  private static SpritePool instance;

  private SpritePool() { }

  public static SpritePool getInstance() {
    if (instance == null) instance = new SpritePool();
    return instance;
  }

  public final void resetAll() {
    for (int i = 0; i < this.sprites.length; i++) {
      if (this.sprites[i] != null) this.sprites[i].reset();
    }
    this.count = 0;
  }

  public final Sprite acquire() {
    Sprite[] grownSprites;
    short[] grownSlots;
    // count only falls in resetAll, so both arrays grow by five whenever the acquisitions since
    // then reach capacity.
    if (this.count >= this.sprites.length) {
      grownSprites = new Sprite[this.sprites.length + 5];
      grownSlots = new short[this.sprites.length + 5];
      System.arraycopy(this.sprites, 0, grownSprites, 0, this.sprites.length);
      System.arraycopy(this.spriteSlots, 0, grownSlots, 0, this.spriteSlots.length);
      this.sprites = grownSprites;
      this.spriteSlots = grownSlots;
    }
    short slot = 0;
    while (slot < this.sprites.length && this.sprites[slot] != null && this.sprites[slot].owner != null) slot++;
    if (slot >= this.sprites.length) return null;
    if (this.sprites[slot] == null) this.sprites[slot] = new Sprite();
    this.spriteSlots[this.count] = slot;
    this.count++;
    return this.sprites[slot];
  }

  public final void updateAll() {
    for (int i = 0; i < this.count; i++) {
      this.sprites[this.spriteSlots[i]].move();
      this.sprites[this.spriteSlots[i]].advanceFrame();
    }
  }

  public final void spawn(Drawable owner, int setId) {
    // The lifetime in ticks is the set's frame count times unitSize.
    this.spawnSized(owner, setId, Config.spriteSheet.frames[setId].length * Config.spriteSheet.unitSize);
  }

  public final void spawnSized(Drawable owner, int setId, int w) {
    Sprite sp;
    sp = this.acquire();
    sp.configure(Config.spriteSheet, setId, -1, 0, 0, 0, 0, w, 0);
    // Mode 6 draws from Config.spriteSheet, and moveType 3 keeps the sprite on the target assigned
    // next.
    sp.setTypeAndParams(6, -1, 3, 0, 0);
    sp.target = owner;
  }
}
