/*
 * Stand-in for the pay-by-SMS billing service (money packs and the paid continue), which cannot be
 * had here. It never charges and never credits: a flow shows one box saying the purchase could not
 * be made until a key is pressed, and the answer is always unpaid.
 */
import javax.microedition.lcdui.Graphics;

public final class SaveData {
    /**
     * The packs: a bag of money, and a continue after the hero's defeat.
     */
    public static final int moneyPack = 1;
    public static final int stageIndex = 2;
    private static SaveData instance;
    /**
     * Unpaid; only test code sets this.
     */
    static boolean paid;
    private static int result;
    private boolean running;

    private SaveData() {
    }

    public static SaveData getInstance() {
        if (instance == null)
            instance = new SaveData();
        return instance;
    }

    /**
     * Starts the flow for a pack.
     */
    public final void start(int pack, int mode) {
        this.running = true;
        result = 0;
    }

    /**
     * True while the box is up; a key closes it.
     */
    public final boolean isRunning() {
        if (this.running && Engine.keyStates != 0) {
            Engine.keyStates = 0;
            this.running = false;
            result = paid ? 3 : 0;
        }
        return this.running;
    }

    public final void draw(Graphics g) {
        if (!this.running)
            return;
        g.setColor(0x202030);
        g.fillRect(60, 90, 200, 60);
        g.setColor(0xFFFFFF);
        g.drawRect(60, 90, 199, 59);
        g.drawString("购买未能完成", 160, 100, Graphics.TOP | Graphics.HCENTER);
        g.drawString("(计费服务不可用)", 160, 122, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Whether a paid continue can be had; never here.
     */
    public static boolean isCleared() {
        return paid;
    }

    /**
     * How the last flow ended: 3 paid, 0 not.
     */
    public static int getResult() {
        return result;
    }
}
