package com.io.crash.nineoutoften;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

/**
 * Loads each asset font once and keeps it, so every custom view shares one Typeface per file.
 */
public class FontCache {
    private static final Map<String, Typeface> fontCache = new HashMap<>();

    /**
     * Returns null when the asset can't be loaded, and tries again on the next call.
     */
    public static synchronized Typeface get(String name, Context context) {
        Typeface typeface = fontCache.get(name);
        if (typeface == null) {
            try {
                typeface = Typeface.createFromAsset(context.getAssets(), name);
            } catch (Exception e) {
                return null;
            }
            fontCache.put(name, typeface);
        }
        return typeface;
    }
}
