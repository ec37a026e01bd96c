/*
 * Builds a stage sprite whose moves come from an AiController. loadSprite reads its image and its
 * tile, layer, frame and short tables from resources under /n/ named by stageId, then adds it to
 * the canvas at the map frame's position. readConfig instead sets it up from a byte record. Both
 * paths call initStats, which reads Config.stageInfo by spriteId, before creating the controller.
 * update does nothing until loaded is set and runs the controller only while status 1 is zero.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Stage sprite driven by an AI controller; loads its layout data from resources.
public final class StageScene extends AnimatedSprite {

    /**
     * Base name of the /n/ resources, taken from column 0 of Config.stageInfo.
     */
    private int stageId;
    /**
     * Copy of GameState.level that initStats keeps within Config.minLevel and Config.maxLevel.
     */
    private int level = 10;
    private int aiId;
    /**
     * Created in loadSprite and readConfig; resetAi and update dereference it, so one of those
     * must run first.
     */
    private AiController ai;

    public StageScene() {
    }

    public StageScene(Image img, byte[][] tiles, byte[][][] layers,
                      byte[][] frames, short[][] shorts) {
        super(img, tiles, layers, frames, shorts);
    }

    public final void loadSprite(short spriteId) {
        this.spriteId = spriteId;
        stepDelay = 10;
        ready = 1;
        loaded = 1;
        cursor = 0;
        step = 0;
        initStats();
        // The controller is built after initStats, so it receives the aiId from Config.stageInfo.
        ai = new AiController(this, aiId);

        // Load stage image
        image = MathUtil.loadImage("/n/" + stageId);

        // Read layout data from the .hy resource
        int idx;
        // The file /n/<stageId>0.hy is read in order: tiles, layers, frames, then shorts. Tile and
        // layer records are 4 bytes each, and every count is an unsigned byte except the
        // short-table counts, which are shorts.
        DataInputStream dis = new DataInputStream(getClass().getResourceAsStream("/n/" + stageId + "0.hy"));
        try {
            int tileCount = dis.readUnsignedByte();
            tiles = new byte[tileCount][4];
            for (int i = 0; i < tileCount; i++)
                dis.read(tiles[i]);
            layers = new byte[dis.readUnsignedByte()][][];
            for (int i = 0; i < layers.length; i++) {
                int n = dis.readUnsignedByte();
                layers[i] = new byte[n][4];
                for (int j = 0; j < n; j++)
                    dis.read(layers[i][j]);
            }
            // Run-length encoded rows: first half run lengths, second half values
            int frameCount = dis.readUnsignedByte();
            idx = 0;
            int offset = 0;
            frames = new byte[frameCount][];
            for (int i = 0; i < frameCount; i++) {
                // E.g. a row of 4 bytes with lengths {2,3} and values {7,9} gives totalWidth 5 and
                // expands to 7,7,9,9,9.
                byte[] widths = new byte[dis.readUnsignedByte()];
                int totalWidth = 0;
                for (int j = 0; j < widths.length; j++) {
                    widths[j] = dis.readByte();
                    if (j < widths.length >> 1)
                        totalWidth += widths[j];
                }
                frames[i] = new byte[totalWidth];
                idx = 0;
                for (int j = 0; j < widths.length >> 1; j++) {
                    for (int k = 0; k < widths[j]; k++)
                        frames[i][idx++] = widths[(widths.length >> 1) + j];
                }
            }
            shorts = new short[dis.readShort()][];
            for (int i = 0; i < shorts.length; i++) {
                shorts[i] = new short[dis.readShort()];
                for (int j = 0; j < shorts[i].length; j++)
                    shorts[i][j] = dis.readShort();
            }
            dis.close();
        } catch (Exception e) {
        }
        // The controller is reset before the sprite is added to the canvas and onPlaced runs;
        // position is then copied from GameState.mapFrame with 20 added to y.
        resetAi();
        resetUnit();
        MainCanvas.getInstance().addActor(this);
        ai.onPlaced();
        posX = GameState.mapFrame.posX;
        posY = GameState.mapFrame.posY + 20;
    }

    public final void readConfig(byte[] data) {
        stepDelay = 10;
        ready = 1;
        // aiId comes from bytes 12 and 13, and bit 0 of byte 15 sets bossBar.
        aiId = (short) MathUtil.toShort(data[12], data[13]);
        System.out.println(" aiId : " + aiId + " spriteId : " + spriteId);
        bossBar = (data[15] & 1) == 1;
        initStats();
        loaded = 1;
        ai = new AiController(this, aiId);
        resetAi();
        ai.onPlaced();
    }

    public final void draw(Graphics g) {
        // Nothing is drawn until the sprite has loaded, or while MainCanvas.state is 6.
        if (loaded == 0 || MainCanvas.state == 6)
            return;
        super.draw(g);
    }

    public final void startChallenge() {
    }

    public final int getActionFrame(int i) {
        if (i >= 0)
            return actionValue(Config.unitActions[spriteId][i << 1], Config.unitActions[spriteId][i << 1 | 1]);
        return i;
    }

    private void initStats() {
        stageId = Config.stageInfo[spriteId][0];
        level = GameState.level;
        // E.g. with minLevel 5 and maxLevel 30, a level of 40 becomes 30 and a level of 2 becomes
        // 5.
        if (level > Config.maxLevel)
            level = Config.maxLevel;
        else if (level < Config.minLevel)
            level = Config.minLevel;
        aiId = Config.stageInfo[spriteId][1];
        stats[0][1] = Config.stageInfo[spriteId][2];
        stats[0][2] = Config.stageInfo[spriteId][3];
        int i = 0;
    }

    /**
     * Overrides adjust with an empty body, so adjust calls on this sprite change nothing.
     */
    public final void adjust(int i) {
    }

    public final void resetAi() {
        ai.reset((byte) 0);
    }

    public final void update() {
        if (loaded == 0)
            return;
        // While statusTable[1][0] is nonzero the AI is skipped, but statuses still tick.
        if (statusTable[1][0] == 0)
            ai.update();
        tickStatuses();
    }
}
