package com.tendcloud.tenddata;

/**
 * Plain stand-in for TalkingData's mission events (see TalkingDataGA): records what it is given.
 */
public class TDGAMission {
    public static void onBegin(String missionId) {
        TalkingDataGA.record("onBegin " + missionId);
    }

    public static void onCompleted(String missionId) {
        TalkingDataGA.record("onCompleted " + missionId);
    }

    public static void onFailed(String missionId, String cause) {
        TalkingDataGA.record("onFailed " + missionId + " " + cause);
    }
}
