/*
 * Checks the trip picker's stop info dialogs, the navigation choice, the client's website and
 * phone buttons, hiding and showing the window over the map, and the handling of the location
 * permission result. Each test starts a fresh stub server and makes the weekday trips run daily
 * before launch, so stop choices exist whatever today is. Dialogs are reached by the
 * messageDialogFragment tag, and AppRun.waitFor lets posted work run.
 */
package dorlaren.android.bus.tracker;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v4.app.DialogFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import dorlaren.android.bus.tracker.fragment.BusMapFragment;
import dorlaren.android.bus.tracker.fragment.SwappedFragment;
import dorlaren.android.bus.tracker.fragment.TripPickerFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Stop info and directions, the website and phone buttons, hiding and showing the
 * window, and the location permission.
 */
@RunWith(RobolectricTestRunner.class)
public class StopInfoTest {
	/**
	 * Set by each test when it launches the app.
	 */
	private WheresMyBus activity;

	@Before
	public void start() throws Exception {
		AppRun.startServer();
		// Without this, which trips exist would depend on the weekday the test happens to run.
		AppRun.weekdayTripsEveryDay();
	}

	@After
	public void stop() {
		AppRun.server.stop();
	}

	/**
	 * The info dialog must be present under its tag, or the cast chain fails.
	 */
	private static String message(WheresMyBus activity) {
		return shadowOf((AlertDialog) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("messageDialogFragment")).getDialog()).getMessage().toString();
	}

	@Test
	public void stopInfoShowsTheDirections() throws Exception {
		activity = AppRun.launchToPicker();
		TripPickerTest.pick(activity, R.id.departureStop, "Main St & 1st Ave");
		TripPickerTest.pick(activity, R.id.destinationStop, "Hospital");
		activity.findViewById(R.id.infoDepartureStop).performClick();
		// A condition that is already true returns after a single idle pass of the main looper,
		// letting the click's posted work finish.
		AppRun.waitFor(() -> true);
		// The stop name, a blank line, then the stop's directions.
		assertEquals("Main St & 1st Ave\n\nDirections: Shelter on the north side of Main St", message(activity));
		((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("messageDialogFragment")).dismiss();
		AppRun.waitFor(() -> true);
		activity.findViewById(R.id.infoDestinationStop).performClick();
		AppRun.waitFor(() -> true);
		// A stop without directions shows the fallback text.
		assertEquals("Hospital\n\nDirections: No directions available", message(activity));
	}

	@Test
	public void directionsToStopStartNavigation() throws Exception {
		// a phone with a navigation app installed
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(new ComponentName("nav.app", "nav.app.Navigate"));
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addDataScheme("google.navigation");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(new ComponentName("nav.app", "nav.app.Navigate"), filter);
		activity = AppRun.launchToPicker();
		TripPickerTest.pick(activity, R.id.departureStop, "Main St & 1st Ave");
		activity.findViewById(R.id.infoDepartureStop).performClick();
		AppRun.waitFor(() -> true);
		AlertDialog info = (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("messageDialogFragment")).getDialog();
		assertEquals("Directions to Stop", info.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		AppRun.click(info, AlertDialog.BUTTON_POSITIVE);
		// Waits until a new dialog replaces the info dialog, then picks its item 0.
		AppRun.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != info);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent navigation = shadowOf(activity).getNextStartedActivity();
		// The URI carries the stop's coordinates and a mode parameter.
		assertEquals(Uri.parse("google.navigation:ll=41.76,-88.32&mode=w"), navigation.getData());
	}

	@Test
	public void websiteAndPhoneButtonsStartTheirIntents() throws Exception {
		activity = AppRun.launchToPicker();
		activity.findViewById(R.id.tripPickerWebsite).performClick();
		// The dial intent carries the number as the URI's scheme-specific part.
		assertEquals(Uri.parse("https://riverton.example/transit"), shadowOf(activity).getNextStartedActivity().getData());
		activity.findViewById(R.id.tripPickerPhoneNumber).performClick();
		Intent dial = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("555-0100", dial.getData().getSchemeSpecificPart());
	}

	@Test
	public void clientWithoutWebsiteOrPhoneHidesTheirButtons() throws Exception {
		((org.codehaus.jackson.node.ObjectNode) AppRun.server.data("clients").get(0)).remove(java.util.Arrays.asList("website", "phoneNumber"));
		activity = AppRun.launchToPicker();
		// INVISIBLE rather than GONE, so the layouts keep their space.
		assertEquals(android.view.View.INVISIBLE, activity.findViewById(R.id.tripPickerWebsiteLayout).getVisibility());
		assertEquals(android.view.View.INVISIBLE, activity.findViewById(R.id.tripPickerPhoneNumberLayout).getVisibility());
	}

	@Test
	public void hidingBringsTheMapForwardAndShowingBringsTheSameScreenBack() throws Exception {
		activity = AppRun.launchToPicker();
		BusMapFragment map = (BusMapFragment) activity.getSupportFragmentManager().findFragmentByTag("BusMapFragment");
		activity.findViewById(R.id.hideWindow).performClick();
		AppRun.waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.fragmentHolder) instanceof SwappedFragment);
		// While the swapped fragment holds the screen, the map is in front.
		assertFalse(map.isMapInBackground());

		activity.findViewById(R.id.showWindow).performClick();
		AppRun.waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.fragmentHolder) instanceof TripPickerFragment);
		// Showing brings the TripPickerFragment back, with the map behind it.
		assertTrue(map.isMapInBackground());
	}

	@Test
	public void locationPermissionSwitchesMyLocation() throws Exception {
		// Clearing the static field before launch is what lets the assertion below expect a
		// permission request.
		WheresMyBus.hasLocationPermissions = null;
		activity = AppRun.launchToPicker();
		assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
		String[] permissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
		// The result is fed directly with the activity's request code; both granted turns my
		// location on, and both denied turns it off again.
		activity.onRequestPermissionsResult(WheresMyBus.PERMISSION_REQUEST_COARSE_LOCATION, permissions,
				new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
		assertTrue(TripInfoTest.map(activity).isMyLocationEnabled());
		activity.onRequestPermissionsResult(WheresMyBus.PERMISSION_REQUEST_COARSE_LOCATION, permissions,
				new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
		assertFalse(TripInfoTest.map(activity).isMyLocationEnabled());
	}
}
