/*
 * Looks up colours and resource ids in the context's theme or in a given theme resource. It
 * derives icon colours from a text colour by replacing only the alpha byte and keeping red, green
 * and blue. toInactiveColor halves the alpha of a colour such as toIconColor's result.
 */
package com.mivorio.dev850235.app977764;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Colours and resources looked up in themes.
 */
final class ThemeUtils {
	/** Alpha of icons drawn in a text colour: 0xdf, 223 of 255. */
	private static final int ICON_ALPHA = 0xdf;

	private ThemeUtils() {
	}

	/** The resource id that a theme attribute points at, or 0. */
	static int getAttrResId(Context context, int attr) {
		TypedValue value = new TypedValue();
		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	/** The primary text colour of a theme or theme overlay; black when it sets none. */
	static int getTextColor(Context context, int themeResId) {
		TypedArray a = context.obtainStyledAttributes(themeResId, new int[] { android.R.attr.textColorPrimary });
		int color = a.getColor(0, Color.BLACK);
		// recycle returns the array to a shared pool, so the array must not be read after this
		// line.
		a.recycle();
		return color;
	}

	/** The text colour at the alpha of icons. White gives 0xdfffffff. */
	static int toIconColor(int textColor) {
		return (textColor & 0x00ffffff) | (ICON_ALPHA << 24);
	}

	/** The text colour at half the alpha of the normal icon colour, for controls that are off. */
	static int toInactiveColor(int textColor, int normalColor) {
		// With the icon alpha 0xdf (223), half is 111, which is 0x6f, so white text gives
		// 0x6fffffff.
		return (textColor & 0x00ffffff) | ((Color.alpha(normalColor) / 2) << 24);
	}

	/** The colour of a theme attribute, or 0 when the theme has none. */
	static int getAttrColor(Context context, int attr) {
		TypedArray a = context.obtainStyledAttributes(new int[] { attr });
		int color = a.getColor(0, 0);
		a.recycle();
		return color;
	}
}
