/*
 * Drives the game's in-game menus on a MIDP canvas. It covers a ring of paged screens (status, an
 * item-paid upgrade screen, bag, skills, three flag lists, skill groups, a shop, the weapon and a
 * system page), a shop overlay, a teleport picker, a story crawl, a timed progress bar and a
 * loading screen. Each frame, update() reads key presses from MainCanvas, switches on page and
 * then subState, and changes the shared selection fields and GameState. paint() redraws from the
 * same fields only while the static dirty flag is set, then clears it. The selection fields
 * (cursor, row, column, scrollOffset, itemCount, entries) are reused by every mode, so a mode's
 * opener (openPage, openShop, openTeleport, startStory, openProgress) must run before that mode's
 * update and draw methods. A money shortfall hands control to a SaveData flow, and the menu waits
 * in a step of its own until SaveData reports it is no longer running.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Singleton: the constructor is private, and getInstance builds the one instance together with its
 * sheets, images and Config setup.
 */
public final class GameMenu {
    /**
     * Set once by getInstance and returned by every later call.
     */
    private static GameMenu instance;
    /**
     * Current page of the menu, 0 to 10; update() and paint() both switch on it. openPage stores
     * it through a byte cast.
     */
    public int page;
    /**
     * Step within the current page or overlay, reset to 0 by openPage. Its meaning is per page: on
     * the bag page, 0 is the tab bar, 1 the grid, 2 the option popup, 4 the sell count and 5 the
     * wait for the SaveData flow.
     */
    private int subState;
    /**
     * Step of the shop embedded in system page step 1, with the same step numbers page 8 keeps in
     * subState. Neither openPage nor resetState clears it, so it keeps its last value between
     * visits.
     */
    private int innerState;
    private int counter = 0;
    /**
     * Table read from the resource /s/h.hy by loadResourceTable. It is static, so the read happens
     * once per run unless it failed.
     */
    private static short[][] resourceTable;
    /**
     * Page last requested by a neighbour key. Page 7's back key reopens it, which puts that page
     * back in its opening state.
     */
    public int targetPage;
    /**
     * Selected line in single-column lists (0 to 3 on screen), the tab in the shop overlay (0 for
     * stock, 1 for the bag) and the selected entry in the system and teleport lists. paint also
     * uses it to choose the price divisor.
     */
    private int cursor;
    /**
     * Row and column of the selected grid cell, relative to scrollOffset. The bag or stock index
     * is (row + scrollOffset) * 6 + column; for example, row 1, scrollOffset 2 and column 4 give
     * index 22.
     */
    private int row;
    /**
     * Grid column, 0 to 5, wrapping at both ends and pulled back onto the last item of a short
     * row.
     */
    private int column;
    /**
     * In grid screens, an index into optionMenus that chooses the popup's choices. The skills and
     * weapon pages reuse it as a 0/1 choice between two buttons.
     */
    private int menuType;
    /**
     * Highlighted line of optionMenus[menuType]. It wraps at both ends and is set back to 0
     * whenever a popup closes.
     */
    private int optionIndex;
    /**
     * Quantity in the count panel: 1 to 100 when buying, and 1 to the stack size when selling.
     */
    private int count;
    /**
     * Total shown in the count panel. Selling gives count times entry 2 of the item's LevelData
     * row. Buying gives count times that entry times 15 / 10, with the integer division rounding
     * the total once.
     */
    private int price;
    /**
     * Outcome of the last confirm, read when its message prompt is dismissed. A value of 1 follows
     * a money shortfall and starts the SaveData.moneyPack flow; 2 follows a purchase and returns
     * to the grid.
     */
    private int pendingAction;
    /**
     * Shortcut slot 0 to 3 chosen in the shop overlay's binding step; it wraps at both ends.
     */
    private int shortcutSlot;
    /**
     * Selected skill group on page 7, 0 or 1, following the top or bottom row of its 2x2 cursor.
     * It is static, so openPage does not reset it.
     */
    private static int skillGroup = 0;
    /**
     * Type and id of the item under the grid cursor, refreshed by paint. openTeleport and
     * updateTeleport reuse this pair as the map's x and y scroll.
     */
    private int itemType;
    private int itemId;
    /**
     * Reused by each mode. It holds flag indices for the three lists, skill ids for page 3 or
     * teleport indices for the picker. It can also hold a bag row (type, id, amount) taken from
     * GameState.bag by reference, so its amount tracks the bag.
     */
    private short[] entries;
    /**
     * Glyph index sequences passed to Renderer.drawText and drawGlyph, grouped by the screen that
     * uses them. texts[8] supplies the option popup and count panel labels, texts[1] the status
     * and weapon labels, and texts[4] the skill group confirm panel.
     */
    public static final short[][][] texts = {
            {{99, 100}, {113, 55, 64, 65}, {101, 102}, {110, 111, 99, 100, 112}, {110}, {111},
                    {110, 111, 103, 67, 25, 26, 112}, {112, 112, 112}, {226, 23}, {4, 5}, {227, 212}, {8, 9},
                    {228, 229}, {232, 61}, {186, 233}, {234, 235, 236}, {217, 229, 61, 19, 20}, {19, 20}},
            {{39, 36}, {96, 38}, {54, 55}, {57, 58}, {59, 60}, {179, 18}, {46, 47}, {214, 54}, {179, 180},
                    {179, 181}, {182, 179, 181}, {179, 6}, {179, 183}, {179, 184}, {179, 185}, {187, 178}, {188, 178},
                    {189, 178}, {190, 178}, {191, 178}, {192, 178}, {193, 178}, {194, 178}, {195, 178}, {186, 164, 181},
                    {187, 89}, {188, 89}, {189, 89}, {190, 89}, {191, 89}, {192, 89}, {193, 89}, {194, 89}, {195, 89},
                    {219, 40, 39, 36, 220, 221}, {110, 111, 222, 223, 112}, {218}, {14}, {54}, {59}, {57},
                    {230, 231, 178, 232}, {243}, {16}, {243, 55, 130, 251}, {246}, {247, 66, 248}, {249}, {247, 66},
                    {24, 14}},
            {{43, 17}, {44, 45}, {46, 47}, {48, 49}, {50, 51}, {52, 47}, {53, 17}, {15, 16}, {54, 55}, {56, 54},
                    {57, 58}, {59, 60}, {63, 62}, {61, 62}, {52, 62}, {53, 62}, {15, 16}},
            {{64, 65}, {66, 14}, {67, 68}, {41, 55}, {69, 70}, {64, 65, 71, 58, 30}, {42, 38, 24, 14}, {72, 73},
                    {74, 75}, {76, 77, 24, 14}, {66, 14, 37, 38}, {78, 43}, {79}, {80, 81}, {39, 36}, {2, 3}, {66, 14}},
            {{4, 5}, {238, 239, 240}, {110, 111, 252, 166, 253, 4, 5}, {110}, {111}, {253, 69, 248, 238, 240, 27},
                    {220, 221, 250, 37}, {249}, {255, 28}, {258, 259}, {234, 28}, {256, 257, 240}, {260, 261, 239, 240},
                    {262, 238}},
            {{8, 9}, {118, 233}, {234, 235}},
            {{236, 237, 13}, {227, 212}},
            {{99, 100}, {241, 242, 99, 100}, {113, 55}, {101, 102}, {103, 67}, {114, 115, 25, 26}, {12, 13}, {99, 100},
                    {113, 55}, {101, 102}, {103, 67}, {12, 13}, {99, 100}, {101, 102}, {103, 67}},
            {{64, 65}, {66, 14}, {67, 68}, {41, 55}, {69, 70}, {64, 65, 71, 58, 30}, {42, 38, 24, 14}, {72, 73},
                    {74, 75}, {76, 77, 24, 14}, {66, 14, 37, 38}, {78, 43}, {79}, {80, 81}, {39, 36}, {2, 3}, {96, 38},
                    {232, 61}},
            {{114, 115, 25, 26}, {116, 117, 99, 100}, {118, 25, 26}, {116, 117, 99, 100, 112}, {119, 120}},
            {{97, 98, 10, 11}, {99, 100}, {64, 65}, {101, 102}, {103, 67}, {104, 105, 12, 13}, {106, 107, 108, 109},
                    {101, 102}, {110, 111, 99, 100, 112}, {110}, {111}, {113, 55, 64, 65}, {110, 111, 103, 67, 25, 26, 112}},
            {{198}, {208}, {199}, {200}, {201}, {202}, {203}, {204}, {205}, {206}, {207}},
            {{197, 89, 196, 164}, {187, 89, 196, 164}, {188, 89, 196, 164}, {189, 89, 196, 164},
                    {190, 89, 196, 164}, {191, 89, 196, 164}, {192, 89, 196, 164}, {193, 89, 196, 164}, {194, 89, 196, 164},
                    {195, 89, 196, 164}},
            {{119, 120}},
            {{82, 83}, {84, 85}, {86, 87}, {88, 89}, {90, 136}},
            {{39, 36}, {92, 93}, {94, 95}, {2, 3}, {96, 38}, {71, 58, 30}, {67, 68}},
            {{39, 36, 40, 41}, {39, 36, 37, 38}, {80, 81, 41, 55}, {92, 93, 37, 38}},
            {{97, 98, 10, 11}, {99, 100}, {64, 65}, {101, 102}, {103, 67}, {104, 105, 12, 13}, {106, 107, 108, 109},
                    {101, 102}, {110, 111, 99, 100, 112}, {110}, {111}, {113, 55, 64, 65}, {110, 111, 103, 67, 25, 26, 112}},
            {{114, 115, 25, 26}, {116, 117, 99, 100}, {118, 25, 26}, {116, 117, 99, 100, 112}, {119, 120}},
            {new short[0], {121, 122, 123, 124}, {125, 126, 127}, {128, 129, 130, 131}, {134, 134, 137, 109}}};
    public static AnimationSet menuSheet;
    /**
     * Loaded nowhere in this class; kept alongside the other sheets.
     */
    public static AnimationSet iconSheet;
    /**
     * Loaded in getInstance from /u/shouji.
     */
    public static AnimationSet phoneSheet;
    /**
     * Source of the frames for page backgrounds, headers, buttons, bars and weapon pictures;
     * loaded in getInstance.
     */
    public static AnimationSet uiSheet;
    /**
     * Frames for drawShopChoice: four cell icons at 0 to 3, plain labels at 4 to 7 and highlighted
     * labels at 8 to 11.
     */
    private static AnimationSet shopIconSheet;
    /**
     * Item icons: each item draws frame LevelData.items[type][id][0] of this sheet.
     */
    public static AnimationSet shopAnimation;
    /**
     * The speaker's portrait beside a dialog of type -1; the script sets it, the dialog's end clears it.
     */
    public static AnimationSet statusSheet;
    /**
     * Redraw flag shared by all screens. paint() draws only while it is set and clears it
     * afterwards. update() sets it on any key state, and several pages set it on every update so
     * they keep animating.
     */
    public static boolean dirty = true;
    /**
     * Length of the current list. For the bag it is the index of the last non-empty slot plus one,
     * so empty slots before that index are counted; an empty bag gives 0.
     */
    private int itemCount = 0;
    /**
     * First visible grid row or list entry. drawStory overwrites it with the first line of the
     * current five-line page.
     */
    private int scrollOffset = 0;
    /**
     * Static image loaded by getInstance only while still null.
     */
    public static Image bfImage;
    /**
     * Start points for the return-to-town warp on page 1, one pair per map region. The region is
     * chosen from Config.stageId.
     */
    private int[][] townPositions = {{292, 289}, {190, 220}, {192, 129}, {162, 72}, {81, 201}, {226, 108}, {261, 176},
            {109, 87}, {123, 188}};
    /**
     * Choice lists for the option popup. Each value is both a texts[8] index for its label and the
     * action run on confirm: 0 binds to a shortcut, 2 sells, 7 buys, 11 closes and 16 uses. The
     * bag page uses row 4, page 8 and the system shop use row 1, and updateShop picks rows 1 to 4
     * from the tab and the item.
     */
    private static final byte[][] optionMenus = {{16, 11}, {7, 11}, {0, 16, 2, 11}, {2, 11}, {16, 2, 11}, {17, 11}};
    /**
     * Marker state for drawMarkerBar. The position is kept within 100 to 220, the speed is
     * re-rolled every 5 ticks, and the direction flips at either edge or every 20 ticks.
     */
    private int markerX = 95;
    private int markerSpeed = 4;
    private int markerTick;
    private boolean markerForward = true;
    /**
     * Help text that drawHelp shows five lines at a time. The help step keeps its first line
     * between 0 and helpLines.length - 5, which is 18 for these 23 lines.
     */
    public final String[] helpLines = {"<操作", "说明>", "", "方向键",
            "上下左右", "数字键", "2,8,4,6", "控制方向", "",
            "中心键", "数字键5", "攻击/对话", "", "快捷栏：",
            "数字键", "1,3,7,9", "使用技能", "0键妖眼", "",
            "左软键", "确定/菜单", "右软键", "返回/系统"};
    public static int soundOption = 1;
    public static int musicOption = 1;
    public static int vibrateOption = 1;
    public static int hintOption = 1;
    /**
     * Blink phase shared by drawCursor styles 0 and 1. It counts 0 to 6, one step per draw, and
     * the rounded-corner border shows when it is a multiple of 6.
     */
    private int blinkTick = 0;
    /**
     * Arrow pulse phase, 0 to 5, advanced once per painted grid frame. At 0 and 5 (the multiples
     * of 5) the count arrows shift.
     */
    private int arrowTick = 0;
    /**
     * Width of the centre zone in drawMarkerBar, which sets it to 50 on each call.
     */
    private int barWidth = 20;
    /**
     * Weapon stat by level, indexed by GameState.equipment[0][3], levels 0 to 7.
     */
    private static int[] weaponStats = {500, 700, 1100, 1700, 2500, 3500, 4700, 6100};
    /**
     * Attack added by each weapon level to the base attack LevelData.items[1][0][7]; for example,
     * level 3 adds 500.
     */
    private static int[] weaponAttackBonus = {0, 90, 250, 500, 860, 1290, 1790, 2390};
    /**
     * Attack gained by the upgrade from each level, 0 to 6, shown on the upgrade offer. Each value
     * is the step between neighbouring weaponAttackBonus entries: 90 = 90 - 0, 160 = 250 - 90, and
     * so on.
     */
    private static int[] nextAttackBonus = {90, 160, 250, 360, 430, 500, 600};
    /**
     * Stat gained by the upgrade from each level, 0 to 6. Each value is the step between
     * neighbouring weaponStats entries: 200 = 700 - 500, 400 = 1100 - 700, and so on.
     */
    private static int[] nextWeaponStats = {200, 400, 600, 800, 1000, 1200, 1400};
    /**
     * Player level needed to upgrade from each weapon level, 0 to 6. updateWeapon's eligibility
     * test works out to these same thresholds.
     */
    private static int[] weaponRequiredLevels = {10, 25, 35, 45, 55, 65, 75};
    /**
     * Stat ids passed to player.getStat. Entries 0 and 1 are the two values on the status page.
     * Entry 4 (id 3) is the HP maximum used by the HP bar, the same id the HP-full checks pass.
     */
    private int[] statIndices;
    public boolean visible;
    /**
     * Counts drawShopChoice calls.
     */
    private int frameCounter;
    /**
     * One-shot flag. When it is set, drawHeader skips the left soft key frame and clears the flag;
     * showLeftKey, called by drawPanel on request, also clears it.
     */
    private boolean hideLeftKey;
    /**
     * Colour rows for drawStyledBox, one per style. For styles 15, 16, 17, 19 and 26 the first
     * entry is not a colour but the style drawn inside the box; for example, style 15 nests style
     * 20, which drawStyledBox draws as a plain panel.
     */
    private static final int[][] palettes = {
            {6629906, 9000244, 12424296, 14794634, 15914139},
            {2165765, 2889999, 4008735, 4732969, 5127726},
            {987146, 1318687, 1783613, 2115154, 2313820},
            {6316906, 9339775, 11246738, 13024168},
            {1, 0, 7034414, 0},
            {2, 0, 7034414, 0},
            {0, 11510399, 7034414, 0, 2889999, 4008735, 4732969, 5127726},
            {14, 16777215, 15914139, 0},
            {8939581, 13742458, 16777215},
            {3823706, 6651771, 14931887},
            {6621456, 15642240, 14507264, 11278080, 6621456},
            {6621456, 16706433, 16635651, 14507264, 6621456},
            {80480, 8437998, 32989, 89249, 80480},
            {3, 0, 7034414, 0},
            {5579535, 7683613, 9129767, 9129767, 9852972},
            {20, 0, 7034414, 0},
            {20, 0, 7034414, 0},
            {20, 0, 8158332, 0},
            {269110, 402499, 602712, 736101, 802924},
            {24, 0, 0, 0},
            {13277014, 11224610, 8468579, 4926052, 13277014},
            {7680013, 9914628, 12083200, 13859584, 15111170},
            {21, 0, 8158332, 0},
            {18, 0, 8158332, 0},
            {0, 0, 0, 0, 0},
            {24, 0, 8158332, 0},
            {25, 0, 8158332, 0}};
    /**
     * Background image of the loading screen; loadingImage2 is revealed over it as loading
     * progresses.
     */
    private Image loadingImage1;
    private Image loadingImage2;
    /**
     * True from startStory until endStory.
     */
    public static boolean storyActive = false;
    /**
     * Lines of glyph indices loaded from /s/tt<n>.hy. It is null for an image-only story and after
     * endStory.
     */
    private short[][] storyText;
    /**
     * Progress units added per update; quadrupled while key 16 is held.
     */
    private byte storySpeed;
    /**
     * Total progress units: 5 per glyph of the text, or 60 for an image-only story.
     */
    private short storyLength;
    /**
     * Units advanced so far; the story stops advancing at storyLength - 2.
     */
    private short storyProgress;
    /**
     * Index of the line being revealed.
     */
    private byte storyLine;
    /**
     * Last glyph shown on the current line; drawStory draws glyphs 0 through this index.
     */
    private byte storyChar;
    /**
     * Optional picture drawn centred behind the story text.
     */
    private Image storyImage;
    /**
     * Shop type passed to openShop or openProgress and stored here.
     */
    private int shopType;
    /**
     * Row of Config.shopItems that the overlay shop sells from, set by openShop.
     */
    private int shopId;
    /**
     * Update counter for the progress bar, 0 to 20; one step gains a count each time it passes 20.
     */
    private int progressTick;
    /**
     * Fill count, 0 to 2, of each of the five progress steps.
     */
    private int[] progressSteps;
    /**
     * Step currently filling; 5 once all steps are full.
     */
    private int progressIndex;
    /**
     * Five rows of four values; the constructor puts -1 in the first value of each row.
     */
    private short[][] slots;

    /**
     * Puts the menu on page 0 with the selection at the start. subState, scrollOffset and the
     * lists keep their values.
     */
    public final void resetCursor() {
        page = 0;
        cursor = 0;
        row = 0;
        column = 0;
    }

    /**
     * Marks a redraw and, unless a SaveData flow is still running, switches the canvas to state 1,
     * the same state the back key on most pages switches to.
     */
    public static void returnToGame() {
        dirty = true;
        if (!SaveData.getInstance().isRunning())
            MainCanvas.getInstance().changeState(1);
    }

    /**
     * Hands all drawing to SaveData.
     */
    public static void drawTransition(Graphics graphics) {
        SaveData.getInstance().draw(graphics);
    }

    /**
     * Draws one of three panels chosen by mode, with selection as the highlighted choice. Mode 0
     * draws the two chapter slots, 1 a two-line menu from texts[9], and 2 a title with the two
     * texts[0] choices; other modes draw nothing.
     */
    public final void drawSavePanel(Graphics graphics, int mode, int selection) {
        switch (mode) {
            case 0: {
                graphics.setColor(2237484);
                graphics.fillRect(72, 16, 176, 208);
                Renderer.drawFrame(graphics, 72, 16, 176, 208, false);
                uiSheet.drawFrame(graphics, 1, 215, 215);
                uiSheet.drawFrame(graphics, 0, 100, 215);
                Renderer.drawText(graphics, texts[7][5], 1, 160, 51, 3);
                // Slot boxes stack 65 pixels apart, so slot 1's box starts at y 135 and its cursor
                // frame at y 134.
                for (byte slot = 0; slot < 2; slot++) {
                    graphics.setColor(2237484);
                    graphics.fillRect(85, 70 + slot * 65, 150, 60);
                    Renderer.drawFrame(graphics, 85, 70 + slot * 65, 150, 60, true);
                    if (slot == selection)
                        drawCursor(graphics, 0, 151, 61, 84, 69 + slot * 65);
                    graphics.setColor(selection == slot ? 16705972 : 8164493);
                    // A slot whose Config.chapterInfo[slot][0] is 0 shows the placeholder text.
                    // Otherwise entry 2 is shown as a number, and entry 1 picks the map name at
                    // odd index 2 * map + 1 of Config.mapTexts; for example, map 4 reads entry 9.
                    if (Config.chapterInfo[slot][0] == 0)
                        Renderer.drawText(graphics, texts[9][2], -1, 160, 98 + slot * 65, 2);
                    else {
                        Renderer.drawText(graphics, texts[10][1], -1, 120, 83 + slot * 65, 0);
                        Renderer.drawNumber(graphics, Config.chapterInfo[slot][2], 160, 90 + slot * 65, 4, 3);
                        Renderer.drawText(graphics, texts[1][37], 3, 170, 84 + slot * 65, 0);
                        Renderer.drawText(graphics, Config.mapTexts[(Config.chapterInfo[slot][1] << 1) + 1], 2, 140,
                                105 + slot * 65, 0);
                    }
                }
                return;
            }

            case 1:
                graphics.setColor(2237484);
                graphics.fillRect(110, 78, 100, 96);
                Renderer.drawFrame(graphics, 110, 78, 100, 96, false);
                // The two choice lines are 30 pixels apart, and the selected one uses text style
                // 3.
                for (byte i = 0; i < 2; i++)
                    Renderer.drawText(graphics, texts[9][i], selection == i ? 3 : 0, 160, 110 + i * 30, 2);
                // The cursor frame moves by selection * 30 so it stays 8 pixels above its text
                // line.
                drawCursor(graphics, 2, 60, 14, 130, 102 + selection * 30);
                return;

            case 2:
                graphics.setColor(2237484);
                graphics.fillRect(110, 78, 100, 96);
                Renderer.drawFrame(graphics, 110, 78, 100, 96, false);
                Renderer.drawText(graphics, texts[9][3], 0, 160, 99, 2);
                for (byte i = 0; i < 2; i++)
                    Renderer.drawText(graphics, texts[0][i + 4], selection == i ? 3 : 0, 160, 120 + i * 20, 2);
                // Choices here are 20 pixels apart; the cursor again sits 8 pixels above the
                // selected line.
                drawCursor(graphics, 2, 26, 14, 147, 112 + selection * 20);
                break;

            default:
                break;
        }
    }

