/*
 * Text view that sets its own font size in pixels so that its text fits the view's inner height,
 * and resizes whenever the text or the view size changes.
 */
package com.norvera.kworld.androiddrv;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

public class LabelView extends TextView {

	public LabelView(Context context) {
		super(context, null);
		onCreate();
	}
    public LabelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        onCreate();
    }
    /**
     * In the layout editor the context is not the activity, so the app font is skipped there.
     * mTestPaint copies the paint after the typeface is set, so its measurements use that font.
     */
    protected void onCreate() {
    	if (!this.isInEditMode()) {
    		ActivityKernel activity = (ActivityKernel)this.getContext();
    		this.setTypeface(activity.getDefaultFont().getTypeface());
    	}
        mTestPaint = new Paint();
        mTestPaint.set(this.getPaint());    	
    }
    @Override
    protected void onTextChanged(CharSequence text, int start, int before, int after) {
        super.onTextChanged(text, start, before, after);
        refitText();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w != oldw || h != oldh) {
            refitText();
        }
    }

    // Attributes

    protected Paint mTestPaint;

    // Methods

    /**
     * Re size the font so the text fits the height of the view.
     */
    protected void refitText() {
    	int height = getHeight();
        if (height <= 0) return;
        CharSequence tempText = getText();
        if ((tempText == null) || (tempText.length() == 0)) return;
        
        String text = tempText.toString();

	    int targetHeight = height - getPaddingTop() - getPaddingBottom();

	    Rect bounds = new Rect();
        // Binary search between 2 and the inner height capped at 100 pixels, stopping once the
        // range is within half a pixel. For example, an inner height of 40 tests 21 first, then
        // 11.5 if that is too big or 30.5 if too small.
        float hi = Math.min(targetHeight, 100);
        float lo = 2;
        final float threshold = 0.5f; // How close we have to be
        while((hi - lo) > threshold) {
            float size = (hi+lo)/2;
            mTestPaint.setTextSize(size);
            mTestPaint.getTextBounds(text, 0, text.length(), bounds);
	        // Height estimated from the glyph bounds at this trial size. The test below also
	        // counts anything within one pixel of the target as too big.
	        float actualHeight = (bounds.top + size) * 2 - bounds.bottom;
            if(1 + actualHeight >= targetHeight) {
                hi = size; // too big
            } else {
                lo = size; // too small
            }
        }

        // Use lo so that we undershoot rather than overshoot
        setTextSize(TypedValue.COMPLEX_UNIT_PX, lo * 0.8f);
    }

}
