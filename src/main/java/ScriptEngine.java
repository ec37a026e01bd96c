import javax.microedition.lcdui.Graphics;

/**
 * Runs the stage's scripts (Config.scripts, one per id). A script is a list of rows, each an
 * operation and its arguments; texts are indexes into Config.scriptTexts, targets are row numbers.
 * Rows that wait (a prompt, a choice, a page, a pause) hold the script until they are done.
 * MainCanvas runs update() and step() in state 6; the end of a script returns to free play.
 *
 * 0 end; 1 say (type, text); 2 say with a caption (type, text, caption, portrait or -1, side,
 * style); 3 give an item (type, id, count, text); 5 two lines (text, text); 6 yes or no (text,
 * yes, no, target of no); 7 five-slot choice (a target per slot); 8 colour transition (mode);
 * 9 weather (type, frames); 10 shake (frames); 11 fade (on, colour high, low); 12 camera margins
 * (x, y, follow); 13 centre the camera (x, y); 14 countdown (minutes, script); 15 pause (on);
 * 16 skip the world (on); 17 background (colour high or -1, low); 18 remove the unit (kind,
 * variant); 19 notice (type); 20 letterbox (on); 21 bars slide out (steps); 22 subtitles (delay,
 * style, box kind, box variant, then kind and variant of each speaker); 23 story (text, image);
 * 24 shop (type, id); 25 teleport list; 26 progress (type, id); 27 hero form (which); 28 flag
 * (index, value); 29 quest (log: 0 main, 1 side, 2 extra; id, value); 30 unless the flag (index)
 * has value, go to (target); 31 go to (target); 32 wait (frames); 33 area title (text, text,
 * slide mode); 34 menu page (page).
 */
public final class ScriptEngine {
    private static final int NONE = 0, PROMPT = 1, TIMER = 2, DIALOG = 3, CHOICE = 4, SUBTITLE = 5, STORY = 6,
            SHOP = 7, TELEPORT = 8, PROGRESS = 9, MENU = 10;
    private static ScriptEngine instance;
    /**
     * A script is running.
     */
    public static boolean active;
    private short[][] script;
    private int pc;
    private int waiting;
    private int timer;
    private short[] row;
    private SubtitleBox subtitles;

    private ScriptEngine() {
    }

    public static ScriptEngine getInstance() {
        if (instance == null)
            instance = new ScriptEngine();
        return instance;
    }

    /**
     * Takes the stage's scripts, loaded by Config.loadScripts, and starts its opening script.
     */
    public final void load() {
        active = false;
        start(Config.entryScript);
    }

    public final void start(int id) {
        this.script = Config.scripts[id];
        this.pc = 0;
        this.waiting = NONE;
        active = true;
    }

    private static char[] text(int index) {
        return Config.scriptTexts[index].toCharArray();
    }

    /**
     * Drives the page the script opened, then runs rows until one waits or the script ends. A
     * page takes its keys here, before MainCanvas advances the prompt, so that, as in the menu, it
     * closes its own messages.
     */
    public final void update() {
        switch (this.waiting) {
            case STORY:
                if (GameMenu.storyActive)
                    GameMenu.getInstance().updateStory();
                break;
            case SHOP:
                if (MainCanvas.showShop)
                    GameMenu.getInstance().updateShop();
                break;
            case TELEPORT:
                if (MainCanvas.showTeleport && GameMenu.getInstance().updateTeleport() != -1) {
                    active = false;
                    MainCanvas.getInstance().changeState(0);
                }
                break;
            case PROGRESS:
                if (MainCanvas.showProgress && !GameMenu.getInstance().updateProgress())
                    MainCanvas.showProgress = false;
                break;
        }
        while (active && !isWaiting())
            run(this.script[this.pc++]);
    }

    private boolean isWaiting() {
        switch (this.waiting) {
            case PROMPT: return MainCanvas.hasPrompt;
            case TIMER: return this.timer > 0;
            case DIALOG:
            case CHOICE: return true;
            case SUBTITLE: return !this.subtitles.finished;
            case STORY: return GameMenu.storyActive;
            case SHOP: return MainCanvas.showShop;
            case TELEPORT: return MainCanvas.showTeleport;
            case PROGRESS: return MainCanvas.showProgress;
            case MENU: return MainCanvas.state == 2;
        }
        return false;
    }

    /**
     * Advances what the script waits on after the prompt: the timer and the answer of a choice.
     */
    public final void step() {
        switch (this.waiting) {
            case TIMER:
                this.timer--;
                break;
            case DIALOG: {
                int answer = MainCanvas.getInstance().navigateDialog();
                if (answer >= 0) {
                    this.waiting = NONE;
                    if (answer == 1)
                        this.pc = this.row[4];
                }
                break;
            }
            case CHOICE: {
                int answer = MainCanvas.getInstance().selectChoice();
                if (answer >= 0) {
                    this.waiting = NONE;
                    this.pc = this.row[1 + answer];
                }
                break;
            }
        }
    }

