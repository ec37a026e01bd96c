import javax.microedition.lcdui.Graphics;

/**
 * A screen that Engine shows: update() runs once per tick and render(g) draws the frame that
 * follows it.
 */
public interface Screen {
    void update();

    void render(Graphics g);
}
