/*
 * The static field current holds one AppHost per launch, and the shadows find it through host().
 * Service calls from the app's contexts are posted to the main looper and carried out by start,
 * bind, unbind and stop on the host's own table of Running services. A service lives while it is
 * started or bound, and stopIfUnused destroys it once neither holds. Start ids are assigned when
 * startService is called, so a later stopSelf(id) can be compared with the latest one. idle()
 * drives the main looper, the background loopers and the AsyncTask executors until they are quiet,
 * so a test step's posted service work has run before the test's assertions.
 */
package com.mivorio.dev850235.app977764;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.Window;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowService;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Plays Android's part for the app under Robolectric, which starts no service by itself: launches
 * the manifest's launcher activity, runs every service that the app starts or binds with the app's
 * own service class (one live instance per class, created on the main thread as Android does),
 * delivers start intents, binds with the service's own onBind binder, stops and destroys services
 * as Android would, and serves MediaPlayer's data sources (each has MEDIA_DURATION_MS). The shadows
 * below route the app's service calls here; src/test/resources/robolectric.properties installs them.
 * Tests call idle() after each step instead of idling the main looper themselves.
 */
public final class AppHost
{
	/** The duration that every MediaPlayer data source has. */
	public static final int MEDIA_DURATION_MS = 180000;

	/** Longest time that one idle() call waits for the app's queued work. */
	private static final long IDLE_LIMIT_MS = 20000;

	/**
	 * volatile because shadows read it on worker and AsyncTask threads, while launch and
	 * newProcess write it on the test thread.
	 */
	private static volatile AppHost current;

	/**
	 * host() compares this with the current application, so a host left over from an earlier test
	 * is ignored.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Every service step is posted through this handler, so it runs when idle() runs the main
	 * looper and not inside the app's call.
	 */
	private final Handler main = new Handler(Looper.getMainLooper());
	/** The live services by class name. Read from any thread, changed on the main thread. */
	private final Map<String, Running> services = new ConcurrentHashMap<>();
	/** The id of each service class's latest start request, given when the request is made. */
	private final Map<String, Integer> latestStartIds = new ConcurrentHashMap<>();
	/**
	 * One counter for all service classes, so ids only grow: 1, 2, 3 and so on.
	 */
	private final AtomicInteger nextStartId = new AtomicInteger();
	/** Connections unbound since their last bind: a bind still on its way to them is not delivered, as on Android. */
	private final Set<ServiceConnection> unbound = ConcurrentHashMap.newKeySet();
	private ActivityController<? extends Activity> controller;

	/** A live service: the instance, its binders by intent, its bound connections, whether it was started. */
	private static final class Running
	{
		final Service service;
		/**
		 * One binder per intent that filterEquals, which ignores extras; a later bind with an
		 * equal intent reuses the binder without calling onBind again.
		 */
		final Map<Intent.FilterComparison, IBinder> binders = new HashMap<>();
		final List<ServiceConnection> connections = new ArrayList<>();
		/**
		 * volatile because stopService reads it on the calling thread while stop writes it on the
		 * main thread.
		 */
		volatile boolean started;

		Running(Service service)
		{
			this.service = service;
		}
	}

	private AppHost()
	{
	}

