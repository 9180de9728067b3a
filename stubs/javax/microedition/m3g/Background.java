package javax.microedition.m3g;

/**
 * Stand-in for the Mobile 3D Graphics API (JSR 184), a renderer that no registry serves. It keeps
 * what the game sets and draws nothing of the scene. The colour that Graphics3D.clear fills the viewport with.
 */
public class Background {

  int color;

  public void setColor(int argb) {
    color = argb;
  }
}
