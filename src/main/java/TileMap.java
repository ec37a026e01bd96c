import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The ground of the stage: "/m/<stage>.hy" gives its width and height in tiles and one tile index
 * per cell, drawn from the 16-pixel tiles of "/m/tiles". prepare paints the whole map once into a
 * buffer; paint copies the part in view.
 */
public final class TileMap {
    private static TileMap instance;
    /**
     * The map's size in pixels.
     */
    public int width;
    public int height;
    private byte[] cells;
    private int columns;
    private Image buffer;
    private int viewX;
    private int viewY;

    private TileMap() {
    }

    public static TileMap getInstance() {
        if (instance == null)
            instance = new TileMap();
        return instance;
    }

    /**
     * Reads the map of Config.stageId.
     */
    public final void load() {
        try {
            DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/m/" + Config.stageId + ".hy"));
            this.columns = in.readShort();
            int rows = in.readShort();
            this.cells = new byte[this.columns * rows];
            in.readFully(this.cells);
            in.close();
            this.width = this.columns * 16;
            this.height = rows * 16;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Paints the map into the buffer and views it from x, y.
     */
    public final void prepare(int x, int y) {
        Image tiles = MathUtil.loadImage("/m/tiles");
        this.buffer = Image.createImage(this.width, this.height);
        Graphics g = this.buffer.getGraphics();
        for (int i = 0; i < this.cells.length; i++)
            g.drawRegion(tiles, (this.cells[i] & 255) * 16, 0, 16, 16, 0, i % this.columns * 16, i / this.columns * 16,
                    Graphics.TOP | Graphics.LEFT);
        setView(x, y);
    }

    public final void setView(int x, int y) {
        this.viewX = x;
        this.viewY = y;
    }

    /**
     * Draws the part of the map in view with its top left at x, y of the screen.
     */
    public final void paint(Graphics g, int x, int y) {
        if (this.buffer == null)
            return;
        // A shaking view can leave the map by a few pixels; only the map part is copied.
        int left = this.viewX < 0 ? 0 : this.viewX;
        int top = this.viewY < 0 ? 0 : this.viewY;
        int w = (this.width - left < 320 ? this.width - left : 320) - (left - this.viewX);
        int h = (this.height - top < 240 ? this.height - top : 240) - (top - this.viewY);
        if (w > 0 && h > 0)
            g.drawRegion(this.buffer, left, top, w, h, 0, x + left - this.viewX, y + top - this.viewY, Graphics.TOP | Graphics.LEFT);
    }

    public final void release() {
        this.buffer = null;
        this.cells = null;
    }
}
