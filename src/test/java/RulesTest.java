import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The rules that the turns rest on, each on a table laid out for it in a two-player game.
 */
public class RulesTest {

  // Ball indexes of the eight-ball racks: 1 is a group-0 (red or solid) ball, 2 a group-1 ball,
  // 5 the black.
  static final int RED = 1;
  static final int YELLOW = 2;
  static final int BLACK = 5;

  /**
   * Starts a two-player game of matchType and lays out the table for the first player's shot,
   * after the break; phase 2 then starts the turn again on that table.
   */
  static int arrange(int matchType, int... balls) throws Exception {
    // Mode 1 is two players.
    Game.start(1, matchType, 0);
    Game.toAim();
    return rearrange(balls);
  }

  static int rearrange(int... balls) throws Exception {
    Game.layout(balls);
    // Without this, the laid-out shot would be judged as a break.
    Game.set("firstShot", Boolean.FALSE);
    // Phase 2 starts the turn again and passes to aiming on the next frame.
    PoolCanvas.phase = 2;
    Game.frames(1);
    assertEquals(3, PoolCanvas.phase);
    return PoolCanvas.currentPlayer;
  }

  /**
   * As arrange, in UK eight-ball with the groups given out: group 0 (red) to the shooter.
   */
  static int arrangeWithGroups(int... balls) throws Exception {
    Game.start(1, 0, 0);
    Game.toAim();
    int[] owner = (int[])Game.get("ballOwner");
    // ballOwner holds a group for each player index.
    owner[PoolCanvas.currentPlayer] = 0;
    owner[PoolCanvas.currentPlayer ^ 1] = 1;
    return rearrange(balls);
  }

  @Test
  public void pottingTheCueBallIsAFoulThatGivesBallInHand() throws Exception {
    Game.launch();
    // The cue ball at (60, 160) is aimed away from the other balls at (100, 200) and is potted.
    int player = arrange(0, 0, 60, 160, RED, -60, -100, BLACK, 0, 0);
    Game.aimAt(100, 200);
    Game.shoot(0, 13);
    assertEquals(13, PoolCanvas.phase);
    // stats from index 8 count per player, and the foul adds one for the shooter.
    assertEquals(1, PoolCanvas.stats[8 + player]);
    Game.untilPhase(100, 11);
    assertEquals(player ^ 1, PoolCanvas.currentPlayer);
    // Ball in hand puts the cue ball back on the table.
    assertEquals(1, Game.ball(0)[21]);
  }

  @Test
  public void hittingTheOtherGroupFirstIsAFoul() throws Exception {
    Game.launch();
    int player = arrangeWithGroups(0, 0, -100, YELLOW, 0, -50, RED, -60, 100, BLACK, 60, 100);
    Game.aimAt(0, -50);
    Game.shoot(0, 7);
    assertEquals(13, PoolCanvas.phase);
    // After the foul, the turn starts again in phase 2 for the other player.
    Game.untilPhase(100, 2);
    assertEquals(player ^ 1, PoolCanvas.currentPlayer);
  }

  @Test
  public void theFirstPotGivesTheGroupsAndKeepsTheTurn() throws Exception {
    Game.launch();
    int player = arrange(0, 0, 45, -145, RED, 80, -180, YELLOW, -60, 100, BLACK, 0, 100);
    Game.aimAt(80, -180);
    Game.shoot(0, 9);
    // Red is off the table, and phase 0 starts the next turn without a foul.
    assertEquals(0, Game.ball(RED)[21]);
    assertEquals(0, PoolCanvas.phase);
    int[] owner = (int[])Game.get("ballOwner");
    assertEquals(0, owner[player]);
    assertEquals(1, owner[player ^ 1]);
    Game.untilPhase(30, 3);
    assertEquals(player, PoolCanvas.currentPlayer);
  }

  @Test
  public void theBlackPottedEarlyLosesTheFrame() throws Exception {
    Game.launch();
    int player = arrangeWithGroups(0, 45, -145, BLACK, 80, -180, RED, -60, 100, YELLOW, 60, 100);
    Game.aimAt(80, -180);
    Game.shoot(0, 9);
    assertEquals(0, Game.ball(BLACK)[21]);
    assertEquals(13, PoolCanvas.phase);
    // Phase 15 shows the result, and phase 16 follows it.
    Game.untilPhase(60, 15);
    // The win message is the other player's.
    assertEquals(player ^ 1, PoolCanvas.currentPlayer);
    Game.untilPhase(60, 16);
  }

  @Test
  public void nineBallTheLowestBallMustBeHitFirst() throws Exception {
    Game.launch();
    Game.start(1, 2, 0);
    Game.toAim();
    int three = 0;
    for (int b = 1; b < 10; b++) {
      // Index 17 holds a ball's number. This finds the index that carries number 3.
      if (Game.ball(b)[17] == 3) {
        three = b;
      }
    }
    // Ball 1 hit first and sent to a cushion: a legal shot, and with nothing potted the turn
    // passes.
    int player = rearrange(0, 0, -100, 1, 0, 0, three, 60, 120, BLACK, -60, 120);
    Game.shoot(0, 15);
    assertEquals(0, PoolCanvas.phase);
    Game.untilPhase(30, 3);
    assertEquals(player ^ 1, PoolCanvas.currentPlayer);
    // Ball 3 hit while ball 1 is on the table: a foul.
    rearrange(0, 0, -100, three, 0, -40, 1, 60, 120, BLACK, -60, 120);
    Game.aimAt(0, -40);
    Game.shoot(0, 7);
    assertEquals(13, PoolCanvas.phase);
  }

  @Test
  public void anIllegalUsEightBallBreakOffersTheOtherPlayerTheChoice() throws Exception {
    Game.launch();
    Game.start(1, 1, 0);
    Game.toAim();
    int player = PoolCanvas.currentPlayer;
    // A weak break with charge 3 is illegal (phase 14). Phase 28 then offers the other player the
    // choice.
    Game.shoot(0, 3);
    assertEquals(14, PoolCanvas.phase);
    Game.untilPhase(60, 28);
    assertEquals(player ^ 1, PoolCanvas.currentPlayer);
    // Re-rack and break.
    Game.choose(1);
    Game.untilPhase(30, 11);
    assertEquals(player ^ 1, PoolCanvas.currentPlayer);
    for (int b = 0; b < 16; b++) {
      assertEquals(1, Game.ball(b)[21]);
    }
    // The re-racked cue ball starts at a negative y.
    assertTrue(Game.ball(0)[1] < 0);
  }
}
