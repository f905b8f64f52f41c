/*
 * Runs the launch screen: a company logo that fades in and out, game logos, a message and version
 * line, a main progress bar with an image pager, and a busy spinner. The set...Visible, setMessage
 * and setVersion methods only post messages to mHandler. LauncherWindowHandler then applies each
 * change to the views. showCompanyLogo blocks until the fade-out clears mIsCompanyLogoViewVisible
 * and the activity reports that its permission request has finished. Hiding the window detaches it
 * from the launch work and recycles the activity's main window.
 */
package com.norvera.kworld.androiddrv;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationSet;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.InputStream;
import java.util.List;

public class LauncherWindow extends WindowKernel {
	
	//controls
	protected StaticImageView  mChannelImageView;
    protected StaticImageView  mCompanyImageView;
    /**
     * Set by showCompanyLogo and cleared by the handler when the logo is hidden. It is volatile so
     * that the polling loop sees a change made on another thread.
     */
    protected volatile boolean mIsCompanyLogoViewVisible;
    protected float            mLogoShowSeconds;
    protected float            mLogoFadeSeconds;
    protected ImageGradientPager mGameLaunchImagePager;
    protected StaticImageView  mGameImageView;
    protected StaticImageView  mGameBackImageView;
    protected TextView		   mMessageText;
    protected TextView		   mVersionText;
    protected ProgressWindow    mMainProgressBar;
    protected ProgressBar      mBusyProgressBar;

    public LauncherWindow(Context context) {
        super(context);
    }
    public LauncherWindow(Context context, AttributeSet attrs) {
        super(context, attrs);
    } 
	public void postLoad() {
        ResourceIDs resourceIDs = getActivity().getResourceIDs();

        mChannelImageView = findViewById(resourceIDs.getChannelLogoView());
        mCompanyImageView = findViewById(resourceIDs.getCompanyLogoView());
        mGameImageView = findViewById(resourceIDs.getGameLogoView());
        mGameBackImageView = findViewById(resourceIDs.getGameLogoBackView());
        mGameLaunchImagePager = findViewById(resourceIDs.getLaunchImagePageView());
        mMessageText = findViewById(resourceIDs.getMessageView());
        mVersionText = findViewById(resourceIDs.getVersionView());
        mMainProgressBar = findViewById(resourceIDs.getMainProgressBar());
        mMainProgressBar.setTrackImageOrigin(8, 14);
        mMainProgressBar.postLoad();
        mBusyProgressBar = findViewById(resourceIDs.getBusyProgressBar());
        
        // A zero-length fade from 0 to 0 with fill-after keeps the company logo transparent until
        // showCompanyLogo starts its fade-in.
        AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 0.0f);
        alphaAnimation.setDuration(0);
        alphaAnimation.setFillAfter(true);
        mCompanyImageView.startAnimation(alphaAnimation);
        
