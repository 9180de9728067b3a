package javax.microedition.m3g;

import javax.microedition.lcdui.Graphics;

import com.nokia.mid.ui.DirectGraphics;

/**
 * Stand-in for the Mobile 3D Graphics API (JSR 184), a renderer that no registry serves. It keeps
 * what the game sets and draws nothing of the scene. clear fills the bound target's viewport with the
 * background colour; render draws nothing.
 */
public class Graphics3D {

  public static final int DITHER = 4;
  public static final int TRUE_COLOR = 8;

  private static Graphics3D instance;
  private Graphics target;
  private int viewportX;
  private int viewportY;
  private int viewportWidth;
  private int viewportHeight;

  public static Graphics3D getInstance() {
    if (instance == null) {
      instance = new Graphics3D();
    }
    return instance;
  }

  public void setViewport(int x, int y, int width, int height) {
    viewportX = x;
    viewportY = y;
    viewportWidth = width;
    viewportHeight = height;
  }

  /**
   * target is a Graphics, or a DirectGraphics made from one. The game is started with the system
   * class loader, which loads the DirectGraphics stand-in and this package alike.
   */
  public void bindTarget(Object target, boolean depthBuffer, int hints) {
    if (target instanceof DirectGraphics) {
      this.target = ((DirectGraphics)target).getGraphics();
    } else {
      this.target = (Graphics)target;
    }
  }

  /**
   * A null background throws here. JSR 184 clears to black.
   */
  public void clear(Background background) {
    target.setColor(background.color & 0xFFFFFF);
    target.fillRect(viewportX, viewportY, viewportWidth, viewportHeight);
  }

  /**
   * This draws nothing, whereas JSR 184 renders the world.
   */
  public void render(World world) {
  }

  public void releaseTarget() {
    target = null;
  }
}
