/*
 * Holds the C2D_MESSAGE permission name as a compile-time string constant.
 */
package net.sytanor.Arena.KabuSmart;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "net.sytanor.Arena.KabuSmart.permission.C2D_MESSAGE";
  }
}
