/*
 * Drives the app under Robolectric for the tests and for RunApp, all through static state used by
 * one test at a time. startServer must come first: it brings up the stub server on the sample data
 * and points the app's two server properties at it. weekdayTripsEveryDay may then edit that data
 * in place before launch. launch binds the sync service and starts the launcher activity, and
 * waitFor and its wrappers pump the main looper until the screen reaches a state.
 */
package dorlaren.android.bus.tracker;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.ViewGroup;
import android.widget.Button;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.node.ArrayNode;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.concurrent.Callable;

import dorlaren.android.bus.tracker.services.RemoteDataSyncService;
import stubserver.BusTrackerServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app the way its host would, against the stub server on loopback: the server, the two
 * server settings, the service created and bound, the launcher activity from the manifest.
 */
public class AppRun {
	/**
	 * Static, so each startServer call replaces the previous run's server; tests must not run in
	 * parallel.
	 */
	public static BusTrackerServer server;
	public static RemoteDataSyncService service;
	public static ActivityController<WheresMyBus> controller;

	/** A fresh server on the sample data (on the port of the previous one, as the app's URLs stay). */
	public static BusTrackerServer startServer() throws Exception {
		// Stopping the old server first frees the port the new one will ask for.
		if (server != null) {
			server.stop();
		}
		server = new BusTrackerServer(new File("stubs/data"));
		// The port comes from the stubserver.port property; it is 0 on the first call, so any free
		// port is taken.
		server.start(Integer.getInteger("stubserver.port", 0));
		// Records the port actually bound. If the first call binds 54321, the property becomes
		// "54321" and every later startServer binds 54321 again.
		System.setProperty("stubserver.port", Integer.toString(new java.net.URL(server.baseUrl()).getPort()));
		// Both server settings point at the one stub, so both kinds of request reach the same
		// process.
		System.setProperty("bustracker.server", server.baseUrl());
		System.setProperty("apptrack.server", server.baseUrl());
		return server;
	}

	/** Makes the sample's weekday trips run every day, so a test does not depend on today's weekday. */
	public static void weekdayTripsEveryDay() {
		// Only company location 100's schedule is edited, and in the server's live data, so this
		// must run after startServer and before launch to take effect.
		for (JsonNode route : server.data("schedules").get("100").get("routes")) {
			for (JsonNode trip : route.get("trips")) {
				// Only the first schedule entry is checked; a trip whose first entry is Monday (2)
				// gets its whole list replaced.
				if (trip.get("schedules").get(0).get("dayOfWeek").asInt() == 2) {
					ArrayNode days = (ArrayNode) trip.get("schedules");
					// Clearing the list before adding keeps each day once; without it, Monday
					// would appear twice.
					days.removeAll();
					for (int day = 1; day <= 7; day++) {
						days.addObject().put("dayOfWeek", day);
					}
				}
			}
		}
	}

