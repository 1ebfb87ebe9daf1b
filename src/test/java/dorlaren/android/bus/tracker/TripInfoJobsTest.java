package dorlaren.android.bus.tracker;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * J6, J15: the trip info screen with the server's trip status, and back.
 */
@RunWith(RobolectricTestRunner.class)
public class TripInfoJobsTest {
	private WheresMyBus activity;

	@Before
	public void start() throws Exception {
		AppRun.startServer();
		AppRun.weekdayTripsEveryDay();
		activity = AppRun.launch();
		AppRun.waitForSchedule(activity);
	}

	@After
	public void stop() {
		AppRun.server.stop();
	}

	static String leg(ViewGroup legs, int index, int id) {
		return ((TextView) legs.getChildAt(index).findViewById(id)).getText().toString();
	}

	/** Waits for the trip info to show that many legs, each with its status. */
	static ViewGroup waitForLegs(WheresMyBus activity, int count) throws Exception {
		AppRun.waitFor(() -> {
			ViewGroup legs = (ViewGroup) activity.findViewById(R.id.busInfoTripLegHolderFl);
			return legs != null && legs.getChildCount() == count && !leg(legs, count - 1, R.id.busInfoArrivalStatusTv).isEmpty();
		});
		return (ViewGroup) activity.findViewById(R.id.busInfoTripLegHolderFl);
	}

	@Test
	public void goShowsEachLegWithItsStatus() throws Exception {
		TripPickerJobsTest.pick(activity, R.id.departureStop, "Main St & 1st Ave");
		TripPickerJobsTest.pick(activity, R.id.destinationStop, "Mall");
		TripPickerJobsTest.pick(activity, R.id.departureTime, "07:05 AM");
		activity.findViewById(R.id.tripPickerGo).performClick();
		ViewGroup shown = waitForLegs(activity, 2);

		assertEquals("Red", leg(shown, 0, R.id.busInfoScheduleNumberTv));
		assertEquals("Bus 12", leg(shown, 0, R.id.busInfoBusNameTv));
		assertEquals("Main St & 1st Ave", leg(shown, 0, R.id.busInfoDepartureStopTv));
		assertEquals("Transit Center", leg(shown, 0, R.id.busInfoDestinationStopTv));
		assertTrue(leg(shown, 0, R.id.busInfoScheduledDepartureTv).matches("07:05 AM C[SD]T"));
		assertEquals("Departs 07:10 AM (5 min late)", leg(shown, 0, R.id.busInfoDepartureStatusTv));
		assertEquals(Color.parseColor("#D32F2F"), ((TextView) shown.getChildAt(0).findViewById(R.id.busInfoDepartureStatusTv)).getCurrentTextColor());

		assertEquals("Blue", leg(shown, 1, R.id.busInfoScheduleNumberTv));
		assertEquals("Transit Center", leg(shown, 1, R.id.busInfoDepartureStopTv));
		assertEquals("Mall", leg(shown, 1, R.id.busInfoDestinationStopTv));
		assertEquals("Arrives 07:42 AM", leg(shown, 1, R.id.busInfoArrivalStatusTv));
		assertEquals("Detour on Oak St", leg(shown, 1, R.id.busInfoServiceAlertTv));
		assertEquals(View.VISIBLE, shown.getChildAt(1).findViewById(R.id.busInfoServiceAlertLL).getVisibility());
	}
}
