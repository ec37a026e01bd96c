import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Base of everything placed in the world and of the animation sheets. The graphics are an image
 * cut into tiles (four bytes: x, y, width, height), frames built from layers of parts (four bytes:
 * tile, dx, dy, transform) and animations that list one frame index per tick.
 */
public abstract class Drawable {
    public int posX;
    public int posY;
    /**
     * Depth layer: actors sort by posY + (layer << 10); 100 and above stay above fades.
     */
    public int layer;
    public int kind;
    public int variant;
    public boolean isUnit;
    public boolean finished;
    public boolean loading;
    public Image image;
    public byte[][] tiles;
    public byte[][][] layers;
    public byte[][] frames;
    public short[][] shorts;
    /**
     * Updates each entry of an animation is shown for by a Sprite.
     */
    public int unitSize = 2;

    public Drawable() {
    }

    public Drawable(Image image, byte[][] tiles, byte[][][] layers, byte[][] frames, short[][] shorts) {
        this.image = image;
        this.tiles = tiles;
        this.layers = layers;
        this.frames = frames;
        this.shorts = shorts;
    }

    /**
     * Takes the actor's record from the stage data.
     */
    public abstract void readConfig(byte[] data);

    public abstract void update();

    public void draw(Graphics g) {
    }

    public boolean isVisible() {
        return !this.finished;
    }

    public void animate() {
    }

    /**
     * Called when the actor leaves the stage; it is finished and drops its image.
     */
    public void destroy() {
        this.finished = true;
        this.image = null;
    }

    /**
     * Draws frame at screen position x, y, inside the Renderer clip while that is on.
     */
    public final void drawFrame(Graphics g, int frame, int x, int y) {
        if (this.image == null)
            return;
        if (Renderer.clipping)
            g.setClip(Renderer.clipX, Renderer.clipY, Renderer.clipW, Renderer.clipH);
        byte[][] parts = this.layers[frame];
        for (int i = 0; i < parts.length; i++) {
            byte[] tile = this.tiles[parts[i][0] & 255];
            g.drawRegion(this.image, tile[0] & 255, tile[1] & 255, tile[2] & 255, tile[3] & 255, parts[i][3],
                    x + parts[i][1], y + parts[i][2], Graphics.TOP | Graphics.LEFT);
        }
        if (Renderer.clipping)
            g.setClip(0, 0, 320, 240);
    }

    /**
     * Draws entry frame of animation anim at world position x, y.
     */
    public void drawFrame(Graphics g, int anim, int frame, int x, int y) {
        drawFrame(g, this.frames[anim][frame] & 255, x - MainCanvas.scrollX, y - MainCanvas.scrollY);
    }

    /**
     * An edge of the box round entry frame of animation anim, relative to the position: 0 top,
     * 1 bottom, 2 left, 3 right.
     */
    public final int boxEdge(int anim, int frame, int edge) {
        byte[][] parts = this.layers[this.frames[anim][frame] & 255];
        int result = 0;
        for (int i = 0; i < parts.length; i++) {
            byte[] tile = this.tiles[parts[i][0] & 255];
            // Transforms 4 to 7 turn the tile a quarter, so width and height swap.
            boolean turned = (parts[i][3] & 4) != 0;
            int value;
            switch (edge) {
                case 0: value = parts[i][2]; break;
                case 1: value = parts[i][2] + ((turned ? tile[2] : tile[3]) & 255); break;
                case 2: value = parts[i][1]; break;
                default: value = parts[i][1] + ((turned ? tile[3] : tile[2]) & 255); break;
            }
            if (i == 0 || (edge & 1) == 0 && value < result || (edge & 1) == 1 && value > result)
                result = value;
        }
        return result;
    }

    public int frameCount(int anim) {
        return this.frames[anim].length;
    }
}
