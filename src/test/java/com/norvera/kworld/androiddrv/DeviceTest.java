/*
 * Checks the activity's device-facing calls against Robolectric shadows of the system services:
 * analytics recording, clipboard, URL opening, vibration, the brightness overlay, keep-screen-on,
 * the accelerometer listener's lifecycle, network mode and the device getters. Each test first
 * sets the shadowed service state, then calls the activity. It then asserts on the returned value,
 * on the shadow, or on the entries the engine shadows record in ENGINE.
 */
package com.norvera.kworld.androiddrv;

import static com.norvera.kworld.androiddrv.EngineShadows.ENGINE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.view.View;

import com.elsavex.indonesiamyth.GameStart;
import com.elsavex.indonesiamyth.R;
import com.tendcloud.tenddata.TalkingDataGA;

import java.net.InetAddress;

import org.junit.Test;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSensor;

public class DeviceTest extends EngineTestBase {
    @Test
    public void analyticsStartOnceKeepTheAccountAndClearEventParams() {
        TalkingData talkingData = mActivity.getTalkingData();
        // RECORDED is cleared first because it is shared; before initGA nothing is recorded, so
        // the early event and its parameter are dropped.
        TalkingDataGA.RECORDED.clear();
        talkingData.pushUserEventParam("dropped", "before init");
        talkingData.sendUserEvent("Early");
        assertTrue(TalkingDataGA.RECORDED.isEmpty());

        // The account given before init is held and applied after init's own ClickIcon event; a
        // guest type shows up as ANONYMOUS, and a later null account records nothing, so server S2
        // never appears.
        talkingData.accountLogin("hero-1", "guest", "S1");
        talkingData.initGA();
        talkingData.accountLogin(null, "guest", "S2");
        talkingData.pushUserEventParam("stage", "3");
        // Parameters apply to the next event only: StageClear carries stage=3 and Again carries
        // none.
        talkingData.sendUserEvent("StageClear");
        talkingData.sendUserEvent("Again");
        assertEquals(java.util.List.of("init YOUR_TALKINGDATA_APP_ID ", "onEvent ClickIcon {=}",
                "setAccount hero-1", "hero-1 setAccountType ANONYMOUS", "hero-1 setGameServer S1",
                "onEvent StageClear {stage=3}", "onEvent Again {}"), TalkingDataGA.RECORDED);
    }

    @Test
    public void clipboardUrlVibrationBrightnessAndKeepScreenOn() {
        // Copy and paste run together on the engine thread, and finish waits for that block before
        // the check.
        EngineCall copyAndPaste = engineThread(() -> {
            mActivity.clipboardCopy("invite-code-77");
            ENGINE.add("pasted " + mActivity.clipboardPaste());
        });
        copyAndPaste.finish();
        assertTrue(ENGINE.contains("pasted invite-code-77"));

        mActivity.openUrl("https://example.com/forum");
        waitUntil(() -> shadowOf(mActivity).peekNextStartedActivity() != null);
        Intent view = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.com/forum", view.getDataString());

        // The argument is scaled by 1000 into milliseconds: 0.5 vibrates for 500 ms.
        mActivity.vibrate(0.5f);
        assertEquals(500, shadowOf((Vibrator) mActivity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());

        // The overlay's alpha is 1 minus brightness: 0.3 gives 0.7, and full brightness 1.0 hides
        // the overlay.
        View overlay = mActivity.findViewById(R.id.brightnessview);
        mActivity.setBrightness(0.3f);
        waitUntil(() -> overlay.getVisibility() == View.VISIBLE);
        assertEquals(0.7f, overlay.getAlpha(), 0.001f);
        mActivity.setBrightness(1.0f);
        waitUntil(() -> overlay.getVisibility() == View.INVISIBLE);

        // The flag is set on the GL view asynchronously, so the check polls for it.
        mActivity.setKeepScreenOn(true);
        waitUntil(() -> mActivity.getGLView().getKeepScreenOn());
    }

    @Test
    public void accelerometerSamplesReachTheEngineWhileTheGameWantsThem() {
        SensorManager sensorManager = (SensorManager) mActivity.getSystemService(Context.SENSOR_SERVICE);
        // One accelerometer is added to the shadowed sensor manager before the activity enables
        // it.
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensorManager).addSensor(accelerometer);
        AccelerometerListener listener = mActivity.mAccelerometer;

        mActivity.enableAccelerometer();
        assertTrue(shadowOf(sensorManager).hasListener(listener));
        // The sample reaches the GL view, and ShadowGLView records it as sensor 1.5 -9.8 0.25
        // using Java's float string forms.
        shadowOf(sensorManager).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(accelerometer, new float[]{1.5f, -9.8f, 0.25f}).build());
        engineWaitsFor("sensor 1.5 -9.8 0.25");

