/*
 * Reads a named ".hy" resource and its matching image into a portrait that loops through animation
 * 0. load reads, in order, a table of 4-byte rows, a list of frames made of 4-byte parts, and
 * run-length-encoded sequences, and passes all of them to the Drawable constructor. update
 * advances step, and draw uses that step to pick the frame and its box.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AnimationSet extends Drawable {
  /**
   * As the speaker portrait beside a dialog: side 0 stands at the left edge, side 1 at the right,
   * drawn leftward of its position; style 2 keeps it 40 pixels in from the right edge.
   */
  public int side;
  public int style;
  private int step;

  private AnimationSet(Image image, byte[][] rows, byte[][][] frames, byte[][] sequences) {
    super(image, rows, frames, sequences, null);
  }

  public final void readConfig(byte[] data) { }

  /**
   * Steps the portrait through its first animation.
   */
  public final void update() {
    // step wraps to 0 at the length of frames[0]; with length 4 it runs 0, 1, 2, 3, 0.
    if (++this.step >= this.frames[0].length) this.step = 0;
  }

  public final void moveTo(int x, int y) {
    this.posX = x;
    this.posY = y;
  }

  /**
   * Draws the portrait at its screen position.
   */
  public final void draw(Graphics g) {
    // The width is edge 3 minus edge 2 of box 0 at this step; with edges 20 and -10 the portrait
    // is drawn 30 pixels left of posX.
    int width = this.side == 1 ? boxEdge(0, this.step, 3) - boxEdge(0, this.step, 2) : 0;
    // Masking with 255 lets stored bytes above 127 index frames 128 to 255 instead of going
    // negative.
    drawFrame(g, this.frames[0][this.step] & 255, this.posX - width, this.posY);
  }

  public final boolean isVisible() {
    if (this.loading) return false;
    if (!this.finished) return true;
    return false;
  }

  public static AnimationSet load(String name) {
    AnimationSet result = null;
    try {
      DataInputStream stream;
      int count;
      // Every count in the stream is an unsigned byte, so each table holds at most 255 entries.
      byte[][] rows = new byte[count = (stream = new DataInputStream(Midlet.midlet.getClass().getResourceAsStream(new StringBuffer().append(name).append(".hy").toString()))).readUnsignedByte()][4];
      for (int i = 0; i < count; i++) {
        for (int j = 0; j < 4; j++) rows[i][j] = stream.readByte();
      }

      int frameCount;
      byte[][][] frames = new byte[frameCount = stream.readUnsignedByte()][][];
      for (int i = 0; i < frames.length; i++) {
        int partCount = stream.readUnsignedByte();
        frames[i] = new byte[partCount][4];
        for (int j = 0; j < partCount; j++) {
          for (int k = 0; k < 4; k++) frames[i][j][k] = stream.readByte();
        }
      }

      int seqCount;
      byte[][] sequences = new byte[seqCount = stream.readUnsignedByte()][];
      for (int i = 0; i < seqCount; i++) {
        int len;
        byte[] data = new byte[len = stream.readUnsignedByte()];
        int total = 0;
        for (int j = 0; j < len; j++) {
          data[j] = stream.readByte();
          // The first half of the bytes are repeat counts and the second half are values;
          // [2,1,3,5,7,9] expands to 5,5,7,9,9,9, and an odd length leaves its last byte read but
          // unused.
          if (j < len >> 1) total += data[j];
        }
        sequences[i] = new byte[total];
        int pos = 0;
        for (int k = 0; k < len >> 1; k++) {
          for (int m = 0; m < data[k]; m++) sequences[i][pos++] = data[(len >> 1) + k];
        }
      }
      stream.close();

      Image image;
      image = MathUtil.loadImage(name);
      return new AnimationSet(image, rows, frames, sequences);
    } catch (IOException e) { }
    return result;
  }
}
