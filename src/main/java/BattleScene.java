/*
 * Drives the player's hero sprite. Each draw paints a shrinking flash strip, then the sprite, then
 * the drain overlay, then effects, while update applies the push and periodic hp statuses.
 * selectHero and resetBattle pick a form and set the party or the drain flag, then call loadStats.
 * loadStats and getActionFrame index Config.heroStats and Config.heroActions by state, so state
 * has to be set before them. GameState.energy, maxEnergy, eyeOpen and confirmOpen are static
 * values shared with the rest of the game.
 */
import javax.microedition.lcdui.Graphics;

// Combat scene - manages battle flow, effects, and team composition.
public final class BattleScene extends AnimatedSprite {

    /**
     * Index of the current hero form into Config.heroStats and Config.heroActions; selectHero sets
     * it to 0, 3 or 4 and resetBattle sets it to an eyeForms entry.
     */
    public int state = 0;
    /**
     * Counts painted frames while drain mode is on; it is passed to drawFrame as the frame
     * argument and wraps to 0 on reaching 5.
     */
    private int frame;
    /**
     * Frames left in the flash effect; each draw paints the strip and then lowers the timer by
     * one, so a timer of n shows n frames while the strip narrows past 4 and 2.
     */
    public int flashTimer;
    public Drawable spriteData, mapData;
    public AnimationSet heroUnit, hero0Unit, hero3Unit, sharedUnit, hero3Partner, hero4Unit;
    /**
     * The animations of the hero's present form.
     */
    public byte[][] frameLists;

    public BattleScene() {
        int[][] bands = new int[][]{
            {9988344, 0, 0, 1, 150}, {12617976, 1, 0, 1, 150},
            {14201080, 2, 0, 1, 150}, {15784184, 3, 0, 2, 150},
            {16316664, 5, 0, 12, 150}, {15784184, 17, 0, 2, 150},
            {14201080, 19, 0, 1, 150}, {12617976, 20, 0, 1, 150},
            {9988344, 21, 0, 1, 150}
        };
        loaded = 1;
    }

    public final void readConfig(byte[] data) {
        ready = 1;
    }

    public final void draw(Graphics g) {
        // Screen flash effect
        if (flashTimer > 0) {
            g.setColor(0xffffaa);
            switch (facing) {
                case 0:
                case 1:
                    // Facings 0 and 1 get a full-height vertical strip that is 31, then 17, then 6
                    // wide; e.g. with posX 100, scrollX 0 and flashTimer 5, it covers x 89 to 119.
                    if (flashTimer > 4)
                        g.fillRect(posX - MainCanvas.scrollX + 5 - 16, 0, 31, 240);
                    else if (flashTimer > 2)
                        g.fillRect(posX - MainCanvas.scrollX + 5 - 12, 0, 17, 240);
                    else
                        g.fillRect(posX - MainCanvas.scrollX + 5 - 10, 0, 6, 240);
                    break;
                case 2:
                case 3:
                    // Facings 2 and 3 get a 320-wide strip above the sprite with heights 31, 17,
                    // 6; in the widest case its bottom edge sits at posY - scrollY - 5.
                    if (flashTimer > 4)
                        g.fillRect(0, posY - MainCanvas.scrollY - 31 - 5, 320, 31);
                    else if (flashTimer > 2)
                        g.fillRect(0, posY - MainCanvas.scrollY - 24 - 5, 320, 17);
                    else
                        g.fillRect(0, posY - MainCanvas.scrollY - 19 - 5, 320, 6);
                    break;
            }
            flashTimer--;
        }
        super.draw(g);

        // Periodic hp drain
        if (GameState.eyeOpen) {
            drawFrame(g, 37, frame, posX, posY);
            frame++;
            // hp drops by 2 once every 5 painted frames while drain mode is on, unless
            // eyeFree is set.
            if (frame >= 5) {
                frame = 0;
                if (!GameState.eyeFree)
                    GameState.energy -= 2;
                // The clamp to 0 happens before resetBattle, which with eyeOpen true reverts to
                // eyeForms[0] and clears eyeOpen, unless eyeForms[1] is -1.
                if (GameState.energy <= 0 && GameState.eyeOpen) {
                    GameState.energy = 0;
                    resetBattle();
                }
            }
        }
        drawEffects(g);
    }

