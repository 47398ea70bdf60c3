/*
 * An ImageView that sizes itself to keep its drawable's intrinsic proportions, deriving the height
 * from the width, the width from the height, or both from the space the measure specs offer.
 * Before scaling, that space can be capped by a fraction of a chosen ancestor's size, which is
 * found by walking up the parent chain in each measure pass. The styled attributes are read once
 * in the constructor into final fields, and onMeasure uses them on every pass.
 */
package com.mivorio.dev850235.app977764;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
	private final boolean adjustHeight;
	private final boolean adjustWidth;
	private final int parentId;
	private final double widthRatio;
	private final double heightRatio;
	
	public AspectRatioImageView(final Context context, final AttributeSet attribute_set) {
		this(context, attribute_set, 0);
	}
	
	public AspectRatioImageView(final Context context, final AttributeSet attribute_set, final int default_style) {
		super(context, attribute_set, default_style);
		// load attributes
		final TypedArray a = context.obtainStyledAttributes(attribute_set, R.styleable.AspectRatioImageView,
				default_style, 0);
		// aspectFit is read as a bit set: bit 1 lets the height follow the width, and bit 2 lets
		// the width follow the height. A value of 3 sets both, so the drawable is scaled to fit
		// inside both limits.
		adjustHeight = (a.getInt(R.styleable.AspectRatioImageView_aspectFit, 0) & 1) == 1;
		adjustWidth = (a.getInt(R.styleable.AspectRatioImageView_aspectFit, 0) & 2) == 2;
		// NO_ID means no ancestor cap.
		parentId = a.getResourceId(R.styleable.AspectRatioImageView_aspectParent, View.NO_ID);
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_aspectWidthRatio, 1.0f);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_aspectHeightRatio, 1.0f);
		a.recycle();
	}
	
	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		final int padWidth = getPaddingLeft() + getPaddingRight();
		final int padHeight = getPaddingTop() + getPaddingBottom();
		// Constraint by the parent width.
		double reqW = MeasureSpec.getSize(widthMeasureSpec) - padWidth;
		double reqH = MeasureSpec.getSize(heightMeasureSpec) - padHeight;
		// Obtain the parent view and get its layout params.
		if ((parentId != View.NO_ID) && ((widthRatio != 1.0) || (heightRatio != 1.0))) {
			View pv = (View) getParent();
			while (pv != null) {
				if (pv.getId() == parentId) {
					final ViewGroup.LayoutParams pLp = pv.getLayoutParams();
					if (pLp != null) {
						// A fixed layout size is used before the measured size, because
						// match_parent and wrap_content are negative values. For example, an
						// ancestor width of 800 with widthRatio 0.5 and 20 of padding gives 380,
						// which replaces reqW only if it is smaller; a cap of zero or less is
						// ignored.
						final double reqW2 = ((pLp.width > 0) ? pLp.width : pv.getMeasuredWidth()) * widthRatio
								- padWidth;
						final double reqH2 = ((pLp.height > 0) ? pLp.height : pv.getMeasuredHeight()) * heightRatio
								- padHeight;
						if ((reqW2 > 0) && (reqW > reqW2)) {
							reqW = reqW2;
						}
						if ((reqH2 > 0) && (reqH > reqH2)) {
							reqH = reqH2;
						}
					}
					// The walk stops at the first ancestor with the id, even when its layout
					// params are null.
					break;
				}
				// The root view's parent is no View: the walk ends there.
				pv = pv.getParent() instanceof View ? (View) pv.getParent() : null;
			}
		}
		Drawable dr;
		if ((dr = getDrawable()) != null) {
			// A drawable with no intrinsic size reports -1, so each branch falls back to plain
			// measuring when the size it divides by is not positive.
			if (adjustHeight && adjustWidth) {
				double w = dr.getIntrinsicWidth();
				double h = dr.getIntrinsicHeight();
				if ((w > 0) && (h > 0)) {
					// For a 200x100 drawable with reqW and reqH both 300, r = min(1.5, 3.0) = 1.5,
					// which gives 300x150 plus padding. Math.abs keeps r from going negative when
					// the padding is larger than the offered size.
					final double r = Math.min(Math.abs(reqW / w), Math.abs(reqH / h));
					super.onMeasure(MeasureSpec.makeMeasureSpec((int) (w * r + 0.5) + padWidth, MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec((int) (h * r + 0.5) + padHeight, MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (adjustHeight) {
				final double w = dr.getIntrinsicWidth();
				if (w > 0) {
					// With reqW 300 and a 200x100 drawable the height is 150; adding 0.5 before
					// the int cast rounds to the nearest pixel.
					reqH = reqW * dr.getIntrinsicHeight() / w;
					super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int) (reqH + 0.5) + padHeight,
							MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (adjustWidth) {
				final double h = dr.getIntrinsicHeight();
				if (h > 0) {
					reqW = reqH * dr.getIntrinsicWidth() / h;
					super.onMeasure(MeasureSpec
							.makeMeasureSpec((int) (reqW + 0.5) + padWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else {
				// With neither bit set, the drawable is measured as in a plain ImageView.
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
			return;
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
