/*
 * Holds the name of the app's own cloud-to-device message permission.
 */
package com.symetix.huntandfish2011;

public final class Manifest {
   public static final class permission {
      public static final String C2D_MESSAGE = "com.symetix.huntandfish2011.gcm.permission.C2D_MESSAGE";
   }
}
