/*
 * Checks the village shopkeeper, the chest, the teleport stone, the villager's progress and the
 * forge by talking to each from a set position on stage 0, then reading money, bag, flags and the
 * MainCanvas overlays. talk sets the facing, presses FIRE, closes the first line and answers the
 * choice with keys. Each opener asserts the screen it expects, so a later failure is not pinned on
 * the wrong step. The money checks rely on a new game starting with 3000.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

public class ShopTest {
    @Before
    public void boot() throws Exception {
        Play.boot();
    }

    private static void dismiss() {
        // Waits thirty ticks so the line can finish showing, then one FIRE closes it.
        Play.tick(30);
        Play.press(Play.FIRE);
    }

    /**
     * Faces the way given and talks to the person there, hears his first line out, then answers
     * his choice with keys.
     */
    private static void talk(int facing, int... keys) {
        GameState.player.facing = (byte) facing;
        Play.press(Play.FIRE);
        dismiss();
        // One tick lets the choice appear before the answer keys arrive; the last tick applies the
        // answer.
        Play.tick(1);
        Play.keys(keys);
        Play.tick(1);
    }

    /**
     * Talks to the shopkeeper and asks to buy: his shop (1) opens on its stock.
     */
    private static void openTheShop() {
        // From 330, 150 the shopkeeper is reached with facing 1.
        Play.enter(0, 330, 150);
        talk(1, Play.FIRE);
        assertTrue(MainCanvas.showShop);
    }

    /**
     * In the open shop: picks ware index and opens the count for buying it.
     */
    private static void chooseWare(int index) {
        // FIRE enters the stock and each RIGHT steps one ware on; the two FIREs pick the ware and
        // open its count.
        Play.press(Play.FIRE);
        for (int i = 0; i < index; i++)
            Play.press(Play.RIGHT);
        Play.keys(Play.FIRE, Play.FIRE);
    }

    @Test
    public void theShopkeeperSellsHisOwnWares() {
        openTheShop();
        chooseWare(3);
        // RIGHT raises the count from one to two, and FIRE buys.
        Play.keys(Play.RIGHT, Play.FIRE);
        // The shop charges one and a half times the price in integer steps; a price of 100 gives 2
        // * 100 * 15 / 10 = 300.
        int price = 2 * LevelData.items[3][0][2] * 15 / 10;
        assertEquals(3000 - price, GameState.money);
        assertTrue(GameState.getInstance().hasItem(3, 0, 2));
        dismiss();
        // Three right soft presses back out to free play.
        Play.keys(Play.RIGHT_SOFT, Play.RIGHT_SOFT, Play.RIGHT_SOFT);
        assertTrue(Play.until(1, 5));
    }

    @Test
    public void theShopRefusesWithoutMoneyAndTheOfferEndsUnpaid() {
        openTheShop();
        GameState.money = 10;
        chooseWare(0);
        // With 10 money the purchase is refused with a prompt. After the prompt closes, the offer
        // overlay stays until one more FIRE, and nothing is charged or given.
        Play.press(Play.FIRE);
        assertTrue(MainCanvas.hasPrompt);
        dismiss();
        assertTrue(MainCanvas.showOverlay);
        Play.press(Play.FIRE);
        assertFalse(MainCanvas.showOverlay);
        assertEquals(10, GameState.money);
        assertFalse(GameState.getInstance().hasItem(2, 0, 3));
    }

    /**
     * Stands before the chest and asks for it.
     */
    private static void openTheChest() {
        Play.enter(0, 150, 310);
        GameState.player.facing = 0;
        Play.press(Play.FIRE);
        // From 150, 310 with facing 0, asking at the chest puts the game in state 3.
        assertEquals(3, MainCanvas.state);
    }

    @Test
    public void theChestTakesGoldAndGivesItsItemsOnce() {
        openTheChest();
        Play.press(Play.FIRE);
        // The chest costs 20 times its contents' prices: two of items[2][0] and one of
        // items[2][2]. Prices of 50 and 20 would give (100 + 20) * 20 = 2400.
        int price = (LevelData.items[2][0][2] * 2 + LevelData.items[2][2][2]) * 20;
        assertEquals(3000 - price, GameState.money);
        assertTrue(GameState.getInstance().hasItem(2, 2, 1));
        assertTrue(Config.chestOpened[0]);
        assertEquals(1, MainCanvas.state);
        GameState.player.facing = 0;
        // Asking again after opening leaves the state at 1, so the chest gives its items only
        // once.
        Play.press(Play.FIRE);
        assertEquals(1, MainCanvas.state);
    }

    @Test
    public void declinedTheChestListsItsContents() {
        openTheChest();
        // DOWN declines; a prompt lists the contents, and FIRE returns to free play with nothing
        // charged or opened.
        Play.keys(Play.DOWN, Play.FIRE);
        assertTrue(MainCanvas.hasPrompt);
        Play.press(Play.FIRE);
        assertEquals(1, MainCanvas.state);
        assertEquals(3000, GameState.money);
        assertFalse(Config.chestOpened[0]);
    }

    @Test
    public void theChestWithTooLittleGoldOffersMoneyAndStaysShut() {
        openTheChest();
        GameState.money = 100;
        Play.press(Play.FIRE);
        assertTrue(MainCanvas.hasPrompt);
        // With 100 gold the chest refuses with a prompt, then shows an overlay; closing both
        // leaves the money and the chest as they were.
        Play.press(Play.FIRE);
        assertTrue(MainCanvas.showOverlay);
        Play.press(Play.FIRE);
        assertEquals(1, MainCanvas.state);
        assertEquals(100, GameState.money);
        assertFalse(Config.chestOpened[0]);
    }

    /**
     * With teleport 1 unlocked and teleport 0 as given, asks the stone for the list, then picks
     * its second entry: teleport 1, on the field.
     */
    private static void travelToTheField(boolean zeroUnlocked) {
        Play.enter(0, 440, 230);
        Config.teleportUnlocked[0] = zeroUnlocked;
        Config.teleportUnlocked[1] = true;
        // From 440, 230 the stone is reached with facing 1; 32 ticks let the list open.
        GameState.player.facing = 1;
        Play.press(Play.FIRE);
        Play.tick(32);
        assertTrue(MainCanvas.showTeleport);
        // DOWN and FIRE pick the second entry, teleport 1, whether teleport 0 is unlocked or not.
        // The hero must land at teleports[1][1].
        Play.keys(Play.DOWN, Play.FIRE);
        assertTrue(Play.until(6, 20));
        assertEquals(6, Config.currentMap);
        assertEquals(Config.teleports[1][1], GameState.player.posX);
    }

    @Test
    public void theTeleportListTakesTheHeroToAnotherMap() {
        travelToTheField(true);
    }

    @Test
    public void theTeleportListStillStartsWithTeleportZeroWhenItIsLocked() {
        travelToTheField(false);
    }

    @Test
    public void theVillagersProgressRunsItsFiveStepsEachTime() {
        Play.enter(0, 200, 130);
        // Flag 110 at 1, as the villager's first talk leaves it in ScriptTest, is set before
        // talking to him.
        Config.flags[110] = 1;
        // Two rounds check that the progress can run again after it ends.
        for (int round = 0; round < 2; round++) {
            talk(0, Play.FIRE);
            Play.tick(21);
            assertTrue(MainCanvas.showProgress);
            // 21 ticks plus 5 * 3 * 21 - 20 = 295 more make 316 ticks since the answer, by which
            // the progress must be shut; one tick later the prompt shows.
            Play.tick(5 * 3 * 21 - 20);
            assertFalse(MainCanvas.showProgress);
            Play.tick(1);
            assertTrue(MainCanvas.hasPrompt);
            dismiss();
            assertTrue(Play.until(1, 5));
        }
    }

    /**
     * Gives the hero a weapon at level and stones of its material, then asks the shopkeeper to
     * forge: the menu's forge page opens.
     */
    private static void openTheForge(int level, int stones) {
        Play.enter(0, 330, 150);
        // Sets the weapon level in equipment[0][3] and adds stones as item 4, 0; the second answer
        // must open the menu on page 1.
        GameState.equipment[0][3] = level;
        GameState.getInstance().addItem(LevelData.createItem(4, 0, stones));
        talk(1, Play.DOWN, Play.FIRE);
        assertEquals(2, MainCanvas.state);
        assertEquals(1, GameMenu.getInstance().page);
    }

    @Test
    public void theForgeRefusesAWeaponAtItsTopLevel() {
        // At level 7 the forge keeps the level and all eight stones.
        openTheForge(7, 8);
        Play.keys(Play.FIRE, Play.FIRE);
        assertEquals(7, GameState.equipment[0][3]);
        assertTrue(GameState.getInstance().hasItem(4, 0, 8));
    }

    @Test
    public void theShopkeeperForgesTheWeaponWithItsMaterial() {
        openTheForge(0, 1);
        // One stone raises level 0 to 1 and is used up; trying again with no stones left keeps
        // level 1.
        Play.keys(Play.FIRE, Play.FIRE);
        assertEquals(1, GameState.equipment[0][3]);
        assertFalse(GameState.getInstance().hasItem(4, 0, 1));
        Play.keys(Play.FIRE, Play.FIRE, Play.FIRE);
        assertEquals(1, GameState.equipment[0][3]);
    }
}