    public final void update() {
        // While status 12 is active and status 2 is zero, push is called along the angle of the
        // current facing with the amount held in statusTable[12][1].
        if (statusTable[12][0] > 0 && statusTable[2][0] == 0)
            push(1, AnimatedSprite.facingAngle(facing), statusTable[12][1]);
        tickStatuses();
        // Every 25th engine frame, with hpDrain on and hp above zero, adjust is called with -20
        // unless status 0 is still active.
        if (Engine.frameCount % 25 == 0 && MainCanvas.hpDrain && hp > 0)
            if (statusTable[0][0] <= 0)
                adjust(-20);
    }

    public final void resetBattle() {
        // eyeForms[1] of -1 leaves the battle untouched, so neither state nor the menu changes.
        if (GameState.eyeForms[1] == -1) return;
        // With drain mode off, this call turns it on: form -1, state from eyeForms[1], stats
        // reloaded before eyeOpen is set.
        if (!GameState.eyeOpen) {
            GameState.getInstance().setForm(-1);
            state = GameState.eyeForms[1];
            loadStats();
            GameState.eyeOpen = true;
            return;
        }
        // Party slot 4 is only cleared when the drain mode ends here, before the state falls back
        // to eyeForms[0].
        party[4] = null;
        GameState.getInstance().setForm(0);
        state = GameState.eyeForms[0];
        loadStats();
        GameState.eyeOpen = false;
    }

    /**
     * Alternates on GameState.confirmOpen: when false it sets up the hero 4 or hero 0 party and
     * sets the flag, and when true it sets up the hero 3 party whatever which is and clears the
     * flag. E.g. selectHero(4) then selectHero(0) leaves state 4, then state 3.
     */
    public final void selectHero(int which) {
        SpritePool.getInstance().resetAll();
        if (!GameState.confirmOpen) {
            GameState.confirmOpen = true;
            if (which == 4) {
                party[0] = hero4Unit;
                party[1] = sharedUnit;
                party[2] = null;
                party[3] = null;
                startChallengeSprite("hero4");
                state = 4;
            } else {
                party[0] = hero0Unit;
                party[1] = sharedUnit;
                party[2] = null;
                party[3] = null;
                startChallengeSprite("hero0");
                state = 0;
                GameState.getInstance().setForm(0);
            }
        } else {
            party[0] = hero3Unit;
            party[1] = sharedUnit;
            party[2] = hero3Partner;
            party[3] = reserveUnit;
            GameState.getInstance().setForm(3);
            startChallengeSprite("hero3");
            state = 3;
            GameState.confirmOpen = false;
        }
        // cursor is read after state and stats are set, because getActionFrame indexes
        // Config.heroActions by state.
        step = 0;
        loadStats();
        GameState.getInstance().controller.reset((byte) 0);
        cursor = getActionFrame(0);
    }

    /**
     * Takes the graphics of form name ("/h/" + name) for the hero's body.
     */
    public final void startChallengeSprite(String name) {
        AnimationSet form = AnimationSet.load("/h/" + name);
        image = form.image;
        tiles = form.tiles;
        layers = form.layers;
        // frames and frameLists end up holding the same array from the loaded set.
        frames = frameLists = form.frames;
    }

