/*
 * Checks how AspectRatioImageView measures, that the screen's RecyclerView drops its adapter when
 * detached, and that Glide decodes bitmaps as ARGB_8888. image builds the view from an attribute
 * set with a 200x100 drawable and 10 px padding, nests it in a FrameLayout under the given
 * ancestor, and measure runs one measure pass and returns "WxH". The Glide test waits for the
 * bitmap on a worker thread while the test thread keeps running the main looper, since Glide's
 * steps need that looper.
 */
package com.mivorio.dev850235.app977764;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.FutureTarget;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.MediaServer;

/** The app's custom views and its Glide set-up. */
@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
	private final Application app = RuntimeEnvironment.getApplication();

	/** A 200x100 image in a view with the given attributes, 10 px padding each side, inside parent inside ancestor. */
	private AspectRatioImageView image(String fit, String widthRatio, ViewGroup ancestor) {
		Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.aspectFit, fit);
		if (widthRatio != null) {
			// The width cap is read from the ancestor named here, the one given the id recycler in
			// the test.
			attrs.addAttribute(R.attr.aspectWidthRatio, widthRatio).addAttribute(R.attr.aspectParent, "@id/recycler");
		}
		AspectRatioImageView view = new AspectRatioImageView(app, attrs.build());
		GradientDrawable drawable = new GradientDrawable();
		drawable.setSize(200, 100);
		view.setImageDrawable(drawable);
		view.setPadding(10, 10, 10, 10);
		FrameLayout parent = new FrameLayout(app);
		parent.addView(view);
		ancestor.addView(parent);
		return view;
	}

	private static String measure(View view, int widthSpec, int heightSpec) {
		view.measure(widthSpec, heightSpec);
		return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
	}

	@Test
	public void aspectRatioImageViewMeasuresByItsFitAndAncestorCap() {
		int exactly320 = View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY);
		int exactly170 = View.MeasureSpec.makeMeasureSpec(170, View.MeasureSpec.EXACTLY);
		int atMost320 = View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.AT_MOST);
		int atMost1000 = View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST);
		FrameLayout ancestor = new FrameLayout(app);
		ancestor.setId(R.id.recycler);
		// The ancestor is never measured or laid out, so its only width is the 400 in these
		// LayoutParams, which the 0.5 cases below work from.
		ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, 800));
		// Sizes include the 20 px of padding: an image 300 wide is 150 high, one 150 high is 300 wide.
		assertEquals("320x170", measure(image("adjustHeight", null, ancestor), exactly320, atMost1000));
		// Height exactly 170 leaves 150, so the content is 300 wide and the view 320.
		assertEquals("320x170", measure(image("adjustWidth", null, ancestor), atMost1000, exactly170));
		// With both sides free, the width takes its 320 bound and the height follows as in the
		// first case.
		assertEquals("320x170", measure(image("adjustHeight|adjustWidth", null, ancestor), atMost320, atMost1000));
		// Half the ancestor's 400, less the padding, caps the image at 180 wide, so 90 high.
		assertEquals("200x110", measure(image("adjustHeight|adjustWidth", "0.5", ancestor), atMost1000, atMost1000));
		// The height follows the capped width; the width keeps its spec.
		assertEquals("1000x110", measure(image("adjustHeight", "0.5", ancestor),
				View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), atMost1000));
		// In a window with no ancestor of that id, the walk ends at the root and nothing caps it.
		FrameLayout content = new FrameLayout(app);
		// Setting it as an activity's content attaches it to a window, so the ancestor walk has a
		// real root to stop at.
		Robolectric.buildActivity(Activity.class).setup().get().setContentView(content);
		// Uncapped, the width takes 1000, leaving 980, so the content is 490 high and the view
		// 510.
		assertEquals("1000x510", measure(image("adjustHeight|adjustWidth", "0.5", content), atMost1000, atMost1000));
	}

	@Test
	public void screenListDropsItsAdapterWhenDetached() throws Exception {
		MediaServer server = MediaServer.start(18551);
		try {
			Audio551710 screen = AppHost.launch().activity();
			RecyclerView list = screen.findViewById(R.id.recycler);
			assertNotNull(list.getAdapter());
			((ViewGroup) list.getParent()).removeView(list);
			assertNull(list.getAdapter());
		} finally {
			server.stop();
		}
	}

	@Test
	public void glideDecodesWithArgb8888() throws Exception {
		// A JPEG has no alpha: Glide's default format would decode it as RGB_565.
		File jpeg = new File(app.getCacheDir(), "image.jpg");
		ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
		// No disk cache, so the bitmap comes from decoding this file rather than from an earlier
		// stored result.
		FutureTarget<Bitmap> target = Glide.with(app).load(jpeg).asBitmap().diskCacheStrategy(DiskCacheStrategy.NONE).into(8, 8);
		ExecutorService waiter = Executors.newSingleThreadExecutor();
		// FutureTarget.get may not be called on the main thread, which the test thread is under
		// Robolectric, so another thread waits for it.
		Future<Bitmap> bitmap = waiter.submit(() -> target.get(20, TimeUnit.SECONDS));
		// If Glide never finishes, the worker's 20 s timeout completes the future with a failure,
		// ending the loop and making bitmap.get() throw.
		while (!bitmap.isDone()) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				bitmap.get(10, TimeUnit.MILLISECONDS);
			} catch (TimeoutException e) {
				// Glide posts its steps to the main thread: let them run.
			}
		}
		waiter.shutdown();
		assertEquals(Bitmap.Config.ARGB_8888, bitmap.get().getConfig());
	}
}
