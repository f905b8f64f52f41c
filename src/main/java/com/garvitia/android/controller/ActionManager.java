/*
 * Manages a draggable floating action button drawn over an Activity, together with its fan-out
 * group of four actions and a trash drop target. init must run first: it adds an overlay frame to
 * the activity's root view, inflates the button layout and the trash view, wires each action to a
 * Garvitia call and groups the actions under the main button. onTouch drives the main button. A
 * tap opens or closes the group, a drag moves the button, updates the trash and snaps the button
 * to the nearest side wall on release, and a release over the trash hides the button. The wall
 * position fields set the direction in which the group fans out.
 */
package com.garvitia.android.controller;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.app.Activity;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.garvitia.android.Garvitia;
import com.garvitia.android.R;
import com.garvitia.android.common.ILog;
import com.garvitia.android.common.Util;

public class ActionManager implements View.OnTouchListener {
  private final String TAG = "ActionManager";
  public static final int VIBRATION_DURATION_IN_MS = 70;

  /**
   * Offset between the view's position and the raw touch point, captured on ACTION_DOWN and added
   * to later raw coordinates so the view keeps its grab point while dragged.
   */
  float dX;
  float dY;
  /**
   * Tells a tap from a drag at ACTION_UP. It is set only while the group is closed, so while the
   * group is open it keeps the DOWN from the tap that opened it, and the next tap closes the
   * group.
   */
  int lastAction;

  // 0: actions laid out horizontally, 1: vertically, otherwise diagonally
  private int layoutOrientation = -1;
  /**
   * While false, goToWall does nothing; it is cleared when the button is dropped on the trash and
   * set back to true when the hide animation ends.
   */
  private boolean shouldStickToWall = true;
  private boolean listenForShake = true;
  /**
   * 1 when the button sits at the left wall (the group fans right) and -1 at the right wall;
   * vertically, 1 only at y = 0, otherwise -1.
   */
  private int horizontalWallPos = 1;
  private int verticalWallPos = 1;
  private boolean isActionVisible = false;
  /**
   * Makes the trash enter and leave animations play once per crossing rather than on every move
   * event.
   */
  private boolean magnetismApplied = false;
  private boolean attachedToWindow = true;
  private ImageView trashAction;
  private Activity mActivity;
  private View mainAction;
  private ActionGroup mActionGroup;
  private MoveAnimator moveAnimator;
  private ActionFrameLayout mActionRootView;

  public ActionManager() {
  }

