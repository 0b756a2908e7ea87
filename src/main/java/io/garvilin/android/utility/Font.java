/*
 * Keeps one Typeface per weight in static fields, loading each from the app's font assets on first
 * request and returning the cached object afterwards.
 */
package io.garvilin.android.utility;

import android.content.Context;
import android.graphics.Typeface;

/**
 * Lazily created, cached typefaces.
 */
public class Font {
    private static Typeface proximaNovaBold;
    private static Typeface proximaNovaReg;
    private static Typeface proximaNovaLight;

    public static Typeface getProximaNovaBold(Context context) {
        // Only the first call's context is used to reach the assets; later contexts are ignored.
        if(proximaNovaBold == null) {
            proximaNovaBold = Typeface.createFromAsset(context.getAssets(), "fonts/proxima_nova/ProximaNova-Bold.otf");
        }
        return proximaNovaBold;
    }

    public static Typeface getProximaNovaReg(Context context) {
        if(proximaNovaReg == null) {
            proximaNovaReg = Typeface.createFromAsset(context.getAssets(), "fonts/proxima_nova/ProximaNova-Reg.otf");
        }
        return proximaNovaReg;
    }

    public static Typeface getProximaNovaLight(Context context) {
        if(proximaNovaLight == null) {
            proximaNovaLight = Typeface.createFromAsset(context.getAssets(), "fonts/proxima_nova/ProximaNova-Light.otf");
        }
        return proximaNovaLight;
    }
}
