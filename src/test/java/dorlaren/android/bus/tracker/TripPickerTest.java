/*
 * Robolectric tests of the trip picker on the sample schedule, driven by clicking its buttons and
 * the list dialogs they open. pick is the shared step: it clicks a button, takes the latest
 * AlertDialog, clicks the item whose text matches and waits until the button shows it. Other tests
 * reach the menu through menu, which calls the fragment's handler and then idles the main looper.
 * Saved trips are checked across a teardown and relaunch, and across saved state written through a
 * Parcel as after the process is killed.
 */
package dorlaren.android.bus.tracker;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.support.v4.app.DialogFragment;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import dorlaren.android.bus.tracker.domain.remote.UserDefinedTrip;
import dorlaren.android.bus.tracker.fragment.TripPickerFragment;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The trip picker on the sample schedule, driven through the app's own dialogs.
 */
@RunWith(RobolectricTestRunner.class)
public class TripPickerTest {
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
	 * Copies a list dialog's items to strings so they can be compared and searched with
	 * Arrays.asList.
	 */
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
		// The click must come first: the dialog read next is whichever AlertDialog was shown last.
		activity.findViewById(button).performClick();
		// A condition that is true at once, used only for the single pass it gives pending work to
		// run before the dialog is read.
		AppRun.waitFor(() -> true);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The item must be in the list; indexOf gives -1 for text that is not there.
		shadowOf(dialog).clickOnItem(Arrays.asList(items(dialog)).indexOf(item));
		// Waits until the button shows the chosen text, so the next pick sees the updated choices.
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
		// Only the first two times are checked, so further times later in the list do not break
		// the test.
		assertEquals(Arrays.asList("07:05 AM", "08:05 AM"), Arrays.asList(items(ShadowAlertDialog.getLatestAlertDialog())).subList(0, 2));
		ShadowAlertDialog.getLatestAlertDialog().dismiss();

