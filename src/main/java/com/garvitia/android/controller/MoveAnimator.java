/*
 * Moves a view to an absolute x and y over 200 ms by animating both properties together in one
 * AnimatorSet. Only the most recent set is kept, so a new move or a stop cancels the previous one
 * first.
 */
package com.garvitia.android.controller;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;

/**
 * Slides a view to a position. A new start or stop() ends the slide that is running; only a slide
 * that reaches its end calls back.
 */
class MoveAnimator {
  private static final long DURATION_IN_MS = 200;
  private AnimatorSet mAnimator;

  public interface MoveAnimatorCallback {
    void onAnimationComplete(View view);
  }

  public void start(View view, float x, float y) {
    start(view, x, y, null);
  }

  public void start(final View view, float x, float y, final MoveAnimatorCallback callback) {
    stop();
    mAnimator = new AnimatorSet();
    mAnimator.playTogether(ObjectAnimator.ofFloat(view, "x", x), ObjectAnimator.ofFloat(view, "y", y));
    mAnimator.setDuration(DURATION_IN_MS);
    mAnimator.addListener(new AnimatorListenerAdapter() {
      // Android calls onAnimationEnd after onAnimationCancel as well, so this per-slide flag is
      // what keeps a cancelled slide from calling back.
      private boolean mCancelled;

      @Override
      public void onAnimationCancel(Animator animation) {
        mCancelled = true;
      }

      @Override
      public void onAnimationEnd(Animator animation) {
        if (!mCancelled && callback != null) {
          callback.onAnimationComplete(view);
        }
      }
    });
    mAnimator.start();
  }

  public void stop() {
    if (mAnimator != null) {
      mAnimator.cancel();
      // Cleared so that a second stop does nothing.
      mAnimator = null;
    }
  }
}
