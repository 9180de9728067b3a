package javax.microedition.m3g;

/**
 * Stand-in for the Mobile 3D Graphics API (JSR 184), a renderer that no registry serves. It keeps
 * what the game sets and draws nothing of the scene.
 */
public class PolygonMode {

  public static final int WINDING_CCW = 168;

  boolean perspectiveCorrection;
  /**
   * Defaults to 0, not to JSR 184's WINDING_CCW.
   */
  int winding;

  public void setPerspectiveCorrectionEnable(boolean enable) {
    perspectiveCorrection = enable;
  }

  public void setWinding(int winding) {
    this.winding = winding;
  }
}
