/*
 * Gives the app's activities a shared onCreate sequence. The subclass's layout is set, the status
 * bar is optionally tinted, the toolbar becomes the action bar with Up shown only when the
 * subclass allows it, and a one-off ad hook is posted to run after onCreate. Subclasses steer this
 * by overriding the boolean hooks, which all default to false, and the parent class list. Up in
 * onOptionsItemSelected uses the same list through findParentClass.
 */
package com.mivorio.dev850235.app977764;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the content through {@link #setContentView()}, makes the layout's
 * R.id.toolbar the action bar and offers Up navigation to the first parent class that exists.
 * The analytics hooks only name the screen; no analytics service is part of this app.
 */
public abstract class MivorioActivity extends AppCompatActivity {

	/**
	 * Tells whether an activity can navigate Up: one of the class names from its
	 * {@link MivorioActivity#getParentClassNamesArray()} can be loaded.
	 */
	public static class ParentChecker {
		/**
		 * The module names the caller's feature set; parents are looked up by their full class
		 * names, the same for every module. False for an activity that is not a MivorioActivity.
		 */
		public boolean isReachable(Activity activity, String module) {
			return activity instanceof MivorioActivity && findParentClass((MivorioActivity) activity) != null;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before findViewById below, since the toolbar lives in the layout set here.
		setContentView();
		// Window.setStatusBarColor exists only from Lollipop (API 21), so older versions keep the
		// default bar.
		if (getHandleCustomWindowColor() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			getWindow().setStatusBarColor(ThemeUtils.getAttrColor(this, R.attr.colorPrimaryDark));
		}
		if (isToolbarEnabled()) {
			Toolbar toolbar = findViewById(R.id.toolbar);
			if (toolbar != null) {
				setSupportActionBar(toolbar);
				ActionBar actionBar = getSupportActionBar();
				// isParentReachable is false by default, so Up appears only in subclasses that
				// override it.
				if (actionBar != null && isParentReachable()) {
					actionBar.setDisplayHomeAsUpEnabled(true);
				}
				// No palette swatch is taken from artwork here, so the toolbar theme's colours apply.
				onToolbarSwatchReady(-1, -1);
			}
		}
		// Runs once, after the subclass has finished its own onCreate.
		new Handler(getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				// An activity that called finish() during its onCreate skips the ad hook.
				if (!isFinishing()) {
					onDelayedAdLoad();
				}
			}
		});
	}

	/** Sets the activity's layout; called from onCreate. */
	protected void setContentView() {
	}

	/**
	 * Does nothing until onCreate has installed the toolbar as the action bar.
	 */
	protected void setToolbarTitle(int titleRes) {
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setTitle(titleRes);
		}
	}

	/**
	 * False by default, so onCreate leaves the action bar alone unless a subclass returns true.
	 */
	protected boolean isToolbarEnabled() {
		return false;
	}

	/** True shows Up in the action bar. */
	protected boolean isParentReachable() {
		return false;
	}

	/** Full class names of the activities that Up may lead to, first match wins. */
	public String[] getParentClassNamesArray() {
		return new String[0];
	}

	/** A detail activity goes Up by finishing, back to the screen that opened it. */
	protected boolean isDetailActivity() {
		return false;
	}

	/** True colours the status bar with the theme's colorPrimaryDark. */
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	protected String getActivityTitleForAnalytics() {
		return String.valueOf(getTitle());
	}

	protected String getActivityTypeForAnalytics() {
		return getClass().getSimpleName();
	}

	/**
	 * Called once the toolbar is set up. -1 for a colour means no swatch colour: the theme's colours
	 * stay.
	 */
	protected void onToolbarSwatchReady(int swatchPrimaryColor, int swatchIconColor) {
	}

	/** Called once, after onCreate, to fill the ad layout. */
	public void onDelayedAdLoad() {
	}

	/**
	 * Completes the options menu that the caller has inflated. This base adds no items of its own,
	 * so withBaseItems changes nothing; the menu is always shown.
	 */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean withBaseItems) {
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The home item is handled here only when Up is enabled; otherwise it falls through to the
		// superclass.
		if (item.getItemId() == android.R.id.home && isParentReachable()) {
			if (!isDetailActivity()) {
				Class<?> parent = findParentClass(this);
				if (parent != null) {
					Intent intent = new Intent(this, parent);
					// With CLEAR_TOP, an instance of the parent already in the task is brought
					// forward and the activities above it are finished.
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
				}
			}
			// Runs for detail activities and also when no parent class loads, so Up then acts as
			// plain back.
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/** The first class of the activity's parent names that can be loaded, or null. */
	private static Class<?> findParentClass(MivorioActivity activity) {
		String[] names = activity.getParentClassNamesArray();
		if (names != null) {
			for (String name : names) {
				try {
					// Returns on the first loadable name; later names are only tried when earlier
					// ones are missing.
					return Class.forName(name);
				} catch (ClassNotFoundException e) {
					// Not part of this build; try the next one.
				}
			}
		}
		return null;
	}
}
