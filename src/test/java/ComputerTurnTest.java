/*
 * Plays frames of a game started with Game.start(0, 0, 0) and checks that, while player 1 moves,
 * the phase runs 7, 8, 10, 12 in a row and stats[1] ends at 1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ComputerTurnTest {

  @Test
  public void theComputerChoosesAndPlaysItsShot() throws Exception {
    Game.launch();
    Game.start(0, 0, 0);
    Game.press(Game.FIRE);
    if (PoolCanvas.currentPlayer == 0) {
      // The player breaks first, gently: the break is illegal and the computer takes over.
      Game.toAim();
      Game.shoot(0, 3);
    }
    StringBuffer phases = new StringBuffer();
    int last = -1;
    // Stops once stats[1] is nonzero and the phase has left 12, or after 600 frames.
    for (int frame = 0; (frame < 600) && (PoolCanvas.stats[1] == 0 || PoolCanvas.phase == 12); frame++) {
      if ((PoolCanvas.currentPlayer == 1) && (PoolCanvas.phase != last)) {
        last = PoolCanvas.phase;
        phases.append(' ').append(last);
      }
      Game.frames(1);
    }
    String seen = phases.toString();
    // The leading space stops a phase such as 17 from matching 7.
    assertTrue(seen, seen.indexOf(" 7 8 10 12") >= 0);
    assertEquals(1, PoolCanvas.stats[1]);
  }
}
