/*
 * Keeps a list of action views that fan out from, and fold back into, a head view. displayActions
 * places every view at the source point and animates each one outward along the given axis
 * directions, spacing them by their own size. hideActions animates them back to a point and hides
 * each one when its move ends. The visibility flag turns true as soon as display starts and false
 * only from a hide-completion callback, so it stays true while views are still folding back.
 */
package com.garvitia.android.controller;

import android.view.View;

import com.garvitia.android.common.ILog;

import java.util.ArrayList;
import java.util.List;

class ActionGroup {
  private String TAG = "ActionGroup";
  private List<View> mViews;
  private float totalHeight;
  private float totalWidth;
  private boolean isVisible;
  private View headAction;

  public ActionGroup(View headAction) {
    mViews = new ArrayList<>();
    totalHeight = 0;
    totalWidth = 0;
    isVisible = false;
    this.headAction = headAction;
  }

  /**
   * Each added view is placed at the head view's current position, so all views start stacked
   * under it until they are displayed.
   */
  public void add(View view) {
    boolean added = mViews.add(view);
    if (added) {
      totalHeight += view.getHeight();
      totalWidth += view.getWidth();
      if(headAction != null){
        view.setX(headAction.getX());
        view.setY(headAction.getY());
      }
    }
  }

  public void remove(View view) {
    boolean removed = mViews.remove(view);
    if (removed) {
      totalHeight -= view.getHeight();
      totalWidth -= view.getWidth();
    }
  }

  public void setVisibility(int visibility) {
    for (View view : mViews) {
      view.setVisibility(visibility);
    }
  }

  public void displayActions(final float sourceX, final float sourceY, int orientationX, int orientationY) {
    ILog.d(TAG, "displayActions");
    for (int i = 0; i < mViews.size(); i++) {
      View view = mViews.get(i);
      // Offset grows with the index: with width 100 and orientationX 1, views land 100, 200 and
      // 300 px right of sourceX; -1 reverses the direction, and 0 keeps that axis fixed.
      float nextX = sourceX + view.getWidth() * (i + 1) * orientationX;
      float nextY = sourceY + view.getHeight() * (i + 1) * orientationY;
      ILog.d(TAG, "w: " + view.getWidth() + ", h: " + view.getHeight());
      MoveAnimator moveAnimator = new MoveAnimator();
      view.setX(sourceX);
      view.setY(sourceY);
      view.setVisibility(View.VISIBLE);
      isVisible = true;
      moveAnimator.start(view, nextX, nextY);
    }
  }

  public void hideActions(final float sourceX, final float sourceY) {
    ILog.d(TAG, "hideActions");
    for (int i = 0; i < mViews.size(); i++) {
      View view = mViews.get(i);
      MoveAnimator moveAnimator = new MoveAnimator();
      moveAnimator.start(view, sourceX, sourceY, new MoveAnimator.MoveAnimatorCallback() {
        @Override
        public void onAnimationComplete(View view) {
          view.setVisibility(View.GONE);
          isVisible = false;
          ILog.d(TAG, "onAnimationComplete");
        }
      });
    }
  }

  public boolean isVisible() {
    return isVisible;
  }
}
