/*
 * Drives the running game through Play to check combat on stage 6. Each test starts from the same
 * setup: it boots the emulator once, enters stage 6 with the hero at 276, 150, picks the unit of
 * kind 10 standing at x 300 as the foe, and turns the hero to facing 2. Tests then press keys or
 * run ticks and read the shared statics of MainCanvas and GameState and the foe's fields. Every
 * test therefore depends on the setup rebuilding that state first.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

public class CombatTest {
    private AnimatedSprite foe;

    @Before
    public void enterTheField() throws Exception {
        Play.boot();
        Play.enter(6, 276, 150);
        // Picks the foe by kind and x position; if more than one unit matches, the last one wins.
        for (int i = 0; i < MainCanvas.unitCount; i++)
            if (MainCanvas.units[i].kind == 10 && MainCanvas.units[i].posX == 300)
                foe = MainCanvas.units[i];
        // Facing 2 is what StageTest sees after pressing right, so the hero faces the foe 24 px to
        // his right (300 - 276).
        GameState.player.facing = 2;
    }

    /**
     * Computes the damage the tests expect as a * a / (a + d) in integer division, with a the
     * attacker's stat 4 and d the target's stat 7; for example, a = 20 and d = 5 give 400 / 25 =
     * 16.
     */
    private static int damage(AnimatedSprite from, AnimatedSprite to) {
        int attack = from.getStat((byte) 4);
        return attack * attack / (attack + to.getStat((byte) 7));
    }

    /**
     * Stuns the foe beside the hero, so that no blow of its own stuns the hero during the test.
     */
    private void holdTheFoe() {
        foe.addEffect(1, 0, 100);
    }

    @Test
    public void theHerosSlashHurtsTheFoeInFront() {
        // The expected hp is taken before the press, since one press runs exactly one tick and so
        // lands exactly one slash.
        int expected = foe.hp - damage(GameState.player, foe);
        Play.press(Play.FIRE);
        assertEquals(expected, foe.hp);
    }

    @Test
    public void aFoeAtNoHpLeavesTheListsAndGivesExperience() {
        // With 1 hp, any hit ends the foe, so one press kills it.
        foe.hp = 1;
        Play.press(Play.FIRE);
        assertEquals(-1, indexOf(foe));
        // After the removal the units must be packed, with each slot equal to its index and no gap
        // left.
        for (int i = 0; i < MainCanvas.unitCount; i++)
            assertEquals(i, MainCanvas.units[i].slot);
        // Equality only holds if the new game starts with no experience and the kill adds
        // stageInfo[4][7] once.
        assertEquals(Config.stageInfo[4][7], GameState.exp);
    }

    private static int indexOf(Drawable actor) {
        for (int i = 0; i < MainCanvas.actorCount; i++)
            if (MainCanvas.actors[i] == actor)
                return i;
        return -1;
    }

    @Test
    public void enoughExperienceRaisesTheLevelAndTheStats() {
        // One point short of the level-1 threshold, so any kill reward of at least 1 crosses it.
        GameState.exp = GameMenu.experienceFor(1) - 1;
        foe.hp = 1;
        Play.press(Play.FIRE);
        assertEquals(2, GameState.level);
        // Stat 3 must equal maxHpFor(2), so levelling up must recompute the stats, not just raise
        // the level.
        assertEquals(MathUtil.maxHpFor(2), GameState.player.getStat((byte) 3));
    }

    @Test
    public void aStunnedHeroNeitherWalksNorStrikes() {
        holdTheFoe();
        int x = GameState.player.posX, hp = foe.hp;
        // Puts effect 1 on the hero; neither the five held ticks of LEFT nor the FIRE tick may
        // then move him or hurt the foe.
        GameState.player.addEffect(1, 0, 10);
        Play.hold(Play.LEFT, 5);
        Play.press(Play.FIRE);
        assertEquals(x, GameState.player.posX);
        assertEquals(hp, foe.hp);
    }

    @Test
    public void aNewGameDoesNotShowTheLastGamesXpBar() {
        foe.hp = 1;
        Play.press(Play.FIRE);
        assertTrue(MainCanvas.xpBarVisible);
        // xpBarVisible is a static, so entering a new game must clear what the kill set.
        Play.enter(0, 100, 240);
        assertFalse(MainCanvas.xpBarVisible);
    }

    @Test
    public void aFoeComesAndStrikesTheHero() {
        // Puts the hero 60 px left of the foe's starting x. Without holdTheFoe, the foe has 80
        // ticks to close in and strike.
        GameState.player.setPosition(240, 150);
        Play.tick(80);
        assertTrue(GameState.player.hp < GameState.player.getStat((byte) 3));
    }

    @Test
    public void aBoundSkillChargesThenHurtsTheFoesAround() {
        // Binds shortcut 0 to 8, 0; 8 is the value the menu writes when it binds a skill, and
        // KEY_NUM1 then fires it.
        GameState.setShortcut(0, 8, 0);
        holdTheFoe();
        int before = foe.hp;
        Play.press(Canvas.KEY_NUM1);
        // Starting from a full bar, the key must switch to mode 3 and take skillData[0][1] energy
        // at once.
        assertEquals(3, GameState.mode);
        assertEquals(GameState.maxEnergy - Config.skillData[0][1], GameState.energy);
        // Waits the skill's skillData[0][3] ticks plus 4; a value of 20, for example, gives 24
        // ticks, after which mode must be back at 0.
        Play.tick(Config.skillData[0][3] + 4);
        assertEquals(0, GameState.mode);
        assertTrue(foe.hp < before);
    }

    @Test
    public void theEyeDrainsPowerUntilItIsShut() {
        holdTheFoe();
        Play.press(Canvas.KEY_NUM0);
        assertTrue(GameState.eyeOpen);
        assertEquals(-1, GameState.form);
        int before = GameState.energy;
        Play.tick(10);
        // While the eye is open, ten ticks must cost exactly 4 energy.
        assertEquals(before - 4, GameState.energy);
        Play.press(Canvas.KEY_NUM0);
        assertFalse(GameState.eyeOpen);
        int shut = GameState.energy;
        // Once the eye is shut, ten more ticks must leave energy unchanged.
        Play.tick(10);
        assertEquals(shut, GameState.energy);
    }

    @Test
    public void theEyeClosesWhenThePowerRunsOut() {
        Play.press(Canvas.KEY_NUM0);
        // Two energy runs out within six ticks; at zero the eye must shut itself and form must
        // return to 0.
        GameState.energy = 2;
        Play.tick(6);
        assertEquals(0, GameState.energy);
        assertFalse(GameState.eyeOpen);
        assertEquals(0, GameState.form);
    }

    @Test
    public void theHerosDefeatShowsTheFailureAndReturnsToTheTitle() {
        // No tick runs before the asserts, so adjust itself must switch the state to 4 and raise
        // the prompt.
        GameState.player.adjust(-GameState.player.hp);
        assertEquals(4, MainCanvas.state);
        assertTrue(MainCanvas.hasPrompt);
        Play.press(Play.FIRE);
        assertSame(Scenes.getInstance(), Play.screen());
    }

    @Test
    public void aDriftingSpriteMovesAwayFromTheHero() {
        Sprite sprite = new Sprite();
        int y = GameState.player.posY + 100;
        // Starts the sprite at the hero's x and 100 px below him, with the hero passed first.
        sprite.configure(GameState.player, 0, -1, 0, 0, GameState.player.posX, y, 30, 0);
        sprite.setTypeAndParams(0, -1, 4, 0, 0);
        sprite.move();
        // The sprite starts below the hero, so moving away from him means baseY grows.
        assertTrue(sprite.baseY > y);
    }
}
