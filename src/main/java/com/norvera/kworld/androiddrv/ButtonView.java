/*
 * A button that uses the activity's default font and resizes its text to the view height whenever
 * the text or size changes. refitText binary-searches a size on a private copy of the paint and
 * applies a scaled-down result.
 */
package com.norvera.kworld.androiddrv;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.Button;

public class ButtonView extends Button {
	public ButtonView(Context context) {
		super(context, null);
		onCreate();
	}
	
	public ButtonView(Context context, AttributeSet attrs) {
		super(context, attrs);
		onCreate();
	}
	
	protected void onCreate() {
		if (!isInEditMode()) {
			// Outside edit mode the context must be an ActivityKernel, or this cast throws.
			ActivityKernel activity = (ActivityKernel)(this.getContext());
			setTypeface(activity.getDefaultFont().getTypeface());
		}
		mTestPaint = new Paint();
		// Measuring happens on this copy, so trial sizes never change the paint that draws the
		// text.
		mTestPaint.set(this.getPaint());
	}
	
	@Override  
    protected void onTextChanged(final CharSequence text, final int start, final int lengthBefore, final int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);  
        // While the super constructor runs, the height is still 0, so refitText returns before
        // touching mTestPaint, which is not yet set.
        refitText();  
    }
	
	@Override  
    protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);  
        if (w != oldw || h != oldh) refitText();  
    }
	
	protected Paint mTestPaint;
	protected void refitText() {
		final int targetHeight = getHeight();
		if (targetHeight <= 0) return;
		final CharSequence text = getText();
	    if (text == null) return;  
	    final String fullText = text.toString();
	    final int safeTargetHeight = targetHeight - getPaddingTop() - getPaddingBottom();
	    
	    // The search range runs from 2 px to the padded height, capped at 100. If the padded
	    // height is below 2, the loop never runs and lo stays 2, giving 0.8 px.
	    float hi = Math.min(100, safeTargetHeight);
	    float lo = 2;  
	    final float threshold = 0.5f; // How close we have to be  
	    Rect bounds = new Rect();
	    // Halves the range until it is within 0.5 px; lo ends as the largest size found to fit.
	    while ((hi - lo) > threshold) {  
	        float size = (hi + lo) / 2;  
	        mTestPaint.setTextSize(size);
	        mTestPaint.getTextBounds(fullText, 0, fullText.length(), bounds);
	        // bounds.top is negative above the baseline. For example, size 40, top -30 and bottom
	        // 8 give (10)*2-8 = 12.
	        float actualHeight = (bounds.top + size) * 2 - bounds.bottom;
	        if (1 + actualHeight >= safeTargetHeight) {  
	            hi = size; // too big  
	        } else {  
	            lo = size; // too small  
	        }  
	    }  
	    // Apply the fitted size, scaled down
	    setTextSize(TypedValue.COMPLEX_UNIT_PX, lo * 0.4f);
	}  
}
