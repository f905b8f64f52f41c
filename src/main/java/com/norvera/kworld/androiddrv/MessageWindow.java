package com.norvera.kworld.androiddrv;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

/**
 * Message window
 */
public class MessageWindow extends WindowKernel implements View.OnClickListener
{
	// members
	protected TextView mContentText;// message text
	/**
	 * Clicks on this button end showModal's wait through onClick.
	 */
	protected Button mOKButton;// ok button
	/**
	 * Written by the click on the UI thread and polled by showModal on the waiting thread, so the
	 * field is volatile.
	 */
	protected volatile boolean mIsButtonClicked;// is button clicked
	protected StaticImageView mBackImageView; //transparent back static image view
	
	/**
	 * Handler event types for this window
	 */
	enum HandlerEvent
	{
		/**
		 * Ordinals are used as Message.what values and must keep their positions so they match the
		 * shared base handler.
		 */
		HE_SET_VISIBLE,// set visible
		HE_SET_CONTENT_TEXT,// set content text
		HE_SET_BUTTON_TEXT// set button text
	};
	
	/**
	 * Message window handler
	 */
	protected class MessageWindowHandler extends WindowKernelHandler
	{
		protected MessageWindowHandler()
		{
			// do nothing
		}
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			// handle event
			if(msg.what == HandlerEvent.HE_SET_CONTENT_TEXT.ordinal())
				handleSetContentText(msg);
			else if(msg.what == HandlerEvent.HE_SET_BUTTON_TEXT.ordinal())
				handleSetButtonText(msg);
		}		
	};
	
	/**
	 * Constructor
	 * @param ctx
	 * @param attrs
	 */
	public MessageWindow(Context ctx, AttributeSet attrs)
	{
		super(ctx, attrs);
		
		// do nothing, more work should be done after window is loaded
	}
	
	/**
	 * Constructor
	 * @param ctx
	 */
	public MessageWindow(Context ctx)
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
		ResourceIDs resIDs =  getActivity().getResourceIDs();
		
		// post load
		mContentText = findViewById(resIDs.getMessageWindowContentText());
		
		mOKButton = findViewById(resIDs.getMessageWindowButtonOk());
		mBackImageView = findViewById(resIDs.getMessageWindowBackImage());
		
		// This window is the button's click listener; onClick hides the window and releases
		// showModal.
		mOKButton.setOnClickListener(this);
		mContentText.setGravity(Gravity.CENTER);
	}
	
	/**
	 * Recycle back image
	 */
	@Override
	public void recycle()
	{
		// recycle back image view
		removeView(mBackImageView);
		// The view is detached before it is recycled; after this, recycle must not be called
		// again, because the field is null.
		mBackImageView.recycle();
		mBackImageView = null;
	}
	
	/**
	 * Show modal window
	 */
	public int showModal(int type)
	{
		// reset click state
		setButtonClicked(false);
		
		// just show, wait click event!
		setVisible(true);
		
		// wait for button is clicked
		while(!isButtonClicked())
		{
			try
			{
				// Interruptions are swallowed, so only a click ends the loop.
				Thread.sleep(100);
			}
			catch(Exception e)
			{
			}
		}
		
		return 1;
	}
	
	/**
	 * Set message text
	 * @param text
	 */
	public void setContentText(String text)
	{
		Message message = new Message();
		message.what = HandlerEvent.HE_SET_CONTENT_TEXT.ordinal();
		// Copies the text; a null text throws here, on the caller's thread.
		message.obj = new String(text);
		mHandler.sendMessage(message);
	}
	
	/**
	 * Set button text
	 * @param text
	 */
	public void setButtonText(String text)
	{
		Message message = new Message();
		message.what = HandlerEvent.HE_SET_BUTTON_TEXT.ordinal();
		message.obj = new String(text);
		mHandler.sendMessage(message);
	}
	
	//////////////////////////////////////////////////////
	/**
	 * On Click event
	 */
	@Override
	public void onClick(View v)
	{
		// Hides the window before setting the flag, so the window is already hidden when showModal
		// returns.
		setVisible(false);
		setButtonClicked(true);
	}
	
	///////////////////////////////////////////////
	/**
	 * Get content text
	 * @return
	 */
	public TextView getContentText()
	{
		return mContentText;
	}
	
	///////////////////////////////////////////////
	/**
	 * Handle set content text
	 * @param msg
	 */
	protected void handleSetContentText(Message msg)
	{
		String contentText = (String)msg.obj;
		mContentText.setText(contentText);
	}
	
	/**
	 * Handle set button text
	 * @param msg
	 */
	protected void handleSetButtonText(Message msg)
	{
		String btnText = (String)msg.obj;
		mOKButton.setText(btnText);
	}

	///////////////////////////////////
	/**
	 * Set button click
	 */
	protected void setButtonClicked(boolean isClick)
	{
		mIsButtonClicked = isClick;
	}
	/**
	 * Is button clicked
	 * @return
	 */
	protected boolean isButtonClicked()
	{
		return mIsButtonClicked;
	}
	
	//////////////////////////////////////////////////////
	/**
	 * Create handler
	 */
	@Override
	protected Handler createHandler()
	{
		return new MessageWindowHandler();
	}
};
