package javax.microedition.m3g;

/**
 * Stand-in for the Mobile 3D Graphics API (JSR 184), a renderer that no registry serves. It keeps
 * what the game sets and draws nothing of the scene.
 */
public class Appearance {

  Material material;
  PolygonMode polygonMode;

  public void setMaterial(Material material) {
    this.material = material;
  }

  public void setPolygonMode(PolygonMode polygonMode) {
    this.polygonMode = polygonMode;
  }
}
