import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The full-screen Canvas and its loop: 25 times a second the current screen is updated and then
 * rendered. Keys are kept as bit masks: 1 right, 2 left, 4 down, 8 up, 16 fire (centre key or 5),
 * 32, 64, 128 and 256 the number keys 1, 3, 7 and 9, 512 the key 0, 4096 the left soft key and
 * 8192 the right soft key. keyStates collects presses until they are read or the update after
 * them ends, heldKeys the keys that are down.
 */
public final class Engine extends Canvas implements Runnable {
    private static Engine instance;
    public static int keyStates;
    private static int heldKeys;
    /**
     * Counts updates since the start, 25 a second.
     */
    public static int frameCount;
    /**
     * A border wipe runs while wipeStep is below wipeSteps; MainCanvas steps it once per frame.
     */
    public static int wipeStep;
    public static int wipeSteps;
    /**
     * The hero's action while it charges a skill (above 13) and the charge, 0 to 25, shown as a
     * bar over the hero.
     */
    public static int actionState;
    public static int gauge;
    /**
     * While set, for instance during a stage load, key presses are ignored.
     */
    private static boolean busy;
    Screen screen;
    private volatile boolean running;
    private Thread thread;

    private Engine() {
        setFullScreenMode(true);
    }

    public static Engine getInstance() {
        if (instance == null)
            instance = new Engine();
        return instance;
    }

    /**
     * Shows another screen from the next tick on; keys pressed for the old one are dropped.
     */
    public final void setScreen(Screen next) {
        screen = next;
        keyStates = 0;
    }

    public static void setBusy(boolean on) {
        busy = on;
    }

    public final void clearKeys() {
        keyStates = 0;
        heldKeys = 0;
    }

    /**
     * True once for each press of a key in mask: the bits read are cleared.
     */
    public static boolean isKeyPressed(int mask) {
        if ((keyStates & mask) == 0)
            return false;
        keyStates &= ~mask;
        return true;
    }

    public static boolean isKeyHeld(int mask) {
        return (heldKeys & mask) != 0;
    }

    final void start() {
        if (running)
            return;
        running = true;
        thread = new Thread(this);
        thread.start();
    }

    final void stop() {
        running = false;
        thread = null;
    }

    public final void run() {
        while (running) {
            long begin = System.currentTimeMillis();
            if (screen != null)
                update();
            repaint();
            serviceRepaints();
            frameCount++;
            long rest = 40 - (System.currentTimeMillis() - begin);
            try {
                Thread.sleep(rest > 1 ? rest : 1);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /**
     * Updates the screen, then drops the presses that were pending before it, read or not, so that
     * a key the screen does not take does not act later; presses during the update stay.
     */
    final void update() {
        int pending = keyStates;
        screen.update();
        keyStates &= ~pending;
    }

    protected final void paint(Graphics g) {
        if (screen != null)
            screen.render(g);
    }

    protected final void keyPressed(int keyCode) {
        if (busy)
            return;
        int mask = maskOf(keyCode);
        keyStates |= mask;
        heldKeys |= mask;
    }

    protected final void keyReleased(int keyCode) {
        heldKeys &= ~maskOf(keyCode);
    }

    private int maskOf(int keyCode) {
        switch (keyCode) {
            case -6:
            case -21:
            case 21:
                return 4096;
            case -7:
            case -22:
            case 22:
                return 8192;
            case KEY_NUM0:
                return 512;
            case KEY_NUM1:
                return 32;
            case KEY_NUM3:
                return 64;
            case KEY_NUM7:
                return 128;
            case KEY_NUM9:
                return 256;
            case KEY_NUM2:
                return 8;
            case KEY_NUM4:
                return 2;
            case KEY_NUM5:
                return 16;
            case KEY_NUM6:
                return 1;
            case KEY_NUM8:
                return 4;
        }
        int action;
        try {
            action = getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
            return 0;
        }
        switch (action) {
            case RIGHT:
                return 1;
            case LEFT:
                return 2;
            case DOWN:
                return 4;
            case UP:
                return 8;
            case FIRE:
                return 16;
        }
        return 0;
    }
}
