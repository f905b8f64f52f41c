package com.garvitia.android.controller;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * The layer of the floating action button. It handles no touch itself, so a touch that misses its
 * buttons reaches the game below.
 */
public class ActionFrameLayout extends FrameLayout {
  /**
   * There are two constructors so that the layer can be built in code or inflated from XML.
   */
  public ActionFrameLayout(Context context) {
    super(context);
  }

  public ActionFrameLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
  }
}
