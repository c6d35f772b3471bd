/*
 * Exposes the app's custom C2D_MESSAGE permission name as a string constant.
 */
package br.com.cymeto.radio.wtcgoiania;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "br.com.cymeto.radio.wtcgoiania.permission.C2D_MESSAGE";
  }
}
