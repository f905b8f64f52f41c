/*
 * Converts dp to pixels with the context's display metrics, so 10 dp on a screen of density 2
 * gives 20 px.
 */
package com.garvitia.android.common;

import android.content.Context;
import android.util.TypedValue;

public class Util {
    public static float dpToPx(Context aContext, float aDp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, aDp,
                aContext.getResources().getDisplayMetrics());
    }
}
