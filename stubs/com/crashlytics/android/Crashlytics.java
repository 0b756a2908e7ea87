// Plain stand-in for the Crashlytics SDK: does nothing, sends no reports.
package com.crashlytics.android;

import android.content.Context;

public class Crashlytics {

    public static void start(Context context) {
    }
}
