/*
 * Walks one shot key by key (aim, spin, power and strike), checking the phase after each step, the
 * ball moving and the shot counter in stats.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ShotTest {

  @Test
  public void aimSpinPowerAndStrikeMoveTheBallsAndEndTheTurn() throws Exception {
    Game.launch();
    Game.start(1, 0, 0);
    Game.toAim();
    int player = PoolCanvas.currentPlayer;
    int aim = (Integer)Game.get("aimAngle");
    // Each tap adds 2 and the angle wraps at 512: from 508, three taps give 514 & 511 = 2.
    Game.press(Game.RIGHT, 3);
    assertEquals((aim + 6) & 511, Game.get("aimAngle"));
    Game.press(Game.FIRE);
    assertEquals(4, PoolCanvas.phase);
    // One unit of spinY per UP.
    Game.press(Game.UP, 2);
    assertEquals(2, Game.get("spinY"));
    Game.press(Game.FIRE);
    assertEquals(5, PoolCanvas.phase);
    Game.press(Game.FIRE);
    assertEquals(6, PoolCanvas.phase);
    // Power charges over these frames in phase 6.
    Game.frames(20);
    Game.press(Game.FIRE);
    assertEquals(12, PoolCanvas.phase);
    // The strike counts one shot for the shooter.
    assertEquals(1, PoolCanvas.stats[player]);
    // Cloned before the balls move, so the later compare sees ball 1's old y.
    int[] rack = Game.ball(1).clone();
    Game.untilShotEnds();
    assertNotEquals(rack[1], Game.ball(1)[1]);
    // The turn is judged: a new turn starts, or a foul is shown first.
    assertTrue(PoolCanvas.phase == 0 || PoolCanvas.phase == 13 || PoolCanvas.phase == 14);
    Game.untilPhase(200, 3, 11);
    // Judging the turn counts no further shot on either side.
    assertEquals(1, PoolCanvas.stats[player] + PoolCanvas.stats[player ^ 1]);
  }
}
