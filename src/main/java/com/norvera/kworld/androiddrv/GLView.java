/*
 * Android GL surface view that forwards touch, key and accelerometer input to native code and can
 * put off its own lifecycle and render calls. While the cache flag is set, each overridden
 * GLSurfaceView method records a CacheCommand instead of calling the superclass. endCacheCommands
 * then posts a message to mHandler, whose handler clears the flag and replays the list in order
 * through the same overrides, which now reach the superclass. initGameOnGLThread hides the view
 * and hands the renderer's preinit to the activity; finishGameInit then posts a second message
 * that shows the view again.
 */
package com.norvera.kworld.androiddrv;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;

import java.util.ArrayList;

public class GLView extends GLSurfaceView {

	/**
	 * Created in postLoad; initGameOnGLThread dereferences it, so postLoad has to come first.
	 */
	protected GLViewRenderer mRenderer;
	
	//	Posts cached commands and init completion back to the UI thread;
	protected GLViewHandler mHandler = new GLViewHandler();

	//	该变量用于标识是否需要缓存
	protected boolean mIsCacheCommand;
	
	//	Cache command;
	protected ArrayList<CacheCommand> mCacheCommands = new ArrayList<CacheCommand>();
	/**
	 * One constant per call that can be put off; CacheCommand.execute switches on it to pick which
	 * override to replay.
	 */
	protected enum CacheCommandType {
		CCT_setRenderMode,
		CCT_getRenderMode,
		CCT_requestRender,
		CCT_surfaceCreated,
		CCT_surfaceDestroyed,
		CCT_surfaceChanged,
		CCT_onPause,
		CCT_onResume,
		CCT_queueEvent,
		CCT_onDetachedFromWindow
	};

	public GLView(Context context) {
		super(context);
		this.onCreate();
	}
	
