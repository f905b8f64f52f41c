/*
 * Process-wide facade that opens the SDK's screens, logs events and relays the host activity's
 * lifecycle callbacks, created lazily by getInstance. Each screen-opening method creates a
 * NavigationController, appends it to mNavigatorList and then pushes or shows one view on it.
 * Nothing here removes entries except removeNavigationController, so back presses always go to the
 * most recently added controller. The ActionManager is built at init and rebuilt by
 * showFloatingAction, and gets back presses only while the list is empty. onDestroy clears the
 * singleton, so the next getInstance builds and initializes a new object.
 */
package com.garvitia.android;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import com.facebook.FacebookSdk;
import com.garvitia.android.common.ILog;
import com.garvitia.android.common.StringResourceReader;
import com.garvitia.android.controller.ActionManager;
import com.garvitia.android.controller.ChooseBindAccountViewController;
import com.garvitia.android.controller.ChooseLoginChannelViewController;
import com.garvitia.android.controller.NavigationController;
import com.garvitia.android.controller.ProfileViewController;
import com.garvitia.android.controller.WebViewViewController;
import com.garvitia.android.controller.listener.AuthenticationListener;
import com.garvitia.android.controller.listener.PopupViewListener;
import com.garvitia.android.manager.AccountManager;
import com.garvitia.android.manager.LogManager;
import com.garvitia.android.manager.SharedPreferencesManager;
import com.garvitia.android.manager.net.RequestFactory;

import java.util.ArrayList;

public class Garvitia {
    private String TAG = "Garvitia";

    /**
     * Set by the first getInstance call and cleared by onDestroy.
     */
    private static Garvitia mSingletonInstance;

    private ActionManager mActionManager;

    /**
     * Open navigation controllers in order of creation; the last element receives back presses.
     */
    private ArrayList<NavigationController> mNavigatorList;

    private Garvitia() {
    }

    /**
     * The activity argument is used only on the call that creates the instance; later calls return
     * the existing object and ignore it, even for a different activity.
     */
    public static Garvitia getInstance(Activity aActivity) {
        if (mSingletonInstance == null) {
            mSingletonInstance = new Garvitia();
            mSingletonInstance.init(aActivity);
        }

        return mSingletonInstance;
    }

    private void init(Activity aActivity) {
        // Turns on Facebook SDK debug mode for the process each time an instance is initialized.
        FacebookSdk.setIsDebugEnabled(true);
        mActionManager = new ActionManager();
        mActionManager.init(aActivity);
        mNavigatorList = new ArrayList<NavigationController>();
    }

    public void addNavigationController(NavigationController aNav) {
        mNavigatorList.add(aNav);
    }

    public void removeNavigationController(NavigationController aNav) {
        mNavigatorList.remove(aNav);
    }

    public void showFloatingAction(Activity aActivity) {

        //re-init the action manager for the given Activity
        if(mActionManager != null)
        {
            // Tears down the old manager before replacing it, the same teardown onDestroy
            // performs, so two managers never coexist here.
            mActionManager.onDestroy();
        }
        mActionManager = new ActionManager();
        mActionManager.init(aActivity);

        mActionManager.show();
    }

    /**
     * The controller is added to the list before the view is pushed, so a back press during login
     * is routed to it; aListener goes to the view controller and is not kept here.
     */
    public void login(Activity aActivity, AuthenticationListener aListener) {
        NavigationController nav = new NavigationController(aActivity);
        mNavigatorList.add(nav);

        ChooseLoginChannelViewController viewController = new ChooseLoginChannelViewController(aActivity);
        viewController.setAuthenticationListener(aListener);
        viewController.init();

        nav.pushViewController(viewController);
    }

    public void bindAccount(Activity aActivity) {
        // Does nothing when SharedPreferencesManager reports no logged-in user; no controller is
        // created or added.
        if (SharedPreferencesManager.getInstance(aActivity).isUserLoggedIn()) {
            NavigationController nav = new NavigationController(aActivity);
            mNavigatorList.add(nav);

            ChooseBindAccountViewController viewController = new ChooseBindAccountViewController(aActivity);
            viewController.init();

            nav.pushViewController(viewController);
        }
    }

    public void openCS(Activity aActivity) {
        NavigationController nav = new NavigationController(aActivity);
        mNavigatorList.add(nav);

        WebViewViewController viewController = new WebViewViewController(aActivity);

        // Plain concatenation with no separator or encoding, so the base URL must already end
        // where the game ID belongs.
        String url = RequestFactory.CUSTOMER_SERVICE_URL + StringResourceReader.getGameId(aActivity);
        viewController.setUrl(url);

        viewController.init();

        nav.pushViewController(viewController);
    }

    public void showStatusPopup(Activity aActivity, String aMessage, PopupViewListener aCallback) {
        NavigationController nav = new NavigationController(aActivity);
        mNavigatorList.add(nav);

        // The popup is shown by the navigation controller itself with no view controller pushed;
        // aCallback is passed through unchanged.
        nav.showStatusPopup(aMessage, aCallback);
    }

