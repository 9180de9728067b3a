package javax.microedition.m3g;

/**
 * Stand-in for the Mobile 3D Graphics API (JSR 184), a renderer that no registry serves. It keeps
 * what the game sets and draws nothing of the scene.
 */
public class Camera extends Object3D {

  float fovy;
  float aspectRatio;
  float near;
  float far;
  Transform transform;

  /**
   * There are no checks here, whereas JSR 184 rejects non-positive values.
   */
  public void setPerspective(float fovy, float aspectRatio, float near, float far) {
    this.fovy = fovy;
    this.aspectRatio = aspectRatio;
    this.near = near;
    this.far = far;
  }

  public void setTransform(Transform transform) {
    this.transform = transform;
  }
}
