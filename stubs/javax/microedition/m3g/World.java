package javax.microedition.m3g;

import java.util.Vector;

/**
 * Stand-in for the Mobile 3D Graphics API (JSR 184), a renderer that no registry serves. It keeps
 * what the game sets and draws nothing of the scene. The scene root: its direct children and the active camera.
 */
public class World extends Object3D {

  private Vector children = new Vector();
  Camera activeCamera;

  /**
   * No checks here: null or a child that already has a parent is added, unlike M3G, which throws.
   */
  public void addChild(Object3D child) {
    children.addElement(child);
  }

  public int getChildCount() {
    return children.size();
  }

  public Object3D getChild(int index) {
    return (Object3D)children.elementAt(index);
  }

  public void setActiveCamera(Camera camera) {
    activeCamera = camera;
  }
}
