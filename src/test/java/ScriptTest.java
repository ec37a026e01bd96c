/*
 * Runs stage scripts through the live game. newGame starts a game without marking the village
 * opening as seen, so its script runs; other tests load a short script as script 0 through run.
 * Progress is checked through the statics a script changes: prompts, flags, bag counts,
 * countdowns, subtitle actors, and MainCanvas.state, which is 6 while a script runs and 1 in free
 * play.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

public class ScriptTest {
    @Before
    public void boot() throws Exception {
        Play.boot();
    }

    /**
     * A new game on the village, its opening script not yet seen, run to its first prompt.
     */
    private static void newGame() {
        // Unlike Play.enter, this sets no flag for the opening, so the opening script starts; two
        // extra ticks bring up its first prompt.
        Config.getInstance().resetProgress();
        GameState.reset();
        MainCanvas.hasPrompt = false;
        Engine.getInstance().setScreen(MainCanvas.getInstance());
        MainCanvas.getInstance().resetFrameBuffer();
        assertTrue(Play.until(6, 20));
        Play.tick(2);
    }

    /**
     * Shows the whole prompt, then closes it.
     */
    private static void dismiss() {
        // The first FIRE shows the whole text and the second closes it.
        Play.keys(Play.FIRE, Play.FIRE);
    }

    private static int potions() {
        // Counts type 2, id 0 across all stacks of bag 1, adding the amounts in column 2.
        int count = 0;
        for (int i = 0; i < GameState.bag[1].length; i++)
            if (GameState.bag[1][i][0] == 2 && GameState.bag[1][i][1] == 0)
                count += GameState.bag[1][i][2];
        return count;
    }

    @Test
    public void theOpeningRunsItsCommandsInOrderAndEndsInFreePlay() {
        newGame();
        // The opening starts with the letterbox bars, a prompt and a status sheet; closing the
        // prompt must remove the sheet.
        assertTrue(GameState.getInstance().letterbox);
        assertTrue(MainCanvas.hasPrompt);
        assertNotNull(GameMenu.statusSheet);
        dismiss();
        assertNull(GameMenu.statusSheet);
        int before = potions();
        // The next FIRE takes the first answer of the choice, which must give two potions one tick
        // later.
        Play.press(Play.FIRE);
        Play.tick(1);
        assertEquals(before + 2, potions());
        dismiss();
        Play.tick(1);
        SubtitleBox subtitles = null;
        // Keeps the last SubtitleBox in the actor list.
        for (int i = 0; i < MainCanvas.actorCount; i++)
            if (MainCanvas.actors[i] instanceof SubtitleBox)
                subtitles = (SubtitleBox) MainCanvas.actors[i];
        assertFalse(subtitles.finished);
        // Waits at most 200 ticks for the story flag. By then the subtitles must be finished and
        // the unit of kind 7, variant 5 gone.
        for (int i = 0; i < 200 && !GameMenu.storyActive; i++)
            Play.tick(1);
        assertTrue(subtitles.finished);
        assertEquals(-1, MainCanvas.findUnit(7, 5));
        // After the fade, free play must return with the letterbox off, main flag 1 at 1 and no
        // script active.
        for (int i = 0; i < 200 && !MainCanvas.showFade; i++)
            Play.tick(1);
        assertTrue(MainCanvas.showFade);
        assertTrue(Play.until(1, 40));
        assertFalse(MainCanvas.showFade);
        assertFalse(GameState.getInstance().letterbox);
        assertEquals(1, Config.mainFlags[1]);
        assertFalse(ScriptEngine.active);
    }

    @Test
    public void theOpeningFramesBothSpeakersBetweenTheBarsOnAFreshStart() {
        // A fresh start has loaded no map yet; the camera must clamp by the village's own size.
        TileMap.getInstance().width = 0;
        TileMap.getInstance().height = 0;
        newGame();
        // The band 61 to 180 px below the camera top lies between the bars. The hero must sit
        // above its bottom, and the other speaker's y less 82 must sit below its top.
        int top = MainCanvas.scrollY + 61, bottom = MainCanvas.scrollY + 180;
        assertTrue(GameState.player.posY <= bottom);
        assertTrue(MainCanvas.units[MainCanvas.findUnit(7, 5)].posY - 82 >= top);
    }

    @Test
    public void theAnswerToAChoicePicksWhatFollows() {
        newGame();
        dismiss();
        int before = potions();
        // DOWN takes the second answer, which gives no potions but leads to another prompt.
        Play.keys(Play.DOWN, Play.FIRE);
        Play.tick(1);
        assertEquals(before, potions());
        assertTrue(MainCanvas.hasPrompt);
    }

    @Test
    public void talkingToTheVillagerRunsHisScript() {
        Play.enter(0, 200, 130);
        // Faces direction 0, where the villager stands at this start, so FIRE talks to him.
        GameState.player.facing = 0;
        Play.press(Play.FIRE);
        assertEquals(6, MainCanvas.state);
        assertEquals(1, GameMenu.statusSheet.side);
        // Three prompts are closed before free play returns. The script must leave main flag 1 at
        // -1, side flag 1 and flag 110 at 1, and countdown 0 running.
        for (int i = 0; i < 3; i++)
            dismiss();
        assertTrue(Play.until(1, 5));
        assertEquals(-1, Config.mainFlags[1]);
        assertEquals(1, Config.sideFlags[1]);
        assertEquals(1, Config.flags[110]);
        assertTrue(MainCanvas.countdown[0] > 0);
    }

    @Test
    public void anExpiredCountdownStartsItsScript() {
        Play.enter(0, 100, 240);
        MainCanvas.setCountdown(1, 6);
        MainCanvas.countdown[0] = 1501;
        // Within three ticks the countdown must start its script, switch to state 6 and pause the
        // game.
        Play.tick(3);
        assertEquals(6, MainCanvas.state);
        assertTrue(ScriptEngine.active);
        assertTrue(MainCanvas.paused);
        for (int i = 0; i < 100 && !MainCanvas.hasPrompt; i++)
            Play.tick(1);
        dismiss();
        assertTrue(Play.until(1, 20));
        Play.tick(500);
        // After 500 ticks of free play, the last render must not be black at 160, 60; the mask
        // drops alpha before the check.
        assertTrue(Play.pixel(160, 60) != 0);
    }

    @Test
    public void aCountdownDoesNotOutliveItsStage() {
        Play.enter(0, 100, 240);
        MainCanvas.setCountdown(1, 6);
        // Entering another stage must clear countdown 0, so no script starts there and the state
        // stays 1.
        Play.enter(6, 100, 240);
        Play.tick(2);
        assertEquals(0, MainCanvas.countdown[0]);
        assertEquals(1, MainCanvas.state);
    }

    /**
     * Runs script as the stage's script 0 from free play, as talking to a person does.
     */
    private static void run(short[][] script) {
        // Replaces every stage script with this one so that index 0 is it, and sets state 6 before
        // starting, as talking does.
        Config.scripts = new short[][][] {script};
        MainCanvas.getInstance().changeState(6);
        ScriptEngine.getInstance().start(0);
        Play.tick(1);
    }

    @Test
    public void aTextShownWholeClosesOnOneConfirm() {
        Play.enter(0, 100, 240);
        // A text that is already shown whole needs only one FIRE to close.
        run(new short[][] {{1, 6, 0}, {0}});
        assertTrue(MainCanvas.hasPrompt);
        Play.press(Play.FIRE);
        assertFalse(MainCanvas.hasPrompt);
        assertTrue(Play.until(1, 5));
    }

    @Test
    public void aGroupOfSubtitlesStaysAsLongAsItsLongestRow() {
        Play.enter(0, 100, 240);
        short[][] rows = Config.subtitleData[0];
        // Row 1 marks rows 2 and 3 as one group; row 2 is the longest, 10 glyphs, held 80 ticks.
        Config.subtitleData[0] = new short[][] {{11, 12}, {200}, {11, 12, 13, 14, 15, 16, 17, 18, 19, 11}, {11, 12}};
        try {
            run(new short[][] {{22, -1, 0, 11, 0, 6, 0}, {0}});
            // 16 + 60 = 76 ticks is less than the group's 80, so the script must still be in state
            // 6; free play returns within 40 more.
            Play.tick(16 + 60);
            assertEquals(6, MainCanvas.state);
            assertTrue(Play.until(1, 40));
        } finally {
            // Restores the shared subtitle table, which later tests read, even when an assert
            // fails.
            Config.subtitleData[0] = rows;
        }
    }
}
