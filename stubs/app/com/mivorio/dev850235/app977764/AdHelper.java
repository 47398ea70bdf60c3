/*
 * Loads no ad; the layout is emptied and hidden.
 */
package com.mivorio.dev850235.app977764;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network's content ads, which have no service here: no ad is ever loaded,
 * so the ad layout stays empty and hidden.
 */
final class AdHelper {
	private AdHelper() {
	}

	/** Leaves the ad layout empty and gone. */
	static void loadContentAd(Activity activity, LinearLayout adLayout) {
		if (adLayout != null) {
			adLayout.removeAllViews();
			adLayout.setVisibility(View.GONE);
		}
	}

	/** Nothing to refresh without an ad service. */
	static void refresh() {
	}
}
