package com.garvitia.android.controller;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.webkit.WebView;

import com.garvitia.android.common.Util;

/**
 * A WebView clipped to a rectangle with rounded corners.
 */
public class RoundedWebView extends WebView {
  private static final float CORNER_RADIUS_DP = 10;
  private final Path mClipPath = new Path();
  private final RectF mClipRect = new RectF();

  public RoundedWebView(Context context) {
    super(context);
  }

  public RoundedWebView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  protected void onDraw(Canvas canvas) {
    // The radius is in dp: 10 dp is 20 px at density 2.
    float radius = Util.dpToPx(getContext(), CORNER_RADIUS_DP);
    // The canvas is scrolled with the page, so the clip follows the scroll position.
    mClipRect.set(getScrollX(), getScrollY(), getScrollX() + getWidth(), getScrollY() + getHeight());
    mClipPath.reset();
    mClipPath.addRoundRect(mClipRect, radius, radius, Path.Direction.CW);
    // The clip is set before super.onDraw so that the page is drawn only inside the rounded
    // corners.
    canvas.clipPath(mClipPath);
    super.onDraw(canvas);
  }
}
