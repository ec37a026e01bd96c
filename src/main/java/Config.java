import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * The game's data tables, the loading of a stage's data for MainCanvas's loader, the progress that
 * belongs to a save (flags, quests, chests, teleports) and the save records "2012_1" and "2012_2"
 * in the record store.
 */
public final class Config {
    private static Config instance;
    /**
     * The stage to load and where the hero stands on it; currentMap is the stage loaded.
     */
    public static int stageId;
    public static int startX;
    public static int startY;
    public static int startDirection;
    public static int currentMap;
    public static int musicId;
    /**
     * The stage's title and subtitle, shown as the loader ends.
     */
    public static String stageTitle;
    public static String stageSubtitle;
    /**
     * The save slot in use, and per slot {filled, map, level}.
     */
    public static int chapter;
    public static int[][] chapterInfo = new int[2][3];
    /**
     * Story flags: 1 hides the bars (1) or runs the two-minute clock (2); 8 and 165 the phone icon;
     * 110 the villager has been met; 120 + stage the stage has been visited.
     */
    public static int[] flags = new int[256];
    /**
     * Quest logs by quest id: 1 to 98 in progress, -1 done. mainFlags[198] opens the skill groups.
     */
    public static byte[] mainFlags = new byte[200];
    public static byte[] sideFlags = new byte[90];
    public static byte[] extraFlags = new byte[90];
    public static boolean[] chestOpened = new boolean[1];
    public static boolean[] teleportUnlocked = new boolean[2];
    public static AnimationSet hudSheet;
    public static AnimationSet panelSheet;
    public static AnimationSet spriteSheet;
    /**
     * The stage's exits ({x, y, width, height, map, x, y}) and scripts, and the script that opens it.
     */
    public static short[][] triggers = new short[0][];
    public static short[][][] scripts;
    public static int entryScript;
    private static AnimationSet[] looks = new AnimationSet[8];

    // ---------------------------------------------------------------- hero and units
    /**
     * Per hero form: {unused, stat 0, move speed, stat 1, stat 2}; form 1 is the eye.
     */
    public static final short[][] heroStats = {{500, 0, 3, 0, 0}, {500, 0, 2, 0, 0}, {500, 0, 3, 0, 0}, {500, 0, 3, 0, 0},
            {500, 0, 3, 0, 0}};
    /**
     * Per form, the (first animation, per direction) pair of each action: stand, walk, strike,
     * slash, charge, burst.
     */
    public static final short[][] heroActions = {{0, 1, 4, 1, 8, 1, 12, 1, 16, 1, 20, 1}, {0, 1, 4, 1, 8, 1, 12, 1, 16, 1, 20, 1},
            {0, 1, 4, 1, 8, 1, 12, 1, 16, 1, 20, 1}, {0, 1, 4, 1, 8, 1, 12, 1, 16, 1, 20, 1}, {0, 1, 4, 1, 8, 1, 12, 1, 16, 1, 20, 1}};
    /**
     * Per sprite id: {image "/n/<n>", AI, stat 1, stat 2, max HP, attack, defence, experience}.
     */
    public static final short[][] stageInfo = {{0, 0, 0, 0, 0, 0, 0, 0}, {1, 1, 0, 0, 0, 0, 0, 0}, {2, 0, 0, 0, 0, 0, 0, 0},
            {3, 0, 0, 0, 0, 0, 0, 0}, {4, 2, 0, 0, 500, 150, 40, 120}, {5, 0, 0, 0, 0, 0, 0, 0}, {6, 2, 0, 0, 1500, 220, 80, 500}};
    public static final short[][] unitActions = {{0, 1, 4, 1, 8, 1, 12, 1}, {0, 1, 4, 1, 8, 1, 12, 1}, {0, 1, 4, 1, 8, 1, 12, 1},
            {0, 1, 4, 1, 8, 1, 12, 1}, {0, 1, 4, 1, 8, 1, 12, 1}, {0, 1, 4, 1, 8, 1, 12, 1}, {0, 1, 4, 1, 8, 1, 12, 1}};
    public static final int minLevel = 1;
    public static final int maxLevel = 99;
    /**
     * Effects a hit may carry: {chance %, ticks, pairs, then (status, value) pairs}; 0 stuns, 1
     * knocks back.
     */
    public static final short[][] actionTable = {{30, 40, 1, 1, 0}, {50, 6, 1, 12, 3}};
    /**
     * Per skill: {bonus kind (1, 2 defence, 3 stat 8, 4 attack), power spent, bonus, charge ticks,
     * strength %, blow ticks, hit effect, upgrade price}.
     */
    public static final short[][] skillData = {{4, 60, 20, 20, 200, 12, 1, 2000}, {1, 40, 10, 15, 150, 10, 0, 1500},
            {3, 80, 10, 25, 250, 14, 0, 3000}, {2, 50, 10, 18, 180, 10, 1, 2500}, {0, 0, 0, 10, 100, 10, -1, 0},
            {4, 100, 30, 30, 300, 16, 1, 4000}};
    public static final short[][] skillNames = {{90, 91}, {92, 93}, {94, 95}, {96, 97}};
    public static final short[][] skillDescriptions = {{100, 101, 102, 103}, {104, 105, 106}, {107, 108, 109, 110},
            {111, 112, 113}, {114, 115, 116}, {117, 118, 119}, {120, 121, 122}, {123, 124, 125}};

