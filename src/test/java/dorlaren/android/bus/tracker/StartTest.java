/*
 * Checks how the app starts against the stub server. It covers going straight to the trip picker
 * with one client, the client list and name entry, and the dialogs for a required update, an
 * unreachable server, a broken schedule, a refused key and no network. Each test gets a fresh
 * server from start and edits its data before launch, so the app loads the edited data; stop frees
 * the port afterwards. Dialogs are found by fragment tag, and AppRun.click drives their buttons
 * through the main looper.
 */
package dorlaren.android.bus.tracker;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.widget.EditText;
import android.widget.TextView;

import org.codehaus.jackson.node.ArrayNode;
import org.codehaus.jackson.node.ObjectNode;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

import dorlaren.android.bus.tracker.services.RemoteDataSyncService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Start, the client choice, the error dialogs and the screens sent.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Before
	public void start() throws Exception {
		AppRun.startServer();
	}

	@After
	public void stop() {
		AppRun.server.stop();
	}

	/**
	 * Appends a client under the sample's company location 100, so it loads the same schedule as
	 * the sample client; visible decides whether lists offer it.
	 */
	private static void addClient(long id, String name, boolean visible) {
		ObjectNode client = ((ArrayNode) AppRun.server.data("clients")).addObject();
		client.put("companyID", 1);
		client.put("applicationID", "1");
		client.put("clientID", id);
		client.put("clientName", name);
		client.put("companyLocationId", 100);
		client.put("visible", visible);
	}

	private static java.util.List<String> screens(WheresMyBus activity) {
		return ((MyApp) activity.getApplication()).getTracker().getScreensSent();
	}

	private static DialogFragment dialog(WheresMyBus activity, String tag) {
		return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
	}

	@Test
	public void startWithOneClientOpensItsTripPicker() throws Exception {
		WheresMyBus activity = AppRun.launchToPicker();
		assertEquals("Riverton Transit", activity.getTitle().toString());
		assertEquals(Arrays.asList("Home", "TripPicker"), screens(activity));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void higherRequiredVersionShowsTheUpdateDialog() throws Exception {
		((ObjectNode) AppRun.server.data("versions").get("dorlaren.android.bus.tracker")).put("requiredVersion", "2");
		WheresMyBus activity = AppRun.launch();
		AppRun.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("A new version of Bus Tracker is required.", shadowOf(update).getMessage().toString());
		AppRun.click(update, AlertDialog.BUTTON_NEGATIVE);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void severalVisibleClientsGiveTheClientList() throws Exception {
		addClient(11, "Lakeside Shuttle", true);
		WheresMyBus activity = AppRun.launch();
		AppRun.waitFor(() -> dialog(activity, "TypedListDialogFragment") != null);
		AlertDialog list = (AlertDialog) dialog(activity, "TypedListDialogFragment").getDialog();
		// Items follow the server's list order: the sample client first, then the one just added,
		// so item 1 picks the added client.
		assertEquals(Arrays.asList("Riverton Transit", "Lakeside Shuttle"), Arrays.asList(TripPickerTest.items(list)));
		shadowOf(list).clickOnItem(1);
		AppRun.waitForSchedule(activity);
		assertEquals("Lakeside Shuttle", activity.getTitle().toString());
	}

	@Test
	public void cancelOnTheClientListClosesTheApp() throws Exception {
		addClient(11, "Lakeside Shuttle", true);
		WheresMyBus activity = AppRun.launch();
		AppRun.waitFor(() -> dialog(activity, "TypedListDialogFragment") != null);
		AppRun.click(((AlertDialog) dialog(activity, "TypedListDialogFragment").getDialog()), AlertDialog.BUTTON_NEGATIVE);
		assertTrue(activity.isFinishing());
		// Closing also starts FinActivity as the next activity.
		assertEquals(FinActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void hiddenClientsGiveTheNameEntry() throws Exception {
		// A hidden client makes the app show the name entry instead of a list.
		addClient(12, "Hidden Hills", false);
		WheresMyBus activity = AppRun.launch();
		AppRun.waitFor(() -> activity.findViewById(R.id.client_name) != null);
		assertEquals(Arrays.asList("Home", "ClientEntry"), screens(activity));

		// the user taps into the name field (Robolectric keeps the focused view in its shadow)
		shadowOf(activity).setCurrentFocus(activity.findViewById(R.id.client_name));
		((EditText) activity.findViewById(R.id.client_name)).setText("Nowhere");
		activity.findViewById(R.id.ok).performClick();
		// An unknown name keeps the entry screen and shows the failure text.
		assertEquals(activity.getString(R.string.login_activity_loginfail_text_both),
				((TextView) activity.findViewById(R.id.message)).getText().toString());

		activity.findViewById(R.id.public_clients).performClick();
		AppRun.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		// The public list offers only visible clients, so the hidden one is absent.
		assertEquals(Arrays.asList("Riverton Transit"), Arrays.asList(TripPickerTest.items(ShadowAlertDialog.getLatestAlertDialog())));
		ShadowAlertDialog.getLatestAlertDialog().dismiss();

		((EditText) activity.findViewById(R.id.client_name)).setText("hidden HILLS");
		activity.findViewById(R.id.ok).performClick();
		AppRun.waitForSchedule(activity);
		assertEquals("Hidden Hills", activity.getTitle().toString());
	}

	@Test
	public void unreachableServerOffersTryAgain() throws Exception {
		// The server is stopped before launch, so the first load fails.
		AppRun.server.stop();
		WheresMyBus activity = AppRun.launch();
		AppRun.waitFor(() -> dialog(activity, "serverConnectionFailureFragment") != null);
		AlertDialog failure = (AlertDialog) dialog(activity, "serverConnectionFailureFragment").getDialog();
		// Restarted before the retry; the negative button is the one that retries here.
		AppRun.server.start(0);
		AppRun.click(failure, AlertDialog.BUTTON_NEGATIVE);
		AppRun.waitForSchedule(activity);
		assertEquals("Riverton Transit", activity.getTitle().toString());
	}

	@Test
	public void cancelAfterAFailedScheduleClosesTheApp() throws Exception {
		((ObjectNode) AppRun.server.data("schedules")).put("100", "not a schedule");
		WheresMyBus activity = AppRun.launch();
		AppRun.waitFor(() -> dialog(activity, "serverConnectionFailureFragment") != null);
		AppRun.click(((AlertDialog) dialog(activity, "serverConnectionFailureFragment").getDialog()), AlertDialog.BUTTON_POSITIVE);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void refusedKeyShowsTheAuthenticationFailure() throws Exception {
		((ArrayNode) AppRun.server.data("users")).removeAll();
		WheresMyBus activity = AppRun.launch();
		AppRun.waitFor(() -> dialog(activity, "authenticationFailureFragment") != null);
		AppRun.click(((AlertDialog) dialog(activity, "authenticationFailureFragment").getDialog()), AlertDialog.BUTTON_POSITIVE);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void anotherAppsBroadcastIsNotTaken() throws Exception {
		WheresMyBus activity = AppRun.launchToPicker();
		// a fatal error (58) would close the app, were it taken from an app without the permission
		PackageInfo other = new PackageInfo();
		other.packageName = "org.example.other";
		shadowOf(activity.getPackageManager()).installPackage(other);
		// Sent from the other package's context rather than the app's own; the assertion expects
		// the app to ignore it.
		activity.createPackageContext("org.example.other", 0).sendBroadcast(
				new Intent(RemoteDataSyncService.CLIENT_LOCATIONS_LOAD_ERROR_INTENT).putExtra("errorCode", 58));
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(activity.isFinishing());
	}

	@Test
	public void aSelectionSentBeforeTheScheduleHasLoadedIsIgnored() throws Exception {
		// A separate service, never given a schedule, receives a departure stop selection through
		// its messenger.
		RemoteDataSyncService service = Robolectric.buildService(RemoteDataSyncService.class).create().get();
		Message selection = Message.obtain(null, RemoteDataSyncService.SET_DEPARTURE_STOP_OFFSET);
		selection.getData().putInt("incomingOffset", 0);
		selection.getData().putString("incomingName", "Library");
		((RemoteDataSyncService.LocalBinder) service.onBind(new Intent())).getMessenger().send(selection);
		shadowOf(Looper.getMainLooper()).idle();
		// No broadcast at all may follow the ignored selection.
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().isEmpty());
	}

	@Test
	public void noNetworkShowsItsDialog() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network is what makes the app treat the device as offline.
		shadowOf(cm).setActiveNetworkInfo(null);
		WheresMyBus activity = AppRun.launch();
		AppRun.waitFor(() -> dialog(activity, "noNetworkConnectionFragment") != null);
		AppRun.click(((AlertDialog) dialog(activity, "noNetworkConnectionFragment").getDialog()), AlertDialog.BUTTON_POSITIVE);
		assertTrue(activity.isFinishing());
	}
}
