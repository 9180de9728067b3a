package javax.microedition.m3g;

/**
 * Stand-in for the Mobile 3D Graphics API (JSR 184), a renderer that no registry serves. It keeps
 * what the game sets and draws nothing of the scene.
 */
public class Light extends Object3D {

  public static final int OMNI = 130;

  /**
   * All fields default to 0, unlike JSR 184's white light of intensity 1.
   */
  int color;
  int mode;
  float spotAngle;
  float intensity;

  public void setColor(int rgb) {
    color = rgb;
  }

  public void setMode(int mode) {
    this.mode = mode;
  }

  public void setSpotAngle(float angle) {
    spotAngle = angle;
  }

  public void setIntensity(float intensity) {
    this.intensity = intensity;
  }
}
