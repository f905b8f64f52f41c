/*
 * Connects an on-screen EditText to native text input. setVisible packs a show or hide request
 * into an IMEShowObject and posts it to mHandler. The handler then configures the field, focuses
 * it and posts a second message to show or hide the soft keyboard. insertText and deleteBackward
 * pass text and deletions to native code. onPostCreate must run before any button click or show
 * request, because both use mTextInputWraper.
 */
package com.norvera.kworld.androiddrv;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public class ImeWindow extends WindowKernel {
	
	//controls

    protected EditText	mIMEText;
    protected Button	mOkButton;
    protected Button	mCancelButton;
	protected TextInputWraper mTextInputWraper;

	/**
	 * A snapshot of one request, built on the caller's side and read later by the handler, so no
	 * live view state is passed between them.
	 */
	protected class IMEShowObject {
		public IMEShowObject() {
		}
		public boolean mIsVisible = false;
		public String  mText = "";
		public int     mMaxLength = 0;
		public int     mStartIndex = 0;
		public int     mEndIndex = 0;
		public boolean mIsMultiLine = false;
		public boolean mIsAlphaNumeric = false;
		public boolean mIsPassword = false;
		public boolean mIsShowTextInput = false;
	};

    public ImeWindow(Context context) {
        super(context);
    }
    public ImeWindow(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
	public void postLoad() {       
        ResourceIDs resourceIDs = getActivity().getResourceIDs();
        
        mIMEText = findViewById(resourceIDs.getImeText());
        mIMEText.clearFocus();
        mOkButton = findViewById(resourceIDs.getImeOKButton());
        if (mOkButton != null) {
	        mOkButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Sends a Done action with no key event to the wrapper. This is the same call
					// the field makes in text-input mode, where the wrapper is its editor action
					// listener.
					mTextInputWraper.onEditorAction(mIMEText, EditorInfo.IME_ACTION_DONE, null);
				}
	        });
        }
        mCancelButton = findViewById(resourceIDs.getImeCancelButton());
        if (mCancelButton != null) {
	        mCancelButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Cancel hides through the normal request path. The empty text and zero
					// indexes have no effect, because setIMEText reads them only when showing.
					setVisible(false, "", 0, 0, 0, false, false,false, true);
				}
	        });
        }        
	}
	public void onResume() {
    }
    public void onPause() {
    }
	/**
	 * Touches no view itself. All view work happens in handleSetVisible once mHandler processes
	 * the message.
	 */
	public void setVisible(boolean isVisible, String text, int  maxLength, int startIndex, int endIndex, boolean isMultiLine, boolean isAlphaNumeric, boolean isPassword, boolean isShowTextInput) {
        
        IMEShowObject showObject = new IMEShowObject();
        showObject.mIsVisible = isVisible; 
        showObject.mText = text;
        showObject.mMaxLength = maxLength;
        showObject.mStartIndex = startIndex;
        showObject.mEndIndex = endIndex;
        showObject.mIsMultiLine = isMultiLine;
        showObject.mIsAlphaNumeric = isAlphaNumeric;
        showObject.mIsPassword = isPassword;
        showObject.mIsShowTextInput = isShowTextInput;

		Message msg = new Message();
		msg.what = HandlerEvent.HE_SET_IME_VISIBLE.ordinal();
		msg.obj = showObject;		
        mHandler.sendMessage(msg);
    }
	public void insertText(String text) {
		nativeReceiveIMEText(text);
	}
	public void deleteBackward() {
		nativeDeleteBackward();
	}
	/**
	 * True when extract editing is allowed. setIMEText allows this only in text-input mode, where
	 * it sets the options to 0.
	 */
	public boolean isFullScreenEdit() {
		return ((mIMEText.getImeOptions() & EditorInfo.IME_FLAG_NO_EXTRACT_UI) == 0);
	}
	public boolean isIMETextView(TextView textView) {
		return (textView == mIMEText);
	}	
	/**
	 * The show path loads the text before requesting focus and opens the keyboard only if focus
	 * was granted. The hide path runs in reverse: it closes the keyboard, detaches the watcher,
	 * then hides the window.
	 */
	protected void handleSetVisible(IMEShowObject showObject) {
		if (mIMEText != null) {
			if (showObject.mIsVisible) {
				if (showObject.mIsShowTextInput) {
					// This calls the boolean overload, so the window itself is made visible only
					// in text-input mode.
					handleSetVisible(true);
				}
				setIMEText(showObject);
				if (mIMEText.requestFocus()) {
					setKeyboardVisible(true);
				}
			}
			else 
			{
				setKeyboardVisible(false);
				setIMEText(showObject);
				handleSetVisible(false);
			}
		}
	}
	protected void setIMEText(IMEShowObject showObject) {
		if (showObject.mIsVisible) {
	        mIMEText.setFocusable(true);
	        mIMEText.setFocusableInTouchMode(true);
			// The watcher is detached first so that the setText below is not reported to the
			// wrapper as a user edit.
			mIMEText.removeTextChangedListener(mTextInputWraper);
			// Clearing the old filters lets setText place the full text even if an earlier request
			// set a shorter limit. The new length limit then applies only to later edits.
			mIMEText.setFilters(new InputFilter[0]);
			mIMEText.setText(showObject.mText);
			if (showObject.mMaxLength > 0) {
		        mIMEText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(showObject.mMaxLength)});
			}
            mIMEText.setSingleLine(!showObject.mIsMultiLine);
            if (showObject.mIsPassword) {
            	// Sets or clears only the password variation bit and keeps every other input type
            	// bit.
            	mIMEText.setInputType(mIMEText.getInputType() | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            }
            else {
            	mIMEText.setInputType(mIMEText.getInputType() & (~InputType.TYPE_TEXT_VARIATION_PASSWORD));
            }
            
			mTextInputWraper.setOriginText(showObject.mText);
			// The number of selected characters; for example, start 2 and end 5 give 3.
			mTextInputWraper.setSelectCount(showObject.mEndIndex - showObject.mStartIndex);
            int initOptions = 0;
			// Text-input mode selects everything and waits for a Done action. The other mode keeps
			// the caller's selection, forbids extract UI and reports each change through the
			// watcher.
			if (showObject.mIsShowTextInput) {
				mIMEText.selectAll();
				mIMEText.setOnEditorActionListener(mTextInputWraper);
			}
			else {
				mIMEText.setSelection(showObject.mStartIndex, showObject.mEndIndex);
				initOptions = EditorInfo.IME_FLAG_NO_EXTRACT_UI;
				mIMEText.addTextChangedListener(mTextInputWraper);
			} 
			// Written last so that 0 in text-input mode also clears a NO_EXTRACT_UI flag left by
			// an earlier request.
			mIMEText.setImeOptions(initOptions);
		}
		else {
			mIMEText.removeTextChangedListener(mTextInputWraper);					
		}
	}
	protected void setKeyboardVisible(boolean isVisible) {
		Message msg = new Message();
		msg.what = HandlerEvent.HE_SET_KEYBOARD_VISIBLE.ordinal();
		msg.obj = isVisible;		
        mHandler.sendMessage(msg);
	}
	protected void handleSetKeyboardVisible(Message msg) {
		handleSetKeyboardVisible((Boolean)msg.obj);
	}
	protected void handleSetKeyboardVisible(boolean isVisible) {
		InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
			if (isVisible) {
				if (mIMEText != null) {
	        		imm.showSoftInput(mIMEText, 0);
	        	}
			}
			else {
				imm.hideSoftInputFromWindow(mIMEText.getWindowToken(), 0);
			}			
        }		
	}
	protected void onPostCreate() {	
		// Created before native setup, then shared by the buttons, setIMEText and the field's
		// listeners.
		mTextInputWraper = new TextInputWraper(ImeWindow.this);
		nativePostCreate();
	}


	// Handlers
	protected enum HandlerEvent{
		/**
		 * The ordinals are the message codes, so the order of these constants matters.
		 * HE_SET_VISIBLE holds code 0 and is not dispatched by ImeWindowHandler.
		 */
		HE_SET_VISIBLE,
		HE_SET_IME_VISIBLE,
		HE_SET_KEYBOARD_VISIBLE
	};
	protected class ImeWindowHandler extends WindowKernelHandler {

		protected ImeWindowHandler() {
			super();
		}
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			
			if (msg.what == HandlerEvent.HE_SET_IME_VISIBLE.ordinal()) {
				IMEShowObject showObject = (IMEShowObject)msg.obj;
				handleSetVisible(showObject);
			}
			else if (msg.what == HandlerEvent.HE_SET_KEYBOARD_VISIBLE.ordinal()) {
				handleSetKeyboardVisible(msg);
			}
		}
	};
	@Override
	protected Handler createHandler() {
		return new ImeWindowHandler();
	}

	//native
	private native void nativePostCreate();
	private native void nativeDeleteBackward();
	private native void nativeReceiveIMEText(String text);
}
