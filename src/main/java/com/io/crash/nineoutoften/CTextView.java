package com.io.crash.nineoutoften;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Text view that sets the same custom font in all three constructors, whether built in code or
 * from layout XML.
 */
public class CTextView extends TextView{

    public CTextView(Context context) {
        super(context);
        CustomFontHelper.setCustomFont(this, context);
    }
    public CTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        CustomFontHelper.setCustomFont(this, context);
    }
    public CTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        CustomFontHelper.setCustomFont(this, context);
    }

}
