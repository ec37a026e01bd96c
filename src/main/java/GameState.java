/**
 * The player's progress and the state of the world in play: the hero, the power bar, money,
 * level and experience, equipment, bag, skills and shortcuts, and the hero's controller. Most of
 * it is static, so the menu and the units read it directly.
 */
public final class GameState {
    private static GameState instance;
    public static BattleScene player;
    /**
     * The power bar (电量): skills and the eye spend it, its maximum follows the weapon level.
     */
    public static int energy;
    public static int maxEnergy;
    public static int money;
    public static int level;
    /**
     * Experience gathered in all; the next level comes at GameMenu.experienceFor(level).
     */
    public static int exp;
    public static int difficulty;
    /**
     * What the hero is doing: 0 free, 1 striking, 3 charging a skill.
     */
    public static int mode;
    /**
     * The hero's control set: 0 and 3 for its forms, -1 while the eye is open.
     */
    public static int form;
    /**
     * equipment[0]: type and id of the weapon, unused, weapon level.
     */
    public static int[][] equipment;
    public static int[] skillLevels;
    /**
     * bag[1][slot] = {type, id, count}; a count of 0 is an empty slot.
     */
    public static short[][][] bag;
    /**
     * The shortcut keys 1, 3, 7 and 9: {type, id}, type 8 a skill, 0 nothing.
     */
    public static int[][] shortcuts;
    /**
     * The eye (妖眼) is open; while eyeFree is set it costs no power.
     */
    public static boolean eyeOpen;
    public static boolean eyeFree;
    /**
     * The form to return to and the eye's form; -1 as the eye's form keeps the eye shut.
     */
    public static int[] eyeForms;
    public static boolean confirmOpen;
    public static boolean restricted;
    public static boolean skillGroupA;
    public static boolean skillGroupB;
    /**
     * The actor the stage's companion appears beside.
     */
    public static Drawable mapFrame;
    /**
     * Per stage: [0][0] the companion's sprite id or -1, and the stage's scene.
     */
    public static short[][] stageSprites;
    public static int[] sceneIds;
    public boolean letterbox;
    /**
     * A game is in play and its hero made; cleared to have the next load make the hero anew.
     */
    public boolean started;
    /**
     * The hero's controller.
     */
    public AiController controller;
    private boolean inTrigger;

    private GameState() {
        reset();
    }

    public static GameState getInstance() {
        if (instance == null)
            instance = new GameState();
        return instance;
    }

    /**
     * New-game values.
     */
    public static void reset() {
        level = 1;
        exp = 0;
        money = 3000;
        maxEnergy = 500;
        energy = maxEnergy;
        difficulty = 0;
        mode = 0;
        form = 0;
        equipment = new int[][] {{1, 0, 0, 0}};
        skillLevels = new int[] {1, 1, 1, 1, 0, 1};
        bag = new short[2][24][3];
        bag[1][0] = new short[] {2, 0, 2};
        shortcuts = new int[4][2];
        eyeOpen = false;
        eyeFree = false;
        eyeForms = new int[] {0, 1};
        confirmOpen = false;
        restricted = false;
        skillGroupA = false;
        skillGroupB = false;
        MainCanvas.xpBarVisible = false;
        if (instance != null) {
            instance.started = false;
            instance.letterbox = false;
        }
    }

    /**
     * Drops the world when play ends.
     */
    public final void clear() {
        player = null;
        mapFrame = null;
        this.controller = null;
        this.started = false;
        this.letterbox = false;
    }

    /**
     * Makes the hero for a game that starts or resumes: form hero0, stats for the level, full HP.
     */
    public final void startGame() {
        player = new BattleScene();
        player.kind = 6;
        player.team = 1;
        player.startChallengeSprite("hero0");
        form = 0;
        player.loadStats();
        player.hp = player.getStat((byte) 3);
        this.controller = new AiController(player, AiController.HERO);
        mapFrame = player;
        this.started = true;
    }

    /**
     * Free play: the hero's controller, then the stage's exits.
     */
    public final void update() {
        // A stunned hero, like every other unit, takes no orders.
        if (player.statusTable[1][0] == 0)
            this.controller.update();
        boolean inside = false;
        for (int i = 0; i < Config.triggers.length; i++) {
            short[] zone = Config.triggers[i];
            if (player.posX >= zone[0] && player.posX < zone[0] + zone[2] && player.posY >= zone[1] && player.posY < zone[1] + zone[3]) {
                inside = true;
                // An exit ({x, y, width, height, map, x, y}) takes the hero to the other map, once
                // on the way in.
                if (!this.inTrigger) {
                    Config.stageId = zone[4];
                    Config.startX = zone[5];
                    Config.startY = zone[6];
                    MainCanvas.getInstance().changeState(0);
                }
            }
        }
        this.inTrigger = inside;
    }

    /**
     * Sets the stage's scene: an endless weather effect, or none for -1.
     */
    public final void loadScene(int scene) {
        if (scene >= 0)
            MainCanvas.getInstance().startParticles((byte) scene, -1);
    }