    /**
     * Sets the per-instance defaults read later: statIndices, the story speed, the progress steps
     * and the slots table.
     */
    private GameMenu() {
        int[][][] stats = {{{43, 180, 72, 25}}, {{54, 204, 24, 28}, {90, 208, 33, 17}},
                {{36, 206, 23, 33}, {73, 205, 23, 33}, {86, 226, 28, 20}}, {{46, 231, 38, 43}, {89, 247, 32, 20}},
                {{38, 271, 74, 19}}};
        int[] slotOrder = {4, 6, 5, 7, 2, 3};
        this.statIndices = new int[]{4, 7, 6, 0, 3};
        this.visible = false;
        int[][][] panelRects = {{{15, 60, 87, 88}, {105, 60, 120, 88}, {15, 151, 209, 23}, {15, 177, 209, 116}},
                {{15, 60, 104, 106}, {123, 60, 104, 106}, {15, 172, 209, 59}, {15, 234, 209, 54}},
                {{15, 60, 209, 118}, {15, 184, 209, 106}}, {{15, 60, 209, 129}, {15, 196, 209, 93}},
                {{15, 60, 209, 141}, {15, 209, 209, 80}}, {{15, 60, 209, 149}, {15, 216, 209, 72}}};
        this.hideLeftKey = false;
        this.storySpeed = 1;
        this.storyLength = 0;
        this.storyProgress = 0;
        // One counter for each of the five steps of the timed progress bar.
        this.progressSteps = new int[5];
        this.slots = new short[5][4];
        // Each of the five slots starts with -1 in its first value.
        for (int i = 0; i < this.slots.length; i++)
            this.slots[i][0] = -1;
    }

    /**
     * Builds the instance on the first call. It stores the instance, reads the resource table,
     * loads the phone, UI and shop sheets and the shared bf image, initialises Config, resets the
     * menu state and loads the loading images. Later calls return the stored instance.
     */
    public static GameMenu getInstance() {
        if (instance == null) {
            GameMenu menu = new GameMenu();
            // The instance is stored before the loads below, so a getInstance call made during
            // them returns it instead of building a second one.
            instance = menu;
            menu.loadResourceTable();
            dirty = true;
            phoneSheet = AnimationSet.load("/u/shouji");
            uiSheet = AnimationSet.load("/u/ui73");
            if (bfImage == null)
                bfImage = MathUtil.loadImage("/u/bf");
            // shopAnimation supplies item icons and shopIconSheet the shop choice grid; both are
            // static.
            shopAnimation = AnimationSet.load("/u/shop");
            shopIconSheet = AnimationSet.load("/u/s_shop");
            // Config is created first and then initialised, before the menu state is reset.
            Config.getInstance();
            Config.init();
            menu.resetState();
            // drawLoading draws both of these images, so they are loaded together.
            if (menu.loadingImage1 == null) {
                menu.loadingImage1 = MathUtil.loadImage("/u/loading1");
                menu.loadingImage2 = MathUtil.loadImage("/u/loading2");
            }
        }
        return instance;
    }

