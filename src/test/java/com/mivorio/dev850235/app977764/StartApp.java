/*
 * Starts a MediaServer on port 18551, launches the app through AppHost and prints a text dump of
 * the activity's window. screen heads the dump with the activity's class name and hands the decor
 * view to describe, which walks the tree depth-first. A Toolbar gives its title, a RecyclerView
 * its row count and each laid-out row's texts (gathered by texts), and a leaf with an id its text,
 * image state or progress; other groups are only descended into. The server is stopped in finally,
 * so a failed launch does not leave port 18551 bound for the next run.
 */
package com.mivorio.dev850235.app977764;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import stubs.MediaServer;

/**
 * The start command (README): starts the stand-in media server, launches the app through AppHost
 * and prints what the screen shows, on a screen tall enough for every row. Left out of the test run
 * (pom.xml); run it by name: mvn -B -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h1400dp")
public class StartApp
{
	@Test
	public void start() throws Exception
	{
		MediaServer server = MediaServer.start(18551);
		try {
			AppHost host = AppHost.launch();
			System.out.println(screen(host.activity()));
		} finally {
			server.stop();
		}
	}

	/** The screen as text: the toolbar's title, each list row's texts, then every other view with an id and what it shows. */
	static String screen(Activity activity)
	{
		StringBuilder out = new StringBuilder("=== ").append(activity.getClass().getSimpleName()).append(" ===\n");
		describe(activity.getWindow().getDecorView(), out);
		return out.toString();
	}

	private static void describe(View view, StringBuilder out)
	{
		// A GONE view and its subtree are skipped, except an ImageView, which is still listed as
		// "hidden" so an icon switched off shows in the dump.
		if (view.getVisibility() == View.GONE && !(view instanceof ImageView)) {
			return;
		}
		// Its children are not described, so the title is printed once, from the Toolbar itself.
		if (view instanceof Toolbar) {
			out.append("title: ").append(((Toolbar) view).getTitle()).append('\n');
			return;
		}
		if (view instanceof RecyclerView) {
			RecyclerView list = (RecyclerView) view;
			// getItemCount counts every adapter row, getChildCount only the rows laid out: 12
			// items with 7 children print "rows: 12 (7 on screen)".
			int count = list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
			out.append("rows: ").append(count).append(" (").append(list.getChildCount()).append(" on screen)\n");
			for (int i = 0; i < list.getChildCount(); i++) {
				StringBuilder row = new StringBuilder();
				texts(list.getChildAt(i), row);
				// Rows are numbered from 1 and each row text begins with " | ", so a row holding
				// "Welcome" prints "  1. | Welcome".
				out.append("  ").append(i + 1).append('.').append(row).append('\n');
			}
			return;
		}
		// Only leaves with an id print, under their resource entry name; a group with an id is
		// only walked, and a leaf that is not a TextView, ImageView or ProgressBar prints nothing.
		if (view.getId() != View.NO_ID && !(view instanceof ViewGroup)) {
			String name = view.getResources().getResourceEntryName(view.getId());
			if (view instanceof TextView) {
				out.append(name).append(": ").append(((TextView) view).getText()).append('\n');
			} else if (view instanceof ImageView) {
				out.append(name).append(": ").append(view.getVisibility() == View.VISIBLE ? "visible" : "hidden");
				Drawable image = ((ImageView) view).getDrawable();
				// The shadow records the resource a drawable was loaded from; a drawable not made
				// from a resource gives no positive id, so no image name is added.
				int resId = image == null ? 0 : Shadows.shadowOf(image).getCreatedFromResId();
				if (resId > 0) {
					out.append(", image ").append(view.getResources().getResourceEntryName(resId));
				}
				// Each flag appends in turn, so a line can read "name: visible, image entry, on,
				// dimmed".
				if (view.isActivated() || view.isSelected()) {
					out.append(", on");
				}
				if (view.getAlpha() < 1) {
					out.append(", dimmed");
				}
				out.append('\n');
			} else if (view instanceof ProgressBar) {
				ProgressBar bar = (ProgressBar) view;
				// Printed as progress over max, e.g. "name: 30/100".
				out.append(name).append(": ").append(bar.getProgress()).append('/').append(bar.getMax()).append('\n');
			}
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				describe(group.getChildAt(i), out);
			}
		}
	}

	/** The visible texts in a row, each after " | ". */
	private static void texts(View view, StringBuilder out)
	{
		// INVISIBLE views are skipped here too, unlike describe, which skips only GONE ones.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			out.append(" | ").append(((TextView) view).getText());
		} else if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				texts(group.getChildAt(i), out);
			}
		}
	}
}
