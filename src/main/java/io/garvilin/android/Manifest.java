/*
 * Exposes one permission name as a string constant for code.
 */
package io.garvilin.android;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.example.gcm.permission.C2D_MESSAGE";
    }
}
