/*
 * An EditText that sets the shared custom typeface through CustomFontHelper in each of its three
 * constructors, once the superclass has built the view, so instances built in code or inflated
 * from layouts match other text.
 */
package com.io.crash.nineoutoften;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

public class CEditText extends EditText{

    public CEditText(Context context) {
        super(context);
        CustomFontHelper.setCustomFont(this, context);
    }
    public CEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        CustomFontHelper.setCustomFont(this, context);
    }
    public CEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        CustomFontHelper.setCustomFont(this, context);
    }

}
