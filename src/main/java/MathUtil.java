import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Image;

/**
 * Maths in whole numbers (angles in degrees, sines scaled by 1024), random numbers, the hero's
 * stat formulas and the loading of images and tables.
 */
public final class MathUtil {
    private static final Random RANDOM = new Random();
    private static final short[] SINES = new short[360];

    static {
        for (int i = 0; i < 360; i++)
            SINES[i] = (short) Math.floor(Math.sin(Math.toRadians(i)) * 1024 + 0.5);
    }

    private MathUtil() {
    }

    /**
     * The image name + ".png", or null when there is none.
     */
    public static Image loadImage(String name) {
        try {
            return Image.createImage(name + ".png");
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * A table of short rows: a row count, then for each row its length and values.
     */
    public static short[][] readTable(DataInputStream in) throws IOException {
        short[][] table = new short[in.readShort()][];
        for (int i = 0; i < table.length; i++) {
            table[i] = new short[in.readShort()];
            for (int j = 0; j < table[i].length; j++)
                table[i][j] = in.readShort();
        }
        return table;
    }

    /**
     * The same layout as readTable with byte values.
     */
    public static byte[][] readByteArrays(DataInputStream in) throws IOException {
        byte[][] table = new byte[in.readShort()][];
        for (int i = 0; i < table.length; i++) {
            table[i] = new byte[in.readShort()];
            in.readFully(table[i]);
        }
        return table;
    }

    /**
     * A random number from low to high, both included.
     */
    public static int random(int low, int high) {
        return low + RANDOM.nextInt(high - low + 1);
    }

    public static int sin(int degrees) {
        return SINES[(degrees % 360 + 360) % 360];
    }

    public static int cos(int degrees) {
        return sin(degrees + 90);
    }

    /**
     * The direction of dx, dy in degrees, 0 to 359: 0 is right, 90 down.
     */
    public static int atan2(int dx, int dy) {
        int best = 0;
        long bestDot = Long.MIN_VALUE;
        for (int i = 0; i < 360; i++) {
            long dot = (long) dx * cos(i) + (long) dy * sin(i);
            if (dot > bestDot) {
                bestDot = dot;
                best = i;
            }
        }
        return best;
    }

    public static int toShort(byte high, byte low) {
        return (high & 255) << 8 | low & 255;
    }

    /**
     * Defence at a level.
     */
    public static int defenceFor(int level) {
        return 50 + 10 * level;
    }

    public static int calcB(int level) {
        return 50 + 10 * level;
    }

    /**
     * Attack at a level.
     */
    public static int attackFor(int level) {
        return 100 + 20 * level;
    }

    /**
     * Max HP at a level.
     */
    public static int maxHpFor(int level) {
        return 1000 + 100 * level;
    }
}
