package javax.microedition.m3g;

/**
 * Stand-in for the Mobile 3D Graphics API (JSR 184), a renderer that no registry serves. It keeps
 * what the game sets and draws nothing of the scene. The base of the scene objects that the game looks up by user ID.
 */
public class Object3D {

  int userID;

  public int getUserID() {
    return userID;
  }
}
