import static org.junit.Assert.assertEquals;

import java.io.DataInputStream;

import org.junit.Test;

public class ChallengeTest {

  @Test
  public void levelOneIsLaidOutPassedAndOpensLevelTwo() throws Exception {
    Game.launch();
    Game.startChallenge(0);
    Game.untilPhase(5, 20);
    // chal.bin: the level's start index, then the ball count and x + 100, y + 200, type.
    int[] chal = readInts("/chal.bin", 60);
    int at = chal[0];
    for (int b = 0; b < chal[at]; b++) {
      // The top 16 bits of a coordinate hold its whole part.
      assertEquals(chal[at + 1 + 3 * b] - 100, Game.ball(b)[0] >> 16);
      assertEquals(chal[at + 2 + 3 * b] - 200, Game.ball(b)[1] >> 16);
    }
    assertEquals(254, Game.ball(0)[17]);
    // The three shots that pot the two reds, then the black.
    Game.toAim();
    Game.shoot(90, 7);
    Game.toAim();
    Game.shoot(0, 13);
    Game.toAim();
    Game.shoot(-7, 11);
    // After the third shot the game is in phase 23.
    assertEquals(23, PoolCanvas.phase);
    Game.untilPhase(40, 24);
    // A best of 3 matches the three shots.
    assertEquals(3, PoolCanvas.levelBest[0]);
    // Leaving the passed level records the win and the menu selects level 2, now open.
    Game.press(Game.FIRE);
    Game.press(Game.FIRE);
    Game.untilScreen(2);
    Game.press(Game.FIRE);
    Game.untilScreen(4);
    // select() sets levelIndex only for an open level, so 1 shows that level 2 was selected and
    // open.
    assertEquals(1, PoolCanvas.levelIndex);
    assertEquals(1, PoolCanvas.playerCount);
  }

  @Test
  public void usingUpItsShotsFailsIt() throws Exception {
    Game.launch();
    Game.startChallenge(0);
    int[] taps = {76, 80, 81};
    for (int shot = 0; shot < 3; shot++) {
      Game.toAim();
      Game.shoot(taps[shot], 7);
      // The shot does not end the challenge, so each tap leaves phase 0.
      assertEquals(0, PoolCanvas.phase);
    }
    Game.toAim();
    Game.shoot(80, 7);
    assertEquals(22, PoolCanvas.phase);
    // The fourth shot ends it.
    assertEquals(4, Game.get("shotCount"));
    Game.untilPhase(60, 16);
  }

  static int[] readInts(String name, int count) throws Exception {
    DataInputStream in = new DataInputStream(ChallengeTest.class.getResourceAsStream(name));
    int[] values = new int[count];
    for (int i = 0; i < count; i++) {
      // The file stores little-endian ints, while readInt reads big-endian. A short file throws
      // EOFException.
      values[i] = Integer.reverseBytes(in.readInt());
    }
    in.close();
    return values;
  }
}
