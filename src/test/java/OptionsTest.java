import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class OptionsTest {

  @Test
  public void languageAndSoundChangesTakeEffect() throws Exception {
    Game.launch();
    Game.toMenu();
    Game.choose(4);
    // The second option is the language. Index 1 shows French texts.
    Game.press(Game.DOWN);
    Game.press(Game.RIGHT);
    assertEquals(1, PoolCanvas.hud.languageIndex);
    assertEquals("Faute !", ((String[])Game.get(PoolCanvas.hud, "texts"))[0]);
    // The first option is the sound, and left turns it off.
    Game.press(Game.UP);
    Game.press(Game.LEFT);
    assertFalse(SoundPlayer.isSoundEnabled());
    // Back to the main page and into the options again: no select sound while it is off.
    SoundPlayer.stopPlayback();
    Game.press(Game.SOFT_RIGHT);
    Game.press(Game.FIRE);
    // With the sound off, selecting queues nothing.
    assertEquals(0, Game.field(SoundPlayer.class, "queueSize").get(null));
    Game.press(Game.RIGHT);
    assertTrue(SoundPlayer.isSoundEnabled());
    Game.press(Game.SOFT_RIGHT);
    // Once the sound is on again, backing out queues one sound.
    assertEquals(1, Game.field(SoundPlayer.class, "queueSize").get(null));
  }

  @Test
  public void keySequencesSetTheirUnlockedFlags() throws Exception {
    Game.launch();
    Game.toMenu();
    // Sequence entries are the values 1, 2, 4 and 8. This table maps each of them to its key. An
    // entry of -1 ends a sequence.
    int[] keyOfBit = {0, Game.LEFT, Game.RIGHT, 0, Game.UP, 0, 0, 0, Game.DOWN};
    // A key out of turn starts the sequence again.
    Game.press(Game.LEFT, 2);
    Game.press(Game.RIGHT);
    Game.press(Game.UP);
    Game.press(Game.DOWN);
    Game.press(Game.UP);
    Game.press(Game.DOWN);
    assertFalse(PoolCanvas.unlocked[0]);
    for (int i = 0; i < 3; i++) {
      // '*' is in no sequence: each is typed from its start.
      Game.press(Game.STAR);
      for (int k = 0; PoolCanvas.keySequences[i][k] != -1; k++) {
        Game.press(keyOfBit[PoolCanvas.keySequences[i][k]]);
      }
      assertTrue(PoolCanvas.unlocked[i]);
    }
    // Every challenge is open now: the last one starts.
    Game.toMenu();
    Game.choose(3);
    // Item 20 is the last challenge, and it opens only once the sequences have unlocked it.
    Game.choose(20);
    Game.untilScreen(4);
    assertEquals(20, PoolCanvas.levelIndex);
  }
}
