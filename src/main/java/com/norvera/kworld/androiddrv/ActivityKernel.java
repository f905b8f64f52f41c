/*
 * Hosts a native game engine inside one Android activity: it loads a native library, gathers
 * device, path and argument data, and hands them to native code before building the view and the
 * game subsystems. Startup runs from onCreate into requestDynamicPermission and then
 * afterPermissionRequest, either at once or later from onRequestPermissionsResult. Until
 * afterPermissionRequest finishes, lifecycle callbacks call their super method and are queued as
 * CacheActivityCommand objects, then replayed in arrival order once the members exist. Clipboard
 * and URL requests are posted as messages to mHandler so that work runs on the thread that built
 * the activity. Engine callbacks are queued to the GL thread through runOnGLThread.
 */
package com.norvera.kworld.androiddrv;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.provider.Settings.Secure;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Window;
import android.view.WindowManager;

import com.norvera.kworld.gamechannel.GameChannel;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.regex.Pattern;

import org.yytx.KWUI.KWUIHelper;

/**
 * Subclasses can swap the created subsystems by overriding the create* factory methods and
 * loadView, while the startup order itself stays fixed here.
 */
public class ActivityKernel extends Activity {

    /**
     * Null until afterPermissionRequest runs loadView; runOnGLThread, getGLView and
     * setKeepScreenOn check for that, other users assume startup is done.
     */
    protected  MainWindow       mMainWindow;
    /**
     * Supplies the layout, window view and app-argument resource ids that loadView and initAppArgs
     * read.
     */
    protected  ResourceIDs      mResourceIDs;
    protected  GameChannel      mGameChannel;
    protected  TalkingData      mTalkingData;
    protected  YunWaYaYa        mYunWaYaYa;
    protected  HttpRequest      mHttpRequest;
    protected  LaunchWork       mLaunchWork;
    /**
     * Absolute directory picked by initAppDataPath; native code receives it with a trailing slash
     * appended.
     */
    protected  String           mAppDataPath;
    protected  Font             mDefaultFont;
    protected  AudioDevice      mAudioDevice;
    protected  AppNotification  mAppNotification;

    protected  AccelerometerListener mAccelerometer;
    /**
     * Records whether the game asked for accelerometer input, so onResume turns the sensor back on
     * only in that case after onPause turned it off.
     */
    protected  boolean               mAccelerometerEnabled;

    protected Vibrator mVibrateService;
    /**
     * Request code that ties onRequestPermissionsResult back to the request made in
     * requestDynamicPermission; results with other codes are ignored there.
     */
    private static final int PERMISSION_REQUEST_ID = 100;

    /**
     * True while no system permission dialog is outstanding; requestDynamicPermission does nothing
     * while it is false, so a second request cannot start before the first result arrives.
     */
    protected boolean mPermissionRequestFinish = true;

    static {
        // Runs once when the class is initialized, so the library is loaded before onCreate can
        // run.
        System.loadLibrary("YvImSdk");
    }

    /**
     * Entry points into native code. nativeOnLowMemory, nativeOnResume and nativeOnPause are
     * posted to the GL thread; the init calls, nativePostCreate and nativeOnDestroy run on the
     * calling thread.
     */
    protected native void nativeSetBundleID(String bundle);
    protected native void nativeInitAssetManager(AssetManager assetManager);
    protected native void nativeInitAppDataPath(String appDataPath);
    protected native void nativeInitAppArgs(String args);
    protected native void nativeInitDeviceInfo(String deviceName, String mac, String ip, String networkMode, String networkOperator, String imei, String deviceOS, String androidID, int screenWidth, int screenHeight, float pixelDensity, int memorySize, String cpuInfo, String renderName, String renderVersion);
    protected native void nativePostCreate();
    protected native void nativeOnLowMemory();
    public  native void nativeRequestExit();
    protected native void nativeOnDestroy();
    protected native void nativeOnResume();
    protected native void nativeOnPause();

    /**
     * Kept because afterPermissionRequest may run after onCreate has returned, from
     * onRequestPermissionsResult, and still needs the bundle for the channel's onCreate and
     * initGarviTiaSDK.
     */
    Bundle mSavedInstanceState = null;

    /**
     * Each constant's ordinal is used as Message.what both when posting and in handleMessage, so
     * the codes only have to agree within this class.
     */
    protected enum HandlerEvent {
        HE_CLIPBOARD_COPY,
        HE_CLIPBOARD_PASTE,
        HE_OPEN_URL,
    };

