/*
 * Draws a progress bar whose track bitmap is cut into a left cap, a stretchable middle and a right
 * cap, all scaled from the progress image's pixel space to the window's size. setProgress and
 * setLabelText only post messages to mHandler, and ProgressWindowHandler later runs
 * handleSetProgress or handleSetLabelText. On each size change, updateTrackView rebuilds the three
 * pieces and the last stored progress is applied again, so progress set before layout still shows.
 * postLoad must run before anything else, because it looks up the label and the image views that
 * the other methods use.
 */
package com.norvera.kworld.androiddrv;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

public class ProgressWindow extends WindowKernel {
    
    /**
     * The ordinals are used as Message.what codes, so reordering these constants changes which
     * code each event sends.
     */
    enum HandlerEvent {
        HE_SET_VISIBLE,
        HE_SET_PROGRESS,
        HE_SET_LABEL
    }

    protected StaticImageView mProgressImageView;
    protected StaticImageView mTrackImageView;
    protected TextView mProgressLabel;
    protected StaticImageView mTrackLeftView;
    protected StaticImageView mTrackRightView;
    protected StaticImageView mTrackView;
    /**
     * Fraction of the whole track to fill, where 1.0 fills it; it is kept so that onSizeChanged
     * can apply it again.
     */
    protected float mProgress;
    protected int mProgressImageWidth;
    protected int mProgressImageHeight;
    /**
     * Given in raw pixels of the progress image; X is also the cap width cut from the track
     * bitmap, and Y is the track's top offset.
     */
    protected int mTrackImageX;
    protected int mTrackImageY;
    protected int mTrackImageWidth;
    protected int mTrackImageHeight;
    protected int mTrackImageLeftWidth;
    protected int mTrackImageRightWidth;
    /**
     * Piece widths in window pixels, computed in updateTrackView and read by handleSetProgress.
     */
    protected int mTrackLeftViewWidth;
    protected int mTrackRightViewWidth;
    protected int mTrackViewWidth;
    protected int mTrackX;
    protected int mTrackY;
    protected int mTrackWidth;
    protected int mTrackHeight;

    public ProgressWindow(Context context) {
        super(context);
    }

