/*
 * Checks that a paid continue after the hero's death restores full hp, the saved position and the
 * map.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class BillingTest {
    @Before
    public void boot() throws Exception {
        Play.boot();
    }

    @After
    public void unpaid() {
        // Resets paid so it does not carry into other tests.
        SaveData.paid = false;
    }

    @Test
    public void aPaidContinueRevivesTheHeroFromTheSave() {
        Play.enter(6, 150, 240);
        Config.chapter = 0;
        assertTrue(Config.getInstance().save("2012_1"));
        // Moves the hero away from the saved spot, so the later position check shows the save was
        // reloaded.
        GameState.player.setPosition(300, 300);
        SaveData.paid = true;
        GameState.player.adjust(-GameState.player.hp);
        assertEquals(3, MainCanvas.state);
        assertTrue(MainCanvas.showOverlay);
        Play.press(Play.FIRE);
        assertTrue(Play.until(1, 40));
        assertEquals(GameState.player.getStat((byte) 3), GameState.player.hp);
        assertEquals(150, GameState.player.posX);
        assertEquals(6, Config.currentMap);
    }
}
