import java.lang.reflect.Field;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.app.Headless;

/**
 * Starts the Pool2 MIDlet in MicroEmulator without a display and plays it as a player does: key
 * codes through keyPressed and keyReleased, frames through paint into a 208 x 208 image. The
 * game's own loop is stopped, so that each frame happens when a test asks for it.
 */
class Game {

  // MicroEmulator's key codes: the arrows, fire, the soft keys, then the number keys.
  static final int UP = -1;
  static final int DOWN = -2;
  static final int LEFT = -3;
  static final int RIGHT = -4;
  static final int FIRE = -5;
  static final int SOFT_LEFT = -6;
  static final int SOFT_RIGHT = -7;
  static final int STAR = '*';

  static Pool2 midlet;
  static PoolCanvas canvas;
  static Image image;

  /**
   * Starts the MIDlet once per test JVM, as MicroEmulator does, and takes over its frames.
   */
  static void launch() throws Exception {
    if (midlet != null) {
      return;
    }
    // With the system class loader the MIDlet's classes are the ones this test compiles against,
    // so the static fields read here, such as PoolCanvas.midlet, belong to the running game.
    Headless.main(new String[] {"--appclassloader", "system", "Pool2"});
    midlet = PoolCanvas.midlet;
    canvas = midlet.mainCanvas;
    // The emulator shows the canvas on its own thread, and showNotify starts the loop again.
    while (!canvas.isShown()) {
      Thread.sleep(10);
    }
    Thread.sleep(200);
    stopLoop();
    image = Image.createImage(208, 208);
  }

  static void stopLoop() throws Exception {
    // The thread is read before stopThread, because the field is null once the loop has ended and
    // join would then have nothing to wait on.
    Thread loop = PoolCanvas.thread;
    canvas.stopThread();
    if (loop != null) {
      loop.join();
    }
    // Lets a repaint that the loop asked for finish.
    Thread.sleep(100);
  }

  static void frames(int count) {
    // The same Graphics draws every frame, so pixel reads the last one.
    Graphics g = image.getGraphics();
    for (int i = 0; i < count; i++) {
      canvas.paint(g);
    }
  }

  /**
   * Holds a key for one frame and lets it go for one.
   */
  static void press(int key) {
    canvas.keyPressed(key);
    frames(1);
    canvas.keyReleased(key);
    frames(1);
  }

  static void press(int key, int times) {
    for (int i = 0; i < times; i++) {
      press(key);
    }
  }

  /**
   * Moves down a menu page by downs items and selects.
   */
  static void choose(int downs) {
    press(DOWN, downs);
    press(FIRE);
  }

  /**
   * Brings the game to the main page of the menu screen at its first item: past the splash, or
   * back from a game the way leaving one does.
   */
  static void toMenu() {
    if (PoolCanvas.screen == 0) {
      for (int i = 0; i < 3; i++) {
        // Each step moves splashStart back by 2501 so that the next splash picture is due on the
        // next frame. Three steps pass the splash.
        PoolCanvas.splashStart -= 2501;
        frames(1);
      }
    }
    if (PoolCanvas.screen != 2) {
      // This leaves the screen as leaving a game does: screen 1, which then leads on to
      // returnScreen, the menu.
      PoolCanvas.returnScreen = 2;
      PoolCanvas.setScreen(1);
      frames(20);
    }
    // Two soft-right presses back out of a sub-page, and six ups then reach the first item.
    press(SOFT_RIGHT, 2);
    press(UP, 6);
  }

  /**
   * From the menu's main page: mode 0 play the computer, 1 two players, 2 practice; then the game
   * (0 UK eight-ball, 1 US eight-ball, 2 nine-ball) and, against the computer, the difficulty.
   * Returns once the game has loaded.
   */
  static void start(int mode, int matchType, int difficulty) {
    toMenu();
    choose(mode);
    choose(matchType);
    if (mode == 0) {
      choose(difficulty);
    }
    // Screen 3 loads the game and screen 4 plays it.
    untilScreen(4);
  }

  static void startChallenge(int level) {
    toMenu();
    choose(3);
    choose(level);
    untilScreen(4);
  }

  static void untilScreen(int screen) {
    // This gives up after 40 frames and fails, rather than hanging the test.
    for (int i = 0; (i < 40) && (PoolCanvas.screen != screen); i++) {
      frames(1);
    }
    if (PoolCanvas.screen != screen) {
      throw new AssertionError("screen " + PoolCanvas.screen + ", not " + screen);
    }
  }

  /**
   * Plays frames until the phase is one of phases; fails after max frames.
   */
  static void untilPhase(int max, int... phases) {
    for (int i = 0; i <= max; i++) {
      for (int phase : phases) {
        if (PoolCanvas.phase == phase) {
          return;
        }
      }
      frames(1);
    }
    throw new AssertionError("still in phase " + PoolCanvas.phase);
  }

