/*
 * Defines string constants for two custom permissions, each prefixed with br.gov.valbetra and
 * grouped in a nested permission class.
 */
package br.gov.valbetra;

public final class Manifest {
  public static final class permission {
    /**Permission: permission.C2D_MESSAGE*/
    public static final String C2D_MESSAGE = "br.gov.valbetra.permission.C2D_MESSAGE";
    /**Permission: permission.RECEIVE_ADM_MESSAGE*/
    public static final String RECEIVE_ADM_MESSAGE = "br.gov.valbetra.permission.RECEIVE_ADM_MESSAGE";
  }
}
