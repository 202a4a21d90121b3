/*
 * Sizes an ImageView from its drawable's intrinsic proportions during measurement. The constructor
 * reads a bit-flag mode, an optional ancestor id, and width and height fractions from XML
 * attributes. onMeasure first limits the content size to the spec size minus padding. When an
 * ancestor and a fraction are configured, it also caps that size at a fraction of the ancestor's
 * size. It then rewrites one or both measure specs as EXACTLY before delegating to ImageView, and
 * passes the incoming specs through when no rule applies.
 */
package com.mivorio.dev759478.app844942;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * ImageView subclass that adjusts its width or height to maintain the intrinsic aspect ratio.
 * It can derive its height from its width, its width from its height, or fit both within the available space.
 */
public class AspectRatioImageView extends ImageView {
	private final boolean heightFromWidth;
	private final boolean widthFromHeight;
	private final int ratioParentId;
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// Bit 0x01 of aspectMode derives height from width and bit 0x02 derives width from height;
		// a value of 3 sets both, which fits the image inside the available box, and the default 0
		// sets neither.
		this.heightFromWidth = ((a.getInt(R.styleable.AspectRatioImageView_aspectMode, 0) & 0x01) == 0x01);
		this.widthFromHeight = ((a.getInt(R.styleable.AspectRatioImageView_aspectMode, 0) & 0x02) == 0x02);
		// NO_ID means no ancestor is used; onMeasure skips the ancestor walk in that case.
		this.ratioParentId = a.getResourceId(R.styleable.AspectRatioImageView_ratioParent, View.NO_ID);
		// Both fractions default to 1.0, and onMeasure consults the ancestor only when at least
		// one of them differs from 1.0.
		this.widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0F);
		this.heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0F);
		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int measureMode = MeasureSpec.EXACTLY;

		int specSizeWidth = MeasureSpec.getSize(widthMeasureSpec);
		int specSizeHeight = MeasureSpec.getSize(heightMeasureSpec);
		int horzPad = this.getPaddingLeft() + this.getPaddingRight();
		int vertPad = this.getPaddingTop() + this.getPaddingBottom();
		double maxWidth = specSizeWidth - horzPad;
		double maxHeight = specSizeHeight - vertPad;

		if ((ratioParentId != View.NO_ID) && ((widthRatio != 1.0) || (heightRatio != 1.0))) { //Constrain to a fraction of the given ancestor's size
			ViewParent parent = getParent();
			while (parent != null) {
				View parentView = (View) parent;
				if (parentView.getId() == ratioParentId) {
					ViewGroup.LayoutParams params = parentView.getLayoutParams();
					if (params != null) {
						// A positive explicit layout size wins; MATCH_PARENT and WRAP_CONTENT are
						// negative, so the ancestor's last measured size is used instead, which
						// may still be 0 before it has been measured.
						double parentWidth = params.width > 0 ? params.width : parentView.getMeasuredWidth();
						double parentHeight = params.height > 0 ? params.height : parentView.getMeasuredHeight();
						parentWidth = (parentWidth * widthRatio) - horzPad;
						parentHeight = (parentHeight * heightRatio) - vertPad; 
						// Limits can only shrink, and a non-positive result is ignored; e.g. an
						// ancestor 400 wide with widthRatio 0.5 and horzPad 20 gives 180, which
						// replaces a spec-derived limit of 280.
						if ((parentWidth > 0) && (maxWidth > parentWidth)) {
							maxWidth = parentWidth;
						}
						if ((parentHeight > 0) && (maxHeight > parentHeight)) {
							maxHeight = parentHeight;
						}
					}
					// The walk stops at the first ancestor with the matching id, even when it has
					// no layout params.
					break;
				}
				parent = parentView.getParent();
			}
		}

		final Drawable drawable = getDrawable();
		if (drawable != null) {
			if (heightFromWidth && widthFromHeight) {
				double drawableWidth = drawable.getIntrinsicWidth();
				double drawableHeight = drawable.getIntrinsicHeight();
				if ((drawableWidth > 0) && (drawableHeight > 0)) {
					// Taking the smaller scale makes the image fit both limits; e.g. a 200x100
					// drawable in a 300x300 box gives scaleX 1.5 and scaleY 3.0, so the view
					// becomes 300x150 plus padding, with the +0.5 rounding to the nearest pixel.
					double scaleX = Math.abs(maxWidth / drawableWidth);
					double scaleY = Math.abs(maxHeight / drawableHeight);
					double scale = Math.min(scaleX, scaleY);
					int width = (int) (0.5 + (scale * drawableWidth)) + horzPad;
					int height = (int) (0.5 + (scale * drawableHeight)) + vertPad;

					widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, measureMode);
					heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, measureMode);

					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
					return;
				}
			} else if (heightFromWidth) {
				double drawableWidth = drawable.getIntrinsicWidth();
				if (drawableWidth > 0) {
					// The width spec is kept as passed; e.g. a content width of 300 and a 200x100
					// drawable give a height of 150 plus vertical padding.
					heightMeasureSpec = MeasureSpec.makeMeasureSpec((int)(0.5 + (maxWidth * drawable.getIntrinsicHeight() / drawableWidth)) + vertPad, measureMode);
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
					return;
				}
			} else if (widthFromHeight) {
				double drawableHeight = drawable.getIntrinsicHeight();
				if (drawableHeight > 0) {
					// Mirrors the branch above: a content height of 150 with a 200x100 drawable
					// gives a width of 300 plus horizontal padding.
					widthMeasureSpec = MeasureSpec.makeMeasureSpec((int)(0.5 + (maxHeight * drawable.getIntrinsicWidth() / drawableHeight)) + horzPad, measureMode);
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
					return;
				}
			}
		}

		// Reached with no drawable, with mode 0, or when a needed intrinsic dimension is not
		// positive, as for drawables that report -1.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
