package javax.microedition.m3g;

import java.io.IOException;

/**
 * Stand-in for the Mobile 3D Graphics API (JSR 184), a renderer that no registry serves. It keeps
 * what the game sets and draws nothing of the scene. The scene file is an engine scene that is not
 * shipped, so the loader does not read it: it returns a World that holds what the game looks up by
 * user ID, the table mesh 2 with its appearance, the light 5 and the table-colour meshes 7 to 10.
 */
public class Loader {

  /**
   * name is ignored and nothing is read. JSR 184 reads the file.
   */
  public static Object3D[] load(String name) throws IOException {
    World world = new World();
    Mesh table = newMesh(2);
    table.setAppearance(0, new Appearance());
    world.addChild(table);
    Light light = new Light();
    light.userID = 5;
    world.addChild(light);
    for (int id = 7; id <= 10; id++) {
      world.addChild(newMesh(id));
    }
    return new Object3D[] { world };
  }

  private static Mesh newMesh(int id) {
    Mesh mesh = new Mesh();
    mesh.userID = id;
    return mesh;
  }
}
