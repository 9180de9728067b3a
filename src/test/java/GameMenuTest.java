/*
 * Plays a two-player UK eight-ball game through one shot, then works the in-game menu that
 * SOFT_RIGHT opens (phase 16): the replay, the settings, and quit with its confirmation, which
 * ends on the menu screen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class GameMenuTest {

  @Test
  public void replaySettingsAndQuitFromTheGameMenu() throws Exception {
    Game.launch();
    Game.start(1, 0, 0);
    Game.toAim();
    // Aim unchanged, power charged for 21 frames; the shot gives the replay something to play.
    Game.shoot(0, 21);
    Game.toAim();
    Game.press(Game.SOFT_RIGHT);
    assertEquals(16, PoolCanvas.phase);
    // Two players: continue, settings, replay, restart, quit.
    Game.choose(2);
    assertEquals(32, PoolCanvas.phase);
    Game.frames(12);
    // shown is the array itself, not a copy, so the read five frames later sees whatever the
    // replay wrote into row frame meanwhile.
    short[][] shown = (short[][])Game.get("frameBuffer");
    int frame = (Integer)Game.get("frameIndex");
    int cueY = shown[frame][1];
    Game.frames(5);
    assertNotEquals(cueY, shown[frame][1]);
    Game.press(Game.SOFT_RIGHT);
    assertEquals(16, PoolCanvas.phase);
    Game.choose(1);
    assertEquals(25, PoolCanvas.phase);
    // RIGHT on the first settings item must leave sound disabled; FIRE then closes the settings
    // back to the game menu.
    Game.press(Game.RIGHT);
    assertFalse(SoundPlayer.isSoundEnabled());
    Game.press(Game.FIRE);
    assertEquals(16, PoolCanvas.phase);
    // Quit asks first (phase 17); FIRE confirms, and the menu screen 2 must come within 40 frames.
    Game.choose(4);
    assertEquals(17, PoolCanvas.phase);
    Game.press(Game.FIRE);
    Game.untilScreen(2);
  }
}
