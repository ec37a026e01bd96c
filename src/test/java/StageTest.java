/*
 * Checks stage loading, movement, camera clamping, drawing order and the exit to stage 6. Each
 * test enters a new game through Play.enter and reads MainCanvas, GameState and TileMap.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

public class StageTest {
    @Before
    public void boot() throws Exception {
        Play.boot();
    }

    @Test
    public void theLoaderReachesFreePlayWithTheHeroAtTheStart() {
        Play.enter(0, 100, 240);
        assertEquals(1, MainCanvas.state);
        assertEquals(100, GameState.player.posX);
        assertEquals(240, GameState.player.posY);
        // The hero's slot must index the hero himself in the unit list.
        assertSame(GameState.player, MainCanvas.units[GameState.player.slot]);
        // Stage 0's map is 640 px wide, the width the camera clamp test relies on.
        assertEquals(640, TileMap.getInstance().width);
    }

    @Test
    public void anArrowKeyMovesTheHeroByItsSpeedAndTheMapHoldsIt() {
        Play.enter(0, 100, 240);
        int speed = GameState.player.moveSpeed;
        Play.press(Play.RIGHT);
        assertEquals(100 + speed, GameState.player.posX);
        assertEquals(2, GameState.player.facing);
        // Holding DOWN for four ticks moves the hero four times his speed.
        Play.hold(Play.DOWN, 4);
        assertEquals(240 + 4 * speed, GameState.player.posY);
        // Sixty ticks of LEFT would carry the hero far past the edge; the map must stop him at x
        // 8.
        Play.hold(Play.LEFT, 60);
        assertEquals(8, GameState.player.posX);
    }

    @Test
    public void centerCameraClampsAtTheMapEdges() {
        Play.enter(0, 100, 240);
        MainCanvas.centerCamera(0, 0);
        assertEquals(0, MainCanvas.scrollX);
        assertEquals(0, MainCanvas.scrollY);
        MainCanvas.centerCamera(10000, 10000);
        // The right and bottom limits are the map size less the 320 by 240 screen: 320 and 240.
        assertEquals(640 - 320, MainCanvas.scrollX);
        assertEquals(480 - 240, MainCanvas.scrollY);
    }

    @Test
    public void actorsAreDrawnFromTheBackToTheFront() {
        Play.enter(0, 200, 400);
        MainCanvas canvas = MainCanvas.getInstance();
        int heroAt = -1;
        int villagerAt = -1;
        for (int i = 0; i < MainCanvas.visibleCount; i++) {
            Drawable actor = MainCanvas.actors[canvas.visibleActors[i]];
            if (actor == GameState.player)
                heroAt = i;
            else if (actor.kind == 7 && actor.variant == 2)
                villagerAt = i;
        }
        // With the hero at y 400, the villager of kind 7, variant 2 must come earlier in
        // visibleActors, that is, be drawn before him.
        assertTrue(villagerAt >= 0 && villagerAt < heroAt);
    }

    @Test
    public void actorsAddedPastTheListsSizeAreListedAndDrawn() {
        Play.enter(0, 100, 240);
        // Adds twelve chests after loading; one tick later visibleCount must exceed 12, so the
        // visible list grows to hold them.
        for (int i = 0; i < 12; i++) {
            ShopItem chest = new ShopItem();
            chest.readConfig(new byte[] {0, 50, 0, (byte) (60 + i), 0, 0});
            MainCanvas.getInstance().addActor(chest);
        }
        Play.tick(1);
        assertTrue(MainCanvas.visibleCount > 12);
    }

    @Test
    public void walkingIntoTheExitLoadsTheOtherMap() {
        Play.enter(0, 610, 240);
        // Starting at 610, five ticks to the right reach the exit; stage 6 must load with the hero
        // at x 60.
        Play.hold(Play.RIGHT, 5);
        assertTrue(Play.until(6, 20));
        assertEquals(6, Config.currentMap);
        assertEquals(60, GameState.player.posX);
    }
}
