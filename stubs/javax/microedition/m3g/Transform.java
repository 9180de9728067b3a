package javax.microedition.m3g;

/**
 * Stand-in for the Mobile 3D Graphics API (JSR 184), a renderer that no registry serves. It keeps
 * what the game sets and draws nothing of the scene. A 4 x 4 matrix stored row by row, with the real
 * arithmetic, since the game projects every ball through the inverted camera transform.
 */
public class Transform {

  private float[] matrix = new float[16];

  public Transform() {
    setIdentity();
  }

  public void setIdentity() {
    for (int i = 0; i < 16; i++) {
      matrix[i] = (i % 5 == 0) ? 1.0F : 0.0F;
    }
  }

  /**
   * A short array throws an index exception here. JSR 184 throws IllegalArgumentException.
   */
  public void set(float[] values) {
    System.arraycopy(values, 0, matrix, 0, 16);
  }

  public void get(float[] values) {
    System.arraycopy(matrix, 0, values, 0, 16);
  }

  /**
   * Multiplies this matrix from the right by a translation.
   */
  public void postTranslate(float tx, float ty, float tz) {
    for (int row = 0; row < 4; row++) {
      matrix[row * 4 + 3] += matrix[row * 4] * tx + matrix[row * 4 + 1] * ty + matrix[row * 4 + 2] * tz;
    }
  }

  /**
   * Replaces this matrix by its inverse, by Gauss-Jordan elimination with partial pivoting.
   *
   * @throws ArithmeticException if the matrix cannot be inverted
   */
  public void invert() {
    double[] a = new double[16];
    double[] inverse = new double[16];
    for (int i = 0; i < 16; i++) {
      a[i] = matrix[i];
      inverse[i] = (i % 5 == 0) ? 1.0 : 0.0;
    }
    for (int col = 0; col < 4; col++) {
      int pivot = col;
      for (int row = col + 1; row < 4; row++) {
        if (Math.abs(a[row * 4 + col]) > Math.abs(a[pivot * 4 + col])) {
          pivot = row;
        }
      }
      if (Math.abs(a[pivot * 4 + col]) < 1.0E-12) {
        throw new ArithmeticException("singular transform");
      }
      for (int k = 0; k < 4; k++) {
        double t = a[col * 4 + k];
        a[col * 4 + k] = a[pivot * 4 + k];
        a[pivot * 4 + k] = t;
        t = inverse[col * 4 + k];
        inverse[col * 4 + k] = inverse[pivot * 4 + k];
        inverse[pivot * 4 + k] = t;
      }
      double scale = a[col * 4 + col];
      for (int k = 0; k < 4; k++) {
        a[col * 4 + k] /= scale;
        inverse[col * 4 + k] /= scale;
      }
      for (int row = 0; row < 4; row++) {
        double factor = a[row * 4 + col];
        if (row != col && factor != 0.0) {
          for (int k = 0; k < 4; k++) {
            a[row * 4 + k] -= factor * a[col * 4 + k];
            inverse[row * 4 + k] -= factor * inverse[col * 4 + k];
          }
        }
      }
    }
    for (int i = 0; i < 16; i++) {
      matrix[i] = (float)inverse[i];
    }
  }
}
