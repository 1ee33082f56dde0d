/*
 * Holds the app's custom permission name for cloud-to-device messages as a string constant.
 */
package mn.xyyp.player;

public final class Manifest {
  public Manifest() {
    // does nothing
  }

  public static final class permission {

    public static final String C2D_MESSAGE = "mn.xyyp.player.permission.C2D_MESSAGE";

    public permission() {
      // does nothing
    }
  }

}
