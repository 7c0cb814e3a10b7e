/*
 * Holds the flashlight permission name as a constant.
 */
package com.elnebex.speaktoflashlightonoff;

public final class Manifest {
  public static final class permission {
    public static final String FLASHLIGHT="android.permission.FLASHLIGHT";
  }
}