    /**
     * Reads the table once. If reading throws, the trace is printed and resourceTable stays null,
     * so the next call tries again.
     */
    private void loadResourceTable() {
        if (resourceTable != null)
            return;

        DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/s/h.hy"));
        try {
            resourceTable = MathUtil.readTable(in);
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Per-frame input handler that dispatches on page and then on subState. Breaking out of the
     * outer label and a plain break from an inner switch both end the call, because every page
     * case returns or breaks right after its inner switch.
     */
    public final void update() {
        // Any key state marks the frame dirty so that paint redraws it.
        if (Engine.keyStates != 0)
            dirty = true;
        outer:
        switch (page) {
            case 0:
                // While a message prompt is up, only mask 12304 (8192 | 4112, the back or confirm
                // keys) dismisses it; every other key is ignored for the frame.
                if (MainCanvas.hasPrompt) {
                    if (MainCanvas.isPressed(12304)) {
                        MainCanvas.hasPrompt = false;
                        MainCanvas.requestRedraw();
                        break;
                    }
                } else {
                    // Keys 2 and 1 step to the neighbouring page. The pages form a ring 0, 2, 3,
                    // ..., 10 and back to 0, so key 2 on page 0 wraps to page 10; page 1 is not in
                    // the ring.
                    if (MainCanvas.isPressed(2)) {
                        targetPage = 10;
                        MainCanvas.requestRedraw();
                        openPage(targetPage);
                        break;
                    }
                    if (MainCanvas.isPressed(1)) {
                        targetPage = 2;
                        MainCanvas.requestRedraw();
                        openPage(targetPage);
                        break;
                    }
                    // Key 8192 leaves the menu by switching the canvas to state 1, as on most
                    // pages.
                    if (MainCanvas.isPressed(8192))
                        MainCanvas.getInstance().changeState(1);
                }
                return;

            case 1:
                // Page 1 steps: 0 acts on the choice under cursor, and 1 confirms a weapon upgrade
                // paid for with items.
                switch (subState) {
                    case 0:
                        dirty = true;
                        if (MainCanvas.hasPrompt) {
                            if (MainCanvas.isPressed(12304)) {
                                MainCanvas.hasPrompt = false;
                                break outer;
                            }
                            break;
                        }
                        // While key 4 or 8 (mask 12) is pressed, the rest of this step is skipped
                        // for the frame.
                        if (!MainCanvas.isPressed(12)) {
                            if (MainCanvas.isPressed(8192)) {
                                openPage(0);
                                break outer;
                            }
                            if (MainCanvas.isPressed(4112)) {
                                // equipment[0][3] above 6 is refused, as on the weapon page,
                                // since the weapon tables end at level 7. Option 1 requires player
                                // level 36 or more and GameState.restricted clear.
                                if (cursor == 0 && GameState.equipment[0][3] > 6) {
                                    MessageBox.getInstance().show(5, "玄重尺已达最高级别".toCharArray());
                                    break outer;
                                }
                                if (cursor == 1 && GameState.level < 36) {
                                    MessageBox.getInstance().show(5, "实力未达到斗王".toCharArray());
                                    break outer;
                                }
                                if (cursor == 1 && GameState.restricted) {
                                    MessageBox.getInstance().show(5, "此时不能使用".toCharArray());
                                    break outer;
                                }
                                // Regions by stage: 14 or lower and 37 use row 0; 15 to 26 and 48
                                // to 54 use row 1; 28 to 36 and 77 use row 2; 40 to 47 use row 3;
                                // 27 and 55 use row 4; 38, 39, 56 and 57 use row 5; 78 to 82 use
                                // row 6; 64 to 76 and 84 use row 7; 83 uses row 8. Stages outside
                                // all of these, such as 60, keep the start point already in
                                // Config.
                                if (cursor == 1) {
                                    // pick the town return point that belongs to the map region
                                    if (Config.stageId > 14 && Config.stageId != 37) {
                                        if (Config.stageId >= 15 && Config.stageId <= 26
                                                || Config.stageId >= 48 && Config.stageId <= 54) {
                                            Config.startX = townPositions[1][0];
                                            Config.startY = townPositions[1][1];
                                        } else if (Config.stageId >= 28 && Config.stageId <= 36 || Config.stageId == 77) {
                                            Config.startX = townPositions[2][0];
                                            Config.startY = townPositions[2][1];
                                        } else if (Config.stageId >= 40 && Config.stageId <= 47) {
                                            Config.startX = townPositions[3][0];
                                            Config.startY = townPositions[3][1];
                                        } else if (Config.stageId != 55 && Config.stageId != 27) {
                                            if (Config.stageId != 38 && Config.stageId != 39 && Config.stageId != 56
                                                    && Config.stageId != 57) {
                                                if (Config.stageId >= 78 && Config.stageId <= 82) {
                                                    Config.startX = townPositions[6][0];
                                                    Config.startY = townPositions[6][1];
                                                } else if (Config.stageId >= 64 && Config.stageId <= 76 || Config.stageId == 84) {
                                                    Config.startX = townPositions[7][0];
                                                    Config.startY = townPositions[7][1];
                                                } else if (Config.stageId == 83) {
                                                    Config.startX = townPositions[8][0];
                                                    Config.startY = townPositions[8][1];
                                                }
                                            } else {
                                                Config.startX = townPositions[5][0];
                                                Config.startY = townPositions[5][1];
                                            }
                                        } else {
                                            Config.startX = townPositions[4][0];
                                            Config.startY = townPositions[4][1];
                                        }
                                    } else {
                                        Config.startX = townPositions[0][0];
                                        Config.startY = townPositions[0][1];
                                    }
                                    // In every region the warp goes to stage 62; only the start
                                    // point differs. changeState(0) then hands control to the
                                    // canvas's state 0.
                                    Config.stageId = 62;
                                    MainCanvas.getInstance().changeState(0);
                                    break outer;
                                }
                                // Cursor 0 reaches this point and opens step 1, the upgrade
                                // confirm.
                                subState = cursor + 1;
                                break outer;
                            }
                        }
                        break;

                    case 1:
                        // The message from the last confirm must be dismissed before step 1 takes
                        // more keys.
                        if (MainCanvas.hasPrompt) {
                            if (MainCanvas.isPressed(12304)) {
                                MainCanvas.hasPrompt = false;
                                break outer;
                            }
                            break;
                        }
                        if (MainCanvas.isPressed(8192)) {
                            subState = 0;
                            break outer;
                        }
                        if (MainCanvas.isPressed(4112)) {
                            // Upgrading from level L consumes L + 1 of item type 4, id 0; for
                            // example, level 2 to 3 takes three. The level rises only after
                            // removeItem.
                            if (GameState.getInstance().hasItem(4, 0, GameState.equipment[0][3] + 1)) {
                                GameState.getInstance().removeItem(4, 0, GameState.equipment[0][3] + 1);
                                GameState.equipment[0][3]++;
                                MessageBox.getInstance().show(5, "强化成功".toCharArray());
                                // Stats are reloaded from the new weapon level so the player's
                                // derived values match it.
                                GameState.player.loadStats();
                                subState = 0;
                                break outer;
                            }
                            MessageBox.getInstance().show(5, "炎星石不足".toCharArray());
                            break outer;
                        }
                        break;

                    case 2:
                        if (MainCanvas.isPressed(8192))
                            subState = 0;
                        break;

                    default:
                        break;
                }
                return;

            // Bag page steps: 0 is the tab, 1 moves in the 6-wide grid, 2 is the option popup
            // (menuType 4: use, sell, close), 4 is the sell count and 5 waits for the SaveData
            // flow.
            case 2:
                dirty = true;
                switch (subState) {
                    case 0:
                        if (MainCanvas.hasPrompt) {
                            if (MainCanvas.isPressed(12304)) {
                                MainCanvas.hasPrompt = false;
                                break outer;
                            }
                            break;
                        }
                        if (MainCanvas.isPressed(8192)) {
                            MainCanvas.getInstance().changeState(1);
                            break outer;
                        }
                        if (MainCanvas.isPressed(2)) {
                            targetPage = 0;
                            MainCanvas.requestRedraw();
                            openPage(targetPage);
                            break outer;
                        }
                        if (MainCanvas.isPressed(1)) {
                            targetPage = 3;
                            MainCanvas.requestRedraw();
                            openPage(targetPage);
                            break outer;
                        }
                        // Mask 4116 is 4112 | 4, so confirm or the down key enters the grid, and
                        // only while the bag holds something.
                        if (MainCanvas.isPressed(4116) && itemCount > 0) {
                            column = 0;
                            subState = 1;
                            break outer;
                        }
                        break;

                    case 1:
                        if (MainCanvas.isPressed(8192)) {
                            subState = 0;
                            break outer;
                        }
                        // Moving down with 20 items: there are ceil(20 / 6) = 4 rows, of which 3
                        // show. From row 2 with scrollOffset 0, the view scrolls to 1 and the row
                        // stays at 2.
                        if (MainCanvas.isPressed(4)) {
                            if (row == 2 && scrollOffset < (itemCount % 6 == 0 ? itemCount / 6 : itemCount / 6 + 1) - 3)
                                scrollOffset++;
                            // The row rises by one, is held at 2 (the last visible row), and falls
                            // back when the new row would be past the last row of items.
                            row = ++row > 2 ? 2
                                    : row < (itemCount % 6 == 0 ? itemCount / 6 : itemCount / 6 + 1) ? row : row - 1;
                            // Keeps the index at or before the last item. With itemCount 20, row
                            // 2, scrollOffset 1 and column 4, index 22 is past 19, so column
                            // becomes 20 - 18 - 1 = 1.
                            if ((scrollOffset + row) * 6 + column > itemCount - 1) {
                                column = itemCount - (scrollOffset + row) * 6 - 1;
                                break outer;
                            }
                            break;
                        }
                        // Moving up from the top row with no scroll returns focus to the tab (step
                        // 0); the row and column are still clamped below.
                        if (MainCanvas.isPressed(8)) {
                            if (scrollOffset == 0 && row == 0)
                                subState = 0;
                            if (row == 0 && scrollOffset > 0)
                                scrollOffset--;
                            row = --row < 0 ? 0 : row;
                            if ((scrollOffset + row) * 6 + column > itemCount - 1) {
                                column = itemCount - (scrollOffset + row) * 6 - 1;
                                break outer;
                            }
                            break;
                        }
                        // Columns wrap 0 to 5 and are then pulled back to the last item on a short
                        // last row.
                        if (MainCanvas.isPressed(1)) {
                            column = ++column > 5 ? 0 : column;
                            if ((scrollOffset + row) * 6 + column > itemCount - 1) {
                                column = itemCount - (scrollOffset + row) * 6 - 1;
                                break outer;
                            }
                            break;
                        }
                        if (MainCanvas.isPressed(2)) {
                            column = --column < 0 ? 5 : column;
                            if ((scrollOffset + row) * 6 + column > itemCount - 1) {
                                column = itemCount - (scrollOffset + row) * 6 - 1;
                                break outer;
                            }
                            break;
                        }
                        // menuType 4 offers use, sell and close.
                        if (MainCanvas.isPressed(4112)) {
                            menuType = 4;
                            subState = 2;
                            break outer;
                        }
                        break;

                    case 2:
                        // Dismissing a message in the popup returns to the tab, not the grid.
                        if (MainCanvas.hasPrompt) {
                            if (MainCanvas.isPressed(12304)) {
                                MainCanvas.hasPrompt = false;
                                optionIndex = 0;
                                subState = 0;
                                break outer;
                            }
                            break;
                        }
                        if (MainCanvas.isPressed(8192)) {
                            optionIndex = 0;
                            subState = 1;
                            break outer;
                        }
                        if (MainCanvas.isPressed(4)) {
                            // optionIndex wraps in both directions over the current menu's
                            // choices.
                            optionIndex = ++optionIndex >= optionMenus[menuType].length ? 0 : optionIndex;
                            break outer;
                        }
                        if (MainCanvas.isPressed(8)) {
                            optionIndex = --optionIndex < 0 ? optionMenus[menuType].length - 1 : optionIndex;
                            break outer;
                        }
                        if (MainCanvas.isPressed(4112)) {
                            switch (optionMenus[menuType][optionIndex]) {
                                case 2:
                                    // Sell: entries takes the bag row by reference, count starts
                                    // at the whole stack, and price is entry 2 times count, with
                                    // no markup.
                                    entries = GameState.bag[1][(row + scrollOffset) * 6 + column];
                                    count = entries[2];
                                    price = LevelData.items[entries[0]][entries[1]][2] * count;
                                    subState = 4;
                                    break;

                                case 11:
                                    optionIndex = 0;
                                    subState = 1;
                                    break;

                                case 16: {
                                    // Use is refused by the item's effect code, entry 6 of its
                                    // LevelData row. Effect 8 is refused while HP is at its
                                    // maximum, 0 while energy is full, and 20 while the player's
                                    // statusTable[13][0] is above 0.
                                    entries = GameState.bag[1][(row + scrollOffset) * 6 + column];
                                    if (LevelData.items[entries[0]][entries[1]][6] == 8
                                            && GameState.player.hp >= GameState.player.getStat((byte) 3)) {
                                        MessageBox.getInstance().show(5, "生命值已满！".toCharArray());
                                        break;
                                    }
                                    if (LevelData.items[entries[0]][entries[1]][6] == 0
                                            && GameState.energy >= GameState.maxEnergy) {
                                        MessageBox.getInstance().show(5, "电量已满！".toCharArray());
                                        break;
                                    }
                                    if (LevelData.items[entries[0]][entries[1]][6] == 20
                                            && GameState.player.statusTable[13][0] > 0) {
                                        MessageBox.getInstance().show(5, "冷却中！".toCharArray());
                                        break;
                                    }
                                    GameState.getInstance().useItem(entries[0], entries[1]);
                                    // After use the bag is recounted. If the selected index is now
                                    // past the end, the cursor steps back one cell; for example,
                                    // with 6 items left and index 6 selected at row 1, column 0,
                                    // it moves to row 0, column 5.
                                    itemCount = 0;
                                    for (int i = GameState.bag[1].length - 1; i >= 0; i--)
                                        if (GameState.bag[1][i][2] != 0) {
                                            itemCount = i + 1;
                                            break;
                                        }
                                    if (itemCount <= 0) {
                                        optionIndex = 0;
                                        subState = 0;
                                    } else if ((row + scrollOffset) * 6 + column >= itemCount) {
                                        // Stepping back past column 0 goes to column 5 of the row
                                        // above, or scrolls the view up one row when it is
                                        // scrolled.
                                        column--;
                                        if (column < 0) {
                                            if (scrollOffset > 0)
                                                scrollOffset--;
                                            else
                                                row--;
                                            column = 5;
                                        }
                                    }
                                    MessageBox.getInstance().show(5, "物品使用成功！".toCharArray());
                                    if (cursor == 1)
                                        countInventory();
                                    break outer;
                                }

                                default:
                                    break outer;
                            }
                        }
                        break;

                    // Sell count step: count runs from 1 to the stack size, read live from the bag
                    // row; going below 1 wraps to the full stack, and going above it wraps back to
                    // 1.
                    case 4:
                        if (MainCanvas.hasPrompt) {
                            if (MainCanvas.isPressed(12304)) {
                                MainCanvas.hasPrompt = false;
                                // Dismissing the sale message recounts the bag and returns to the
                                // grid, or to the tab when the bag is now empty.
                                itemCount = 0;
                                for (int i = GameState.bag[1].length - 1; i >= 0; i--)
                                    if (GameState.bag[1][i][2] != 0) {
                                        itemCount = i + 1;
                                        break;
                                    }
                                if (itemCount <= 0) {
                                    optionIndex = 0;
                                    subState = 0;
                                    break outer;
                                }
                                optionIndex = 0;
                                subState = 1;
                                break outer;
                            }
                            break;
                        }
                        if (MainCanvas.isPressed(2)) {
                            count = --count <= 0 ? entries[2] : count;
                            price = LevelData.items[entries[0]][entries[1]][2] * count;
                            break outer;
                        }
                        if (MainCanvas.isPressed(1)) {
                            count = ++count > entries[2] ? 1 : count;
                            price = LevelData.items[entries[0]][entries[1]][2] * count;
                            break outer;
                        }
                        // A sale adds the money before removing the items, then recounts the bag
                        // and repositions the cursor as after use.
                        if (MainCanvas.isPressed(4112)) {
                            GameState.getInstance();
                            GameState.addMoney(price);
                            GameState.getInstance().removeItem(entries[0], entries[1], count);
                            itemCount = 0;
                            for (int i = GameState.bag[1].length - 1; i >= 0; i--)
                                if (GameState.bag[1][i][2] != 0) {
                                    itemCount = i + 1;
                                    break;
                                }
                            if (itemCount <= 0) {
                                optionIndex = 0;
                                subState = 0;
                            } else if ((row + scrollOffset) * 6 + column >= itemCount) {
                                column--;
                                if (column < 0) {
                                    if (scrollOffset > 0)
                                        scrollOffset--;
                                    else
                                        row--;
                                    column = 5;
                                }
                            }
                            if (cursor == 1)
                                countInventory();
                            MessageBox.getInstance().show(5, "出售成功！".toCharArray());
                            break outer;
                        }
                        if (MainCanvas.isPressed(8192)) {
                            subState = 2;
                            break outer;
                        }
                        if (MainCanvas.isPressed(4112)) {
                            optionIndex = 0;
                            subState = 1;
                            break outer;
                        }
                        break;

                    case 5:
                        // Returns to the popup once SaveData reports its flow has stopped,
                        // clearing the overlay flag first.
                        if (!SaveData.getInstance().isRunning()) {
                            MainCanvas.showOverlay = false;
                            MainCanvas.requestRedraw();
                            subState = 2;
                        }
                        break;

                    default:
                        break;
                }
                return;

            // Skills page steps: 0 lists four skills with cursor 0 to 3 wrapping, 4 chooses
            // between upgrade and bind, 2 picks the shortcut key, and 5 waits for the SaveData
            // flow.
            case 3:
                dirty = true;
                switch (subState) {
                    case 0:
                        if (MainCanvas.hasPrompt) {
                            if (MainCanvas.isPressed(12304)) {
                                MainCanvas.hasPrompt = false;
                                if (pendingAction == 1) {
                                    // Dismissing the "not enough money" popup starts the
                                    // SaveData.moneyPack flow. MainCanvas.showOverlay stays set until
                                    // subState 5 sees that the flow has finished.
                                    SaveData.getInstance().start(SaveData.moneyPack, 2);
                                    MainCanvas.showOverlay = true;
                                    pendingAction = 0;
                                    subState = 5;
                                    break outer;
                                }
                            }
                            break;
                        }
                        if (MainCanvas.isPressed(8192)) {
                            MainCanvas.getInstance().changeState(1);
                            break outer;
                        }
                        if (MainCanvas.isPressed(4)) {
                            // Keys 4 and 8 move the cursor over the four lines, wrapping at both
                            // ends.
                            cursor = ++cursor > 3 ? 0 : cursor;
                            break outer;
                        }
                        if (MainCanvas.isPressed(8)) {
                            cursor = --cursor < 0 ? 3 : cursor;
                            break outer;
                        }
                        if (MainCanvas.isPressed(2)) {
                            targetPage = 2;
                            MainCanvas.requestRedraw();
                            openPage(targetPage);
                            break outer;
                        }
                        if (MainCanvas.isPressed(1)) {
                            targetPage = 4;
                            MainCanvas.requestRedraw();
                            openPage(targetPage);
                            break outer;
                        }
                        if (MainCanvas.isPressed(4112)) {
                            // Skills at cursor 0 and 2 are refused while Config.currentMap is 0 to
                            // 5. A skill already at level 6 or more is refused before the choice
                            // dialog opens.
                            if (cursor != 0 && cursor != 2 || Config.currentMap < 0 || Config.currentMap > 5) {
                                if (row == 0 && GameState.skillLevels[entries[scrollOffset + cursor]] >= 6) {
                                    MessageBox.getInstance().show(5, "该技能已满级".toCharArray());
                                    subState = 0;
                                    break outer;
                                }
                                subState = 4;
                                menuType = 0;
                                break outer;
                            }
                            MessageBox.getInstance().show(5, "该技能未开启".toCharArray());
                            break outer;
                        }
                        break;

                    case 2:
                        if (MainCanvas.hasPrompt) {
                            if (MainCanvas.isPressed(12304)) {
                                MainCanvas.hasPrompt = false;
                                break outer;
                            }
                            break;
                        }
                        if (MainCanvas.isPressed(8192)) {
                            subState = 0;
                            break outer;
                        }
                        if (MainCanvas.isPressed(1)) {
                            // The four shortcut keys are chosen with keys 1 and 2, wrapping over 0
                            // to 3.
                            column = ++column > 3 ? 0 : column;
                            break outer;
                        }
                        if (MainCanvas.isPressed(2)) {
                            column = --column < 0 ? 3 : column;
                            break outer;
                        }
                        if (MainCanvas.isPressed(4112)) {
                            GameState.getInstance();
                            // The shortcut is set with type 8 and the skill id; drawItemIcon draws
                            // nothing for type 8.
                            GameState.setShortcut(column, 8, entries[scrollOffset + cursor]);
                            MessageBox.getInstance().show(5, "设置成功！".toCharArray());
                            break outer;
                        }
                        break;

                    case 3:
                        if (!SaveData.getInstance().isRunning()) {
                            MainCanvas.showOverlay = false;
                            subState = 0;
                        }
                        break;

                    case 4:
                        if (MainCanvas.isPressed(4112)) {
                            switch (menuType) {
                                case 0: {
                                    // Cost to raise a skill from level L is (1 + (L - 1)^2) * 1000
                                    // plus entry 7 of the skill's Config.skillData row; for
                                    // example, L = 3 gives 5000 plus that entry. paint shows the
                                    // same sum.
                                    int cost = (1 + (GameState.skillLevels[entries[cursor]] - 1)
                                            * (GameState.skillLevels[entries[cursor]] - 1)) * 1000
                                            + Config.skillData[entries[cursor]][7];
                                    if (GameState.money < cost) {
                                        MessageBox.getInstance().show(5, "金钱不足！".toCharArray());
                                        subState = 0;
                                        // With pendingAction 1, dismissing the shortage message in
                                        // step 0 starts the money pack flow.
                                        pendingAction = 1;
                                        break;
                                    }
                                    GameState.getInstance();
                                    GameState.addMoney(-cost);
                                    GameState.skillLevels[entries[cursor]]++;
                                    // Stats are reloaded so the new skill level takes effect.
                                    GameState.player.loadStats();
                                    MessageBox.getInstance().show(5, "技能升级成功".toCharArray());
                                    break;
                                }

                                case 1:
                                    // The second choice binds the skill to a shortcut key.
                                    column = 0;
                                    subState = 2;
                                    break outer;

                                default:
                                    break;
                            }
                            // Both an upgrade and a shortage end back in step 0.
                            subState = 0;
                            break outer;
                        }
                        if (MainCanvas.isPressed(8192)) {
                            subState = 0;
                            break outer;
                        }
                        // Key 8 selects the upgrade button (menuType 0) and key 4 the bind button
                        // (menuType 1).
                        if (MainCanvas.isPressed(8)) {
                            menuType = 0;
                            break outer;
                        }
                        if (MainCanvas.isPressed(4)) {
                            menuType = 1;
                            break outer;
                        }
                        break;

                    case 5:
                        // Returns to the list once the SaveData flow stops.
                        if (!SaveData.getInstance().isRunning()) {
                            MainCanvas.showOverlay = false;
                            MainCanvas.requestRedraw();
                            subState = 0;
                            break outer;
                        }
                        break;

                    default:
                        break;
                }
                return;

            case 4:
                // Pages 4 to 6 share one list scroller: four lines show, the cursor stays within 0
                // to 3, and scrollOffset moves when the cursor pushes past an edge.
                if (MainCanvas.isPressed(8192)) {
                    MainCanvas.getInstance().changeState(1);
                    break;
                }
                if (MainCanvas.isPressed(4)) {
                    // Down with 6 entries: cursor 3 with scrollOffset 0 scrolls to 1, and a second
                    // press scrolls to 2, showing entries 2 to 5. The short-circuit steps the
                    // cursor only while it is before itemCount - 1, and holds it at 3.
                    if (cursor == 3 && scrollOffset < itemCount - 4)
                        scrollOffset++;
                    cursor = cursor < itemCount - 1 && ++cursor > 3 ? 3 : cursor;
                    break;
                }
                if (MainCanvas.isPressed(8)) {
                    if (cursor == 0 && scrollOffset > 0)
                        scrollOffset--;
                    cursor = --cursor < 0 ? 0 : cursor;
                    break;
                }
                // Page 4's neighbours in the ring are pages 3 and 5.
                if (MainCanvas.isPressed(2)) {
                    targetPage = 3;
                    MainCanvas.requestRedraw();
                    openPage(targetPage);
                    break;
                }
                if (MainCanvas.isPressed(1)) {
                    targetPage = 5;
                    MainCanvas.requestRedraw();
                    openPage(targetPage);
                }
                return;

            case 5:
                // Same list scroller as page 4, with neighbours 4 and 6.
                if (MainCanvas.isPressed(8192)) {
                    MainCanvas.getInstance().changeState(1);
                    break;
                }
                if (MainCanvas.isPressed(4)) {
                    if (cursor == 3 && scrollOffset < itemCount - 4)
                        scrollOffset++;
                    cursor = cursor < itemCount - 1 && ++cursor > 3 ? 3 : cursor;
                    break;
                }
                if (MainCanvas.isPressed(8)) {
                    if (cursor == 0 && scrollOffset > 0)
                        scrollOffset--;
                    cursor = --cursor < 0 ? 0 : cursor;
                    break;
                }
                if (MainCanvas.isPressed(2)) {
                    targetPage = 4;
                    MainCanvas.requestRedraw();
                    openPage(targetPage);
                    break;
                }
                if (MainCanvas.isPressed(1)) {
                    targetPage = 6;
                    MainCanvas.requestRedraw();
                    openPage(targetPage);
                }
                return;

            case 6:
                // Same list scroller as page 4, with neighbours 5 and 7.
                if (MainCanvas.isPressed(8192)) {
                    MainCanvas.getInstance().changeState(1);
                    break;
                }
                if (MainCanvas.isPressed(4)) {
                    if (cursor == 3 && scrollOffset < itemCount - 4)
                        scrollOffset++;
                    cursor = cursor < itemCount - 1 && ++cursor > 3 ? 3 : cursor;
                    break;
                }
                if (MainCanvas.isPressed(8)) {
                    if (cursor == 0 && scrollOffset > 0)
                        scrollOffset--;
                    cursor = --cursor < 0 ? 0 : cursor;
                    break;
                }
                if (MainCanvas.isPressed(2)) {
                    targetPage = 5;
                    MainCanvas.requestRedraw();
                    openPage(targetPage);
                    break;
                }
                if (MainCanvas.isPressed(1)) {
                    targetPage = 7;
                    MainCanvas.requestRedraw();
                    openPage(targetPage);
                }
                return;

            case 7:
                // Page 7 steps: 0 shows the two groups, 1 moves a 2x2 cursor whose top row is
                // group 0 and bottom row group 1, and 2 asks to activate the chosen group.
                switch (subState) {
                    case 0:
                        if (MainCanvas.isPressed(2)) {
                            targetPage = 6;
                            MainCanvas.requestRedraw();
                            openPage(targetPage);
                            break outer;
                        }
                        if (MainCanvas.isPressed(1)) {
                            targetPage = 8;
                            MainCanvas.requestRedraw();
                            openPage(targetPage);
                            break outer;
                        }
                        // Key 4 enters the selection at group 0, with the cursor where openPage
                        // left it.
                        if (MainCanvas.isPressed(4)) {
                            subState = 1;
                            skillGroup = 0;
                            break outer;
                        }
                        if (MainCanvas.isPressed(8192)) {
                            MainCanvas.getInstance().changeState(1);
                            break outer;
                        }
                        break;

                    case 1:
                        if (MainCanvas.hasPrompt) {
                            if (MainCanvas.isPressed(12304)) {
                                MainCanvas.hasPrompt = false;
                                break outer;
                            }
                            break;
                        }
                        // Key 8 jumps to the top-left cell and group 0; key 4 jumps to the
                        // bottom-left cell and group 1.
                        if (MainCanvas.isPressed(8)) {
                            cursor = 0;
                            if (--skillGroup <= 0) {
                                skillGroup = 0;
                                break outer;
                            }
                            break;
                        }
                        if (MainCanvas.isPressed(4)) {
                            cursor = 2;
                            if (++skillGroup > 1) {
                                skillGroup = 1;
                                break outer;
                            }
                            break;
                        }
                        // Left and right wrap the cursor over 0 to 3, and the group follows its
                        // row: cursor 0 or 1 is group 0, and 2 or 3 is group 1.
                        if (MainCanvas.isPressed(2)) {
                            cursor = --cursor < 0 ? 3 : cursor;
                            if (cursor < 2) {
                                skillGroup = 0;
                                break outer;
                            }
                            skillGroup = 1;
                            break outer;
                        }
                        if (MainCanvas.isPressed(1)) {
                            cursor = ++cursor > 3 ? 0 : cursor;
                            if (cursor >= 2) {
                                skillGroup = 1;
                                break outer;
                            }
                            skillGroup = 0;
                            break outer;
                        }
                        if (MainCanvas.isPressed(4112)) {
                            // Group 0 needs Config.mainFlags[198] above 0, and group 1 needs it at
                            // 3 or more; otherwise a refusal message shows.
                            if (skillGroup == 0) {
                                if (Config.mainFlags[198] > 0) {
                                    subState = 2;
                                    break outer;
                                }
                                MessageBox.getInstance().show(5, "该组技能未开启!!".toCharArray());
                                break outer;
                            }
                            if (skillGroup == 1) {
                                if (Config.mainFlags[198] >= 3) {
                                    subState = 2;
                                    break outer;
                                }
                                MessageBox.getInstance().show(5, "该组技能未开启!!".toCharArray());
                                break outer;
                            }
                            break;
                        }
                        if (MainCanvas.isPressed(8192)) {
                            // Back reopens targetPage, which holds 7 when this page was reached by
                            // a neighbour key, so all steps return to 0.
                            openPage(targetPage);
                            break outer;
                        }
                        break;

                    case 2:
                        if (MainCanvas.hasPrompt) {
                            if (MainCanvas.isPressed(12304)) {
                                MainCanvas.hasPrompt = false;
                                subState = 0;
                                break outer;
                            }
                            break;
                        }
                        if (MainCanvas.isPressed(4096) | MainCanvas.isPressed(16)) {
                            // Choosing one group clears the other, so this screen sets at most one
                            // of skillGroupA and skillGroupB.
                            switch (skillGroup) {
                                case 0:
                                    GameState.skillGroupA = true;
                                    GameState.skillGroupB = false;
                                    break;

                                case 1:
                                    GameState.skillGroupB = true;
                                    GameState.skillGroupA = false;
                                    break;

                                default:
                                    break;
                            }
                            MessageBox.getInstance().show(5, "设置成功！".toCharArray());
                            break outer;
                        }
                        if (MainCanvas.isPressed(8192)) {
                            subState = 0;
                            break outer;
                        }
                        if (MainCanvas.isPressed(8192))
                            subState = 0;
                        break;

                    default:
                        break;
                }
                return;

            case 8:
                // Page 8 shop: the same grid as the bag, filled from Config.shopItems[0], with
                // menuType 1 (buy, close) and a buy count in step 3.
                switch (subState) {
                    case 0:
                        if (MainCanvas.hasPrompt) {
                            if (MainCanvas.isPressed(12304)) {
                                MainCanvas.hasPrompt = false;
                                break outer;
                            }
                            break;
                        }
                        if (MainCanvas.isPressed(8192)) {
                            MainCanvas.getInstance().changeState(1);
                            break outer;
                        }
                        if (MainCanvas.isPressed(2)) {
                            targetPage = 7;
                            MainCanvas.requestRedraw();
                            openPage(targetPage);
                            break outer;
                        }
                        if (MainCanvas.isPressed(1)) {
                            targetPage = 9;
                            MainCanvas.requestRedraw();
                            openPage(targetPage);
                            break outer;
                        }
                        // Mask 4116 enters the grid, only while the stock is not empty.
                        if (MainCanvas.isPressed(4116) && itemCount > 0) {
                            column = 0;
                            subState = 1;
                            break outer;
                        }
                        break;

                    case 1:
                        if (MainCanvas.isPressed(8192)) {
                            subState = 0;
                            break outer;
                        }
                        // Grid moves follow the bag page: three rows show, and the column is
                        // pulled back onto the last item.
                        if (MainCanvas.isPressed(4)) {
                            if (row == 2 && scrollOffset < (itemCount % 6 == 0 ? itemCount / 6 : itemCount / 6 + 1) - 3)
                                scrollOffset++;
                            row = ++row > 2 ? 2
                                    : row < (itemCount % 6 == 0 ? itemCount / 6 : itemCount / 6 + 1) ? row : row - 1;
                            if ((scrollOffset + row) * 6 + column > itemCount - 1) {
                                column = itemCount - (scrollOffset + row) * 6 - 1;
                                break outer;
                            }
                            break;
                        }
                        if (MainCanvas.isPressed(8)) {
                            if (scrollOffset == 0 && row == 0)
                                subState = 0;
                            if (row == 0 && scrollOffset > 0)
                                scrollOffset--;
                            row = --row < 0 ? 0 : row;
                            if ((scrollOffset + row) * 6 + column > itemCount - 1) {
                                column = itemCount - (scrollOffset + row) * 6 - 1;
                                break outer;
                            }
                            break;
                        }
                        if (MainCanvas.isPressed(1)) {
                            column = ++column > 5 ? 0 : column;
                            if ((scrollOffset + row) * 6 + column > itemCount - 1) {
                                column = itemCount - (scrollOffset + row) * 6 - 1;
                                break outer;
                            }
                            break;
                        }
                        if (MainCanvas.isPressed(2)) {
                            column = --column < 0 ? 5 : column;
                            if ((scrollOffset + row) * 6 + column > itemCount - 1) {
                                column = itemCount - (scrollOffset + row) * 6 - 1;
                                break outer;
                            }
                            break;
                        }
                        if (MainCanvas.isPressed(4112)) {
                            // menuType 1 offers buy and close.
                            menuType = 1;
                            subState = 2;
                            break outer;
                        }
                        break;

                    case 2:
                        if (MainCanvas.hasPrompt) {
                            if (MainCanvas.isPressed(12304)) {
                                MainCanvas.hasPrompt = false;
                                optionIndex = 0;
                                subState = 1;
                                break outer;
                            }
                            break;
                        }
                        if (MainCanvas.isPressed(8192)) {
                            optionIndex = 0;
                            subState = 1;
                            break outer;
                        }
                        if (MainCanvas.isPressed(4)) {
                            optionIndex = ++optionIndex >= optionMenus[menuType].length ? 0 : optionIndex;
                            break outer;
                        }
                        if (MainCanvas.isPressed(8)) {
                            optionIndex = --optionIndex < 0 ? optionMenus[menuType].length - 1 : optionIndex;
                            break outer;
                        }
                        if (MainCanvas.isPressed(4112)) {
                            switch (optionMenus[menuType][optionIndex]) {
                                case 7:
                                    count = 1;
                                    // Unit buy price is entry 2 * 15 / 10; for example, 35 gives
                                    // 52.
                                    price = LevelData.items[Config.shopItems[0][(row + scrollOffset) * 6 + column][0]]
                                            [Config.shopItems[0][(row + scrollOffset) * 6 + column][1]][2] * 15 / 10;
                                    subState = 3;
                                    break outer;

                                case 11:
                                    optionIndex = 0;
                                    subState = 1;
                                    break;

                                default:
                                    break outer;
                            }
                        }
                        break;

                    case 3:
                        if (MainCanvas.hasPrompt) {
                            if (MainCanvas.isPressed(12304)) {
                                MainCanvas.hasPrompt = false;
                                // After the shortage message, pendingAction 1 starts the money
                                // pack flow and waits in step 5; after a purchase, pendingAction 2
                                // returns to the grid.
                                switch (pendingAction) {
                                    case 1:
                                        subState = 2;
                                        SaveData.getInstance().start(SaveData.moneyPack, 2);
                                        MainCanvas.showOverlay = true;
                                        pendingAction = 0;
                                        subState = 5;
                                        break;

                                    case 2:
                                        optionIndex = 0;
                                        subState = 1;
                                        break outer;

                                    default:
                                        break outer;
                                }
                            }
                            break;
                        }
                        if (MainCanvas.isPressed(2)) {
                            // The buy count wraps 1 to 100. The total multiplies by count first,
                            // so rounding hits the total once: 3 items at 35 cost 105 * 15 / 10 =
                            // 157, not 3 * 52.
                            count = --count <= 0 ? 100 : count;
                            price = count * LevelData.items[Config.shopItems[0][(scrollOffset + row) * 6 + column][0]]
                                    [Config.shopItems[0][(scrollOffset + row) * 6 + column][1]][2] * 15 / 10;
                            break outer;
                        }
                        if (MainCanvas.isPressed(1)) {
                            count = ++count > 100 ? 1 : count;
                            price = count * LevelData.items[Config.shopItems[0][(scrollOffset + row) * 6 + column][0]]
                                    [Config.shopItems[0][(scrollOffset + row) * 6 + column][1]][2] * 15 / 10;
                            break outer;
                        }
                        if (MainCanvas.isPressed(4112)) {
                            // A shortage leaves money and bag unchanged. A purchase shows its
                            // message, takes the price and adds a new stack of count items built
                            // by LevelData.createItem.
                            if (GameState.money < price) {
                                MessageBox.getInstance().show(5, "金钱不足！".toCharArray());
                                pendingAction = 1;
                                break outer;
                            }
                            MessageBox.getInstance().show(5, "购买成功！".toCharArray());
                            GameState.getInstance();
                            GameState.addMoney(-price);
                            GameState.getInstance().addItem(LevelData.createItem(
                                    Config.shopItems[0][(scrollOffset + row) * 6 + column][0],
                                    Config.shopItems[0][(scrollOffset + row) * 6 + column][1], count));
                            pendingAction = 2;
                            break outer;
                        }
                        if (MainCanvas.isPressed(8192)) {
                            subState = 2;
                            break outer;
                        }
                        break;

                    case 5:
                        // When the SaveData flow ends, the overlay flag is cleared and the buy
                        // popup shows again.
                        if (!SaveData.getInstance().isRunning()) {
                            MainCanvas.showOverlay = false;
                            MainCanvas.requestRedraw();
                            subState = 2;
                        }
                        break;

                    default:
                        break;
                }
                return;

            case 9:
                updateWeapon();
                return;

            case 10:
                dirty = true;
                updateSystem();
                break;

            default:
                break;
        }
    }

    /**
     * Experience total for a level: the sum of 200 * i for i from 1 to level, which equals 100 *
     * level * (level + 1); for example, level 3 gives 200 + 400 + 600 = 1200. Level 0 or less
     * gives 0, and the int overflows from level 4634.
     */
    public static int experienceFor(int level) {
        int total = 0;
        for (int i = 0; i < level; i++)
            total += (i + 1) * 200;

        return total;
    }

    /**
     * Opens the bag grid. It counts up to the last non-empty slot of GameState.bag[1] (gaps
     * included, 0 for an empty bag) and puts the selection on the first cell.
     */
    private void initInventory() {
        this.itemCount = 0;
        for (int i = GameState.bag[1].length - 1; i >= 0; i--)
            if (GameState.bag[1][i][2] != 0) {
                this.itemCount = i + 1;
                break;
            }
        this.scrollOffset = 0;
        this.row = 0;
        this.column = 0;
        this.itemType = 0;
        this.itemId = 0;
    }

    /**
     * Recounts the bag as initInventory does, but leaves the selection where it is.
     */
    private void countInventory() {
        this.itemCount = 0;
        for (int i = GameState.bag[1].length - 1; i >= 0; i--)
            if (GameState.bag[1][i][2] != 0) {
                this.itemCount = i + 1;
                return;
            }
    }

    /**
     * Weapon page steps: 0 shows the current weapon, 1 is the upgrade offer paid in money, and 5
     * waits for the SaveData flow and then handles step 1's keys in the same call.
     */
    private void updateWeapon() {
        switch (subState) {
            case 0:
                dirty = true;
                if (MainCanvas.hasPrompt) {
                    if (MainCanvas.isPressed(12304)) {
                        MainCanvas.hasPrompt = false;
                        return;
                    }
                    break;
                }
                // Page 9's neighbours in the ring are pages 8 and 10.
                if (MainCanvas.isPressed(2)) {
                    targetPage = 8;
                    MainCanvas.requestRedraw();
                    openPage(targetPage);
                    return;
                }
                if (MainCanvas.isPressed(1)) {
                    targetPage = 10;
                    MainCanvas.requestRedraw();
                    openPage(targetPage);
                    return;
                }
                // menuType 0 puts the highlight frame on the weapon name.
                if (MainCanvas.isPressed(4)) {
                    menuType = 0;
                    return;
                }
                // Key 8 leaves for page 0 through openPage, which clears menuType again.
                if (MainCanvas.isPressed(8)) {
                    menuType = 1;
                    openPage(0);
                    return;
                }
                if (MainCanvas.isPressed(8192)) {
                    MainCanvas.getInstance().changeState(1);
                    return;
                }
                if (MainCanvas.isPressed(4096) | MainCanvas.isPressed(16)) {
                    // Level 7 is the top; the next-level tables end at index 6.
                    if (GameState.equipment[0][3] > 6) {
                        MessageBox.getInstance().show(5, "武器已达最高级别".toCharArray());
                        return;
                    }
                    // Enters the offer with menuType cleared.
                    menuType = 0;
                    subState = 1;
                    return;
                }
                break;

            case 5:
                if (!SaveData.getInstance().isRunning()) {
                    MainCanvas.showOverlay = false;
                    MainCanvas.requestRedraw();
                    subState = 1;
                }
                // falls through to handle the upgrade screen input

            case 1:
                if (MainCanvas.hasPrompt) {
                    if (MainCanvas.isPressed(12304)) {
                        MainCanvas.hasPrompt = false;
                        // With pendingAction 1, dismissing the shortage message starts the money
                        // pack flow and waits in step 5.
                        if (pendingAction == 1) {
                            SaveData.getInstance().start(SaveData.moneyPack, 2);
                            MainCanvas.showOverlay = true;
                            pendingAction = 0;
                            subState = 5;
                            return;
                        }
                    }
                } else {
                    if (MainCanvas.isPressed(8192)) {
                        menuType = 0;
                        subState = 0;
                        return;
                    }
                    if (MainCanvas.isPressed(4112)) {
                        // The test holds exactly when the player level reaches
                        // weaponRequiredLevels[L] for weapon level L. For example, at L = 2 the
                        // first clause that can pass is the L <= 2 clause at level 35, and the
                        // higher clauses ask for more.
                        if (GameState.equipment[0][3] == 0 && GameState.level >= 10
                                || GameState.equipment[0][3] <= 1 && GameState.level >= 25
                                || GameState.equipment[0][3] <= 2 && GameState.level >= 35
                                || GameState.equipment[0][3] <= 3 && GameState.level >= 45
                                || GameState.equipment[0][3] <= 4 && GameState.level >= 55
                                || GameState.equipment[0][3] <= 5 && GameState.level >= 65
                                || GameState.equipment[0][3] <= 6 && GameState.level >= 75) {
                            // Upgrade cost from level L is (1 + L^2) * 1000 + 6000; for example, L
                            // = 2 costs 11000. paint shows the same sum, and a successful upgrade
                            // also refills energy to maxEnergy.
                            if (GameState.money >= (1 + GameState.equipment[0][3] * GameState.equipment[0][3]) * 1000 + 6000) {
                                GameState.money -= (1 + GameState.equipment[0][3] * GameState.equipment[0][3]) * 1000 + 6000;
                                GameState.equipment[0][3]++;
                                MessageBox.getInstance().show(5, "强化成功".toCharArray());
                                GameState.player.loadStats();
                                GameState.setEnergy(GameState.maxEnergy);
                                subState = 0;
                                return;
                            }
                            MessageBox.getInstance().show(5, "金钱不足".toCharArray());
                            // With pendingAction 1, dismissing this message in step 1 starts the
                            // money pack flow.
                            pendingAction = 1;
                            return;
                        }
                        MessageBox.getInstance().show(5, "等级不够,无法使用更高级武器.".toCharArray());
                        return;
                    }
                }
                break;

            case 2:
                if (MainCanvas.isPressed(8192))
                    subState = 0;
                break;

            default:
                break;
        }
    }

    /**
     * Lists the indices 1 to 89 of Config.extraFlags whose value is above 0 and below 99, from
     * highest to lowest, then those equal to -1, also descending; other values are left out. For
     * example, flags 3 = 1, 7 = -1 and 9 = 5 give entries 9, 3, 7. The argument is not read.
     */
    public final void buildExtraList(int unused) {
        this.itemCount = 0;
        this.resetSelection();
        for (int i = 1; i < 90; i++)
            if (Config.extraFlags[i] > 0 && Config.extraFlags[i] < 99 || Config.extraFlags[i] == -1)
                this.itemCount++;

        this.entries = new short[this.itemCount];
        int idx = 0;
        // The counting pass and the two filling passes use the same conditions, so idx ends
        // exactly at entries.length.
        for (int i = 89; i > 0; i--)
            if (Config.extraFlags[i] > 0 && Config.extraFlags[i] < 99) {
                this.entries[idx] = (short) i;
                idx++;
            }

        for (int i = 89; i > 0; i--)
            if (Config.extraFlags[i] == -1) {
                this.entries[idx] = (short) i;
                idx++;
            }
    }

    /**
     * Clears the selection fields used by lists, grids and popups; itemCount and the step fields
     * keep their values.
     */
    private void resetSelection() {
        this.cursor = 0;
        this.row = 0;
        this.column = 0;
        this.menuType = 0;
        this.optionIndex = 0;
        this.scrollOffset = 0;
    }

    /**
     * Builds the list as buildExtraList does, from Config.sideFlags.
     */
    public final void buildSideList(int unused) {
        this.itemCount = 0;
        this.resetSelection();
        for (int i = 1; i < 90; i++)
            if (Config.sideFlags[i] > 0 && Config.sideFlags[i] < 99 || Config.sideFlags[i] == -1)
                this.itemCount++;

        this.entries = new short[this.itemCount];
        int idx = 0;
        for (int i = 89; i > 0; i--)
            if (Config.sideFlags[i] > 0 && Config.sideFlags[i] < 99) {
                this.entries[idx] = (short) i;
                idx++;
            }

        for (int i = 89; i > 0; i--)
            if (Config.sideFlags[i] == -1) {
                this.entries[idx] = (short) i;
                idx++;
            }
    }

    /**
     * Builds the list the same way from Config.mainFlags, but without resetSelection; openPage
     * resets the selection before calling it.
     */
    public final void buildMainList(int unused) {
        this.itemCount = 0;
        for (int i = 1; i < 90; i++)
            if (Config.mainFlags[i] > 0 && Config.mainFlags[i] < 99 || Config.mainFlags[i] == -1)
                this.itemCount++;

        this.entries = new short[this.itemCount];
        int idx = 0;
        for (int i = 89; i > 0; i--)
            if (Config.mainFlags[i] > 0 && Config.mainFlags[i] < 99) {
                this.entries[idx] = (short) i;
                idx++;
            }

        for (int i = 89; i > 0; i--)
            if (Config.mainFlags[i] == -1) {
                this.entries[idx] = (short) i;
                idx++;
            }
    }

    /**
     * Opens a stock grid on Config.shopItems[0]. Every stock entry counts, so there are no gaps as
     * in the bag.
     */
    private void initShop() {
        this.itemCount = Config.shopItems[0].length;
        this.scrollOffset = 0;
        this.row = 0;
        this.column = 0;
        this.itemType = 0;
        this.itemId = 0;
    }

    /**
     * System page steps: 0 is a five-line menu, 1 an embedded shop driven by innerState, 2 save, 3
     * volume, 4 help, 5 quit and 6 a wait for the SaveData flow.
     */
    private void updateSystem() {
        outer:
        switch (subState) {
            case 0:
                if (MainCanvas.isPressed(8192)) {
                    MainCanvas.getInstance().changeState(1);
                    return;
                }
                // Page 10's neighbours in the ring are page 9 and page 0.
                if (MainCanvas.isPressed(2)) {
                    targetPage = 9;
                    MainCanvas.requestRedraw();
                    openPage(targetPage);
                    return;
                }
                if (MainCanvas.isPressed(1)) {
                    targetPage = 0;
                    MainCanvas.requestRedraw();
                    openPage(targetPage);
                    return;
                }
                // Keys 4 and 8 move over the five entries, wrapping at both ends.
                if (MainCanvas.isPressed(4)) {
                    cursor = ++cursor > 4 ? 0 : cursor;
                    return;
                }
                if (MainCanvas.isPressed(8)) {
                    cursor = --cursor < 0 ? 4 : cursor;
                    return;
                }
                if (MainCanvas.isPressed(4112)) {
                    switch (cursor) {
                        // Entry 0 opens the embedded shop on Config.shopItems[0] and resets its
                        // grid; innerState keeps its value.
                        case 0:
                            arrowTick = 0;
                            subState = 0;
                            cursor = 0;
                            menuType = 0;
                            optionIndex = 0;
                            scrollOffset = 0;
                            itemCount = Config.shopItems[0].length;
                            row = 0;
                            column = 0;
                            itemType = 0;
                            itemId = 0;
                            subState = 1;
                            break outer;

                        case 1:
                            subState = 2;
                            break outer;

                        case 2:
                            subState = 3;
                            break outer;

                        case 3:
                            subState = 4;
                            break outer;

                        case 4:
                            subState = 5;
                            break;

                        default:
                            break;
                    }
                    return;
                }
                break;

            case 1:
                // innerState steps mirror page 8's subState: 0 browse, 1 grid, 2 popup, 3 buy
                // count and 5 wait. Back in step 0 returns to the system menu.
                switch (innerState) {
                    case 0:
                        if (MainCanvas.hasPrompt) {
                            if (MainCanvas.isPressed(12304)) {
                                MainCanvas.hasPrompt = false;
                                break outer;
                            }
                            break;
                        }
                        if (MainCanvas.isPressed(8192)) {
                            subState = 0;
                            break outer;
                        }
                        if (MainCanvas.isPressed(4116) && itemCount > 0) {
                            column = 0;
                            innerState = 1;
                            break outer;
                        }
                        break;

                    case 1:
                        if (MainCanvas.isPressed(8192)) {
                            innerState = 0;
                            break outer;
                        }
                        // Grid moves match page 8, applied to innerState.
                        if (MainCanvas.isPressed(4)) {
                            if (row == 2 && scrollOffset < (itemCount % 6 == 0 ? itemCount / 6 : itemCount / 6 + 1) - 3)
                                scrollOffset++;
                            row = ++row > 2 ? 2
                                    : row < (itemCount % 6 == 0 ? itemCount / 6 : itemCount / 6 + 1) ? row : row - 1;
                            if ((scrollOffset + row) * 6 + column > itemCount - 1) {
                                column = itemCount - (scrollOffset + row) * 6 - 1;
                                break outer;
                            }
                            break;
                        }
                        if (MainCanvas.isPressed(8)) {
                            if (scrollOffset == 0 && row == 0)
                                innerState = 0;
                            if (row == 0 && scrollOffset > 0)
                                scrollOffset--;
                            row = --row < 0 ? 0 : row;
                            if ((scrollOffset + row) * 6 + column > itemCount - 1) {
                                column = itemCount - (scrollOffset + row) * 6 - 1;
                                break outer;
                            }
                            break;
                        }
                        if (MainCanvas.isPressed(1)) {
                            column = ++column > 5 ? 0 : column;
                            if ((scrollOffset + row) * 6 + column > itemCount - 1) {
                                column = itemCount - (scrollOffset + row) * 6 - 1;
                                break outer;
                            }
                            break;
                        }
                        if (MainCanvas.isPressed(2)) {
                            column = --column < 0 ? 5 : column;
                            if ((scrollOffset + row) * 6 + column > itemCount - 1) {
                                column = itemCount - (scrollOffset + row) * 6 - 1;
                                break outer;
                            }
                            break;
                        }
                        if (MainCanvas.isPressed(4112)) {
                            // menuType 1 offers buy and close.
                            menuType = 1;
                            innerState = 2;
                            break outer;
                        }
                        break;

                    case 2:
                        if (MainCanvas.hasPrompt) {
                            if (MainCanvas.isPressed(12304)) {
                                MainCanvas.hasPrompt = false;
                                optionIndex = 0;
                                innerState = 1;
                                break outer;
                            }
                            break;
                        }
                        if (MainCanvas.isPressed(8192)) {
                            optionIndex = 0;
                            innerState = 1;
                            break outer;
                        }
                        if (MainCanvas.isPressed(4)) {
                            optionIndex = ++optionIndex >= optionMenus[menuType].length ? 0 : optionIndex;
                            break outer;
                        }
                        if (MainCanvas.isPressed(8)) {
                            optionIndex = --optionIndex < 0 ? optionMenus[menuType].length - 1 : optionIndex;
                            break outer;
                        }
                        if (MainCanvas.isPressed(4112)) {
                            switch (optionMenus[menuType][optionIndex]) {
                                case 7:
                                    count = 1;
                                    // Unit price with the 15 / 10 markup, as on page 8.
                                    price = LevelData.items[Config.shopItems[0][(row + scrollOffset) * 6 + column][0]]
                                            [Config.shopItems[0][(row + scrollOffset) * 6 + column][1]][2] * 15 / 10;
                                    innerState = 3;
                                    break outer;

                                case 11:
                                    optionIndex = 0;
                                    innerState = 1;
                                    break;

                                default:
                                    break outer;
                            }
                        }
                        break;

                    case 3:
                        if (MainCanvas.hasPrompt) {
                            if (MainCanvas.isPressed(12304)) {
                                MainCanvas.hasPrompt = false;
                                // Same outcomes as page 8: pendingAction 1 starts the money pack
                                // flow and waits in step 5, and 2 returns to the grid.
                                switch (pendingAction) {
                                    case 1:
                                        innerState = 2;
                                        SaveData.getInstance().start(SaveData.moneyPack, 2);
                                        MainCanvas.showOverlay = true;
                                        pendingAction = 0;
                                        innerState = 5;
                                        break;

                                    case 2:
                                        optionIndex = 0;
                                        innerState = 1;
                                        break outer;

                                    default:
                                        break outer;
                                }
                            }
                            break;
                        }
                        if (MainCanvas.isPressed(2)) {
                            count = --count <= 0 ? 100 : count;
                            price = count * LevelData.items[Config.shopItems[0][(scrollOffset + row) * 6 + column][0]]
                                    [Config.shopItems[0][(scrollOffset + row) * 6 + column][1]][2] * 15 / 10;
                            break outer;
                        }
                        if (MainCanvas.isPressed(1)) {
                            count = ++count > 100 ? 1 : count;
                            price = count * LevelData.items[Config.shopItems[0][(scrollOffset + row) * 6 + column][0]]
                                    [Config.shopItems[0][(scrollOffset + row) * 6 + column][1]][2] * 15 / 10;
                            break outer;
                        }
                        if (MainCanvas.isPressed(4112)) {
                            // A shortage sets pendingAction 1; a purchase adds a new stack and
                            // sets 2.
                            if (GameState.money < price) {
                                MessageBox.getInstance().show(5, "金钱不足！".toCharArray());
                                pendingAction = 1;
                                break outer;
                            }
                            MessageBox.getInstance().show(5, "购买成功！".toCharArray());
                            GameState.getInstance();
                            GameState.addMoney(-price);
                            GameState.getInstance().addItem(LevelData.createItem(
                                    Config.shopItems[0][(scrollOffset + row) * 6 + column][0],
                                    Config.shopItems[0][(scrollOffset + row) * 6 + column][1], count));
                            pendingAction = 2;
                            break outer;
                        }
                        if (MainCanvas.isPressed(8192)) {
                            innerState = 2;
                            break outer;
                        }
                        break;

                    case 5:
                        if (!SaveData.getInstance().isRunning()) {
                            MainCanvas.showOverlay = false;
                            MainCanvas.requestRedraw();
                            innerState = 2;
                        }
                        break;

                    default:
                        break;
                }
                return;

            case 2:
                // Save confirm: row 0 is yes and row 1 is no; keys 8 and 4 select them.
                if (MainCanvas.hasPrompt) {
                    if (MainCanvas.isPressed(12304)) {
                        MainCanvas.hasPrompt = false;
                        row = 0;
                        subState = 0;
                        return;
                    }
                    break;
                }
                if (MainCanvas.isPressed(8)) {
                    row = 0;
                    return;
                }
                if (MainCanvas.isPressed(4)) {
                    row = 1;
                    return;
                }
                if (MainCanvas.isPressed(4112)) {
                    switch (row) {
                        case 0:
                            // Saving is allowed only outside maps 0 to 5 (map 3 excepted), outside
                            // maps 7, 11, 29 and 30, and while saveDisabled is clear. The slot
                            // name follows Config.chapter.
                            if (!MainCanvas.getInstance().saveDisabled
                                    && (Config.currentMap < 0 || Config.currentMap > 5 || Config.currentMap == 3)
                                    && Config.currentMap != 7 && Config.currentMap != 11
                                    && Config.currentMap != 29 && Config.currentMap != 30) {
                                if (Config.getInstance().save(Config.chapter == 0 ? "2012_1" : "2012_2")) {
                                    MessageBox.getInstance().show(5, "存档成功!".toCharArray());
                                    break outer;
                                }
                                MessageBox.getInstance().show(5, "存档失败!".toCharArray());
                                break outer;
                            }
                            MessageBox.getInstance().show(5, "当前场景不能存档".toCharArray());
                            break outer;

                        case 1:
                            row = 0;
                            subState = 0;
                            break;

                        default:
                            break;
                    }
                    return;
                }
                if (MainCanvas.isPressed(8192)) {
                    row = 0;
                    subState = 0;
                    return;
                }
                break;

            case 3:
                // updateVolume applies keys 1 and 2 every frame; key 8192 returns to the menu.
                updateVolume();
                if (MainCanvas.isPressed(8192)) {
                    subState = 0;
                    return;
                }
                break;

            case 4:
                // In the help step, row is the first line shown; it runs from 0 to
                // helpLines.length - 5.
                if (MainCanvas.isPressed(8)) {
                    row = --row < 0 ? 0 : row;
                    return;
                }
                if (MainCanvas.isPressed(4)) {
                    row = ++row >= helpLines.length - 5 ? helpLines.length - 5 : row;
                    return;
                }
                if (MainCanvas.isPressed(8192)) {
                    row = 0;
                    subState = 0;
                    return;
                }
                break;

            // Quit confirm: row 0 destroys the player, hands the engine to the Scenes screen and
            // clears GameState, in that order. Row 1 or the back key returns to the menu.
            case 5:
                if (MainCanvas.isPressed(8)) {
                    row = 0;
                    return;
                }
                if (MainCanvas.isPressed(4)) {
                    row = 1;
                    return;
                }
                if (MainCanvas.isPressed(4112)) {
                    switch (row) {
                        case 0:
                            GameState.player.destroy();
                            Engine.getInstance().setScreen(Scenes.getInstance());
                            GameState.getInstance().clear();
                            break outer;

                        case 1:
                            row = 0;
                            subState = 0;
                            break;

                        default:
                            break;
                    }
                    return;
                }
                if (MainCanvas.isPressed(8192)) {
                    row = 0;
                    subState = 0;
                }
                break;

            case 6:
                // Redraws on every frame while the SaveData flow runs, then returns to the menu.
                dirty = true;
                if (!SaveData.getInstance().isRunning()) {
                    MainCanvas.showOverlay = false;
                    MainCanvas.requestRedraw();
                    subState = 0;
                    return;
                }
                break;

            default:
                break;
        }
    }

    /**
     * Fills the skill list with the ids 0, 1, 2, 3 and 5 as five entries.
     */
    private void initSkills() {
        this.itemCount = 5;
        this.entries = new short[this.itemCount];
        for (short i = 0; i < this.entries.length - 1; i++)
            this.entries[i] = i;
        this.entries[4] = 5;
        this.itemType = 0;
        this.itemId = 0;
    }

    /**
     * Rebuilds a page's list without changing page or the selection. For page 2 it builds the
     * stock grid with initShop, whereas openPage(2) builds the bag.
     */
    public final void initPage(int pageIndex) {
        switch (pageIndex) {
            case 2:
                initShop();
                break;

            case 3:
                initSkills();
                return;

            case 4:
                buildMainList(0);
                return;

            case 5:
                buildSideList(0);
                return;

            case 6:
                buildExtraList(0);
                return;

            default:
                break;
        }
    }

    /**
     * Volume runs from 0 to 8. Key 1 raises it by one and key 2 lowers it by one, each applied
     * through VolumeSlider.setVolume; presses at either end change nothing.
     */
    public static void updateVolume() {
        if (MainCanvas.isPressed(1)) {
            if (VolumeSlider.level < 8) {
                VolumeSlider.level++;
                VolumeSlider.setVolume(VolumeSlider.sound);
                return;
            }
        } else if (MainCanvas.isPressed(2) && VolumeSlider.level > 0) {
            VolumeSlider.level--;
            VolumeSlider.setVolume(VolumeSlider.sound);
        }
    }

    /**
     * Resets page, steps and selection to 0; scrollOffset, itemCount, innerState and entries keep
     * their values.
     */
    private void resetState() {
        this.page = 0;
        this.subState = 0;
        this.targetPage = 0;
        this.cursor = 0;
        this.row = 0;
        this.column = 0;
        this.menuType = 0;
        this.optionIndex = 0;
    }

    /**
     * Switches page: clears the step and the selection, then builds that page's list. That is the
     * bag for 2, skills for 3, the three flag lists for 4 to 6 and stock for 8; pages 1, 7, 9 and
     * 10 build nothing. The byte cast keeps values up to 127 unchanged.
     */
    public final void openPage(int pageIndex) {
        this.page = (byte) pageIndex;
        this.arrowTick = 0;
        this.subState = 0;
        this.cursor = 0;
        this.row = 0;
        this.column = 0;
        this.menuType = 0;
        this.optionIndex = 0;
        this.scrollOffset = 0;
        switch (pageIndex) {
            case 0:
                MainCanvas.requestRedraw();
                break;

            case 2:
                initInventory();
                break;

            case 3:
                initSkills();
                break;

            case 4:
                buildMainList(0);
                break;

            case 5:
                buildSideList(0);
                break;

            case 6:
                buildExtraList(0);
                break;

            case 8:
                initShop();
                break;

            default:
                break;
        }

        dirty = true;
    }

    /**
     * Draws the current page only while dirty is set, then clears it.
     */
    public final void paint(Graphics graphics) {
        if (dirty) {
            switch (page) {
                case 0:
                    drawStatus(graphics);
                    break;

                case 1:
                    drawStatus(graphics);
                    break;

                case 2: {
                    uiSheet.drawFrame(graphics, 2, 90, 180);
                    uiSheet.drawFrame(graphics, 3, 91, 62);
                    drawHeader(graphics, 1);
                    drawListFrame(graphics);
                    for (int i = 0; i < 3; i++)
                        for (int j = 0; j < 6; j++)
                            uiSheet.drawFrame(graphics, 27, 100 + j * 21, 90 + i * 18);
                    // Draws only the three visible rows: end is the smaller of itemCount and
                    // (scrollOffset + 3) * 6, so 20 items with scrollOffset 1 draw indices 6 to
                    // 17.
                    int end = itemCount;
                    if ((scrollOffset + 3) * 6 < itemCount)
                        end = (scrollOffset + 3) * 6;
                    // Each icon sits at x = 109 + (i % 6) * 21 and y = 83 + (i / 6 - scrollOffset)
                    // * 18.
                    for (int i = scrollOffset * 6; i < end; i++)
                        drawInventoryItem(graphics, GameState.bag[1][i][0], GameState.bag[1][i][1], GameState.bag[1][i][2],
                                109 + i % 6 * 21, 83 + (i / 6 - scrollOffset) * 18);
                    // itemType and itemId take the cell under the cursor; name, price and
                    // description show only when itemCount is positive.
                    short[] selected = GameState.bag[1][(row + scrollOffset) * 6 + column];
                    itemType = selected[0];
                    itemId = selected[1];
                    if (itemCount > 0) {
                        drawItemName(graphics, itemType, itemId, 98, 142, 0);
                        Renderer.drawText(graphics, texts[8][8], 3, 98, 170, 0);
                        // A divisor of 10 when cursor is 0 gives the 1.5x buy price, and 15 gives
                        // entry 2 unchanged; for example, entry 40 shows 60 or 40.
                        Renderer.drawNumber(graphics, LevelData.items[itemType][itemId][2] * 15 / (cursor == 0 ? 10 : 15),
                                145, 170, 7, 0);
                        drawItemDescription(graphics, itemType, itemId, 98, 155, 14);
                    }
                    uiSheet.drawFrame(graphics, 26, 145, 205);
                    drawMoney(graphics, 160, 198);
                    // The pulse phase advances once per painted frame.
                    arrowTick++;
                    if (arrowTick > 5)
                        arrowTick = 0;
                    switch (subState) {
                        case 1:
                            // The grid cursor frame sits at x = 99 + column * 21 and y = 73 + row
                            // * 18.
                            drawCursor(graphics, 1, 18, 18, 64 + column * 21 + 35, 28 + row * 18 + 45);
                            break;

                        case 2:
                            drawCursor(graphics, 1, 18, 18, 64 + column * 21 + 35, 28 + row * 18 + 45);
                            // The popup is centred on y 120. With three choices it spans y 73 to
                            // 161, its lines sit at 99 + i * 18, and the cursor frame is 8 pixels
                            // above each line.
                            drawPanel(graphics, 130, 120 - optionMenus[menuType].length * 18 / 2 - 20, 60,
                                    optionMenus[menuType].length * 18 + 34, false);
                            drawCursor(graphics, 2, 26, 14, 146, 120 - optionMenus[menuType].length * 18 / 2 - 2 + optionIndex * 18);
                            for (int i = 0; i < optionMenus[menuType].length; i++)
                                Renderer.drawText(graphics, texts[8][optionMenus[menuType][i]], optionIndex == i ? 3 : 0, 160,
                                        120 - optionMenus[menuType].length * 18 / 2 + 6 + i * 18, 2);
                            break;

                        case 3:
                            drawCursor(graphics, 1, 18, 18, 64 + column * 21 + 35, 28 + row * 18 + 45);
                            drawPanel(graphics, 100, 64, 120, 106, true);
                            Renderer.drawText(graphics, texts[8][7], 0, 160, 84, 2);
                            Renderer.drawText(graphics, texts[8][3], 0, 130, 103, 2);
                            Renderer.drawText(graphics, texts[8][4], 0, 130, 121, 2);
                            Renderer.drawNumber(graphics, count, 177, 103, 1, 3);
                            Renderer.drawNumber(graphics, price, 177, 121, 1, 3);
                            // At arrowTick 0 and 5 both arrows move 2 pixels inward, then return,
                            // which makes them pulse.
                            Renderer.drawArrow(graphics, 155 + (arrowTick % 5 == 0 ? 2 : 0), 98, 5, 0);
                            Renderer.drawArrow(graphics, 197 - (arrowTick % 5 == 0 ? 2 : 0), 98, 5, 1);
                            break;

                        case 4:
                            drawCursor(graphics, 1, 18, 18, 64 + column * 21 + 35, 28 + row * 18 + 45);
                            drawPanel(graphics, 100, 64, 120, 106, true);
                            Renderer.drawText(graphics, texts[8][2], 0, 160, 84, 2);
                            Renderer.drawText(graphics, texts[8][3], 0, 130, 103, 2);
                            Renderer.drawText(graphics, texts[8][4], 0, 130, 121, 2);
                            Renderer.drawNumber(graphics, count, 177, 103, 1, 3);
                            Renderer.drawNumber(graphics, price, 177, 121, 1, 3);
                            // The sell panel pulses its arrows by 5 pixels instead of 2.
                            Renderer.drawArrow(graphics, 155 + (arrowTick % 5 == 0 ? 5 : 0), 98, 5, 0);
                            Renderer.drawArrow(graphics, 197 - (arrowTick % 5 == 0 ? 5 : 0), 98, 5, 1);
                            break;

                        default:
                            break;
                    }
                    break;
                }

                case 3: {
                    // Steps 0 and 2 share the list view, with step 2 adding the shortcut key
                    // panel; step 4 draws the upgrade or bind dialog over the list.
                    switch (subState) {
                        case 0:
                        case 2:
                            uiSheet.drawFrame(graphics, 2, 90, 180);
                            uiSheet.drawFrame(graphics, 3, 91, 62);
                            drawHeader(graphics, 2);
                            drawListFrame(graphics);
                            for (int i = 0; i < 4; i++) {
                                graphics.setColor(946272);
                                graphics.drawLine(97, 85 + i * 14, 229, 85 + i * 14);
                            }
                            // The cursor frame moves 15 pixels per line; the four rule lines are
                            // 14 apart.
                            drawCursor(graphics, 2, 135, 15, 96, 70 + cursor * 15);
                            for (int i = 0; i < 4; i++)
                                uiSheet.drawFrame(graphics, 30, 180, 84 + i * 14);
                            // Frame 29 marks the selected line's badge and frame 30 the others.
                            uiSheet.drawFrame(graphics, 29, 180, 84 + cursor * 14);
                            // The description wraps every 10 glyphs, 13 pixels apart both ways.
                            for (int i = 0; i < Config.skillDescriptions[cursor].length; i++)
                                Renderer.drawGlyph(graphics, Config.skillDescriptions[cursor][i], 11, 100 + i % 10 * 13,
                                        138 + i / 10 * 13);
                            for (int i = 0; i < 4; i++)
                                Renderer.drawText(graphics, Config.skillNames[i], 10, 140, 84 + i * 15, 3);
                            uiSheet.drawFrame(graphics, 26, 145, 205);
                            drawMoney(graphics, 160, 198);
                            // Binding: the shortcut keys 1, 3, 7 and 9, the chosen one framed.
                            if (subState == 2) {
                                drawPanel(graphics, 100, 150, 120, 30, false);
                                for (int i = 0; i < 4; i++)
                                    Renderer.drawNumber(graphics, i < 2 ? 1 + i * 2 : 3 + i * 2, 115 + i * 30, 165, column == i ? 2 : 4, 3);
                                drawCursor(graphics, 2, 20, 20, 105 + column * 30, 155);
                            }
                            break;

                        case 4:
                            uiSheet.drawFrame(graphics, 2, 90, 180);
                            uiSheet.drawFrame(graphics, 3, 91, 62);
                            drawHeader(graphics, 2);
                            drawListFrame(graphics);
                            for (int i = 0; i < 4; i++) {
                                graphics.setColor(946272);
                                graphics.drawLine(97, 85 + i * 14, 229, 85 + i * 14);
                            }
                            drawCursor(graphics, 2, 135, 15, 96, 70 + cursor * 15);
                            for (int i = 0; i < 4; i++)
                                uiSheet.drawFrame(graphics, 30, 180, 84 + i * 14);
                            uiSheet.drawFrame(graphics, 29, 180, 84 + cursor * 14);
                            for (int i = 0; i < Config.skillDescriptions[cursor].length; i++)
                                Renderer.drawGlyph(graphics, Config.skillDescriptions[cursor][i], 11, 100 + i % 10 * 13,
                                        138 + i / 10 * 13);
                            for (int i = 0; i < 4; i++)
                                Renderer.drawText(graphics, Config.skillNames[i], 10, 140, 84 + i * 15, 3);
                            uiSheet.drawFrame(graphics, 26, 145, 205);
                            drawMoney(graphics, 160, 198);
                            drawStyledBox(graphics, 15, 96, 65, 128, 116);
                            showLeftKey();
                            graphics.setColor(16705972);
                            Renderer.drawText(graphics, texts[3][10], -1, 113, 82, 0);
                            Renderer.drawText(graphics, texts[3][16], -1, 150, 115, 0);
                            Renderer.drawText(graphics, texts[3][11], -1, 150, 145, 0);
                            // The cost uses the same formula as the upgrade check in update.
                            Renderer.drawNumber(graphics,
                                    (1 + (GameState.skillLevels[entries[cursor]] - 1) * (GameState.skillLevels[entries[cursor]] - 1)) * 1000
                                            + Config.skillData[entries[cursor]][7], 173, 83, 1, 0);
                            for (int i = 0; i < 2; i++)
                                drawCursor(graphics, 2, 50, 20, 135, 110 + i * 30);
                            // Both buttons get a plain frame, and the chosen one (menuType 0 or 1)
                            // gets the blinking frame; the buttons are 30 pixels apart.
                            drawCursor(graphics, 1, 50, 20, 135, 110 + menuType * 30);
                            break;

                        default:
                            break;
                    }
                    break;
                }

                case 4:
                    drawMainList(graphics);
                    break;

                case 5:
                    drawSideList(graphics);
                    break;

                case 6:
                    drawExtraList(graphics);
                    break;

                case 7: {
                    switch (subState) {
                        case 0:
                            uiSheet.drawFrame(graphics, 2, 90, 180);
                            uiSheet.drawFrame(graphics, 3, 91, 62);
                            drawHeader(graphics, 6);
                            drawListFrame(graphics);
                            for (int i = 0; i < 2; i++)
                                uiSheet.drawFrame(graphics, 30, 160, 90 + i * 30);
                            for (int i = 0; i < 2; i++)
                                for (int j = 0; j < 2; j++)
                                    uiSheet.drawFrame(graphics, i + 32 + (j << 1), 120 + j * 70, 95 + i * 30);
                            break;

                        case 1:
                            uiSheet.drawFrame(graphics, 2, 90, 180);
                            uiSheet.drawFrame(graphics, 3, 91, 62);
                            drawHeader(graphics, 6);
                            drawListFrame(graphics);
                            for (int i = 0; i < 2; i++)
                                uiSheet.drawFrame(graphics, 30, 160, 90 + i * 30);
                            // Frame 29 marks the selected group's badge.
                            uiSheet.drawFrame(graphics, 29, 160, 90 + skillGroup * 30);
                            for (int i = 0; i < 2; i++)
                                for (int j = 0; j < 2; j++)
                                    uiSheet.drawFrame(graphics, i + 32 + (j << 1), 120 + j * 70, 95 + i * 30);
                            // Cursor 0 and 1 sit on the top row at x 122 and 192; cursor 2 and 3
                            // sit on the bottom row.
                            if (cursor < 2)
                                drawCursor(graphics, 1, 16, 16, 122 + cursor * 70, 77);
                            else
                                drawCursor(graphics, 1, 16, 16, 122 + (cursor - 2) * 70, 107);
                            // Group skills read descriptions 4 to 7 of Config.skillDescriptions.
                            for (int i = 0; i < Config.skillDescriptions[cursor + 4].length; i++)
                                Renderer.drawGlyph(graphics, Config.skillDescriptions[cursor + 4][i], 11, 100 + i % 10 * 13,
                                        138 + i / 10 * 13);
                            break;

                        case 2:
                            uiSheet.drawFrame(graphics, 2, 90, 180);
                            uiSheet.drawFrame(graphics, 3, 91, 62);
                            drawHeader(graphics, 6);
                            drawListFrame(graphics);
                            for (int i = 0; i < 2; i++)
                                uiSheet.drawFrame(graphics, 30, 160, 90 + i * 30);
                            uiSheet.drawFrame(graphics, 29, 160, 90 + skillGroup * 30);
                            for (int i = 0; i < 2; i++)
                                for (int j = 0; j < 2; j++)
                                    uiSheet.drawFrame(graphics, i + 32 + (j << 1), 120 + j * 70, 95 + i * 30);
                            if (cursor < 2)
                                drawCursor(graphics, 1, 16, 16, 122 + cursor * 70, 77);
                            else
                                drawCursor(graphics, 1, 16, 16, 122 + (cursor - 2) * 70, 107);
                            for (int i = 0; i < Config.skillDescriptions[cursor + 4].length; i++)
                                Renderer.drawGlyph(graphics, Config.skillDescriptions[cursor + 4][i], 11, 100 + i % 10 * 13,
                                        138 + i / 10 * 13);
                            drawPanel(graphics, 110, 70, 100, 120, false);
                            for (int i = 0; i < texts[4][2].length; i++)
                                Renderer.drawGlyph(graphics, texts[4][2][i], 5, 120 + i * 12, 90);
                            for (int i = 0; i < texts[4][5].length; i++)
                                Renderer.drawGlyph(graphics, texts[4][5][i], 5, 125 + i * 12, 110);
                            for (int i = 0; i < texts[4][8].length; i++)
                                Renderer.drawGlyph(graphics, texts[4][8][i], 5, 130 + i * 12, 130);
                            for (int i = 0; i < texts[4][10].length; i++)
                                Renderer.drawGlyph(graphics, texts[4][10][i], 5, 130 + i * 12, 145);
                            // The confirm panel's last two lines depend on the group.
                            if (skillGroup == 0) {
                                for (int i = 0; i < texts[4][9].length; i++)
                                    Renderer.drawGlyph(graphics, texts[4][9][i], 5, 175 + i * 12, 130);
                                for (int i = 0; i < texts[4][11].length; i++)
                                    Renderer.drawGlyph(graphics, texts[4][11][i], 5, 165 + i * 12, 145);
                            } else if (skillGroup == 1) {
                                for (int i = 0; i < texts[4][13].length; i++)
                                    Renderer.drawGlyph(graphics, texts[4][13][i], 5, 175 + i * 12, 130);
                                for (int i = 0; i < texts[4][12].length; i++)
                                    Renderer.drawGlyph(graphics, texts[4][12][i], 5, 160 + i * 12, 145);
                            }
                            for (int i = 0; i < texts[4][3].length; i++)
                                Renderer.drawGlyph(graphics, texts[4][3][i], 10, 120, 175);
                            for (int i = 0; i < texts[4][4].length; i++)
                                Renderer.drawGlyph(graphics, texts[4][4][i], 10, 190, 175);
                            break;

                        default:
                            break;
                    }
                    break;
                }

                case 8: {
                    uiSheet.drawFrame(graphics, 2, 90, 180);
                    uiSheet.drawFrame(graphics, 3, 91, 62);
                    drawHeader(graphics, 7);
                    drawListFrame(graphics);
                    for (int i = 0; i < 3; i++)
                        for (int j = 0; j < 6; j++)
                            uiSheet.drawFrame(graphics, 27, 100 + j * 21, 90 + i * 18);
                    int end = itemCount;
                    if ((scrollOffset + 3) * 6 < itemCount)
                        end = (scrollOffset + 3) * 6;
                    for (int i = scrollOffset * 6; i < end; i++)
                        drawItemIcon(graphics, Config.shopItems[0][i][0], Config.shopItems[0][i][1], 109 + i % 6 * 21,
                                83 + (i / 6 - scrollOffset) * 18);
                    itemType = Config.shopItems[0][(row + scrollOffset) * 6 + column][0];
                    itemId = Config.shopItems[0][(row + scrollOffset) * 6 + column][1];
                    if (itemCount > 0) {
                        drawItemName(graphics, itemType, itemId, 98, 142, 0);
                        Renderer.drawText(graphics, texts[8][8], 3, 98, 170, 0);
                        Renderer.drawNumber(graphics, LevelData.items[itemType][itemId][2] * 15 / (cursor == 0 ? 10 : 15),
                                145, 170, 7, 0);
                        drawItemDescription(graphics, itemType, itemId, 98, 155, 14);
                    }
                    uiSheet.drawFrame(graphics, 26, 145, 205);
                    drawMoney(graphics, 160, 198);
                    arrowTick++;
                    if (arrowTick > 5)
                        arrowTick = 0;
                    switch (subState) {
                        case 1:
                            drawCursor(graphics, 1, 18, 18, 64 + column * 21 + 35, 28 + row * 18 + 45);
                            break;

                        case 2:
                            drawCursor(graphics, 1, 18, 18, 64 + column * 21 + 35, 28 + row * 18 + 45);
                            drawPanel(graphics, 130, 120 - optionMenus[menuType].length * 18 / 2 - 20, 60,
                                    optionMenus[menuType].length * 18 + 34, false);
                            drawCursor(graphics, 2, 26, 14, 146, 120 - optionMenus[menuType].length * 18 / 2 - 2 + optionIndex * 18);
                            for (int i = 0; i < optionMenus[menuType].length; i++)
                                Renderer.drawText(graphics, texts[8][optionMenus[menuType][i]], optionIndex == i ? 3 : 0, 160,
                                        120 - optionMenus[menuType].length * 18 / 2 + 6 + i * 18, 2);
                            break;

                        case 3:
                            drawCursor(graphics, 1, 18, 18, 64 + column * 21 + 35, 28 + row * 18 + 45);
                            drawPanel(graphics, 100, 64, 120, 106, true);
                            Renderer.drawText(graphics, texts[8][7], 0, 160, 84, 2);
                            Renderer.drawText(graphics, texts[8][3], 0, 130, 103, 2);
                            Renderer.drawText(graphics, texts[8][4], 0, 130, 121, 2);
                            Renderer.drawNumber(graphics, count, 177, 103, 1, 3);
                            Renderer.drawNumber(graphics, price, 177, 121, 1, 3);
                            if (count > 1)
                                Renderer.drawArrow(graphics, 155 + (arrowTick % 5 == 0 ? 2 : 0), 98, 5, 0);
                            if (count < 100)
                                Renderer.drawArrow(graphics, 197 - (arrowTick % 5 == 0 ? 2 : 0), 98, 5, 1);
                            break;

                        default:
                            break;
                    }
                    break;
                }

                case 9: {
                    // Weapon page. Frame 41 + weapon level draws the weapon, the attack is
                    // LevelData.items[1][0][7] plus weaponAttackBonus, and step 1 shows the
                    // next-level values from the tables at the current level's index.
                    switch (subState) {
                        case 0:
                            uiSheet.drawFrame(graphics, 2, 90, 180);
                            uiSheet.drawFrame(graphics, 3, 91, 62);
                            drawHeader(graphics, 8);
                            Renderer.fillGradient(graphics, 99, 69, 73, 110, 1527405, 946272);
                            uiSheet.drawFrame(graphics, 31, 175, 95);
                            Renderer.drawInsetFrame(graphics, 176, 100, 55, 80, true);
                            uiSheet.drawFrame(graphics, 36, 100, 177);
                            // The highlight frame shows while menuType is 0.
                            if (menuType == 0)
                                drawCursor(graphics, 1, 50, 23, 174, 72);
                            Renderer.drawText(graphics, texts[1][0], 3, 188, 78, 0);
                            uiSheet.drawFrame(graphics, 41 + GameState.equipment[0][3], 105, 190);
                            Renderer.drawText(graphics, texts[1][2], 3, 190, 110, 0);
                            Renderer.drawNumber(graphics, LevelData.items[1][0][7] + weaponAttackBonus[GameState.equipment[0][3]],
                                    190, 125, 4, 0);
                            Renderer.drawText(graphics, texts[1][44], 3, 179, 140, 0);
                            Renderer.drawNumber(graphics, weaponStats[GameState.equipment[0][3]], 190, 158, 4, 0);
                            uiSheet.drawFrame(graphics, 26, 145, 205);
                            drawMoney(graphics, 160, 198);
                            break;

                        case 1:
                            uiSheet.drawFrame(graphics, 2, 90, 180);
                            uiSheet.drawFrame(graphics, 3, 91, 62);
                            drawHeader(graphics, 8);
                            drawPanel(graphics, 100, 70, 130, 125, true);
                            uiSheet.drawFrame(graphics, 0, 103, 192);
                            uiSheet.drawFrame(graphics, 1, 212, 192);
                            Renderer.drawText(graphics, LevelData.itemTexts[1][0], 10, 145, 80, 0);
                            Renderer.drawText(graphics, texts[1][44], 3, 120, 135, 0);
                            Renderer.drawNumber(graphics, nextWeaponStats[GameState.equipment[0][3]], 180, 135, 1, 0);
                            // The same cost sum as updateWeapon charges.
                            Renderer.drawNumber(graphics, (1 + GameState.equipment[0][3] * GameState.equipment[0][3]) * 1000 + 6000,
                                    180, 165, 1, 0);
                            Renderer.drawText(graphics, texts[1][47], 3, 215, 163, 0);
                            Renderer.drawText(graphics, texts[1][2], 3, 160, 120, 0);
                            Renderer.drawNumber(graphics, nextAttackBonus[GameState.equipment[0][3]], 190, 120, 1, 0);
                            Renderer.drawText(graphics, texts[1][34], 3, 120, 150, 0);
                            Renderer.drawText(graphics, texts[1][45], 3, 120, 100, 0);
                            Renderer.drawText(graphics, texts[1][46], 3, 155, 100, 0);
                            Renderer.drawText(graphics, texts[1][48], 3, 120, 120, 0);
                            graphics.setColor(16711680);
                            // The current level and the next level are drawn side by side.
                            Renderer.drawNumber(graphics, GameState.equipment[0][3], 135, 100, 7, 0);
                            Renderer.drawNumber(graphics, GameState.equipment[0][3] + 1, 200, 100, 7, 17);
                            Renderer.drawText(graphics, texts[1][35], 3, 140, 180, 0);
                            for (int i = 0; i < 2; i++)
                                Renderer.drawText(graphics, texts[1][37], 3, 142 + i * 62, 100, 0);
                            Renderer.drawText(graphics, texts[1][37], 3, 165, 165, 0);
                            Renderer.drawText(graphics, texts[1][49], 3, 120, 165, 0);
                            // Player level needed for this upgrade.
                            Renderer.drawNumber(graphics, weaponRequiredLevels[GameState.equipment[0][3]], 150, 167, 1, 0);
                            break;

                        default:
                            break;
                    }
                    break;
                }

                case 10: {
                    // System page: five buttons 25 pixels apart, with the selected one in frame 40
                    // and its label in style 2. Steps 1 to 6 draw their screen over the buttons,
                    // and step 1 redraws the whole shop frame.
                    uiSheet.drawFrame(graphics, 2, 90, 180);
                    uiSheet.drawFrame(graphics, 3, 91, 62);
                    drawHeader(graphics, 9);
                    for (int i = 0; i < 5; i++)
                        uiSheet.drawFrame(graphics, 39, 125, 90 + i * 25);
                    uiSheet.drawFrame(graphics, 40, 125, 90 + cursor * 25);
                    for (int i = 0; i < 5; i++)
                        Renderer.drawText(graphics, texts[7][i + 6], cursor == i ? 2 : 4, 165, 81 + i * 25, 2);
                    switch (subState) {
                        case 1: {
                            uiSheet.drawFrame(graphics, 2, 90, 180);
                            uiSheet.drawFrame(graphics, 3, 91, 62);
                            drawHeader(graphics, 7);
                            drawListFrame(graphics);
                            for (int i = 0; i < 3; i++)
                                for (int j = 0; j < 6; j++)
                                    uiSheet.drawFrame(graphics, 27, 100 + j * 21, 90 + i * 18);
                            // Only the three visible rows of stock draw, as on page 8.
                            int end = itemCount;
                            if ((scrollOffset + 3) * 6 < itemCount)
                                end = (scrollOffset + 3) * 6;
                            for (int i = scrollOffset * 6; i < end; i++)
                                drawItemIcon(graphics, Config.shopItems[0][i][0], Config.shopItems[0][i][1],
                                        109 + i % 6 * 21, 83 + (i / 6 - scrollOffset) * 18);
                            itemType = Config.shopItems[0][(row + scrollOffset) * 6 + column][0];
                            itemId = Config.shopItems[0][(row + scrollOffset) * 6 + column][1];
                            if (itemCount > 0) {
                                drawItemName(graphics, itemType, itemId, 98, 142, 0);
                                Renderer.drawText(graphics, texts[8][8], 3, 98, 170, 0);
                                Renderer.drawNumber(graphics, LevelData.items[itemType][itemId][2] * 15 / (cursor == 0 ? 10 : 15),
                                        145, 170, 7, 0);
                                drawItemDescription(graphics, itemType, itemId, 98, 155, 14);
                            }
                            uiSheet.drawFrame(graphics, 26, 145, 205);
                            drawMoney(graphics, 160, 198);
                            arrowTick++;
                            if (arrowTick > 5)
                                arrowTick = 0;
                            // innerState picks the layer, with the same layers page 8 draws for
                            // its subState.
                            switch (innerState) {
                                case 1:
                                    drawCursor(graphics, 1, 18, 18, 64 + column * 21 + 35, 28 + row * 18 + 45);
                                    break;

                                case 2:
                                    drawCursor(graphics, 1, 18, 18, 64 + column * 21 + 35, 28 + row * 18 + 45);
                                    drawPanel(graphics, 130, 120 - optionMenus[menuType].length * 18 / 2 - 20, 60,
                                            optionMenus[menuType].length * 18 + 34, false);
                                    drawCursor(graphics, 2, 26, 14, 146,
                                            120 - optionMenus[menuType].length * 18 / 2 - 2 + optionIndex * 18);
                                    for (int i = 0; i < optionMenus[menuType].length; i++)
                                        Renderer.drawText(graphics, texts[8][optionMenus[menuType][i]], optionIndex == i ? 3 : 0,
                                                160, 120 - optionMenus[menuType].length * 18 / 2 + 6 + i * 18, 2);
                                    break;

                                case 3:
                                    drawCursor(graphics, 1, 18, 18, 64 + column * 21 + 35, 28 + row * 18 + 45);
                                    drawPanel(graphics, 100, 64, 120, 106, true);
                                    Renderer.drawText(graphics, texts[8][7], 0, 160, 84, 2);
                                    Renderer.drawText(graphics, texts[8][3], 0, 130, 103, 2);
                                    Renderer.drawText(graphics, texts[8][4], 0, 130, 121, 2);
                                    Renderer.drawNumber(graphics, count, 177, 103, 1, 3);
                                    Renderer.drawNumber(graphics, price, 177, 121, 1, 3);
                                    if (count > 1)
                                        Renderer.drawArrow(graphics, 155 + (arrowTick % 5 == 0 ? 2 : 0), 98, 5, 0);
                                    if (count < 100)
                                        Renderer.drawArrow(graphics, 197 - (arrowTick % 5 == 0 ? 2 : 0), 98, 5, 1);
                                    break;

                                default:
                                    break;
                            }
                            break;
                        }

                        case 2: {
                            drawPanel(graphics, 98, 78, 124, 96, false);
                            Renderer.drawText(graphics, texts[0][3], 0, 160, 99, 2);
                            // The yes and no lines are 14 pixels apart, and the selected one uses
                            // the highlight colour.
                            for (byte i = 0; i < 2; i++) {
                                graphics.setColor(row == i ? 16705972 : 10385735);
                                Renderer.drawText(graphics, texts[0][i + 4], -1, 160, 124 + i * 14, 2);
                            }
                            drawCursor(graphics, 2, 26, 14, 147, 116 + row * 14);
                            break;
                        }

                        case 3:
                            drawVolume(graphics);
                            break;

                        case 4:
                            drawHelp(graphics, row);
                            break;

                        case 5: {
                            drawPanel(graphics, 90, 45, 148, 168, true);
                            Renderer.drawText(graphics, texts[0][6], 0, 170, 99, 2);
                            for (byte i = 0; i < 2; i++) {
                                graphics.setColor(row == i ? 16705972 : 10385735);
                                Renderer.drawText(graphics, texts[0][i + 4], -1, 170, 124 + i * 14, 2);
                            }
                            drawCursor(graphics, 2, 26, 14, 157, 116 + row * 14);
                            break;
                        }

                        case 6:
                            // Draws the SaveData flow while it runs.
                            SaveData.getInstance().draw(graphics);
                            break;

                        default:
                            break;
                    }
                    break;
                }

                default:
                    break;
            }
            dirty = false;
        }
    }

    /**
     * Draws five help lines starting at firstLine, 25 pixels apart and centred on x 160 (anchor 17
     * is HCENTER | TOP); lines past the end are skipped. It sets hideLeftKey before drawing the
     * panel.
     */
    public final void drawHelp(Graphics graphics, int firstLine) {
        hideLeftKey = true;
        drawPanel(graphics, 90, 45, 148, 168, true);
        uiSheet.drawFrame(graphics, 1, 215, 210);
        graphics.setColor(3026497);
        graphics.fillRect(92, 55, 144, 140);
        Renderer.drawFrame(graphics, 105, 65, 120, 125, false);
        drawScrollBar(graphics, 123, 207, 65);
        Renderer.drawText(graphics, texts[0][2], 1, 147, 52, 0);
        graphics.setColor(5206952);
        for (byte i = 0; i < 5; i++)
            if (i + firstLine < helpLines.length)
                graphics.drawString(helpLines[i + firstLine], 160, 68 + i * 25, 17);
    }

    /**
     * Same layout as drawHelp, using Scenes.aboutLines and the title Scenes.titles[4].
     */
    public final void drawAbout(Graphics graphics, int firstLine) {
        drawPanel(graphics, 90, 45, 148, 168, true);
        uiSheet.drawFrame(graphics, 1, 215, 210);
        graphics.setColor(3026497);
        graphics.fillRect(92, 55, 144, 140);
        Renderer.drawFrame(graphics, 105, 65, 120, 125, false);
        drawScrollBar(graphics, 123, 207, 65);
        Renderer.drawText(graphics, Scenes.titles[4], 1, 147, 52, 0);
        graphics.setColor(5206952);
        for (byte i = 0; i < 5; i++)
            if (i + firstLine < Scenes.aboutLines.length)
                graphics.drawString(Scenes.aboutLines[i + firstLine], 160, 68 + i * 25, 17);
    }

    /**
     * Draws four lines of the side list starting at scrollOffset. Entries flagged -1 take one
     * colour and the rest white. Rows past the end, or all rows when the list is empty, show the
     * placeholder texts[3][12]. The selected entry's description wraps every 10 glyphs of 12
     * pixels.
     */
    public final void drawSideList(Graphics graphics) {
        uiSheet.drawFrame(graphics, 2, 90, 180);
        uiSheet.drawFrame(graphics, 3, 91, 62);
        drawHeader(graphics, 4);
        drawListFrame(graphics);
        for (int i = 0; i < 3; i++) {
            graphics.setColor(946272);
            graphics.drawLine(97, 85 + i * 14, 227, 85 + i * 14);
            graphics.drawLine(97, 86 + i * 14, 227, 86 + i * 14);
        }
        drawCursor(graphics, 2, 133, 15, 96, 70 + cursor * 15);
        uiSheet.drawFrame(graphics, 37, 225, 125);
        uiSheet.drawFrame(graphics, 50, 221, 120);
        uiSheet.drawFrame(graphics, 51, 221, 90);
        // Row i shows entries[i + scrollOffset], 15 pixels apart from y 78.
        for (int i = 0; i < 4; i++) {
            if (itemCount > 0) {
                if (i + scrollOffset < itemCount) {
                    if (Config.sideFlags[entries[i + scrollOffset]] == -1)
                        graphics.setColor(6519725);
                    else
                        graphics.setColor(16777215);
                    Renderer.drawText(graphics, Config.sideTitles[entries[i + scrollOffset]], -1, 160, 78 + i * 15, 2);
                } else {
                    graphics.setColor(6519725);
                    Renderer.drawText(graphics, texts[3][12], -1, 165, 78 + i * 15, 2);
                }
            } else {
                graphics.setColor(16777215);
                Renderer.drawText(graphics, texts[3][12], -1, 165, 78 + i * 15, 2);
            }
        }
        graphics.setColor(16777215);
        if (cursor + scrollOffset < itemCount) {
            for (int i = 0; i < Config.sideDescriptions[entries[cursor + scrollOffset]].length; i++)
                Renderer.drawGlyph(graphics, Config.sideDescriptions[entries[cursor + scrollOffset]][i], -1,
                        100 + i % 10 * 12, 140 + i / 10 * 12);
            return;
        }
        graphics.setColor(6519725);
        Renderer.drawText(graphics, texts[3][12], -1, 100, 140, 0);
    }

    /**
     * Same as drawSideList, using the extra flags, titles and descriptions.
     */
    public final void drawExtraList(Graphics graphics) {
        uiSheet.drawFrame(graphics, 2, 90, 180);
        uiSheet.drawFrame(graphics, 3, 91, 62);
        drawHeader(graphics, 5);
        drawListFrame(graphics);
        for (int i = 0; i < 3; i++) {
            graphics.setColor(946272);
            graphics.drawLine(97, 85 + i * 14, 227, 85 + i * 14);
            graphics.drawLine(97, 86 + i * 14, 227, 86 + i * 14);
        }
        drawCursor(graphics, 2, 133, 15, 96, 70 + cursor * 15);
        uiSheet.drawFrame(graphics, 37, 225, 125);
        uiSheet.drawFrame(graphics, 50, 221, 120);
        uiSheet.drawFrame(graphics, 51, 221, 90);
        for (int i = 0; i < 4; i++) {
            if (itemCount > 0) {
                if (i + scrollOffset < itemCount) {
                    if (Config.extraFlags[entries[i + scrollOffset]] == -1)
                        graphics.setColor(6519725);
                    else
                        graphics.setColor(16777215);
                    Renderer.drawText(graphics, Config.extraTitles[entries[i + scrollOffset]], -1, 160, 78 + i * 15, 2);
                } else {
                    graphics.setColor(6519725);
                    Renderer.drawText(graphics, texts[3][12], -1, 165, 78 + i * 15, 2);
                }
            } else {
                graphics.setColor(16777215);
                Renderer.drawText(graphics, texts[3][12], -1, 165, 78 + i * 15, 2);
            }
        }
        graphics.setColor(16777215);
        if (cursor + scrollOffset < itemCount) {
            for (int i = 0; i < Config.extraDescriptions[entries[cursor + scrollOffset]].length; i++)
                Renderer.drawGlyph(graphics, Config.extraDescriptions[entries[cursor + scrollOffset]][i], -1,
                        100 + i % 10 * 12, 140 + i / 10 * 12);
            return;
        }
        graphics.setColor(6519725);
        Renderer.drawText(graphics, texts[3][12], -1, 100, 140, 0);
    }

    /**
     * Draws the upper list area as a gradient and the lower description area as an inset frame.
     */
    private static void drawListFrame(Graphics graphics) {
        Renderer.fillGradient(graphics, 95, 70, 137, 60, 1527405, 946272);
        Renderer.drawInsetFrame(graphics, 95, 135, 137, 55, true);
        uiSheet.drawFrame(graphics, 28, 125, 71);
    }

    /**
     * Same as drawSideList, using the main flags, titles and descriptions.
     */
    public final void drawMainList(Graphics graphics) {
        uiSheet.drawFrame(graphics, 2, 90, 180);
        uiSheet.drawFrame(graphics, 3, 91, 62);
        drawHeader(graphics, 3);
        drawListFrame(graphics);
        for (int i = 0; i < 3; i++) {
            graphics.setColor(946272);
            graphics.drawLine(97, 85 + i * 14, 227, 85 + i * 14);
            graphics.drawLine(97, 86 + i * 14, 227, 86 + i * 14);
        }
        drawCursor(graphics, 2, 133, 15, 96, 70 + cursor * 15);
        uiSheet.drawFrame(graphics, 37, 225, 125);
        uiSheet.drawFrame(graphics, 50, 221, 120);
        uiSheet.drawFrame(graphics, 51, 221, 90);
        for (int i = 0; i < 4; i++) {
            if (itemCount > 0) {
                if (i + scrollOffset < itemCount) {
                    if (Config.mainFlags[entries[i + scrollOffset]] == -1)
                        graphics.setColor(6519725);
                    else
                        graphics.setColor(16777215);
                    Renderer.drawText(graphics, Config.mainTitles[entries[i + scrollOffset]], -1, 160, 78 + i * 15, 2);
                } else {
                    graphics.setColor(6519725);
                    Renderer.drawText(graphics, texts[3][12], -1, 165, 78 + i * 15, 2);
                }
            } else {
                graphics.setColor(16777215);
                Renderer.drawText(graphics, texts[3][12], -1, 165, 78 + i * 15, 2);
            }
        }
        graphics.setColor(16777215);
        if (cursor + scrollOffset < itemCount) {
            for (int i = 0; i < Config.mainDescriptions[entries[cursor + scrollOffset]].length; i++)
                Renderer.drawGlyph(graphics, Config.mainDescriptions[entries[cursor + scrollOffset]][i], -1,
                        100 + i % 10 * 12, 140 + i / 10 * 12);
            return;
        }
        graphics.setColor(6519725);
        Renderer.drawText(graphics, texts[3][12], -1, 100, 140, 0);
    }

    /**
     * Draws a 130-pixel track with a 50-pixel zone centred on x 160 (x 135 to 185) and a narrower
     * inner zone, then moves the marker one step.
     */
    public final void drawMarkerBar(Graphics graphics) {
        barWidth = 50;
        drawPanel(graphics, 80, 40, 160, 160, true);
        graphics.setColor(11346242);
        graphics.fillRect(95, 150, 130, 8);
        graphics.setColor(6519725);
        graphics.drawRect(95, 150, 130, 8);
        graphics.setColor(65280);
        graphics.fillRect(160 - (barWidth >> 1), 151, barWidth, 7);
        graphics.setColor(8855416);
        // (barWidth >> 1) * 15 / 100 is 25 * 15 / 100 = 3, so the inner zone starts 3 pixels left
        // of centre and is 50 * 15 / 100 = 7 pixels wide.
        graphics.fillRect(160 - (barWidth >> 1) * 15 / 100, 151, barWidth * 15 / 100, 7);
        // The direction flips on reaching 100 or 220, and also every 20 ticks.
        if (markerX >= 220 || markerX <= 100 || markerTick % 20 == 0)
            markerForward = !markerForward;
        markerTick++;
        // Every 5 ticks the speed is re-rolled. From the starting 4 it becomes 5 plus
        // MathUtil.random(0, 20); once it is 5 or more it becomes 5 plus MathUtil.random(0, 10).
        if (markerTick % 5 == 0) {
            if (markerSpeed < 5)
                markerSpeed = 5 + MathUtil.random(0, 20);
            else
                markerSpeed = 5 + MathUtil.random(0, 10);
        }
        if (markerForward)
            markerX += markerSpeed;
        else
            markerX -= markerSpeed;
        // Clamps the marker to the track ends.
        if (markerX >= 220)
            markerX = 220;
        if (markerX <= 100)
            markerX = 100;
    }

    /**
     * Types 0 and 8 have no icon; other types draw frame LevelData.items[type][id][0] of
     * shopAnimation.
     */
    private static void drawItemIcon(Graphics graphics, int type, int id, int x, int y) {
        switch (type) {
            case 0:
                return;

            case 8:
                return;

            default:
                shopAnimation.drawFrame(graphics, LevelData.items[type][id][0], x, y);
                return;
        }
    }

    /**
     * A slot with an amount draws its icon and count. An empty slot draws as type 0, which draws
     * nothing.
     */
    private void drawInventoryItem(Graphics graphics, int type, int id, int amount, int x, int y) {
        if (amount > 0) {
            drawItemIcon(graphics, type, id, x, y);
            Renderer.drawNumber(graphics, amount, x + 4, y - 2, 5, 24);
            return;
        }
        drawItemIcon(graphics, 0, 0, x, y);
    }

    private static void drawMoney(Graphics graphics, int x, int y) {
        Renderer.drawNumber(graphics, GameState.money, 160, 198, 1, 20);
    }

    /**
     * Status page: the level, HP, energy and experience bars, the two stats from statIndices, the
     * weapon frame and the money.
     */
    private void drawStatus(Graphics graphics) {
        uiSheet.drawFrame(graphics, 2, 90, 180);
        uiSheet.drawFrame(graphics, 3, 91, 62);
        drawHeader(graphics, 0);
        uiSheet.drawFrame(graphics, 4, 95, 137);
        Renderer.drawString(graphics, "LV", 150, 70, 0, 16439945);
        Renderer.drawString(graphics, "HP", 150, 88, 0, 16439945);
        Renderer.drawString(graphics, "SP", 150, 106, 0, 16439945);
        Renderer.drawString(graphics, "EX", 150, 124, 0, 16439945);
        for (int i = 0; i < 4; i++)
            uiSheet.drawFrame(graphics, 5, 167, 82 + i * 18);
        for (int i = 0; i < 2; i++) {
            Renderer.drawText(graphics, texts[1][i + 38], 15, 98 + i * 66, 150, 0);
            // The two stats sit 70 pixels apart, read through statIndices 0 and 1.
            Renderer.drawNumber(graphics, GameState.player.getStat((byte) statIndices[i]), 130 + i * 70, 150, 2, 3);
        }
        for (int i = 0; i < 2; i++)
            uiSheet.drawFrame(graphics, 10, 110 + i * 66, 160);
        // The weapon picture is frame 41 + weapon level, as on page 9.
        uiSheet.drawFrame(graphics, 41 + GameState.equipment[0][3], 105, 190);
        uiSheet.drawFrame(graphics, 25, 107, 132);
        uiSheet.drawFrame(graphics, 49, 107, 183);
        uiSheet.drawFrame(graphics, 26, 145, 205);
        drawMoney(graphics, 160, 198);
        // the bars are drawn through clip windows sized by the current ratios
        Renderer.setClipping(true);
        // Each bar is clipped to 67 * value / maximum pixels; for example, 150 of 300 HP shows 33
        // pixels. Level is measured against 100.
        Renderer.clip(167, 0, 67 * GameState.level / 100, 140);
        uiSheet.drawFrame(graphics, 6, 167, 82);
        Renderer.clip(167, 0, 67 * GameState.exp / GameState.getMaxExp(), 190);
        uiSheet.drawFrame(graphics, 9, 167, 136);
        Renderer.clip(167, 0, 67 * GameState.player.hp / GameState.player.getStat((byte) statIndices[4]), 150);
        uiSheet.drawFrame(graphics, 7, 167, 100);
        Renderer.clip(167, 0, 67 * GameState.energy / GameState.maxEnergy, 170);
        uiSheet.drawFrame(graphics, 8, 167, 118);
        Renderer.setClipping(false);
        // The text ratios are drawn after clipping is turned off, so they are drawn in full.
        Renderer.drawRatio(graphics, GameState.level, 100, 200, 75);
        Renderer.drawRatio(graphics, GameState.player.hp, GameState.player.getStat((byte) statIndices[4]), 205, 93);
        Renderer.drawRatio(graphics, GameState.energy, GameState.maxEnergy, 205, 110);
        Renderer.drawRatio(graphics, GameState.exp, GameState.getMaxExp(), 200, 130);
    }

    public static void fillBox(Graphics graphics, int x, int y, int width, int height, int borderColor, int fillColor) {
        graphics.setColor(993345);
        graphics.fillRect(x, y, width, height);
        graphics.setColor(1110514);
        graphics.drawRect(x, y, width - 1, height - 1);
    }

    /**
     * Fills a rectangle and frames it; when restoreLeftKey is true it also clears hideLeftKey.
     */
    public final void drawPanel(Graphics graphics, int x, int y, int width, int height, boolean restoreLeftKey) {
        graphics.setColor(3026497);
        graphics.fillRect(x, y, width, height);
        Renderer.drawFrame(graphics, x, y, width, height, true);
        if (restoreLeftKey)
            showLeftKey();
    }

    /**
     * Returns to page 0 with the steps and selection cleared, and forces a redraw.
     */
    public final void reset() {
        resetState();
        dirty = true;
    }

    /**
     * Draws a 2x2 choice grid; cell i + 2 * j sits at column i, row j. The selected cell's label
     * uses frame 8 + index and the others 4 + index. The cursor sits at x 98 + (selected % 2) *
     * 75, y 43 + (selected / 2) * 75, so 3 gives 173, 118.
     */
    public final void drawShopChoice(Graphics graphics, int selected) {
        drawPanel(graphics, 72, 16, 176, 208, true);
        for (int i = 0; i < 2; i++) {
            for (int j = 0; j < 2; j++) {
                graphics.fillRoundRect(97 + i * 75, 42 + j * 75, 47, 47, 5, 5);
                shopIconSheet.drawFrame(graphics, i + (j << 1), 100 + i * 75, 85 + j * 75);
                shopIconSheet.drawFrame(graphics, (selected == i + (j << 1) ? 8 : 4) + i + (j << 1), 115 + i * 75 - 20,
                        105 + j * 75 + 5);
            }
        }
        drawCursor(graphics, 1, 45, 45, 98 + selected % 2 * 75, 43 + selected / 2 * 75);
        shopIconSheet.drawFrame(graphics, 12, 200, 55);
        frameCounter++;
    }

    /**
     * Eight bars for volume 0 to 8. Bar i takes the lit colour when i < level, is (i + 1) * 2
     * pixels tall and starts at y 106 + (7 - i) * 2, so every bar ends at y 122. The arrows show
     * only in a direction the level can still move.
     */
    public final void drawVolume(Graphics graphics) {
        hideLeftKey = true;
        drawPanel(graphics, 92, 45, 144, 168, true);
        uiSheet.drawFrame(graphics, 1, 215, 205);
        Renderer.drawText(graphics, texts[0][1], 1, 140, 70, 0);
        for (int i = 0; i < 8; i++)
            Renderer.fillColorRect(graphics, i < VolumeSlider.level ? 16776960 : 0, 120 + i * 10 + 4, 106 + (7 - i << 1),
                    9, i + 1 << 1);
        graphics.setColor(16711680);
        if (VolumeSlider.level != 0)
            Renderer.drawArrow(graphics, 115, 107, 8, 0);
        if (VolumeSlider.level != 8)
            Renderer.drawArrow(graphics, 215, 107, 8, 1);
    }

    /**
     * The title is frame titleIndex + 13 of uiSheet. The left soft key frame is skipped once when
     * hideLeftKey is set.
     */
    private void drawHeader(Graphics graphics, int titleIndex) {
        uiSheet.drawFrame(graphics, titleIndex + 13, 139, 60);
        uiSheet.drawFrame(graphics, 11, 92, 57);
        uiSheet.drawFrame(graphics, 12, 226, 57);
        if (!hideLeftKey)
            uiSheet.drawFrame(graphics, 0, 95, 210);
        else
            hideLeftKey = false;
        uiSheet.drawFrame(graphics, 1, 217, 210);
    }

    private void showLeftKey() {
        if (hideLeftKey)
            hideLeftKey = false;
    }

    /**
     * Styles 0 and 1 draw a blinking nested frame and advance the shared blinkTick, with style 1
     * adding two inner frames. Style 2 is a single rounded outline with no blinking, and other
     * styles draw nothing.
     */
    public final void drawCursor(Graphics graphics, int style, int width, int height, int x, int y) {
        switch (style) {
            case 0:
                graphics.setColor(16777215);
                graphics.drawRect(x + 1, y + 1, width - 2, height - 2);
                if (blinkTick % 6 == 0) {
                    graphics.setColor(16772897);
                    graphics.drawRoundRect(x, y, width, height, 2, 2);
                } else {
                    graphics.drawRect(x, y, width, height);
                    graphics.setColor(16772897);
                    graphics.drawRoundRect(x - 1, y - 1, width + 2, height + 2, 2, 2);
                }
                graphics.drawRect(x + 2, y + 2, width - 4, height - 4);
                blinkTick++;
                if (blinkTick > 6) {
                    blinkTick = 0;
                    return;
                }
                break;

            case 1:
                graphics.setColor(16777215);
                graphics.drawRect(x + 1, y + 1, width - 2, height - 2);
                if (blinkTick % 6 == 0) {
                    graphics.setColor(16772897);
                    graphics.drawRoundRect(x, y, width, height, 2, 2);
                } else {
                    graphics.drawRect(x, y, width, height);
                    graphics.setColor(16772897);
                    graphics.drawRoundRect(x - 1, y - 1, width + 2, height + 2, 2, 2);
                }
                graphics.setColor(16772897);
                graphics.drawRect(x + 2, y + 2, width - 4, height - 4);
                graphics.setColor(12999168);
                graphics.drawRect(x + 3, y + 3, width - 6, height - 6);
                blinkTick++;
                if (blinkTick > 6) {
                    blinkTick = 0;
                    return;
                }
                break;

            case 2:
                graphics.setColor(16772897);
                graphics.drawRoundRect(x, y, width, height, 2, 2);
                break;

            default:
                break;
        }
    }

    /**
     * Draws two rails 12 pixels apart and a centre track whose length is the bar length minus 54,
     * starting 27 pixels below y.
     */
    private static void drawScrollBar(Graphics graphics, int length, int x, int y) {
        graphics.setColor(8395583);
        graphics.drawLine(x, y + 5, x, y + length - 5);
        graphics.drawLine(x + 12, y + 5, x + 12, y + length - 5);
        graphics.setColor(13511234);
        graphics.drawRoundRect(x + 5, y + 27, 2, length - 54, 3, 3);
        graphics.setColor(8395583);
        graphics.drawLine(x + 6, y + 28, x + 6, y + length - 28);
    }

    /**
     * Draws a box in one of the palettes styles: bands, framed panels, stripes or slanted lines.
     * Styles 15 to 17, 19 and 26 recurse into the style named by the palette's first entry, and
     * styles 100 and 101 draw a two-colour outline centred on x, y.
     */
    public final void drawStyledBox(Graphics graphics, int style, int x, int y, int width, int height) {
        switch (style) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 14:
            case 18:
            case 21:
            case 24:
                // The first two colours are one-pixel lines. Each further colour i fills a
                // rectangle inset by i - 2 at the sides and starting i pixels down, so later
                // colours stack inward.
                graphics.setColor(palettes[style][0]);
                graphics.fillRect(x, y, width, 1);
                graphics.setColor(palettes[style][1]);
                graphics.fillRect(x, y + 1, width, 1);
                for (int i = 2; i < palettes[style].length; i++) {
                    graphics.setColor(palettes[style][i]);
                    graphics.fillRect(x + (i - 2), y + i, width - 2 * (i - 2), height - i);
                }
                return;

            case 4:
            case 5:
            case 7:
            case 13:
            case 20:
            case 22:
            case 23:
            case 25:
                // These styles draw as a plain panel and ignore their palette rows.
                drawPanel(graphics, x, y, width, height, false);
                return;

            case 6:
                // Style 6 draws a base fill, a bevel with colour 1 on the top and left and colour
                // 2 on the bottom and right, an inner fill and a highlight line. The remaining
                // colours nest inward one pixel at a time.
                graphics.setColor(palettes[style][0]);
                graphics.fillRect(x, y, width, height);
                graphics.setColor(palettes[style][1]);
                graphics.fillRect(x + 1, y + 1, width - 2, 1);
                graphics.fillRect(x + 1, y + 1, 1, height - 2);
                graphics.setColor(palettes[style][2]);
                graphics.fillRect(x + 2, y + height - 2, width - 3, 1);
                graphics.fillRect(x + width - 2, y + 2, 1, height - 3);
                graphics.setColor(palettes[style][3]);
                graphics.fillRect(x + 3, y + 3, width - 6, height - 6);
                graphics.setColor(palettes[style][4]);
                graphics.fillRect(x + 4, y + 4, width - 8, 1);
                for (int i = 5; i < palettes[style].length; i++) {
                    graphics.setColor(palettes[style][i]);
                    graphics.fillRect(x + (i - 5) + 3, y + 3 + (i - 5), width - 2 * (i - 5) - 6, height - 6 - (i - 5));
                }
                return;

            case 8:
            case 9:
                // Stripes: colour i fills the one-pixel row y + i across the full width.
                for (int i = 0; i < palettes[style].length; i++) {
                    graphics.setColor(palettes[style][i]);
                    graphics.fillRect(x, y + i, width, 1);
                }
                return;

            case 10:
            case 11:
            case 12:
                // Slanted lines: row i runs from x + 5 - i to x + 4 - i + width, so each row
                // shifts one pixel left. Nothing is drawn when width is 0 or less.
                if (width > 0) {
                    for (int i = 0; i < palettes[style].length; i++) {
                        graphics.setColor(palettes[style][i]);
                        graphics.drawLine(x + 5 - i, y + i, x - i + 4 + width, y + i);
                    }
                    return;
                }
                break;

            case 15:
            case 16:
            case 17:
            case 19:
                // The box is shrunk by 7 pixels at the top and 6 at the bottom. Each colour after
                // the first then steps in one pixel, and the inner remainder is drawn as the
                // nested style; style 15 (4 entries) steps in three times and nests style 20, a
                // panel.
                y += 7;
                height -= 13;
                for (int i = 0; i < palettes[style].length - 1; i++) {
                    graphics.setColor(palettes[style][i + 1]);
                    graphics.fillRect(x + i, y + i, width - (i << 1), height - (i << 1));
                }
                drawStyledBox(graphics, palettes[style][0], x + (palettes[style].length - 1), y + (palettes[style].length - 1),
                        width - 2 * (palettes[style].length - 1), height - 2 * (palettes[style].length - 1));
                return;

            case 26:
                drawStyledBox(graphics, palettes[style][0], x, y, width, height);
                return;

            case 100:
                graphics.setColor(16777215);
                // Here x and y are the centre, so the outline starts width / 2 to the left and
                // height / 2 above.
                graphics.drawRect(x - (width >> 1), y - (height >> 1), width - 1, height - 1);
                graphics.setColor(15914139);
                graphics.drawRect(x - (width >> 1) + 1, y - (height >> 1) + 1, width - 3, height - 3);
                return;

            case 101:
                graphics.setColor(38539);
                graphics.drawRect(x - (width >> 1), y - (height >> 1), width - 1, height - 1);
                graphics.setColor(7077876);
                graphics.drawRect(x - (width >> 1) + 1, y - (height >> 1) + 1, width - 3, height - 3);
                break;

            default:
                break;
        }
    }

    /**
     * LevelData.itemTexts[type] holds a pair per item: the name at 2 * id and the description at 2
     * * id + 1. Type 0 has no text.
     */
    public static void drawItemName(Graphics graphics, int type, int id, int x, int y, int anchor) {
        if (type == 0)
            return;
        Renderer.drawText(graphics, LevelData.itemTexts[type][id << 1], 12, x, y, anchor);
    }

    private static void drawItemDescription(Graphics graphics, int type, int id, int x, int y, int perLine) {
        if (type == 0)
            return;
        // Description glyphs wrap every perLine glyphs and are 12 pixels apart.
        for (int i = 0; i < LevelData.itemTexts[type][(id << 1) + 1].length; i++)
            Renderer.drawGlyph(graphics, LevelData.itemTexts[type][(id << 1) + 1][i], 12, x + i % perLine * 12,
                    y + i / perLine * 12);
    }

    /**
     * Places the count symbol and number 12 pixels after the name and 6 pixels lower, measuring
     * the name at 12 pixels per glyph.
     */
    public final void drawItemWithCount(Graphics graphics, int type, int id, int x, int y, int amount, int unused) {
        drawItemName(graphics, type, id, x, y, 0);
        int countX = x + LevelData.itemTexts[type][id << 1].length * 12;
        y += 6;
        countX += 12;
        Renderer.drawSymbol(graphics, 3, countX, y, 1, 10);
        Renderer.drawNumber(graphics, amount, countX, y, 1, 6);
    }

    /**
     * Loading screen: the second image is revealed left to right through a clip progress * 262 /
     * 10 pixels wide starting at x 20. Progress runs from 0 to 10, so 5 reveals 131 pixels.
     */
    public final void drawLoading(Graphics graphics, int progress) {
        Renderer.fillColorRect(graphics, 0, 0, 0, 320, 240);
        graphics.drawImage(loadingImage1, 160, 120, 3);
        graphics.setClip(20, 0, progress * 262 / 10, 240);
        graphics.drawImage(loadingImage2, 160, 120, 3);
        graphics.setClip(0, 0, 320, 240);
        graphics.setColor(16777215);
        // The tip wraps at 314 / charWidth glyphs per line. A tip that fits is centred on x 160, a
        // longer one starts at x 3, and once it fills a line it starts 8 pixels higher (anchor 20
        // is TOP | LEFT). With charWidth 12 that is 26 glyphs per line.
        byte perLine = (byte) (314 / TextMetrics.charWidth);
        for (byte i = 0; i < MainCanvas.tipTexts[MainCanvas.tipIndex].length; i++) {
            graphics.drawChar(MainCanvas.tipTexts[MainCanvas.tipIndex][i],
                    160 - (MainCanvas.tipTexts[MainCanvas.tipIndex].length * TextMetrics.charWidth < 314
                            ? MainCanvas.tipTexts[MainCanvas.tipIndex].length * TextMetrics.charWidth / 2 : 157)
                            + TextMetrics.charWidth * (i % perLine),
                    220 - (MainCanvas.tipTexts[MainCanvas.tipIndex].length / perLine > 0 ? 8 : 0)
                            + TextMetrics.lineHeight * (i / perLine), 20);
        }
    }

    /**
     * Opens the teleport picker. It counts the unlocked teleports, puts the one on the current map
     * (or teleport 0 when none is) first, lists the other unlocked ones after it, and scrolls the
     * map to the first.
     */
    public final void openTeleport() {
        dirty = true;
        MainCanvas.showTeleport = true;
        itemCount = 0;
        cursor = -1;
        // When several unlocked teleports share the current map, the last one found is chosen.
        for (int i = 0; i < Config.teleports.length; i++) {
            if (Config.teleportUnlocked[i]) {
                itemCount++;
                if (Config.teleports[i][0] == Config.currentMap)
                    cursor = i;
            }
        }
        // Teleport 0, listed first when none matched, takes a slot of its own if it is locked.
        entries = new short[cursor == -1 && !Config.teleportUnlocked[0] ? itemCount + 1 : itemCount];
        if (cursor == -1)
            entries[0] = 0;
        else
            entries[0] = (short) cursor;
        itemCount = 1;
        for (short i = 0; i < Config.teleports.length; i++) {
            if (Config.teleportUnlocked[i] && i != entries[0]) {
                entries[itemCount] = i;
                itemCount++;
            }
        }
        cursor = 0;
        // The scroll puts the chosen box's centre near screen point (160, 136): the box is drawn
        // at place[3] / 2 - itemType, which is 160 - place[5] / 4, and is place[5] / 2 wide.
        itemType = -160 + (Config.teleports[entries[cursor]][3] >> 1) + (Config.teleports[entries[cursor]][5] >> 2);
        itemId = -136 + (Config.teleports[entries[cursor]][4] >> 1) + (Config.teleports[entries[cursor]][6] >> 2);
    }

    /**
     * Handles picker keys. Keys 8 and 4 move the selection within the list and rescroll. Confirm
     * closes the picker and returns the chosen teleport's stage id, or -1 when that stage is the
     * current map; key 8192 closes it. Every other path returns -1.
     */
    public final int updateTeleport() {
        if (Engine.keyStates != 0)
            dirty = true;
        if (MainCanvas.isPressed(8)) {
            // The selection is clamped, not wrapped, at both ends of the list.
            cursor = --cursor < 0 ? 0 : cursor;
            itemType = -160 + (Config.teleports[entries[cursor]][3] >> 1) + (Config.teleports[entries[cursor]][5] >> 2);
            itemId = -136 + (Config.teleports[entries[cursor]][4] >> 1) + (Config.teleports[entries[cursor]][6] >> 2);
        } else if (MainCanvas.isPressed(4)) {
            cursor = ++cursor >= itemCount ? itemCount - 1 : cursor;
            itemType = -160 + (Config.teleports[entries[cursor]][3] >> 1) + (Config.teleports[entries[cursor]][5] >> 2);
            itemId = -136 + (Config.teleports[entries[cursor]][4] >> 1) + (Config.teleports[entries[cursor]][6] >> 2);
        } else {
            if (MainCanvas.isPressed(4112)) {
                MainCanvas.showTeleport = false;
                // startX, startY and stageId are set together, so the caller can start the map
                // change from the returned id alone.
                if (Config.teleports[entries[cursor]][0] != Config.currentMap) {
                    Config.startX = Config.teleports[entries[cursor]][1];
                    Config.startY = Config.teleports[entries[cursor]][2];
                    Config.stageId = Config.teleports[entries[cursor]][0];
                    return Config.teleports[entries[cursor]][0];
                }
                return -1;
            }
            if (MainCanvas.isPressed(8192))
                MainCanvas.showTeleport = false;
        }
        return -1;
    }

    /**
     * Starts a story. It loads the text table /s/tt<textIndex>.hy when textIndex is 0 or more and
     * the image /u/tt<imageIndex> when imageIndex is 0 or more. The total length is 5 units per
     * glyph, or 60 units without text.
     */
    public final void startStory(byte textIndex, byte imageIndex) {
        storyActive = true;
        if (textIndex >= 0) {
            DataInputStream in = new DataInputStream(getClass()
                    .getResourceAsStream(new StringBuffer().append("/s/tt").append(textIndex).append(".hy").toString()));
            try {
                storyText = MathUtil.readTable(in);
                in.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Five units per glyph means a glyph appears every five updates at speed 1.
            storyLength = 0;
            for (int i = 0; i < storyText.length; i++)
                storyLength += storyText[i].length * 5;
            storyLine = 0;
            storyChar = 0;
        } else {
            storyLength = 60;
        }
        storyProgress = 0;
        if (imageIndex >= 0)
            storyImage = MathUtil.loadImage(new StringBuffer().append("/u/tt").append(imageIndex).toString());
    }

    /**
     * Clears the screen with 24x24 opaque black tiles (14 by 11 tiles, 336 by 264 pixels, covering
     * 320 by 240), draws the image centred, then draws the story text in pages of five lines.
     */
    public final void drawStory(Graphics graphics) {
        int[] black = new int[576];
        for (int i = 0; i < black.length; i++)
            black[i] = -16777216;
        for (int i = 0; i < 14; i++)
            for (int j = 0; j < 11; j++)
                Renderer.drawRGB(graphics, black, 0, 24, i * 24, j * 24, 24, 24, true);
        if (storyImage != null)
            Renderer.drawImage(graphics, storyImage, 0, 160, 120, 3);
        if (storyText != null) {
            itemCount = storyLine % 5;
            scrollOffset = storyLine / 5 * 5;
            graphics.setColor(0);
            for (int i = 0; i <= itemCount; i++) {
                if (i == itemCount) {
                    // Each glyph is drawn four times in black, offset one pixel up, down, left and
                    // right, then in white on top, which gives an outline. Lines are centred on x
                    // 160 and are 20 pixels apart from y 72.
                    for (int j = 0; j <= storyChar; j++) {
                        graphics.setColor(0);
                        Renderer.drawGlyph(graphics, storyText[scrollOffset + i][j], -1,
                                160 - storyText[scrollOffset + i].length * 12 / 2 + j * 12, 72 + i * 20 - 1);
                        Renderer.drawGlyph(graphics, storyText[scrollOffset + i][j], -1,
                                160 - storyText[scrollOffset + i].length * 12 / 2 + j * 12, 72 + i * 20 + 1);
                        Renderer.drawGlyph(graphics, storyText[scrollOffset + i][j], -1,
                                160 - storyText[scrollOffset + i].length * 12 / 2 + j * 12 - 1, 72 + i * 20);
                        Renderer.drawGlyph(graphics, storyText[scrollOffset + i][j], -1,
                                160 - storyText[scrollOffset + i].length * 12 / 2 + j * 12 + 1, 72 + i * 20);
                        graphics.setColor(16777215);
                        Renderer.drawGlyph(graphics, storyText[scrollOffset + i][j], -1,
                                160 - storyText[scrollOffset + i].length * 12 / 2 + j * 12, 72 + i * 20);
                    }
                } else {
                    for (int j = 0; j < storyText[scrollOffset + i].length; j++) {
                        graphics.setColor(0);
                        Renderer.drawGlyph(graphics, storyText[scrollOffset + i][j], -1,
                                160 - storyText[scrollOffset + i].length * 12 / 2 + j * 12, 72 + i * 20 - 1);
                        Renderer.drawGlyph(graphics, storyText[scrollOffset + i][j], -1,
                                160 - storyText[scrollOffset + i].length * 12 / 2 + j * 12, 72 + i * 20 + 1);
                        Renderer.drawGlyph(graphics, storyText[scrollOffset + i][j], -1,
                                160 - storyText[scrollOffset + i].length * 12 / 2 + j * 12 - 1, 72 + i * 20);
                        Renderer.drawGlyph(graphics, storyText[scrollOffset + i][j], -1,
                                160 - storyText[scrollOffset + i].length * 12 / 2 + j * 12 + 1, 72 + i * 20);
                        graphics.setColor(16777215);
                        Renderer.drawGlyph(graphics, storyText[scrollOffset + i][j], -1,
                                160 - storyText[scrollOffset + i].length * 12 / 2 + j * 12, 72 + i * 20);
                    }
                }
            }
        }
        graphics.setColor(16777215);
        // The texts[13][0] label sits at the bottom right, just above the bottom edge.
        Renderer.drawText(graphics, texts[13][0], -1, 295, 240 - TextMetrics.lineHeight - 2, 0);
    }

    /**
     * Advances the story one frame. Progress stops at storyLength - 2; at that point a text story
     * ends at once and an image-only story waits for confirm. The back key ends either kind early.
     */
    public final void updateStory() {
        if (storyProgress >= storyLength - 2) {
            if (storyText != null) {
                endStory();
                return;
            }
            if (MainCanvas.isPressed(4112)) {
                endStory();
                return;
            }
        } else {
            if (MainCanvas.isPressed(8192)) {
                endStory();
            } else if (Engine.isKeyHeld(16) && storyText != null) {
                storyProgress += storySpeed << 2;
                storyChar++;
            } else {
                storyProgress += storySpeed;
                if (storyProgress % 5 == 0)
                    storyChar++;
            }
            // At the end of a line the next line starts. After every fifth line, or the last line,
            // the calling thread sleeps for one second so the full page stays on screen; the last
            // line also ends the story.
            if (storyText != null && storyChar >= storyText[storyLine].length) {
                storyChar = 0;
                storyLine++;
                if (storyLine % 5 == 0 || storyLine >= storyText.length) {
                    if (storyLine >= storyText.length)
                        endStory();
                    try {
                        Thread.sleep(1000L);
                        return;
                    } catch (Exception e) {
                        return;
                    }
                }
            }
        }
    }

    /**
     * Clears the active flag and drops the text and image so a later story starts fresh.
     */
    private void endStory() {
        storyActive = false;
        storyImage = null;
        storyText = null;
    }

    /**
     * Opens the shop overlay on row id of Config.shopItems, on the stock tab, with the selection
     * at the start and the step at 0. resetState also sets page to 0.
     */
    public final void openShop(int type, int id) {
        shopType = type;
        shopId = id;
        initShop();
        // itemCount is set after initShop, which counts row 0, so the grid uses this row's length.
        itemCount = Config.shopItems[id].length;
        resetState();
        MainCanvas.showShop = true;
        subState = 0;
    }

    /**
     * Starts the five-step progress bar from empty and raises MainCanvas.showProgress. resetState
     * also sets page to 0.
     */
    public final void openProgress(int type, int id) {
        shopType = type;
        shopId = id;
        resetState();
        MainCanvas.showProgress = true;
        progressTick = 0;
        progressIndex = 0;
        for (int i = 0; i < progressSteps.length; i++)
            progressSteps[i] = 0;
    }

    /**
     * Advances the progress. Every 21 calls the current step gains 1, and a third gain caps it at
     * 2 and moves to the next step, so each step takes 63 calls and all five take 315. Returns
     * false once the last step is full.
     */
    public final boolean updateProgress() {
        progressTick++;
        if (progressTick > 20) {
            progressSteps[progressIndex]++;
            progressTick = 0;
            if (progressSteps[progressIndex] > 2) {
                progressSteps[progressIndex] = 2;
                progressIndex++;
            }
        }
        if (progressIndex == progressSteps.length)
            return false;
        return true;
    }

    public final void updateShop() {
        // Shop overlay steps: 0 tab bar, 1 grid of four visible rows, 2 option popup, 3 buy count,
        // 4 sell count, 5 wait for the SaveData flow, 6 choose a shortcut slot.
        outer:
        switch (subState) {
            case 0:
                if (MainCanvas.hasPrompt) {
                    if (MainCanvas.isPressed(12304)) {
                        MainCanvas.hasPrompt = false;
                        return;
                    }
                    break;
                }
                if (MainCanvas.isPressed(8192)) {
                    MainCanvas.showShop = false;
                    return;
                }
                // Mask 3 is 1 | 2, so either side key swaps the tab. The stock tab loads row
                // shopId, the bag tab loads the bag, and both reset the grid.
                if (MainCanvas.isPressed(3)) {
                    cursor = cursor == 1 ? 0 : 1;
                    if (cursor == 0) {
                        initShop();
                        itemCount = Config.shopItems[shopId].length;
                        return;
                    }
                    initInventory();
                    return;
                }
                // Mask 4116 enters the grid, only while the tab's list is not empty.
                if (MainCanvas.isPressed(4116) && itemCount > 0) {
                    column = 0;
                    subState = 1;
                    return;
                }
                break;

            case 1:
                if (MainCanvas.isPressed(8192)) {
                    subState = 0;
                    return;
                }
                if (MainCanvas.isPressed(4)) {
                    // Same scroller as the bag page, but four rows show, so the view scrolls only
                    // when there are more than four rows.
                    if (row == 3 && scrollOffset < (itemCount % 6 == 0 ? itemCount / 6 : itemCount / 6 + 1) - 4)
                        scrollOffset++;
                    row = ++row > 3 ? 3 : row < (itemCount % 6 == 0 ? itemCount / 6 : itemCount / 6 + 1) ? row : row - 1;
                    if ((row + scrollOffset) * 6 + column > itemCount - 1) {
                        column = itemCount - (row + scrollOffset) * 6 - 1;
                        return;
                    }
                    break;
                }
                if (MainCanvas.isPressed(8)) {
                    if (scrollOffset == 0 && row == 0)
                        subState = 0;
                    if (row == 0 && scrollOffset > 0)
                        scrollOffset--;
                    row = --row < 0 ? 0 : row;
                    if ((row + scrollOffset) * 6 + column > itemCount - 1) {
                        column = itemCount - (row + scrollOffset) * 6 - 1;
                        return;
                    }
                    break;
                }
                if (MainCanvas.isPressed(1)) {
                    column = ++column > 5 ? 0 : column;
                    if ((row + scrollOffset) * 6 + column > itemCount - 1) {
                        column = itemCount - (row + scrollOffset) * 6 - 1;
                        return;
                    }
                    break;
                }
                if (MainCanvas.isPressed(2)) {
                    column = --column < 0 ? 5 : column;
                    if ((row + scrollOffset) * 6 + column > itemCount - 1) {
                        column = itemCount - (row + scrollOffset) * 6 - 1;
                        return;
                    }
                    break;
                }
                if (MainCanvas.isPressed(4112)) {
                    // On the bag tab the popup depends on the item. Types other than 3 can only be
                    // sold (menuType 3). Among type 3, effects 23 and 25, effect 22 above level
                    // 36, and effect 24 outside levels 37 to 62 are also sell-only. Usable items
                    // offer bind, use and sell for effects 8 and 21 (menuType 2), and use and sell
                    // otherwise (menuType 4).
                    menuType = 1 + cursor;
                    if (cursor == 1) {
                        // entries takes the selected bag row by reference and stays set for the
                        // popup's use and sell actions.
                        entries = GameState.bag[1][(row + scrollOffset) * 6 + column];
                        if (entries[0] != 3) {
                            menuType = 3;
                        } else if (LevelData.items[entries[0]][entries[1]][6] != 23
                                && LevelData.items[entries[0]][entries[1]][6] != 25
                                && (LevelData.items[entries[0]][entries[1]][6] != 22 || GameState.level <= 36)
                                && (LevelData.items[entries[0]][entries[1]][6] != 24
                                        || GameState.level > 36 && GameState.level < 63)) {
                            if (LevelData.items[entries[0]][entries[1]][6] != 8
                                    && LevelData.items[entries[0]][entries[1]][6] != 21)
                                menuType = 4;
                            else
                                menuType = 2;
                        } else {
                            menuType = 3;
                        }
                    }
                    subState = 2;
                    return;
                }
                break;

            case 2:
                if (MainCanvas.hasPrompt) {
                    // Dismissing a message returns to the grid, or to the tab bar if the list is
                    // now empty.
                    if (MainCanvas.isPressed(12304)) {
                        MainCanvas.hasPrompt = false;
                        if (itemCount <= 0) {
                            subState = 0;
                            return;
                        }
                        optionIndex = 0;
                        subState = 1;
                        return;
                    }
                    break;
                }
                if (MainCanvas.isPressed(8192)) {
                    optionIndex = 0;
                    subState = 1;
                    return;
                }
                if (MainCanvas.isPressed(4)) {
                    optionIndex = ++optionIndex >= optionMenus[menuType].length ? 0 : optionIndex;
                    return;
                }
                if (MainCanvas.isPressed(8)) {
                    optionIndex = --optionIndex < 0 ? optionMenus[menuType].length - 1 : optionIndex;
                    return;
                }
                if (MainCanvas.isPressed(4112)) {
                    switch (optionMenus[menuType][optionIndex]) {
                        case 0:
                            // Choice 0 opens the shortcut slot step at slot 0.
                            shortcutSlot = 0;
                            subState = 6;
                            break;

                        case 2:
                            // Selling reads the row again, so count starts at the current stack
                            // size.
                            entries = GameState.bag[1][(row + scrollOffset) * 6 + column];
                            count = entries[2];
                            price = LevelData.items[entries[0]][entries[1]][2] * count;
                            subState = 4;
                            break outer;

                        case 7:
                            // Buying prices row shopId of the stock with the same 15 / 10 markup
                            // as page 8.
                            count = 1;
                            price = LevelData.items[Config.shopItems[shopId][(row + scrollOffset) * 6 + column][0]]
                                    [Config.shopItems[shopId][(row + scrollOffset) * 6 + column][1]][2] * 15 / 10;
                            subState = 3;
                            break outer;

                        case 11:
                            optionIndex = 0;
                            subState = 1;
                            break outer;

                        case 16: {
                            // Use is refused for effect 8 at full HP and for effect 20 during the
                            // cooldown in statusTable[13][0].
                            if (LevelData.items[entries[0]][entries[1]][6] == 8
                                    && GameState.player.hp >= GameState.player.getStat((byte) 3)) {
                                MessageBox.getInstance().show(5, "生命值已满！".toCharArray());
                                break outer;
                            }
                            if (LevelData.items[entries[0]][entries[1]][6] == 20 && GameState.player.statusTable[13][0] > 0) {
                                MessageBox.getInstance().show(5, "冷却中！".toCharArray());
                                break outer;
                            }
                            // After use the bag is recounted and the cursor steps back when it is
                            // past the end, as on the bag page.
                            GameState.getInstance().useItem(entries[0], entries[1]);
                            itemCount = 0;
                            for (int i = GameState.bag[1].length - 1; i >= 0; i--)
                                if (GameState.bag[1][i][2] != 0) {
                                    itemCount = i + 1;
                                    break;
                                }
                            if (itemCount <= 0) {
                                optionIndex = 0;
                                subState = 0;
                            } else if ((row + scrollOffset) * 6 + column >= itemCount) {
                                column--;
                                if (column < 0) {
                                    if (scrollOffset > 0)
                                        scrollOffset--;
                                    else
                                        row--;
                                    column = 5;
                                }
                            }
                            MessageBox.getInstance().show(5, "物品使用成功！".toCharArray());
                            if (cursor == 1) {
                                countInventory();
                                break outer;
                            }
                            break;
                        }

                        default:
                            break;
                    }
                    return;
                }
                break;

            case 3:
                if (MainCanvas.hasPrompt) {
                    if (MainCanvas.isPressed(12304)) {
                        MainCanvas.hasPrompt = false;
                        // pendingAction 1 starts the money pack flow and waits in step 5; 2
                        // returns to the grid.
                        switch (pendingAction) {
                            case 1:
                                subState = 2;
                                SaveData.getInstance().start(SaveData.moneyPack, 2);
                                MainCanvas.showOverlay = true;
                                subState = 5;
                                break outer;

                            case 2:
                                optionIndex = 0;
                                subState = 1;
                                break;

                            default:
                                break;
                        }
                        return;
                    }
                    break;
                }
                if (MainCanvas.isPressed(2)) {
                    // The count wraps 1 to 100, and the total is recomputed with the markup on
                    // every change.
                    count = --count <= 0 ? 100 : count;
                    price = count * LevelData.items[Config.shopItems[shopId][(scrollOffset + row) * 6 + column][0]]
                            [Config.shopItems[shopId][(scrollOffset + row) * 6 + column][1]][2] * 15 / 10;
                    return;
                }
                if (MainCanvas.isPressed(1)) {
                    count = ++count > 100 ? 1 : count;
                    price = count * LevelData.items[Config.shopItems[shopId][(scrollOffset + row) * 6 + column][0]]
                            [Config.shopItems[shopId][(scrollOffset + row) * 6 + column][1]][2] * 15 / 10;
                    return;
                }
                if (MainCanvas.isPressed(4112)) {
                    // A shortage sets pendingAction 1; a purchase takes the price, adds a new
                    // stack and sets 2.
                    if (GameState.money < price) {
                        MessageBox.getInstance().show(5, "金钱不足！".toCharArray());
                        pendingAction = 1;
                        return;
                    }
                    MessageBox.getInstance().show(5, "购买成功！".toCharArray());
                    GameState.getInstance();
                    GameState.addMoney(-price);
                    GameState.getInstance().addItem(LevelData.createItem(
                            Config.shopItems[shopId][(scrollOffset + row) * 6 + column][0],
                            Config.shopItems[shopId][(scrollOffset + row) * 6 + column][1], count));
                    pendingAction = 2;
                    return;
                }
                if (MainCanvas.isPressed(8192)) {
                    subState = 2;
                    return;
                }
                break;

            case 4:
                if (MainCanvas.hasPrompt) {
                    if (MainCanvas.isPressed(12304)) {
                        MainCanvas.hasPrompt = false;
                        itemCount = 0;
                        for (int i = GameState.bag[1].length - 1; i >= 0; i--)
                            if (GameState.bag[1][i][2] != 0) {
                                itemCount = i + 1;
                                break;
                            }
                        if (itemCount <= 0) {
                            optionIndex = 0;
                            subState = 0;
                            return;
                        }
                        optionIndex = 0;
                        subState = 1;
                        return;
                    }
                    break;
                }
                if (MainCanvas.isPressed(2)) {
                    // The sell count wraps from 1 to the stack size; price is entry 2 times count.
                    count = --count <= 0 ? entries[2] : count;
                    price = LevelData.items[entries[0]][entries[1]][2] * count;
                    return;
                }
                if (MainCanvas.isPressed(1)) {
                    count = ++count > entries[2] ? 1 : count;
                    price = LevelData.items[entries[0]][entries[1]][2] * count;
                    return;
                }
                // A sale adds the money, removes the items, recounts the bag and repositions the
                // cursor, then recounts once more while on the bag tab.
                if (MainCanvas.isPressed(4112)) {
                    GameState.getInstance();
                    GameState.addMoney(price);
                    GameState.getInstance().removeItem(entries[0], entries[1], count);
                    itemCount = 0;
                    for (int i = GameState.bag[1].length - 1; i >= 0; i--)
                        if (GameState.bag[1][i][2] != 0) {
                            itemCount = i + 1;
                            break;
                        }
                    if (itemCount <= 0) {
                        optionIndex = 0;
                        subState = 0;
                    } else if ((row + scrollOffset) * 6 + column >= itemCount) {
                        column--;
                        if (column < 0) {
                            if (scrollOffset > 0)
                                scrollOffset--;
                            else
                                row--;
                            column = 5;
                        }
                    }
                    if (cursor == 1)
                        countInventory();
                    MessageBox.getInstance().show(5, "出售成功！".toCharArray());
                    return;
                }
                if (MainCanvas.isPressed(8192)) {
                    subState = 2;
                    return;
                }
                if (MainCanvas.isPressed(4112)) {
                    optionIndex = 0;
                    subState = 1;
                    return;
                }
                break;

            case 5:
                // When the flow ends, the overlay flag is cleared and the popup shows again.
                if (!SaveData.getInstance().isRunning()) {
                    MainCanvas.showOverlay = false;
                    MainCanvas.requestRedraw();
                    subState = 2;
                    return;
                }
                break;

            case 6:
                if (MainCanvas.hasPrompt) {
                    if (MainCanvas.isPressed(12304)) {
                        MainCanvas.hasPrompt = false;
                        shortcutSlot = 0;
                        subState = 1;
                        return;
                    }
                    break;
                }
                if (MainCanvas.isPressed(2)) {
                    // Slots wrap over 0 to 3. Confirm binds the selected bag item's type and id to
                    // the slot and stays in this step.
                    shortcutSlot = --shortcutSlot < 0 ? 3 : shortcutSlot;
                    return;
                }
                if (MainCanvas.isPressed(1)) {
                    shortcutSlot = ++shortcutSlot > 3 ? 0 : shortcutSlot;
                    return;
                }
                if (MainCanvas.isPressed(4112)) {
                    entries = GameState.bag[1][(row + scrollOffset) * 6 + column];
                    GameState.getInstance();
                    GameState.setShortcut(shortcutSlot, entries[0], entries[1]);
                    MessageBox.getInstance().show(5, "设置成功！".toCharArray());
                    return;
                }
                if (MainCanvas.isPressed(8192)) {
                    shortcutSlot = 0;
                    subState = 2;
                }
                break;

            default:
                break;
        }
    }

    /**
     * The teleport list over the world map at half scale, scrolled by itemType and itemId so that
     * the chosen place sits in the middle; the places are boxes on it and their names a list below.
     */
    public final void drawTeleport(Graphics graphics) {
        graphics.setColor(946272);
        graphics.fillRect(0, 0, 320, 240);
        // Box i belongs to entries[i]. Its position halves entries 3 and 4 of the teleport row,
        // and its size halves entries 5 and 6.
        for (int i = 0; i < itemCount; i++) {
            short[] place = Config.teleports[entries[i]];
            graphics.setColor(i == cursor ? 16705972 : 8164493);
            graphics.fillRect((place[3] >> 1) - itemType, (place[4] >> 1) - itemId, place[5] >> 1, place[6] >> 1);
        }
        drawPanel(graphics, 90, 170, 140, 62, true);
        // Names come from the odd entries of Config.mapTexts for each teleport's stage, 18 pixels
        // apart, with the cursor frame 8 pixels above the selected name.
        for (int i = 0; i < itemCount; i++)
            Renderer.drawText(graphics, Config.mapTexts[(Config.teleports[entries[i]][0] << 1) + 1], cursor == i ? 3 : 0, 160,
                    185 + i * 18, 2);
        drawCursor(graphics, 2, 120, 16, 100, 177 + cursor * 18);
    }

    /**
     * The five steps of the timed progress, each filled by its count of 2.
     */
    public final void drawProgress(Graphics graphics) {
        drawPanel(graphics, 70, 95, 180, 50, false);
        // Step i's slot starts at x 85 + 31 * i, and its fill is 13 pixels per count, so a count
        // of 2 fills all 26 pixels.
        for (int i = 0; i < progressSteps.length; i++) {
            graphics.setColor(946272);
            graphics.fillRect(85 + i * 31, 112, 26, 16);
            graphics.setColor(16705972);
            graphics.fillRect(85 + i * 31, 112, 13 * progressSteps[i], 16);
        }
    }

    /**
     * Shop overlay view: the tab bar, a 6 by 4 grid of 30-pixel cells, the selected item's name,
     * price and description, and then the layer for the current step.
     */
    public final void drawShop(Graphics graphics) {
        graphics.setColor(2237484);
        graphics.fillRect(50, 20, 220, 135);
        graphics.fillRect(50, 157, 220, 70);
        Renderer.drawFrame(graphics, 50, 20, 220, 135, false);
        Renderer.drawFrame(graphics, 50, 157, 220, 70, true);
        drawScrollBar(graphics, 135, 254, 20);
        graphics.setColor(2237484);
        // The selected tab's background sits at x 52 + cursor * 111. The labels are texts[6][1]
        // for the stock tab and texts[6][0] for the bag tab.
        graphics.fillRect(52 + cursor * 111, 0, 105, 23);
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 6; j++) {
                graphics.setColor(8395583);
                graphics.drawRect(63 + j * 30, 27 + i * 30, 29, 29);
                Renderer.drawInsetFrame(graphics, 64 + j * 30, 28 + i * 30, 28, 28, false);
            }
        }
        for (int i = 0; i < 2; i++)
            Renderer.drawText(graphics, texts[6][1 - i], cursor == i ? 2 : 4, 105 + i * 111 - (cursor == i ? 0 : 2),
                    11 + (cursor == i ? 0 : 1), 2);
        // Only the four visible rows draw: end is the smaller of itemCount and (scrollOffset + 4)
        // * 6.
        int end = this.itemCount;
        if ((scrollOffset + 4) * 6 < this.itemCount)
            end = (scrollOffset + 4) * 6;
        // Tab 0 draws stock icons from row shopId; tab 1 draws bag slots with their counts.
        if (cursor == 0) {
            for (int i = scrollOffset * 6; i < end; i++)
                drawItemIcon(graphics, Config.shopItems[shopId][i][0], Config.shopItems[shopId][i][1],
                        92 + i % 6 * 30, 56 + (i / 6 - scrollOffset) * 30);
            itemType = Config.shopItems[shopId][(row + scrollOffset) * 6 + column][0];
            itemId = Config.shopItems[shopId][(row + scrollOffset) * 6 + column][1];
        } else {
            for (int i = scrollOffset * 6; i < end; i++)
                drawInventoryItem(graphics, GameState.bag[1][i][0], GameState.bag[1][i][1], GameState.bag[1][i][2],
                        92 + i % 6 * 30, 56 + (i / 6 - scrollOffset) * 30);
            short[] selected = GameState.bag[1][(row + scrollOffset) * 6 + column];
            itemType = selected[0];
            itemId = selected[1];
        }
        if (this.itemCount > 0) {
            drawItemName(graphics, itemType, itemId, 65, 165, 0);
            Renderer.drawText(graphics, texts[8][8], 3, 160, 165, 0);
            // Same price divisor as the menu pages: 10 on the stock tab gives 1.5x, and 15 gives
            // entry 2 unchanged.
            Renderer.drawNumber(graphics, LevelData.items[itemType][itemId][2] * 15 / (cursor == 0 ? 10 : 15), 185, 165, 7, 0);
            drawItemDescription(graphics, itemType, itemId, 59, 180, 17);
        }
        arrowTick++;
        if (arrowTick > 5)
            arrowTick = 0;
        switch (subState) {
            case 0:
                // In step 0 the cursor frames the selected tab.
                drawCursor(graphics, 2, 74, 16, 67 + cursor * 111, 2);
                return;

            case 1:
                drawCursor(graphics, 1, 27, 27, 64 + column * 30, 28 + row * 30);
                return;

            case 2:
                // In the popup and count steps the cell keeps a plain frame, without the blink
                // used in step 1.
                drawCursor(graphics, 2, 27, 27, 64 + column * 30, 28 + row * 30);
                drawPanel(graphics, 130, 120 - optionMenus[menuType].length * 18 / 2 - 20, 60,
                        optionMenus[menuType].length * 18 + 34, false);
                drawCursor(graphics, 2, 26, 14, 146, 120 - optionMenus[menuType].length * 18 / 2 - 2 + optionIndex * 18);
                for (int i = 0; i < optionMenus[menuType].length; i++)
                    Renderer.drawText(graphics, texts[8][optionMenus[menuType][i]], optionIndex == i ? 3 : 0, 160,
                            120 - optionMenus[menuType].length * 18 / 2 + 6 + i * 18, 2);
                return;

            case 3:
                drawCursor(graphics, 2, 27, 27, 64 + column * 30, 28 + row * 30);
                drawPanel(graphics, 100, 64, 120, 106, true);
                Renderer.drawText(graphics, texts[8][7], 0, 160, 84, 2);
                Renderer.drawText(graphics, texts[8][3], 0, 130, 103, 2);
                Renderer.drawText(graphics, texts[8][4], 0, 130, 121, 2);
                Renderer.drawNumber(graphics, count, 177, 103, 1, 3);
                Renderer.drawNumber(graphics, price, 177, 121, 1, 3);
                // The left arrow hides at a count of 1 and the right arrow at 100.
                if (count > 1)
                    Renderer.drawArrow(graphics, 155 + (arrowTick % 5 == 0 ? 2 : 0), 98, 5, 0);
                if (count < 100) {
                    Renderer.drawArrow(graphics, 197 - (arrowTick % 5 == 0 ? 2 : 0), 98, 5, 1);
                    return;
                }
                break;

            case 4:
                drawCursor(graphics, 2, 27, 27, 64 + column * 30, 28 + row * 30);
                drawPanel(graphics, 100, 64, 120, 106, true);
                Renderer.drawText(graphics, texts[8][2], 0, 160, 84, 2);
                Renderer.drawText(graphics, texts[8][3], 0, 130, 103, 2);
                Renderer.drawText(graphics, texts[8][4], 0, 130, 121, 2);
                Renderer.drawNumber(graphics, count, 177, 103, 1, 3);
                Renderer.drawNumber(graphics, price, 177, 121, 1, 3);
                if (count > 1)
                    Renderer.drawArrow(graphics, 155 + (arrowTick % 5 == 0 ? 5 : 0), 98, 5, 0);
                // The right arrow hides once the count reaches the stack size.
                if (count < entries[2])
                    Renderer.drawArrow(graphics, 197 - (arrowTick % 5 == 0 ? 5 : 0), 98, 5, 1);
                break;

            default:
                break;
        }
    }
}
