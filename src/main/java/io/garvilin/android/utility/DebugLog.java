/*
 * Logging helpers whose methods accept a message and write nothing.
 */
package io.garvilin.android.utility;

public class DebugLog {

    public static void v(String body) {
    }

    public static void e(String body) {
    }

}