        // While enabled, pausing unregisters the listener and resuming registers it again.
        GameStart.controller.pause();
        assertFalse(shadowOf(sensorManager).hasListener(listener));
        GameStart.controller.resume();
        assertTrue(shadowOf(sensorManager).hasListener(listener));

        // Once disabled, a pause and resume cycle leaves the listener unregistered.
        mActivity.disableAccelerometer();
        assertFalse(shadowOf(sensorManager).hasListener(listener));
        GameStart.controller.pause();
        GameStart.controller.resume();
        assertFalse(shadowOf(sensorManager).hasListener(listener));
    }

    /**
     * Sets a connected active network of the given type and subtype.
     */
    private void network(int type, int subtype) {
        ConnectivityManager connectivity = (ConnectivityManager) mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, subtype, true, NetworkInfo.State.CONNECTED));
    }

    @Test
    public void networkModeIsWifi2gOr3g() {
        network(ConnectivityManager.TYPE_WIFI, 0);
        assertEquals("WIFI", mActivity.getDeviceNetworkMode());
        // EDGE maps to 2G, while both HSPA and LTE map to 3G.
        network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_EDGE);
        assertEquals("2G", mActivity.getDeviceNetworkMode());
        network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_HSPA);
        assertEquals("3G", mActivity.getDeviceNetworkMode());
        network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE);
        assertEquals("3G", mActivity.getDeviceNetworkMode());
    }

    @Test
    public void deviceGettersGiveTheirDocumentedValues() throws Exception {
        // The model's hyphen is dropped from the name.
        ShadowBuild.setModel("SM-G960F");
        assertEquals("SMG960F", mActivity.getDeviceName());

        WifiManager wifi = (WifiManager) mActivity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        android.net.wifi.WifiInfo info = wifi.getConnectionInfo();
        // The MAC comes back upper-cased and without colons.
        shadowOf(info).setMacAddress("aa:bb:cc:dd:ee:0f");
        shadowOf(info).setInetAddress(InetAddress.getByName("192.168.1.5"));
        shadowOf(wifi).setConnectionInfo(info);
        assertEquals("AABBCCDDEE0F", mActivity.getMac());
        assertEquals("192.168.1.5", mActivity.getLocalIpAddress());
        shadowOf(info).setMacAddress("00:00:00:00:00:00");
        shadowOf(wifi).setConnectionInfo(info);
        assertEquals("", mActivity.getMac());

        ActivityManager activityManager = (ActivityManager) mActivity.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // 2 GiB of available memory is reported as 2097152, the byte count divided by 1024.
        memory.availMem = 2L * 1024 * 1024 * 1024;
        shadowOf(activityManager).setMemoryInfo(memory);
        assertEquals(2097152, mActivity.getMemorySize());
        ConfigurationInfo configuration = new ConfigurationInfo();
        // reqGlEsVersion 0x30000 is returned as its decimal string, 196608.
        configuration.reqGlEsVersion = 0x30000;
        shadowOf(activityManager).setDeviceConfigurationInfo(configuration);
        assertEquals("196608", mActivity.getRenderVersion());

        assertEquals(160, mActivity.getScreenDPI());
        assertEquals(320, mActivity.getScreenWidth());
        assertEquals(470, mActivity.getScreenHeight());
        assertEquals("ANDROID 15", mActivity.getDeviceOS());
    }
}
