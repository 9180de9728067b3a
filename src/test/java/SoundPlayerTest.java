/*
 * Drives SoundPlayer's queue directly, reading queue and queueSize by reflection: the order and
 * rules for what is stored, a track that fails to start, and restart closing a started Player made
 * as a dynamic proxy.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.microedition.media.Player;

import org.junit.Test;

public class SoundPlayerTest {

  /**
   * Only the first queueSize entries count; whatever lies past them in the array is ignored.
   */
  static int[] queued() throws Exception {
    int size = (Integer)Game.field(SoundPlayer.class, "queueSize").get(null);
    int[] queue = (int[])Game.field(SoundPlayer.class, "queue").get(null);
    int[] tracks = new int[size];
    System.arraycopy(queue, 0, tracks, 0, size);
    return tracks;
  }

  /**
   * Starts the game once, then leaves the sound enabled, stopped and idle.
   */
  static void soundIdle() throws Exception {
    Game.launch();
    SoundPlayer.setSoundEnabled(true);
    SoundPlayer.stopPlayback();
    // The first playNext after a stop only releases the player.
    SoundPlayer.playNext();
  }

  @Test
  public void theQueueKeepsItsOrderAndRules() throws Exception {
    soundIdle();
    // Traced: 1 twice in a row is stored once, 1 again after 2 is kept, and 4 is not stored.
    SoundPlayer.queueAmr(1, false);
    SoundPlayer.queueAmr(1, false);
    SoundPlayer.queueAmr(2, false);
    SoundPlayer.queueAmr(1, false);
    SoundPlayer.queueAmr(4, false);
    assertArrayEquals(new int[] {1, 2, 1}, queued());
    // 3 is added and then 0 is not, leaving four entries.
    SoundPlayer.queueAmr(3, false);
    SoundPlayer.queueAmr(0, false);
    assertArrayEquals(new int[] {1, 2, 1, 3}, queued());
    // playNext takes the head, leaving the rest in order.
    SoundPlayer.playNext();
    assertArrayEquals(new int[] {2, 1, 3}, queued());
    // With sound disabled, queueAmr stores nothing.
    SoundPlayer.setSoundEnabled(false);
    SoundPlayer.queueAmr(0, false);
    assertEquals(3, queued().length);
  }

  @Test
  public void aTrackThatCannotPlayLetsTheNextOneStart() throws Exception {
    soundIdle();
    SoundPlayer.queueAmr(1, false);
    SoundPlayer.queueAmr(2, false);
    // MicroEmulator makes no AMR player, so each start fails.
    SoundPlayer.playNext();
    // Each call takes one track even though its start fails, so two calls empty the queue.
    SoundPlayer.playNext();
    assertEquals(0, queued().length);
  }

  @Test
  public void restartReleasesAStartedPlayer() throws Exception {
    soundIdle();
    // The array lets the anonymous handler record that close was called.
    final boolean[] closed = new boolean[1];
    SoundPlayer.setPlayer((Player)Proxy.newProxyInstance(Player.class.getClassLoader(),
        new Class[] {Player.class}, new InvocationHandler() {
          public Object invoke(Object proxy, Method method, Object[] args) {
            closed[0] |= method.getName().equals("close");
            // getState reports STARTED; every other call returns null.
            return method.getName().equals("getState") ? Integer.valueOf(Player.STARTED) : null;
          }
        }));
    // Not idle, so restart meets a started player.
    SoundPlayer.setIdle(false);
    SoundPlayer.restart();
    assertTrue(closed[0]);
    // With the player released, the queue goes on.
    SoundPlayer.queueAmr(1, false);
    SoundPlayer.playNext();
    assertEquals(0, queued().length);
  }
}