		pick(activity, R.id.departureTime, "07:05 AM");
		// Go is enabled only after both stops and a time have been chosen here.
		assertTrue(activity.findViewById(R.id.tripPickerGo).isEnabled());
	}

	static String message(WheresMyBus activity) {
		return ((TextView) activity.findViewById(R.id.message)).getText().toString();
	}

	/**
	 * The fragment's menu handler is called directly with a fake menu item, as no real options
	 * menu is inflated.
	 */
	static void menu(WheresMyBus activity, int item) {
		TripPickerFragment picker = (TripPickerFragment) activity.getSupportFragmentManager().findFragmentByTag("TripPickerFragment");
		picker.onOptionsItemSelected(new RoboMenuItem(item));
		// Idling the main looper runs anything the handler posted before the caller goes on.
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	@Test
	public void resetAndMissingChoicesShowTheirPromptsAndMessages() throws Exception {
		// Forced enabled so its click handler runs with no stops chosen and shows the
		// stop-required message.
		activity.findViewById(R.id.departureTime).setEnabled(true);
		activity.findViewById(R.id.departureTime).performClick();
		assertEquals(activity.getString(R.string.departure_destination_stop_name_required), message(activity));
		// Go with nothing chosen shows the time and schedule message instead.
		activity.findViewById(R.id.tripPickerGo).performClick();
		assertEquals(activity.getString(R.string.departure_time_schedule_name_required), message(activity));

		pick(activity, R.id.departureStop, "Transit Center");
		activity.findViewById(R.id.departureStop).performClick();
		AppRun.waitFor(() -> true);
		// The neutral button of the stop list resets the choice to its prompt.
		AppRun.click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEUTRAL);
		AppRun.waitFor(() -> AppRun.text(activity, R.id.departureStop).equals("Choose Departure Stop"));
	}

	@Test
	public void aPickerRestoredFromItsSavedStateKeepsTheDateButtonAndMessage() throws Exception {
		// Pressing Go with nothing chosen puts the message on screen, which the restored picker
		// must keep.
		activity.findViewById(R.id.tripPickerGo).performClick();
		AppRun.restoredFromState(activity, "TripPickerFragment", new TripPickerFragment());
		assertTrue(activity.findViewById(R.id.departureDate).isEnabled());
		assertEquals(activity.getString(R.string.departure_time_schedule_name_required), message(activity));
	}

	@Test
	public void aSaturdayRebuildsTheListsFromSaturdayTrips() throws Exception {
		// Relaunched after startServer without weekdayTripsEveryDay, unlike the setup, so the date
		// chosen below decides which trips run.
		AppRun.startServer();
		activity = AppRun.launchToPicker();
		Calendar saturday = Calendar.getInstance();
		// Moves 7 minus the weekday plus 7 days ahead, always landing on a Saturday 7 to 13 days
		// away; from a Wednesday (day 4) that is 10 days.
		saturday.add(Calendar.DAY_OF_MONTH, Calendar.SATURDAY - saturday.get(Calendar.DAY_OF_WEEK) + 7);
		String date = new SimpleDateFormat("MM/dd/yyyy").format(saturday.getTime());

		activity.findViewById(R.id.departureDate).performClick();
		AppRun.waitFor(() -> true);
		// The date picker is a dialog fragment tagged datePicker; its dialog is set directly
		// instead of through its widgets.
		DatePickerDialog picker = (DatePickerDialog) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("datePicker")).getDialog();
		picker.updateDate(saturday.get(Calendar.YEAR), saturday.get(Calendar.MONTH), saturday.get(Calendar.DAY_OF_MONTH));
		AppRun.click(picker, DatePickerDialog.BUTTON_POSITIVE);
		AppRun.waitFor(() -> AppRun.text(activity, R.id.departureDate).equals(date));

		pick(activity, R.id.departureStop, "Main St & 1st Ave");
		pick(activity, R.id.destinationStop, "Hospital");
		activity.findViewById(R.id.departureTime).performClick();
		AppRun.waitFor(() -> true);
		// On that Saturday only the single 09:05 AM trip is offered.
		assertEquals(Arrays.asList("09:05 AM"), Arrays.asList(items(ShadowAlertDialog.getLatestAlertDialog())));
	}

	@Test
	public void clearPutsEveryChoiceBack() throws Exception {
		pick(activity, R.id.departureStop, "Main St & 1st Ave");
		pick(activity, R.id.destinationStop, "Hospital");
		pick(activity, R.id.departureTime, "08:05 AM");
		menu(activity, R.id.tripPickerMenuClear);
		AppRun.waitFor(() -> AppRun.text(activity, R.id.departureStop).equals("Choose Departure Stop")
				&& AppRun.text(activity, R.id.destinationStop).equals("Choose Destination Stop")
				&& AppRun.text(activity, R.id.departureTime).equals("Choose Departure Time"));
		// Clearing every choice must disable Go again.
		assertFalse(activity.findViewById(R.id.tripPickerGo).isEnabled());
	}

	/**
	 * Opens the saved trips dialog from the menu and returns its list once the dialog fragment
	 * exists.
	 */
	static ListView savedTrips(WheresMyBus activity) throws Exception {
		menu(activity, R.id.tripPickerMenuTrips);
		AppRun.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("SavedTripListDialogFragment") != null);
		return (ListView) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("SavedTripListDialogFragment")).getDialog().findViewById(R.id.trip_list);
	}

	/** Chooses Main St to Hospital at 08:05 and saves the trip. */
	static void saveMainToHospitalAt0805(WheresMyBus activity) throws Exception {
		pick(activity, R.id.departureStop, "Main St & 1st Ave");
		pick(activity, R.id.destinationStop, "Hospital");
		pick(activity, R.id.departureTime, "08:05 AM");
		activity.findViewById(R.id.tripPickerSaveTrip).performClick();
		// The save button switching to Delete Trip shows the save went through.
		AppRun.waitFor(() -> "Delete Trip".equals(AppRun.text(activity, R.id.tripPickerSaveTrip)));
	}

	@Test
	public void savedTripsAreListedPickedAndDeletedAndOutlastARestart() throws Exception {
		saveMainToHospitalAt0805(activity);
		assertEquals("Trip Saved", ShadowToast.getTextOfLatestToast());
		menu(activity, R.id.tripPickerMenuClear);
		// The activity is torn down after clearing, so the list below can only come from storage
		// kept across launches.
		AppRun.controller.pause().stop().destroy();

		activity = AppRun.launchToPicker();
		AppRun.settle(activity);
		ListView list = savedTrips(activity);
		assertEquals(1, list.getAdapter().getCount());
		android.view.View row = list.getAdapter().getView(0, null, list);
		assertEquals("Main St & 1st Ave", ((TextView) row.findViewById(R.id.savedTripDepartureStopName)).getText().toString());
		assertEquals("08:05 AM", ((TextView) row.findViewById(R.id.savedTripDepartureTime)).getText().toString());
		assertEquals("Hospital", ((TextView) row.findViewById(R.id.savedTripDestinationStopName)).getText().toString());
		// Clicking the row must fill all three choices back into the picker.
		shadowOf(list).performItemClick(0);
		AppRun.waitFor(() -> AppRun.text(activity, R.id.departureTime).equals("08:05 AM")
				&& AppRun.text(activity, R.id.departureStop).equals("Main St & 1st Ave")
				&& AppRun.text(activity, R.id.destinationStop).equals("Hospital"));

		// The same button now deletes the trip, leaving the saved list empty.
		activity.findViewById(R.id.tripPickerSaveTrip).performClick();
		AppRun.waitFor(() -> "Trip Deleted".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(0, savedTrips(activity).getAdapter().getCount());
	}

	@Test
	public void aSavedTripClaimsNoFileDescriptors() throws Exception {
		// a trip whose hash code is odd; Android refuses an Intent whose extras claim file descriptors
		Intent saved = new Intent().putExtra("savedTrips", new UserDefinedTrip[] {
				new UserDefinedTrip(AppRun.text(activity, R.id.departureDate), 1, "Main St & 1st Ave", 0, "Hospital", 1, "08:05 AM")});
		// The extras must not claim file descriptors.
		assertFalse(saved.hasFileDescriptors());
	}

	@Test
	public void theOpenSavedTripListComesBackAfterTheProcessIsKilled() throws Exception {
		saveMainToHospitalAt0805(activity);
		// Leaves the saved trips dialog open so the saved state includes it.
		savedTrips(activity);

		// the saved state goes through a parcel, as it does when Android restarts the process
		Bundle state = new Bundle();
		// Saved state is captured on the way down, before the activity is stopped and destroyed.
		AppRun.controller.pause().saveInstanceState(state).stop().destroy();
		Parcel parcel = Parcel.obtain();
		state.writeToParcel(parcel, 0);
		// Rewinds the parcel so it is read back from the start.
		parcel.setDataPosition(0);
		Bundle restored = Bundle.CREATOR.createFromParcel(parcel);
		// Without the app's class loader the app's own classes in the bundle could not be read
		// back.
		restored.setClassLoader(WheresMyBus.class.getClassLoader());
		// A new activity is built with the unparcelled bundle as its saved state, and the dialog
		// must reopen with the one trip.
		AppRun.controller = Robolectric.buildActivity(WheresMyBus.class).setup(restored);
		activity = AppRun.controller.get();
		AppRun.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("SavedTripListDialogFragment") != null);
		ListView list = (ListView) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("SavedTripListDialogFragment")).getDialog().findViewById(R.id.trip_list);
		assertEquals(1, list.getAdapter().getCount());
	}
}
