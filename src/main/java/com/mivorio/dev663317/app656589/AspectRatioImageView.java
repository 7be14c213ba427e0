package com.mivorio.dev663317.app656589;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * A View that displays an image with various settings to control the layout of the image within the view.
 */
public class AspectRatioImageView extends ImageView {

	/**
	 * Bit 1 (the height flag) of the adjust attribute; the view's height is derived from its width
	 * and the drawable's aspect ratio.
	 */
	private final boolean adjustHeightFromWidth;
	/**
	 * Bit 2 (the width flag) of the same attribute; the width is derived from the height. With both
	 * bits set the image is fitted inside both bounds.
	 */
	private final boolean adjustWidthFromHeight;
	/**
	 * View.NO_ID when the attribute is absent, which turns off the ancestor-size constraint in
	 * onMeasure.
	 */
	private final int parentViewId;
	private final double widthFactor;
	private final double heightFactor;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// adjust is a set of flags: height (1) and width (2) select which dimension is adjusted.
		adjustHeightFromWidth = (attributes.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1;
		adjustWidthFromHeight = (attributes.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2;
		// parentView is the ancestor id; both factors default to 1.
		parentViewId = attributes.getResourceId(R.styleable.AspectRatioImageView_parentView, View.NO_ID);
		widthFactor = attributes.getFloat(R.styleable.AspectRatioImageView_widthFactor, 1f);
		heightFactor = attributes.getFloat(R.styleable.AspectRatioImageView_heightFactor, 1f);
		// The TypedArray must be recycled once the values are copied into the final fields.
		attributes.recycle();
	}

	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		double width;
		double height;

		int hPadding = getPaddingLeft() + getPaddingRight();
		int vPadding = getPaddingTop() + getPaddingBottom();

		// Subtract padding
		width = MeasureSpec.getSize(widthMeasureSpec) - hPadding;
		height = MeasureSpec.getSize(heightMeasureSpec) - vPadding;

		// If a parent view has been set, subtract from it too.
		if (parentViewId != View.NO_ID && (widthFactor != 1f || heightFactor != 1f)) {
			View parent = (View) this.getParent();

			// Find the parent hierarchically via the parentViewId.
			while (parent != null && parent.getId() != parentViewId) {
				parent = (View) parent.getParent();
			}

			if (parent != null) {
				ViewGroup.LayoutParams lp = parent.getLayoutParams();
				if (lp != null) {
					int parentWidth;
					// A fixed layout size is used when it is positive; MATCH_PARENT and
					// WRAP_CONTENT are negative and fall back to the measured size, which may
					// still be 0 before the ancestor is measured.
					if (lp.width > 0) {
						parentWidth = lp.width; // Use the layout value
					} else {
						parentWidth = parent.getMeasuredWidth(); // Measured parent width
					}

					// Recalculate view dimensions with width / height factors set.
					double newWidth = parentWidth * widthFactor - hPadding;
					double newHeight;

					if (lp.height > 0) {
						newHeight = lp.height * heightFactor - vPadding;
					} else {
						newHeight = parent.getMeasuredHeight() * heightFactor - vPadding;
					}

					// If a smaller width / height was calculated, use that instead.
					if (newWidth > 0 && width > newWidth) {
						width = newWidth;
					}
					if (newHeight > 0 && height > newHeight) {
						height = newHeight;
					}
				}
			}
		}

		Drawable drawable = getDrawable();
		if (drawable != null) {
			if (adjustHeightFromWidth && adjustWidthFromHeight) {
				double drawableWidth = drawable.getIntrinsicWidth();
				double drawableHeight = drawable.getIntrinsicHeight();
				if (drawableWidth > 0 && drawableHeight > 0) {
					// The smaller scale keeps the image inside both bounds. For example, a 200x100
					// drawable in 300x300 uses min(1.5, 3) = 1.5, giving 300x150.
					double ratio = Math.min(Math.abs(width / drawableWidth), Math.abs(height / drawableHeight));
					// Adding 0.5 before the int cast rounds to the nearest pixel. Padding is added
					// back because the ratio was computed on the content area.
					int widthInt = (int)(drawableWidth * ratio + 0.5);
					int heightInt = (int)(drawableHeight * ratio + 0.5);
					super.onMeasure(MeasureSpec.makeMeasureSpec(widthInt + hPadding, MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec(heightInt + vPadding, MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (adjustHeightFromWidth) {
				// A drawable with no intrinsic size reports -1, so a non-positive width falls back
				// to the default measurement.
				double intrinsicWidth = drawable.getIntrinsicWidth();
				if (intrinsicWidth > 0) {
					// For example, a 300px content width and a 200x100 drawable give a height of
					// 150.
					height = width * drawable.getIntrinsicHeight() / intrinsicWidth;
					int heightInt = (int)(height + 0.5);
					super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(heightInt + vPadding, MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (adjustWidthFromHeight) {
				double intrinsicHeight = drawable.getIntrinsicHeight();
				if (intrinsicHeight > 0) {
					// For example, a 150px content height and a 200x100 drawable give a width of
					// 300.
					width = height * drawable.getIntrinsicWidth() / intrinsicHeight;
					int widthInt = (int)(width + 0.5);
					super.onMeasure(MeasureSpec.makeMeasureSpec(widthInt + hPadding, MeasureSpec.EXACTLY), heightMeasureSpec);
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

}