    /**
     * Built in the constructor without a Looper argument, so it is bound to the constructing
     * thread's looper and runs the clipboard and URL handlers there.
     */
    protected Handler mHandler;
    /**
     * Written on the handler's thread and polled by clipboardPaste on the caller's thread;
     * volatile makes the write visible to the polling loop. Null means the paste has not been
     * answered yet.
     */
    protected volatile String  mPasteString;
    /**
     * One constant per lifecycle call that can be deferred while startup waits for permissions.
     */
    protected enum CacheActivityCommandType {
        CACT_onStart, CACT_onRestart, CACT_onStop, CACT_onResume, CACT_onPause, CACT_onDestroy,CACT_onFinish,
    };
    /**
     * A deferred lifecycle call. execute() calls the matching override again; during replay
     * mIsCacheCommand is false and mIsExecutingCacheCommand is true, so the override takes its
     * working branch and skips the super call it already made when the command was queued.
     */
    protected class CacheActivityCommand {
        public CacheActivityCommand(CacheActivityCommandType commandType) {
            mCommandType = commandType;
        }
        void execute() {
            switch (mCommandType) {
                case CACT_onStart:
                    onStart();
                    break;
                case CACT_onRestart:
                    onRestart();
                    break;
                case CACT_onStop:
                    onStop();
                    break;
                case CACT_onResume:
                    onResume();
                    break;
                case CACT_onPause:
                    onPause();
                    break;
                case CACT_onDestroy:
                    onDestroy();
                    break;
                case CACT_onFinish:
                    finish();
                    break;
            }
        }

        public CacheActivityCommandType mCommandType;
    };

    /**
     * Deferred calls in arrival order; filled while mIsCacheCommand is true and emptied by
     * handleProcessCacheCommands.
     */
    protected ArrayList<CacheActivityCommand> mCacheCommands;
    /**
     * Set by requestDynamicPermission and cleared at the start of handleProcessCacheCommands;
     * while true, lifecycle overrides only call super and queue a command.
     */
    protected boolean                         mIsCacheCommand ;
    /**
     * True only during replay; tells each override that its super method already ran when the call
     * was queued.
     */
    protected boolean                         mIsExecutingCacheCommand ;

    public ActivityKernel() {
        mHandler = new Handler() {

            // Dispatches on msg.what; a code that matches no HandlerEvent is ignored.
            public void handleMessage(Message msg) {
                if (msg.what == HandlerEvent.HE_CLIPBOARD_COPY.ordinal()) {
                    handleClipboardCopy(msg);
                } else if (msg.what == HandlerEvent.HE_CLIPBOARD_PASTE.ordinal()) {
                    handleClipboardPaste(msg);
                } else if (msg.what == HandlerEvent.HE_OPEN_URL.ordinal()) {
                    handleOpenUrl(msg);
                }
            }
        };

        mCacheCommands = new ArrayList<>();
        mIsCacheCommand = false;
        mIsExecutingCacheCommand = false;
    }

    @Override
    public void onLowMemory() {

        // Logs the memory state, then forwards the event to native code on the GL thread; before
        // loadView has run, runOnGLThread drops the native call.
        logMemoryInfo();

        runOnGLThread(new Runnable() {
            @Override
            public void run() {
                nativeOnLowMemory();
            }
        });
        super.onLowMemory();
    }

    public ResourceIDs  getResourceIDs()  { return mResourceIDs;  }
    public MainWindow   getMainWindow()   { return mMainWindow;   }
    public GameChannel  getGameChannel()  { return mGameChannel;  }
    public TalkingData  getTalkingData()  { return mTalkingData;  }
    public YunWaYaYa    getYunWaYaYa()    { return mYunWaYaYa;    }
    public HttpRequest  getHttpRequest()  { return mHttpRequest;  }
    public LaunchWork   getLaunchWork()   { return mLaunchWork;   }
    public String       getAppDataPath()  { return mAppDataPath;  }
    public Font         getDefaultFont()  { return mDefaultFont;  }
    public Bundle       getSavedInstanceState(){ return mSavedInstanceState;  }

    /**
     * Queues the runnable on the GL view's render thread. If the window or the GL view does not
     * exist yet, the runnable is dropped, not deferred.
     */
    public void runOnGLThread(Runnable runnable) {
        if (mMainWindow != null) {
            final GLView glView = mMainWindow.getGLView();
            if (glView != null) {
                glView.queueEvent(runnable);
            }
        }
    }

    public GLView getGLView() {
        return (mMainWindow != null)? mMainWindow.getGLView() : null;
    }

