/*
 * Resolves the app's label text from a string resource id when it is nonzero, and otherwise from
 * the label the package manager loads.
 */
package com.mivorio.dev850235.app977764;

import android.content.Context;

/**
 * The app's label, as the manifest gives it.
 */
final class AppLabel {
	private AppLabel() {
	}

	/** The string resource of the application's label, or 0 when it is given as plain text. */
	static int getDefaultLabel(Context context) {
		return context.getApplicationInfo().labelRes;
	}

	/** The text of a label resource; with 0, the application's label as the package manager loads it. */
	static String getLabel(Context context, int labelRes) {
		if (labelRes != 0) {
			return context.getString(labelRes);
		}
		// Reached when labelRes is 0, as for a label given as plain text.
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}
}
