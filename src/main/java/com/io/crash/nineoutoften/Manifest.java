/*
 * Holds the app's C2D_MESSAGE permission name as a string constant.
 */
package com.io.crash.nineoutoften;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.io.crash.nineoutoften.permission.C2D_MESSAGE";
    }
}
