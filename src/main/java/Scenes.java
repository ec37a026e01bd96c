/*
 * Runs the title menu as a small page machine: update reads keys for the current page, open turns
 * a menu entry into a page, choose acts on the picked slot, and startGame hands the engine to
 * MainCanvas. The fields page, cursor, selection and row are shared by update, render and these
 * helpers. render always draws the menu, then draws the current page's panel over it.
 */
import javax.microedition.lcdui.Graphics;

/**
 * The title screen the game starts on and returns to: new game, continue, help, volume, about and
 * exit. A new game asks for the save slot it will use (and whether to overwrite a filled one);
 * continue lists the two slots and resumes a filled one.
 */
public final class Scenes implements Screen {
    /**
     * Glyph rows of the menu entries; [4] also heads the about page.
     */
    public static final short[][] titles = {{1, 2, 3, 4}, {5, 6, 7, 8}, {101, 102}, {113, 55}, {9, 10}, {103, 67}};
    public static final String[] aboutLines = {"动作角色扮演游戏", "版本 1.0", "", "方向键移动，", "5键攻击", "左软键确定，",
            "右软键返回", "", "图片与音乐", "为占位素材"};
    private static Scenes instance;
    /**
     * 0 the menu, 1 choosing the new game's slot, 2 confirming to overwrite it, 3 choosing the
     * slot to continue, 4 help, 5 about, 6 volume.
     */
    int page;
    int cursor;
    private int selection;
    private int row;

    private Scenes() {
    }

    /**
     * Created on first use; later calls return the same screen, keeping its page and cursor.
     */
    public static Scenes getInstance() {
        if (instance == null)
            instance = new Scenes();
        return instance;
    }

    public final void update() {
        // While a prompt is open, such as the empty-slot message from choose, keys only advance
        // it.
        if (MainCanvas.hasPrompt) {
            MessageBox.getInstance().skipOrAdvance();
            return;
        }
        if (this.page == 0) {
            // One key steps the cursor back and another steps it forward, each wrapping: back from
            // 0 goes to entry 5, and forward from 5 goes to 0.
            if (Engine.isKeyPressed(8))
                this.cursor = this.cursor == 0 ? titles.length - 1 : this.cursor - 1;
            else if (Engine.isKeyPressed(4))
                this.cursor = this.cursor == titles.length - 1 ? 0 : this.cursor + 1;
            else if (Engine.isKeyPressed(4112))
                open(this.cursor);
            return;
        }
        if (Engine.isKeyPressed(8192)) {
            // Back leaves the overwrite confirmation for the slot choice; from any other page it
            // returns to the menu.
            this.page = this.page == 2 ? 1 : 0;
            return;
        }
        switch (this.page) {
            case 1:
            case 2:
            case 3:
                // There are only two choices here: slot 0 or 1, or on the confirmation 0 to
                // overwrite and 1 to refuse.
                if (Engine.isKeyPressed(8))
                    this.selection = 0;
                else if (Engine.isKeyPressed(4))
                    this.selection = 1;
                else if (Engine.isKeyPressed(4112))
                    choose();
                return;
            case 4:
            case 5: {
                // The first shown line stops at length minus 5, so the ten about lines give rows 0
                // to 5. With fewer than five lines the limit is negative and row stays 0.
                int last = this.page == 4 ? GameMenu.getInstance().helpLines.length - 5 : aboutLines.length - 5;
                if (Engine.isKeyPressed(8) && this.row > 0)
                    this.row--;
                else if (Engine.isKeyPressed(4) && this.row < last)
                    this.row++;
                return;
            }
            case 6:
                GameMenu.updateVolume();
                return;
        }
    }

    private void open(int entry) {
        // Each page opens on its first slot or line.
        this.selection = 0;
        this.row = 0;
        switch (entry) {
            case 0: this.page = 1; break;
            case 1: this.page = 3; break;
            case 2: this.page = 4; break;
            case 3: this.page = 6; break;
            case 4: this.page = 5; break;
            default: Midlet.midlet.exit();
        }
    }

    private void choose() {
        switch (this.page) {
            case 1:
                // The slot is stored before the check so that startGame uses it, whether reached
                // now or after the confirmation.
                Config.chapter = this.selection;
                if (Config.chapterInfo[this.selection][0] != 0) {
                    this.page = 2;
                    this.selection = 0;
                    return;
                }
                startGame(false);
                return;
            case 2:
                if (this.selection == 0)
                    startGame(false);
                else
                    this.page = 1;
                return;
            default:
                // An empty slot only shows a message and leaves the list open.
                if (Config.chapterInfo[this.selection][0] == 0) {
                    MessageBox.getInstance().show(5, "没有存档！".toCharArray());
                    return;
                }
                Config.chapter = this.selection;
                startGame(true);
        }
    }

    /**
     * Starts a new game in Config.chapter's slot, or resumes the one saved there, from the stage
     * loader.
     */
    private void startGame(boolean resume) {
        if (resume) {
            // Each slot has its own record; if it fails to load, the list stays open.
            if (!Config.getInstance().loadRecord(Config.chapter == 0 ? "2012_1" : "2012_2"))
                return;
        } else {
            Config.getInstance().resetProgress();
            GameState.reset();
        }
        // Resets to the menu page, so the title shows its menu when the game comes back to it.
        this.page = 0;
        Engine.getInstance().setScreen(MainCanvas.getInstance());
        MainCanvas.getInstance().resetFrameBuffer();
    }

    public final void render(Graphics g) {
        GameMenu menu = GameMenu.getInstance();
        Renderer.fillGradient(g, 0, 0, 320, 240, 0x102040, 0x000000);
        for (int i = 0; i < titles.length; i++)
            Renderer.drawText(g, titles[i], this.cursor == i ? 2 : 4, 160, 80 + i * 24, 2);
        menu.drawCursor(g, 2, 90, 20, 115, 70 + this.cursor * 24);
        switch (this.page) {
            case 1: menu.drawSavePanel(g, 1, this.selection); break;
            case 2: menu.drawSavePanel(g, 2, this.selection); break;
            case 3: menu.drawSavePanel(g, 0, this.selection); break;
            case 4: menu.drawHelp(g, this.row); break;
            case 5: menu.drawAbout(g, this.row); break;
            case 6: menu.drawVolume(g); break;
        }
        // The prompt is drawn last, over the panels.
        if (MainCanvas.hasPrompt)
            MessageBox.getInstance().render(g);
    }
}
