package com.norvera.kworld.androiddrv;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Base of every window: a FrameLayout whose changes are posted to mHandler, so the engine may ask
 * for them from any thread and they are applied on the thread that built the window.
 */
public class WindowKernel extends FrameLayout {

	/**
	 * Message codes are the ordinals; every subclass's HandlerEvent keeps HE_SET_VISIBLE first.
	 */
	enum HandlerEvent {
		HE_SET_VISIBLE
	}

	/**
	 * Created in the constructor, so its messages run on the thread that built the view.
	 */
	protected Handler mHandler;

	public WindowKernel(Context context) {
		super(context);
		mHandler = createHandler();
	}

	public WindowKernel(Context context, AttributeSet attrs) {
		super(context, attrs);
		mHandler = createHandler();
	}

	public ActivityKernel getActivity() {
		return (ActivityKernel)getContext();
	}

	/**
	 * Runs once, when the layout has built this window, so before MainWindow calls postLoad.
	 */
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// Layout previews in the editor skip onPostCreate.
		if (!isInEditMode()) {
			onPostCreate();
		}
	}

	protected void onPostCreate() {
	}

	public void postLoad() {
	}

	public void recycle() {
	}

	public void setVisible(boolean isVisible) {
		Message msg = new Message();
		msg.what = HandlerEvent.HE_SET_VISIBLE.ordinal();
		// Boxed into a Boolean; handleMessage unboxes it.
		msg.obj = isVisible;
		mHandler.sendMessage(msg);
	}

	protected void handleSetVisible(boolean isVisible) {
		// INVISIBLE, not GONE: the hidden window keeps its place in the layout.
		setVisibility(isVisible ? VISIBLE : INVISIBLE);
	}

	/**
	 * Called from the constructor, before a subclass's own fields are set; an override may not
	 * read them.
	 */
	protected Handler createHandler() {
		return new WindowKernelHandler();
	}

	protected class WindowKernelHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == HandlerEvent.HE_SET_VISIBLE.ordinal()) {
				handleSetVisible((Boolean)msg.obj);
			}
		}
	}
}