    // ---------------------------------------------------------------- shops, chests, travel
    /**
     * Per shop, the {type, id} of each ware; shop 0 is the system menu's.
     */
    public static final short[][][] shopItems = {{{2, 0}, {2, 1}, {2, 2}, {4, 0}}, {{2, 0}, {2, 1}, {2, 2}, {3, 0}}};
    /**
     * Per chest kind, its {type, id, count} rows.
     */
    public static final short[][][] chestContents = {{{2, 0, 2}, {2, 2, 1}}};
    /**
     * Per teleport: {map, x, y}, then its place on the world map {x, y, width, height}.
     */
    public static final short[][] teleports = {{0, 440, 240, 40, 60, 30, 20}, {6, 100, 240, 120, 90, 30, 20}};
    /**
     * Two glyph rows per map; the second is its name.
     */
    public static final short[][] mapTexts = {{}, {80, 81}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {82, 83, 84}};
    public static final short[][] mainTitles = {{}, {130, 131, 132}};
    public static final short[][] mainDescriptions = {{}, {133, 134, 135, 136, 137, 138}};
    public static final short[][] sideTitles = {{}, {140, 141}};
    public static final short[][] sideDescriptions = {{}, {142, 143, 144, 145}};
    public static final short[][] extraTitles = {{}, {150, 151, 152}};
    public static final short[][] extraDescriptions = {{}, {153, 154, 155}};
    /**
     * Per subtitle box (its variant), glyph rows spoken in turn.
     */
    public static final short[][][] subtitleData = {{{11, 12, 13}, {14, 15, 16, 17}, {18, 19}}};

