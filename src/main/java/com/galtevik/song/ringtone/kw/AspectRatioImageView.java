package com.galtevik.song.ringtone.kw;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * Extends android.widget.ImageView to support preserving the aspect ratio of the
 * source drawable, and optionally limiting its size by that of another view.
 */
public class AspectRatioImageView extends ImageView {
  /** If set alone, then the height of the image will be adjusted to the correct ratio for the current width. */
  private final boolean adjustWidth;
  /** If set alone, then the width of the image will be adjusted to the correct ratio for the current height. */
  private final boolean adjustHeight;
  /** Optional reference view, used for maxHeight and maxWidth calculations. */
  private final int referenceViewId;
   /** If a reference view is used, the maximum image height is that of the reference view times this ratio. */
  private final double heightRatio;
  /**
   * If a reference view is used, the maximum image width is that of the reference view times this ratio.
   */
  private final double widthRatio;

  public AspectRatioImageView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);

    // All values are read before recycle(), because the TypedArray must not be used after it.
    TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);

    // The adjust value is a bit set: 1 sets adjustWidth, 2 sets adjustHeight, and 3 sets both. If
    // the attribute is absent, both stay false.
    int adjust = a.getInt(R.styleable.AspectRatioImageView_adjust, 0);
    adjustWidth = (adjust & 1) == 1;
    adjustHeight = (adjust & 2) == 2;

    referenceViewId = a.getResourceId(R.styleable.AspectRatioImageView_referenceView, View.NO_ID);
    // Both ratios default to 1. When both are 1, onMeasure skips the reference view lookup
    // entirely.
    widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
    heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);

    a.recycle();
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    int widthMode = MeasureSpec.getMode(widthMeasureSpec);
    int heightMode = MeasureSpec.getMode(heightMeasureSpec);
    int widthSize = MeasureSpec.getSize(widthMeasureSpec);
    int heightSize = MeasureSpec.getSize(heightMeasureSpec);

    int horizPadding = getPaddingLeft() + getPaddingRight();
    int vertPadding = getPaddingTop() + getPaddingBottom();
    // Limits exclude padding, and the padding is added back when the EXACTLY specs are built. The
    // spec size is used whatever the spec mode is.
    double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - horizPadding;
    double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - vertPadding;

    if ((referenceViewId != View.NO_ID) && ((widthRatio != 1) || (heightRatio != 1))) {
      // Walk up the view hierarchy looking for the reference view.
      ViewParent vp = getParent();

      while (vp != null) {
        View v = (View) vp;

        // The nearest ancestor with the id wins. The loop stops there, even when that view has no
        // layout params.
        if (v.getId() == referenceViewId) {
          // Found the reference view. Use it's size as the maximum size to constrain the ImageView to.
          ViewGroup.LayoutParams lp = v.getLayoutParams();

          if (lp != null) {
            // A positive layout width is an explicit pixel size. MATCH_PARENT and WRAP_CONTENT are
            // negative, so the measured width is used instead. E.g. width 400, ratio 0.5 and
            // padding 20 give 180.
            double widthLimit = (lp.width > 0) ? lp.width : v.getMeasuredWidth();
            widthLimit *= widthRatio;
            widthLimit -= horizPadding;

            double heightLimit;
            if (lp.height > 0) {
              heightLimit = lp.height * heightRatio - vertPadding;
            } else {
              heightLimit = v.getMeasuredHeight() * heightRatio - vertPadding;
            }

            // Limits only tighten: a non-positive or larger limit leaves the spec size in place.
            if ((widthLimit > 0) && (maxWidth > widthLimit)) {
              maxWidth = widthLimit;
            }

            if ((heightLimit > 0) && (maxHeight > heightLimit)) {
              maxHeight = heightLimit;
            }
          }

          break;
        }

        vp = v.getParent();
      }
    }

    Drawable d = getDrawable();

    if (d != null) {
      if (adjustWidth && adjustHeight) {
        // both width and height can be reset to the needed size (uses as much space as possible, up to the maximums)
        double iWidth = d.getIntrinsicWidth();
        double iHeight = d.getIntrinsicHeight();

        // A drawable without an intrinsic size reports -1 and falls back to the plain measure.
        if ((iWidth > 0) && (iHeight > 0)) {
          double ratioW = Math.abs(maxWidth / iWidth);

          double ratioH = Math.abs(maxHeight / iHeight);

          // The smaller scale keeps both sides within their limits. E.g. a 100x50 drawable with
          // limits 300x400 gives scales 3 and 8, and 3 yields 300x150.
          ratioW = Math.min(ratioW, ratioH);

          iWidth *= ratioW;
          iHeight *= ratioW;

          // Adding 0.5 before the int cast rounds to the nearest pixel for non-negative sizes.
          int newWidth = (int) (iWidth + 0.5D);
          int newHeight = (int) (iHeight + 0.5D);

          super.onMeasure(MeasureSpec.makeMeasureSpec(newWidth + horizPadding, MeasureSpec.EXACTLY),
                          MeasureSpec.makeMeasureSpec(newHeight + vertPadding, MeasureSpec.EXACTLY));
        } else {
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
      } else if (adjustWidth) {
        // reset height to fit the max width while retaining aspect ratio
        double iWidth = d.getIntrinsicWidth();

        if (iWidth > 0) {
          double dWidth = maxWidth;

          double dHeight = dWidth * d.getIntrinsicHeight();
          dHeight /= iWidth;

          int newHeight = (int) (0.5 + dHeight);

          // The width spec passes through unchanged and only the height is forced. E.g. max width
          // 200 and a 100x50 drawable give height 100 plus padding.
          super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(newHeight + vertPadding, MeasureSpec.EXACTLY));
        } else {
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
      } else if (adjustHeight) {
        // reset width to fit the max height while retaining aspect ratio
        double iHeight = d.getIntrinsicHeight();

        if (iHeight > 0) {
          double dHeight = maxHeight;

          double dWidth = dHeight * d.getIntrinsicWidth();
          dWidth /= iHeight;

          int newWidth = (int) (0.5 + dWidth);

          // This mirrors the width case: a 50x100 drawable with max height 200 gives width 100
          // plus padding.
          super.onMeasure(MeasureSpec.makeMeasureSpec(newWidth + horizPadding, MeasureSpec.EXACTLY), heightMeasureSpec);
        } else {
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
      } else {
        // don't reset either height or width
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      }
    } else {
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
  }

}
