import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Test helper: starts the MIDlet once in MicroEmulator's headless host, stops the Engine's own
 * loop, then plays the game tick by tick (update, then render into an off-screen image) with key
 * presses as the Canvas receives them.
 */
final class Play {
    static final int FIRE = Canvas.KEY_NUM5, UP = Canvas.KEY_NUM2, DOWN = Canvas.KEY_NUM8, LEFT = Canvas.KEY_NUM4,
            RIGHT = Canvas.KEY_NUM6, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    private static Graphics graphics;
    private static Image frame;
    /**
     * The screen the MIDlet showed first.
     */
    static Screen startScreen;

    private Play() {
    }

    static synchronized void boot() throws InterruptedException {
        if (graphics != null)
            return;
        Thread host = new Thread(new Runnable() {
            public void run() {
                org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                        "--resizableDevice", "320", "240", "Midlet"});
            }
        });
        host.setDaemon(true);
        host.start();
        for (int i = 0; i < 200 && (Midlet.midlet == null || Engine.frameCount < 2); i++)
            Thread.sleep(50);
        startScreen = screen();
        Midlet.midlet.pauseApp();
        Thread.sleep(200);
        frame = Image.createImage(320, 240);
        graphics = frame.getGraphics();
    }

    static Screen screen() {
        return Engine.getInstance().screen;
    }

    static void tick(int times) {
        for (int i = 0; i < times; i++) {
            Engine.getInstance().update();
            screen().render(graphics);
            Engine.frameCount++;
        }
    }

    /**
     * The colour the last render left at x, y.
     */
    static int pixel(int x, int y) {
        int[] rgb = new int[1];
        frame.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    /**
     * Presses and releases a key, then runs a tick.
     */
    static void press(int keyCode) {
        Engine.getInstance().keyPressed(keyCode);
        Engine.getInstance().keyReleased(keyCode);
        tick(1);
    }

    /**
     * Presses keys one after the other, a tick each.
     */
    static void keys(int... keyCodes) {
        for (int i = 0; i < keyCodes.length; i++)
            press(keyCodes[i]);
    }

    /**
     * Holds a key down for a number of ticks.
     */
    static void hold(int keyCode, int ticks) {
        Engine.getInstance().keyPressed(keyCode);
        tick(ticks);
        Engine.getInstance().keyReleased(keyCode);
    }

    /**
     * Ticks until the game screen reaches state, at most limit ticks; false if it never does.
     */
    static boolean until(int state, int limit) {
        for (int i = 0; i < limit; i++) {
            if (screen() == MainCanvas.getInstance() && MainCanvas.state == state)
                return true;
            tick(1);
        }
        return screen() == MainCanvas.getInstance() && MainCanvas.state == state;
    }

    /**
     * A new game, as the title screen starts it, on stage at x, y with that stage's opening already
     * seen, run until free play.
     */
    static void enter(int stage, int x, int y) {
        Config.getInstance().resetProgress();
        GameState.reset();
        Config.flags[120 + stage] = 1;
        Config.stageId = stage;
        Config.startX = x;
        Config.startY = y;
        MainCanvas.hasPrompt = false;
        MainCanvas.showOverlay = false;
        Engine.getInstance().setScreen(MainCanvas.getInstance());
        MainCanvas.getInstance().resetFrameBuffer();
        if (!until(1, 40))
            throw new IllegalStateException("the stage did not load");
    }
}