    public void openEvent(Activity aActivity) {
        NavigationController nav = new NavigationController(aActivity);
        mNavigatorList.add(nav);

        WebViewViewController viewController = new WebViewViewController(aActivity);

        // Unlike openCS, the event URL is used as is, without the game ID.
        viewController.setUrl(RequestFactory.EVENT_URL);

        viewController.init();

        nav.pushViewController(viewController);
    }

    public void openProfile(Activity aActivity) {
        if (SharedPreferencesManager.getInstance(aActivity).isUserLoggedIn()) {
            NavigationController nav = new NavigationController(aActivity);
            mNavigatorList.add(nav);

            ProfileViewController viewController = new ProfileViewController(aActivity);
            viewController.init();

            nav.pushViewController(viewController);
        }
    }

    /**
     * All values are forwarded as strings to LogManager with no parsing or validation here.
     */
    public void logTransaction(Activity aActivity, String aDatetime, String aPaymentGateway, String aCurrency, String aServerId, String aInGameName, String aOrderId, String aTotalAmount) {
        LogManager.getInstance().doLogTransaction(aActivity, aDatetime, aPaymentGateway, aCurrency, aServerId, aInGameName, aOrderId, aTotalAmount);
    }

    /**
     * Reads the ads id under key "im" and the image URL under key "ia", first from aBundle, then
     * from the activity intent's extras.
     */
    public void logPushNotificationOpen(Activity aActivity, Bundle aBundle) {
        ILog.d(TAG, "logPushNotificationOpen. bundle: "+aBundle+", intent: "+aActivity.getIntent());

        String adsId = null;
        String imageUrl = null;

        Intent intent = aActivity.getIntent();
        if (aBundle != null) {
            for (String key: aBundle.keySet()) {
                ILog.d(TAG, "key="+key+", value="+aBundle.get(key));
            }

            adsId = aBundle.getString("im");
            imageUrl = aBundle.getString("ia");
        }

        if (intent != null) {
            Bundle extras = intent.getExtras();

            if (extras != null) {
                for (String key: extras.keySet()) {
                    ILog.d(TAG, "extras: key="+key+", value="+extras.get(key));
                }

                // Whenever extras exist they override the aBundle values, even with null when a
                // key is missing from extras.
                adsId = extras.getString("im");
                imageUrl = extras.getString("ia");
            }
        }

        // Null or empty results fall back to the last push values stored in
        // SharedPreferencesManager.
        if (adsId == null || adsId.isEmpty()) {
            adsId = SharedPreferencesManager.getInstance(aActivity).getLastPushAdsId();
        }

        if (imageUrl == null || imageUrl.isEmpty()) {
            imageUrl = SharedPreferencesManager.getInstance(aActivity).getLastPushImageUrl();
        }

        // Logs only if at least one value is non-empty; for example an empty ads id with a
        // non-empty image URL still logs, passing the empty id along.
        if ((adsId != null && adsId.isEmpty() == false) || (imageUrl != null && imageUrl.isEmpty() == false)) {
            LogManager.getInstance().doLogPushNotificationOpen(aActivity, adsId, imageUrl);
        }
    }

    /**
     * Returns whether the press was consumed. Only the newest navigation controller is asked, and
     * its answer is returned as is; the ActionManager is consulted only when the list is empty,
     * and false comes back when neither exists.
     */
    public boolean onBackPressed() {
        ILog.d(TAG,"onBackPressed");

        if (mNavigatorList.size() > 0) {
            NavigationController top = mNavigatorList.get(mNavigatorList.size() - 1);
            return top.onBackPressed();
        } else if (mActionManager != null)
            return mActionManager.onBackPressed();

        return false;
    }

    public void onConfigurationChanged(Configuration aNewConfig) {
        for (NavigationController nav: mNavigatorList) {
            nav.onConfigurationChanged(aNewConfig);
        }

        // Called without a null check, so this must not run after onDestroy has set mActionManager
        // to null.
        mActionManager.onConfigurationChanged(aNewConfig);
    }

    /**
     * savedInstanceState is read as a possible push payload alongside the intent extras.
     */
    public void onCreate(Activity aActivity, Bundle savedInstanceState) {
        ILog.d(TAG, "onCreate");

        //Log Push Notification Open
        logPushNotificationOpen(aActivity, savedInstanceState);
    }

    /**
     * Lifecycle and result calls are forwarded to the AccountManager singleton and touch no state
     * of this object.
     */
    public void onStart(Activity aActivity) {
        ILog.d(TAG, "onStart");
        AccountManager.getInstance().onStart(aActivity);
    }

    public void onStop(Activity aActivity) {
        ILog.d(TAG, "onStop");
        AccountManager.getInstance().onStop(aActivity);
    }

    public void onDestroy() {
        ILog.d(TAG, "onDestroy");

        // Clearing the static first makes the next getInstance create a fresh instance;
        // mNavigatorList of this object is left as it is.
        mSingletonInstance = null;

        if(mActionManager != null)
        {
            mActionManager.onDestroy();
        }
        mActionManager = null;
    }

    public void onActivityResult(Activity aActivity, int requestCode, int resultCode, Intent data) {
        AccountManager.getInstance().onActivityResult(aActivity, requestCode, resultCode, data);
    }


}
