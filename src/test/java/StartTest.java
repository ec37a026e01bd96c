/*
 * Boots the game and checks that its start screen is the same object Scenes.getInstance returns.
 */
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class StartTest {
    @Test
    public void theMidletOpensOnTheTitleScreen() throws Exception {
        Play.boot();
        assertSame(Scenes.getInstance(), Play.startScreen);
    }
}