    // ---------------------------------------------------------------- stages (0 the village, 6 the field)
    /**
     * Per stage: {music, companion sprite, scene, starting direction, HP drain}.
     */
    private static final short[][] stages = {{0, 1, -1, 0, 0}, null, null, null, null, null, {0, 1, 2, 2, 0}};
    private static final String[][] stageTitles = {{"青石村", "序章"}, null, null, null, null, null, {"落霞原", "第一章"}};
    /**
     * Per stage, the actors' records: [0] kind (7 person, 10 foe, 11 subtitle box), [1] team (0 for
     * people, whom nothing hits),
     * [2..3] x, [4..5] y, [6] sprite id, [7] variant (a person's script), [8] facing,
     * [12..13] AI, [15] bit 0 boss bar.
     */
    private static final byte[][][] stageActors = {
            {actor(7, 0, 200, 150, 2, 2, 0, 0), actor(7, 0, 330, 130, 3, 3, 0, 0), actor(7, 0, 440, 200, 5, 4, 0, 0),
                    actor(7, 0, 130, 210, 2, 5, 2, 0), actor(11, 0, 0, 0, 0, 0, 0, 0)},
            null, null, null, null, null,
            {actor(10, 2, 300, 150, 4, 0, 0, 0), actor(10, 2, 380, 330, 4, 0, 0, 0), actor(10, 2, 480, 220, 4, 0, 0, 0),
                    actor(10, 2, 560, 400, 6, 0, 0, 1)}};
    /**
     * Per stage, the chests: {x, y (two bytes each), contents, chest index}.
     */
    private static final byte[][][] stageChests = {{{0, (byte) 150, 1, 74, 0, 0}}, null, null, null, null, null, {}};
    private static final short[][][] stageTriggers = {{{620, 200, 20, 80, 6, 60, 240}}, null, null, null, null, null,
            {{0, 200, 20, 80, 0, 600, 240}}};
    /**
     * Per stage, its scripts (see ScriptEngine); script 0 opens the first visit, 1 later ones, the
     * others belong to the people.
     */
    private static final short[][][][] stageScripts = {
            {
                    {{20, 1}, {12, 100, 80, 1}, {13, 130, 144}, {2, -1, 0, 1, 0, 0, 0}, {10, 15},
                            {6, 2, 3, 4, 8}, {3, 2, 0, 2, 5}, {31, 9}, {1, 2, 6}, {22, -1, 0, 11, 0, 6, 0, 7, 5},
                            {18, 7, 5}, {23, 0, 0}, {11, 1, 0, 0}, {32, 10}, {11, 0, 0, 0}, {9, 1, 100},
                            {29, 0, 1, 1}, {29, 0, 198, 1}, {19, 3}, {27, 0}, {12, 120, 112, 0}, {21, 6}, {20, 0}, {0}},
                    {{0}},
                    {{30, 110, 0, 11}, {2, -1, 8, 7, 1, 1, 0}, {3, 2, 1, 1, 9}, {5, 10, 11}, {29, 0, 1, -1},
                            {29, 1, 1, 1}, {29, 2, 1, 1}, {19, 3}, {28, 110, 1}, {14, 1, 6}, {0},
                            {1, 0, 12}, {7, 13, 13, 13, 13, 15}, {26, 0, 0}, {1, 3, 13}, {0}},
                    {{2, 0, 14, 15, -1, 0, 0}, {6, 21, 22, 23, 4}, {24, 0, 1}, {0}, {34, 1}, {0}},
                    {{33, 16, 17, 0}, {32, 30}, {25}, {0}},
                    {{1, 0, 18}, {0}},
                    {{15, 1}, {32, 5}, {15, 0}, {17, 0, 0x2020}, {32, 10}, {17, -1, 0}, {16, 1}, {32, 2}, {16, 0},
                            {1, 3, 19}, {8, 1}, {0}}},
            null, null, null, null, null,
            {{{1, 0, 20}, {0}}, {{0}}}};
    /**
     * The texts the scripts show.
     */
    public static final String[] scriptTexts = {"醒醒！村外来了一群妖兽，你得去看看。", "村长",
            "你愿意去落霞原走一趟吗？", "愿意", "不去", "好孩子，这些药带在身上。", "唉，那我只好另找他人了……",
            "阿宁", "你终于来了！这个给你，路上用得着。", "获得物品：", "落霞原在村子东边。", "小心那里的妖兽。",
            "石碑在等你。要我帮你祈福吗？", "祈福完成，愿你平安。", "欢迎光临！看看需要什么？", "店主", "传送石碑",
            "", "我得赶紧回去报信了。", "时辰已到！", "这里就是落霞原，小心四周的妖兽。", "要做点什么？", "买卖",
            "强化武器"};

    private Config() {
    }

    public static Config getInstance() {
        if (instance == null)
            instance = new Config();
        return instance;
    }

    private static byte[] actor(int kind, int team, int x, int y, int sprite, int variant, int facing, int flags) {
        return new byte[] {(byte) kind, (byte) team, (byte) (x >> 8), (byte) x, (byte) (y >> 8), (byte) y, (byte) sprite,
                (byte) variant, (byte) facing, 0, 0, 0, 0, (byte) stageInfo[sprite][1], 0, (byte) flags};
    }

    /**
     * Fills chapterInfo from the two save records.
     */
    public static void init() {
        for (int slot = 0; slot < 2; slot++) {
            chapterInfo[slot][0] = 0;
            try {
                RecordStore store = RecordStore.openRecordStore(slot == 0 ? "2012_1" : "2012_2", false);
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                chapterInfo[slot][1] = in.readInt();
                in.readInt();
                in.readInt();
                chapterInfo[slot][2] = in.readInt();
                chapterInfo[slot][0] = 1;
                store.closeRecordStore();
            } catch (Exception e) {
                // No record: the slot stays empty.
            }
        }
    }

