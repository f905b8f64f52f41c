/*
 * Renderer for a GLView: onPreinit runs nativePreinit once while the view caches its calls, and
 * frames reach nativeRender only after that. Size changes go to nativeResize; surface creation
 * does nothing here.
 */
package com.norvera.kworld.androiddrv;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GLViewRenderer implements GLSurfaceView.Renderer {

	protected boolean	mIsFirstRender;
	protected GLView	mGLView; 
	
	GLViewRenderer(GLView glSurfaceView) {
        this.mGLView = glSurfaceView;
        this.mIsFirstRender = true;
    }

	public void onPreinit() {
		if (this.mIsFirstRender) {
    		this.mGLView.beginCacheCommands();
    		
			this.nativePreinit();
			this.mIsFirstRender	= false;
    		
    		if (this.mGLView != null) {
    			this.mGLView.endCacheCommands();
    		}
		}
	}
	
    public void onDrawFrame(GL10 gl) {
    	// Before onPreinit has run, frames draw nothing.
    	if (!this.mIsFirstRender) {
    		nativeRender();
    	}
    }

    public void onSurfaceChanged(GL10 gl, int w, int h) {
    	nativeResize(w, h);
    }

	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
	}
	
	private native void nativePreinit();
    private native void nativeResize(int w, int h);
    private native void nativeRender();
}