	public GLView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.onCreate();
	}
	
	@Override
	public void setRenderMode(int renderMode) {
		// Same pattern in every override below: pass through when not caching, otherwise record
		// the arguments for replay.
		if (!this.mIsCacheCommand) {
			super.setRenderMode(renderMode);
		} else {
			CacheCommand command = new CacheCommand(CacheCommandType.CCT_setRenderMode);
			command.mRenderMode = renderMode;
			this.mCacheCommands.add(command);
		}
	}
	
	@Override
	public int getRenderMode() {
		// While caching, the caller always gets RENDERMODE_WHEN_DIRTY, and replaying the recorded
		// command discards the real mode.
		int result = RENDERMODE_WHEN_DIRTY;
		if (!this.mIsCacheCommand) {
			result = super.getRenderMode();
		} else {
			CacheCommand command = new CacheCommand(CacheCommandType.CCT_getRenderMode);
			this.mCacheCommands.add(command);
			result = RENDERMODE_WHEN_DIRTY;
		}
		return result;
	}
	
	@Override
	public void requestRender() {
		if (!this.mIsCacheCommand) {
			super.requestRender();
		} else {
			CacheCommand command = new CacheCommand(CacheCommandType.CCT_requestRender);
			this.mCacheCommands.add(command);
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		if (!this.mIsCacheCommand) {
			super.surfaceCreated(holder);
		} else {
			CacheCommand command = new CacheCommand(CacheCommandType.CCT_surfaceCreated);
			command.mSurfaceHolder = holder;
			this.mCacheCommands.add(command);
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		if (!this.mIsCacheCommand) {
			super.surfaceDestroyed(holder);
		} else {
			CacheCommand command = new CacheCommand(CacheCommandType.CCT_surfaceDestroyed);
			command.mSurfaceHolder = holder;
			this.mCacheCommands.add(command);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		if (!this.mIsCacheCommand) {
			super.surfaceChanged(holder, format, w, h);
		} else {
			CacheCommand command = new CacheCommand(CacheCommandType.CCT_surfaceChanged);
			command.mSurfaceHolder = holder;
			command.mFormat = format;
			command.mWidth = w;
			command.mHeight = h;
			this.mCacheCommands.add(command);
		}
	}

	@Override
	public void onPause() {
		if (!this.mIsCacheCommand) {
			super.onPause();
		} else {
			CacheCommand command = new CacheCommand(CacheCommandType.CCT_onPause);
			this.mCacheCommands.add(command);
		}
	}

	@Override
	public void onResume() {
		if (!this.mIsCacheCommand) {
			super.onResume();
		} else {
			CacheCommand command = new CacheCommand(CacheCommandType.CCT_onResume);
			this.mCacheCommands.add(command);
		}
	}

	@Override
	public void queueEvent(Runnable r) {
		// A runnable held here reaches the GL thread only when the replay hands it to
		// super.queueEvent.
		if (!this.mIsCacheCommand) {
			super.queueEvent(r);
		} else {
			CacheCommand command = new CacheCommand(CacheCommandType.CCT_queueEvent);
			command.mRunnable = r;
			this.mCacheCommands.add(command);
		}
	}
	
	/**
	 * Goes through the overridden queueEvent, so sensor samples that arrive during caching are put
	 * off with the rest; the runnable captures the final parameters.
	 */
	public void queueAccelerometer(final float x, final float y, final float z, final long timestamp) {
		this.queueEvent(new Runnable() {
			@Override
			public void run() {
				nativeOnSensorChanged(x, y, z, timestamp);
			}
		});
	}
	
	@Override 
	protected void onDetachedFromWindow() {
		if (!this.mIsCacheCommand) {
			super.onDetachedFromWindow();
		} else {
			CacheCommand command = new CacheCommand(CacheCommandType.CCT_onDetachedFromWindow);
			this.mCacheCommands.add(command);
		}
	}
	
	public void postLoad() {
		// GLSurfaceView accepts the client version and config chooser only before setRenderer, so
		// these calls must stay ahead of it; version 2 asks for an OpenGL ES 2.0 context.
		this.setEGLContextClientVersion(2);
        // RGB565 color, 16-bit depth, 8-bit stencil
        this.setEGLConfigChooser(5, 6, 5, 0, 16, 8);
        this.mRenderer = new GLViewRenderer(this);
        this.setRenderer(this.mRenderer);
	}
	
	/**
	 * Only sets the flag, which stays set until the handler processes the message posted by
	 * endCacheCommands, so calls made in between are cached too.
	 */
	public void beginCacheCommands() {
		this.mIsCacheCommand = true;
	}
	
	public void endCacheCommands() {
		// Replay happens later on mHandler's looper thread, not inside this call.
		Message message = new Message();
		message.what = HandlerEvent.HE_PROCESS_CACHE_COMMANDS.ordinal();
		this.mHandler.sendMessage(message);
	}
	
	public void finishGameInit() {
		Message message = new Message();
		message.what = HandlerEvent.HE_PROCESS_FINISH_GAMEINIT.ordinal();
		this.mHandler.sendMessage(message);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {

		int action = event.getAction();
		
		// Strips the pointer-index bits, so the POINTER_1 branches below match whichever extra
		// pointer changed, not only the second; e.g. action 0x0105 masks to 5 with action index 1.
		int actionMasked = action & MotionEvent.ACTION_MASK;
		
		int pointerCount = event.getPointerCount();
		
		// Tells which pointer a POINTER_DOWN or POINTER_UP event concerns; only the two POINTER_1
		// branches use it.
		int narrowedActionIndex = event.getActionIndex();
		// Shifts the index bits of ACTION_POINTER_ID_MASK down; for ACTION_DOWN and ACTION_UP this is
		// always index 0.
		int extendedActionIndex = (action & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT;
		
		//	第一个点触摸进来。
		if (actionMasked == MotionEvent.ACTION_DOWN) {
			int pointerId = event.getPointerId(extendedActionIndex);
			int pointerX = (int)event.getX(extendedActionIndex);
			int pointerY = (int)event.getY(extendedActionIndex);
			
			// Action ids passed to native code are 0 for down, 1 for move and 3 for up; a cancel
			// releases every pointer.
			this.nativeOnTouch(0, pointerX, pointerY, pointerId, event.getEventTime());
		}
		
		//	第二个点触摸进来。
		if (actionMasked == MotionEvent.ACTION_POINTER_1_DOWN) {
			int pointerId = event.getPointerId(narrowedActionIndex);
			int pointerX = (int)event.getX(narrowedActionIndex);
			int pointerY = (int)event.getY(narrowedActionIndex);
			
			this.nativeOnTouch(0, pointerX, pointerY, pointerId, event.getEventTime());
		}
		
		//	第一个点抬起。
		if (actionMasked == MotionEvent.ACTION_UP) {
			int pointerId = event.getPointerId(extendedActionIndex);
			int pointerX = (int)event.getX(extendedActionIndex);
			int pointerY = (int)event.getY(extendedActionIndex);
			
			this.nativeOnTouch(3, pointerX, pointerY, pointerId, event.getEventTime());
		}
		
		//	第二个点抬起。
		if (actionMasked == MotionEvent.ACTION_POINTER_1_UP) {
			int pointerId = event.getPointerId(narrowedActionIndex);
			int pointerX = (int)event.getX(narrowedActionIndex);
			int pointerY = (int)event.getY(narrowedActionIndex);
			
			this.nativeOnTouch(3, pointerX, pointerY, pointerId, event.getEventTime());
		}
		
		//	触摸点移动，遍历所有点。
		if (actionMasked == MotionEvent.ACTION_MOVE) {
			// A move event carries every active pointer, so each one is reported as a move with
			// its own id.
			for (int i = 0; i < pointerCount; i++) {
				int pointerId = event.getPointerId(i);
				int pointerX = (int)event.getX(i);
				int pointerY = (int)event.getY(i);
				
				this.nativeOnTouch(1, pointerX, pointerY, pointerId, event.getEventTime());
			}
		}
		
		//	触摸取消，所有点抬起。
		if (actionMasked == MotionEvent.ACTION_CANCEL) {
			for (int i = 0; i < pointerCount; i++) {
				int pointerId = event.getPointerId(i);
				int pointerX = (int)event.getX(i);
				int pointerY = (int)event.getY(i);
				
				this.nativeOnTouch(3, pointerX, pointerY, pointerId, event.getEventTime());
			}
		}
		
		// Consuming every event keeps the rest of the gesture coming to this view.
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Native code gets 0 for press and 1 for release; the superclass still handles the key
		// afterwards, and its result is returned.
		this.nativeOnKey(0, keyCode);
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		this.nativeOnKey(1, keyCode);
		return super.onKeyUp(keyCode, event);
	}
	
	protected void onCreate() {
		this.mIsCacheCommand = false;
	}
	
	void handleProcessCacheCommands(Message message) {
		// Cleared before the loop so the replayed overrides reach the superclass; left set, each
		// execute would append a new command to the list being walked and the loop would never
		// end.
		this.mIsCacheCommand = false;
		
		for (int i = 0; i < this.mCacheCommands.size(); i++) {
			CacheCommand command = this.mCacheCommands.get(i);
			if (command != null) {
				command.execute();
			}
		}
		
		// Clearing after the loop drops every replayed command so none runs twice.
		this.mCacheCommands.clear();
	}
	
	void handleProcessFinishGameInit(Message message) {
		this.setVisibility(View.VISIBLE);
	}
	
	/**
	 * The view stays hidden until finishGameInit's message makes it visible; inside the one
	 * runnable, onPreinit runs before finishGameInit.
	 */
	void initGameOnGLThread(ActivityKernel activity) {
		this.setVisibility(View.INVISIBLE);
        activity.runOnGLThread(new Runnable() {
			@Override
			public void run() {
				mRenderer.onPreinit();
				
				finishGameInit();
			}
		});
	}
	
	private native void nativeOnTouch(int actionId, int touchX, int touchY, int touchId, long time);
	private native void nativeOnKey(int actionId, int keyCode);
	private native void nativeOnSensorChanged(float x, float y, float z, long timestamp);
	
	/**
	 * Holds the arguments of one deferred call; only the fields its type uses are set, and the
	 * rest keep their defaults.
	 */
	protected class CacheCommand {
		public CacheCommandType mCommandType;
		public int mRenderMode;
		public SurfaceHolder mSurfaceHolder;
		public Runnable mRunnable;
		public int mFormat;
		public int mWidth;
		public int mHeight;
		public CacheCommand(CacheCommandType type) {
			this.mCommandType = type;
		}
		
		/**
		 * Called only by handleProcessCacheCommands after the flag is cleared, so each case goes
		 * through the override to the superclass.
		 */
		void execute() {
			switch (this.mCommandType) {
				case CCT_setRenderMode:
					GLView.this.setRenderMode(this.mRenderMode);
					break;
				case CCT_getRenderMode:
					GLView.this.getRenderMode();
					break;
				case CCT_requestRender:
					GLView.this.requestRender();
					break;
				case CCT_surfaceCreated:
					GLView.this.surfaceCreated(this.mSurfaceHolder);
					break;
				case CCT_surfaceDestroyed:
					GLView.this.surfaceDestroyed(this.mSurfaceHolder);
					break;
				case CCT_surfaceChanged:
					GLView.this.surfaceChanged(this.mSurfaceHolder, this.mFormat, this.mWidth, this.mHeight);
					break;
				case CCT_onPause:
					GLView.this.onPause();
					break;
				case CCT_onResume:
					GLView.this.onResume();
					break;
				case CCT_queueEvent:
					GLView.this.queueEvent(this.mRunnable);
					break;
				case CCT_onDetachedFromWindow:
					GLView.this.onDetachedFromWindow();
					break;
			}
		}
	};
	
	/**
	 * Ordinals serve as Message.what codes; senders and GLViewHandler both use ordinal(), so the
	 * two sides agree whatever the order.
	 */
	enum HandlerEvent {
		HE_PROCESS_CACHE_COMMANDS,
		HE_PROCESS_FINISH_GAMEINIT,
	};
	
	/**
	 * Created with the view, so it binds to the looper of the thread that constructed the GLView;
	 * both handle methods run there.
	 */
	protected class GLViewHandler extends Handler {
		@Override
		public void handleMessage(Message message) {
			if (message.what == HandlerEvent.HE_PROCESS_CACHE_COMMANDS.ordinal()) {
				handleProcessCacheCommands(message);
			} else if (message.what == HandlerEvent.HE_PROCESS_FINISH_GAMEINIT.ordinal()) {
				handleProcessFinishGameInit(message);
			}
		}
	};
}