    private void run(short[] row) {
        this.row = row;
        MainCanvas canvas = MainCanvas.getInstance();
        switch (row[0]) {
            case 0:
                active = false;
                canvas.changeState(1);
                return;
            case 1:
                // Said by nobody: the caption of an earlier line is cleared.
                MessageBox.getInstance().setTextWithCaption(row[1], text(row[2]), "");
                this.waiting = PROMPT;
                return;
            case 2:
                GameMenu.statusSheet = row[4] < 0 ? null : AnimationSet.load("/p/" + row[4]);
                if (GameMenu.statusSheet != null) {
                    GameMenu.statusSheet.side = row[5];
                    GameMenu.statusSheet.style = row[6];
                }
                MessageBox.getInstance().setTextWithCaption(row[1], text(row[2]), Config.scriptTexts[row[3]]);
                this.waiting = PROMPT;
                return;
            case 3:
                GameState.getInstance().addItem(LevelData.createItem(row[1], row[2], row[3]));
                if (row[3] == 1)
                    MessageBox.getInstance().setIconText(text(row[4]), LevelData.itemTexts[row[1]][row[2] << 1], 0xFFFF00);
                else
                    MessageBox.getInstance().setIconTextPair(text(row[4]), LevelData.itemTexts[row[1]][row[2] << 1],
                            ("\u00d7" + row[3]).toCharArray(), 0xFFFF00);
                this.waiting = PROMPT;
                return;
            case 5:
                MessageBox.getInstance().setTwoLines(text(row[1]), text(row[2]));
                this.waiting = PROMPT;
                return;
            case 6:
                canvas.setDialog(Config.scriptTexts[row[1]], new String[] {Config.scriptTexts[row[2]], Config.scriptTexts[row[3]]});
                this.waiting = DIALOG;
                return;
            case 7:
                canvas.openChoice();
                this.waiting = CHOICE;
                return;
            case 8:
                canvas.setTransitionMode(row[1]);
                return;
            case 9:
                canvas.startParticles((byte) row[1], row[2]);
                return;
            case 10:
                canvas.shakeTimer = row[1];
                return;
            case 11:
                MainCanvas.showFade = row[1] != 0;
                canvas.overlayColor = row[2] << 16 | row[3] & 0xFFFF;
                return;
            case 12:
                MainCanvas.setCameraMargin(row[1], row[2], row[3] != 0);
                return;
            case 13:
                MainCanvas.centerCamera(row[1], row[2]);
                return;
            case 14:
                MainCanvas.setCountdown(row[1], row[2]);
                return;
            case 15:
                MainCanvas.paused = row[1] != 0;
                return;
            case 16:
                MainCanvas.skipWorldDraw = row[1] != 0;
                return;
            case 17:
                canvas.backgroundId = row[1] < 0 ? -1 : row[1] << 16 | row[2] & 0xFFFF;
                return;
            case 18: {
                int unit = MainCanvas.findUnit(row[1], row[2]);
                if (unit >= 0)
                    canvas.removeActor(MainCanvas.units[unit]);
                return;
            }
            case 19:
                canvas.enqueueNotice(new short[] {row[1], 0, 0, 0});
                return;
            case 20:
                // The bars come in whole; a wipe that ran before has shrunk them.
                GameState.getInstance().letterbox = row[1] != 0;
                if (row[1] != 0)
                    Engine.wipeSteps = 0;
                return;
            case 21:
                Engine.wipeSteps = row[1];
                Engine.wipeStep = 0;
                return;
            case 22: {
                int[] pairs = new int[row.length - 5];
                for (int i = 0; i < pairs.length; i++)
                    pairs[i] = row[5 + i];
                for (int i = 0; i < MainCanvas.actorCount; i++)
                    if (MainCanvas.actors[i] instanceof SubtitleBox && MainCanvas.actors[i].kind == row[3] && MainCanvas.actors[i].variant == row[4])
                        this.subtitles = (SubtitleBox) MainCanvas.actors[i];
                this.subtitles.init(row[1], row[2], pairs);
                this.waiting = SUBTITLE;
                return;
            }
            case 23:
                GameMenu.getInstance().startStory((byte) row[1], (byte) row[2]);
                this.waiting = STORY;
                return;
            case 24:
                GameMenu.getInstance().openShop(row[1], row[2]);
                this.waiting = SHOP;
                return;
            case 25:
                GameMenu.getInstance().openTeleport();
                this.waiting = TELEPORT;
                return;
            case 26:
                GameMenu.getInstance().openProgress(row[1], row[2]);
                this.waiting = PROGRESS;
                return;
            case 27:
                GameState.player.selectHero(row[1]);
                return;
            case 28:
                Config.flags[row[1]] = row[2];
                return;
            case 29:
                (row[1] == 0 ? Config.mainFlags : row[1] == 1 ? Config.sideFlags : Config.extraFlags)[row[2]] = (byte) row[3];
                return;
            case 30:
                if (Config.flags[row[1]] != row[2])
                    this.pc = row[3];
                return;
            case 31:
                this.pc = row[1];
                return;
            case 32:
                this.timer = row[1];
                this.waiting = TIMER;
                return;
            case 33:
                MessageBox.getInstance().setSlide(Config.scriptTexts[row[1]], Config.scriptTexts[row[2]], 40, row[3]);
                return;
            case 34:
                canvas.changeState(2);
                GameMenu.getInstance().openPage(row[1]);
                this.waiting = MENU;
                return;
        }
    }

    /**
     * Numbers the five slots of a five-slot choice.
     */
    public final void draw(Graphics g) {
        if (this.waiting != CHOICE)
            return;
        for (int i = 0; i < 5; i++) {
            int x = i == 2 ? 138 : 83 + (i < 2 ? i : i - 3) * 109;
            int y = i < 2 ? 29 : i == 2 ? 90 : 149;
            Renderer.drawNumber(g, i + 1, x + 22, y + 30, 2, Graphics.HCENTER | Graphics.VCENTER);
        }
    }
}
