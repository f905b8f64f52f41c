package com.tendcloud.tenddata;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Plain stand-in for the TalkingData game analytics SDK, which is not served here: each call is
 * logged and recorded, one line per call, in RECORDED, in the order it was made. Nothing is sent.
 */
public class TalkingDataGA {
    public static final List<String> RECORDED = Collections.synchronizedList(new ArrayList<String>());

    static void record(String call) {
        Log.i("TalkingDataGA", call);
        RECORDED.add(call);
    }

    public static void init(Context context, String appId, String channelId) {
        record("init " + appId + " " + channelId);
    }

    public static void onResume(Context context) {
        record("onResume");
    }

    public static void onPause(Context context) {
        record("onPause");
    }

    public static void onEvent(String eventId, Map<String, Object> eventData) {
        record("onEvent " + eventId + " " + eventData);
    }
}
