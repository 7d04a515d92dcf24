/*
 * Holds the package's custom permission name as a string constant.
 */
package com.qualcomm.qtil.aptxals;

public final class Manifest {
  public static final class permission {
    public static final String PERMISSION="com.qualcomm.qtil.aptxals.PERMISSION";
  }
}