	/**
	 * Starts the app as the launcher does: the manifest's launcher activity is created, started and
	 * resumed, then the work that it queued runs (see idle()).
	 */
	public static AppHost launch()
	{
		if (current != null) {
			newProcess();
		}
		AppHost host = new AppHost();
		current = host;
		// Every data source, whatever its path, prepares with this duration and with no
		// preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(MEDIA_DURATION_MS, 0));
		Intent launch = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
		try {
			Class<? extends Activity> cls = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
			// setup() runs create, start, postCreate, resume and visible in that order; the
			// manifest must declare a launcher activity.
			host.controller = Robolectric.buildActivity(cls, launch).setup();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
		// Runs the service starts and binds that the activity posted while it was created and
		// resumed.
		host.idle();
		return host;
	}

	/**
	 * Ends the previous launch's process: the support library's broadcast manager, a static singleton
	 * that outlives each test's app, starts anew, without the receivers of earlier screens and
	 * services. launch() does this itself after an earlier launch; a test that registers receivers
	 * before its launch calls it first.
	 */
	public static void newProcess()
	{
		current = null;
		try {
			// Clearing the library's private static singleton makes the next getInstance build a
			// fresh manager with no receivers.
			Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
			instance.setAccessible(true);
			instance.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The launched activity. */
	@SuppressWarnings("unchecked")
	public <T extends Activity> T activity()
	{
		return (T) controller.get();
	}

	/**
	 * The item of a group in the context menu that a long press on a playlist row builds (the list
	 * is scrolled to the row, whose view fills a ContextMenuBuilder as Android's long press does), or
	 * null when it offers none.
	 */
	public MenuItem rowMenuItem(int row, int group)
	{
		RecyclerView list = activity().findViewById(R.id.recycler);
		list.scrollToPosition(row);
		// Scrolling and then running the main looper lays the row out, so a view holder exists for
		// it even if it was off screen.
		shadowOf(Looper.getMainLooper()).idle();
		ContextMenuBuilder menu = new ContextMenuBuilder(activity());
		// This calls the row's OnCreateContextMenuListener, which fills the builder.
		list.findViewHolderForAdapterPosition(row).itemView.createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			// The first item of the group is returned; any later item of the same group is never
			// reached.
			if (menu.getItem(i).getGroupId() == group) {
				return menu.getItem(i);
			}
		}
		return null;
	}

	/**
	 * Chooses the item of a group in a playlist row's context menu, which must offer it, and hands it
	 * to the activity as Android does. Returns the activity's answer; idle() is left to the caller.
	 */
	public boolean chooseFromRowMenu(int row, int group)
	{
		MenuItem item = rowMenuItem(row, group);
		if (item == null) {
			throw new AssertionError("The context menu of row " + row + " offers no item of group " + group);
		}
		// FEATURE_CONTEXT_MENU makes Activity pass the item to onContextItemSelected, as a real
		// context menu selection does.
		return activity().onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, item);
	}

	/** The launched activity's controller, for lifecycle steps (pause, stop, recreate ...). */
	public ActivityController<? extends Activity> controller()
	{
		return controller;
	}

	/** The live instance of a service class, or null when none runs. */
	public <T extends Service> T service(Class<T> cls)
	{
		Running r = services.get(cls.getName());
		return r == null ? null : cls.cast(r.service);
	}

	/**
	 * Lets the app's queued work run until it is quiet, for at most IDLE_LIMIT_MS: the main
	 * looper's due messages (service starts, binds, stops, broadcasts, callbacks), the background
	 * loopers (IntentService workers) and AsyncTask's background threads.
	 */
	public void idle()
	{
		long deadline = System.currentTimeMillis() + IDLE_LIMIT_MS;
		ShadowLooper mainLooper = shadowOf(Looper.getMainLooper());
		// Each pass runs the main looper's due messages and then waits for background work.
		// Anything that background work posted back to the main thread runs in the next pass.
		while (System.currentTimeMillis() < deadline) {
			mainLooper.idle();
			boolean quiet = waitForBackground(deadline);
			if (quiet && mainLooper.isIdle()) {
				return;
			}
			// A pass that had to wait sleeps 10 ms before the next. Once the limit passes, idle()
			// returns without failing and leaves the rest queued.
			if (!quiet) {
				sleep(10);
			}
		}
	}

	/**
	 * Waits until every background looper has run its queue and AsyncTask has no task, without
	 * running the main looper; true if nothing was running.
	 */
	static boolean waitForBackground(long deadline)
	{
		boolean quiet = true;
		// Posting a countdown to each looper and waiting for it shows that everything queued there
		// before it has run.
		for (Looper looper : ShadowLooper.getAllLoopers()) {
			if (looper == Looper.getMainLooper()) {
				continue;
			}
			CountDownLatch done = new CountDownLatch(1);
			// post returns false for a looper that has quit, and that looper is skipped.
			if (new Handler(looper).post(done::countDown)) {
				try {
					// The wait is at least 1 ms, so a deadline that has already passed still gives
					// await a positive timeout.
					if (!done.await(Math.max(1, deadline - System.currentTimeMillis()), TimeUnit.MILLISECONDS)) {
						// A looper still busy at the deadline ends the whole wait at once,
						// skipping the remaining loopers and the AsyncTask check.
						return false;
					}
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					return false;
				}
			}
		}
		// Both ways of running an AsyncTask end in this pool; execute goes through
		// SERIAL_EXECUTOR, which feeds the pool one task at a time.
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		while (pool.getActiveCount() > 0 || !pool.getQueue().isEmpty() || serialTaskPending()) {
			// Cleared before the deadline check, so a break at the deadline also returns false.
			quiet = false;
			if (System.currentTimeMillis() >= deadline) {
				break;
			}
			sleep(10);
		}
		return quiet;
	}

	/**
	 * Whether AsyncTask.execute's serial executor holds a task not yet finished: one handed to an
	 * idle pool thread shows neither as active nor as queued until that thread takes it up.
	 */
	private static boolean serialTaskPending()
	{
		try {
			Field active = AsyncTask.SERIAL_EXECUTOR.getClass().getDeclaredField("mActive");
			active.setAccessible(true);
			// The serial executor's methods are synchronized on itself, so holding that lock reads
			// mActive consistently with its own updates.
			synchronized (AsyncTask.SERIAL_EXECUTOR) {
				return active.get(AsyncTask.SERIAL_EXECUTOR) != null;
			}
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void sleep(long ms)
	{
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/** The host of this test, or null when the test launched none. */
	private static AppHost host()
	{
		AppHost host = current;
		// A host left in current by an earlier test belongs to another application and is not
		// returned, so the shadows then fall back to Robolectric's own behaviour.
		return host != null && host.app == RuntimeEnvironment.getApplication() ? host : null;
	}

	private Running running(Intent intent)
	{
		ComponentName name = intent.getComponent();
		// An implicit intent names no component and starts no service here.
		if (name == null) {
			return null;
		}
		Running r = services.get(name.getClassName());
		if (r == null) {
			try {
				Class<? extends Service> cls = Class.forName(name.getClassName()).asSubclass(Service.class);
				// buildService creates the instance and attaches its context without calling
				// onCreate, so the host calls onCreate itself just below.
				r = new Running(Robolectric.buildService(cls, intent).get());
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
			// Registered before onCreate, so a lookup made from inside onCreate finds this
			// instance instead of creating a second one.
			services.put(name.getClassName(), r);
			r.service.onCreate();
		}
		return r;
	}

	private void start(Intent intent, int startId)
	{
		Running r = running(intent);
		if (r != null) {
			r.started = true;
			// Flags are 0, so every start is delivered as a first delivery, never as a redelivery.
			r.service.onStartCommand(intent, 0, startId);
		}
	}

	/** Whether a stopSelf with this id stops the service: no id (negative) or that of its latest start. */
	private boolean isLatestStart(String className, int startId)
	{
		Running r = services.get(className);
		// A service that was only bound is never stopped this way. For example, after starts with
		// ids 4 and 7, stopSelf(4) does nothing, while stopSelf(7) or stopSelf() stops the
		// service.
		return r != null && r.started && (startId < 0 || Integer.valueOf(startId).equals(latestStartIds.get(className)));
	}

	private void bind(Intent intent, ServiceConnection connection)
	{
		Running r = running(intent);
		if (r != null) {
			Intent.FilterComparison key = new Intent.FilterComparison(intent);
			IBinder binder = r.binders.get(key);
			if (binder == null) {
				binder = r.service.onBind(intent);
				r.binders.put(key, binder);
			}
			r.connections.add(connection);
			// onServiceConnected is called on every bind, including a repeated bind of a
			// connection that is already connected.
			connection.onServiceConnected(intent.getComponent(), binder);
		}
	}

	private void unbind(ServiceConnection connection)
	{
		// Iterates over a copy because stopIfUnused removes entries from services.
		for (Running r : new ArrayList<>(services.values())) {
			if (r.connections.remove(connection)) {
				stopIfUnused(r);
			}
		}
	}

	private void stop(String className)
	{
		Running r = services.get(className);
		if (r != null) {
			// Cleared before the check, so a bound service survives stopService until its last
			// connection unbinds.
			r.started = false;
			stopIfUnused(r);
		}
	}

	/** Destroys a service that is neither started nor bound, as Android does. */
	private void stopIfUnused(Running r)
	{
		if (!r.started && r.connections.isEmpty()) {
			// Removed first, so a start posted after this creates a new instance.
			services.remove(r.service.getClass().getName());
			// onUnbind is called once for each distinct bind intent, with that intent, before
			// onDestroy.
			for (Intent.FilterComparison bound : r.binders.keySet()) {
				r.service.onUnbind(bound.getIntent());
			}
			r.service.onDestroy();
		}
	}

	/** Sends the app's service calls, from any context, to the host (posted to the main thread, as Android runs them). */
	@Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
	public static class ContextShadow extends ShadowContextImpl
	{
		@Override
		@Implementation
		protected ComponentName startService(Intent intent)
		{
			AppHost host = host();
			if (host != null && intent.getComponent() != null) {
				// The id is given when startService is called, not when the posted start runs, so
				// a later call makes an earlier id stale even before that start is delivered.
				int startId = host.nextStartId.incrementAndGet();
				host.latestStartIds.put(intent.getComponent().getClassName(), startId);
				host.main.post(() -> host.start(intent, startId));
			}
			// Robolectric's own records still get the intent, for tests that check which services
			// were started.
			return super.startService(intent);
		}

		@Override
		@Implementation
		protected boolean stopService(Intent intent)
		{
			AppHost host = host();
			super.stopService(intent);
			if (host == null || intent.getComponent() == null) {
				return false;
			}
			String className = intent.getComponent().getClassName();
			Running r = host.services.get(className);
			// Posted, so the stop runs after starts and binds that were posted earlier.
			host.main.post(() -> host.stop(className));
			// The answer reflects the state at the time of the call: true only when the service is
			// live and started.
			return r != null && r.started;
		}

		@Override
		@Implementation
		protected boolean bindService(Intent intent, ServiceConnection connection, int flags)
		{
			AppHost host = host();
			if (host == null) {
				return super.bindService(intent, connection, flags);
			}
			// A new bind clears an earlier unbind of the same connection, so this bind is
			// delivered.
			host.unbound.remove(connection);
			host.main.post(() -> {
				// Skipped when unbindService was called for this connection before the post ran.
				if (!host.unbound.contains(connection)) {
					host.bind(intent, connection);
				}
			});
			// Always true, even when the intent names no service; bind then does nothing.
			return true;
		}

		@Override
		@Implementation
		protected void unbindService(ServiceConnection connection)
		{
			AppHost host = host();
			if (host == null) {
				super.unbindService(connection);
			} else {
				// Marked at once, so a bind posted earlier for this connection is not delivered.
				host.unbound.add(connection);
				host.main.post(() -> host.unbind(connection));
			}
		}
	}

	/** Stops a service on stopSelf as Android does: only when the id is that of its latest start (or none is given). */
	@Implements(Service.class)
	public static class ServiceShadow extends ShadowService
	{
		@RealObject
		private Service service;

		@Override
		@Implementation
		protected void stopSelf()
		{
			super.stopSelf();
			// -1 stands for no id, which isLatestStart always accepts.
			requestStop(-1);
		}

		@Override
		@Implementation
		protected void stopSelf(int startId)
		{
			super.stopSelf(startId);
			requestStop(startId);
		}

		@Override
		@Implementation
		protected boolean stopSelfResult(int startId)
		{
			super.stopSelfResult(startId);
			// Returns whether a stop was requested. The service is destroyed only when the posted
			// stop runs, and not at all while it is still bound.
			return requestStop(startId);
		}

		private boolean requestStop(int startId)
		{
			AppHost host = host();
			String className = service.getClass().getName();
			if (host == null || !host.isLatestStart(className, startId)) {
				return false;
			}
			host.main.post(() -> {
				// Checked again when the post runs, because a startService between the two calls
				// makes the id stale.
				if (host.isLatestStart(className, startId)) {
					host.stop(className);
				}
			});
			return true;
		}
	}

	/** IntentService has a shadow of its own in Robolectric: this one takes its place, so that stopSelf reaches ServiceShadow. */
	@Implements(IntentService.class)
	public static class IntentServiceShadow extends ServiceShadow
	{
	}

	/**
	 * Android's own managed dialogs in place of Robolectric's stand-in, which calls onPrepareDialog
	 * only when it creates a dialog and shows none again after a recreation.
	 */
	@Implements(Activity.class)
	public static class ActivityShadow extends ShadowActivity
	{
		@RealObject
		private Activity activity;

		@Implementation
		@Override
		protected boolean showDialog(int id, Bundle args)
		{
			// @Direct calls Activity's own showDialog past this shadow, so the activity's
			// managed-dialog code calls onCreateDialog and onPrepareDialog itself.
			return reflector(ActivityDialogs.class, activity).showDialog(id, args);
		}

		@Implementation
		@Override
		protected void removeDialog(int id)
		{
			reflector(ActivityDialogs.class, activity).removeDialog(id);
		}
	}

	/**
	 * Declares the Activity methods that ActivityShadow calls directly, past the shadow.
	 */
	@ForType(Activity.class)
	interface ActivityDialogs
	{
		@Direct
		boolean showDialog(int id, Bundle args);

		@Direct
		void removeDialog(int id);
	}
}
