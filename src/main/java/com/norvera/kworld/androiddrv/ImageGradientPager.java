/*
 * Cycles full-size StaticImageViews through a list of drawable resources, showing one image at a
 * time. setImageViews resets the pager and calls showNextImage, which picks a new index, swaps the
 * previous view out through hideLastImage and adds the new one. hideLastImage also posts the next
 * showNextImage after mIntervalTime on a main-looper handler, so the cycle keeps itself going
 * until recycle removes the pending runnable.
 */
package com.norvera.kworld.androiddrv;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows a random image from a list of resource ids and switches to another one every
 * mIntervalTime milliseconds.
 */
public class ImageGradientPager extends RelativeLayout 
{
	//  image id list
	private List<Integer> mImageResIDs = new ArrayList<Integer>();
	
	/**
	 * Index into mImageResIDs of the image on screen, -1 when none.
	 */
	private int mCurrentImageId = -1;
	private StaticImageView mCurrentImageView = null;
	
	private int mLastImageId = -1;
	private StaticImageView mLastImageView = null;
	
	//  默认5秒
	private long mIntervalTime = 5000;
	private Context mContext;
	/**
	 * Bound to the main looper, so the delayed switches run on the main thread.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper());
	private Runnable mHandlerRunnable = null;
	
	private boolean mIsFading;
	
	public ImageGradientPager(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
	    this.mContext = context;
		mIsFading = false;
	}
	
	public ImageGradientPager(Context context) 
	{
		this(context, null);
	}
	
	public void recycle()
	{
		mCurrentImageId = -1;
		mLastImageId = -1;
		
		if(mCurrentImageView != null)
		{
			mCurrentImageView.recycle();
			removeView(mCurrentImageView);
		}
		if(mLastImageView != null)
		{
			mLastImageView.recycle();
			removeView(mLastImageView);
		}
		if(mHandlerRunnable != null)
		{
			mHandler.removeCallbacks(mHandlerRunnable);
			mHandlerRunnable = null;
		}
	}
	
	//  隐藏上一张显示的图片
	private void hideLastImage()
	{
		if(mLastImageView != null)
		{
			mLastImageView.recycle();
			removeView(mLastImageView);
			mLastImageView = null;
		}
		
		mLastImageId = -1;
		mIsFading = false;
		
		//  间隔时间后切换下一张
		mHandlerRunnable = new Runnable()
		{
			@Override
			public void run() 
			{
				showNextImage();
			}
		};
		
		mHandler.postDelayed(mHandlerRunnable, mIntervalTime);
	}
	
	public static int dip2px(Context context, float dpValue) 
	{
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds to the nearest pixel; e.g. 10dp at density 1.5 gives
        // (int)15.5 = 15.
        return (int) (dpValue * scale + 0.5f);
    }
	
	private void showNextImage()
	{
		if(mIsFading || mImageResIDs.size() == 0) 
			return;
		
		//  随机取一张，但不重复
		int newImgId = mCurrentImageId;
		if(mImageResIDs.size() > 1)
		{
			// Draws again until the index differs from the current one; with three images and
			// current index 1 it ends on 0 or 2. On the first call the current index is -1, so the
			// first draw is kept.
			while(newImgId == mCurrentImageId)
			{
				newImgId = (int)Math.floor(Math.random() * mImageResIDs.size());
			}
		}
		
		mLastImageId = mCurrentImageId;
		mLastImageView = mCurrentImageView;
		
		mCurrentImageId = newImgId;
		mCurrentImageView = new StaticImageView(this.mContext);
		try
		{
			mCurrentImageView.setImageResource(mImageResIDs.get(mCurrentImageId));
			
			RelativeLayout.LayoutParams lp  = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			mCurrentImageView.setLayoutParams(lp);
			mCurrentImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		}
		catch(OutOfMemoryError e)
		{
			// the last image stays shown and the next switch is still scheduled
			mCurrentImageView.recycle();
			mCurrentImageView = mLastImageView;
			mCurrentImageId = mLastImageId;
			mLastImageView = null;
			System.gc();
			hideLastImage();
			return;
		}
		
		// The previous view is removed before the new one is added, and this call also schedules
		// the next switch.
		hideLastImage();
		System.gc();
		
		addView(mCurrentImageView);
	}
	
	public void setImageViews(List<Integer> imgIds)
	{
		//  数量小于2就不显示了
		if(imgIds == null || imgIds.size() < 2)
			return;
		
		// Cancels the pending switch and removes both views before the new list is taken.
		recycle();
		
		mImageResIDs = imgIds;
		showNextImage();
	}
}
