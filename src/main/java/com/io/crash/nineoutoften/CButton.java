/*
 * A Button that applies the app's shared custom typeface through CustomFontHelper in every
 * constructor, after the superclass has built the view, so instances built in code or inflated
 * from layouts get the same font.
 */
package com.io.crash.nineoutoften;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class CButton extends Button {

    public CButton(Context context) {
        super(context);
        CustomFontHelper.setCustomFont(this, context);
    }
    public CButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        CustomFontHelper.setCustomFont(this, context);
    }
    public CButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        CustomFontHelper.setCustomFont(this, context);
    }

}