	/** Creates and binds RemoteDataSyncService, as Android would, then starts the launcher activity. */
	@SuppressWarnings("unchecked")
	public static WheresMyBus launch() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The service is created by Robolectric apart from any activity, then registered so that
		// bindService for this component receives this instance's binder.
		service = Robolectric.buildService(RemoteDataSyncService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, RemoteDataSyncService.class), service.onBind(new Intent()));
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// The activity class is read from the manifest's launcher intent rather than named, then
		// cast to WheresMyBus; the cast is unchecked, hence the suppression.
		Class<WheresMyBus> activity = (Class<WheresMyBus>) Class.forName(launcher.getComponent().getClassName());
		// setup takes the activity through create, start and resume until it is visible.
		controller = Robolectric.buildActivity(activity, launcher).setup();
		return controller.get();
	}

	/** Runs the main looper until the condition holds (or 20 s pass). */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		// Deadline of 20000 ms; the condition is always checked at least once, after one idle
		// pass.
		long end = System.currentTimeMillis() + 20000;
		do {
			// Idling first lets posted work and delivered responses run before the condition reads
			// any views.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			// The pause gives the server and background threads time to answer between passes.
			Thread.sleep(20);
		} while (System.currentTimeMillis() < end);
		throw new AssertionError("timed out waiting");
	}

	/** Launches the app and waits for the trip picker of the sample client. */
	public static WheresMyBus launchToPicker() throws Exception {
		WheresMyBus activity = launch();
		waitForSchedule(activity);
		return activity;
	}

	/** Runs the main looper until the trip picker shows the loaded schedule's service date. */
	public static void waitForSchedule(WheresMyBus activity) throws Exception {
		// The view may not exist yet, so null is checked before its text is read; the pattern
		// wants two digits, a slash, two digits, a slash and four digits.
		waitFor(() -> activity.findViewById(R.id.departureDate) != null && text(activity, R.id.departureDate).matches("\\d\\d/\\d\\d/\\d{4}"));
	}

	/** Runs the main looper until the loading indicator has stayed away for half a second. */
	public static void settle(WheresMyBus activity) throws Exception {
		final ViewGroup loading = (ViewGroup) activity.findViewById(R.id.loadingHolder);
		// A one-element array, because the lambda can capture only effectively final locals yet
		// must move the timestamp.
		final long[] quietSince = {System.currentTimeMillis()};
		waitFor(() -> {
			// Any child in the holder counts as loading and restarts the 500 ms quiet period.
			if (loading.getChildCount() > 0) {
				quietSince[0] = System.currentTimeMillis();
			}
			return System.currentTimeMillis() - quietSince[0] > 500;
		});
	}

	/** Clicks a dialog button; the dialog hands the click on through the main looper. */
	public static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		// Without the idle, the posted click would not yet have reached its listener when this
		// call returns.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Replaces the fragment with a fresh one built from its saved state, as Android restores it. */
	public static <T extends Fragment> T restoredFromState(WheresMyBus activity, String tag, T fresh) {
		FragmentManager fragments = activity.getSupportFragmentManager();
		// A fragment under tag must exist; its saved state becomes the fresh fragment's initial
		// state.
		fresh.setInitialSavedState(fragments.saveFragmentInstanceState(fragments.findFragmentByTag(tag)));
		// commitNow performs the replace synchronously, so the returned fragment is already in
		// place.
		fragments.beginTransaction().replace(R.id.fragmentHolder, fresh, tag).commitNow();
		return fresh;
	}

	public static String text(WheresMyBus activity, int id) {
		// The view must be present and must be a Button, or a NullPointerException or
		// ClassCastException follows.
		return ((Button) activity.findViewById(id)).getText().toString();
	}

	/** What the screen shows: title, trip picker buttons, the open dialog, the screens sent. */
	public static String screen(WheresMyBus activity) {
		StringBuilder out = new StringBuilder("Title: " + activity.getTitle() + "\n");
		int[] buttons = {R.id.departureDate, R.id.departureStop, R.id.destinationStop, R.id.departureTime, R.id.schedule, R.id.tripPickerGo};
		for (int id : buttons) {
			// Buttons absent from the current screen are skipped, so the output lists only what is
			// showing.
			if (activity.findViewById(id) != null) {
				Button b = (Button) activity.findViewById(id);
				out.append("Button: ").append(b.getText()).append(b.isEnabled() ? "" : " (disabled)").append("\n");
			}
		}
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (dialog != null && dialog.isShowing()) {
			out.append("Dialog: ").append(shadowOf(dialog).getTitle()).append(" ").append(shadowOf(dialog).getMessage()).append("\n");
			// A dialog without a list reports null items, which are treated as none.
			for (CharSequence item : shadowOf(dialog).getItems() == null ? new CharSequence[0] : shadowOf(dialog).getItems()) {
				out.append("  item: ").append(item).append("\n");
			}
		}
		// Ends with the tracker's list of screens reported so far.
		out.append("Screens sent: ").append(((MyApp) activity.getApplication()).getTracker().getScreensSent()).append("\n");
		return out.toString();
	}
}
