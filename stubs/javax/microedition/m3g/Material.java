package javax.microedition.m3g;

/**
 * Stand-in for the Mobile 3D Graphics API (JSR 184), a renderer that no registry serves. It keeps
 * what the game sets and draws nothing of the scene.
 */
public class Material {

  public static final int AMBIENT = 1024;
  public static final int DIFFUSE = 2048;
  public static final int EMISSIVE = 4096;
  public static final int SPECULAR = 8192;

  int ambientColor;
  int diffuseColor;
  int emissiveColor;
  int specularColor;
  float shininess;

  /**
   * target is a mask of AMBIENT, DIFFUSE, EMISSIVE and SPECULAR.
   */
  public void setColor(int target, int argb) {
    // Other mask bits are ignored. JSR 184 throws IllegalArgumentException.
    if ((target & AMBIENT) != 0) {
      ambientColor = argb;
    }
    if ((target & DIFFUSE) != 0) {
      diffuseColor = argb;
    }
    if ((target & EMISSIVE) != 0) {
      emissiveColor = argb;
    }
    if ((target & SPECULAR) != 0) {
      specularColor = argb;
    }
  }

  public void setShininess(float shininess) {
    this.shininess = shininess;
  }
}