  /**
   * Plays on, answering the prompts with fire, until the human player aims (phase 3).
   */
  static void toAim() {
    for (int i = 0; (i < 400) && (PoolCanvas.phase != 3); i++) {
      int phase = PoolCanvas.phase;
      // Phases 26, 20 and 33 wait for fire. Phase 11 is answered only on a human turn, because the
      // computer plays its own.
      if ((phase == 26) || (phase == 20) || (phase == 33) || ((phase == 11) && !computerPlays())) {
        press(FIRE);
      } else {
        frames(1);
      }
    }
    if (PoolCanvas.phase != 3) {
      throw new AssertionError("no aim: phase " + PoolCanvas.phase);
    }
  }

  static boolean computerPlays() {
    // Against the computer, player 1 is the computer.
    return (PoolCanvas.gameMode == 0) && (PoolCanvas.currentPlayer == 1);
  }

  /**
   * From phase 3: turns the aim by taps (2 units of 512 each, right positive), then spin, power
   * and strike, the power charged for charge frames. Returns when the balls have stopped and the
   * turn is judged.
   */
  static void shoot(int taps, int charge) {
    // A taps value of 0 presses nothing. Each tap turns the aim by 2 of 512 units, so 3 right taps
    // add 6.
    press(taps > 0 ? RIGHT : LEFT, Math.abs(taps));
    // These presses take the shot from aim to spin (phase 4), then to phase 5, then to charging
    // (phase 6).
    press(FIRE);
    press(FIRE);
    press(FIRE);
    // If charge is 0 or less, this plays no frames.
    frames(charge - 1);
    press(FIRE);
    untilShotEnds();
  }

  static void untilShotEnds() {
    // Phases 10 and 12 last while the balls move. After 2000 frames this returns without failing.
    for (int i = 0; (i < 2000) && ((PoolCanvas.phase == 10) || (PoolCanvas.phase == 12)); i++) {
      frames(1);
    }
  }

  /**
   * From phase 3: aims the cue ball at the point (x, y), in whole table units, with the keys.
   */
  static void aimAt(int x, int y) throws Exception {
    int[] cue = ball(0);
    // Positions are 16.16 fixed point, so >> 16 gives whole units: 60 << 16 = 3932160 gives 60.
    double dx = x - (cue[0] >> 16);
    double dy = y - (cue[1] >> 16);
    // The cue ball leaves along (sin(-a), cos(-a)) for the aim angle a, 512 units a turn.
    int target = (int)Math.round(-Math.atan2(dx, dy) * 256 / Math.PI);
    // The difference is halved because a tap turns 2 units. The & 255 wraps it into one turn of
    // 256 taps. For example, target -128 from aim 0 gives -64 & 255 = 192, so 64 taps left.
    int taps = ((target - (Integer)get("aimAngle")) / 2) & 255;
    press(taps < 128 ? RIGHT : LEFT, taps < 128 ? taps : 256 - taps);
  }

  /**
   * Lays out the table for a rule: every ball off it but those given as index, x, y (whole
   * units).
   */
  static void layout(int... balls) throws Exception {
    int[][] state = (int[][])get("ballState");
    for (int b = 0; b < 16; b++) {
      // Index 21 of a ball's state is 1 while the ball is on the table.
      state[b][21] = 0;
    }
    for (int i = 0; i < balls.length; i += 3) {
      int[] b = state[balls[i]];
      b[0] = balls[i + 1] << 16;
      b[1] = balls[i + 2] << 16;
      b[21] = 1;
    }
  }

  static int[] ball(int index) throws Exception {
    return ((int[][])get("ballState"))[index];
  }

  static Object get(String name) throws Exception {
    return field(PoolCanvas.class, name).get(null);
  }

  static void set(String name, Object value) throws Exception {
    field(PoolCanvas.class, name).set(null, value);
  }

  static Object get(Object owner, String name) throws Exception {
    return field(owner.getClass(), name).get(owner);
  }

  static Field field(Class type, String name) throws Exception {
    // getDeclaredField finds only the type's own fields, not inherited ones. That is why destroyed
    // names MIDlet.class.
    Field f = type.getDeclaredField(name);
    f.setAccessible(true);
    return f;
  }

  static boolean destroyed() throws Exception {
    return ((Boolean)field(MIDlet.class, "destroyed").get(midlet)).booleanValue();
  }

  /**
   * The colour of a pixel of the last frame, as 0xRRGGBB.
   */
  static int pixel(int x, int y) {
    int[] rgb = new int[1];
    image.getRGB(rgb, 0, 1, x, y, 1, 1);
    // The mask drops the alpha byte.
    return rgb[0] & 0xFFFFFF;
  }
}
