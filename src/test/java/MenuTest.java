/*
 * Checks the in-game menu through key presses. Each test boots once, enters stage 6 at 60, 240,
 * opens the menu with the left soft key and expects state 2. It then turns pages with RIGHT and
 * confirms with FIRE. Several tests set money, level, skill levels or flags before pressing so
 * that a single rule is exercised, then read the results from the GameState, Config and MainCanvas
 * statics.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

public class MenuTest {
    private GameMenu menu;

    @Before
    public void openTheMenu() throws Exception {
        Play.boot();
        menu = GameMenu.getInstance();
        Play.enter(6, 60, 240);
        Play.press(Play.LEFT_SOFT);
        assertEquals(2, MainCanvas.state);
    }

    /**
     * Walks the ring of pages 0, 2, 3, ... 10 to page.
     */
    private void turnTo(int page) {
        // The page must be one the ring reaches; any other value keeps this loop pressing forever.
        while (menu.page != page)
            Play.press(Play.RIGHT);
    }

    private static void dismiss() {
        // Waits thirty ticks so the prompt can finish showing; a single FIRE then closes it.
        Play.tick(30);
        Play.press(Play.FIRE);
    }

    /**
     * Sums column 2 over every stack in bag 1 whose columns 0 and 1 match type and id, so split
     * stacks add up.
     */
    private static int count(int type, int id) {
        int total = 0;
        for (int i = 0; i < GameState.bag[1].length; i++)
            if (GameState.bag[1][i][0] == type && GameState.bag[1][i][1] == id)
                total += GameState.bag[1][i][2];
        return total;
    }

    @Test
    public void everyPageOfTheRingOpens() {
        // Page 1 is not on the ring; ten presses of RIGHT come back around to page 0.
        int[] ring = {2, 3, 4, 5, 6, 7, 8, 9, 10, 0};
        for (int i = 0; i < ring.length; i++) {
            Play.press(Play.RIGHT);
            assertEquals(ring[i], menu.page);
        }
        // The right soft key closes the menu to state 1.
        Play.press(Play.RIGHT_SOFT);
        assertEquals(1, MainCanvas.state);
    }

    @Test
    public void aPotionHealsAndIsUsedUp() {
        // Drops hp so the potion is not refused for full hp, as the next test shows.
        GameState.player.hp -= 500;
        int hp = GameState.player.hp;
        turnTo(2);
        Play.keys(Play.FIRE, Play.FIRE, Play.FIRE);
        // The heal is items[2][0][7]; the new game holds two of these potions, and one must remain
        // after use.
        assertEquals(hp + LevelData.items[2][0][7], GameState.player.hp);
        assertEquals(1, count(2, 0));
    }

    @Test
    public void aPotionIsRefusedAtFullHp() {
        turnTo(2);
        Play.keys(Play.FIRE, Play.FIRE, Play.FIRE);
        // At full hp, a prompt appears and both potions stay.
        assertTrue(MainCanvas.hasPrompt);
        assertEquals(2, count(2, 0));
    }

    @Test
    public void sellingTheStackAddsItsPrice() {
        int money = GameState.money;
        turnTo(2);
        // DOWN moves to the second action before confirming; the stack of two sells for twice
        // items[2][0][2] and must leave none.
        Play.keys(Play.FIRE, Play.FIRE, Play.DOWN, Play.FIRE, Play.FIRE);
        assertEquals(money + 2 * LevelData.items[2][0][2], GameState.money);
        assertEquals(0, count(2, 0));
    }

    @Test
    public void aSkillUpgradeCostsMoneyAndRaisesItsLevel() {
        // The price is 1000 plus skillData[1][7]; with the 3000 a new game holds, a value of 500
        // would leave 1500.
        int cost = 1000 + Config.skillData[1][7];
        int defence = GameState.player.getStat((byte) 7);
        turnTo(3);
        Play.keys(Play.DOWN, Play.FIRE, Play.FIRE);
        assertEquals(2, GameState.skillLevels[1]);
        assertEquals(3000 - cost, GameState.money);
        // Level 2 of skill 1 must add exactly 110 to stat 7.
        assertEquals(defence + 110, GameState.player.getStat((byte) 7));
    }

    @Test
    public void aSkillUpgradeIsRefusedWithoutMoneyOrAtTheCap() {
        GameState.money = 100;
        turnTo(3);
        Play.keys(Play.DOWN, Play.FIRE, Play.FIRE);
        assertEquals(1, GameState.skillLevels[1]);
        assertEquals(100, GameState.money);
        // After the refusal prompt closes, one more FIRE must close the overlay as well.
        dismiss();
        Play.press(Play.FIRE);
        assertFalse(MainCanvas.showOverlay);
        // Level 6 acts as the cap: pressing brings a prompt and the level stays at 6.
        GameState.skillLevels[1] = 6;
        Play.press(Play.FIRE);
        assertTrue(MainCanvas.hasPrompt);
        assertEquals(6, GameState.skillLevels[1]);
    }

    @Test
    public void aSkillIsBoundToAShortcutKey() {
        turnTo(3);
        // Picks skill 1, goes down to a second option, then right to shortcut slot 1; shortcuts[1]
        // must record 8 and skill id 1.
        Play.keys(Play.DOWN, Play.FIRE, Play.DOWN, Play.FIRE, Play.RIGHT, Play.FIRE);
        assertEquals(8, GameState.shortcuts[1][0]);
        assertEquals(1, GameState.shortcuts[1][1]);
    }

    @Test
    public void theWeaponUpgradesWithEnoughMoneyAndLevel() {
        // Level 10 and 7000 money meet the first weapon upgrade, which uses all the money and sets
        // both max energy and energy to 700.
        GameState.level = 10;
        GameState.money = 7000;
        turnTo(9);
        Play.keys(Play.FIRE, Play.FIRE);
        assertEquals(1, GameState.equipment[0][3]);
        assertEquals(0, GameState.money);
        assertEquals(700, GameState.maxEnergy);
        assertEquals(700, GameState.energy);
    }

    @Test
    public void theWeaponUpgradeIsRefusedBelowItsLevelOrPrice() {
        // At the new game's level, the money alone is not enough to upgrade.
        GameState.money = 7000;
        turnTo(9);
        Play.keys(Play.FIRE, Play.FIRE);
        assertEquals(0, GameState.equipment[0][3]);
        dismiss();
        GameState.level = 10;
        // With level 10 but one unit of money short, the upgrade is refused and nothing is
        // charged.
        GameState.money = 6999;
        Play.press(Play.FIRE);
        assertEquals(0, GameState.equipment[0][3]);
        assertEquals(6999, GameState.money);
    }

    @Test
    public void aSkillGroupIsChosenOnceItIsOpen() {
        // Main flag 198 set to 1 opens the choice on page 7; picking the second entry must set
        // group A only.
        Config.mainFlags[198] = 1;
        turnTo(7);
        Play.keys(Play.DOWN, Play.FIRE, Play.FIRE);
        assertTrue(GameState.skillGroupA);
        assertFalse(GameState.skillGroupB);
    }

    @Test
    public void aKeyThePageDoesNotReadIsNotKeptForTheNextPage() {
        turnTo(10);
        // The page ignores these keys. Two ticks later the menu must still be on page 10, so an
        // unread key is not carried over to turn a page.
        Play.keys(Play.DOWN, Play.DOWN, Play.DOWN, Play.FIRE, Play.LEFT, Play.RIGHT_SOFT);
        Play.tick(2);
        assertEquals(10, menu.page);
    }

    @Test
    public void quittingReturnsToTheTitle() {
        turnTo(10);
        // UP then two FIREs quit to the title, and the player reference must be cleared.
        Play.keys(Play.UP, Play.FIRE, Play.FIRE);
        assertSame(Scenes.getInstance(), Play.screen());
        assertNull(GameState.player);
    }
}
