/*
 * Robolectric tests of the trip info screen, the step after the picker's Go. Each test starts a
 * local server, makes weekday trips run every day and launches the app to the trip picker, then
 * stops the server afterwards. goMainToMall drives the picker and waits through waitForLegs until
 * both legs and their statuses are on screen. The tests then read the leg views, the GoogleMap
 * markers, polylines and camera, and the fragment back stack.
 */
package dorlaren.android.bus.tracker;

import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import dorlaren.android.bus.tracker.fragment.BusInfoFragment;
import dorlaren.android.bus.tracker.fragment.TripPickerFragment;
import dorlaren.android.bus.tracker.services.RemoteDataSyncService;
import dorlaren.android.publicschedule.domain.ConfiguredTripStatus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The trip info screen with the server's trip status, the map, and back.
 */
@RunWith(RobolectricTestRunner.class)
public class TripInfoTest {
	/**
	 * Replaced whenever a test recreates or relaunches the activity, so helpers always take it as
	 * an argument rather than caching it.
	 */
	private WheresMyBus activity;

	@Before
	public void start() throws Exception {
		AppRun.startServer();
		AppRun.weekdayTripsEveryDay();
		activity = AppRun.launchToPicker();
	}

	@After
	public void stop() {
		AppRun.server.stop();
	}

	/**
	 * Reads the text of a view inside the index-th leg row; the cast fails if that id is not a
	 * TextView.
	 */
	static String leg(ViewGroup legs, int index, int id) {
		return ((TextView) legs.getChildAt(index).findViewById(id)).getText().toString();
	}

