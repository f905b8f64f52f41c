package com.norvera.kworld.androiddrv;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

/**
 * Main window
 */
public class MainWindow extends WindowKernel
{
	// members
	protected GLView mGLView;// openGL view
	/**
	 * Set in postLoad; recycle() removes it and sets it to null, so getLauncherWindow() returns
	 * null after recycle.
	 */
	protected LauncherWindow mLauncherWindow;// laucher window
	protected AppToolBoxView mAppToolBoxView;// appToolBox view
	protected MessageWindow mMessageWindow;// message Windows
	protected ImeWindow mImeWindow;// ime window
	protected WebWindow mWebWindow;// web window
	/**
	 * Last brightness applied, from 0 to 1; postLoad starts it at 1.0, and handleSetBrightness
	 * compares against it to skip repeated values.
	 */
	protected float mBrightness;// brightness
	/**
	 * Overlay whose alpha grows as brightness falls, so the screen darkens; may be null, and then
	 * brightness requests are ignored.
	 */
	protected View mBrightnessView;// brightness view
	
	/**
	 * Handler event types for this window
	 */
	enum HandlerEvent
	{
		/**
		 * Ordinals are used as Message.what values; keep the order, since the base handler and
		 * this handler both dispatch on them.
		 */
		HE_SET_VISIBLE,// set visible
		HE_SET_ALERT_DIALOG_VISIBLE,// set alert dialog visible
		HE_SET_BRIGHTNESS// set brightness
	};
	
	/**
	 * Alert dialog visible obj
	 */
	private class AlertDialogVisibleObj
	{
		/**
		 * Carries every dialog argument in one Message.obj so the dialog can be built on the
		 * handler's thread.
		 */
		public boolean mIsVisible;
		public String mTitle;
		public String mMessage;
		public String mOkButtonTitle;
		public String mCancelButtonTitle;
		public DialogInterface.OnClickListener mOkListener;
		public DialogInterface.OnClickListener mCancelListener;		
		/**
		 * Defaults to true; the handler only calls setCancelable when this is false.
		 */
		public boolean mIsCancelable = true;
	}; 
	
	// alert dialog
	protected AlertDialog mAlertDialog;
	
	/**
	 * Main window handler
	 */
	protected class MainWindowHandler extends WindowKernelHandler
	{
		protected MainWindowHandler()
		{
			super();
			
			// do nothing
		}
		@Override
		public void handleMessage(Message msg)
		{
			// Base events are handled first; this class adds only the dialog and brightness
			// events.
			super.handleMessage(msg);
			// handle event
			if(msg.what == HandlerEvent.HE_SET_ALERT_DIALOG_VISIBLE.ordinal())
				handleSetAlertDialogVisible(msg);
			else if(msg.what == HandlerEvent.HE_SET_BRIGHTNESS.ordinal())
				handleSetBrightness(msg);
		}		
	};
	
	/**
	 * Constructor
	 * @param ctx
	 * @param attrs
	 */
	public MainWindow(Context ctx, AttributeSet attrs)
	{
		super(ctx, attrs);
		
		// do nothing, more work should be done after window is loaded
	}
	
	/**
	 * Constructor
	 * @param ctx
	 */
	public MainWindow(Context ctx)
	{
		super(ctx);
		// do nothing, more work should be done after window is loaded
	}
	
	/**
	 * Post load window to init everything
	 */
	@Override
	public void postLoad()
	{
		// post load
		ResourceIDs resIDs =  getActivity().getResourceIDs();
		// Requires getActivity() and its resource IDs to be ready; each child's postLoad runs
		// right after its view is found, so children can rely on their own views.
		mLauncherWindow = findViewById(resIDs.getLauncherWindow());
		mLauncherWindow.postLoad();
		
		mAppToolBoxView = findViewById(resIDs.getAppToolBoxView());
		mAppToolBoxView.postLoad();
		
		mImeWindow = findViewById(resIDs.getImeWindow());
		mImeWindow.postLoad();
		
		mMessageWindow = findViewById(resIDs.getMessageWindow());
		mMessageWindow.postLoad();
		
		mGLView = findViewById(resIDs.getGLView());
		mGLView.postLoad();
		
		mBrightnessView = findViewById(resIDs.getBrightnessView());
		// Starts at full brightness, so a first request of 1.0 does nothing, and a request within
		// 0.001 of 1.0 is also skipped.
		mBrightness = 1.0f;
	}

	/**
	 * Recycle launcher and message windows
	 */
	@Override
	public void recycle()
	{
		// recycle launcher window
		mLauncherWindow.recycle();
		// Each window is recycled before it is detached and nulled; after this,
		// getLauncherWindow() and getMessageWindow() return null.
		removeView(mLauncherWindow);
		mLauncherWindow = null;
		
		// recycle message window
		mMessageWindow.recycle();
		removeView(mMessageWindow);
		mMessageWindow = null;
	}
	
	/**
	 * Get gl view
	 * @return
	 */
	public GLView getGLView()
	{
		return mGLView;
	}
	
