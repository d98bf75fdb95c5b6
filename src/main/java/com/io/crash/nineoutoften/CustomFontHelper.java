/*
 * Sets a TextView's typeface from a named font file looked up through FontCache; the one-argument
 * form uses a fixed default file, and a null name or null cached font leaves the typeface
 * unchanged.
 */
package com.io.crash.nineoutoften;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.TextView;

public class CustomFontHelper {
    public static void setCustomFont(TextView textview, Context context) {
        setCustomFont(textview, "Avenir-Medium.ttf", context);
    }

    public static void setCustomFont(TextView textView, String value, Context context) {
        if(value != null) {
            Typeface customFont = FontCache.get(value, context);
            if(customFont != null)
                textView.setTypeface(customFont);
        }
    }
}
