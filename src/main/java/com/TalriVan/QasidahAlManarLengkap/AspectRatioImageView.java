/*
 * Measures an image view so its content keeps the drawable's aspect ratio, either deriving the
 * height from the width, deriving the width from the height, or fitting both. The available size
 * can first be capped at a scaled share of a chosen ancestor's size. The result goes to
 * ImageView's own measuring as exact specs with padding added back.
 */
package com.TalriVan.QasidahAlManarLengkap;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

	private final boolean heightFromWidth;
	private final boolean widthFromHeight;
	private final int referenceViewId;
	private final double widthRatio;
	private final double heightRatio;
	
	
	public AspectRatioImageView(final Context context, final AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// Attribute 0 is a bit mask: 1 sets heightFromWidth, 2 sets widthFromHeight, and 3 sets
		// both.
		heightFromWidth = ((a.getInt(0, 0) & 1) == 1) ? true : false;
		widthFromHeight = ((a.getInt(0, 0) & 2) == 2) ? true : false;
		// -1 means there is no reference ancestor; both ratios default to 1.
		referenceViewId = a.getResourceId(2, -1);
		widthRatio = a.getFloat(3, 1);
		heightRatio = a.getFloat(1, 1);
		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		final int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		
		final int paddingXSum = getPaddingLeft() + getPaddingRight();
		final int paddingYSum = getPaddingTop() + getPaddingBottom();
		
		// Spec sizes are used whatever their mode, minus padding, so all later maths works on the
		// content box.
		double measuredWidth = widthSize - paddingXSum;
		double measuredHeight = heightSize - paddingYSum;
		
		double maxWidth, maxHeight;
		
		// With both ratios at 1 the ancestor cap is skipped, even when an id is set.
		if (referenceViewId != -1 && ! (widthRatio == 1 && heightRatio == 1)) {
			// Read the dimensions of the reference view and restrict the
			// measured sizes accordingly:
			View parent = (View) getParent();
			while (true) {
				if (parent == null)
					break;
				if (parent.getId() == referenceViewId) {
					// The first parent with the given ID is the one we're
					// interested in:
					final ViewGroup.LayoutParams layoutParams = parent.getLayoutParams();
					if (layoutParams != null) {
						// A fixed layout size wins; MATCH_PARENT and WRAP_CONTENT are negative, so
						// the measured size is used instead. For example, a width of 600, a ratio
						// of 0.5 and padding of 20 give a cap of 280.
						if (layoutParams.width > 0)
							maxWidth = layoutParams.width;
						else
							maxWidth = parent.getMeasuredWidth();
						maxWidth *= widthRatio;
						maxWidth -= paddingXSum;
						
						if (layoutParams.height > 0)
							maxHeight = layoutParams.height;
						else
							maxHeight = parent.getMeasuredHeight();
						maxHeight = maxHeight * heightRatio - paddingYSum;
						
						// A cap of zero or less is ignored rather than shrinking the view.
						if (maxWidth > 0 && measuredWidth > maxWidth)
							measuredWidth = maxWidth;
						if (maxHeight > 0 && measuredHeight > maxHeight)
							measuredHeight = maxHeight;
					}
					break;
				}
				parent = (View) parent.getParent();
			}
		}
		
		final Drawable d = getDrawable();
		if (d != null) {
			double dRatio, dx, dy, ratio;
			if (heightFromWidth && widthFromHeight) {
				// Both dimensions are to be calculated from their opposites:
				dx = d.getIntrinsicWidth();
				dy = d.getIntrinsicHeight();
				// Drawables without an intrinsic size report -1 and fall through to plain
				// ImageView measuring.
				if (dx > 0 && dy > 0) {
					dRatio = measuredWidth / dx;
					ratio = measuredHeight / dy;
					// The smaller scale keeps the image inside both bounds. Content of 300x200 and
					// a 100x100 drawable give scales of 3 and 2, so 2 wins and the view is 200x200
					// plus padding. Adding 0.5 makes the int cast round to nearest.
					dRatio = Math.min(Math.abs(dRatio), Math.abs(ratio));
					dx *= dRatio;
					dx = dx + 0.5;
					dx += paddingXSum;
					widthMeasureSpec = MeasureSpec.makeMeasureSpec((int) dx, MeasureSpec.EXACTLY);
					dy *= dRatio;
					dy = dy + 0.5;
					dy += paddingYSum;
					heightMeasureSpec = MeasureSpec.makeMeasureSpec((int) dy, MeasureSpec.EXACTLY);
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
					return;
				}
			} else if (heightFromWidth) {
				// The height is to be calculated from the drawable's aspect
				// ratio and the given width:
				dx = d.getIntrinsicWidth();
				if (dx > 0) {
					dy = d.getIntrinsicHeight();
					// Only the height spec changes; the width spec passes through. A width of 300
					// and a 400x200 drawable give a height of 150 plus padding.
					dy = measuredWidth * dy / dx;
					dy = dy + 0.5;
					heightMeasureSpec = MeasureSpec.makeMeasureSpec((int) dy + paddingYSum, MeasureSpec.EXACTLY);
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
					return;
				}
			} else if (widthFromHeight) {
				// The width is to be calculated from the drawable's aspect
				// ratio and the given height:
				dy = d.getIntrinsicHeight();
				if (dy > 0) {
					dx = d.getIntrinsicWidth();
					dx = measuredHeight * dx / dy;
					dx = dx + 0.5;
					widthMeasureSpec = MeasureSpec.makeMeasureSpec((int) dx + paddingXSum, MeasureSpec.EXACTLY);
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
					return;
				}
			}
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

}
