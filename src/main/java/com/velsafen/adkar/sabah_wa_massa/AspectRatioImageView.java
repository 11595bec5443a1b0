/*
 * Sizes an ImageView from its drawable's aspect ratio. It can derive the height from the available
 * width, derive the width from the available height, or scale the image to fit both. Before that,
 * it can shrink the available space to a fraction of the size of the nearest ancestor with a given
 * id. It falls back to normal ImageView measuring when there is no drawable, when the needed
 * intrinsic size is unknown, or when no scale mode is set.
 */
package com.velsafen.adkar.sabah_wa_massa;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * 
 * This class is a type of ImageView that sizes itself according to the 
 * aspect ratio of the source image, deriving the height from the width, 
 * the width from the height, or fitting both, optionally limited by a 
 * fraction of an ancestor view's size.
 *
 */
public class AspectRatioImageView extends ImageView {
	/**
	 * Id of the ancestor whose size caps the measured space. It is -1 when the attribute is
	 * absent, which turns the cap off.
	 */
	private final int ratioTargetId;
	/**
	 * Fractions of the target ancestor's width and height. When both are 1.0, the ancestor search
	 * is skipped even if a target id is set.
	 */
	private final double heightRatio, widthRatio;
	private final boolean scaleHeightFromWidth;
	private final boolean scaleWidthFromHeight;
			
	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		// Attribute indices: 0 scale mode flags, 1 height ratio, 2 ratio target id, 3 width ratio.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // Both modes come from one flags attribute: bit 0x01 derives height from width and bit
        // 0x02 derives width from height. A value of 3 sets both, which fits the image inside the
        // available box.
        scaleHeightFromWidth = (0x01 & a.getInt(0, 0)) == 0x01;
        scaleWidthFromHeight = (0x02 & a.getInt(0, 0)) == 0x02;
        ratioTargetId = a.getResourceId(2, -1);
        widthRatio = a.getFloat(3, 1.0f);
        heightRatio = a.getFloat(1, 1.0f);
        a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int mWidthPadding = this.getPaddingLeft() + this.getPaddingRight();
        int mHeightPadding = this.getPaddingTop() + this.getPaddingBottom();
        // Only the spec sizes are used; the MeasureSpec mode is not consulted. The padding is
        // removed so that the ratios apply to the content box.
        double mWidth = MeasureSpec.getSize(widthMeasureSpec) - mWidthPadding;
        double mHeight = MeasureSpec.getSize(heightMeasureSpec) - mHeightPadding;
		
		/*
		 * Now see if the target has explicit dimensions, and if so, use them.
		 */
		if (ratioTargetId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {
			View target;
			View parentView = (View) this.getParent();
			while (parentView != null) {
				// The first matching ancestor, searched outward, is used and the loop stops there.
				if (parentView.getId() == ratioTargetId) {
					target = parentView;
					
					double targetSize = 0.0;
					
					ViewGroup.LayoutParams lp = target.getLayoutParams();
					if (lp != null) {
						// A positive layout width is an explicit pixel size. Otherwise
						// (MATCH_PARENT or WRAP_CONTENT) the width measured in the ancestor's last
						// pass is used. For example, lp.width 600, widthRatio 0.5 and 20 padding
						// give 280, so an available 400 becomes 280.
						if (lp.width > 0) {
							targetSize = lp.width * widthRatio - mWidthPadding;
						} else {
							targetSize = target.getMeasuredWidth() * widthRatio - mWidthPadding;
						}
						// The target only ever shrinks the available space, and a zero or negative
						// target size is ignored.
						if (targetSize > 0 && mWidth > targetSize) {
							mWidth = targetSize;
						}
						if (lp.height > 0) {
							targetSize = lp.height * heightRatio - mHeightPadding;
						} else {
							targetSize = target.getMeasuredHeight() * heightRatio - mHeightPadding;
						}
						if (targetSize > 0 && mHeight > targetSize) {
							mHeight = targetSize;
						}
					}
					break;
				}
				// The root's parent is not a View, so the search ends there.
				parentView = parentView.getParent() instanceof View ? (View) parentView.getParent() : null;
			}
		}

        Drawable mDrawable = getDrawable();
        if (mDrawable == null) {
        	super.onMeasure(widthMeasureSpec, 
        			heightMeasureSpec);
        } else {
        	// Both modes: one scale factor fits the drawable. For example, a 300x300 space with a
        	// 200x100 drawable gives wr 1.5 and hr 3, so scale is 1.5 and the result is 300x150
        	// plus padding, both EXACTLY.
        	if (scaleHeightFromWidth && scaleWidthFromHeight) {
        		double mDrawableWidth = mDrawable.getIntrinsicWidth();
        		double mDrawableHeight = mDrawable.getIntrinsicHeight();
        		// Drawables without an intrinsic size report -1, so no ratio can be formed.
        		if (mDrawableWidth <= 0.0 || mDrawableHeight <= 0.0) {
        			super.onMeasure(widthMeasureSpec, 
        					heightMeasureSpec);
        		} else {
        			double wr = Math.abs(mWidth/mDrawableWidth);
        			double hr = Math.abs(mHeight/mDrawableHeight);
        			double scale = Math.min(wr, hr);

					// Adding 0.5 before the int cast rounds to the nearest pixel instead of
					// truncating.
					int width = (int) (mDrawableWidth * scale + 0.5) + mWidthPadding;
					int height = (int) (mDrawableHeight * scale + 0.5) + mHeightPadding;

					super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), 
							MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        		}
        	} else if (scaleHeightFromWidth) {
        		double drawableWidth = mDrawable.getIntrinsicWidth();
            	double height;
            	// The width spec passes through unchanged and only the height is forced. For
            	// example, width 300 with a 200x100 drawable gives height 150.
            	if (drawableWidth > 0.0) {
        			height = mWidth * mDrawable.getIntrinsicHeight() / drawableWidth;
        			
        			super.onMeasure(widthMeasureSpec, 
        					MeasureSpec.makeMeasureSpec((int) (height + 0.5) + mHeightPadding, MeasureSpec.EXACTLY));
        		} else {
        			super.onMeasure(widthMeasureSpec, 
        					heightMeasureSpec);
        		}
        		
        	} else if (scaleWidthFromHeight) {
        		double drawableHeight = mDrawable.getIntrinsicHeight();
            	double width;
            	// This mirrors the height case: the height spec is kept and the width is forced.
            	// For example, height 150 with a 200x100 drawable gives width 300.
            	if (drawableHeight > 0.0) {
        			width = mHeight * mDrawable.getIntrinsicWidth() / drawableHeight;
        			
        			super.onMeasure(MeasureSpec.makeMeasureSpec((int) (width + 0.5) + mWidthPadding, MeasureSpec.EXACTLY), 
        					heightMeasureSpec);
        		} else {
        			super.onMeasure(widthMeasureSpec, 
        					heightMeasureSpec);
        		}
        		
        	} else {
        		// With no scale mode set, the view measures like a plain ImageView.
        		super.onMeasure(widthMeasureSpec, 
        				heightMeasureSpec);
        	}
        }
	}
}
