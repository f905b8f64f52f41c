/*
 * Forwards game analytics calls to the TalkingData GA SDK, gated by mIsGAInited. initGA runs at
 * most once, sending an initial "ClickIcon" event; the account methods call it lazily, while
 * payment, item, mission and event calls are dropped until it has run. Event parameters build up
 * in mTDEventData through pushUserEventParam until sendUserEvent sends them with one event and
 * clears them. The constructor calls a native method, so the native library must already be loaded
 * when a TalkingData is created.
 */
package com.norvera.kworld.androiddrv;

import android.util.Log;

import com.tendcloud.tenddata.TDGAAccount;
import com.tendcloud.tenddata.TDGAItem;
import com.tendcloud.tenddata.TDGAMission;
import com.tendcloud.tenddata.TDGAVirtualCurrency;
import com.tendcloud.tenddata.TalkingDataGA;

import java.util.HashMap;

public class TalkingData {
    protected ActivityKernel mActivity;
    
    protected boolean mIsGAInited;
    protected boolean mIsCpaInited;
    protected String mGaKey = "YOUR_TALKINGDATA_APP_ID";
    protected String mAccountName = "";
    protected TDGAAccount mTDAccount;
    /**
     * Shared between pushUserEventParam and sendUserEvent; it holds the parameters for the next
     * event only.
     */
    protected HashMap<String, Object> mTDEventData;
    
    static int CPA_CUST_GAME_INIT               = 1;
    static int CPA_CUST_RES_UPDATE_SUCC         = 2;
    static int CPA_CUST_RES_UPDATE_FAILED       = 3;
    static int CPA_CUST_VERSION_CHECK_FAIL      = 4;
    
    public TalkingData(ActivityKernel activity) {
        mActivity = activity;
        mIsGAInited = false;
        mIsCpaInited = false;
        
        mTDEventData = new HashMap<String, Object>();
        
        // A JNI call; an UnsatisfiedLinkError results if the native side is not loaded.
        nativePostCreate();
    }
    
    public void onResume() {
        // Does nothing until initGA has run.
        if (mIsGAInited) {
            TalkingDataGA.onResume(mActivity);
        }
    }
    
    public void onPause() {
        if (mIsGAInited) {
            TalkingDataGA.onPause(mActivity);
        }
    }

    public void initGA() {
        if (!mIsGAInited) {
            // The flag is set before the SDK init so that the pushUserEventParam and sendUserEvent
            // calls just below pass their guards; it also means a failing init is not retried.
            mIsGAInited = true;
            String channelID = mActivity.getGameChannel().getChannelID();
            TalkingDataGA.init(mActivity, mGaKey, channelID);
            // Sends "ClickIcon" with a single parameter whose key and value are both empty
            // strings.
            pushUserEventParam("", "");
            sendUserEvent("ClickIcon");
        }
    }
    
    public void initCpa() {
        if (!mIsCpaInited) {
            // Only resumes the GA session when GA is initialized; mIsCpaInited is not changed
            // here, so every call repeats this.
            onResume();
        }
    }
    
    public void accountLogin(String accId, String accType, String serverName) {
        initGA();
        
        // By this point GA is initialized, but no account is set, so the later account methods
        // skip their updates.
        if (accId == null) {
            Log.e("TalkingData", "TalkingData.accountLogin accId = null");
            return;
        }
        mTDAccount = TDGAAccount.setAccount(accId);
        if (mTDAccount != null) {
            mTDAccount.setAccountType(TDGAAccount.AccountType.ANONYMOUS);
            mTDAccount.setGameServer(serverName);
        }
    }
    
    public void accountBindValid(String accName, String accType, int age, int sex) {
        initGA();
        // Acts only after accountLogin has obtained an account; otherwise the call is silently
        // skipped.
        if (mTDAccount != null) {
            mTDAccount.setAccountName(accName);
            mTDAccount.setAccountType(TDGAAccount.AccountType.ANONYMOUS);
            mTDAccount.setAge(age);
            mTDAccount.setGender(TDGAAccount.Gender.MALE);
        }
    }
    
    public void setAccountLevel(int newLevel) {
        initGA();
        if (mTDAccount != null) {
            mTDAccount.setLevel(newLevel);
        }
    }
    
    public void chargeRequest(String orderId, String iapId, double currencyAmount, String 
                              currencyType, double virtualCurrencyAmount, String paymentType)
    {
        // Unlike the account methods, this and the methods below do not call initGA, so anything
        // sent before initialization is lost.
        if (mIsGAInited) {
            TDGAVirtualCurrency.onChargeRequest(orderId, iapId, currencyAmount, currencyType, virtualCurrencyAmount, paymentType);
        }
    }
    
    public void chargeSuccess(String orderId) {
        if (mIsGAInited) {
            TDGAVirtualCurrency.onChargeSuccess(orderId);
        }
    }
    
    public void onDiamondReward(double virtualCurrencyAmount, String reason) {
        if (mIsGAInited) {
            TDGAVirtualCurrency.onReward(virtualCurrencyAmount, reason);
        }
    }
    
    public void onPurchaseItem(String itemId, int itemNum, double priceInVirtualCurrency) {
        if (mIsGAInited) {
            TDGAItem.onPurchase(itemId, itemNum, priceInVirtualCurrency);
        }
    }
    
    public void onItemUse(String itemId, int itemNum) {
        if (mIsGAInited) {
            TDGAItem.onUse(itemId, itemNum);
        }
    }
    
    public void onMissionBegin(String s) {
        if (mIsGAInited) {
            TDGAMission.onBegin(s);
        }
    }
    
    public void onMissionCompleted(String s) {
        if (mIsGAInited) {
            TDGAMission.onCompleted(s);
        }
    }
    
    public void onMissionFailed(String s, String cause) {
        if (mIsGAInited) {
            TDGAMission.onFailed(s, cause);
        }
    }

    public void pushUserEventParam(String key, String value) {
        // Parameters pushed before initGA are discarded, and a repeated key overwrites the earlier
        // value.
        if (mIsGAInited) {
            mTDEventData.put(key, value);
        }
    }
    
    public void sendUserEvent(String eventId) {
        if (mIsGAInited) {
            TalkingDataGA.onEvent(eventId, mTDEventData);
            // Cleared after sending, so each parameter goes with exactly one event.
            mTDEventData.clear();
        }
    }

    public void onCPARegister(String userId) {
        if (mIsCpaInited) {
        }
    }

    public void onCPALogin(String userId) {
        initCpa();
    }

    public void onCPAPay(String userId, String orderId, int amount, String currency) {
        if (mIsCpaInited) {
        }
    }
    
    public void onCPAFirstEnterGame(String userId) {
        initCpa();
    }

    public void onCPACustEvent(int eventType) {
        if (!mIsCpaInited) {
            return;
        }
    }
    
    private native void nativePostCreate();
}