    public ProgressWindow(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void postLoad() {
        ResourceIDs ids = getActivity().getResourceIDs();
        mProgressLabel = findViewById(ids.getProgressLabelView());
        mProgressImageView = findViewById(ids.getProgressView());
        mTrackImageView = findViewById(ids.getTrackView());
    }

    @Override
    public void recycle() {
        // Neither view is null-checked, so recycle needs postLoad to have found both views, and it
        // can run only once because it nulls them.
        removeView(mProgressImageView);
        mProgressImageView.recycle();
        mProgressImageView = null;

        removeView(mTrackImageView);
        mTrackImageView.recycle();
        mTrackImageView = null;

        if (mTrackLeftView!=null) {
            removeView(mTrackLeftView);
            mTrackLeftView.recycle();
            mTrackLeftView = null;
        }
        if (mTrackRightView!=null) {
            removeView(mTrackRightView);
            mTrackRightView.recycle();
            mTrackRightView = null;
        }
        if (mTrackView!=null) {
            mTrackView.recycle();
            removeView(mTrackView);
            mTrackView = null;
        }
    }

    public void setProgress(float newProgress) {
        Message msg = new Message();
        msg.what = HandlerEvent.HE_SET_PROGRESS.ordinal();
        // The float is autoboxed to a Float, and handleSetProgress(Message) casts it back.
        msg.obj = newProgress;
        this.mHandler.sendMessage(msg);
    }

    public void setLabelText(String text) {
        Message msg = new Message();
        msg.what = HandlerEvent.HE_SET_LABEL.ordinal();
        msg.obj = text;
        this.mHandler.sendMessage(msg);
    }
    
    public void setTrackImageOrigin(int x, int y) {
        // Takes effect only at the next updateTrackView, which runs on a size change.
        mTrackImageX = x;
        mTrackImageY = y;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        
        // Skipped in the layout editor preview, so no bitmaps are decoded there.
        if (!this.isInEditMode()) {
            updateTrackView();
            handleSetProgress(mProgress);
        }
    }

    protected void updateTrackView() {
        ResourceIDs ids = getActivity().getResourceIDs();
        
        BitmapFactory.Options option = new BitmapFactory.Options();
        // Reads only the progress drawable's dimensions, without allocating pixels; inScaled=false
        // keeps them in raw resource pixels, the same units as mTrackImageX/Y.
        option.inJustDecodeBounds = true;
        option.inScaled = false;
        BitmapFactory.decodeResource(getResources(), ids.getProgressDrawable(), option);
        mProgressImageWidth = option.outWidth;
        mProgressImageHeight = option.outHeight;
        option.inJustDecodeBounds = false;
        // The same options, now with bounds-only off, decode the full track bitmap, whose pixels
        // are cut into pieces below.
        Bitmap trackImage = BitmapFactory.decodeResource(getResources(), ids.getTrackDrawable(), option);
        mTrackImageWidth = option.outWidth;
        mTrackImageHeight = option.outHeight;

        int windowWidth = this.getWidth();
        int windowHeight = this.getHeight();
        
        // The pieces of an earlier size are replaced.
        for (StaticImageView piece : new StaticImageView[]{mTrackLeftView, mTrackRightView, mTrackView}) {
            if (piece != null) {
                removeView(piece);
                piece.recycle();
            }
        }
        
        // Example: cap 10 px of a 300 px progress image in a 600 px window gives 20 px; both caps
        // use mTrackImageX, so they are always equal.
        mTrackLeftViewWidth = Math.round((float)(mTrackImageX) / mProgressImageWidth * windowWidth);
        mTrackRightViewWidth = Math.round((float)(mTrackImageX) / mProgressImageWidth * windowWidth);
        
        // Centres the track horizontally. Example: a 300 px progress image, a 280 px track and a
        // 600 px window give (20/2)/300*600 = 20.
        mTrackX = Math.round((mProgressImageWidth-mTrackImageWidth)/2.f/mProgressImageWidth * windowWidth);
        // Scales the vertical offset by the window/image height ratio, the same way the widths are
        // scaled.
        mTrackY = Math.round((float)(mTrackImageY) / mProgressImageHeight * windowHeight);
        mTrackWidth = Math.round((float)(mTrackImageWidth) / mProgressImageWidth * windowWidth);
        mTrackHeight = Math.round((float)(mTrackImageHeight) / mProgressImageHeight * windowHeight);
        // With a zero cap width no caps are made, the cap widths above come out 0, and the whole
        // track bitmap becomes the middle piece.
        if (mTrackImageX > 0) {
            // Cuts the leftmost mTrackImageX columns at full height; createBitmap needs
            // mTrackImageX*2 < mTrackImageWidth, or the middle cut below gets a width of zero or
            // less.
            Bitmap trackLeftBitmap = Bitmap.createBitmap(trackImage, 
                                                         0, 
                                                         0, 
                                                         mTrackImageX,
                                                         mTrackImageHeight);
            mTrackLeftView = new StaticImageView(getContext());
            mTrackLeftView.setImageBitmap(trackLeftBitmap);
            mTrackLeftView.setScaleType(ImageView.ScaleType.FIT_XY);
            FrameLayout.LayoutParams trackLeftViewParam = new FrameLayout.LayoutParams(mTrackLeftViewWidth, mTrackHeight);
            trackLeftViewParam.setMargins(mTrackX, mTrackY, 0, 0);
            // Each piece is inserted at child index 1, which pushes earlier pieces up; the final
            // order is middle, right, left, so both caps draw over the middle.
            addView(mTrackLeftView, 1, trackLeftViewParam);

            Bitmap trackRightBitmap = Bitmap.createBitmap(trackImage, 
                                                          mTrackImageWidth-mTrackImageX, 
                                                          0, 
                                                          mTrackImageX,
                                                          mTrackImageHeight);
            mTrackRightView = new StaticImageView(getContext());
            mTrackRightView.setImageBitmap(trackRightBitmap);
            mTrackRightView.setScaleType(ImageView.ScaleType.FIT_XY);
            FrameLayout.LayoutParams trackRightViewParam = new FrameLayout.LayoutParams(mTrackRightViewWidth, mTrackHeight);
            // Starts with the cap flush against the track's right end; handleSetProgress moves it
            // to follow the filled width.
            trackRightViewParam.setMargins(mTrackX+mTrackWidth-mTrackRightViewWidth, mTrackY, 0, 0);
            addView(mTrackRightView, 1, trackRightViewParam);

            // Keeps the columns between the two caps as the middle bitmap.
            trackImage = Bitmap.createBitmap(trackImage, 
                                             mTrackImageX, 
                                             0, 
                                             mTrackImageWidth-mTrackImageX*2,
                                             mTrackImageHeight);
        }

        // Continuing the example with 10 px caps: a 560 px track minus two 20 px caps leaves a 520
        // px middle.
        mTrackViewWidth = mTrackWidth-mTrackLeftViewWidth-mTrackRightViewWidth;
        
        mTrackView = new StaticImageView(getContext());
        mTrackView.setImageBitmap(trackImage);
        mTrackView.setScaleType(ImageView.ScaleType.FIT_XY);
        FrameLayout.LayoutParams trackViewParam = new FrameLayout.LayoutParams(mTrackViewWidth, mTrackHeight);
        trackViewParam.setMargins(mTrackX+mTrackLeftViewWidth, mTrackY, 0, 0);
        addView(mTrackView, 1, trackViewParam);
    }

    protected void handleSetProgress(Message message) {
        // Assumes msg.obj holds a Float, as setProgress posts it.
        Float progressObj = (Float)(message.obj);
        float progress = progressObj.floatValue();
        handleSetProgress(progress);
    }

    /**
     * Each piece is shown once progress passes its share of the total width: first the left cap,
     * then the right cap, then the middle, which stretches over the rest. Example with 20/520/20:
     * the caps' share is 40/560 ≈ 0.071, so progress 0.5 gives (0.5-0.071)/0.929 ≈ 0.46, a middle
     * of round(520*0.46) = 240 px, and the right cap at 20+20+240 = 280.
     */
    protected void handleSetProgress(float progress) {
        mProgress = progress;
        
        float trackLeftWidthPercent = (float)(mTrackLeftViewWidth)/(mTrackViewWidth+mTrackLeftViewWidth+mTrackRightViewWidth);
        if (mTrackLeftView != null) {
            mTrackLeftView.setVisibility(progress < trackLeftWidthPercent ? View.INVISIBLE : View.VISIBLE);
        }
        float trackRightWidthPercent = (float)(mTrackRightViewWidth)/(mTrackViewWidth+mTrackLeftViewWidth+mTrackRightViewWidth);
        if (mTrackRightView != null) {
            mTrackRightView.setVisibility((progress < trackLeftWidthPercent+trackRightWidthPercent) ? View.INVISIBLE : View.VISIBLE);
        }

        int newTrackWidth = 0;
        if (mTrackView != null) {
            // Uses <= here so that at exactly the caps' share both caps show, but a zero-width
            // middle stays hidden.
            mTrackView.setVisibility((progress <= trackLeftWidthPercent+trackRightWidthPercent) ? View.INVISIBLE : View.VISIBLE);
            
            if (mTrackView.getVisibility() == View.VISIBLE) {
                float trackWidthPercent = (progress-trackLeftWidthPercent-trackRightWidthPercent)/(1.f-trackLeftWidthPercent-trackRightWidthPercent);
                // Clamps the fraction for progress above 1 or below the caps' share.
                if (trackWidthPercent > 1.f) {
                    trackWidthPercent = 1.f;
                } else if (trackWidthPercent < 0.f) {
                    trackWidthPercent = 0.f;
                }
                newTrackWidth = Math.round(mTrackViewWidth * trackWidthPercent);
                ViewGroup.LayoutParams trackParam = mTrackView.getLayoutParams();
                // The view's existing layout params are changed in place; requestLayout makes the
                // new width take effect.
                trackParam.width = newTrackWidth;
                mTrackView.requestLayout();
            }
        }

        // If the middle is hidden, newTrackWidth stays 0, so the right cap sits right after the
        // left cap.
        if (mTrackRightView != null && mTrackRightView.getVisibility() == View.VISIBLE) {
            FrameLayout.LayoutParams trackRightViewParam = (FrameLayout.LayoutParams)(mTrackRightView.getLayoutParams());
            trackRightViewParam.setMargins(mTrackX+mTrackLeftViewWidth+newTrackWidth, mTrackY, 0, 0);
            mTrackRightView.requestLayout();
        }
    }

    public void handleSetLabelText(Message message) {
        String newText = (String)(message.obj);
        // mProgressLabel comes from postLoad; msg.obj must be a String or null.
        mProgressLabel.setText(newText);
    }

    protected class ProgressWindowHandler extends WindowKernelHandler {
        
        protected ProgressWindowHandler() {
            super();
        }
        
        @Override
        public void handleMessage(Message msg) {
            // The base handler sees each message first; this class then adds the progress and
            // label events.
            super.handleMessage(msg);

            if (msg.what == HandlerEvent.HE_SET_PROGRESS.ordinal()) {
                handleSetProgress(msg);
            } else if (msg.what == HandlerEvent.HE_SET_LABEL.ordinal()) {
                handleSetLabelText(msg);
            }
        }
    }

    @Override
    protected Handler createHandler() {
        // Returns the handler subclass, so HE_SET_PROGRESS and HE_SET_LABEL messages reach this
        // window.
        return new ProgressWindowHandler();
    }
}