    /**
     * New-game progress: the village gate, and no flags, quests, chests or teleports.
     */
    public final void resetProgress() {
        stageId = 0;
        startX = 100;
        startY = 240;
        flags = new int[256];
        mainFlags = new byte[200];
        sideFlags = new byte[90];
        extraFlags = new byte[90];
        chestOpened = new boolean[chestOpened.length];
        teleportUnlocked = new boolean[teleports.length];
    }

    // ---------------------------------------------------------------- the stage loader's steps
    /**
     * Clears what the last stage left in the actor lists, the pages over it and the countdown.
     */
    public static void resetStage() {
        MainCanvas.actorCount = 0;
        MainCanvas.unitCount = 0;
        MainCanvas.activeUnitCount = 0;
        MainCanvas.visibleCount = 0;
        MainCanvas.showTeleport = false;
        MainCanvas.showProgress = false;
        MainCanvas.showShop = false;
        ScriptEngine.active = false;
        GameState.mode = 0;
        Engine.actionState = 0;
        Engine.gauge = 0;
        MainCanvas.setCountdown(0, 0);
    }

    public final void releaseAssets() {
        hudSheet = null;
        panelSheet = null;
        spriteSheet = null;
        looks = new AnimationSet[looks.length];
        scripts = null;
    }

    public static void loadStageData(int stage) {
        currentMap = stage;
        musicId = stages[stage][0];
        GameState.stageSprites = new short[][] {{stages[stage][1]}};
        GameState.sceneIds = new int[] {stages[stage][2]};
        startDirection = stages[stage][3];
        MainCanvas.hpDrain = stages[stage][4] != 0;
        stageTitle = stageTitles[stage][0];
        stageSubtitle = stageTitles[stage][1];
        // The map's size is known before step 5 centres the camera within it.
        TileMap.getInstance().load();
    }

    /**
     * The bars, the shortcut panel, the effects, and the looks of the stage's people and foes.
     */
    public final void loadImages() {
        hudSheet = AnimationSet.load("/u/hud");
        panelSheet = AnimationSet.load("/u/panel");
        spriteSheet = AnimationSet.load("/u/eff");
        byte[][] records = stageActors[stageId];
        for (int i = 0; i < records.length; i++) {
            int look = stageInfo[records[i][6]][0];
            if (records[i][0] != 11 && looks[look] == null)
                looks[look] = AnimationSet.load("/n/" + look);
        }
    }

    public final void loadScripts(int stage) {
        scripts = stageScripts[stage];
    }

    /**
     * Lists the hero and the stage's actors in MainCanvas; a game not started yet gets its hero.
     */
    public static void loadActors(int stage) {
        byte[][] records = stageActors[stage];
        MainCanvas.actors = new Drawable[records.length + 5];
        MainCanvas.actorCount = 0;
        MainCanvas.unitCount = 0;
        if (!GameState.getInstance().started)
            GameState.getInstance().startGame();
        // The companion appears beside the hero (GameState.mapFrame) before step 5 places it.
        GameState.player.setPosition(startX, startY);
        place(GameState.player);
        for (int i = 0; i < records.length; i++) {
            byte[] record = records[i];
            Drawable actor;
            if (record[0] == 11) {
                actor = new SubtitleBox();
            } else {
                AnimationSet look = looks[stageInfo[record[6]][0]];
                AnimatedSprite unit = new AnimatedSprite(look.image, look.tiles, look.layers, look.frames, null);
                unit.team = record[1];
                unit.spriteId = record[6];
                unit.facing = record[8];
                actor = unit;
            }
            actor.kind = record[0];
            actor.posX = MathUtil.toShort(record[2], record[3]);
            actor.posY = MathUtil.toShort(record[4], record[5]);
            actor.variant = record[7];
            actor.readConfig(record);
            place(actor);
        }
    }

    private static void place(Drawable actor) {
        MainCanvas.actors[MainCanvas.actorCount++] = actor;
        if (actor.isUnit) {
            MainCanvas.units[MainCanvas.unitCount] = (AnimatedSprite) actor;
            MainCanvas.units[MainCanvas.unitCount].slot = MainCanvas.unitCount;
            MainCanvas.activeUnits[MainCanvas.unitCount] = (short) MainCanvas.unitCount;
            MainCanvas.unitCount++;
        }
    }

