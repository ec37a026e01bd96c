/*
 * Drives the title screen. Setup boots the emulator, empties both save slots, puts the title on
 * page 0 with cursor 0 and shows it. choose moves the cursor down entry times, then confirms.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

public class ScenesTest {
    private final Scenes title = Scenes.getInstance();

    @Before
    public void showTitle() throws Exception {
        Play.boot();
        MainCanvas.hasPrompt = false;
        // A fresh 2 by 3 array makes both slots read as all-zero records, that is, empty.
        Config.chapterInfo = new int[2][3];
        title.page = 0;
        title.cursor = 0;
        Engine.getInstance().setScreen(title);
    }

    private void choose(int entry) {
        for (int i = 0; i < entry; i++)
            Play.press(Play.DOWN);
        Play.press(Play.FIRE);
    }

    @Test
    public void newGameLoadsTheFirstStageAndItsOpeningScript() {
        choose(0);
        // The second FIRE confirms on the page that follows. The game screen must then reach state
        // 6 with the opening script active.
        Play.press(Play.FIRE);
        assertSame(MainCanvas.getInstance(), Play.screen());
        assertTrue(Play.until(6, 20));
        assertEquals(0, Config.currentMap);
        assertTrue(ScriptEngine.active);
        assertEquals(1, GameState.level);
    }

    @Test
    public void newGameOnAFilledSlotAsksBeforeOverwriting() {
        // With slot 1 filled, a new game there leads to page 2; DOWN and FIRE then back out to
        // page 1 without leaving the title.
        Config.chapterInfo[1] = new int[] {1, 6, 9};
        choose(0);
        Play.keys(Play.DOWN, Play.FIRE);
        assertEquals(2, title.page);
        Play.keys(Play.DOWN, Play.FIRE);
        assertEquals(1, title.page);
        assertSame(title, Play.screen());
    }

    @Test
    public void continueRefusesAnEmptySlot() {
        choose(1);
        // Continuing on an empty slot raises a prompt and stays on the title; ten ticks later the
        // left soft key must close it.
        Play.press(Play.FIRE);
        assertTrue(MainCanvas.hasPrompt);
        assertSame(title, Play.screen());
        Play.tick(10);
        Play.press(Play.LEFT_SOFT);
        assertFalse(MainCanvas.hasPrompt);
    }

    @Test
    public void helpScrollsAndTheRightSoftKeyComesBack() {
        choose(2);
        assertEquals(4, title.page);
        Play.keys(Play.DOWN, Play.RIGHT_SOFT);
        assertEquals(0, title.page);
    }

    @Test
    public void aboutOpensItsPage() {
        choose(4);
        assertEquals(5, title.page);
        Play.press(Play.RIGHT_SOFT);
        assertEquals(0, title.page);
    }

    @Test
    public void volumeStepsWithinZeroToEight() {
        // Starts at 7 so that two steps right show the level stopping at 8, and one step left
        // brings it back to 7.
        VolumeSlider.level = 7;
        choose(3);
        assertEquals(6, title.page);
        Play.keys(Play.RIGHT, Play.RIGHT);
        assertEquals(8, VolumeSlider.level);
        Play.press(Play.LEFT);
        assertEquals(7, VolumeSlider.level);
    }

    @Test
    public void exitEndsTheMidlet() {
        choose(5);
        // Exiting must end the MIDlet, so the emulator no longer reports it as the current one.
        assertNotSame(Midlet.midlet, org.microemu.MIDletBridge.getCurrentMIDlet());
    }
}
