package com.norvera.kworld.androiddrv;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Hands each accelerometer sample to the GL view, which queues it for the engine.
 */
public class AccelerometerListener implements SensorEventListener {
	protected ActivityKernel mActivity;
	protected SensorManager mSensorManager;
	/**
	 * Starts as a SENSOR_DELAY constant; setInterval puts a period in microseconds here, and
	 * registerListener takes either.
	 */
	protected int mSamplingPeriodUs = SensorManager.SENSOR_DELAY_GAME;
	protected boolean mIsEnabled;

	public AccelerometerListener(ActivityKernel activity) {
		mActivity = activity;
		mSensorManager = (SensorManager)activity.getSystemService(Context.SENSOR_SERVICE);
	}

	/**
	 * Does nothing on a device without an accelerometer.
	 */
	public void enable() {
		Sensor accelerometer = (mSensorManager == null) ? null : mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		if (accelerometer != null) {
			mSensorManager.registerListener(this, accelerometer, mSamplingPeriodUs);
			mIsEnabled = true;
		}
	}

	public void disable() {
		if (mSensorManager != null) {
			// Removes this listener from every sensor it was registered for.
			mSensorManager.unregisterListener(this);
		}
		mIsEnabled = false;
	}

	/**
	 * The interval is in seconds; an enabled listener is registered again with the new rate.
	 */
	public void setInterval(float interval) {
		// Truncated to whole microseconds: 0.02 s gives 20000.
		mSamplingPeriodUs = (int)(interval * 1000000);
		if (mIsEnabled) {
			// The rate is fixed when registering, so a new rate needs a new registration.
			disable();
			enable();
		}
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		GLView glView = mActivity.getGLView();
		// Samples that arrive before the GL view exists are dropped.
		if (glView != null) {
			glView.queueAccelerometer(event.values[0], event.values[1], event.values[2], event.timestamp);
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
