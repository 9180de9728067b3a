package javax.microedition.m3g;

/**
 * Stand-in for the Mobile 3D Graphics API (JSR 184), a renderer that no registry serves. It keeps
 * what the game sets and draws nothing of the scene.
 */
public class Material {

  int ambientColor;
  int diffuseColor;
  int emissiveColor;
  int specularColor;
  float shininess;

  /**
   * target is a mask of 1024 (ambient), 2048 (diffuse), 4096 (emissive) and 8192 (specular).
   */
  public void setColor(int target, int argb) {
    if ((target & 1024) != 0) {
      ambientColor = argb;
    }
    if ((target & 2048) != 0) {
      diffuseColor = argb;
    }
    if ((target & 4096) != 0) {
      emissiveColor = argb;
    }
    if ((target & 8192) != 0) {
      specularColor = argb;
    }
  }

  public void setShininess(float shininess) {
    this.shininess = shininess;
  }
}
