/*
 * Shows the rows of Config.subtitleData[variant] as speech bubbles above actors, cycling through
 * speaker slots. init resolves (kind, variant) pairs to actors on the stage. update counts hold
 * down and then advances head and row; it treats single-glyph codes 200 to 207 as groups that show
 * 2 to 9 rows together, and sets finished once row wraps to 0. draw paints 12-pixel tiles, a
 * border cut from bfImage, and the glyphs of each row in view.
 */
import javax.microedition.lcdui.Graphics;

public final class SubtitleBox extends Drawable {
  private int style;
  private Drawable[] slots;
  private int head;
  /**
   * -1 means each hold is 8 ticks per glyph of the row; any other value replaces every hold except
   * 1.
   */
  private int fixedDelay = -1;
  private int row;
  private int span = 1;
  private int hold = 20;

  public SubtitleBox() {
    if (GameMenu.bfImage == null) GameMenu.bfImage = MathUtil.loadImage("/u/bf");
  }

  public final void init(int fixedDelay, int style, int[] pairs) {
    if (fixedDelay != -1) {
      this.hold = this.fixedDelay = fixedDelay;
    } else {
      this.fixedDelay = -1;
      // A first row of 5 glyphs holds for 40 ticks.
      this.hold = Config.subtitleData[this.variant][0].length << 3;
    }
    this.style = style;
    int[] pairs1 = pairs;
    SubtitleBox self = this;
    self.finished = false;
    self.head = 0;
    self.row = 0;
    self.span = 1;
    // pairs is flat (kind, variant), so an odd trailing entry is ignored; the first matching actor
    // fills the slot, and a slot with no match stays null.
    self.slots = new Drawable[pairs1.length >> 1];
    for (int i = 0; i < self.slots.length; i++) {
      Drawable[] slots1 = self.slots;
      int i1 = i;
      int kind = pairs1[i << 1];
      int sheet = pairs1[(i << 1) + 1];
      int i4 = kind;
      Drawable found = null;
      for (int k = 0; k < MainCanvas.actorCount; k++) {
        if (MainCanvas.actors[k].kind == i4 && MainCanvas.actors[k].variant == sheet) {
          found = MainCanvas.actors[k]; break;
        }
      }
      slots1[i1] = found;
    }
  }

  public final void destroy() { }

  public final void readConfig(byte[] data) { this.finished = true; }

  public final void draw(Graphics g) {
    if (this.finished) return;
    // A 12x12 tile filled with a single colour value, reused for every background cell.
    int[] pixels = new int[144];
    for (int i = 0; i < pixels.length; i++) pixels[i] = 0x70011B2F;
    switch (this.style) {
      case 0: g.setColor(0xFDFF7F); break;
      case 1: g.setColor(0); break;
      case 2: g.setColor(0xFFFFFF); break;
    }

    for (int i = 0; i < this.span; i++) {
      // Rows that start with the glyph from GameMenu.texts[11][1][0] draw no bubble.
      if (Config.subtitleData[this.variant][this.row - (this.span - i - 1)][0] != GameMenu.texts[11][1][0]) {
        // The slot index wraps once; with 3 slots, head 2 and i 2 it gives slot 1.
        int idx = this.head + i >= this.slots.length ? this.head + i - this.slots.length : this.head + i;
        int len;
        // Rows longer than 8 glyphs get a two-line box of 8 by 2 tiles, 96 pixels wide, starting
        // 24 pixels left of the actor.
        if ((len = Config.subtitleData[this.variant][this.row - (this.span - i - 1)].length) > 8) {
          for (int i2 = 0; i2 < 8; i2++) {
            for (int i3 = 0; i3 < 2; i3++) {
              Renderer.drawRGB(g, pixels, 0, 12, this.slots[idx].posX - MainCanvas.scrollX - 24 + i2 * 12, this.slots[idx].posY - MainCanvas.scrollY - 55 - 24 + i3 * 12, 12, 12, true);
            }
          }
          drawBorder(g, this.slots[idx].posX - MainCanvas.scrollX - 24 - 3, this.slots[idx].posY - MainCanvas.scrollY - 55 - 24, 99, 24);
        } else {
          // len*12/12 is len, so there is one tile per glyph; rows under 5 glyphs are centred on
          // the actor, and longer ones shift 24 pixels right, so a 6-glyph box starts at posX-12.
          for (int i2 = 0; i2 < len * 12 / 12; i2++) {
            Renderer.drawRGB(g, pixels, 0, 12, this.slots[idx].posX - MainCanvas.scrollX - (len < 5 ? len * 12 / 2 : len * 12 / 2 - 24) + i2 * 12, this.slots[idx].posY - MainCanvas.scrollY - 55 - 12, 12, 12, true);
          }
          drawBorder(g, this.slots[idx].posX - MainCanvas.scrollX - (len < 5 ? len * 12 / 2 : len * 12 / 2 - 24) - 3, this.slots[idx].posY - MainCanvas.scrollY - 55 - 12, len * 12 + 3, 12);
        }

        Graphics drawTarget;
        short[] glyphs;
        int palette, baseX, offsetX;
        if (len > 8) {
          short[] firstHalf = new short[8];
          for (int k = 0; k < 8; k++) firstHalf[k] = Config.subtitleData[this.variant][this.row - (this.span - i - 1)][k];
          Renderer.drawText(g, firstHalf, 0xFFFFFFFF, this.slots[idx].posX - MainCanvas.scrollX + 24, this.slots[idx].posY - MainCanvas.scrollY - 55 - 12, 3);
          // The first 8 glyphs go on the upper line; the rest become secondHalf for the lower
          // line.
          short[] secondHalf = new short[Config.subtitleData[this.variant][this.row - (this.span - i - 1)].length - 8];
          for (int k = 0; k < Config.subtitleData[this.variant][this.row - (this.span - i - 1)].length - 8; k++) secondHalf[k] = Config.subtitleData[this.variant][this.row - (this.span - i - 1)][k + 8];
          drawTarget = g; glyphs = secondHalf; palette = 0xFFFFFFFF; baseX = this.slots[idx].posX - MainCanvas.scrollX; offsetX = 24;
        } else {
          drawTarget = g; glyphs = Config.subtitleData[this.variant][this.row - (this.span - i - 1)]; palette = 0xFFFFFFFF; baseX = this.slots[idx].posX - MainCanvas.scrollX; offsetX = len < 5 ? 0 : 24;
        }
        Renderer.drawText(drawTarget, glyphs, palette, baseX + offsetX, this.slots[idx].posY - MainCanvas.scrollY - 55, 3);
      }
    }
  }