    /**
     * finish() goes through the finish override, which calls nativeOnDestroy unless calls are
     * being queued; the process is then killed, so no later lifecycle callback runs.
     */
    public void exit() {
        finish();
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * Returns the telephony device id, falling back to ANDROID_ID when that id is null or empty,
     * and "" if both are missing. On M and later without READ_PHONE_STATE, neither source is read
     * and "" is returned.
     */
    public String getDeviceID() {
        String imei = "";
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || hasPermissions(Manifest.permission.READ_PHONE_STATE)) {
            imei = null;
            TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context
                    .TELEPHONY_SERVICE);
            if (null != telephonyManager) {
                imei = telephonyManager.getDeviceId();
            }
            if (null == imei || imei.length() == 0) {
                imei = Secure.getString(getContentResolver(), Secure.ANDROID_ID);
            }

            if (imei == null) {
                imei = "";
            }
        }
        return imei ;
    }

    /**
     * Reads ANDROID_ID from secure settings under the same READ_PHONE_STATE check as getDeviceID;
     * without that permission on M and later, or when the setting is null, it returns "".
     */
    public String getAndriodID() {
        String androidID = "";
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || hasPermissions(Manifest.permission.READ_PHONE_STATE)) {
            androidID = Secure.getString(getContentResolver(), Secure.ANDROID_ID);
            if (androidID == null) {
                androidID = "";
            }
        }
        return androidID;
    }

    /**
     * Strips every character outside ASCII letters and digits from the model name; for example
     * "AB-12 x" becomes "AB12x".
     */
    public String getDeviceName() {
        String ret = Build.MODEL;
        ret = ret.replaceAll("[^a-zA-Z0-9]", "");
        return (ret == null) ? "" : ret;
    }

    /**
     * Returns the Wi-Fi MAC with colons and hyphens removed and letters upper-cased, or "" when no
     * usable value is found.
     */
    public String getMac() {
        String mac = "";
        Context context = this.getApplicationContext();
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if (null != wifiManager) {
            int i = 10;
            String tmp = null;
            // Retries only while the result is null; an empty string ends the loop but leaves mac
            // as "". With 10 tries and a 100 ms sleep after each null, the call can block for
            // about one second.
            while (tmp == null && i > 0) {
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                if (wifiInfo != null) {
                    tmp = wifiInfo.getMacAddress();
                    if (tmp != null && !tmp.isEmpty()) {
                        mac = tmp;
                    }
                }

                if (tmp == null) {
                    try {
                        Thread.sleep(100);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    i--;
                }
            }
            mac = mac.replaceAll("[:-]", "").trim().toUpperCase(java.util.Locale.US);
            // An all-zero or all-F value is treated as no address and becomes "".
            mac = (mac != null  && !mac.equals("000000000000") && !mac.equals("FFFFFFFFFFFF"))?mac:"";
        }
        return mac;
    }

    public String getLocalIpAddress() {
        String str = "127.0.0.1";
        Context context = this.getApplicationContext();
        WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if(null != wm)
        {
            WifiInfo wifiinfo = wm.getConnectionInfo();
            if (null != wifiinfo) {
                int ipAddress = wifiinfo.getIpAddress();
                String ip = String.format(java.util.Locale.US, "%d.%d.%d.%d", (ipAddress & 0xff), (ipAddress >> 8 & 0xff),
                        (ipAddress >> 16 & 0xff), (ipAddress >> 24 & 0xff));
                str = ip ;
            }
        }
        return str;
    }

    /**
     * Maps the active network to "WIFI", "2G" or "3G"; no manager, no active network, or a type
     * that is neither Wi-Fi nor mobile gives "". Among mobile subtypes, GPRS, CDMA and EDGE count
     * as 2G.
     */
    public String getDeviceNetworkMode() {
        String ret = "";
        ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return ret;
        }
        NetworkInfo activeNetwork = manager.getActiveNetworkInfo();
        if (activeNetwork == null) {
            return ret;
        }
        if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
            return "WIFI";
        } else if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
            if (activeNetwork.getSubtype() == TelephonyManager.NETWORK_TYPE_GPRS
                    || activeNetwork.getSubtype() == TelephonyManager.NETWORK_TYPE_CDMA
                    || activeNetwork.getSubtype() == TelephonyManager.NETWORK_TYPE_EDGE) {
                return "2G";
            } else if (activeNetwork.getSubtype() == TelephonyManager.NETWORK_TYPE_UMTS
                    || activeNetwork.getSubtype() == TelephonyManager.NETWORK_TYPE_EVDO_0
                    || activeNetwork.getSubtype() == TelephonyManager.NETWORK_TYPE_EVDO_A
                    || activeNetwork.getSubtype() == TelephonyManager.NETWORK_TYPE_HSDPA
                    || activeNetwork.getSubtype() == TelephonyManager.NETWORK_TYPE_HSPA
                    || activeNetwork.getSubtype() == TelephonyManager.NETWORK_TYPE_HSUPA) {
                return "3G";
            }
            // any other mobile network type is reported as 3G as well
            return "3G";
        }
        return ret;
    }
    /**
     * Returns the network operator name from telephony, or "" when the service or the name is
     * missing.
     */
    public String getDeviceNetworkOper() {
        String ret = "";
        TelephonyManager m = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (m == null) {
            return ret ;
        }
        String operator = m.getNetworkOperatorName();
        if (null != operator) {
            ret = operator ;
        }
        return ret ;
    }

    /**
     * Unlike getDeviceID it has no ANDROID_ID fallback: it returns the telephony id or "".
     */
    public String getDeviceIMEI() {
        String imei = null;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || hasPermissions(Manifest.permission.READ_PHONE_STATE)) {
            TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context
                    .TELEPHONY_SERVICE);
            imei = (telephonyManager == null)? null : telephonyManager.getDeviceId();
        }

        return (imei == null)?"":imei;
    }

    public String getDeviceOS() {
        return "ANDROID " + Build.VERSION.RELEASE;
    }

    /**
     * Shows the exit dialog, whose "Exit Game" button calls exit(). Type 0 passes an empty second
     * label and a null listener; any other type passes "Back To Game" with an empty listener.
     * mMainWindow is used without a null check, so loadView must have run first.
     */
    public void requestExit(int type, String message) {
        mMainWindow.setAlertDialogVisible(true, "Tips", message,
                "Exit Game", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        exit();
                    }
                },
                (type == 0)?"":"Back To Game", (type == 0)?null:new DialogInterface
                        .OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                },
                true);
    }

    /**
     * Differs from requestExit with a nonzero type in three ways: the second button's listener is
     * null, the last flag is false, and nothing happens when the window does not exist yet.
     */
    public void reqeustExitNoChoice(String message) {
        if (mMainWindow != null) {
            mMainWindow.setAlertDialogVisible(true, "Tips", message,
                    "Exit Game", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            exit();
                        }
                    },
                    "Back To Game", null,
                    false);
        }
    }

    public void forceExit() {
        exit();
    }

    /**
     * Shifting right by 20 turns bytes into whole MiB, rounding down; for example 1610612736 bytes
     * logs as 1536M.
     */
    public void logMemoryInfo() {
        ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        if (activityManager != null) {
            ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
            activityManager.getMemoryInfo(memInfo);
            Log.i("MemInfo", "AvailMem = " + (memInfo.availMem >> 20) + "M");
            Log.i("MemInfo", "Threshold = " + (memInfo.threshold >> 20) + "M");
            Log.i("MemInfo", "IsLowMemory " + memInfo.lowMemory);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Keeps the screen on and fullscreen, passes the package name to native code, then starts
        // the permission flow; the rest of setup happens in afterPermissionRequest, either before
        // onCreate returns or later from onRequestPermissionsResult.
        super.onCreate(savedInstanceState);
        logMemoryInfo();
        Window w = getWindow();
        if (w != null) {
            w.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            w.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        setBundleID();
        Log.i("KWorld", "onCreate");

        mSavedInstanceState = savedInstanceState;
        requestDynamicPermission();
    }

    /**
     * Runs its body only once, guarded by mResourceIDs being null. The order matters. The data
     * path and device info reach native code first. loadView() must come before initGarviTiaSDK and
     * before the GL view is used. The queued lifecycle calls are replayed last, so they find every
     * member non-null.
     */
    protected void afterPermissionRequest() {
        Log.i("KWorld", "afterPermissionRequest");
        if (mResourceIDs == null) {
            initAppDataPath();
            initDeviceInfos();

            // Created through the overridable factory methods, so a subclass's versions are the
            // ones the rest of startup sees.
            mResourceIDs  = createResourceIDs();
            mDefaultFont  = new Font(this, "client/resource/font/FangZhengCuYuan.ttf");
            mAudioDevice = new AudioDevice(this);
            mTalkingData = createTalkingData();
            mYunWaYaYa   =  createYunWaYaYa();
            mGameChannel = createGameChannel();
            // The same saved bundle is passed here and later to initGarviTiaSDK, once the view
            // exists.
            mGameChannel.onCreate(mSavedInstanceState);
            mHttpRequest = new HttpRequest(this);
            mAppNotification = new AppNotification(this);
            mLaunchWork  = new  LaunchWork(this);
            // Starts off; the game turns the sensor on through enableAccelerometer.
            mAccelerometerEnabled = false;
            mAccelerometer = new AccelerometerListener(this);
            mVibrateService = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);

            // Must follow createResourceIDs, since the argument string is read from a resource id
            // it provides.
            initAppArgs();

            loadView();

            mGameChannel.initGarviTiaSDK(mSavedInstanceState);

            nativePostCreate();

            KWUIHelper.init(this);

            // Uses the GL view without a null check, so loadView must have found the main window.
            mMainWindow.getGLView().initGameOnGLThread(this);

            handleProcessCacheCommands();
        }
    }
    /**
     * While queueing, super runs now and the work is deferred. Otherwise it tears down the channel
     * and the native side, then ends the whole process with System.exit; during replay that also
     * ends the replay loop, so queued commands after it never run.
     */
    @Override
    protected void onDestroy() {
        if (mIsCacheCommand) {
            super.onDestroy();
            CacheActivityCommand cacheCmd = new CacheActivityCommand(CacheActivityCommandType
                    .CACT_onDestroy);
            mCacheCommands.add(cacheCmd);
        } else {
            if (mGameChannel != null) {
                mGameChannel.onDestroy();
            }

            Log.i("KWorld", "MainActivity onDestroy");
            nativeOnDestroy();

            // when replaying a cached command, super was already called at caching time
            if (!mIsExecutingCacheCommand) {
                super.onDestroy();
            }

            System.exit(0);
        }
    }

    /**
     * Also reached from exit(). While queueing, super.finish runs now and the native teardown
     * waits for replay; otherwise nativeOnDestroy runs without ending the process.
     */
    @Override
    public void finish() {
        if (mIsCacheCommand) {
            super.finish();
            CacheActivityCommand cacheCmd = new CacheActivityCommand(CacheActivityCommandType
                    .CACT_onFinish);
            mCacheCommands.add(cacheCmd);
        } else {
            Log.i("KWorld", "MainActivity finish");
            nativeOnDestroy();

            // when replaying a cached command, super was already called at caching time
            if (!mIsExecutingCacheCommand) {
                super.finish();
            }
        }
    }

    /**
     * The working branch uses mGameChannel and mAppNotification without null checks; they exist by
     * then because earlier calls stay queued until afterPermissionRequest has created them.
     */
    @Override
    protected void onStart() {
        if (mIsCacheCommand) {
            super.onStart();
            CacheActivityCommand cacheCmd = new CacheActivityCommand(CacheActivityCommandType
                    .CACT_onStart);
            mCacheCommands.add(cacheCmd);
        } else {
            if (!mIsExecutingCacheCommand) {
                super.onStart();
            }
            mGameChannel.onStart();
            mAppNotification.onStart();
        }
    }

    /**
     * Only the game channel is told about a restart.
     */
    @Override
    protected void onRestart() {
        if (mIsCacheCommand) {
            super.onRestart();
            CacheActivityCommand cacheCmd = new CacheActivityCommand(CacheActivityCommandType
                    .CACT_onRestart);
            mCacheCommands.add(cacheCmd);
        } else {
            if (!mIsExecutingCacheCommand) {
                super.onRestart();
            }
            mGameChannel.onRestart();
        }
    }

    /**
     * Only the game channel is told about a stop.
     */
    @Override
    protected void onStop() {
        if (mIsCacheCommand) {
            super.onStop();
            CacheActivityCommand cacheCmd = new CacheActivityCommand(CacheActivityCommandType
                    .CACT_onStop);
            mCacheCommands.add(cacheCmd);
        } else {
            if (!mIsExecutingCacheCommand) {
                super.onStop();
            }
            mGameChannel.onStop();
        }
    }

    /**
     * Resumes the subsystems in a fixed order, turns the accelerometer back on only if the game
     * had enabled it, and queues nativeOnResume for the GL thread, which drops it if the GL view
     * is missing.
     */
    @Override
    protected void onResume() {
        if (mIsCacheCommand) {
            super.onResume();
            CacheActivityCommand cacheCmd = new CacheActivityCommand(CacheActivityCommandType
                    .CACT_onResume);
            mCacheCommands.add(cacheCmd);
        } else {
            if (!mIsExecutingCacheCommand) {
                super.onResume();
            }
            mGameChannel.onResume();
            mTalkingData.onResume();
            mAudioDevice.onResume();
            mAppNotification.onResume();
            KWUIHelper.onResume();
            if (mAccelerometerEnabled) {
                mAccelerometer.enable();
            }
            runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    nativeOnResume();
                }
            });
        }
    }

    /**
     * Pauses the same subsystems in the same order as onResume; the accelerometer flag stays set
     * so the next onResume can restore the sensor.
     */
    @Override
    protected void onPause() {
        if (mIsCacheCommand) {
            super.onPause();
            CacheActivityCommand cacheCmd = new CacheActivityCommand(CacheActivityCommandType
                    .CACT_onPause);
            mCacheCommands.add(cacheCmd);
        } else {
            if (!mIsExecutingCacheCommand) {
                super.onPause();
            }
            mGameChannel.onPause();
            mTalkingData.onPause();
            mAudioDevice.onPause();
            mAppNotification.onPause();
            KWUIHelper.onPause();
            if (mAccelerometerEnabled) {
                mAccelerometer.disable();
            }
            runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    nativeOnPause();
                }
            });
        }
    }

    /**
     * Forwarded after super; while startup is unfinished the channel is null and the result is not
     * passed on.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (mGameChannel != null) {
            mGameChannel.onActivityResult(requestCode,resultCode,data);
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (mGameChannel != null) {
            mGameChannel.onNewIntent(intent);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (mGameChannel != null) {
            mGameChannel.onWindowFocusChanged(hasFocus);
        }
    }

    /**
     * super is not called, so the back key does not finish the activity here; only the game
     * channel acts on it.
     */
    @Override
    public void onBackPressed() {
        if (mGameChannel != null) {
            mGameChannel.onBackPressed();
        }
    }

    /**
     * The channel sees the new configuration before super runs.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if (mGameChannel != null) {
            mGameChannel.onConfigurationChanged(newConfig);
        }
        super.onConfigurationChanged(newConfig);
    }

    /**
     * The copy itself runs later on mHandler's thread, so the clipboard may not be updated yet
     * when this returns.
     */
    public void clipboardCopy(String copytext) {
        Message msg = new Message();
        msg.what = HandlerEvent.HE_CLIPBOARD_COPY.ordinal();
        msg.obj = copytext;
        mHandler.sendMessage(msg);
    }

    /**
     * Posts a paste request and polls every 100 ms. The loop exits when the handler answers or
     * once waitTime passes 3000, that is after 30 sleeps or about 3 s, and an unanswered call
     * returns "". Called on mHandler's own thread, the message cannot run until this returns, so
     * it waits the full time and returns "".
     */
    public String clipboardPaste() {
        // Reset to null, which the loop below reads as not yet answered.
        mPasteString = null;
        Message msg = new Message();
        msg.what = HandlerEvent.HE_CLIPBOARD_PASTE.ordinal();
        mHandler.sendMessage(msg);

        int waitTime = 0, waitMaxTime = 3000, sleepDelta = 100;
        while (null == mPasteString) {
            waitTime += sleepDelta;
            if (waitTime > waitMaxTime)
                break;
            try {
                Thread.sleep(sleepDelta);
            } catch (Exception ex) {
            }
        }

        return mPasteString == null? "" : mPasteString;
    }

    /**
     * Posted to mHandler so startActivity runs on that thread; a failure there is only printed.
     */
    public void openUrl(String urlString) {
        Message msg = new Message();
        msg.what = HandlerEvent.HE_OPEN_URL.ordinal();
        msg.obj = urlString;
        mHandler.sendMessage(msg);
    }

    /**
     * Does nothing before the main window exists.
     */
    public void setBrightness(float relative) {
        MainWindow mainWindow = getMainWindow();
        if (mainWindow != null) {
            mainWindow.setBrightness(relative);
        }
    }

    /**
     * Scales the baseline density of 160 by the display's density factor; a factor of 2.0 gives
     * 320. Returns -1 when no display is available.
     */
    public int getScreenDPI() {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = getWindowManager();
        if (null != wm) {
            Display d = wm.getDefaultDisplay();
            if (null != d) {
                d.getMetrics(metrics);
                return (int) (DisplayMetrics.DENSITY_DEFAULT * metrics.density);
            }
        }
        return -1;
    }

    /**
     * Falls back to 1140 wide, and getScreenHeight to 760 high, when no display can be read.
     */
    public int getScreenWidth() {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = getWindowManager();
        if (null != wm) {
            Display d = wm.getDefaultDisplay();
            if (null != d) {
                d.getMetrics(metrics);
                return metrics.widthPixels;
            }
        }

        return 1140;
    }

    public int getScreenHeight() {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = getWindowManager();
        if (null != wm) {
            Display d = wm.getDefaultDisplay();
            if (null != d) {
                d.getMetrics(metrics);
                return metrics.heightPixels;
            }
        }

        return 760;
    }

    /**
     * Returns 0 when no display can be read.
     */
    public float getPixelDensity() {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = getWindowManager();
        if (null != wm) {
            Display d = wm.getDefaultDisplay();
            if (null != d) {
                d.getMetrics(metrics);
                return metrics.density;
            }
        }
        return 0;
    }

    /**
     * Reports currently available memory, not total memory, in KiB: 2147483648 bytes becomes
     * 2097152.
     */
    public int getMemorySize() {
        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(mi);
        return (int)(mi.availMem/1024);
    }

    public int getNumCores()
    {
        int NumCores = 1;
        try {
            //Get directory containing CPU info
            File dir = new File("/sys/devices/system/cpu/");
            //Filter to only list the devices we care about
            class CpuFilter implements FileFilter {
                @Override
                public boolean accept(File pathname) {
                    //Check if filename is "cpu", followed by a single digit number
                    if(Pattern.matches("cpu[0-9]", pathname.getName())) {
                        return true;
                    }
                    return false;
                }
            }

            // Entries such as cpu10 or cpufreq fail the one-digit match and are not counted, so at
            // most 10 cores are reported. When listing fails, for example a null array from
            // listFiles making the length read throw, the result stays at 1.
            File[] files = dir.listFiles(new CpuFilter());
            //Return the number of cores (virtual CPU devices)
            NumCores =   files.length;
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

        return NumCores;

    }

    /**
     * Builds "name|freq|cores" from the text after the first colon and whitespace on the first
     * line of /proc/cpuinfo, the value read from cpu0's scaling_cur_freq, and getNumCores. A first
     * line "Processor\t: X" with 1500000 read on 4 cores gives "X|1500000|4". Only IOException is
     * caught, and it yields "".
     */
    public String getCpuInfo() {
        String kCpuInfoFilePath = "/proc/cpuinfo";
        String kCpuInfoCurFreqFilePath = "/sys/devices/system/cpu/cpu0/cpufreq/scaling_cur_freq";
        String cpuName = "";
        int    freq    = 0;
        String cpuinfo = "";
        try {
            FileReader fr = new FileReader(kCpuInfoFilePath);
            BufferedReader br = new BufferedReader(fr);
            String text = br.readLine();
            br.close();
            String[] array = text.split(":\\s+", 2);

            cpuName = array[1];

            fr = new FileReader(kCpuInfoCurFreqFilePath);
            br = new BufferedReader(fr);
            freq = Integer.parseInt(br.readLine().trim());
            br.close();
            cpuinfo = cpuName + "|" + freq + "|" + getNumCores();
        } catch (IOException e) {

        }
        return cpuinfo;
    }

    public String getRenderName() {
        return "OpenGLEs";
    }

    /**
     * Returns reqGlEsVersion as the decimal form of the packed value, major version in the upper
     * 16 bits and minor in the lower; OpenGL ES 3.0, packed as 0x30000, comes back as "196608".
     */
    public String getRenderVersion() {
        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        ConfigurationInfo info = am.getDeviceConfigurationInfo();
        return String.valueOf(info.reqGlEsVersion);
    }

    /**
     * Sets the flag that onResume reads and enables the sensor now; before afterPermissionRequest
     * creates the listener, the call does nothing and the flag is unchanged.
     */
    public void enableAccelerometer() {
        if (null != mAccelerometer) {
            mAccelerometerEnabled = true;
            mAccelerometer.enable();
        }
    }

    public void setAccelerometerInterval(float interval) {
        if (null != mAccelerometer) {
            mAccelerometer.setInterval(interval);
        }
    }

    public void disableAccelerometer() {
        if (null != mAccelerometer) {
            mAccelerometerEnabled = false;
            mAccelerometer.disable();
        }
    }

    /**
     * Does nothing when the main window does not exist. runOnUiThread runs the change at once when
     * already on the UI thread, otherwise after this method returns.
     */
    public void setKeepScreenOn(boolean value) {
        if (null != mMainWindow) {
            // View changes must happen on the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    GLView glView = mMainWindow.getGLView();
                    glView.setKeepScreenOn(value);
                }
            });
        }
    }
    /**
     * The duration is in seconds and becomes milliseconds with truncation: 0.25 gives 250, 0.0005
     * gives 0.
     */
    public void vibrate(float duration) {
        if(mVibrateService != null) {
            mVibrateService.vibrate((long)(1000 * duration));
        }
    }

    /**
     * Factory hooks called once from afterPermissionRequest; a subclass overrides them to supply
     * its own implementations.
     */
    protected ResourceIDs createResourceIDs() {
        return new ResourceIDs();
    }

    protected GameChannel createGameChannel() {
        return new GameChannel(this);
    }

    protected TalkingData createTalkingData() {
        return new TalkingData(this);
    }

    protected YunWaYaYa createYunWaYaYa() {
        return new YunWaYaYa(this);
    }
    /**
     * Inflates the layout named by mResourceIDs and looks up the main window inside it; postLoad
     * runs only when the view is found, and mMainWindow stays null otherwise.
     */
    protected  void loadView() {
        setContentView(mResourceIDs.getMainLayout());
        mMainWindow = findViewById(mResourceIDs.getMainWindow());

        if (mMainWindow != null) {
            mMainWindow.postLoad();
        }
    }

    /**
     * Called from onCreate before the permission flow, so native code has the package name before
     * any other init call; a null package name is sent as "".
     */
    protected void setBundleID() {
        String bundleID = this.getPackageName();
        if (bundleID == null) {
            bundleID = "";
        }

        nativeSetBundleID(bundleID);
    }

    /**
     * Tries the app's external files directory, then its internal files directory, then a folder
     * named after the package under the external storage root, keeping the first non-empty path.
     * Native code then gets that path with a trailing slash, followed by the asset manager.
     */
    protected void initAppDataPath() {
        File   cacheDir = this.getExternalFilesDir(null);
        if (cacheDir != null) {
            mAppDataPath = cacheDir.getAbsolutePath();
        }

        if (mAppDataPath == null || mAppDataPath.isEmpty()) {
            cacheDir = this.getFilesDir();
            if (cacheDir != null) {
                mAppDataPath = cacheDir.getAbsolutePath();
            }
        }

        if (mAppDataPath == null || mAppDataPath.isEmpty()) {
            cacheDir = Environment.getExternalStorageDirectory();
            if (cacheDir != null) {
                mAppDataPath = cacheDir.getAbsolutePath() + "/" + this.getPackageName();
            }
        }

        nativeInitAppDataPath(mAppDataPath + "/");
        nativeInitAssetManager(getAssets());
    }

    /**
     * With no ResourceIDs or a null string for the resource, native code receives "".
     */
    protected void initAppArgs() {
        String appArgs = "";
        if (mResourceIDs != null) {
            CharSequence charSequence = this.getText(mResourceIDs.getAppArgs());
            if (charSequence != null) {
                appArgs = charSequence.toString();
            }
        }
        nativeInitAppArgs(appArgs);
    }

    /**
     * Turns queueing on first, so lifecycle calls from here until replay are deferred. Below M, or
     * when all four permissions are held, afterPermissionRequest runs at once and false is
     * returned; otherwise the system dialog starts, mPermissionRequestFinish goes false and true
     * is returned. While a request is outstanding the call does nothing and returns false.
     */
    protected boolean requestDynamicPermission() {
        Log.i("KWorld", "requestDynamicPermission");
        if ( mPermissionRequestFinish ) {
            mIsCacheCommand = true;
            Log.i("KWorld", "requestDynamicPermission  111");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                String[] PERMISSIONS =
                        new String[]{
                                Manifest.permission.READ_PHONE_STATE,
                                Manifest.permission.READ_EXTERNAL_STORAGE,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                Manifest.permission.RECORD_AUDIO,
                        };

                if (!hasPermissions(PERMISSIONS)) {
                    mPermissionRequestFinish = false;
                    Log.i("KWorld", "requestDynamicPermission 222");
                    ActivityCompat.requestPermissions(this, PERMISSIONS, PERMISSION_REQUEST_ID);
                    return true;
                }
                Log.i("KWorld", "requestDynamicPermission 333");
                afterPermissionRequest();
            } else {
                Log.i("KWorld", "requestDynamicPermission 444");
                afterPermissionRequest();
            }
        }
        return false;
    }

    /**
     * True when every listed permission is granted; below M, or for a null or empty list, it
     * returns true without checking anything.
     */
    protected boolean hasPermissions(String... permissionList) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && permissionList != null) {
            for (String permission : permissionList) {
                if (ActivityCompat.checkSelfPermission(this, permission)
                        != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }

        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // Any denied permission, or an empty result array from a cancelled request, calls exit(),
        // which kills the process. Otherwise startup continues, and mPermissionRequestFinish goes
        // back to true afterwards so a later requestDynamicPermission call is accepted. Other
        // request codes fall through the switch.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.i("KWorld", "onRequestPermissionsResult");
        switch (requestCode) {
            case PERMISSION_REQUEST_ID: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0) {
                    for (int i = 0; i < grantResults.length; i++) {
                        if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                            exit();
                        }
                    }
                } else {
                    Log.i("KWorld", "The user do not allowed to app permission request!");
                    exit();
                }
                Log.i("KWorld", "onRequestPermissionsResult 111");
                afterPermissionRequest();
                mPermissionRequestFinish = true;
                return;
            }
        }
    }

    public boolean isPermissionReqeustFinish() {
        return mPermissionRequestFinish;
    }

    /**
     * Gathers every device value on the calling thread, getMac's retry loop included, and sends
     * them to native code in one call; "WIFI" is rewritten as "WiFi" first, and other modes pass
     * unchanged.
     */
    protected void initDeviceInfos() {
        String deviceName = getDeviceName();
        String mac = getMac();
        String ip  = getLocalIpAddress();
        String networkMode = getDeviceNetworkMode();
        String networkOperator = getDeviceNetworkOper();
        String IMEI    =  getDeviceIMEI();
        String deviceOS  = getDeviceOS();
        String androidID = getAndriodID();
        int screenWidth = getScreenWidth();
        int screenHeight  = getScreenHeight();
        float pixelDensity = getPixelDensity();
        int   memorySize   = getMemorySize();
        String cpuInfo     = getCpuInfo();
        String renderName  = getRenderName();
        String renderVersion = getRenderVersion();
        if(networkMode.equalsIgnoreCase("WIFI")) {
            networkMode = "WiFi";
        }

        nativeInitDeviceInfo(deviceName, mac, ip, networkMode, networkOperator, IMEI, deviceOS,
                androidID, screenWidth, screenHeight, pixelDensity, memorySize, cpuInfo, renderName,
                renderVersion);
    }

    /**
     * Runs on mHandler's thread; null text is ignored, otherwise the text replaces the primary
     * clip as plain text.
     */
    protected void handleClipboardCopy(Message message) {
        String copyText = (String)message.obj;
        if (copyText != null) {
            ClipboardManager clipboard = (ClipboardManager) this.getSystemService(Context
                    .CLIPBOARD_SERVICE);
            if (clipboard != null) {
                ClipData textCd = ClipData.newPlainText("text", copyText);
                clipboard.setPrimaryClip(textCd);
            }
        }
    }

    /**
     * Stores the answer for clipboardPaste's polling loop; the value is never null, so any run of
     * this ends that loop.
     */
    protected void handleClipboardPaste(Message message) {
        mPasteString = handleClipboardPaste();
    }

    /**
     * Runs on mHandler's thread with the string given to openUrl.
     */
    protected void handleOpenUrl(Message message) {
        String urlString = (String)message.obj;
        // a null string, or one that no installed app opens, is dropped
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlString));
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the first item of the primary clip as text only when the clip is described as plain
     * text; no clipboard, no clip, another MIME type or an item without text all give "".
     */
    protected String handleClipboardPaste() {
        String pasteString = "";

        ClipboardManager clipboard =
                (ClipboardManager)this.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard == null) {
            return pasteString;
        } else if(!clipboard.hasPrimaryClip()) {
            return pasteString;
        } else if (!(clipboard.getPrimaryClipDescription()
                .hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN))) {
            return pasteString;
        } else {
            ClipData.Item item = clipboard.getPrimaryClip().getItemAt(0);
            pasteString = (item.getText() == null)? "" : item.getText().toString();
            return pasteString;
        }

    }

    /**
     * Replays queued calls in arrival order, with mIsCacheCommand cleared first so the replayed
     * overrides do their work instead of queueing again. The list is cleared only after the loop
     * ends.
     */
    void handleProcessCacheCommands() {
        mIsCacheCommand = false;
        mIsExecutingCacheCommand = true;
        CacheActivityCommand cacheCommand = null;
        for (int index = 0; index < mCacheCommands.size(); index++) {
            cacheCommand = mCacheCommands.get(index);
            if (cacheCommand != null) {
                cacheCommand.execute();
            }
        }
        mIsExecutingCacheCommand = false;
        mCacheCommands.clear();
    }
}
