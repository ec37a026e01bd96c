import javax.microedition.lcdui.Font;

/**
 * The game's font and its measures: the advance of one Chinese character, the line pitch, and
 * half of it, which centres a line drawn with a TOP anchor on a given y.
 */
public final class TextMetrics {
    public static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    public static final int charWidth = font.charWidth('\u4e2d');
    public static final int lineHeight = font.getHeight();
    public static final int baselineShift = lineHeight / 2;

    private TextMetrics() {
    }

    /**
     * The colour that the code after a '\\' in dialog text selects: 'w' white, 'r' red, 'y'
     * yellow, 'g' green; any other code keeps current.
     */
    public static int parseColor(char code, int current) {
        switch (code) {
            case 'w': return 0xFFFFFF;
            case 'r': return 0xFF0000;
            case 'y': return 0xFFFF00;
            case 'g': return 0x00FF00;
            default: return current;
        }
    }
}
