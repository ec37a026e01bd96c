import javax.microedition.lcdui.Graphics;

/**
 * The mystery chest on the map. type picks its Config.chestContents row, chestIndex its
 * Config.chestOpened flag; facing it and pressing fire offers it for sale.
 */
public final class ShopItem extends Drawable {
    public int type;
    public int chestIndex;

    /**
     * The record of Config.stageChests: x, y, contents row, chest index.
     */
    public final void readConfig(byte[] data) {
        this.posX = MathUtil.toShort(data[0], data[1]);
        this.posY = MathUtil.toShort(data[2], data[3]);
        this.type = data[4];
        this.chestIndex = data[5];
        this.kind = 12;
    }

    public final void update() {
    }

    /**
     * A closed chest is drawn whole, an opened one as its lid only.
     */
    public final void draw(Graphics g) {
        Config.spriteSheet.drawFrame(g, Config.chestOpened[this.chestIndex] ? 0 : 1, this.posX - MainCanvas.scrollX, this.posY - MainCanvas.scrollY);
    }
}