    /**
     * Puts the stage's chests on the map.
     */
    public static void placeChests() {
        for (int i = 0; i < stageChests[stageId].length; i++) {
            ShopItem chest = new ShopItem();
            chest.readConfig(stageChests[stageId][i]);
            MainCanvas.getInstance().addActor(chest);
        }
    }

    public static void initTriggers() {
        triggers = stageTriggers[stageId];
    }

    /**
     * Picks the opening script (0 on the first visit, else 1) and opens the teleports of this map.
     */
    public static void initEvents() {
        entryScript = flags[120 + stageId] == 0 ? 0 : 1;
        flags[120 + stageId] = 1;
        for (int i = 0; i < teleports.length; i++)
            if (teleports[i][0] == stageId)
                teleportUnlocked[i] = true;
    }

    // ---------------------------------------------------------------- save records
    /**
     * Writes the game to the record store name; false when that fails.
     */
    public final boolean save(String name) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(currentMap);
            out.writeInt(GameState.player.posX);
            out.writeInt(GameState.player.posY);
            out.writeInt(GameState.level);
            out.writeInt(GameState.exp);
            out.writeInt(GameState.money);
            out.writeInt(GameState.energy);
            for (int i = 0; i < 4; i++)
                out.writeInt(GameState.equipment[0][i]);
            for (int i = 0; i < GameState.bag[1].length; i++)
                for (int j = 0; j < 3; j++)
                    out.writeShort(GameState.bag[1][i][j]);
            for (int i = 0; i < GameState.skillLevels.length; i++)
                out.writeInt(GameState.skillLevels[i]);
            for (int i = 0; i < 4; i++) {
                out.writeInt(GameState.shortcuts[i][0]);
                out.writeInt(GameState.shortcuts[i][1]);
            }
            for (int i = 0; i < flags.length; i++)
                out.writeInt(flags[i]);
            out.write(mainFlags);
            out.write(sideFlags);
            out.write(extraFlags);
            for (int i = 0; i < chestOpened.length; i++)
                out.writeBoolean(chestOpened[i]);
            for (int i = 0; i < teleportUnlocked.length; i++)
                out.writeBoolean(teleportUnlocked[i]);
            byte[] data = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore(name, true);
            if (store.getNumRecords() == 0)
                store.addRecord(data, 0, data.length);
            else
                store.setRecord(1, data, 0, data.length);
            store.closeRecordStore();
            int slot = name.equals("2012_1") ? 0 : 1;
            chapterInfo[slot][0] = 1;
            chapterInfo[slot][1] = currentMap;
            chapterInfo[slot][2] = GameState.level;
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Reads the game saved in record store name; the next stage load resumes it.
     */
    public final boolean loadRecord(String name) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, false);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
            store.closeRecordStore();
            stageId = in.readInt();
            startX = in.readInt();
            startY = in.readInt();
            GameState.reset();
            GameState.level = in.readInt();
            GameState.exp = in.readInt();
            GameState.money = in.readInt();
            GameState.energy = in.readInt();
            for (int i = 0; i < 4; i++)
                GameState.equipment[0][i] = in.readInt();
            for (int i = 0; i < GameState.bag[1].length; i++)
                for (int j = 0; j < 3; j++)
                    GameState.bag[1][i][j] = in.readShort();
            for (int i = 0; i < GameState.skillLevels.length; i++)
                GameState.skillLevels[i] = in.readInt();
            for (int i = 0; i < 4; i++) {
                GameState.shortcuts[i][0] = in.readInt();
                GameState.shortcuts[i][1] = in.readInt();
            }
            for (int i = 0; i < flags.length; i++)
                flags[i] = in.readInt();
            in.readFully(mainFlags);
            in.readFully(sideFlags);
            in.readFully(extraFlags);
            for (int i = 0; i < chestOpened.length; i++)
                chestOpened[i] = in.readBoolean();
            for (int i = 0; i < teleportUnlocked.length; i++)
                teleportUnlocked[i] = in.readBoolean();
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
