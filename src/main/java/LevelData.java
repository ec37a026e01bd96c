/**
 * The item table. items[type][id]: [0] icon frame in "/u/shop", [2] base price, [5] how many
 * (stat, bonus) pairs follow from [6] for equipment; for other items [6] is the category of use
 * (8 heal, 0 power, 20 boost, 23 to sell only) and [7] its amount. Types: 1 weapons,
 * 2 medicines, 3 keepsakes, 4 materials. itemTexts holds glyph ids: the name at id * 2, the
 * description at id * 2 + 1.
 */
public final class LevelData {
    public static final short[][][] items = {
            {{0, 0, 0, 0, 0, 0, 0, 0}},
            {{0, 0, 500, 0, 0, 1, 4, 50}},
            {{1, 0, 20, 0, 0, 0, 8, 300}, {2, 0, 30, 0, 0, 0, 0, 300}, {3, 0, 50, 0, 0, 0, 20, 60}},
            {{4, 0, 100, 0, 0, 0, 23, 0}},
            {{5, 0, 200, 0, 0, 0, 0, 0}}};
    public static final short[][][] itemTexts = {
            {{}, {}},
            {{30, 31, 32}, {33, 34, 35, 36, 37, 38}},
            {{40, 41}, {42, 43, 44, 45}, {46, 47}, {48, 49, 50, 51}, {52, 53}, {54, 55, 56, 57, 58}},
            {{60, 61, 62}, {63, 64, 65, 66}},
            {{70, 71, 72}, {73, 74, 75, 76, 77}}};

    private LevelData() {
    }

    /**
     * The record the bag keeps for count items of a type and id.
     */
    public static short[] createItem(int type, int id, int count) {
        return new short[] {(short) type, (short) id, (short) count};
    }

    /**
     * Gives the bought chest's contents, Config.chestContents[type], and queues a notice of each.
     */
    public static void award(int type, ShopItem chest) {
        for (int i = 0; i < Config.chestContents[type].length; i++) {
            short[] row = Config.chestContents[type][i];
            GameState.getInstance().addItem(createItem(row[0], row[1], row[2]));
            MainCanvas.getInstance().enqueueNotice(new short[] {4, row[0], row[1], row[2]});
        }
    }
}