	/**
	 * Get laucher window
	 * @return
	 */
	public LauncherWindow getLauncherWindow()
	{
		return mLauncherWindow;
	}

	/**
	 * Get App ToolBox view
	 * @return
	 */
	public AppToolBoxView getAppToolBoxView()
	{
		return mAppToolBoxView;
	}
	
	/**
	 * Get message window
	 * @return
	 */
	public MessageWindow getMessageWindow()
	{
		return mMessageWindow;
	}
	
	/**
	 * Show or hide dialog with buttons
	 * @param isVisible
	 * @param title
	 * @param msg
	 * @param okButtonTitle
	 * @param okListener
	 * @param cancelButtonTitle
	 * @param cancelListener
	 * @param isCancelable
	 */
	public void setAlertDialogVisible(boolean isVisible, String title, String msg, 
			String okButtonTitle, DialogInterface.OnClickListener okListener, 
			String cancelButtonTitle, DialogInterface.OnClickListener cancelListener,
			boolean isCancelable)
	{
		// Only posts a message and returns at once; the dialog is built later on the handler's
		// thread, so this may be called from any thread.
		Message message = new Message();
		message.what = HandlerEvent.HE_SET_ALERT_DIALOG_VISIBLE.ordinal();
		AlertDialogVisibleObj aovo = new AlertDialogVisibleObj();
		aovo.mIsVisible = isVisible;
		aovo.mTitle = title;
		aovo.mMessage = msg;
		aovo.mOkButtonTitle = okButtonTitle;
		aovo.mCancelButtonTitle = cancelButtonTitle;
		aovo.mOkListener = okListener;
		aovo.mCancelListener = cancelListener;
		aovo.mIsCancelable = isCancelable;
		message.obj = aovo;
		mHandler.sendMessage(message);
	}
	
	/**
	 * Set brightness
	 * @param brightness 0 gray screen, 1.0f normal
	 */
	public void setBrightness(float brightness)
	{
		// Posted rather than applied directly, because view alpha and visibility must change on
		// the UI thread.
		Message message = new Message();
		message.what = HandlerEvent.HE_SET_BRIGHTNESS.ordinal();
		message.obj = brightness;
		mHandler.sendMessage(message);
	}

	////////////////////////////////////////////////////////
	/**
	 * Handle set alert dialog visible
	 * @param msg
	 */
	protected void handleSetAlertDialogVisible(Message msg)
	{
		// handle
		AlertDialogVisibleObj aovo =(AlertDialogVisibleObj)msg.obj;
		boolean isShow = aovo.mIsVisible;
		boolean isCancelable = aovo.mIsCancelable;
		String title = aovo.mTitle;
		String message = aovo.mMessage;
		
		// A new dialog is built for every show request; a hide request hides the one shown earlier.
		if(isShow)
			mAlertDialog = (new AlertDialog.Builder(getActivity())).create();
		if(mAlertDialog != null)
		{
			// set cancelable
			if(!isCancelable)
				mAlertDialog.setCancelable(isCancelable);
			
			// set ok button
			if(isShow)
			{
				mAlertDialog.setTitle(title);
				mAlertDialog.setMessage(message);
				mAlertDialog.setButton(AlertDialog.BUTTON_POSITIVE, aovo.mOkButtonTitle, aovo.mOkListener);
				
				// The negative button is added only when it has a non-empty title and a listener;
				// otherwise the dialog shows just the OK button.
				if(aovo.mCancelButtonTitle != null && aovo.mCancelButtonTitle.length() > 0 
					&& aovo.mCancelListener != null)
					mAlertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, aovo.mCancelButtonTitle,	aovo.mCancelListener);
			}
			
			// show or hide
			if(isShow)
				mAlertDialog.show();
			else
				mAlertDialog.hide();
		}
	}
	////////////////////////////////////////////////////////
	/**
	 * Handle set brightness
	 * @param msg
	 */
	protected void handleSetBrightness(Message msg)
	{
		if(mBrightnessView != null)
		{
			Float floatObj = (Float)msg.obj;
			if(floatObj != null)
			{
				float brightness = floatObj;
				// Changes smaller than 0.001 are ignored, which avoids redundant visibility and
				// alpha updates.
				if(Math.abs(brightness - mBrightness) < 0.001f)
					return;
				mBrightness = brightness;
				
				// At or near full brightness the overlay is hidden instead of drawn at zero alpha.
				if(brightness >= 0.999f)
					mBrightnessView.setVisibility(INVISIBLE);
				else
				{
					mBrightnessView.setVisibility(VISIBLE);
					// Alpha is 1 - brightness, kept within 0..1; for example, brightness 0.3 gives
					// alpha 0.7, and brightness -0.5 gives alpha 1.
					mBrightnessView.setAlpha(Math.min(Math.max(1.0f - brightness, 0.0f), 1.0f));
				}				
				mBrightnessView.requestLayout();
			}
		}
	}

	//////////////////////////////////////////////////////////////
	/**
	 * Create handler
	 */
	@Override
	protected Handler createHandler()
	{
		return new MainWindowHandler();
	}
};