    /**
     * Phase 0 stops the hero's strike or charge, as a script starts.
     */
    public final void setPhase(byte phase) {
        mode = phase;
        if (phase == 0) {
            Engine.actionState = 0;
            Engine.gauge = 0;
            resetController();
        }
    }

    /**
     * Takes the control set of a form.
     */
    public final void setForm(int controlSet) {
        form = controlSet;
        this.controller.reset((byte) 0);
    }

    /**
     * Puts the hero's controller back to its start.
     */
    public final void resetController() {
        this.controller.reset((byte) 0);
        player.setAnimation(player.getActionFrame(0));
    }

    public static int getMaxExp() {
        return GameMenu.experienceFor(level);
    }

    /**
     * Adds experience; each total of GameMenu.experienceFor reached is a level, with new stats.
     */
    public static void addExp(int amount) {
        exp += amount;
        while (exp >= getMaxExp() && level < 100) {
            level++;
            player.loadStats();
        }
        MainCanvas.getInstance().setXp(exp, getMaxExp());
    }

    public static void addMoney(int amount) {
        money += amount;
    }

    public static void setEnergy(int value) {
        energy = value;
    }

    public static void setShortcut(int slot, int type, int id) {
        shortcuts[slot][0] = type;
        shortcuts[slot][1] = id;
    }

    /**
     * A shortcut key: a skill is charged, an item in the bag used.
     */
    public final void useShortcut(int slot) {
        int type = shortcuts[slot][0];
        int id = shortcuts[slot][1];
        if (type == 8)
            castSkill(id);
        else if (type != 0 && hasItem(type, id, 1))
            useItem(type, id);
    }

    /**
     * Charges skill id: it costs its power and the hero stands until the charge, a Sprite of mode 3,
     * ends in releaseSkill. Config.skillData[id]: [1] power, [3] charge ticks, [4] strength, [5] ticks
     * the blow lasts.
     */
    private void castSkill(int id) {
        if (form < 0 || mode != 0)
            return;
        if (energy < Config.skillData[id][1]) {
            MessageBox.getInstance().show(5, "电量不足！".toCharArray());
            MainCanvas.getInstance().changeState(3);
            return;
        }
        energy -= Config.skillData[id][1];
        mode = 3;
        Engine.actionState = 14 + id;
        Engine.gauge = 0;
        int animation = player.getActionFrame(4);
        player.setAnimation(animation);
        Sprite charge = SpritePool.getInstance().acquire();
        charge.configure(player, animation, -1, 0, 0, player.posX, player.posY, Config.skillData[id][3], 0);
        charge.setTypeAndParams(3, -1, 0, -1, 0);
        charge.setParams(id, Config.skillData[id][4], Config.skillData[id][5]);
    }

    /**
     * The charge is over: the hero may move again.
     */
    public static void endCharge() {
        getInstance().setPhase((byte) 0);
    }

    /**
     * The blow of skill id: a burst round the hero that hits every foe in it on alternate ticks for
     * duration ticks, with a flash.
     */
    public static void releaseSkill(int id, int power, int duration) {
        Sprite burst = SpritePool.getInstance().acquire();
        burst.configure(player, player.getActionFrame(5), -1, 0, 0, player.posX, player.posY, duration, 0);
        burst.setTypeAndParams(4, -1, 0, Config.skillData[id][6], power);
        player.flashTimer = 6;
    }

    public final boolean hasItem(int type, int id, int count) {
        int total = 0;
        for (int i = 0; i < bag[1].length; i++)
            if (bag[1][i][0] == type && bag[1][i][1] == id)
                total += bag[1][i][2];
        return total >= count;
    }

    public final void removeItem(int type, int id, int count) {
        for (int i = 0; i < bag[1].length && count > 0; i++) {
            if (bag[1][i][0] == type && bag[1][i][1] == id && bag[1][i][2] > 0) {
                int taken = count < bag[1][i][2] ? count : bag[1][i][2];
                bag[1][i][2] -= taken;
                count -= taken;
                if (bag[1][i][2] == 0)
                    bag[1][i] = new short[3];
            }
        }
    }

    /**
     * Puts an item record {type, id, count} into the bag: onto its stack, else the first free slot.
     */
    public final void addItem(short[] item) {
        int free = -1;
        for (int i = 0; i < bag[1].length; i++) {
            if (bag[1][i][2] > 0 && bag[1][i][0] == item[0] && bag[1][i][1] == item[1]) {
                bag[1][i][2] += item[2];
                return;
            }
            if (free < 0 && bag[1][i][2] == 0)
                free = i;
        }
        if (free >= 0)
            bag[1][free] = new short[] {item[0], item[1], item[2]};
    }

    /**
     * Uses one item by its category (LevelData.items column 6): 8 heals HP, 0 refills power,
     * 20 boosts attack for ten seconds (status 13, which also holds the item back meanwhile).
     */
    public final void useItem(int type, int id) {
        int value = LevelData.items[type][id][7];
        switch (LevelData.items[type][id][6]) {
            case 8:
                player.adjust(value);
                break;
            case 0:
                energy = energy + value > maxEnergy ? maxEnergy : energy + value;
                break;
            case 20:
                player.addEffect(13, value, 250);
                break;
        }
        removeItem(type, id, 1);
    }
}
