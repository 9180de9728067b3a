import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class QuitTest {

  @Test
  public void quitFromTheMenuEndsTheMidlet() throws Exception {
    Game.launch();
    Game.toMenu();
    Game.choose(5);
    assertEquals(7, PoolCanvas.screen);
    // The game's own loop ends the MIDlet once it sees screen 7.
    Game.canvas.startThread();
    Thread loop = PoolCanvas.thread;
    // This waits at most 5 s for the loop to end.
    loop.join(5000);
    // The loop clears the thread field as it ends.
    assertNull(PoolCanvas.thread);
    assertTrue(Game.destroyed());
  }
}
