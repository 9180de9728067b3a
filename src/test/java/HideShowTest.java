import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HideShowTest {

  @Test
  public void comingBackOpensTheGameMenu() throws Exception {
    Game.launch();
    Game.start(2, 0, 0);
    Game.toAim();
    Game.canvas.hideNotify();
    Game.canvas.showNotify();
    // showNotify starts the game's loop again; the frames stay the test's.
    Game.stopLoop();
    Game.frames(1);
    // Hiding during play opens the game menu, and the HUD is redrawn for 10 frames.
    assertEquals(16, PoolCanvas.phase);
    assertEquals(10, PoolCanvas.hud.redrawFrames);
    // Fire continues the game, back to aiming.
    Game.press(Game.FIRE);
    assertEquals(3, PoolCanvas.phase);
  }
}
