import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Static drawing helpers: glyph rows from the glyph sheet "/u/font" (12 by 12 cells, 16 to a
 * row), numbers and strings in the font, boxes, bars and arrows. A style picks a colour; -1 keeps
 * the colour already set. Text anchors are MIDP anchors, except for glyph rows (see drawText).
 */
public final class Renderer {
    private static final int[] STYLE_COLORS = {0xFFFFFF, 0xFFFFFF, 0xFFE070, 0xFFF0B4, 0x9E7A47, 0xFFFFFF, 0x60FF60,
            0xFF4040, 0xFFFFFF, 0xFFFFFF, 0xFFE070, 0xE0E0E0, 0xFFFFFF, 0xFFFFFF, 0xFFFFFF, 0xF0C080};
    private static Image glyphs;
    /**
     * While clipping is on, Drawable.drawFrame draws only inside the clip rectangle.
     */
    static boolean clipping;
    static int clipX;
    static int clipY;
    static int clipW;
    static int clipH;

    private Renderer() {
    }

    private static Image glyphSheet() {
        if (glyphs == null)
            glyphs = MathUtil.loadImage("/u/font");
        return glyphs;
    }

    private static void setStyle(Graphics g, int style) {
        if (style >= 0)
            g.setColor(STYLE_COLORS[style % STYLE_COLORS.length]);
    }

    /**
     * MIDP text may not be anchored on VCENTER: such a y moves up half a line and anchors on TOP.
     */
    private static int textY(Graphics g, int y, int anchor) {
        return (anchor & Graphics.VCENTER) != 0 ? y - g.getFont().getHeight() / 2 : y;
    }

