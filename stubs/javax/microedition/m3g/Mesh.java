package javax.microedition.m3g;

/**
 * Stand-in for the Mobile 3D Graphics API (JSR 184), a renderer that no registry serves. It keeps
 * what the game sets and draws nothing of the scene. A mesh with one submesh: its appearance and whether it is rendered.
 */
public class Mesh extends Object3D {

  private Appearance[] appearances = new Appearance[1];
  boolean renderingEnabled = true;

  public Appearance getAppearance(int index) {
    return appearances[index];
  }

  public void setAppearance(int index, Appearance appearance) {
    appearances[index] = appearance;
  }

  public void setRenderingEnable(boolean enable) {
    renderingEnabled = enable;
  }
}