  public void init(Activity aActivity) {
    mActivity = aActivity;
    mActionRootView = new ActionFrameLayout(mActivity);
    mActionRootView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    ViewGroup activityContentRootView = mActivity.findViewById(android.R.id.content);
    // The overlay is added to the first child of the content view, so that child must be a
    // ViewGroup or the cast fails; onDestroy removes it from the same place.
    ViewGroup rootView = (ViewGroup) activityContentRootView.getChildAt(0);
    rootView.addView(mActionRootView);
    trashAction = (ImageView) LayoutInflater.from(mActivity).inflate(R.layout.trash_layout, null);
    trashAction.setVisibility(View.GONE);
    FrameLayout.LayoutParams trashLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
        FrameLayout.LayoutParams.WRAP_CONTENT,
        Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM
    );
    // The trash's width, height and bottom margin all equal the action button size dimension.
    trashLayoutParams.height = (int) mActivity.getResources().getDimension(R.dimen.action_button_size);
    trashLayoutParams.width = (int) mActivity.getResources().getDimension(R.dimen.action_button_size);
    trashLayoutParams.bottomMargin = (int) mActivity.getResources().getDimension(R.dimen.action_button_size);
    trashAction.setLayoutParams(trashLayoutParams);
    ActionFrameLayout actionLayout = (ActionFrameLayout) LayoutInflater.from(mActivity).inflate(R.layout.action_layout, null);
    layoutOrientation = 0;
    moveAnimator = new MoveAnimator();
    mActionRootView.addView(actionLayout);
    mActionRootView.addView(trashAction);
    // This lookup works only because actionLayout was attached above, through the overlay, to the
    // activity's hierarchy.
    mainAction = mActivity.findViewById(R.id.main_action);
    // The button is parked off screen until show() moves it to the top-left corner.
    mainAction.setX(-200);
    mainAction.setY(-200);
    ImageButton actionBind = mActivity.findViewById(R.id.action_bind);
    actionBind.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        Garvitia.getInstance(mActivity).bindAccount(mActivity);
      }
    });

    ImageButton actionProfile = mActivity.findViewById(R.id.action_profile);
    actionProfile.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        Garvitia.getInstance(mActivity).openProfile(mActivity);
      }
    });
    ImageButton actionEvent = mActivity.findViewById(R.id.action_event);
    actionEvent.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        Garvitia.getInstance(mActivity).openEvent(mActivity);
      }
    });
    ImageButton actionCS = mActivity.findViewById(R.id.action_cs);
    actionCS.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        Garvitia.getInstance(mActivity).openCS(mActivity);
      }
    });

    mainAction.setOnTouchListener(this);
    // The main action is the head, so every action starts stacked under the button.
    mActionGroup = new ActionGroup(mainAction);
    mActionGroup.add(actionBind);
    mActionGroup.add(actionProfile);
    mActionGroup.add(actionEvent);
    mActionGroup.add(actionCS);
  }

  public void show() {
    ILog.d(TAG, "show clicked");
    // isInEditMode is true only in layout editor previews, where the animation and repositioning
    // are skipped.
    if (!mainAction.isInEditMode()) {
      ILog.d(TAG, "edit");
      mainAction.setX(0);
      mainAction.setY(0);
      AnimatorSet animator = (AnimatorSet) AnimatorInflater.loadAnimator(mActivity, R.animator.action_appear);
      animator.setTarget(mainAction);
      animator.start();
      mainAction.setVisibility(View.VISIBLE);
      mActionRootView.bringToFront();
      isActionVisible = true;
    }
  }

  public void hide() {
    ILog.d(TAG, "hide clicked");
    // Hiding is refused while the group is open, so the group has to be folded first.
    if (!mainAction.isInEditMode() && !mActionGroup.isVisible()) {
      ILog.d(TAG, "edit");
      AnimatorSet animator = (AnimatorSet) AnimatorInflater.loadAnimator(mActivity, R.animator.action_disappear);
      animator.setTarget(mainAction);
      animator.addListener(new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animator) {

        }

        @Override
        public void onAnimationEnd(Animator animator) {
          // After the animation, the button is reset to the top-left corner with default wall
          // directions and wall snapping turned back on, so the next show starts from a known
          // state.
          mainAction.setVisibility(View.GONE);
          mainAction.setX(0);
          mainAction.setY(0);
          horizontalWallPos = 1;
          verticalWallPos = 1;
          shouldStickToWall = true;
        }

        @Override
        public void onAnimationCancel(Animator animator) {

        }

        @Override
        public void onAnimationRepeat(Animator animator) {

        }
      });
      animator.start();
      // Set right away, not when the animation ends.
      isActionVisible = false;
    }

  }

  public boolean isVisible() {
    return isActionVisible;
  }

  public boolean onBackPressed() {
    ILog.d(TAG, "onBackPressed");
    boolean result = false;
    // Consumes the back press only when an open group can be folded; moveActionGroup hides it
    // because the group is visible.
    if (isActionVisible && mActionGroup.isVisible()) {
      moveActionGroup(mainAction.getX(), mainAction.getY());
      ILog.d(TAG, "onBackPressed isVisible");
      result = true;
    } else {
      ILog.d(TAG, "onBackPressed do nothing");
    }
    return result;
  }

  public void onConfigurationChanged(Configuration aNewConfig){
    // Converts the new configuration's dp size to pixels and snaps the button to a wall of the
    // resized screen from its current position.
    goToWall(Util.dpToPx(mActivity,aNewConfig.screenWidthDp),Util.dpToPx(mActivity,aNewConfig.screenHeightDp));
  }

  @Override
  public boolean onTouch(View view, MotionEvent event) {
    boolean result = false;
    DisplayMetrics dm = mActivity.getResources().getDisplayMetrics();
    float screenWidth = dm.widthPixels;
    float screenHeight = dm.heightPixels;

    switch (event.getActionMasked()) {
      case MotionEvent.ACTION_DOWN:
        playAnimationClickDown();
        // Stops any wall-snap animation so the drag starts from where the button currently is.
        moveAnimator.stop();
        // Dragging is disabled while the group is open; the offset and lastAction are left
        // unchanged.
        if (!mActionGroup.isVisible()) {
          lastAction = MotionEvent.ACTION_DOWN;
          dX = view.getX() - event.getRawX();
          dY = view.getY() - event.getRawY();
        }
        result = true;
        break;
      case MotionEvent.ACTION_MOVE:
        if (!mActionGroup.isVisible()) {
          float newX = event.getRawX() + dX;
          float newY = event.getRawY() + dY;
          float margin = mActivity.getResources().getDimension(R.dimen.action_button_size);
          // Clamps within the screen; for example, with width 1080 and margin 150, x stays in
          // 0..930, and the bottom limit uses 1.3 × margin, so at height 1920 y stays in 0..1725.
          if (newX > screenWidth - margin) {
            newX = screenWidth - margin;
          } else if (newX < 0) {
            newX = 0;
          }

          if (newY > screenHeight - (margin * 1.3f)) {
            newY = screenHeight - (margin * 1.3f);
          } else if (newY < 0) {
            newY = 0;
          }
          // Rounded comparison keeps sub-pixel jitter during a tap from counting as a drag or
          // showing the trash.
          if (Math.round(view.getX()) != Math.round(newX) || Math.round(view.getY()) != Math.round(newY)) {
            lastAction = MotionEvent.ACTION_MOVE;
            view.setX(newX);
            view.setY(newY);
            notifyMainActionPositionChanged();
          }
        }
        result = true;
        break;
      case MotionEvent.ACTION_UP:
        playAnimationClickUp();
        // Must run before goToWall: a drop over the trash clears shouldStickToWall here, so the
        // snap below does nothing.
        notifyMainActionRelease();
        if (lastAction == MotionEvent.ACTION_DOWN) {
          moveActionGroup(view.getX(), view.getY());
        } else if (lastAction == MotionEvent.ACTION_MOVE) {
          goToWall(screenWidth, screenHeight);
        }
        result = true;
        break;
      default:
        result = false;
        break;
    }
    return result;
  }

  private void goToWall(float screenWidth, float screenHeight) {
    if (shouldStickToWall) {
      final float halfOfScreenWidth = screenWidth / 2;
      // Snaps to whichever side the button's left edge is on; for example, with width 1080 and x =
      // 600 (not less than 540), it goes to 1080 minus the button width, and with x = 300 it goes
      // to 0.
      float nearestXWall = (mainAction.getX() >= halfOfScreenWidth ? screenWidth - mainAction.getWidth() : 0);
      float margin = mActivity.getResources().getDimension(R.dimen.action_button_size);

      horizontalWallPos = (nearestXWall == 0 ? 1 : -1);

      // The vertical position is kept, only clamped above by screenHeight minus the margin, so the
      // button snaps sideways only.
      float nearestYWall = mainAction.getY();
      if (nearestYWall > screenHeight - margin) {
        nearestYWall = screenHeight - margin;
      }
      verticalWallPos = (nearestYWall == 0 ? 1 : -1);

      ILog.d(TAG, "GOTOWALL. X: " + mainAction.getX() + ", Y: " + mainAction.getY() + ", w: " + screenWidth + ", h: " + screenHeight + ", m: " + halfOfScreenWidth + ", nX: " + nearestXWall + ", nY: " + nearestYWall);
      moveAnimator.start(mainAction, nearestXWall, nearestYWall);

      // An open group is folded into the button's new wall position.
      if (mActionGroup.isVisible()) {
        mActionGroup.hideActions(nearestXWall, nearestYWall);
      }
    }
  }

  private void moveActionGroup(float x, float y) {
    if (mActionGroup.isVisible()) {
      mActionGroup.hideActions(x, y);
    } else if (layoutOrientation == 0) {
      mActionGroup.displayActions(x, y, horizontalWallPos, 0);
    } else if (layoutOrientation == 1) {
      mActionGroup.displayActions(x, y, 0, verticalWallPos);
    } else {
      mActionGroup.displayActions(x, y, horizontalWallPos, verticalWallPos);
    }
  }

  private void playAnimation() {
    if (!mainAction.isInEditMode()) {
      AnimatorSet animator = (AnimatorSet) AnimatorInflater.loadAnimator(mActivity, R.animator.action_appear);
      animator.setTarget(mainAction);
      animator.start();
    }
  }

  private void playAnimationClickDown() {
    if (!mainAction.isInEditMode()) {
      AnimatorSet animator = (AnimatorSet) AnimatorInflater.loadAnimator(mActivity, R.animator.action_down_click);
      animator.setTarget(mainAction);
      animator.start();
    }
  }

  private void playAnimationClickUp() {
    if (!mainAction.isInEditMode()) {
      AnimatorSet animator = (AnimatorSet) AnimatorInflater.loadAnimator(mActivity, R.animator.action_up_click);
      animator.setTarget(mainAction);
      animator.start();
    }
  }

  private void playAnimation(View view, int animationResourceId) {
    if (!view.isInEditMode()) {
      AnimatorSet animator = (AnimatorSet) AnimatorInflater.loadAnimator(mActivity, animationResourceId);
      animator.setTarget(view);
      animator.start();
    }
  }

  void applyMagnetismToTrash() {
    if (!magnetismApplied) {
      magnetismApplied = true;
      playAnimation(trashAction, R.animator.trash_appear_magnetism);
    }
  }

  void vibrate() {
  }

  void releaseMagnetismFromTrash() {
    if (magnetismApplied) {
      magnetismApplied = false;
      playAnimation(trashAction, R.animator.trash_hide_magnetism);
    }
  }

  /**
   * Only a real visibility change plays the appear or hide animation; the visibility itself is set
   * on every call.
   */
  void setTrashActionVisibility(int visibility) {
    if (attachedToWindow && visibility != trashAction.getVisibility()) {
      if (visibility == View.VISIBLE) {
        playAnimation(trashAction, R.animator.trash_appear);
      } else {
        playAnimation(trashAction, R.animator.trash_hide);
      }
    }
    trashAction.setVisibility(visibility);
  }

  /**
   * Called on every effective drag step: it shows the trash and either snaps the button onto it or
   * releases the magnetism.
   */
  public void notifyMainActionPositionChanged() {
    if (trashAction != null) {
      setTrashActionVisibility(View.VISIBLE);
      if (checkIfMainActionIsOverTrash()) {
        applyMagnetismToTrash();
        vibrate();
        applyTrashMagnetismToMainAction();
      } else {
        releaseMagnetismFromTrash();
      }
    }
  }

  private void applyTrashMagnetismToMainAction() {
    // Centers the button on the trash's layout center using measured sizes.
    int trashMiddleX = trashAction.getLeft() + trashAction.getMeasuredWidth() / 2;
    int trashMiddleY = trashAction.getTop() + trashAction.getMeasuredHeight() / 2;
    int actionLeft = trashMiddleX - mainAction.getMeasuredWidth() / 2;
    int actionTop = trashMiddleY - mainAction.getMeasuredHeight() / 2;
    mainAction.setX(actionLeft);
    mainAction.setY(actionTop);
  }

  private boolean checkIfMainActionIsOverTrash() {
    boolean result = false;
    if (trashAction.getVisibility() == View.VISIBLE) {
      int trashMeasuredWidth = trashAction.getMeasuredWidth();
      int trashMeasuredHeight = trashAction.getMeasuredHeight();
      // The hit box is the trash bounds grown by half the trash size on every side; for example,
      // left 465 and width 150 give an x range of 390..690, and the whole button must fit inside
      // it.
      int trashLeft = trashAction.getLeft() - trashMeasuredWidth / 2;
      int trashRight = trashAction.getLeft() + trashAction.getMeasuredWidth() + trashMeasuredWidth / 2;
      int trashTop = trashAction.getTop() - trashMeasuredHeight / 2;
      int trashBottom = trashAction.getTop() + trashAction.getMeasuredHeight() + trashMeasuredHeight / 2;

      int actionHeadWidth = mainAction.getMeasuredWidth();
      int actionHeadHeight = mainAction.getMeasuredHeight();
      float actionHeadLeft = mainAction.getX();
      float actionHeadRight = actionHeadLeft + actionHeadWidth;
      float actionHeadTop = mainAction.getY();
      float actionHeadBottom = actionHeadTop + actionHeadHeight;

      if (actionHeadLeft >= trashLeft && actionHeadRight <= trashRight && actionHeadTop >= trashTop && actionHeadBottom <= trashBottom) {
        result = true;
      }
    }
    return result;
  }

  public void notifyMainActionRelease() {
    if (trashAction != null) {
      // Hides the button when it is dropped over the trash; the trash is then hidden on every
      // release.
      if (checkIfMainActionIsOverTrash()) {
        shouldStickToWall = false;
        hide();
      }
      setTrashActionVisibility(View.GONE);
    }
  }

  public void onDestroy() {
    // Removes the overlay from the same parent that init added it to.
    ViewGroup activityContentRootView = mActivity.findViewById(android.R.id.content);
    ViewGroup rootView = (ViewGroup) activityContentRootView.getChildAt(0);
    rootView.removeView(mActionRootView);
  }
}
