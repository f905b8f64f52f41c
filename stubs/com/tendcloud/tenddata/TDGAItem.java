package com.tendcloud.tenddata;

/**
 * Plain stand-in for TalkingData's item events (see TalkingDataGA): records what it is given.
 */
public class TDGAItem {
    public static void onPurchase(String itemId, int itemNumber, double priceInVirtualCurrency) {
        TalkingDataGA.record("onPurchase " + itemId + " " + itemNumber + " " + priceInVirtualCurrency);
    }

    public static void onUse(String itemId, int itemNumber) {
        TalkingDataGA.record("onUse " + itemId + " " + itemNumber);
    }
}