    public final void loadStats() {
        // This maxEnergy value is overwritten further down from equipment[0][3].
        GameState.maxEnergy = Config.heroStats[state][0];
        stats[0][0] = Config.heroStats[state][1];
        moveSpeed = Config.heroStats[state][2];
        stats[0][1] = Config.heroStats[state][3];
        stats[0][2] = Config.heroStats[state][4];
        stats[0][3] = MathUtil.maxHpFor(GameState.level);
        stats[0][4] = MathUtil.attackFor(GameState.level);
        stats[0][5] = MathUtil.maxHpFor(GameState.level);
        stats[0][6] = MathUtil.calcB(GameState.level);
        stats[0][7] = MathUtil.defenceFor(GameState.level);
        // Integer division turns stat 6 into small bonuses; e.g. stat 6 of 180 adds (180+30)/100 =
        // 2 to stat 2 and (180+20)/200 = 1 to stat 1.
        stats[0][2] += (stats[0][6] + 30) / 100;
        stats[0][1] += (stats[0][6] + 20) / 200;
        // A nonzero first equipment entry selects an item row; field 5 counts (stat index, bonus)
        // pairs, so pair i sits at fields 6+2i and 7+2i.
        if (GameState.equipment[0][0] != 0) {
            for (int i = 0; i < LevelData.items[GameState.equipment[0][0]][GameState.equipment[0][1]][5]; i++)
                stats[0][LevelData.items[GameState.equipment[0][0]][GameState.equipment[0][1]][6 + (i << 1)]]
                    += LevelData.items[GameState.equipment[0][0]][GameState.equipment[0][1]][7 + (i << 1)];
        }
        GameMenu.getInstance().resetCursor();
        // Max energy is rebuilt from equipment[0][3], so the energy clamp below must follow it or
        // energy could stay above the new maximum.
        GameState.maxEnergy = 500 + GameMenu.experienceFor(GameState.equipment[0][3]);
        if (GameState.energy > GameState.maxEnergy)
            GameState.energy = GameState.maxEnergy;
        // Each learned skill adds its base from column 2 plus a per-level step: 110 into stat 7
        // for types 1 and 2, 300 into stat 8 for type 3, and 140 into stat 4 for type 4. E.g. a
        // type 4 skill with base 50 at level 3 adds 50 + 280 = 330; other types add nothing.
        for (int i = 0; i < Config.skillData.length; i++) {
            if (GameState.skillLevels[i] > 0) {
                switch (Config.skillData[i][0]) {
                    case 1:
                    case 2:
                        stats[0][7] += Config.skillData[i][2] + 110 * (GameState.skillLevels[i] - 1);
                        break;
                    case 3:
                        stats[0][8] += Config.skillData[i][2] + 300 * (GameState.skillLevels[i] - 1);
                        break;
                    case 4:
                        stats[0][4] += Config.skillData[i][2] + 140 * (GameState.skillLevels[i] - 1);
                        break;
                }
            }
        }
        // The change is pushed out through adjust with zero, so other state picks up the new stats
        // without any hp damage.
        adjust(0);
    }

    public final void startChallenge() {
        // A failed check shows the message and moves the canvas to state 4; otherwise the overlay
        // is enabled, the current stage starts with argument 2 and the canvas moves to state 3.
        if (!SaveData.isCleared()) {
            MessageBox.getInstance().show(1, "\u6311\u6218\u5931\u8d25!".toCharArray());
            MainCanvas.getInstance().changeState(4);
            return;
        }
        MainCanvas.showOverlay = true;
        SaveData.getInstance().start(SaveData.stageIndex, 2);
        MainCanvas.getInstance().changeState(3);
    }

    public final void resetAi() {
        GameState.getInstance().resetController();
    }

    /**
     * Action i combines entries 2i and 2i+1 of the row for the current state through actionValue,
     * e.g. i = 3 reads columns 6 and 7; a negative i is returned unchanged.
     */
    public final int getActionFrame(int i) {
        if (i >= 0)
            return actionValue(Config.heroActions[state][i << 1], Config.heroActions[state][i << 1 | 1]);
        return i;
    }
}
