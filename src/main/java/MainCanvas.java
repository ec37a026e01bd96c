/*
 * Runs the in-game screen: a single shared instance holds the actor, unit and pooled-sprite lists,
 * advances either a stepwise stage loader, free play or script playback on each update, and paints
 * the world plus any active overlays on each render. The byte state picks the mode for both update
 * and render, and changeState is the one place that switches it, clearing Engine.keyStates as it
 * does so. Update keeps the actor order and the sprite-slot order sorted by depth so that
 * drawWorld can merge the two lists back to front in one pass. Dialogs, the five-slot choice
 * frame, floating texts, weather particles, colour transitions and a queue of notices each keep
 * their own fields here. Public setters start them, and render advances them frame by frame.
 */
import javax.microedition.lcdui.Graphics;

/**
 * The constructor is private, so getInstance is the only way to get an instance. Most lists and
 * flags are static, so other classes read and write them without holding a reference.
 */
public final class MainCanvas implements Screen {
    private static MainCanvas instance;
    public static int scrollX;
    public static int scrollY;
    /**
     * Selects the branch taken by update and render. 0 loads a stage one step per update, 1 is
     * free play, 6 runs scripts, 3 handles a prompt, popup or purchase dialog, 2 and 7 hand
     * drawing to GameMenu, and 4 waits for a key before switching to Scenes. Change it
     * through changeState so that pending keys are cleared.
     */
    public static byte state;
    /**
     * Only the first actorCount entries are live; the array can be longer because addActor grows
     * it five slots at a time.
     */
    public static Drawable[] actors;
    public static int actorCount;
    /**
     * Indices into actors, kept sorted by depth key by refreshActors. Because the entries are
     * positions rather than references, any shift inside actors makes them stale, which is why
     * removeActor resets the order to identity before re-sorting.
     */
    public short[] actorOrder;
    /**
     * The sorted indices of actors whose isVisible returned true at the last refreshActors; only
     * the first visibleCount entries are meaningful, and drawWorld walks them in order.
     */
    public short[] visibleActors;
    public static int visibleCount;
    /**
     * Actors whose isUnit flag is set are also listed here, compacted with no gaps; addActor
     * writes each unit's slot as its index at insertion time.
     */
    public static AnimatedSprite[] units;
    /**
     * Indices into units of the units that were visible at the last refreshActors, with
     * activeUnitCount valid entries.
     */
    public static short[] activeUnits;
    public static int unitCount;
    public static int activeUnitCount;
    private Config gameData;
    private byte subState;
    public static boolean showMessage;
    public static boolean showMenu;
    public static boolean showTeleport;
    public static boolean showProgress;
    public static boolean showShop;
    public static int screenTimer;
    public static int menuMode;
    public static boolean hasPrompt;
    public static boolean showSpecial;
    public static boolean skipWorldDraw;
    public static boolean showOverlay;
    private static boolean debugMode;
    public static boolean showHud;
    public static boolean tutorialMode;
    public static boolean paused;
    public static boolean showCredits;
    public static boolean showOptions;
    /**
     * Set for a stage whose ground drains the hero's HP once a second.
     */
    public static boolean hpDrain;
    /**
     * Frames left for the particle effect: a positive value counts down once per rendered frame
     * and frees particles on reaching zero, -1 keeps the effect running until startParticles(-1,
     * ...) is called, and 0 means no effect.
     */
    private int effectTimer;
    /**
     * When 0 or above, drawWorld fills the whole screen with this id instead of painting the tile
     * map; loader step 2 resets it to -1 for each stage.
     */
    public int backgroundId;
    public int overlayColor;
    public static boolean showFade;
    /**
     * The current shake offset. It is subtracted from the scroll before a new offset is added, so
     * the camera returns to its true position on average.
     */
    private int shakeDx;
    private int shakeDy;
    /**
     * Frames of screen shake left; render decrements it only while not paused and no full-screen
     * page is shown.
     */
    public int shakeTimer;
    /**
     * A 24x24 block of ARGB pixels, which is 576 ints, refilled by resetFrameBuffer and dropped by
     * release.
     */
    private int[] frameBuffer;
    public static final char[][] tipTexts;
    public static byte tipIndex;
    /**
     * Element [0] counts frames left and element [1] is the script id that ScriptEngine starts
     * when the count runs out; see setCountdown and drawWorld.
     */
    public static int[] countdown;
    /**
     * A one-shot request: states 2, 3, 4 and 7, and the menu pages of states 1 and 6, repaint the
     * world only while this is set and clear it afterwards.
     */
    private static boolean redrawPending;
    /**
     * 0 means no transition, 1 steps forward through transitionColors[0], and 2 or 3 step backward
     * through tables 1 or 2; the phase is a frame count in which each colour lasts five frames.
     */
    private int transitionMode;
    private int transitionPhase;
    private int[][] transitionColors;
    /**
     * Counts updates while Config.flags[1] is 2; render divides it by 25 to get the seconds for
     * the two-minute clock.
     */
    private int frameCounter;
    private int secondsElapsed;
    /**
     * Used only when cameraFollow is set: the distance, in pixels, that the target may come to
     * each screen edge before the camera scrolls.
     */
    private static int cameraMarginX;
    private static int cameraMarginY;
    public static boolean cameraFollow;
    /**
     * One row per particle, with columns whose meaning depends on particleType. Column 0 is always
     * the life counter, and a zero there makes render respawn that slot on the next frame. The
     * array is null when no effect is running.
     */
    private short[][] particles;
    private byte particleType;
    /**
     * The horizontal drift factor for particle type 0, applied as length*windSpeed>>3 per frame.
     * Particle type 1 also overwrites it each frame as a scratch diameter.
     */
    private int windSpeed;
    private boolean floatingTextActive;
    /**
     * Each row holds [0] frames left, [1] type, [2] value, [3] and [4] world x and y, [5] and [6]
     * per-frame motion, and [7] starting duration. Render draws the age as [7]-[0]; the table
     * starts with 10 rows and grows by 5.
     */
    private int[][] floatingTexts;
    /**
     * setHp sets it and changeState(0) clears it.
     */
    public boolean saveDisabled;
    /**
     * drawHpBar paints only when this is set and then clears it, so setHp must be called again
     * before the bar is drawn again.
     */
    private boolean hpBarChanged;
    static boolean xpBarVisible;
    private int hpCurrent;
    private int hpMax;
    private int xpCurrent;
    private int xpMax;
    /**
     * addCombo raises the count and restarts the 38-frame window; each free-play update decrements
     * the timer, and once it is 0 the count drops back to 0.
     */
    private int comboCount;
    private int comboTimer;
    /**
     * Y of the bottom panel, which slides between 240 and 270 in steps of 6; see drawPanel.
     */
    private short panelY;
    /**
     * Set when a purchase was attempted without enough gold, so that the next confirmation of the
     * prompt opens the gold notice popup instead of returning to play.
     */
    private boolean insufficientGold;
    private boolean pendingPurchase;
    private boolean purchaseConfirmed;
    /**
     * The item offered by startPurchase; its type selects the Config.chestContents row that priced
     * it, and its chestIndex is marked opened on purchase.
     */
    private ShopItem purchaseItem;
    private int purchaseCost;
    /**
     * The wrapped dialog text, up to five lines held in dialogLines; lineCount of them are drawn.
     */
    private byte lineCount;
    private boolean dialogOpen;
    /**
     * Set by openChoice; while set, render draws the selection frame at one of five fixed
     * positions and state 6 hides the HP, XP and panel bars.
     */
    private boolean choiceActive;
    /**
     * Shared by the five-slot chooser (selectChoice, range 0..4) and the dialog options
     * (navigateDialog, range 0..choices.length-1).
     */
    private byte choiceIndex;
    private char[][] dialogLines;
    private String[] choices;
    /**
     * A ring buffer of notice entries: head equal to tail means empty, and enqueueNotice refuses
     * an entry once 39 are waiting, so head and tail never meet when the buffer is full.
     */
    private byte queueHead;
    private byte queueTail;
    private int queueSize;
    /**
     * Countdown before the notice at the head is dropped. It falls faster when more notices are
     * waiting; see render.
     */
    private byte queueDelay;
    private short[][] queue;
    /**
     * Word-id rows passed to Renderer.drawText, selected by the first element of a queue entry.
     */
    private static final short[][] spriteRows;
    public static short[][] gridSlots;