        // Registered only after every view has been looked up, so the launch work receives a fully
        // set-up window.
        getActivity().getLaunchWork().setLauncherWindow(this);
	}
	/**
	 * Removes and recycles the image, pager and progress views and nulls their fields. The
	 * message, version and busy views are left in place.
	 */
	public void recycle() {
		removeView(mChannelImageView); mChannelImageView.recycle(); mChannelImageView = null;
		removeView(mCompanyImageView); mCompanyImageView.recycle(); mCompanyImageView = null;
		removeView(mGameImageView); mGameImageView.recycle(); mGameImageView = null;
		removeView(mGameLaunchImagePager); mGameLaunchImagePager.recycle(); mGameLaunchImagePager = null;
		removeView(mGameBackImageView); mGameBackImageView.recycle(); mGameBackImageView = null;
		removeView(mMainProgressBar); mMainProgressBar.recycle(); mMainProgressBar = null;
	}
	/**
	 * Returns true only when the asset opens and decodes to a bitmap. A missing asset or any other
	 * exception is swallowed, returns false and leaves the view unchanged.
	 */
	public boolean showChannelLogo(String logoImage) {
    	boolean isShown = false;
    	AssetManager am = getActivity().getAssets();
    	if (am != null) {
    		InputStream is;
    		try {
    			is = am.open(logoImage);
    			if (is != null) {
    				Bitmap channelLogoBitmap = BitmapFactory.decodeStream(is);
    				is.close();
    				if (channelLogoBitmap != null) {
    					mChannelImageView.setImageBitmap(channelLogoBitmap);
    					isShown = true;
    				}
    			}    			
    		}
    		catch(Exception e) {
    		}
    	}
    	return isShown;
    }
    /**
     * Blocks the caller, polling every 100 ms until the logo has faded out and the permission
     * request is done. The flag is cleared only in handleSetCompanyLogoVisible, which runs when
     * mHandler handles a message. Calling this on the thread that runs mHandler would therefore
     * never return.
     */
    public void showCompanyLogo(float logoShowSeconds, float logoFadeSeconds) {
		mIsCompanyLogoViewVisible = true;
		mLogoShowSeconds = logoShowSeconds;
		mLogoFadeSeconds = logoFadeSeconds;
		setCompanyLogoVisible(true);
    	
    	boolean userPermissionRequestFinish = getActivity().isPermissionReqeustFinish();
		while (mIsCompanyLogoViewVisible || !userPermissionRequestFinish) {
			// Exceptions from sleep, including interrupts, are ignored, and the loop keeps
			// waiting.
			try {
				Thread.sleep(100);
				userPermissionRequestFinish = getActivity().isPermissionReqeustFinish();
			} catch (Exception e) {
			}
		}
    }
	public void setCompanyLogoVisible(boolean isVisible) {
		Message msg = new Message();
		msg.what = HandlerEvent.HE_SET_COMPANY_LOGO_VISIBLE.ordinal();
		msg.obj = isVisible;		
        mHandler.sendMessage(msg);
	}
	public void setGameLogoVisible(boolean isVisible) {
		Message msg = new Message();
		msg.what = HandlerEvent.HE_SET_GAME_LOGO_VISIBLE.ordinal();
		msg.obj = isVisible;		
        mHandler.sendMessage(msg);
	}
	public void setMessage(String messageText) {
		Message msg = new Message();
		msg.what = HandlerEvent.HE_SET_MESSAGE.ordinal();
		msg.obj = messageText;		
        mHandler.sendMessage(msg);		
	}
	public void setVersion(String versionText) {
		Message msg = new Message();
		msg.what = HandlerEvent.HE_SET_VERSION.ordinal();
		msg.obj = versionText;		
        mHandler.sendMessage(msg);		
	}
	public void setProgressBarVisible(boolean isVisible) {
		Message msg = new Message();
		msg.what = HandlerEvent.HE_SET_PROGRESSBAR_VISIBLE.ordinal();
		msg.obj = isVisible;
        mHandler.sendMessage(msg);		
	}
	public void setBusyProgressBarVisible(boolean isVisible) {
		Message msg = new Message();
		msg.what = HandlerEvent.HE_SET_BUSY_PROGRESSBAR_VISIBLE.ordinal();
		msg.obj = isVisible;
        mHandler.sendMessage(msg);		
	}
	public void updateProgress(float progressPercent) {
		if (mMainProgressBar != null) {
			mMainProgressBar.setProgress(progressPercent);
		}
	}
	public void updateProgressLabel(String labelText) {
		if (mMainProgressBar != null) {
			mMainProgressBar.setLabelText(labelText);
		}
	}
	@Override
	protected void handleSetVisible(boolean isVisible) {
		super.handleSetVisible(isVisible);
		// Acts only on hide. Registration with the launch work happens in postLoad, so showing
		// again does not re-register the window.
		if (!isVisible) {
			ActivityKernel activity = getActivity();
			if (activity != null) {
				activity.getLaunchWork().setLauncherWindow(null);
				activity.getMainWindow().recycle();
			}	
		}
	}
	protected void handleSetCompanyLogoVisible(Message msg) {
		Boolean isVisibleObj = (Boolean)msg.obj;
		// A null payload counts as hidden.
		boolean isVisible = (isVisibleObj == null) ? false : isVisibleObj;
		// Hiding is immediate, with no fade, and clears the flag that releases showCompanyLogo.
		if (!isVisible) {
			mCompanyImageView.setVisibility(View.INVISIBLE);	
			mIsCompanyLogoViewVisible = false;
		}
		else {
			// Both fades go in one set and are timed from the same start. For example, 3 show
			// seconds and 0.5 fade seconds fade in over 0 to 500 ms, hold, then fade out over 2500
			// to 3000 ms.
			AnimationSet animationSet = new AnimationSet(true);
			
			AlphaAnimation fadeInAnimation = new AlphaAnimation(0.004f, 1.0f);
			fadeInAnimation.setDuration((int)(mLogoFadeSeconds * 1000));
			fadeInAnimation.setStartOffset(0);
			fadeInAnimation.setFillBefore(false);
			fadeInAnimation.setFillAfter(true);
			fadeInAnimation.setFillEnabled(true);
			fadeInAnimation.setAnimationListener(new AnimationListener(){
				@Override
				public void onAnimationStart(final Animation arg0) {
				}
				@Override
				public void onAnimationRepeat(final Animation arg0) {
				}
				@Override
				public void onAnimationEnd(final Animation arg0) {
					// The game logo appears as soon as the company logo is fully shown.
					setGameLogoVisible(true);
				}
			});        
			animationSet.addAnimation(fadeInAnimation);     
			
			AlphaAnimation outAlphaAnimation = new AlphaAnimation(1.0f, 0.0f);
			outAlphaAnimation.setDuration((int)(mLogoFadeSeconds * 1000));
			// The offset makes the fade-out end mLogoShowSeconds after the fade-in began.
			outAlphaAnimation.setStartOffset((int)((mLogoShowSeconds - mLogoFadeSeconds) * 1000));
			outAlphaAnimation.setFillBefore(false);
			outAlphaAnimation.setFillAfter(true);
			outAlphaAnimation.setFillEnabled(true);
			outAlphaAnimation.setAnimationListener(new AnimationListener(){
				@Override
				public void onAnimationStart(final Animation arg0) {
				}
				@Override
				public void onAnimationRepeat(final Animation arg0) {
				}
				@Override
				public void onAnimationEnd(final Animation arg0) {
					// Posts a hide request instead of hiding here, so the hide and the flag reset
					// go through the handler like every other change.
					setCompanyLogoVisible(false);
				}
			});
			animationSet.addAnimation(outAlphaAnimation);     
			animationSet.setFillBefore(false);
			animationSet.setFillAfter(true);
			animationSet.setFillEnabled(true);             
			mCompanyImageView.startAnimation(animationSet);
		}
	}
	protected void handleSetGameLogoVisible(Message msg) {
		Boolean isVisibleObj = (Boolean)msg.obj;
		boolean isVisible = (isVisibleObj == null) ? false : isVisibleObj;
		mGameImageView.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
		mGameBackImageView.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
	}
	protected void handleSetMessage(Message msg) {
		String messageText = (String)msg.obj;
		if (mMessageText != null) {
			mMessageText.setText(messageText);
		}		
	}
	protected void handleSetVersion(Message msg) {
		String versionText = (String)msg.obj;
		if (mVersionText != null) {
			// Prefixes the version with a fixed label.
			mVersionText.setText("版本号：" + versionText);
		}		
	}
	protected void handleSetProgressBarVisible(Message msg) {
		// Unboxed directly, so the payload must be a non-null Boolean; the logo handlers instead
		// treat null as hidden.
		boolean isVisible = (Boolean)msg.obj;
		if (mMainProgressBar != null) {
			mMainProgressBar.setVisible(isVisible);
		}
		// Showing the bar also starts the image pager. Hiding the bar leaves the pager as it is.
		if (isVisible) {
			handleSetImagePagerVisible(isVisible);
		}
	}
	protected void handleSetImagePagerVisible(boolean isVisible) {
		if (mGameLaunchImagePager != null) {
			// Acts only while the pager is not yet visible, so repeated show requests do not
			// reload its images.
			if (isVisible && (mGameLaunchImagePager.getVisibility() != View.VISIBLE)) {
				mGameLaunchImagePager.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
				ResourceIDs resourceIDs = getActivity().getResourceIDs();
				List<Integer> imageList = resourceIDs.getLaunchImagePageList();
				mGameLaunchImagePager.setImageViews(imageList);
			}
		}
	}	
	protected void handleSetBusyProgressBarVisible(Message msg) {
		boolean isVisible = (Boolean)msg.obj;
		if (mBusyProgressBar != null) {
			mBusyProgressBar.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
		}	
	}
	// Handlers
	enum HandlerEvent{
		/**
		 * The ordinals are the message codes and reuse the numbers ImeWindow gives its own events.
		 * Each window posts only to its own mHandler. HE_SET_VISIBLE, at code 0, is not dispatched
		 * below.
		 */
		HE_SET_VISIBLE,
		HE_SET_COMPANY_LOGO_VISIBLE,
		HE_SET_GAME_LOGO_VISIBLE,
		HE_SET_MESSAGE,
		HE_SET_VERSION,
		HE_SET_PROGRESSBAR_VISIBLE,
		HE_SET_BUSY_PROGRESSBAR_VISIBLE
	};
	protected class LauncherWindowHandler extends WindowKernelHandler {

		protected LauncherWindowHandler() {
			super();
		}
		@Override
		public void handleMessage(Message msg) {
			// Each message goes to the base handler first and is then matched against the codes
			// below.
			super.handleMessage(msg);
			
			if (msg.what == HandlerEvent.HE_SET_COMPANY_LOGO_VISIBLE.ordinal()) {
				handleSetCompanyLogoVisible(msg);
			}
			else if (msg.what == HandlerEvent.HE_SET_GAME_LOGO_VISIBLE.ordinal()) {
				handleSetGameLogoVisible(msg);
			}
			else if (msg.what == HandlerEvent.HE_SET_MESSAGE.ordinal()) {
				handleSetMessage(msg);
			}
			else if (msg.what == HandlerEvent.HE_SET_VERSION.ordinal()) {
				handleSetVersion(msg);
			}
			else if (msg.what == HandlerEvent.HE_SET_PROGRESSBAR_VISIBLE.ordinal()) {
				handleSetProgressBarVisible(msg);
			}
			else if (msg.what == HandlerEvent.HE_SET_BUSY_PROGRESSBAR_VISIBLE.ordinal()) {
				handleSetBusyProgressBarVisible(msg);
			}
			
		}
	};
	@Override
	protected Handler createHandler() {
		return new LauncherWindowHandler();
	}

}
