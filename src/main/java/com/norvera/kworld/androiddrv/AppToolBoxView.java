/*
 * Shows a bitmap loaded from app assets and lets the user drag it. On each move event it shifts
 * its layout margins by the distance between the last pointer and its own centre. setImage keeps
 * the view hidden unless the image decodes.
 */
package com.norvera.kworld.androiddrv;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import java.io.InputStream;

public class AppToolBoxView extends StaticImageView {
	public AppToolBoxView(Context c) {
    	super(c, null);
	}
	
	public AppToolBoxView(Context c, AttributeSet attrs) {
        super(c, attrs);
    }
	
	public void postLoad() {
		
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction();
		int actionCode = action & MotionEvent.ACTION_MASK;
		int pointerCount = event.getPointerCount();
		
		if (actionCode == MotionEvent.ACTION_MOVE && pointerCount > 0) {
			int touchX = (int)event.getX(pointerCount - 1);
			int touchY = (int)event.getY(pointerCount - 1);
			int left = getLeft(), top = getTop(), right = getRight(), bottom = getBottom();
			// midX and midY are half the view's size, so deltas measure the touch from the view's
			// centre. For example, width 100 and touchX 80 give midX 50 and deltaX 30, moving the
			// left margin 30 px right.
			int midX = (right - left) / 2, midY = (bottom - top) / 2;
			int deltaX = touchX - midX, deltaY = touchY - midY;

			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(getWidth(), getHeight());
			lp.setMargins(left + deltaX, top + deltaY, right + deltaX, bottom + deltaY);
			setLayoutParams(lp);
			requestLayout();
		}
		// The event is still passed on after moving.
		return super.onTouchEvent(event);
	}
	
	public boolean setImage(String imagePath) {
		// Hidden first, so any failure below leaves it invisible and returns false. Any exception
		// from open or decode is swallowed.
		this.setVisibility(INVISIBLE);
		
		boolean ret = false;
		AssetManager assetManager = getContext().getAssets();
		if (assetManager != null) {
			try {
				InputStream inputStream = assetManager.open(imagePath);
				if (inputStream != null) {
					Bitmap imageBitmap = BitmapFactory.decodeStream(inputStream);
					inputStream.close();
					if (imageBitmap != null) {
						this.setImageBitmap(imageBitmap);
						this.setVisibility(VISIBLE);
						ret = true;
					}
				}
			} catch (Exception e) {

			}
		}
		return ret;
	}
}
