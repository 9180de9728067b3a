/*
 * Checks that, against the computer in US eight-ball, the player's turn starts in phase 33 at
 * first and in phase 3 once option bit 4 of hudFlags is set.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HintTest {

  /**
   * Plays on until the player's turn starts, and returns the phase it starts in.
   */
  static int playersTurnStartsIn() throws Exception {
    // This FIRE answers the prompt the game opens with.
    Game.press(Game.FIRE);
    for (int frame = 0; frame < 600; frame++) {
      int phase = PoolCanvas.phase;
      if ((PoolCanvas.currentPlayer == 0) && ((phase == 3) || (phase == 33))) {
        return phase;
      }
      // Phase 11 is answered only on the player's own turn; the computer's turns are played out by
      // frames alone.
      if (phase == 11 && PoolCanvas.currentPlayer == 0) {
        Game.press(Game.FIRE);
      } else {
        Game.frames(1);
      }
    }
    throw new AssertionError("no turn for the player");
  }

  @Test
  public void theSuggestedShotIsShownOnlyWhileHintsAreOn() throws Exception {
    Game.launch();
    Game.start(0, 1, 1);
    assertEquals(33, playersTurnStartsIn());
    Game.press(Game.FIRE);
    assertEquals(3, PoolCanvas.phase);
    Game.toMenu();
    // Options page, fifth item: RIGHT must set bit 4.
    Game.choose(4);
    Game.press(Game.DOWN, 4);
    Game.press(Game.RIGHT);
    assertEquals(4, PoolCanvas.hud.hudFlags & 4);
    Game.start(0, 1, 1);
    assertEquals(3, playersTurnStartsIn());
  }
}