  private static void drawBorder(Graphics g, int x, int y, int w, int h) {
    for (int k = 0; k < h / 12; k++) {
      Renderer.drawImagePart(g, GameMenu.bfImage, 0, 0, 3, 12, 0, x, y + k * 12);
      Renderer.drawImagePart(g, GameMenu.bfImage, 0, 0, 3, 12, 0, x + w, y + k * 12);
    }
    for (int k = 0; k < w / 12; k++) {
      Renderer.drawImagePart(g, GameMenu.bfImage, 0, 0, 3, 12, 4, x + 3 + k * 12, y - 3);
      Renderer.drawImagePart(g, GameMenu.bfImage, 0, 0, 3, 12, 4, x + 3 + k * 12, y + h);
    }
    Renderer.drawImagePart(g, GameMenu.bfImage, 4, 9, 4, 4, 0, x + w - 1, y - 3);
    Renderer.drawImagePart(g, GameMenu.bfImage, 4, 9, 4, 4, 2, x, y - 3);
    Renderer.drawImagePart(g, GameMenu.bfImage, 4, 9, 4, 4, 3, x, y + h - 1);
    Renderer.drawImagePart(g, GameMenu.bfImage, 4, 9, 4, 4, 1, x + w - 1, y + h - 1);
    // The 8x8 tail sits near the middle of the bottom edge; widths 51 and 99 both put it at x+26.
    Renderer.drawImagePart(g, GameMenu.bfImage, 4, 0, 8, 8, 0, x + (w >= 60 ? (w - 3 - 48 >> 1) + 2 : (w - 3 >> 1) + 2), y + h + 2);
  }

  private void setSpan(int span) {
    this.span = span;
    this.row += this.span;
    // Rows row-span+1 to row, the ones after the control row, show together, and the hold is 8
    // ticks per glyph of the longest of them.
    this.hold = Config.subtitleData[this.variant][this.row - this.span + 1].length << 3;
    for (int i = 0; i < this.span - 1; i++) {
      if (Config.subtitleData[this.variant][this.row - i].length << 3 > this.hold) this.hold = Config.subtitleData[this.variant][this.row - i].length << 3;
    }
  }

  public final void update() {
    if (this.finished) return;

    this.hold--;
    if (this.hold <= 0) {
      // Leaving a group skips the span-1 extra slots it used; with 4 slots, head 1 and span 3,
      // head moves to 3 and then wraps to 0.
      if (this.span > 1) this.head = this.head + this.span - 1 >= this.slots.length ? this.head + this.span - 1 - this.slots.length : this.head + this.span - 1;
      this.head = ++this.head >= this.slots.length ? 0 : this.head;
      this.row = ++this.row >= Config.subtitleData[this.variant].length ? 0 : this.row;

      // finished is set, but row 0 is still processed below, so the hold logic still runs for it.
      if (this.row == 0) this.finished = true;

      if (Config.subtitleData[this.variant][this.row].length == 1) {
        switch (Config.subtitleData[this.variant][this.row][0]) {
          case 200: this.setSpan(2); break;
          case 201: this.setSpan(3); break;
          case 202: this.setSpan(4); break;
          case 203: this.setSpan(5); break;
          case 204: this.setSpan(6); break;
          case 205: this.setSpan(7); break;
          case 206: this.setSpan(8); break;
          case 207: this.setSpan(9); break;
          // Code 208 gets a hold of 1, so it passes on the next tick.
          case 208: this.span = 1; this.hold = 1; break;
          default: this.span = 1; this.hold = Config.subtitleData[this.variant][this.row].length << 3;
        }
      } else {
        this.span = 1;
        this.hold = Config.subtitleData[this.variant][this.row].length << 3;
      }

      if (this.fixedDelay != -1 && this.hold != 1) this.hold = this.fixedDelay;
    }

    // The box follows the current speaker slot, offset by 2 in both directions.
    this.posX = this.slots[this.head].posX + 2;
    this.posY = this.slots[this.head].posY + 2;
  }
}
