package dorlaren.android.bus.tracker;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J3, J4, J9: the trip picker on the sample schedule, driven through the app's own dialogs.
 */
@RunWith(RobolectricTestRunner.class)
public class TripPickerJobsTest {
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

	static String[] items(AlertDialog dialog) {
		CharSequence[] items = shadowOf(dialog).getItems();
		String[] out = new String[items.length];
		for (int i = 0; i < items.length; i++) {
			out[i] = items[i].toString();
		}
		return out;
	}

	/** Opens a list through its button and picks the item with that text. */
	static void pick(WheresMyBus activity, int button, String item) throws Exception {
		activity.findViewById(button).performClick();
		AppRun.waitFor(() -> true);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(dialog).clickOnItem(Arrays.asList(items(dialog)).indexOf(item));
		AppRun.waitFor(() -> AppRun.text(activity, button).equals(item));
	}

	@Test
	public void pickerShowsTheServiceDateAndPrompts() throws Exception {
		assertEquals(new SimpleDateFormat("MM/dd/yyyy").format(new Date()), AppRun.text(activity, R.id.departureDate));
		assertEquals("Choose Departure Stop", AppRun.text(activity, R.id.departureStop));
		assertEquals("Choose Destination Stop", AppRun.text(activity, R.id.destinationStop));
		assertEquals("Choose Departure Time", AppRun.text(activity, R.id.departureTime));
		assertEquals("Choose Schedule", AppRun.text(activity, R.id.schedule));
	}

	@Test
	public void choosingStopsAndTimeEnablesGo() throws Exception {
		activity.findViewById(R.id.departureStop).performClick();
		AppRun.waitFor(() -> true);
		assertEquals(Arrays.asList("Library", "Main St & 1st Ave", "Transit Center"), Arrays.asList(items(ShadowAlertDialog.getLatestAlertDialog())));
		ShadowAlertDialog.getLatestAlertDialog().dismiss();

		pick(activity, R.id.departureStop, "Main St & 1st Ave");
		activity.findViewById(R.id.destinationStop).performClick();
		AppRun.waitFor(() -> true);
		assertEquals(Arrays.asList("Hospital", "Library", "Mall", "Transit Center"), Arrays.asList(items(ShadowAlertDialog.getLatestAlertDialog())));
		ShadowAlertDialog.getLatestAlertDialog().dismiss();

		pick(activity, R.id.destinationStop, "Hospital");
		activity.findViewById(R.id.departureTime).performClick();
		AppRun.waitFor(() -> true);
		assertEquals(Arrays.asList("07:05 AM", "08:05 AM"), Arrays.asList(items(ShadowAlertDialog.getLatestAlertDialog())).subList(0, 2));
		ShadowAlertDialog.getLatestAlertDialog().dismiss();

		pick(activity, R.id.departureTime, "07:05 AM");
		assertTrue(activity.findViewById(R.id.tripPickerGo).isEnabled());
	}
}