	/**
	 * Waits for the trip info to show that many legs, each with its status: Go asks for each leg's
	 * status and the trip info asks again, so two answers come for each leg, in any order. The
	 * answers are counted a pass ahead, so the main looper has handed the last one on to the app.
	 */
	static ViewGroup waitForLegs(WheresMyBus activity, int count) throws Exception {
		// A one-element array so the lambda can keep a count between passes, since lambdas cannot
		// assign captured locals.
		final int[] answers = {0};
		AppRun.waitFor(() -> {
			ViewGroup legs = (ViewGroup) activity.findViewById(R.id.busInfoTripLegHolderFl);
			// Uses the count from the previous pass: with count 2, at least four load-complete
			// broadcasts must have been seen one pass earlier, the holder must have exactly two
			// rows, and the last row's arrival status must be filled in.
			boolean shown = answers[0] >= 2 * count && legs != null && legs.getChildCount() == count && !leg(legs, count - 1, R.id.busInfoArrivalStatusTv).isEmpty();
			// The count is rebuilt from scratch each pass because the shadow returns every
			// broadcast sent so far, not only the new ones.
			answers[0] = 0;
			for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().toArray(new Intent[0])) {
				if (RemoteDataSyncService.CONFIGURED_TRIP_STATUS_LOAD_COMPLETE_INTENT.equals(sent.getAction())) {
					answers[0]++;
				}
			}
			return shown;
		});
		return (ViewGroup) activity.findViewById(R.id.busInfoTripLegHolderFl);
	}

	/** Chooses Main St to Mall at 07:05 (Red, then Blue from the Transit Center) and presses Go. */
	static ViewGroup goMainToMall(WheresMyBus activity) throws Exception {
		TripPickerTest.pick(activity, R.id.departureStop, "Main St & 1st Ave");
		TripPickerTest.pick(activity, R.id.destinationStop, "Mall");
		TripPickerTest.pick(activity, R.id.departureTime, "07:05 AM");
		activity.findViewById(R.id.tripPickerGo).performClick();
		// Two legs are expected because this pair of stops needs the Red leg and then the Blue
		// leg.
		return waitForLegs(activity, 2);
	}

	static GoogleMap map(WheresMyBus activity) {
		return ((MapView) activity.findViewById(R.id.mapview)).getMap();
	}

	@Test
	public void goShowsEachLegWithItsStatus() throws Exception {
		ViewGroup shown = goMainToMall(activity);

		assertEquals("Red", leg(shown, 0, R.id.busInfoScheduleNumberTv));
		assertEquals("Bus 12", leg(shown, 0, R.id.busInfoBusNameTv));
		assertEquals("Main St & 1st Ave", leg(shown, 0, R.id.busInfoDepartureStopTv));
		assertEquals("Transit Center", leg(shown, 0, R.id.busInfoDestinationStopTv));
		// The zone suffix is matched as either standard or daylight time so the test passes in any
		// season.
		assertTrue(leg(shown, 0, R.id.busInfoScheduledDepartureTv).matches("07:05 AM C[SD]T"));
		assertEquals("Departs 07:10 AM (5 min late)", leg(shown, 0, R.id.busInfoDepartureStatusTv));
		// The same colour the red leg's polyline is drawn in, as checked in
		// mapShowsEachLegsPathStopsAndBus.
		assertEquals(Color.parseColor("#D32F2F"), ((TextView) shown.getChildAt(0).findViewById(R.id.busInfoDepartureStatusTv)).getCurrentTextColor());

		assertEquals("Blue", leg(shown, 1, R.id.busInfoScheduleNumberTv));
		assertEquals("Transit Center", leg(shown, 1, R.id.busInfoDepartureStopTv));
		assertEquals("Mall", leg(shown, 1, R.id.busInfoDestinationStopTv));
		assertEquals("Arrives 07:42 AM", leg(shown, 1, R.id.busInfoArrivalStatusTv));
		assertEquals("Detour on Oak St", leg(shown, 1, R.id.busInfoServiceAlertTv));
		assertEquals(View.VISIBLE, shown.getChildAt(1).findViewById(R.id.busInfoServiceAlertLL).getVisibility());
		// The tracker records screen names, and showing the trip info must add its own.
		assertTrue(((MyApp) activity.getApplication()).getTracker().getScreensSent().contains("TripInfo"));
	}

	@Test
	public void refreshAsksAgainAndBackReturnsToThePickerThenTheClientChoice() throws Exception {
		goMainToMall(activity);
		// Stopping the server first makes the refresh fail, which is what brings up the connection
		// failure dialog.
		AppRun.server.stop();
		BusInfoFragment info = (BusInfoFragment) activity.getSupportFragmentManager().findFragmentByTag("BusInfoFragment");
		// The menu handler is called directly on the fragment, as no real options menu is inflated
		// here.
		info.onOptionsItemSelected(new RoboMenuItem(R.id.busInfoMenuRefresh));
		AppRun.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("serverConnectionFailureFragment") != null);
		((android.support.v4.app.DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("serverConnectionFailureFragment")).dismiss();
		// The server is started again before going back so the picker can load again.
		AppRun.server.start(0);

		// The first back leaves the trip info for the picker, which must still hold the chosen
		// departure stop and keep the time and schedule buttons usable.
		activity.onBackPressed();
		AppRun.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("TripPickerFragment") != null);
		assertEquals("Main St & 1st Ave", AppRun.text(activity, R.id.departureStop));
		assertTrue(activity.findViewById(R.id.departureTime).isEnabled());
		assertTrue(activity.findViewById(R.id.schedule).isEnabled());
		// A second back drops the picker and opens the client list dialog.
		activity.onBackPressed();
		AppRun.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("TypedListDialogFragment") != null);
		assertEquals(null, activity.getSupportFragmentManager().findFragmentByTag("TripPickerFragment"));
	}

	@Test
	public void aRecreatedPickerLoadsItsClientsScheduleAndBackFetchesTheClientList() throws Exception {
		// Recreation stands in for a configuration change; the new activity must load the schedule
		// on its own before a stop can be picked.
		activity = AppRun.controller.recreate().get();
		AppRun.waitForSchedule(activity);
		TripPickerTest.pick(activity, R.id.departureStop, "Main St & 1st Ave");

		java.util.List<String> screens = ((MyApp) activity.getApplication()).getTracker().getScreensSent();
		// The count before pressing back is kept so the wait below can detect exactly one new
		// picker screen.
		int pickers = java.util.Collections.frequency(screens, "TripPicker");
		activity.onBackPressed();
		// the sample has one client, so its trip picker comes straight back
		AppRun.waitFor(() -> java.util.Collections.frequency(screens, "TripPicker") == pickers + 1);
		assertEquals("Riverton Transit", activity.getTitle().toString());
	}

	@Test
	public void tripInfoRestoredFromItsSavedStateKeepsTheSaveLabel() throws Exception {
		goMainToMall(activity);
		// The fragment is rebuilt from its saved state, and the save button must still read as
		// unsaved.
		AppRun.restoredFromState(activity, "BusInfoFragment", new BusInfoFragment());
		assertEquals("Save Trip", AppRun.text(activity, R.id.busInfoSaveTrip));
	}

	@Test
	public void aStatusWithAnEmptyColourShowsInTheDefaultColour() throws Exception {
		goMainToMall(activity);
		// A status with an empty colour string and an empty departure status, fed straight to the
		// service callback without the server.
		ConfiguredTripStatus status = new ConfiguredTripStatus();
		status.setGlobalStatusText("On time");
		status.setGlobalStatusTextColor("");
		status.setDepartureDisplayStatus("");
		AppRun.service.configuredTripStatusLoaded(status, 0);
		ViewGroup shown = (ViewGroup) activity.findViewById(R.id.busInfoTripLegHolderFl);
		// The views are looked up once and the wait polls until the new status text reaches the
		// first leg.
		AppRun.waitFor(() -> leg(shown, 0, R.id.busInfoTripStatusTv).equals("On time"));
		int textColor = activity.getResources().getColor(R.color.text_color);
		assertEquals(textColor, ((TextView) shown.getChildAt(0).findViewById(R.id.busInfoTripStatusTv)).getCurrentTextColor());

		// Keeps the last marker titled with the departure stop; main stays null if none has that
		// title.
		Marker main = null;
		for (Marker marker : map(activity).getMarkers()) {
			if ("Main St & 1st Ave".equals(marker.getTitle())) {
				main = marker;
			}
		}
		// The marker's info window must show the same status text and fall back to the same
		// default colour.
		TextView window = (TextView) map(activity).getInfoWindowAdapter().getInfoContents(main).findViewById(R.id.stopMarkerStopStatusTv);
		assertEquals("On time", window.getText().toString());
		assertEquals(textColor, window.getCurrentTextColor());
	}

	@Test
	public void mapShowsEachLegsPathStopsAndBus() throws Exception {
		goMainToMall(activity);
		GoogleMap map = map(activity);
		// Polylines are keyed by colour, so two lines of one colour would keep only the last one
		// seen.
		java.util.Map<Integer, java.util.List<LatLng>> lines = new java.util.HashMap<Integer, java.util.List<LatLng>>();
		for (Polyline line : map.getPolylines()) {
			lines.put(line.getColor(), line.getPoints());
		}
		java.util.List<LatLng> redPath = lines.get(Color.parseColor("#D32F2F"));
		// The red path has three points; only its first and last are checked.
		assertEquals(3, redPath.size());
		assertEquals(new LatLng(41.76, -88.32), redPath.get(0));
		assertEquals(new LatLng(41.765, -88.31), redPath.get(2));
		assertEquals(6, lines.get(Color.parseColor("#1976D2")).size());

		java.util.List<String> titles = new java.util.ArrayList<String>();
		Marker bus = null;
		for (Marker marker : map.getMarkers()) {
			titles.add(marker.getTitle());
			// Only a visible marker with the bus title counts, so a hidden marker of the same name
			// is skipped.
			if ("Bus 12".equals(marker.getTitle()) && marker.isVisible()) {
				bus = marker;
			}
		}
		assertTrue(titles.containsAll(java.util.Arrays.asList("Main St & 1st Ave", "Transit Center", "Mall", "Bus 12", "Bus 7")));
		assertEquals(new LatLng(41.762, -88.316), bus.getPosition());
		assertEquals(45f, bus.getRotation(), 0);

		LatLng center = map.getCameraPosition().target;
		// The camera only has to land inside a box around the trip's points, not on an exact spot.
		assertTrue(center.latitude > 41.76 && center.latitude < 41.776 && center.longitude > -88.321 && center.longitude < -88.31);

		// Relies on the departure stop being the first marker added to the map.
		Marker main = map.getMarkers().get(0);
		View window = map.getInfoWindowAdapter().getInfoContents(main);
		assertEquals("Main St & 1st Ave", ((TextView) window.findViewById(R.id.stopMarkerStopNameTv)).getText().toString());
		assertTrue(((TextView) window.findViewById(R.id.stopMarkerStopTimeTv)).getText().toString().startsWith("07:05 AM"));
		assertEquals("Departs 07:10 AM (5 min late)", ((TextView) window.findViewById(R.id.stopMarkerStopStatusTv)).getText().toString());
	}

	@Test
	public void mapCameraAndTypeAreKeptForTheNextStart() throws Exception {
		map(activity).setMapType(4);
		map(activity).animateCamera(com.google.android.gms.maps.CameraUpdateFactory.newCameraPosition(
				new CameraPosition(new LatLng(41.7, -88.2), 12f, 0f)));
		// The activity is fully torn down, so only what it persisted can bring the camera and map
		// type back.
		AppRun.controller.pause().stop().destroy();

		// A fresh launch must restore the map type and camera target and zoom set before teardown.
		activity = AppRun.launchToPicker();
		AppRun.settle(activity);
		assertEquals(4, map(activity).getMapType());
		assertEquals(new LatLng(41.7, -88.2), map(activity).getCameraPosition().target);
		assertEquals(12f, map(activity).getCameraPosition().zoom, 0);
	}
}
