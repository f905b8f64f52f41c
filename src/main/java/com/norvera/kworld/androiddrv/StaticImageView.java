/*
 * An ImageView whose bitmap can be released on demand, and which survives drawing after that
 * release. recycle first detaches the drawable and its callback, then recycles the underlying
 * bitmap. onDraw catches any exception from a draw, so a recycled bitmap prints a message instead
 * of failing the draw pass.
 */
package com.norvera.kworld.androiddrv;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class StaticImageView extends ImageView {

    public StaticImageView(Context context) {
        super(context,null);
    }

    public StaticImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void recycle() {
        destroyDrawingCache();
        
        Drawable drawable = getDrawable();
        // Clears the image before recycling, so this view no longer holds the bitmap it is about
        // to free.
        setImageDrawable(null);
        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable)drawable;
            if (bitmapDrawable != null) {
                bitmapDrawable.setCallback(null);
                Bitmap bitmap = bitmapDrawable.getBitmap();
                if (bitmap != null) {
                    // Frees the pixels; any other holder of the same Bitmap can no longer draw it,
                    // which is the case onDraw guards against.
                    bitmap.recycle();
                }
            }
        }
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        try {
            super.onDraw(canvas);
        } catch (Exception e) {
            System.out.println("StaticImageView -> onDraw() Canvas: trying to use a recycled bitmap");
        }
    }
}
