import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet that starts the game: it creates Engine, shows it full screen and hands it the title
 * screen. midlet gives other classes the MIDlet for resource loading and for quitting.
 */
public final class Midlet extends MIDlet {
    public static Midlet midlet;

    public Midlet() {
        midlet = this;
    }

    protected final void startApp() {
        Engine engine = Engine.getInstance();
        // A resumed MIDlet keeps the screen it was paused on.
        if (engine.screen == null)
            engine.setScreen(Scenes.getInstance());
        Display.getDisplay(this).setCurrent(engine);
        engine.start();
    }

    protected final void pauseApp() {
        Engine.getInstance().stop();
    }

    protected final void destroyApp(boolean unconditional) {
        Engine.getInstance().stop();
    }

    /**
     * Ends the MIDlet; the title screen's exit entry calls this.
     */
    public final void exit() {
        destroyApp(true);
        notifyDestroyed();
    }
}
