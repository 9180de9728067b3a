/*
 * Checks the first splash picture on a white screen, then that three splash pictures lead to the
 * menu screen and its first frame.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

  @Test
  public void splashGivesWayToTheMenu() throws Exception {
    Game.launch();
    Game.frames(1);
    assertEquals(0, PoolCanvas.screen);
    // The first splash picture, centred on the white screen.
    assertEquals(0x204080, Game.pixel(104, 104));
    assertEquals(0xFFFFFF, Game.pixel(2, 2));
    for (int picture = 1; picture <= 3; picture++) {
      // Moving splashStart back by 2501 makes the next frame move past this picture without
      // waiting.
      PoolCanvas.splashStart -= 2501;
      Game.frames(1);
    }
    assertEquals(2, PoolCanvas.screen);
    Game.frames(1);
    // A positive height shows the menu text was measured.
    assertTrue(PoolCanvas.hud.textHeights[1] > 0);
    assertEquals(0x004030, Game.pixel(2, 2));
  }
}
