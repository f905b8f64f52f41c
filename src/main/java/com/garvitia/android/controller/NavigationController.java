package com.garvitia.android.controller;

import android.app.Activity;
import android.content.res.Configuration;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.garvitia.android.Garvitia;
import com.garvitia.android.R;
import com.garvitia.android.common.ILog;
import com.garvitia.android.controller.listener.PopupViewListener;

import java.util.ArrayList;

/**
 * A stack of screens shown over the activity's content, on the first child of its content view as
 * the floating action layer is. Only the top screen is shown; the loading overlay and the status
 * popup lie over it. Popping the last screen dismisses the whole stack.
 */
public class NavigationController {
    private final String TAG = "Indo.NC";

    private Activity mActivity;
    private FrameLayout mContainer;
    private ArrayList<ViewController> mViewControllers = new ArrayList<ViewController>();
    private View mLoadingView;
    private StatusPopupViewController mStatusPopup;

    public NavigationController(Activity aActivity) {
        mActivity = aActivity;
        mContainer = new FrameLayout(aActivity);
        mContainer.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        // Touches on the stack do not reach the game below it.
        mContainer.setClickable(true);
        // The container goes into the first child of the content view, so the activity must have
        // set its content before this runs.
        ViewGroup activityContentRootView = aActivity.findViewById(android.R.id.content);
        ViewGroup rootView = (ViewGroup) activityContentRootView.getChildAt(0);
        rootView.addView(mContainer);
    }

    private ViewController getTopViewController() {
        return mViewControllers.isEmpty() ? null : mViewControllers.get(mViewControllers.size() - 1);
    }

    public void pushViewController(ViewController aViewController) {
        ViewController below = getTopViewController();
        aViewController.setNavigationController(this);
        mViewControllers.add(aViewController);
        if (below != null) {
            // Screens below the top are kept but hidden, so they keep their state until popped.
            below.getView().setVisibility(View.GONE);
            below.onPutBehind();
        }
        // The screen is inserted at its stack index. Earlier screens come before it, and the
        // loading overlay and popup, which are appended later, stay above it.
        mContainer.addView(aViewController.getView(), mViewControllers.size() - 1);
        aViewController.onPush();
    }

    public void popViewController() {
        ViewController top = getTopViewController();
        if (top == null) {
            return;
        }
        mViewControllers.remove(top);
        mContainer.removeView(top.getView());
        // onPop runs after the view is already detached.
        top.onPop();

        ViewController front = getTopViewController();
        if (front == null) {
            dismissView();
        } else {
            front.getView().setVisibility(View.VISIBLE);
            front.onPutFront();
        }
    }

    public void showLoading() {
        if (mLoadingView == null) {
            // Inflating against the container without attaching gives the view the container's
            // layout params.
            mLoadingView = LayoutInflater.from(mActivity).inflate(R.layout.loading_layout, mContainer, false);
            mContainer.addView(mLoadingView);
            if (mStatusPopup != null) {
                // An open popup stays above the overlay that was just added.
                mStatusPopup.getView().bringToFront();
            }
        }
    }

    public void closeLoading() {
        if (mLoadingView != null) {
            mContainer.removeView(mLoadingView);
            mLoadingView = null;
        }
    }

    /**
     * Shows aMessage over everything else; closing it runs aListener, when there is one. A popup
     * that is open already is replaced without running its listener.
     */
    public void showStatusPopup(String aMessage, PopupViewListener aListener) {
        if (mStatusPopup != null) {
            mContainer.removeView(mStatusPopup.getView());
        }
        // This controller is set before init(), so the popup can close itself through it.
        mStatusPopup = new StatusPopupViewController(mActivity);
        mStatusPopup.setPopupMessage(aMessage);
        mStatusPopup.setCallback(aListener);
        mStatusPopup.setNavigationController(this);
        mStatusPopup.init();
        mContainer.addView(mStatusPopup.getView());
    }

    /**
     * Closes the popup and runs its listener. A stack that holds no screen is then dismissed.
     */
    public void closeStatusPopup() {
        StatusPopupViewController popup = mStatusPopup;
        if (popup == null) {
            return;
        }
        // The field is cleared before the listener runs, so a popup the listener opens is not
        // removed here.
        mStatusPopup = null;
        mContainer.removeView(popup.getView());
        if (popup.getCallback() != null) {
            popup.getCallback().onCallback();
        }
        // A popup shown with no screen under it closes the whole stack.
        if (mViewControllers.isEmpty()) {
            dismissView();
        }
    }

    public void dismissView() {
        ILog.d(TAG, "dismissView");
        // Screens are dropped here without their onPop being called.
        mViewControllers.clear();
        mStatusPopup = null;
        mLoadingView = null;
        if (mContainer.getParent() != null) {
            ((ViewGroup) mContainer.getParent()).removeView(mContainer);
        }
        Garvitia.getInstance(mActivity).removeNavigationController(this);
    }

    /**
     * An open popup is closed first, and nothing passes while loading; otherwise the top screen
     * handles the key.
     */
    public boolean onBackPressed() {
        if (mStatusPopup != null) {
            closeStatusPopup();
            return true;
        } else if (mLoadingView != null) {
            // The back key is consumed while loading so that no screen is popped under a pending
            // request.
            return true;
        }
        ViewController top = getTopViewController();
        return top != null && top.onBackPressed();
    }

    public void onConfigurationChanged(Configuration aNewConfig) {
        for (ViewController viewController : mViewControllers) {
            viewController.onConfigurationChanged(aNewConfig);
        }
        if (mStatusPopup != null) {
            mStatusPopup.onConfigurationChanged(aNewConfig);
        }
    }
}