    /**
     * Sets up per-instance tables; static lists such as units and activeUnits come from the static
     * initializer instead.
     */
    private MainCanvas() {
        this.effectTimer = 0;
        this.backgroundId = -1;
        this.overlayColor = 0;
        this.shakeTimer = 0;
        this.transitionMode = 0;
        this.transitionPhase = 0;
        // Three tables, used by transition modes 1, 2 and 3 in that order. drawTransition passes
        // each entry to drawRGB with alpha processing, so the entries are ARGB words. The first
        // table has 25 entries, so mode 1 runs for 125 frames.
        this.transitionColors = new int[][]{{-16777216, -268435456, -335544320, -385875968, -436207616, -486539264, -536870912, -603979776, -654311424, -704643072, -754974720, -805306368, -872415232, -922746880, -973078528, -1023410176, -1744830464, -2080374784, 1879048192, 1509949440, 1174405120, 838860800, 671088640, 335544320, 0}, {-16777216, -67108864, -117440512, -218103808, -268435456, -335544320, -385875968, -436207616, -486539264, -536870912, -603979776, -654311424, -704643072, -754974720, -805306368, -872415232, -922746880, -973078528, -1023410176, -1073741824, -1140850688, -1191182336, -1241513984, -1291845632, -1342177280, -1409286144, -1459617792, -1509949440, -1560281088, -1610612736, -1677721600, -1728053248, -1778384896, -1828716544, -1879048192, -1946157056, -1996488704, -2046820352, -2097152000, Integer.MIN_VALUE, 2030043136, 1811939328, 2030043136, 1929379840, 1610612736, 1493172224, 1342177280, 1442840576, 1761607680, 1879048192, 1811939328, 1711276032, 1610612736, 1493172224, 1392508928, 1275068416, 1073741824, 1006632960, 1073741824, 1275068416, 1342177280, 1442840576, 1543503872, 1660944384, 1761607680, 1879048192, 1811939328, 1711276032, 1610612736, 1493172224, 1392508928, 1275068416, 1073741824, 1006632960, 1073741824, 1275068416, 1342177280, 1442840576, 1543503872, 1660944384, 1761607680, 1879048192, 2030043136, 1929379840, 1811939328, 1711276032, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {0, -16777216, -67108864, -117440512, -218103808, -268435456, -335544320, -385875968, -436207616, -486539264, -536870912, -603979776, -654311424, -704643072, -754974720, -805306368, -872415232, -922746880, -973078528, -1023410176, -1744830464, -2080374784, 1879048192, 1509949440, 1174405120, 838860800, 671088640, 335544320, 0}};
        this.frameCounter = 0;
        this.secondsElapsed = 0;
        this.floatingTextActive = false;
        // Ten empty rows; a row whose [0] is 0 is free for addFloatingText to reuse.
        this.floatingTexts = new int[10][8];
        this.saveDisabled = false;
        this.hpBarChanged = false;
        this.comboCount = 0;
        this.comboTimer = 0;
        // Starts at the raised-panel end of drawPanel's 240..270 range.
        this.panelY = 240;
        this.insufficientGold = false;
        this.pendingPurchase = false;
        this.purchaseConfirmed = false;
        this.lineCount = 0;
        this.dialogOpen = false;
        this.choiceActive = false;
        this.dialogLines = new char[5][];
        this.choices = new String[2];
        this.queueHead = 0;
        this.queueTail = 0;
        this.queueSize = 0;
        // Each notice starts with the full 25-unit delay; render resets it to 25 after every
        // advance.
        this.queueDelay = 25;
        // Forty slots, so up to 39 notices can wait; entries are references supplied by callers.
        this.queue = new short[40][];
        // Config is fetched once and held for the loader steps that load images and scripts and
        // release assets.
        this.gameData = Config.getInstance();
    }

    /**
     * Creates the instance on first call and returns the same one afterwards.
     */
    public static MainCanvas getInstance() {
        if (MainCanvas.instance == null) {
            MainCanvas.instance = new MainCanvas();
        }
        return MainCanvas.instance;
    }

    /**
     * Drops the pixel block and asks Config and TileMap to free their assets; resetFrameBuffer
     * must run before the block is used again.
     */
    public final void release() {
        this.frameBuffer = null;
        Config.getInstance().releaseAssets();
        TileMap.getInstance().release();
    }

    /**
     * Fills a new 24x24 block with one ARGB value and restarts the loader by switching to state 0,
     * so the next updates reload the current stage from step 0.
     */
    public final void resetFrameBuffer() {
        this.frameBuffer = new int[576];
        for (int idx = 0; idx < this.frameBuffer.length; ++idx) {
            this.frameBuffer[idx] = -1728053248;
        }
        this.changeState(0);
    }

    /**
     * Converts the argument into frames at 25 per second times 60 and rounds up so the display
     * starts at the given number. For example, setCountdown(2, m) stores (2+1)*25*60-1 = 4499,
     * which drawWorld shows as 4499/25/60 = 2. Passing 0 disables the countdown but still records
     * scriptId.
     */
    public static void setCountdown(final int minutes, final int scriptId) {
        if (minutes == 0) {
            MainCanvas.countdown[0] = 0;
        }
        else {
            MainCanvas.countdown[0] = (minutes + 1) * 25 * 60 - 1;
        }
        MainCanvas.countdown[1] = scriptId;
    }

    /**
     * Paints the background, then actors and pooled sprites in depth order, then the countdown.
     * Both lists arrive already sorted (actors by refreshActors, sprites by the free-play update),
     * so one merge pass draws everything back to front.
     */
    private void drawWorld(final Graphics graphics) {
        // A non-negative backgroundId replaces the tile map entirely; otherwise the screen is
        // cleared and the map is drawn at the current scroll.
        if (this.backgroundId >= 0) {
            Renderer.fillColorRect(graphics, this.backgroundId, 0, 0, 320, 240);
        }
        else {
            Renderer.fillColorRect(graphics, 0, 0, 0, 320, 240);
            TileMap.getInstance().setView(MainCanvas.scrollX, MainCanvas.scrollY);
            TileMap.getInstance().paint(graphics, 0, 0);
        }
        final int spriteCount = SpritePool.getInstance().count;
        int actorIdx = 0;
        int spriteIdx = 0;
        final SpritePool pool = SpritePool.getInstance();
        // merge actors and pooled sprites by depth
        while (actorIdx < MainCanvas.visibleCount && spriteIdx < spriteCount) {
            // The actor is drawn first when its key, posY plus layer times 1024, is below the
            // sprite's baseY plus layer; on a tie the sprite is drawn first, so the actor ends up
            // on top.
            if (MainCanvas.actors[this.visibleActors[actorIdx]].posY + (MainCanvas.actors[this.visibleActors[actorIdx]].layer << 10) < pool.sprites[pool.spriteSlots[spriteIdx]].baseY + pool.sprites[pool.spriteSlots[spriteIdx]].layer) {
                MainCanvas.actors[this.visibleActors[actorIdx]].draw(graphics);
                ++actorIdx;
            }
            else {
                pool.sprites[pool.spriteSlots[spriteIdx]].draw(graphics);
                ++spriteIdx;
            }
        }
        // Leftover actors are drawn unless their variant is -2.
        while (actorIdx < MainCanvas.visibleCount) {
            if (MainCanvas.actors[this.visibleActors[actorIdx]].variant != -2) {
                MainCanvas.actors[this.visibleActors[actorIdx]].draw(graphics);
            }
            ++actorIdx;
        }
        // Leftover sprites need no test and are painted in their sorted order.
        while (spriteIdx < spriteCount) {
            pool.sprites[pool.spriteSlots[spriteIdx]].draw(graphics);
            ++spriteIdx;
        }
        // The countdown runs only while drawWorld is called, so it counts rendered frames.
        if (MainCanvas.countdown[0] > 0) {
            Renderer.drawTimer(graphics, MainCanvas.countdown[0] / 25 / 60, 300, 120, 0, 40, 0, 0);
            MainCanvas.countdown[0]--;
            // Once fewer than 1500 frames remain the counter snaps to 0, so the display never
            // shows 0 and the script starts at that point. From 4499, that happens after 3000
            // frames.
            if (MainCanvas.countdown[0] < 1500) {
                MainCanvas.countdown[0] = 0;
            }
            if (MainCanvas.countdown[0] == 0) {
                // The script starts only after state 6 is set, so the next update steps it through
                // the script branch.
                getInstance().changeState(6);
                ScriptEngine.getInstance().start(MainCanvas.countdown[1]);
            }
        }
    }

    /**
     * Repaints actors on layer 100 or higher and every pooled sprite after a transition colour has
     * been laid over the screen, so those stay visible above the fade.
     */
    private void drawEffects(final Graphics graphics) {
        for (int idx = 0; idx < MainCanvas.visibleCount; ++idx) {
            if (MainCanvas.actors[this.visibleActors[idx]].layer >= 100) {
                MainCanvas.actors[this.visibleActors[idx]].draw(graphics);
            }
        }
        for (int idx = 0; idx < SpritePool.getInstance().count; ++idx) {
            SpritePool.getInstance().sprites[SpritePool.getInstance().spriteSlots[idx]].draw(graphics);
        }
    }

    /**
     * Asks the next render in states 2, 3, 4 and 7, and the menu pages of states 1 and 6, to
     * repaint the world once.
     */
    public static void requestRedraw() {
        MainCanvas.redrawPending = true;
    }

    // the menus read keys through here
    public static boolean isPressed(final int mask) {
        return Engine.isKeyPressed(mask);
    }

    // draws one seven-segment style digit; any other pattern draws a divider
    private void drawBlock(final Graphics graphics, final int pattern, final int x, final int y, final int size) {
        switch (pattern) {
            case 0: {
                Renderer.drawSegment(graphics, x, y, size, true, false);
                Renderer.drawSegment(graphics, x, y + 2, size, false, false);
                Renderer.drawSegment(graphics, x + size, y + 2, size, false, true);
                Renderer.drawSegment(graphics, x, y + 2 + size + 2, size, false, false);
                Renderer.drawSegment(graphics, x + size, y + size + 4, size, false, true);
                Renderer.drawSegment(graphics, x, y + size + 6 + size, size, true, true);
                return;
            }
            case 1: {
                Renderer.drawSegment(graphics, x + size / 2, y, size + 2, false, false);
                Renderer.drawSegment(graphics, x + size / 2, y + size + 4, size + 2, false, false);
                return;
            }
            case 2: {
                Renderer.drawSegment(graphics, x, y, size, true, false);
                Renderer.drawSegment(graphics, x + size, y + 2, size, false, true);
                Renderer.drawSegment(graphics, x, y + size + 2 + 2, size, true, true);
                Renderer.drawSegment(graphics, x, y + 2 + size + 2, size, false, false);
                Renderer.drawSegment(graphics, x, y + size + 6 + size, size, true, true);
                return;
            }
            case 3: {
                Renderer.drawSegment(graphics, x, y, size, true, false);
                Renderer.drawSegment(graphics, x + size, y, size, false, true);
                Renderer.drawSegment(graphics, x, y + 2 + size, size, true, true);
                Renderer.drawSegment(graphics, x + size, y + 2 + size + 2, size, false, true);
                Renderer.drawSegment(graphics, x, y + size + 4 + size + 2, size, true, true);
                return;
            }
            case 4: {
                Renderer.drawSegment(graphics, x, y, size, false, false);
                Renderer.drawSegment(graphics, x, y + 2 + size, size, true, false);
                Renderer.drawSegment(graphics, x + size + 2, y, size, false, true);
                Renderer.drawSegment(graphics, x + size + 2, y + 2 + size + 2, size, false, true);
                return;
            }
            case 5: {
                Renderer.drawSegment(graphics, x, y, size, true, false);
                Renderer.drawSegment(graphics, x, y + 2, size, false, false);
                Renderer.drawSegment(graphics, x, y + 2 + size + 2, size, true, true);
                Renderer.drawSegment(graphics, x + size, y + 2 + size + 2, size, false, true);
                Renderer.drawSegment(graphics, x, y + size + 4 + size + 2, size, true, true);
                return;
            }
            case 6: {
                Renderer.drawSegment(graphics, x, y, size, true, false);
                Renderer.drawSegment(graphics, x, y + 2, size, false, false);
                Renderer.drawSegment(graphics, x, y + 2 + size + 2, size, true, true);
                Renderer.drawSegment(graphics, x, y + 2 + size + 2, size, false, false);
                Renderer.drawSegment(graphics, x, y + size + 4 + size + 2, size, true, true);
                Renderer.drawSegment(graphics, x + size, y + size + 4, size, false, true);
                return;
            }
            case 7: {
                Renderer.drawSegment(graphics, x, y, size, true, false);
                Renderer.drawSegment(graphics, x + size + 2, y, size + 2, false, true);
                Renderer.drawSegment(graphics, x + size + 2, y + 2 + size, size + 2, false, true);
                return;
            }
            case 8: {
                Renderer.drawSegment(graphics, x, y, size, true, false);
                Renderer.drawSegment(graphics, x, y + 2, size, false, false);
                Renderer.drawSegment(graphics, x + size, y + 2, size, false, true);
                Renderer.drawSegment(graphics, x, y + 2 + size + 2, size, true, true);
                Renderer.drawSegment(graphics, x, y + 2 + size + 2, size, false, false);
                Renderer.drawSegment(graphics, x + size, y + size + 4, size, false, true);
                Renderer.drawSegment(graphics, x, y + size + 4 + size + 2, size, true, true);
                return;
            }
            case 9: {
                Renderer.drawSegment(graphics, x, y, size, true, false);
                Renderer.drawSegment(graphics, x, y + 2, size, false, false);
                Renderer.drawSegment(graphics, x + size, y + 2, size, false, true);
                Renderer.drawSegment(graphics, x, y + 2 + size + 2, size, true, true);
                Renderer.drawSegment(graphics, x + size, y + size + 4, size, false, true);
                Renderer.drawSegment(graphics, x, y + size + 4 + size + 2, size, true, true);
                return;
            }
            // Render passes 10 with size 1 to place the two dots of each colon.
            default: {
                Renderer.drawDivider(graphics, x, y, size, true);
                Renderer.drawDivider(graphics, x, y + 1, size, true);
                return;
            }
        }
    }

    /**
     * Paints the four black border bars around the centre view, each an extra pixel wide. During a
     * wipe the bars shrink from full size as wipeStep approaches wipeSteps. For example, with
     * wipeSteps 6 and wipeStep 3 the left bar is 53-26+1 = 28 wide and the top bar is 60-30+1 = 31
     * high. At the last step each bar is 1 pixel.
     */
    private static void drawWalls(final Graphics graphics) {
        if (Engine.wipeSteps > 0) {
            Renderer.fillColorRect(graphics, 0, 0, 0, 53 - Engine.wipeStep * 320 / 6 / Engine.wipeSteps + 1, 241);
            Renderer.fillColorRect(graphics, 0, 0, 0, 320, 60 - Engine.wipeStep * 240 / 4 / Engine.wipeSteps + 1);
            Renderer.fillColorRect(graphics, 0, 0, 180 + Engine.wipeStep * 240 / 4 / Engine.wipeSteps, 321, 60 - Engine.wipeStep * 240 / 4 / Engine.wipeSteps + 1);
            Renderer.fillColorRect(graphics, 0, 266 + Engine.wipeStep * 320 / 6 / Engine.wipeSteps, 0, 53 - Engine.wipeStep * 320 / 6 / Engine.wipeSteps + 1, 241);
        }
        else {
            Renderer.fillColorRect(graphics, 0, 0, 0, 54, 241);
            Renderer.fillColorRect(graphics, 0, 0, 0, 321, 61);
            Renderer.fillColorRect(graphics, 0, 0, 180, 321, 61);
            Renderer.fillColorRect(graphics, 0, 266, 0, 54, 241);
        }
    }

    /**
     * Draws one frame for the current state. States 1 and 6 show either a full-screen page, when a
     * menu flag is set, or the live world with shake, floating texts, particles, HUD, timer,
     * borders, dialogs, notices and transitions layered in that order. Every state then finishes
     * with the prompt box and the popup overlay.
     */
    @Override
    public final void render(final Graphics graphics) {
        switch (MainCanvas.state) {
            case 0: {
                GameMenu.getInstance().drawLoading(graphics, this.subState);
                break;
            }
            case 1:
            case 6: {
                if (MainCanvas.redrawPending) {
                    this.drawWorld(graphics);
                    MainCanvas.redrawPending = false;
                }
                // Only one page is shown per frame, in priority order menu, inventory, status,
                // result; each one skips the world and every overlay below it.
                if (MainCanvas.showMenu) {
                    // menuMode 1 shows the load bar in place of the regular menu.
                    if (MainCanvas.menuMode == 1) {
                        GameMenu.getInstance().drawProgress(graphics);
                        break;
                    }
                    GameMenu.getInstance().paint(graphics);
                    break;
                }
                else if (MainCanvas.showTeleport) {
                    MainCanvas.screenTimer = 0;
                    GameMenu.getInstance().drawTeleport(graphics);
                    break;
                }
                else if (MainCanvas.showProgress) {
                    MainCanvas.screenTimer = 0;
                    GameMenu.getInstance().drawProgress(graphics);
                    break;
                }
                else if (MainCanvas.showShop) {
                    MainCanvas.screenTimer = 0;
                    GameMenu.getInstance().drawShop(graphics);
                    break;
                }
                else {
                    // While paused, none of the world, the HUD or the transitions is drawn; only
                    // the prompt and popup at the end of render are drawn.
                    if (!MainCanvas.paused) {
                        if (this.shakeTimer > 0) {
                            MainCanvas.scrollX -= this.shakeDx;
                            MainCanvas.scrollY -= this.shakeDy;
                            // On odd frames a new offset is drawn: x from MathUtil.random(-1, 1)
                            // and y from MathUtil.random(3, 4). On even frames the offset is
                            // negated, so the view swings to the opposite side.
                            if ((Engine.frameCount & 0x1) == 0x1) {
                                this.shakeDx = MathUtil.random(-1, 1);
                                this.shakeDy = MathUtil.random(3, 4);
                            }
                            else {
                                this.shakeDx = -this.shakeDx;
                                this.shakeDy = -this.shakeDy;
                            }
                            // The last frame of a shake puts the view back where it was.
                            if (this.shakeTimer == 1) {
                                this.shakeDx = this.shakeDy = 0;
                            }
                            MainCanvas.scrollX += this.shakeDx;
                            MainCanvas.scrollY += this.shakeDy;
                            --this.shakeTimer;
                        }
                        // Full-screen text replaces the world and all overlays for this frame.
                        if (GameMenu.storyActive) {
                            GameMenu.getInstance().drawStory(graphics);
                            break;
                        }
                        if (MainCanvas.skipWorldDraw) {
                            GameMenu.getInstance();
                        }
                        else {
                            Renderer.fillColorRect(graphics, 0, 0, 320, 240, 0);
                            this.drawWorld(graphics);
                            // The flag is cleared first and set again by any live entry, so the
                            // loop stops running once every entry has expired.
                            if (this.floatingTextActive) {
                                this.floatingTextActive = false;
                                for (int i = 0; i < this.floatingTexts.length; ++i) {
                                    if (this.floatingTexts[i][0] > 0) {
                                        // Positions are stored in world coordinates and shifted by
                                        // the scroll, so the text moves with the map; the age
                                        // passed is the starting duration minus frames left.
                                        Renderer.drawFloatingText(graphics, this.floatingTexts[i][1], this.floatingTexts[i][2], this.floatingTexts[i][3] - MainCanvas.scrollX, this.floatingTexts[i][4] - MainCanvas.scrollY, this.floatingTexts[i][7] - this.floatingTexts[i][0], i);
                                        // Entries whose value field is 1 keep their position; all
                                        // others move by their per-frame step.
                                        if (this.floatingTexts[i][2] != 1) {
                                            this.floatingTexts[i][3] += this.floatingTexts[i][5];
                                            this.floatingTexts[i][4] += this.floatingTexts[i][6];
                                        }
                                        --this.floatingTexts[i][0];
                                        this.floatingTextActive = true;
                                    }
                                }
                            }
                            // -1 runs an endless effect, and positive values count down at the
                            // bottom of this block.
                            if (this.effectTimer > 0 || this.effectTimer == -1) {
                                if (this.particleType == 0) {
                                    graphics.setColor(16777215);
                                    for (byte pIdx = 0; pIdx < this.particles.length; ++pIdx) {
                                        // Particle type 0 uses columns [0] life, [1] x, [2] y and
                                        // [3] streak length.
                                        if (this.particles[pIdx][0] == 0) {
                                            this.particles[pIdx][0] = (short)MathUtil.random(13, 17);
                                            // Spawn x is drawn from 0 to 560. When it lies past
                                            // 320, y starts at the life value and x is pulled back
                                            // by the same amount. For example, x 400 with life 15
                                            // gives y 15 and x 385; otherwise y starts at 0.
                                            this.particles[pIdx][1] = (short)MathUtil.random(0, 560);
                                            final short overflow = (short)(this.particles[pIdx][1] - 320);
                                            this.particles[pIdx][2] = overflow;
                                            if (overflow < 0) {
                                                this.particles[pIdx][2] = 0;
                                            }
                                            else {
                                                this.particles[pIdx][2] = this.particles[pIdx][0];
                                            }
                                            this.particles[pIdx][1] -= this.particles[pIdx][2];
                                            this.particles[pIdx][3] = (short)MathUtil.random(4, 20);
                                        }
                                        else if (this.particles[pIdx][2] > 240 || this.particles[pIdx][1] < 0) {
                                            this.particles[pIdx][0] = 0;
                                        }
                                        else {
                                            // In the last four frames of its life the streak
                                            // becomes an ellipse that widens as life falls. For
                                            // length 16 it is 2x1 at life 4 and 16x8 at life 1.
                                            if (this.particles[pIdx][0] < 5) {
                                                graphics.drawArc(this.particles[pIdx][1] - (this.particles[pIdx][3] >> this.particles[pIdx][0]), this.particles[pIdx][2] - (this.particles[pIdx][3] >> this.particles[pIdx][0] >> 1), this.particles[pIdx][3] >> this.particles[pIdx][0] << 1, this.particles[pIdx][3] >> this.particles[pIdx][0], 0, 360);
                                            }
                                            else {
                                                // The line slopes by length*wind>>4 and the streak
                                                // moves left by length*wind>>3 and down by twice its
                                                // length. For length 8 with wind 6, that is 6 pixels
                                                // left and 16 down per frame.
                                                graphics.drawLine(this.particles[pIdx][1], this.particles[pIdx][2], this.particles[pIdx][1] + (this.particles[pIdx][3] * this.windSpeed >> 4), this.particles[pIdx][2] - this.particles[pIdx][3]);
                                                this.particles[pIdx][1] -= this.particles[pIdx][3] * this.windSpeed >> 3;
                                                this.particles[pIdx][2] += this.particles[pIdx][3] << 1;
                                            }
                                            --this.particles[pIdx][0];
                                        }
                                    }
                                }
                                else if (this.particleType == 1) {
                                    for (byte pIdx = 0; pIdx < this.particles.length; ++pIdx) {
                                        // Particle type 1 uses [0] life 45, [1] size 4..8, [2] x,
                                        // [3] y starting above the top edge, and [4] a jitter
                                        // counter.
                                        if (this.particles[pIdx][0] == 0) {
                                            this.particles[pIdx][0] = 45;
                                            this.particles[pIdx][1] = (short)MathUtil.random(4, 8);
                                            this.particles[pIdx][2] = (short)MathUtil.random(-40, 360);
                                            this.particles[pIdx][3] = (short)MathUtil.random(-60, 0);
                                            this.particles[pIdx][4] = this.particles[pIdx][1];
                                        }
                                        else {
                                            // Each frame the particle falls by its size; on every
                                            // fourth frame x jumps by up to twice the size either
                                            // way.
                                            this.particles[pIdx][3] += this.particles[pIdx][1];
                                            if (this.particles[pIdx][4] > 2) {
                                                this.particles[pIdx][2] += MathUtil.random(-this.particles[pIdx][1] << 1, this.particles[pIdx][1] << 1);
                                                this.particles[pIdx][4] = 0;
                                            }
                                            else {
                                                ++this.particles[pIdx][4];
                                            }
                                            graphics.setColor(5592575);
                                            graphics.fillArc(this.particles[pIdx][2] - (this.particles[pIdx][1] >> 1), this.particles[pIdx][3] - (this.particles[pIdx][1] >> 1), this.particles[pIdx][1], this.particles[pIdx][1], 0, 360);
                                            graphics.setColor(16777215);
                                            // The inner diameter is size-2-(size>>3), so size 8
                                            // gives 5. It is stored in windSpeed only as scratch.
                                            this.windSpeed = (byte)(this.particles[pIdx][1] - 2 - (this.particles[pIdx][1] >> 3));
                                            graphics.fillArc(this.particles[pIdx][2] - (this.windSpeed >> 1), this.particles[pIdx][3] - (this.windSpeed >> 1), this.windSpeed, this.windSpeed, 0, 360);
                                            --this.particles[pIdx][0];
                                            // Leaving the bottom or either side edge frees the
                                            // slot.
                                            if (this.particles[pIdx][3] > 240 || this.particles[pIdx][2] < 0 || this.particles[pIdx][2] > 320) {
                                                this.particles[pIdx][0] = 0;
                                            }
                                        }
                                    }
                                }
                                else if (this.particleType == 2) {
                                    for (byte pIdx = 0; pIdx < this.particles.length; ++pIdx) {
                                        // Particle type 2 enters along the top edge or the right
                                        // edge. A start value under 320 is an x on the top edge; a
                                        // larger value becomes a y down the right edge. For
                                        // example, 450 gives x 320 and y 130.
                                        if (this.particles[pIdx][0] == 0) {
                                            this.particles[pIdx][0] = (short)MathUtil.random(300, 500);
                                            this.particles[pIdx][1] = (short)MathUtil.random(1, 5);
                                            this.particles[pIdx][2] = (short)MathUtil.random(0, 560);
                                            this.particles[pIdx][3] = ((this.particles[pIdx][2] < 320) ? 0 : ((short)(this.particles[pIdx][2] - 320)));
                                            this.particles[pIdx][2] = ((this.particles[pIdx][2] > 320) ? 320 : this.particles[pIdx][2]);
                                            this.particles[pIdx][4] = this.particles[pIdx][1];
                                        }
                                        else {
                                            // Column [4] is never reset for this type, so after
                                            // the first three frames x jitters every frame.
                                            if (this.particles[pIdx][4] > 2) {
                                                this.particles[pIdx][2] += MathUtil.random(-(this.particles[pIdx][1] * 6 >> 3), this.particles[pIdx][1] * 6 >> 3);
                                            }
                                            else {
                                                ++this.particles[pIdx][4];
                                            }
                                            // Drift is left by size*3>>3 and down by size>>1 per
                                            // frame. A size-1 particle gets 0 for both and moves
                                            // only by jitter.
                                            this.particles[pIdx][2] -= this.particles[pIdx][1] * 3 >> 3;
                                            this.particles[pIdx][3] += this.particles[pIdx][1] >> 1;
                                            --this.particles[pIdx][0];
                                            // The colour is chosen again every frame from
                                            // MathUtil.random(0, 2), which selects one of three
                                            // colours.
                                            switch (MathUtil.random(0, 2)) {
                                                case 0: {
                                                    graphics.setColor(12679365);
                                                    break;
                                                }
                                                case 1: {
                                                    graphics.setColor(7035029);
                                                    break;
                                                }
                                                case 2: {
                                                    graphics.setColor(9004471);
                                                    break;
                                                }
                                            }
                                            // Two crossing rectangles form a small plus shape
                                            // whose arms scale with the size.
                                            graphics.fillRect(this.particles[pIdx][2] + (this.particles[pIdx][1] >> 2), this.particles[pIdx][3], this.particles[pIdx][1] >> 1, this.particles[pIdx][1]);
                                            graphics.fillRect(this.particles[pIdx][2], this.particles[pIdx][3] + (this.particles[pIdx][1] >> 2), this.particles[pIdx][1], this.particles[pIdx][1] >> 1);
                                            if (this.particles[pIdx][2] < -20 || this.particles[pIdx][3] > 255) {
                                                this.particles[pIdx][0] = 0;
                                            }
                                        }
                                    }
                                }
                                else if (this.particleType == 4) {
                                    graphics.setColor(0);
                                    graphics.fillRect(0, 0, 320, 240);
                                }
                                // The timer is decremented only while positive, so -1 never
                                // expires; the array is dropped on the frame the count reaches
                                // zero.
                                if (this.effectTimer > 0 && --this.effectTimer == 0) {
                                    this.particles = null;
                                }
                            }
                        }
                        // Free play shows the HP bar, XP bar, status bars and panel. Script mode
                        // hides its bars while a choice or the special options are shown, and
                        // always lets ScriptEngine draw afterwards.
                        switch (MainCanvas.state) {
                            case 1: {
                                this.drawHpBar(graphics);
                                this.drawXpBar(graphics);
                                drawStatusBars(graphics);
                                this.drawPanel(graphics);
                                break;
                            }
                            case 6: {
                                if (!this.choiceActive && !MainCanvas.showSpecial) {
                                    this.drawHpBar(graphics);
                                    this.drawXpBar(graphics);
                                    this.drawPanel(graphics);
                                }
                                ScriptEngine.getInstance().draw(graphics);
                                break;
                            }
                        }
                        // When flags[8] is 1 or 2, flags[165] picks frame 0 or 1 of
                        // GameMenu.phoneSheet; other values of flags[165] draw nothing.
                        if (Config.flags[8] == 1 || Config.flags[8] == 2) {
                            if (Config.flags[165] == 0) {
                                GameMenu.phoneSheet.drawFrame(graphics, 0, 270, 50);
                            }
                            else if (Config.flags[165] == 1) {
                                GameMenu.phoneSheet.drawFrame(graphics, 1, 270, 50);
                            }
                        }
                        // A two-minute clock shown while flags[1] is 2. After 120 elapsed seconds,
                        // flags[1] becomes 3 and flags[212] becomes 1, which stops the clock.
                        if (Config.flags[1] == 2) {
                            this.secondsElapsed = this.frameCounter / 25;
                            if (this.secondsElapsed < 120) {
                                final int minutes = this.secondsElapsed / 60;
                                final int tens = this.secondsElapsed / 10;
                                final int ones = this.secondsElapsed % 10;
                                // A 12x12 ARGB tile, drawn 11 by 2 times with alpha, shades the
                                // 132x24 box behind the digits.
                                final int[] shade = new int[144];
                                for (int j = 0; j < shade.length; ++j) {
                                    shade[j] = 1358485624;
                                }
                                graphics.setColor(0);
                                for (int col = 0; col < 11; ++col) {
                                    for (int row = 0; row < 2; ++row) {
                                        Renderer.drawRGB(graphics, shade, 0, 12, 165 + col * 12, 10 + row * 12, 12, 12, true);
                                    }
                                }
                                final int boxHeight = 24;
                                final int boxWidth = 136;
                                final int boxTop = 10;
                                final int boxLeft = 165;
                                for (int row = 0; row < 2; ++row) {
                                    Renderer.drawImagePart(graphics, GameMenu.bfImage, 0, 0, 3, 12, 0, 165, 10 + row * 12);
                                    Renderer.drawImagePart(graphics, GameMenu.bfImage, 0, 0, 3, 12, 0, 301, 10 + row * 12);
                                }
                                for (int col = 0; col < 11; ++col) {
                                    Renderer.drawImagePart(graphics, GameMenu.bfImage, 0, 0, 3, 12, 4, 168 + col * 12, 7);
                                    Renderer.drawImagePart(graphics, GameMenu.bfImage, 0, 0, 3, 12, 4, 168 + col * 12, 34);
                                }
                                Renderer.drawImagePart(graphics, GameMenu.bfImage, 4, 9, 4, 4, 0, 300, 7);
                                Renderer.drawImagePart(graphics, GameMenu.bfImage, 4, 9, 4, 4, 2, 165, 7);
                                Renderer.drawImagePart(graphics, GameMenu.bfImage, 4, 9, 4, 4, 3, 165, 33);
                                Renderer.drawImagePart(graphics, GameMenu.bfImage, 4, 9, 4, 4, 1, 300, 33);
                                // The digits read as remaining time, 120 minus elapsed seconds.
                                // Two leading zeros, a colon, a zero and then the minute digit: 2
                                // at start, 1 during the first minute and at exactly 60 seconds,
                                // and 0 after that.
                                this.drawBlock(graphics, 0, 175, 11, 8);
                                this.drawBlock(graphics, 0, 187, 11, 8);
                                this.drawBlock(graphics, 10, 200, 18, 1);
                                this.drawBlock(graphics, 10, 200, 30, 1);
                                this.drawBlock(graphics, 0, 207, 11, 8);
                                if (this.secondsElapsed <= 0 && minutes == 0) {
                                    this.drawBlock(graphics, 2, 219, 11, 8);
                                }
                                else if (minutes == 0) {
                                    this.drawBlock(graphics, 1, 219, 11, 8);
                                }
                                else if (minutes == 1) {
                                    if (this.secondsElapsed == 60) {
                                        this.drawBlock(graphics, 1, 219, 11, 8);
                                    }
                                    else {
                                        this.drawBlock(graphics, 0, 219, 11, 8);
                                    }
                                }
                                this.drawBlock(graphics, 10, 231, 18, 1);
                                this.drawBlock(graphics, 10, 231, 30, 1);
                                // The tens digit is counted down within each minute. For example,
                                // elapsed 30 gives tens 3 and ones 0, so the digits are 5-3+1 = 3
                                // and 0, showing 1:30. Elapsed 75 gives 5-(7-6) = 4 and 10-5 = 5,
                                // showing 0:45.
                                if (tens <= 5 && this.secondsElapsed > 0) {
                                    if (ones == 0) {
                                        this.drawBlock(graphics, 5 - tens + 1, 236, 11, 8);
                                    }
                                    else {
                                        this.drawBlock(graphics, 5 - tens, 236, 11, 8);
                                    }
                                }
                                else if (tens <= 12 && this.secondsElapsed > 0 && this.secondsElapsed != 60) {
                                    if (ones == 0) {
                                        this.drawBlock(graphics, 5 - (tens - 6) + 1, 236, 11, 8);
                                    }
                                    else {
                                        this.drawBlock(graphics, 5 - (tens - 6), 236, 11, 8);
                                    }
                                }
                                else {
                                    this.drawBlock(graphics, 0, 236, 11, 8);
                                }
                                // A zero ones digit shows 0, and any other shows 10-ones, which is
                                // the remaining ones.
                                if (ones == 0) {
                                    this.drawBlock(graphics, 0, 248, 11, 8);
                                }
                                else {
                                    this.drawBlock(graphics, 10 - ones, 248, 11, 8);
                                }
                            }
                            else {
                                Config.flags[1] = 3;
                                Config.flags[212] = 1;
                            }
                        }
                        // Past action state 13 a gauge bar hangs 55 pixels above the player; the
                        // fill is gauge*2 pixels, so a gauge of 25 fills the 50-pixel bar.
                        if (Engine.actionState > 13 && Engine.gauge > 0) {
                            final int barValue = Engine.gauge;
                            graphics.setColor(0);
                            graphics.fillRect(GameState.player.posX - MainCanvas.scrollX, GameState.player.posY - MainCanvas.scrollY - 55, 50, 5);
                            graphics.setColor(16711680);
                            graphics.fillRect(GameState.player.posX - MainCanvas.scrollX, GameState.player.posY - MainCanvas.scrollY - 55, barValue * 2, 5);
                        }
                        // The borders draw every frame in letterbox mode and are also drawn, one
                        // step further each frame, during a wipe.
                        if (GameState.getInstance().letterbox) {
                            drawWalls(graphics);
                        }
                        if (Engine.wipeStep < Engine.wipeSteps) {
                            drawWalls(graphics);
                            ++Engine.wipeStep;
                        }
                        if (MainCanvas.showMessage) {
                            MessageBox.getInstance().renderSlide(graphics);
                        }
                        if (MainCanvas.showFade) {
                            Renderer.fillColorRect(graphics, this.overlayColor, 0, 0, 320, 240);
                        }
                        if (this.dialogOpen) {
                            this.drawDialog(graphics);
                        }
                        if (this.choiceActive) {
                            // Slots 0 and 1 sit side by side at the top, slot 2 in the centre, and
                            // slots 3 and 4 side by side at the bottom, 109 pixels apart
                            // horizontally.
                            if (this.choiceIndex <= 1) {
                                GameMenu.getInstance().drawCursor(graphics, 0, 45, 60, 83 + this.choiceIndex * 109, 29);
                            }
                            else if (this.choiceIndex == 2) {
                                GameMenu.getInstance().drawCursor(graphics, 0, 45, 60, 138, 90);
                            }
                            else {
                                GameMenu.getInstance().drawCursor(graphics, 0, 45, 60, 83 + (this.choiceIndex - 3) * 109, 149);
                            }
                        }
                        if (MainCanvas.showSpecial) {
                            GameMenu.getInstance().drawMarkerBar(graphics);
                        }
                        if (this.queueHead != this.queueTail) {
                            GameMenu.getInstance().drawStyledBox(graphics, 7, 100, 184, 120, 20);
                            // The first element picks a word row. Type 4 adds an item icon
                            // followed by a glyph and the count in [3], placed after the item name
                            // at 12 pixels per character; type 5 shows the number in [1].
                            switch (this.queue[this.queueHead][0]) {
                                case 0:
                                case 1:
                                case 2:
                                case 3:
                                case 6:
                                case 7:
                                case 9:
                                case 10:
                                case 11: {
                                    Renderer.drawText(graphics, MainCanvas.spriteRows[this.queue[this.queueHead][0]], 5, 160, 194, 2);
                                    break;
                                }
                                case 4: {
                                    Renderer.drawText(graphics, MainCanvas.spriteRows[4], 0, 110, 194, 1);
                                    GameMenu.getInstance();
                                    GameMenu.drawItemName(graphics, this.queue[this.queueHead][1], this.queue[this.queueHead][2], 146, 194, 1);
                                    Renderer.drawSymbol(graphics, 3, 146 + LevelData.itemTexts[this.queue[this.queueHead][1]][this.queue[this.queueHead][2] << 1].length * 12, 194, 1, 6);
                                    Renderer.drawNumber(graphics, this.queue[this.queueHead][3], 153 + LevelData.itemTexts[this.queue[this.queueHead][1]][this.queue[this.queueHead][2] << 1].length * 12, 194, 1, 6);
                                    break;
                                }
                                case 5: {
                                    Renderer.drawText(graphics, MainCanvas.spriteRows[5], 0, 110, 194, 1);
                                    Renderer.drawNumber(graphics, this.queue[this.queueHead][1], 170, 194, 1, 6);
                                    break;
                                }
                            }
                            // Counts the waiting notices around the ring; with 5 waiting the delay
                            // falls 25, 20, 15, 10, 5, 0, -5, so the notice stays six frames. A
                            // lone notice lasts 26 frames, and 25 or more waiting cut that to two.
                            if (this.queueTail > this.queueHead) {
                                this.queueSize = this.queueTail - this.queueHead;
                            }
                            else {
                                this.queueSize = this.queueTail + this.queue.length - this.queueHead;
                            }
                            this.queueDelay -= ((this.queueSize > 25) ? 25 : this.queueSize);
                            if (this.queueDelay < 0) {
                                this.queueHead = (++this.queueHead >= this.queue.length) ? 0 : this.queueHead;
                                this.queueDelay = 25;
                            }
                        }
                        // Mode 1 fades forward and switches itself off after its last colour.
                        // Modes 2 and 3 run backward, then keep drawing their first colour with
                        // phase held at 0 until setTransitionMode changes the mode. Effects are
                        // redrawn above the colour in all three cases.
                        if (this.transitionMode != 1) {
                            if (this.transitionMode == 2 || this.transitionMode == 3) {
                                this.drawTransition(graphics, 0, 320, 240, this.transitionPhase / 5);
                                --this.transitionPhase;
                                if (this.transitionPhase / 5 <= 0) {
                                    this.transitionPhase = 0;
                                }
                                this.drawEffects(graphics);
                                break;
                            }
                            break;
                        }
                        else {
                            this.drawTransition(graphics, 0, 320, 240, this.transitionPhase / 5);
                            ++this.transitionPhase;
                            // At the end the phase is parked on the last colour's final frame, so
                            // a later mode 2 or 3 is not affected by an overrun.
                            if (this.transitionPhase / 5 >= this.transitionColors[0].length) {
                                this.transitionPhase = this.transitionColors[0].length * 5 - 1;
                                this.transitionMode = 0;
                            }
                            this.drawEffects(graphics);
                            break;
                        }
                    }
                }
                break;
            }
            case 2: {
                if (MainCanvas.redrawPending) {
                    this.drawWorld(graphics);
                    MainCanvas.redrawPending = false;
                }
                GameMenu.getInstance().paint(graphics);
                break;
            }
            case 3: {
                if (MainCanvas.redrawPending) {
                    this.drawWorld(graphics);
                    this.drawHpBar(graphics);
                    drawStatusBars(graphics);
                    MainCanvas.redrawPending = false;
                }
                if (this.dialogOpen) {
                    this.drawDialog(graphics);
                    break;
                }
                break;
            }
            case 4: {
                if (MainCanvas.redrawPending) {
                    this.drawWorld(graphics);
                    MainCanvas.redrawPending = false;
                    break;
                }
                break;
            }
            case 7: {
                if (MainCanvas.redrawPending) {
                    this.drawWorld(graphics);
                    drawStatusBars(graphics);
                    this.drawPanel(graphics);
                    MainCanvas.redrawPending = false;
                }
                GameMenu.getInstance();
                GameMenu.drawTransition(graphics);
                break;
            }
        }
        // The prompt box and popup overlay are drawn after every state's branch, so they sit above
        // the world, pages and transitions.
        if (MainCanvas.hasPrompt) {
            MessageBox.getInstance().render(graphics);
        }
        if (MainCanvas.showOverlay) {
            SaveData.getInstance().draw(graphics);
        }
    }

    /**
     * Modes 0 and 1 start at phase 0. Modes 2 and 3 start at the last frame of their own table,
     * five frames per entry minus one, because render counts them down to 0.
     */
    public final void setTransitionMode(final int mode) {
        switch (mode) {
            case 0:
            case 1: {
                this.transitionPhase = 0;
                break;
            }
            case 2: {
                this.transitionPhase = this.transitionColors[1].length * 5 - 1;
                break;
            }
            case 3: {
                this.transitionPhase = this.transitionColors[2].length * 5 - 1;
                break;
            }
        }
        this.transitionMode = mode;
    }

    /**
     * Fills a 24x24 ARGB tile with the current colour and stamps it 14 by 11 times. That covers
     * 336x264 pixels, which spans the 320x240 screen. The x, width and height arguments are not
     * read.
     */
    private void drawTransition(final Graphics graphics, final int x, final int width, final int height, final int step) {
        final int[] tile = new int[576];
        final int color = 0 | this.transitionColors[this.transitionMode - 1][step];
        for (int i = 0; i < tile.length; ++i) {
            tile[i] = color;
        }
        for (int j = 0; j < 14; ++j) {
            for (int k = 0; k < 11; ++k) {
                Renderer.drawRGB(graphics, tile, 0, 24, j * 24, k * 24, 24, 24, true);
            }
        }
    }

    /**
     * Advances logic for the current state. State 0 runs one loader step per call, state 1 runs
     * free play, state 3 resolves prompts, popups and purchases, state 6 runs scripts, state 4
     * waits for a key, and states 2 and 7 pass control to GameMenu.
     */
    @Override
    public final void update() {
        // Counting happens before the state switch, so the clock advances even during loading or
        // prompts while the flag holds.
        if (Config.flags[1] == 2) {
            ++this.frameCounter;
        }
        switch (MainCanvas.state) {
            case 0: {
                // Each call performs one step and then increments subState, so a stage loads
                // across eleven updates and drawLoading can show progress from subState.
                switch (this.subState) {
                    case 0: {
                        // Step 0 stops particles, sound and input and releases the previous
                        // stage's assets before anything new is loaded.
                        Engine.setBusy(true);
                        this.startParticles((byte)-1, 0);
                        VolumeSlider.stop();
                        Config.resetStage();
                        this.gameData.releaseAssets();
                        Engine.keyStates = 0;
                        this.shakeTimer = 0;
                        break;
                    }
                    case 1: {
                        Engine.getInstance().clearKeys();
                        break;
                    }
                    case 2: {
                        Config.loadStageData(Config.stageId);
                        this.gameData.loadImages();
                        this.backgroundId = -1;
                        break;
                    }
                    case 3: {
                        this.gameData.loadScripts(Config.stageId);
                        break;
                    }
                    case 4: {
                        Config.loadActors(Config.stageId);
                        // Step 4 sizes the order and visible lists to the actors array and starts
                        // from the identity order; refreshActors sorts it for the first time at
                        // step 10.
                        MainCanvas.visibleCount = MainCanvas.actorCount;
                        this.actorOrder = new short[MainCanvas.actors.length];
                        this.visibleActors = new short[MainCanvas.actors.length];
                        for (short idx = 0; idx < MainCanvas.actorCount; ++idx) {
                            this.actorOrder[idx] = idx;
                        }
                        if (GameState.stageSprites != null && GameState.stageSprites[0][0] != -1) {
                            final StageScene stage = new StageScene();
                            stage.loadSprite(GameState.stageSprites[0][0]);
                        }
                        Config.placeChests();
                        Config.initTriggers();
                        Config.initEvents();
                        break;
                    }
                    case 5: {
                        // The player is placed and the camera centred before step 7, because
                        // TileMap.prepare reads the resulting scroll.
                        GameState.player.setPosition(Config.startX, Config.startY);
                        GameState.player.setDirection((byte)Config.startDirection);
                        GameState.player.setAnimation(GameState.player.getActionFrame(0));
                        centerCamera(Config.startX, Config.startY);
                        GameState.player.resetAi();
                        break;
                    }
                    case 6: {
                        ScriptEngine.getInstance().load();
                        break;
                    }
                    case 7: {
                        TileMap.getInstance().load();
                        TileMap.getInstance().prepare(MainCanvas.scrollX, MainCanvas.scrollY);
                        break;
                    }
                    case 8: {
                        // The scene must load before the sprite pool is reset.
                        GameState.getInstance().loadScene(GameState.sceneIds[0]);
                        SpritePool.getInstance().resetAll();
                        break;
                    }
                    case 9: {
                        // Leftover floating texts and the combo from the previous stage are
                        // cleared, and GameState.mode returns to 0.
                        this.floatingTextActive = false;
                        for (int i = 0; i < this.floatingTexts.length; ++i) {
                            this.floatingTexts[i][0] = 0;
                        }
                        this.comboCount = 0;
                        Engine.getInstance().clearKeys();
                        GameState.mode = 0;
                        break;
                    }
                    case 10: {
                        Engine.setBusy(false);
                        VolumeSlider.play(Config.musicId);
                        // subState is zeroed before changeState(6) as well as after, so the next
                        // stage load begins at step 0 whichever way control returns.
                        this.subState = 0;
                        MessageBox.getInstance().setSlide(Config.stageTitle, Config.stageSubtitle, 40, 1);
                        this.changeState(6);
                        ScriptEngine.getInstance().update();
                        this.refreshActors();
                        this.subState = 0;
                        return;
                    }
                }
                ++this.subState;
                return;
            }
            case 1: {
                // Every actor thinks and animates before the world updates, and the camera follows
                // the player's new position.
                for (int idx = 0; idx < MainCanvas.actorCount; ++idx) {
                    MainCanvas.actors[idx].update();
                    MainCanvas.actors[idx].animate();
                }
                GameState.getInstance().update();
                centerCamera(GameState.player.posX, GameState.player.posY);
                if (ScriptEngine.active) {
                    ScriptEngine.getInstance().update();
                }
                if (this.comboTimer > 0) {
                    --this.comboTimer;
                }
                else {
                    this.comboCount = 0;
                }
                final SpritePool pool = SpritePool.getInstance();
                // Dead sprites are disposed and the slot list is compacted. slot is stepped back
                // so the entry shifted into this position is checked too.
                for (int slot = 0; slot < pool.count; ++slot) {
                    if (!pool.sprites[pool.spriteSlots[slot]].canAdvance()) {
                        pool.sprites[pool.spriteSlots[slot]].reset();
                        for (int next = slot; next < pool.count - 1; ++next) {
                            pool.spriteSlots[next] = pool.spriteSlots[next + 1];
                        }
                        --slot;
                        --pool.count;
                    }
                }
                int swaps = 0;
                // insertion sort of pooled sprites by depth
                for (short pos = 0; pos < pool.count - 1; ++pos) {
                    if (pool.sprites[pool.spriteSlots[pos]].baseY + pool.sprites[pool.spriteSlots[pos]].layer > pool.sprites[pool.spriteSlots[pos + 1]].baseY + pool.sprites[pool.spriteSlots[pos + 1]].layer) {
                        final short moving = pool.spriteSlots[pos + 1];
                        for (short back = pos; back >= 0; --back) {
                            if (pool.sprites[moving].baseY + pool.sprites[moving].layer >= pool.sprites[pool.spriteSlots[back]].baseY + pool.sprites[pool.spriteSlots[back]].layer) {
                                for (int shift = pos + 1; shift > back + 1; --shift) {
                                    pool.spriteSlots[shift] = pool.spriteSlots[shift - 1];
                                }
                                pool.spriteSlots[back + 1] = moving;
                                break;
                            }
                            if (back == 0) {
                                for (int shift = pos + 1; shift > back; --shift) {
                                    pool.spriteSlots[shift] = pool.spriteSlots[shift - 1];
                                }
                                pool.spriteSlots[back] = moving;
                            }
                        }
                    }
                }
                SpritePool.getInstance().updateAll();
                this.refreshActors();
                return;
            }
            case 2: {
                GameMenu.getInstance().update();
                return;
            }
            case 3: {
                // While the popup is up, this state only feeds it; when it closes, its result
                // decides what happens next.
                if (MainCanvas.showOverlay) {
                    if (!SaveData.getInstance().isRunning()) {
                        MainCanvas.showOverlay = false;
                        SaveData.getInstance();
                        switch (SaveData.getResult()) {
                            case 3: {
                                // Result 3 with no energy left restores energy to stat 3. If this
                                // chapter's first info value is 0, progress and the world are
                                // reset and the stage reloads; otherwise a save record chosen by
                                // chapter is loaded before reloading.
                                if (GameState.player.hp <= 0) {
                                    GameState.player.hp = GameState.player.getStat((byte)3);
                                    if (Config.chapterInfo[Config.chapter][0] == 0) {
                                        Config.getInstance().resetProgress();
                                        GameState.getInstance().started = false;
                                        GameState.reset();
                                        Engine.getInstance().setScreen(getInstance());
                                        getInstance().changeState(0);
                                        return;
                                    }
                                    switch (Config.chapter) {
                                        case 0: {
                                            Config.getInstance().loadRecord("2012_1");
                                            break;
                                        }
                                        case 1: {
                                            Config.getInstance().loadRecord("2012_2");
                                            break;
                                        }
                                    }
                                    GameState.getInstance().started = false;
                                    getInstance().changeState(0);
                                    return;
                                }
                                this.changeState(1);
                                return;
                            }
                            default: {
                                this.changeState(1);
                                return;
                            }
                        }
                    }
                    break;
                }
                // Purchase flow. With a prompt up, the confirm key closes it and either shows the
                // gold notice, if the last try lacked gold, or returns to play. Without a prompt,
                // the key tested with 8192 cancels, and otherwise the dialog choice is read.
                if (this.pendingPurchase) {
                    if (MainCanvas.hasPrompt) {
                        if (Engine.isKeyPressed(12304)) {
                            this.pendingPurchase = false;
                            MainCanvas.hasPrompt = false;
                            this.dialogOpen = false;
                            if (GameState.money < this.purchaseCost) {
                                if (this.insufficientGold) {
                                    SaveData.getInstance().start(SaveData.moneyPack, 2);
                                    MainCanvas.showOverlay = true;
                                    return;
                                }
                                this.changeState(1);
                                return;
                            }
                            else {
                                this.changeState(1);
                            }
                        }
                    }
                    else if (Engine.isKeyPressed(8192)) {
                        this.changeState(1);
                        this.pendingPurchase = false;
                        this.dialogOpen = false;
                    }
                    else {
                        switch (this.navigateDialog()) {
                            // Choice 0 buys when gold is enough: it charges the cost, awards and
                            // spawns the item, and marks the chest opened. When gold is short it
                            // sets a message and insufficientGold instead, and the dialog stays
                            // closed until a key is pressed.
                            case 0: {
                                if (GameState.money >= this.purchaseCost) {
                                    GameState.getInstance();
                                    GameState.addMoney(-this.purchaseCost);
                                    LevelData.award(this.purchaseItem.type, this.purchaseItem);
                                    SpritePool.getInstance().spawn(this.purchaseItem, 6);
                                    Config.chestOpened[this.purchaseItem.chestIndex] = true;
                                    this.changeState(1);
                                    this.pendingPurchase = false;
                                    return;
                                }
                                MessageBox.getInstance().show(5, "\u91d1\u94b1\u4e0d\u8db3!".toCharArray());
                                this.insufficientGold = true;
                                return;
                            }
                            // Choice 1 shows the item table and clears insufficientGold, so
                            // confirming that prompt returns straight to play.
                            case 1: {
                                MessageBox.getInstance().showTable(this.purchaseItem.type);
                                this.insufficientGold = false;
                                break;
                            }
                        }
                    }
                    return;
                }
                // For a plain prompt, the message box advances on input, and free play resumes
                // when the message box clears hasPrompt.
                if (MainCanvas.hasPrompt) {
                    MessageBox.getInstance().skipOrAdvance();
                    if (!MainCanvas.hasPrompt) {
                        this.changeState(1);
                        return;
                    }
                }
                break;
            }
            case 4: {
                if (MainCanvas.hasPrompt && Engine.isKeyPressed(12304)) {
                    MainCanvas.hasPrompt = false;
                    Engine.getInstance().setScreen(Scenes.getInstance());
                    return;
                }
                break;
            }
            case 6: {
                // Only actors of kind 11 think during scripts. All actors still animate at the
                // end, after refreshActors has re-sorted them.
                ScriptEngine.getInstance().update();
                for (int idx = 0; idx < MainCanvas.actorCount; ++idx) {
                    if (MainCanvas.actors[idx].kind == 11) {
                        MainCanvas.actors[idx].update();
                        MainCanvas.actors[idx].animate();
                    }
                }
                GameMenu.getInstance();
                if (MainCanvas.hasPrompt) {
                    MessageBox.getInstance().skipOrAdvance();
                }
                ScriptEngine.getInstance().step();
                SpritePool.getInstance().updateAll();
                this.refreshActors();
                for (int idx = 0; idx < MainCanvas.actorCount; ++idx) {
                    MainCanvas.actors[idx].animate();
                }
                return;
            }
            case 7: {
                GameMenu.getInstance();
                GameMenu.returnToGame();
                break;
            }
        }
    }

    /**
     * A margin of 120 becomes 152, which matches the fixed horizontal dead zone used when not
     * following. The Y margin and follow flag are stored as given.
     */
    public static void setCameraMargin(final int marginX, final int cameraMarginY, final boolean cameraFollow) {
        MainCanvas.cameraFollow = cameraFollow;
        if (marginX == 120) {
            MainCanvas.cameraMarginX = 152;
        }
        else {
            MainCanvas.cameraMarginX = marginX;
        }
        MainCanvas.cameraMarginY = cameraMarginY;
    }

    /**
     * With cameraFollow set, the view scrolls just enough to keep the target within the margins of
     * each edge. For example, with margin 100, scroll 0 and target x 250, 250 exceeds 220, so the
     * scroll becomes 30. Otherwise a fixed rule recentres the target with an 8-pixel lead.
     */
    public static void centerCamera(final int targetX, final int targetY) {
        if (MainCanvas.cameraFollow) {
            if (targetX - MainCanvas.scrollX < MainCanvas.cameraMarginX) {
                MainCanvas.scrollX = targetX - MainCanvas.cameraMarginX;
            }
            else if (targetX - MainCanvas.scrollX > 320 - MainCanvas.cameraMarginX) {
                MainCanvas.scrollX = targetX - (320 - MainCanvas.cameraMarginX);
            }
            if (targetY - MainCanvas.scrollY < MainCanvas.cameraMarginY) {
                MainCanvas.scrollY = targetY - MainCanvas.cameraMarginY;
            }
            else if (targetY - MainCanvas.scrollY > 240 - MainCanvas.cameraMarginY) {
                MainCanvas.scrollY = targetY - (240 - MainCanvas.cameraMarginY);
            }
        }
        else {
            // Horizontally the target may sit 152 to 168 pixels in without scrolling. Vertically
            // only exactly 112 holds still; any other offset recentres by 120 with the 8-pixel
            // lead.
            if (targetX - MainCanvas.scrollX < 152) {
                MainCanvas.scrollX = targetX + 8 - 160;
            }
            else if (targetX - MainCanvas.scrollX > 168) {
                MainCanvas.scrollX = targetX - 8 - 160;
            }
            if (targetY - MainCanvas.scrollY < 112) {
                MainCanvas.scrollY = targetY + 8 - 120;
            }
            else if (targetY - MainCanvas.scrollY > 112) {
                MainCanvas.scrollY = targetY - 8 - 120;
            }
        }
        // Clamping keeps the view inside the map: 0 up to map width minus 320. A map narrower than
        // the screen pins scrollX to 0, and the same applies vertically with 240.
        MainCanvas.scrollX = ((MainCanvas.scrollX < 0) ? 0 : MainCanvas.scrollX);
        MainCanvas.scrollX = ((MainCanvas.scrollX > TileMap.getInstance().width - 320) ? ((TileMap.getInstance().width - 320 > 0) ? (TileMap.getInstance().width - 320) : 0) : MainCanvas.scrollX);
        MainCanvas.scrollY = ((MainCanvas.scrollY < 0) ? 0 : MainCanvas.scrollY);
        MainCanvas.scrollY = ((MainCanvas.scrollY > TileMap.getInstance().height - 240) ? ((TileMap.getInstance().height - 240 > 0) ? (TileMap.getInstance().height - 240) : 0) : MainCanvas.scrollY);
    }

    /**
     * Runs entry work for the new state, then always clears Engine.keyStates, so a key still held
     * from the old state is not seen as a new press.
     */
    public final void changeState(final int newState) {
        switch (newState) {
            case 0: {
                this.saveDisabled = false;
                this.subState = 0;
                // Entering the loader restarts it at step 0 and picks a random tip to show.
                tipIndex = (byte)MathUtil.random(0, MainCanvas.tipTexts.length - 1);
                break;
            }
            case 2: {
                MainCanvas.redrawPending = true;
                GameMenu.getInstance().reset();
                break;
            }
            case 6: {
                // Entering script mode while GameState.mode is 1 or 3 sets the world phase to 0 first.
                switch (GameState.mode) {
                    case 1:
                    case 3: {
                        GameState.getInstance().setPhase((byte)0);
                        break;
                    }
                }
                break;
            }
        }
        Engine.keyStates = 0;
        MainCanvas.state = (byte)newState;
    }

    /**
     * Re-sorts actorOrder by depth, rebuilds visibleActors from the sorted order, and rebuilds
     * activeUnits from units. Callers run it after actors move, join or leave.
     */
    private void refreshActors() {
        int swaps = 0;
        // insertion sort of actors by depth
        for (short pos = 0; pos < MainCanvas.actorCount - 1; ++pos) {
            // The key is posY plus layer times 1024, so a layer difference outweighs any posY gap
            // smaller than 1024. For example, layer 1 at posY 10 (key 1034) sorts after layer 0 at
            // posY 500.
            if (MainCanvas.actors[this.actorOrder[pos]].posY + (MainCanvas.actors[this.actorOrder[pos]].layer << 10) > MainCanvas.actors[this.actorOrder[pos + 1]].posY + (MainCanvas.actors[this.actorOrder[pos + 1]].layer << 10)) {
                final short moving = this.actorOrder[pos + 1];
                for (int back = pos; back >= 0; --back) {
                    if (MainCanvas.actors[moving].posY + (MainCanvas.actors[moving].layer << 10) >= MainCanvas.actors[this.actorOrder[back]].posY + (MainCanvas.actors[this.actorOrder[back]].layer << 10)) {
                        // The same backward insertion as the sprite sort, using arraycopy to shift
                        // the run between the found slot and pos right by one.
                        System.arraycopy(this.actorOrder, back + 1, this.actorOrder, back + 2, pos - back);
                        this.actorOrder[back + 1] = moving;
                        break;
                    }
                    if (back == 0) {
                        System.arraycopy(this.actorOrder, back, this.actorOrder, back + 1, pos - back + 1);
                        this.actorOrder[back] = moving;
                    }
                }
            }
        }
        // Visibility is checked in sorted order, so visibleActors stays sorted for drawWorld's
        // merge.
        MainCanvas.visibleCount = 0;
        for (short idx = 0; idx < MainCanvas.actorCount; ++idx) {
            if (MainCanvas.actors[this.actorOrder[idx]].isVisible()) {
                this.visibleActors[MainCanvas.visibleCount] = this.actorOrder[idx];
                ++MainCanvas.visibleCount;
            }
        }
        MainCanvas.activeUnitCount = 0;
        for (short idx = 0; idx < MainCanvas.unitCount; ++idx) {
            if (MainCanvas.units[idx].isVisible()) {
                MainCanvas.activeUnits[MainCanvas.activeUnitCount] = idx;
                ++MainCanvas.activeUnitCount;
            }
        }
    }

    /**
     * Type -1 stops any effect and frees the array. Types 0, 1 and 2 allocate 80 particles with
     * fresh rows, so every one spawns on the first frame, except type 2, which is pre-spread. Any
     * other type keeps the previous array.
     */
    public final void startParticles(final byte particleType, final int effectTimer) {
        if (particleType == -1) {
            this.effectTimer = 0;
            this.particles = null;
            return;
        }
        this.effectTimer = effectTimer;
        this.particleType = particleType;
        switch (particleType) {
            case 0: {
                // Type 0 needs four columns and restarts the wind at 6.
                this.particles = new short[80][4];
                this.windSpeed = 6;
                return;
            }
            case 1: {
                this.particles = new short[80][5];
                return;
            }
            // Type 2 pre-places all particles along the top and right edges and scatters them by
            // up to 30 pixels, so the first frame does not begin empty.
            case 2: {
                this.particles = new short[80][5];
                this.windSpeed = 6;
                for (int i = 0; i < this.particles.length; ++i) {
                    this.particles[i][0] = (short)MathUtil.random(300, 500);
                    this.particles[i][1] = (short)MathUtil.random(1, 5);
                    this.particles[i][2] = (short)MathUtil.random(0, 560);
                    this.particles[i][3] = ((this.particles[i][2] < 320) ? 0 : ((short)(this.particles[i][2] - 320)));
                    this.particles[i][2] = ((this.particles[i][2] > 320) ? 320 : this.particles[i][2]);
                    this.particles[i][3] += MathUtil.random(-30, 30);
                    this.particles[i][2] += MathUtil.random(-30, 30);
                    this.particles[i][4] = this.particles[i][1];
                }
                break;
            }
        }
    }

    /**
     * Takes the first row whose life is 0. When every row is busy, the table grows by five and the
     * entry goes into the first new row. Type 1 replaces the duration with three frames per digit
     * of value plus 12, so a value of 250 lasts 21 frames.
     */
    public final void addFloatingText(final int duration, final int type, final int value, final int x, final int y, final int dx, final int dy) {
        this.floatingTextActive = true;
        int idx = 0;
        while (idx < this.floatingTexts.length) {
            if (this.floatingTexts[idx][0] > 0) {
                // Growth happens only on reaching the last row while it is busy; earlier busy rows
                // just move the scan on.
                if (idx == this.floatingTexts.length - 1) {
                    final int[][] grown = new int[this.floatingTexts.length + 5][8];
                    for (int i = 0; i < this.floatingTexts.length; ++i) {
                        grown[i] = this.floatingTexts[i];
                    }
                    this.floatingTexts = grown;
                    ++idx;
                    final int[] entry = this.floatingTexts[idx];
                    this.floatingTexts[idx][7] = duration;
                    entry[0] = duration;
                    this.floatingTexts[idx][1] = type;
                    this.floatingTexts[idx][2] = value;
                    this.floatingTexts[idx][3] = x;
                    this.floatingTexts[idx][4] = y;
                    this.floatingTexts[idx][5] = dx;
                    this.floatingTexts[idx][6] = dy;
                    if (type == 1) {
                        int digits = 0;
                        int rest = this.floatingTexts[idx][2];
                        // The do-while counts at least one digit, so a value of 0 still lasts 15
                        // frames.
                        do {
                            ++digits;
                        } while ((rest /= 10) > 0);
                        this.floatingTexts[idx][7] = this.floatingTexts[idx][0] = digits * 3 + 12;
                        return;
                    }
                    return;
                }
                else {
                    ++idx;
                }
            }
            else {
                final int[] entry = this.floatingTexts[idx];
                this.floatingTexts[idx][7] = duration;
                entry[0] = duration;
                this.floatingTexts[idx][1] = type;
                this.floatingTexts[idx][2] = value;
                this.floatingTexts[idx][3] = x;
                this.floatingTexts[idx][4] = y;
                this.floatingTexts[idx][5] = dx;
                this.floatingTexts[idx][6] = dy;
                if (type == 1) {
                    int digits = 0;
                    int rest = this.floatingTexts[idx][2];
                    do {
                        ++digits;
                    } while ((rest /= 10) > 0);
                    this.floatingTexts[idx][7] = this.floatingTexts[idx][0] = digits * 3 + 12;
                    return;
                }
                return;
            }
        }
    }

    /**
     * Only stores the values and flags the bar; drawHpBar paints it once per call. Also sets
     * saveDisabled.
     */
    public final void setHp(final int hpCurrent, final int hpMax) {
        this.hpCurrent = hpCurrent;
        this.hpMax = hpMax;
        this.hpBarChanged = true;
        if (!this.saveDisabled) {
            this.saveDisabled = true;
        }
    }

    /**
     * Makes the XP bar visible from now on; nothing shown here hides it again.
     */
    public final void setXp(final int xpCurrent, final int xpMax) {
        this.xpCurrent = xpCurrent;
        this.xpMax = xpMax;
        MainCanvas.xpBarVisible = true;
    }

    /**
     * Resets the clip to the full screen first, then fills xpCurrent*286/xpMax pixels. For
     * example, 30 of 120 gives 71.
     */
    private void drawXpBar(final Graphics graphics) {
        if (!MainCanvas.xpBarVisible) {
            return;
        }
        graphics.setClip(0, 0, 320, 240);
        graphics.setColor(0);
        graphics.fillRect(17, 194, 286, 6);
        graphics.setColor(65280);
        graphics.fillRect(17, 195, this.xpCurrent * 286 / this.xpMax, 4);
    }

    /**
     * The bar shows HP in two halves over the same 286 pixels. At or below half, the lower half
     * fills 2*hp*286/max pixels; above half, the base is full and the upper half is overlaid. With
     * max 100, hp 25 fills 143 base pixels, and hp 75 adds (150-100)*286/100 = 143 overlay pixels.
     */
    private void drawHpBar(final Graphics graphics) {
        if (!this.hpBarChanged) {
            return;
        }
        this.hpBarChanged = false;
        graphics.setColor(0);
        graphics.drawRect(16, 192, 287, 4);
        graphics.setColor(4473924);
        graphics.fillRect(17, 193, 286, 3);
        if (this.hpCurrent > this.hpMax / 2) {
            graphics.setColor(15874591);
            graphics.fillRect(17, 193, 286, 1);
            graphics.setColor(10299161);
            graphics.fillRect(17, 194, 286, 2);
        }
        else {
            graphics.setColor(15874591);
            graphics.fillRect(17, 193, (this.hpCurrent * 286 << 1) / this.hpMax, 1);
            graphics.setColor(10299161);
            graphics.fillRect(17, 194, (this.hpCurrent * 286 << 1) / this.hpMax, 2);
        }
        if (this.hpCurrent > this.hpMax / 2) {
            graphics.setColor(65280);
            graphics.fillRect(17, 193, ((this.hpCurrent << 1) - this.hpMax) * 286 / this.hpMax, 3);
        }
    }

    public final void addCombo() {
        ++this.comboCount;
        this.comboTimer = 38;
    }

    /**
     * Skipped when flags[1] is 1. The full frames are drawn clipped to the current values,
     * starting at x 40. For example, energy 30 of 60 shows 50 of 100 pixels, and the stamina bar
     * scales to 115 pixels.
     */
    private static void drawStatusBars(final Graphics graphics) {
        if (Config.flags[1] == 1) {
            return;
        }
        Config.hudSheet.drawFrame(graphics, 0, 0, 40);
        Config.hudSheet.drawFrame(graphics, 2, 38, 20);
        Config.hudSheet.drawFrame(graphics, 4, 38, 35);
        Config.hudSheet.drawFrame(graphics, 5, 5, 35);
        GameMenu.uiSheet.drawFrame(graphics, 52, 285, 25);
        Renderer.setClipping(true);
        Renderer.clip(40, 0, 100 * GameState.player.hp / GameState.player.getStat((byte)3), 240);
        Config.hudSheet.drawFrame(graphics, 1, 38, 20);
        Renderer.clip(40, 0, 115 * GameState.energy / GameState.maxEnergy, 240);
        Config.hudSheet.drawFrame(graphics, 3, 38, 35);
        Renderer.setClipping(false);
    }

    /**
     * The panel slides down 6 pixels per frame, as far as 270, while the player is lower than 210
     * on screen, so the player is not covered; otherwise it slides back to 240.
     */
    private void drawPanel(final Graphics graphics) {
        if (GameState.player.posY - MainCanvas.scrollY > 210) {
            this.panelY += 6;
            this.panelY = ((this.panelY > 270) ? 270 : this.panelY);
        }
        else {
            this.panelY -= 6;
            this.panelY = ((this.panelY < 240) ? 240 : this.panelY);
        }
        Config.panelSheet.drawFrame(graphics, 0, 100, this.panelY);
        Renderer.drawNumber(graphics, 1, 118, this.panelY - 32, 4, 0);
        Renderer.drawNumber(graphics, 3, 150, this.panelY - 32, 4, 0);
        Renderer.drawNumber(graphics, 7, 182, this.panelY - 32, 4, 0);
        Renderer.drawNumber(graphics, 9, 214, this.panelY - 32, 4, 0);
    }

    /**
     * Prices the chest as the sum of stat [2] times 20 times count for each content row. For
     * example, one row with stat 15 and count 2 costs 600. It then opens a two-option dialog and
     * enters state 3, where update handles the answer.
     */
    public final void startPurchase(final ShopItem purchaseItem) {
        this.pendingPurchase = true;
        this.purchaseItem = purchaseItem;
        this.purchaseCost = 0;
        for (int idx = 0; idx < Config.chestContents[purchaseItem.type].length; ++idx) {
            this.purchaseCost += LevelData.items[Config.chestContents[purchaseItem.type][idx][0]][Config.chestContents[purchaseItem.type][idx][1]][2] * 20 * Config.chestContents[purchaseItem.type][idx][2];
        }
        this.setDialog("\u662f\u5426\u82b1\u8d39" + this.purchaseCost + "\u91d1\u94b1\u5f00\u542f\u795e\u79d8\u5b9d\u7bb1\uff0c\u83b7\u53d6\u5f3a\u529b\u9690\u85cf\u88c5\u5907", new String[] { "\u662f", "\u5426" });
        this.changeState(3);
    }

    /**
     * Returns -1 until the confirm key is pressed, then closes the chooser and returns the slot
     * 0..4. Keys 1 and 2 step the slot up and down with clamping. Key 4 moves from the top row to
     * the centre and from the centre to slot 3; key 8 moves from the bottom row to the centre and
     * from the centre to slot 0.
     */
    public final int selectChoice() {
        if (Engine.isKeyPressed(1)) {
            this.choiceIndex = ++this.choiceIndex > 4 ? 4 : this.choiceIndex;
        }
        else if (Engine.isKeyPressed(2)) {
            this.choiceIndex = --this.choiceIndex < 0 ? 0 : this.choiceIndex;
        }
        else if (Engine.isKeyPressed(4)) {
            if (this.choiceIndex <= 1) {
                this.choiceIndex = 2;
            }
            else if (this.choiceIndex == 2) {
                this.choiceIndex = 3;
            }
        }
        else if (Engine.isKeyPressed(8)) {
            if (this.choiceIndex >= 3) {
                this.choiceIndex = 2;
            }
            else if (this.choiceIndex == 2) {
                this.choiceIndex = 0;
            }
        }
        else if (Engine.isKeyPressed(4112)) {
            this.choiceActive = false;
            return this.choiceIndex;
        }
        return -1;
    }

    public final void openChoice() {
        this.choiceIndex = 0;
        this.choiceActive = true;
    }

    /**
     * Returns -1 until the confirm key, then closes the dialog and returns the selected option.
     * The two direction keys step the index, clamped to 0..choices.length-1.
     */
    public final int navigateDialog() {
        if (Engine.isKeyPressed(8)) {
            this.choiceIndex = --this.choiceIndex <= 0 ? 0 : this.choiceIndex;
        }
        else if (Engine.isKeyPressed(4)) {
            this.choiceIndex = ++this.choiceIndex >= this.choices.length ? ((byte)(this.choices.length - 1)) : this.choiceIndex;
        }
        else if (Engine.isKeyPressed(4112)) {
            this.dialogOpen = false;
            return this.choiceIndex;
        }
        return -1;
    }

    /**
     * Wraps the text greedily at 152 pixels using TextMetrics.font widths, copies the options, selects
     * option 0 and opens the dialog. dialogLines holds five lines; text that needs more throws
     * inside the try, and the catch leaves the dialog unopened.
     */
    public final void setDialog(final String text, final String[] options) {
        try {
            final char[] charArray = text.toCharArray();
            int stringWidth = 0;
            int lineStart = 0;
            this.lineCount = 0;
            // wrap the text into lines of at most 152 pixels
            for (int idx = 0; idx < charArray.length; ++idx) {
                // The character that overflows is not placed on the current line; it starts the
                // next line, and its width seeds the running total.
                if ((stringWidth += TextMetrics.font.charWidth(charArray[idx])) > 152) {
                    this.dialogLines[this.lineCount] = new char[idx - lineStart];
                    for (int idx2 = 0; idx2 < this.dialogLines[this.lineCount].length; ++idx2) {
                        this.dialogLines[this.lineCount][idx2] = charArray[lineStart + idx2];
                    }
                    stringWidth = TextMetrics.font.charWidth(charArray[idx]);
                    lineStart = idx;
                    ++this.lineCount;
                }
                if (idx == charArray.length - 1) {
                    this.dialogLines[this.lineCount] = new char[idx - lineStart + 1];
                    for (int idx3 = 0; idx3 < this.dialogLines[this.lineCount].length; ++idx3) {
                        this.dialogLines[this.lineCount][idx3] = charArray[lineStart + idx3];
                    }
                    ++this.lineCount;
                }
            }
            this.choices = new String[options.length];
            for (int idx4 = 0; idx4 < options.length; ++idx4) {
                this.choices[idx4] = options[idx4];
            }
            this.choiceIndex = 0;
            this.dialogOpen = true;
        }
        catch (Exception ex) {}
    }

    /**
     * Lays out the box, the text and one row per option. Option rows sit 32 pixels apart, counted
     * up from the bottom by the number of options. With two options, the text panel is 52+64 = 116
     * pixels high and the highlight frames sit at y 157 and 189.
     */
    private void drawDialog(final Graphics graphics) {
        GameMenu.getInstance().drawStyledBox(graphics, 7, 72, 18, 176, 204);
        graphics.setColor(2237484);
        graphics.fillRect(80, 30, 160, 52 - (this.choices.length - 4 << 5));
        graphics.setColor(8395583);
        graphics.drawRect(80, 30, 160, 52 - (this.choices.length - 4 << 5));
        graphics.setColor(16777215);
        for (byte line = 0; line < this.lineCount; ++line) {
            graphics.drawChars(this.dialogLines[line], 0, this.dialogLines[line].length, 160, 32 + line * (TextMetrics.lineHeight + 2), 17);
        }
        for (byte opt = 0; opt < this.choices.length; ++opt) {
            if (opt == this.choiceIndex) {
                GameMenu.getInstance().drawCursor(graphics, 2, 74, 18, 123, 221 - (this.choices.length << 5) + (opt << 5));
            }
            graphics.setColor(16777215);
            graphics.drawString(this.choices[opt], 160, 231 - (this.choices.length << 5) - TextMetrics.baselineShift + (opt << 5), 17);
        }
    }

    /**
     * Appends to the ring unless 39 notices already wait; the tail wraps to 0 after slot 39. The
     * entry array is stored as given.
     */
    public final void enqueueNotice(final short[] entry) {
        if (this.queueTail > this.queueHead) {
            this.queueSize = this.queueTail - this.queueHead;
        }
        else {
            this.queueSize = this.queueTail + this.queue.length - this.queueHead;
        }
        // An empty ring computes as 40 here and is not refused.
        if (this.queueSize == this.queue.length - 1) {
            return;
        }
        this.queue[this.queueTail] = entry;
        this.queueTail = (++this.queueTail >= this.queue.length) ? 0 : this.queueTail;
    }

    /**
     * Ignores an actor that is already present. Otherwise appends it, growing actors,
     * actorOrder and visibleActors by five when needed, and gives it the next order index. Units are also appended
     * to units and activeUnits, and their slot is set. The new actor is not sorted until the next
     * refreshActors.
     */
    public final void addActor(final Drawable actor) {
        for (short idx = 0; idx < MainCanvas.actorCount; ++idx) {
            if (actor == MainCanvas.actors[idx]) {
                return;
            }
        }
        if (++MainCanvas.actorCount > MainCanvas.actors.length) {
            final Drawable[] grownActors = new Drawable[MainCanvas.actors.length + 5];
            System.arraycopy(MainCanvas.actors, 0, grownActors, 0, MainCanvas.actors.length);
            MainCanvas.actors = grownActors;
            final short[] grownOrder = new short[this.actorOrder.length + 5];
            System.arraycopy(this.actorOrder, 0, grownOrder, 0, this.actorOrder.length);
            this.actorOrder = grownOrder;
            this.visibleActors = new short[this.actorOrder.length];
        }
        MainCanvas.actors[MainCanvas.actorCount - 1] = actor;
        this.actorOrder[MainCanvas.actorCount - 1] = (short)(MainCanvas.actorCount - 1);
        if (actor.isUnit) {
            ++MainCanvas.unitCount;
            if (MainCanvas.unitCount > MainCanvas.units.length) {
                final AnimatedSprite[] grownUnits = new AnimatedSprite[MainCanvas.units.length + 5];
                System.arraycopy(MainCanvas.units, 0, grownUnits, 0, MainCanvas.units.length);
                MainCanvas.units = grownUnits;
            }
            MainCanvas.units[MainCanvas.unitCount - 1] = (AnimatedSprite)actor;
            MainCanvas.units[MainCanvas.unitCount - 1].slot = MainCanvas.unitCount - 1;
            MainCanvas.activeUnits[MainCanvas.unitCount - 1] = (short)(MainCanvas.unitCount - 1);
        }
    }

    /**
     * Removes the actor from units first, then from actors, calling destroy once. The removal
     * shifts later actors down, so every stored index would be off by one; the order is reset to
     * identity and re-sorted, which also rebuilds the visible lists. An actor that is not listed
     * is left untouched and not destroyed.
     */
    public final void removeActor(final Drawable actor) {
        if (actor.isUnit) {
            for (short idx = 0; idx < MainCanvas.unitCount; ++idx) {
                if (MainCanvas.units[idx] == actor) {
                    System.arraycopy(MainCanvas.units, idx + 1, MainCanvas.units, idx, MainCanvas.unitCount - idx - 1);
                    --MainCanvas.unitCount;
                    MainCanvas.units[MainCanvas.unitCount] = null;
                    for (int moved = idx; moved < MainCanvas.unitCount; ++moved) {
                        MainCanvas.units[moved].slot = moved;
                    }
                    break;
                }
            }
        }
        for (short idx = 0; idx < MainCanvas.actorCount; ++idx) {
            if (actor == MainCanvas.actors[idx]) {
                actor.destroy();
                System.arraycopy(MainCanvas.actors, idx + 1, MainCanvas.actors, idx, MainCanvas.actorCount - idx - 1);
                --MainCanvas.actorCount;
                MainCanvas.actors[MainCanvas.actorCount] = null;
                for (short idx2 = 0; idx2 < MainCanvas.actorCount; ++idx2) {
                    this.actorOrder[idx2] = idx2;
                }
                this.refreshActors();
                return;
            }
        }
    }

    /**
     * Returns the index in units of the first unit of kind 8 with energy left, or -1.
     */
    public static int findChargedUnit() {
        for (int idx = 0; idx < MainCanvas.unitCount; ++idx) {
            if (MainCanvas.units[idx].kind == 8 && MainCanvas.units[idx].hp > 0) {
                return idx;
            }
        }
        return -1;
    }

    /**
     * Returns the first index in units whose kind and variant both match, or -1.
     */
    public static int findUnit(final int kind, final int variant) {
        for (int idx = 0; idx < MainCanvas.unitCount; ++idx) {
            if (MainCanvas.units[idx].kind == kind && MainCanvas.units[idx].variant == variant) {
                return idx;
            }
        }
        return -1;
    }

    /**
     * Finds the closest targetable enemy, by distanceTo, for a unit on team 1 or 2; other teams
     * get -1. Candidates 30000 or farther are never picked. Team 2 also compares the player after
     * the loop and returns the player's slot when the player is nearer.
     */
    public static int findNearestTarget(final AnimatedSprite unit) {
        int unused = 0;
        int bestDistance = 30000;
        int best = -1;
        switch (unit.team) {
            case 1: {
                for (int idx = 0; idx < MainCanvas.unitCount; ++idx) {
                    if (AnimatedSprite.isEnemy((byte) 1, MainCanvas.units[idx].team) && MainCanvas.units[idx].isTargetable()) {
                        final int distance = unit.distanceTo(MainCanvas.units[idx]);
                        if (distance < bestDistance) {
                            bestDistance = distance;
                            best = idx;
                        }
                    }
                }
                break;
            }
            case 2: {
                for (int idx = 0; idx < MainCanvas.unitCount; ++idx) {
                    if (AnimatedSprite.isEnemy((byte) 2, MainCanvas.units[idx].team) && MainCanvas.units[idx].isTargetable()) {
                        final int distance = unit.distanceTo(MainCanvas.units[idx]);
                        if (distance < bestDistance) {
                            bestDistance = distance;
                            best = idx;
                        }
                    }
                }
                if (unit.distanceTo(GameState.player) < bestDistance) {
                    best = GameState.player.slot;
                    break;
                }
                break;
            }
        }
        return best;
    }

    static {
        MainCanvas.state = 0;
        // Three hundred unit slots; addActor grows the array by five when more are needed.
        MainCanvas.units = new AnimatedSprite[300];
        MainCanvas.activeUnits = new short[300];
        MainCanvas.showMessage = false;
        MainCanvas.showMenu = false;
        MainCanvas.showTeleport = false;
        MainCanvas.showProgress = false;
        MainCanvas.showShop = false;
        MainCanvas.hasPrompt = false;
        MainCanvas.showSpecial = false;
        MainCanvas.skipWorldDraw = false;
        MainCanvas.showOverlay = false;
        MainCanvas.debugMode = false;
        MainCanvas.showHud = false;
        MainCanvas.tutorialMode = false;
        MainCanvas.paused = false;
        MainCanvas.showCredits = false;
        MainCanvas.showOptions = false;
        MainCanvas.showFade = false;
        // Ten tips, one of which is picked at random whenever the loader starts.
        tipTexts = new char[][] { "\u5f3a\u5316\u6b66\u5668\u53ef\u4ee5\u63d0\u9ad8\u653b\u51fb\u529b\u548c\u7535\u91cf\u4e0a\u9650\u3002".toCharArray(), "\u5408\u7406\u5229\u7528\u5996\u4e4b\u773c\u53ef\u4ee5\u89e3\u5f00\u5f88\u591a\u96be\u9898\u3002".toCharArray(), "\u63d0\u5347\u5404\u9879\u5c5e\u6027\u90fd\u4f1a\u5f3a\u5316\u81ea\u8eab\u80fd\u529b\u3002".toCharArray(), "\u643a\u5e26\u5145\u8db3\u7684\u8865\u7ed9\u624d\u80fd\u66f4\u5b89\u5168\u3002".toCharArray(), "\u63d0\u5347\u6280\u80fd\u7b49\u7ea7\u53ef\u4ee5\u540c\u65f6\u63d0\u5347\u5c5e\u6027\u3002".toCharArray(), "\u5546\u5e97\u63d0\u4f9b\u4e86\u66f4\u591a\u7684\u5f3a\u5316\u9009\u62e9\u3002".toCharArray(), "\u4f7f\u7528\u7535\u6c60\u6216\u5730\u56fe\u4e0a\u7684\u5145\u7535\u5668\u8865\u5145\u7535\u91cf".toCharArray(), "\u5584\u7528\u6280\u80fd\uff0c\u4e8b\u534a\u529f\u500d\u3002".toCharArray(), "\u66f4\u5927\u7684\u7535\u6c60\u5bb9\u91cf\u662f\u6301\u7eed\u6218\u6597\u7684\u4fdd\u969c\u3002".toCharArray(), "\u7535\u91cf\u8017\u5c3d\u540e\u4f1a\u5931\u53bb\u6218\u6597\u80fd\u529b\u3002".toCharArray() };
        MainCanvas.countdown = new int[] { 0, 0 };
        MainCanvas.redrawPending = false;
        MainCanvas.xpBarVisible = false;
        // Indexed by the first element of a queue entry, so entries must use 0..11.
        spriteRows = new short[][] { { 243, 55, 152, 153, 165 }, { 4, 5, 154, 155, 156, 165 }, { 157, 158, 159, 160 }, { 66, 14 }, { 161, 77 }, { 161, 77, 162, 163 }, { 164, 89, 152, 153, 165 }, { 166, 167, 168, 152, 5, 96, 38, 4, 5 }, { 24, 14, 224, 225 }, { 157, 158, 244, 243 }, { 4, 5, 154, 114, 245 }, { 166, 254, 5, 154, 114, 245 } };
        MainCanvas.gridSlots = new short[5][4];
    }
}