    private static int textAnchor(int anchor) {
        if (anchor == 0)
            return Graphics.TOP | Graphics.LEFT;
        if ((anchor & Graphics.VCENTER) != 0)
            anchor = anchor & ~Graphics.VCENTER | Graphics.TOP;
        if ((anchor & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT)) == 0)
            anchor |= Graphics.LEFT;
        return anchor;
    }

    public static void fillColorRect(Graphics g, int color, int x, int y, int width, int height) {
        g.setColor(color);
        g.fillRect(x, y, width, height);
    }

    /**
     * Graphics.drawRGB through an image: MicroEmulator's drawRGB neither blends alpha nor clips,
     * so a semi-transparent fill would paint opaque and a block past the screen edge throw.
     */
    public static void drawRGB(Graphics g, int[] rgb, int offset, int scanLength, int x, int y, int width, int height, boolean alpha) {
        int[] block = new int[width * height];
        for (int row = 0; row < height; row++)
            System.arraycopy(rgb, offset + row * scanLength, block, row * width, width);
        g.drawImage(Image.createRGBImage(block, width, height, alpha), x, y, Graphics.TOP | Graphics.LEFT);
    }

    public static void drawImagePart(Graphics g, Image image, int sx, int sy, int width, int height, int transform, int x, int y) {
        if (image != null)
            g.drawRegion(image, sx, sy, width, height, transform, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public static void drawImage(Graphics g, Image image, int transform, int x, int y, int anchor) {
        g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, anchor);
    }

    /**
     * One glyph cell of the glyph sheet with its top left at x, y.
     */
    public static void drawGlyph(Graphics g, short id, int style, int x, int y) {
        Image sheet = glyphSheet();
        setStyle(g, style);
        if (sheet != null && id >= 0 && (id >> 4) * 12 + 12 <= sheet.getHeight())
            g.drawRegion(sheet, (id & 15) * 12, (id >> 4) * 12, 12, 12, 0, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * A row of glyphs, 12 pixels each. anchorCode: 0 x, y is the top left, 1 the left middle,
     * 2 the centre, 3 the bottom centre.
     */
    public static void drawText(Graphics g, short[] ids, int style, int x, int y, int anchorCode) {
        int width = ids.length * 12;
        if (anchorCode >= 2)
            x -= width / 2;
        if (anchorCode == 1 || anchorCode == 2)
            y -= 6;
        else if (anchorCode == 3)
            y -= 12;
        for (int i = 0; i < ids.length; i++)
            drawGlyph(g, ids[i], style, x + i * 12, y);
    }

    /**
     * A small symbol (a 7 pixel cell of the glyph sheet's last row) placed by a MIDP anchor.
     */
    public static void drawSymbol(Graphics g, int id, int x, int y, int style, int anchor) {
        Image sheet = glyphSheet();
        setStyle(g, style);
        if (sheet != null)
            g.drawRegion(sheet, id * 7, sheet.getHeight() - 7, 7, 7, 0, x, y, anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
    }

    public static void drawNumber(Graphics g, int value, int x, int y, int style, int anchor) {
        setStyle(g, style);
        g.setFont(TextMetrics.font);
        g.drawString(String.valueOf(value), x, textY(g, y, anchor), textAnchor(anchor));
    }

    public static void drawString(Graphics g, String text, int x, int y, int anchor, int color) {
        g.setColor(color);
        g.setFont(TextMetrics.font);
        g.drawString(text, x, textY(g, y, anchor), textAnchor(anchor));
    }

    /**
     * The text in fill colour over a one pixel outline.
     */
    public static void drawOutlinedText(Graphics g, String text, int x, int y, int anchor, int outline, int fill) {
        drawString(g, text, x - 1, y, anchor, outline);
        drawString(g, text, x + 1, y, anchor, outline);
        drawString(g, text, x, y - 1, anchor, outline);
        drawString(g, text, x, y + 1, anchor, outline);
        drawString(g, text, x, y, anchor, fill);
    }

    /**
     * A two-line border round a box, lighter inside panels (inner) than round outer boxes.
     */
    public static void drawFrame(Graphics g, int x, int y, int width, int height, boolean inner) {
        g.setColor(inner ? 0x6C8CB4 : 0x8C6C3F);
        g.drawRect(x, y, width - 1, height - 1);
        g.setColor(inner ? 0x2A3A5A : 0x4D3B22);
        g.drawRect(x + 1, y + 1, width - 3, height - 3);
    }

    /**
     * A sunken box: dark top and left edges, light bottom and right; raised swaps them.
     */
    public static void drawInsetFrame(Graphics g, int x, int y, int width, int height, boolean raised) {
        g.setColor(raised ? 0x8094B8 : 0x101820);
        g.drawLine(x, y, x + width - 1, y);
        g.drawLine(x, y, x, y + height - 1);
        g.setColor(raised ? 0x101820 : 0x8094B8);
        g.drawLine(x, y + height - 1, x + width - 1, y + height - 1);
        g.drawLine(x + width - 1, y, x + width - 1, y + height - 1);
    }

    public static void fillGradient(Graphics g, int x, int y, int width, int height, int top, int bottom) {
        for (int i = 0; i < height; i++) {
            int r = ((top >> 16 & 255) * (height - i) + (bottom >> 16 & 255) * i) / height;
            int gr = ((top >> 8 & 255) * (height - i) + (bottom >> 8 & 255) * i) / height;
            int b = ((top & 255) * (height - i) + (bottom & 255) * i) / height;
            g.setColor(r << 16 | gr << 8 | b);
            g.drawLine(x, y + i, x + width - 1, y + i);
        }
    }

    /**
     * A triangle in the current colour pointing left (direction 0) or right (1).
     */
    public static void drawArrow(Graphics g, int x, int y, int size, int direction) {
        if (direction == 0)
            g.fillTriangle(x, y + size / 2, x + size, y, x + size, y + size);
        else
            g.fillTriangle(x + size, y + size / 2, x, y, x, y + size);
    }

    public static void drawRatio(Graphics g, int current, int max, int x, int y) {
        g.setColor(0xFFFFFF);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        g.drawString(current + "/" + max, x, y, Graphics.TOP | Graphics.LEFT);
        g.setFont(TextMetrics.font);
    }

    public static void setClipping(boolean on) {
        clipping = on;
    }

    public static void clip(int x, int y, int width, int height) {
        clipX = x;
        clipY = y;
        clipW = width;
        clipH = height;
    }

    /**
     * One bar of a segment digit, two pixels thick in the current colour, its outer edge a pixel
     * shorter at both ends; flip puts that edge at the bottom or right.
     */
    public static void drawSegment(Graphics g, int x, int y, int length, boolean horizontal, boolean flip) {
        if (horizontal) {
            g.drawLine(x + 1, y + (flip ? 1 : 0), x + length - 1, y + (flip ? 1 : 0));
            g.drawLine(x, y + (flip ? 0 : 1), x + length, y + (flip ? 0 : 1));
        } else {
            g.drawLine(x + (flip ? 1 : 0), y + 1, x + (flip ? 1 : 0), y + length - 1);
            g.drawLine(x + (flip ? 0 : 1), y, x + (flip ? 0 : 1), y + length);
        }
    }

    /**
     * A dot of a colon.
     */
    public static void drawDivider(Graphics g, int x, int y, int size, boolean filled) {
        if (filled)
            g.fillRect(x, y, size + 1, size + 1);
        else
            g.drawRect(x, y, size, size);
    }

    /**
     * The minutes a countdown has left, white on a black tab height pixels high at x, y.
     */
    public static void drawTimer(Graphics g, int minutes, int x, int y, int style, int height, int dx, int dy) {
        g.setColor(0);
        g.fillRect(x - 14 + dx, y - height / 2 + dy, 28, height);
        drawNumber(g, minutes, x + dx, y + dy, style, Graphics.HCENTER | Graphics.VCENTER);
    }

    /**
     * A floating number: type 0 damage to a foe (yellow), 2 to the hero's side (red), others
     * green. It is outlined, and bigger for its first three frames.
     */
    public static void drawFloatingText(Graphics g, int type, int value, int x, int y, int age, int index) {
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, age < 3 ? Font.SIZE_LARGE : Font.SIZE_MEDIUM));
        String text = String.valueOf(value);
        int color = type == 0 ? 0xFFE040 : type == 2 ? 0xFF3030 : 0x40FF40;
        g.setColor(0);
        g.drawString(text, x + 1, y + 1, Graphics.BOTTOM | Graphics.HCENTER);
        g.setColor(color);
        g.drawString(text, x, y, Graphics.BOTTOM | Graphics.HCENTER);
        g.setFont(TextMetrics.font);
    }
}
