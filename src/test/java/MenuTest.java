/*
 * Starts a game against the computer by keys alone and checks that loading reports no error and
 * leaves the chosen mode, match and difficulty.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class MenuTest {

  @Test
  public void keysStartAGameAgainstTheComputer() throws Exception {
    Game.launch();
    Game.toMenu();
    // The -1 marks levelParams so the last assert proves loading copied levelSettings[2] into it.
    PoolCanvas.levelParams[0] = -1;
    Game.choose(0);
    Game.choose(0);
    Game.choose(2);
    assertEquals(3, PoolCanvas.screen);
    // Every loading frame must keep loadError at 0.
    for (int frame = 0; (frame < 40) && (PoolCanvas.screen == 3); frame++) {
      Game.frames(1);
      assertEquals(0, Game.get("loadError"));
    }
    assertEquals(4, PoolCanvas.screen);
    assertNotNull(Game.get("ballSprites"));
    assertEquals(0, PoolCanvas.gameMode);
    assertEquals(2, PoolCanvas.playerCount);
    assertEquals(0, PoolCanvas.matchType);
    assertArrayEquals(PoolCanvas.levelSettings[2], PoolCanvas.levelParams);
    assertEquals(26, PoolCanvas.phase);
  }
}
