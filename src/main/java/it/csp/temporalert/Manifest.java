/*
 * Holds the app's cloud-to-device message permission name as a constant.
 */
package it.csp.temporalert;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE="it.csp.temporalert.permission.C2D_MESSAGE";
  }
}
