/*
 * Checks that FontCache returns the same Typeface object on repeat calls, that CTextView and
 * CButton carry it, and that a missing asset gives null.
 */
package com.io.crash.nineoutoften;

import android.content.Context;
import android.graphics.Typeface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

@RunWith(RobolectricTestRunner.class)
public class FontTest {
    @Test
    public void customViewsCarryTheAssetFont() {
        Context context = RuntimeEnvironment.getApplication();
        Typeface font = FontCache.get("Avenir-Medium.ttf", context);
        assertNotNull(font);
        assertSame(font, new CTextView(context).getTypeface());
        assertSame(font, new CButton(context).getTypeface());
        // The failed load is caught inside get, so this returns null rather than throwing.
        assertNull(FontCache.get("Missing.ttf", context));
    }
}
