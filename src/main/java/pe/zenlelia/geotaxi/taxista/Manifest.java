/*
 * Holds, as a constant, the permission name the app uses for receiving cloud-to-device messages.
 */
package pe.zenlelia.geotaxi.taxista;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE="pe.zenlelia.geotaxi.taxista.permission.C2D_MESSAGE";
  }
}
