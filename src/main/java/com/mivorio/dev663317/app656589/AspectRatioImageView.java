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
	 * Bit 1 of the first styled attribute; the view's height is derived from its width and the
	 * drawable's aspect ratio.
	 */
	private final boolean adjustWidthFromHeight;
	/**
	 * Bit 2 of the same flags attribute; the width is derived from the height. With both bits set
	 * the image is fitted inside both bounds.
	 */
	private final boolean adjustHeightFromWidth;
	/**
	 * -1 when the attribute is absent, which turns off the ancestor-size constraint in onMeasure.
	 */
	private final int parentViewId;
	private final double widthFactor;
	private final double heightFactor;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Attributes are read by index into Attrs.Styleable.AspectRatioImageView, so the indexes
		// below must follow that array's order.
		TypedArray a = context.obtainStyledAttributes(attrs, Attrs.Styleable.AspectRatioImageView, defStyle, 0);
		// The first attribute is a set of flags: 1 and 2 select which dimension is adjusted.
		adjustWidthFromHeight = (a.getInt(0, 0) & 1) == 1;
		adjustHeightFromWidth = (a.getInt(0, 0) & 2) == 2;
		// Index 2 is the ancestor id, index 3 the width factor and index 1 the height factor; both
		// factors default to 1.
		parentViewId = a.getResourceId(2, -1);
		widthFactor = a.getFloat(3, 1f);
		heightFactor = a.getFloat(1, 1f);
		// The TypedArray must be recycled once the values are copied into the final fields.
		a.recycle();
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
		if (parentViewId != -1 && (widthFactor != 1f || heightFactor != 1f)) {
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

		Drawable dr = getDrawable();
		if (dr != null) {
			if (adjustWidthFromHeight && adjustHeightFromWidth) {
				double dw = dr.getIntrinsicWidth();
				double dh = dr.getIntrinsicHeight();
				if (dw > 0 && dh > 0) {
					// The smaller scale keeps the image inside both bounds. For example, a 200x100
					// drawable in 300x300 uses min(1.5, 3) = 1.5, giving 300x150.
					double ratio = Math.min(Math.abs(width / dw), Math.abs(height / dh));
					// Adding 0.5 before the int cast rounds to the nearest pixel. Padding is added
					// back because the ratio was computed on the content area.
					int widthInt = (int)(dw * ratio + 0.5);
					int heightInt = (int)(dh * ratio + 0.5);
					super.onMeasure(MeasureSpec.makeMeasureSpec(widthInt + hPadding, MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec(heightInt + vPadding, MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (adjustWidthFromHeight) {
				// A drawable with no intrinsic size reports -1, so a non-positive width falls back
				// to the default measurement.
				double widthRatio = dr.getIntrinsicWidth();
				if (widthRatio > 0) {
					// For example, a 300px content width and a 200x100 drawable give a height of
					// 150.
					height = width * dr.getIntrinsicHeight() / widthRatio;
					int heightInt = (int)(height + 0.5);
					super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(heightInt + vPadding, MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (adjustHeightFromWidth) {
				double heightRatio = dr.getIntrinsicHeight();
				if (heightRatio > 0) {
					// For example, a 150px content height and a 200x100 drawable give a width of
					// 300.
					width = height * dr.getIntrinsicWidth() / heightRatio;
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
