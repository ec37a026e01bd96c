/*
 * Saves through the menu's system page and checks what a save keeps and when it is refused. Both
 * tests share the booted emulator and build their state with Play.enter.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

public class SaveTest {
    @Before
    public void boot() throws Exception {
        Play.boot();
    }

    /**
     * Saves from the system page as a player does.
     */
    private static void saveFromTheMenu() {
        // The left soft key opens the menu, LEFT turns back one page from the first, then DOWN and
        // two FIREs save.
        Play.keys(Play.LEFT_SOFT, Play.LEFT, Play.DOWN, Play.FIRE, Play.FIRE);
    }

    @Test
    public void aSavedGameResumesFromTheTitle() {
        Play.enter(6, 200, 250);
        Config.chapter = 1;
        GameState.money = 1234;
        GameState.level = 7;
        GameState.getInstance().addItem(LevelData.createItem(4, 0, 3));
        Config.chestOpened[0] = true;
        saveFromTheMenu();
        assertTrue(MainCanvas.hasPrompt);
        // The record in slot 1 holds chapter, map and level as set above: 1, 6, 7.
        assertArrayEquals(new int[] {1, 6, 7}, Config.chapterInfo[1]);

        // Wipes progress and shows the title with the cursor on its second entry, so the values
        // checked below can only come from the save.
        Config.getInstance().resetProgress();
        GameState.reset();
        Scenes title = Scenes.getInstance();
        MainCanvas.hasPrompt = false;
        Engine.getInstance().setScreen(title);
        title.page = 0;
        title.cursor = 1;
        Play.keys(Play.FIRE, Play.DOWN, Play.FIRE);
        assertTrue(Play.until(1, 40));
        assertEquals(6, Config.currentMap);
        assertEquals(200, GameState.player.posX);
        assertEquals(250, GameState.player.posY);
        assertEquals(1234, GameState.money);
        assertEquals(7, GameState.level);
        assertTrue(GameState.getInstance().hasItem(4, 0, 3));
        assertTrue(Config.chestOpened[0]);
    }

    @Test
    public void savingIsRefusedOnThePrologueAndUnderABossBar() {
        Play.enter(0, 100, 240);
        Config.chapter = 0;
        // Marks slot 0 empty, so a refused save shows up as this 0 staying.
        Config.chapterInfo[0][0] = 0;
        saveFromTheMenu();
        assertTrue(MainCanvas.hasPrompt);
        assertEquals(0, Config.chapterInfo[0][0]);

        Play.enter(6, 100, 240);
        // setHp(10, 100) shows a bar; a save made under it must also leave slot 0 at 0.
        MainCanvas.getInstance().setHp(10, 100);
        saveFromTheMenu();
        assertEquals(0, Config.chapterInfo[0][0]);
    }
}
