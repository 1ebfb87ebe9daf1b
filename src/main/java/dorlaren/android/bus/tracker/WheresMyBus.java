/*
 * Drives the bus tracker screen by talking to RemoteDataSyncService. Requests go out as Messenger
 * messages: client locations, the public schedule, offset and service date changes, trip status
 * per leg, and saved trips. Results come back as broadcasts, which WheresMyBusBroadcastReceiver
 * routes into the *Changed methods. Selection state (stop, time and schedule offsets and names,
 * service date, saved-trip offset, map camera) lives in fields, is written to SharedPreferences on
 * each change, and goes into the instance Bundle on rotation. One of three content fragments
 * occupies fragmentHolder, managed by currentViewChanged, while BusMapFragment stays in
 * mapfragmentHolder. Most selections are not applied locally: they go to the service first and
 * take effect only when its broadcast comes back, so the service must be bound before any request
 * method runs.
 */
package dorlaren.android.bus.tracker;

import android.Manifest;
import android.app.AlertDialog;
import android.app.LoaderManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcelable;
import android.os.RemoteException;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.GoogleMap;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import dorlaren.android.apptrack.RequiredVersion;
import dorlaren.android.apptrack.VersionCheckAsyncLoader;
import dorlaren.android.bus.tracker.domain.remote.ClientLocation;
import dorlaren.android.bus.tracker.domain.remote.UserDefinedTrip;
import dorlaren.android.bus.tracker.fragment.BusInfoFragment;
import dorlaren.android.bus.tracker.fragment.BusMapFragment;
import dorlaren.android.bus.tracker.fragment.ClientLocationEntryFragment;
import dorlaren.android.bus.tracker.fragment.PublicClientListDialogFragment;
import dorlaren.android.bus.tracker.fragment.SwappedFragment;
import dorlaren.android.bus.tracker.fragment.SwappedFragmentListener;
import dorlaren.android.bus.tracker.fragment.TripPickerFragment;
import dorlaren.android.bus.tracker.fragment.dialog.AuthenticationFailureFragment;
import dorlaren.android.bus.tracker.fragment.dialog.DatePickerFragment;
import dorlaren.android.bus.tracker.fragment.dialog.MessageDialogFragment;
import dorlaren.android.bus.tracker.fragment.dialog.NoNetworkConnectionFragment;
import dorlaren.android.bus.tracker.fragment.dialog.SavedTripListDialogFragment;
import dorlaren.android.bus.tracker.fragment.dialog.ServerConnectionFailureDialogFragment;
import dorlaren.android.bus.tracker.fragment.dialog.TypedListDialogFragment;
import dorlaren.android.bus.tracker.fragment.dialog.WalkingOrDrivingDirectionsListDialogFragment;
import dorlaren.android.bus.tracker.services.RemoteDataSyncService;
import dorlaren.android.bus.tracker.services.remote.ExceptionHandlingRemoteDataService;
import dorlaren.android.publicschedule.domain.ConfiguredTripStatus;
import dorlaren.android.publicschedule.domain.Itinerary;
import dorlaren.android.publicschedule.domain.Leg;
import dorlaren.android.publicschedule.domain.ScheduledStop;

/**
 * Every fragment and dialog listener interface lands on this activity, so UI callbacks from all
 * screens share these fields; the LoaderCallbacks are used only for the required-version check.
 */
public class WheresMyBus extends FragmentActivity implements LoaderManager.LoaderCallbacks<Object>, DatePickerFragment.DatePickerListener, SwappedFragmentListener, ServerConnectionFailureDialogFragment.ServerConnectionFailureButtonListener, NoNetworkConnectionFragment.NoNetworkConnectionOKSelectedListener, AuthenticationFailureFragment.AuthenticationFailureOKSelectedListener, TripPickerFragment.TripPickerListener, ClientLocationEntryFragment.ClientLocationEntryListener, PublicClientListDialogFragment.PublicClientListListListener, BusInfoFragment.BusInfoListener, TypedListDialogFragment.TypedListListener, WalkingOrDrivingDirectionsListDialogFragment.WalkingOrDrivingDirectionsListener, BusMapFragment.BusMapListener, SavedTripListDialogFragment.SavedTripListListener, MessageDialogFragment.MessageDialogOKSelectedListener {

    // Activity request code
    static final int REQUEST_CODE_RECOVER_PLAY_SERVICES = 1001;
    // Loader types
    public static final int REQUIRED_VERSION_LOADER = 47;
    // Permission request code
    public static final int PERMISSION_REQUEST_COARSE_LOCATION = 51;
    // Views
    private static final int TRIP_PICKER_VIEW = 100;
    /**
     * The view ids are what currentView, swappedFragment and the persisted "currentView"
     * preference hold; -1 in those fields means no content view is shown, which forces
     * currentViewChanged to rebuild.
     */
    private static final int BUS_INFO_VIEW = 101;
    private static final int CLIENT_ENTRY_VIEW = 102;
    // Data-related
    private ClientLocation[] clientLocations;
    /**
     * Parallel to clientLocations: clientNames[i] is the name of clientLocations[i], and
     * validateClientName turns a matched name index straight into a location index, so both arrays
     * must be rebuilt together.
     */
    private String[] clientNames;
    /**
     * Null means no client has been chosen yet; onServiceConnected uses that to pick a client list
     * download over a schedule download, and onCreate maps the -1 restore default back to null to
     * keep this rule.
     */
    private Long clientId;
    /**
     * Parsed with Long.valueOf from a string resource, so a non-numeric resource value throws
     * during onCreate.
     */
    private Long companyId;
    /**
     * Copied from the chosen ClientLocation and sent with every public schedule request; a restore
     * without a saved value leaves it at -1 rather than null.
     */
    private Long companyLocationId;
    /**
     * Both stops are filled only by the DEPARTURE_STOP_OFFSET_SET_INTENT and
     * DESTINATION_STOP_OFFSET_SET_INTENT broadcasts, and are read by the stop info dialogs and the
     * navigation intent.
     */
    private ScheduledStop departureStop;
    private ScheduledStop destinationStop;
    /**
     * An empty name with offset -1 means nothing is chosen; a non-negative offset indexes the
     * matching names array that the service broadcast.
     */
    private String departureStopName = "";
    private String destinationStopName = "";
    /**
     * Offsets are positions in departureStopNames and destinationStopNames as last received from
     * the service, so they are only meaningful against those arrays.
     */
    private int departureStopOffset = -1;
    private int destinationStopOffset = -1;
    /**
     * Replaced wholesale by each service broadcast and null until the first schedule load, which
     * is why the *Changed methods check for null before indexing.
     */
    private String[] departureStopNames;
    private String[] destinationStopNames;

    /**
     * The departure time name survives a reset to -1 (departureTimeChanged only overwrites it for
     * a valid offset), so it can hold the last chosen label while no time is selected.
     */
    private String departureTimeName = "";
    private int departureTimeOffset = -1;
    private String[] departureTimes;

    /**
     * Schedule selection works like departure time; when scheduleOffset is set, the departure time
     * button is disabled, so the two choices exclude each other.
     */
    private String scheduleName = "";
    private int scheduleOffset = -1;
    private String[] scheduleNames;

    /**
     * Only carried through preferences and the instance Bundle; no logic in this class reads it.
     */
    private int itineraryOffset = -1;
    /**
     * Null until ITINERARY_UPDATE_INTENT delivers one; a non-null itinerary enables Go and the map
     * button and is what requestTripStatus iterates over.
     */
    private Itinerary itinerary;

    /**
     * Index into userDefinedTrips, with -1 meaning the current selection is not a saved trip; it
     * decides whether the save button saves or deletes.
     */
    private int savedTripOffset = -1;
    /**
     * Starts as an empty array so tripsClicked has something to pass before the service has sent
     * any saved trips.
     */
    private UserDefinedTrip[] userDefinedTrips = new UserDefinedTrip[0];

    // Preference-related
    private String serviceDate;
    /**
     * Map centre coordinates are stored in preferences as strings and parsed with Double.valueOf;
     * the string fields only carry that raw value between the read and the parse.
     */
    private String googleCenterLatString;
    private double googleCenterLat;
    private String googleCenterLonString;
    private double googleCenterLon;
    /**
     * Map type, zoom and tilt come from the instance Bundle or preferences, are handed to a new
     * BusMapFragment, and are updated again in busMapPaused.
     */
    private int googleMapType;
    private float googleZoom;
    private float googleTilt;
    /**
     * Read from a string resource in onCreate; when false, serviceDateChanged does not persist the
     * date, so each cold start falls back to today.
     */
    private boolean allowDateChange;
    /**
     * The stop info dialogs offer navigation only when this flag and googleNavigationInstalled are
     * both true.
     */
    private boolean showGoogleDirections;

    private boolean showScheduleButton;
    /**
     * Set once in onCreate by asking the package manager whether any activity handles a
     * google.navigation URI.
     */
    private boolean googleNavigationInstalled = false;

    // Android-related
    private WheresMyBus context;
    /**
     * Credential string from resources, sent with client list, schedule and trip status requests
     * and used for the version check loader.
     */
    private String tdsUser = "";
    /**
     * Null until onServiceConnected and again after onServiceDisconnected; sendOffset,
     * sendServiceDate and saveTripClicked skip sending while it is null.
     */
    private Messenger mBoundService;
    /**
     * A single receiver instance is registered for all service actions in
     * createAndRegisterIntentReceiver and unregistered in onDestroy.
     */
    private WheresMyBusBroadcastReceiver wheresMyBusBroadcastReceiver;
    /**
     * Records that bindService was called, so onDestroy unbinds only once and only after a bind.
     */
    private boolean mIsBound;
    /**
     * Holds the view id that was in fragmentHolder when SwappedFragment replaced it, so
     * fragmentSwappedBackIn can restore the same view.
     */
    private int swappedFragment = -1;
    /**
     * The view id now in fragmentHolder; currentViewChanged compares against it and does nothing
     * when asked for the same view.
     */
    private int currentView = -1;
    /**
     * Set by showClientListDialog before CLIENT_ENTRY_VIEW is built; the entry fragment receives
     * it unboxed, so it must be non-null by then.
     */
    private Boolean hasPublicClients;
    /**
     * Static defaults, overwritten from string resources in every onCreate before preferences are
     * read with them.
     */
    private static String defaultLatString = "0.0";
    private static String defaultLonString = "0.0";

    /**
     * Result of the version check loader, kept so showUpdateDialog can read its message.
     */
    private RequiredVersion requiredVersion;
    private String applicationID;
    private String bundleIdentifier;
    /**
     * This package's versionCode, compared with the server's required version in onLoadFinished.
     */
    private int versionCode;

    /**
     * Website and phone come from the chosen ClientLocation; null or empty hides the matching trip
     * picker button through isShowWebsiteButton and isShowPhoneNumberButton.
     */
    private String website;
    private String phoneNumber;

    /**
     * Static and three-state: null means the permission check has not run in this process, so
     * onResume runs it only once; true or false is the last result.
     */
    public static Boolean hasLocationPermissions;

    // Accessors
    public boolean isShowScheduleButton() {
        return showScheduleButton;
    }

    public void setShowScheduleButton(boolean showScheduleButton) {
        this.showScheduleButton = showScheduleButton;
    }


    public boolean isAllowDateChange() {
        return allowDateChange;
    }

    public void setAllowDateChange(boolean allowDateChange) {
        this.allowDateChange = allowDateChange;
    }

    /**
     * Updates the save button label on whichever fragment is attached, preferring the trip picker;
     * the field is not persisted here, so callers write the preference themselves.
     */
    public void setSavedTripOffset(int savedTripOffset) {
        this.savedTripOffset = savedTripOffset;

        TripPickerFragment tripPickerFragment = getTripPickerFragment();
        if (tripPickerFragment != null) {
            if (savedTripOffset == -1) {
                tripPickerFragment.setSaveButtonText("Save Trip");
            } else {
                tripPickerFragment.setSaveButtonText("Delete Trip");
            }
        } else {
            BusInfoFragment busInfoFragment = getBusInfoFragment();
            if (busInfoFragment != null) {
                if (savedTripOffset == -1) {
                    busInfoFragment.setSaveButtonText("Save Trip");
                    // With no saved trip, an attached bus info screen is replaced by the trip
                    // picker.
                    switchCurrentView(TRIP_PICKER_VIEW, false);
                } else {
                    busInfoFragment.setSaveButtonText("Delete Trip");
                }
            }
        }
    }

    /**
     * Reads feature flags, probes for navigation, starts the version loader, and restores
     * selections from the instance Bundle on recreation or from preferences on a cold start. It
     * then registers the receiver and binds the service, and the service connection sends the
     * first download.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = this;

        tdsUser = this.getResources().getString(R.string.app_tdsUser);

        // Resource flags below count as enabled only when the string is exactly "true"; any other
        // text gives false.
        companyId = Long.valueOf(getResources().getString(R.string.company_id));
        applicationID = this.getResources().getString(R.string.application_id);
        showScheduleButton = this.getResources().getString(R.string.show_schedule_button).equals("true");
        allowDateChange = this.getResources().getString(R.string.allow_date_change).equals("true");
        showGoogleDirections = this.getResources().getString(R.string.show_google_directions).equals("true");
        defaultLatString = this.getResources().getString(R.string.default_lat);
        defaultLonString = this.getResources().getString(R.string.default_lon);

        // Is Google Navigation installed on this device
        Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
                Uri.parse("google.navigation:ll=" + "0.000000000" + "," + "0.000000000"));
        // MATCH_DEFAULT_ONLY restricts the query to activities that can take the implicit view
        // intent, so a non-empty list means a google.navigation URI can be launched.
        googleNavigationInstalled = getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0;

        // Mode 0 is Context.MODE_PRIVATE; every preference write in this class uses the same name
        // resource, so they all share one file.
        SharedPreferences prefs = this.getSharedPreferences(this.getResources().getString(R.string.prefs_name), 0);

        setContentView(R.layout.activity_wheres_my_bus);

        // If the package lookup fails, versionCode stays 0 and the version loader is never
        // started, so no update check runs.
        try {
            String packageName = getApplication().getPackageName();
            PackageManager pm = getApplication().getPackageManager();
            PackageInfo pi = pm.getPackageInfo(packageName, 0);
            versionCode = pi.versionCode;
            bundleIdentifier = packageName;
            getLoaderManager().initLoader(REQUIRED_VERSION_LOADER, null, this);
        } catch ( PackageManager.NameNotFoundException  nnfe) {
        }

        // A non-null Bundle means recreation, for example after rotation; these keys mirror those
        // written in onSaveInstanceState.
        if (savedInstanceState != null) {
            departureStopName = savedInstanceState.getString("departureStopName");
            destinationStopName = savedInstanceState.getString("destinationStopName");
            departureStopOffset = savedInstanceState.getInt("departureStopOffset");
            destinationStopOffset = savedInstanceState.getInt("destinationStopOffset");
            departureTimeOffset = savedInstanceState.getInt("departureTimeOffset");
            departureTimeName = savedInstanceState.getString("departureTimeName");
            scheduleOffset = savedInstanceState.getInt("scheduleOffset");
            departureStop = (ScheduledStop)savedInstanceState.getParcelable("departureStop");
            destinationStop = (ScheduledStop)savedInstanceState.getParcelable("destinationStop");
            scheduleName = savedInstanceState.getString("scheduleName");
            serviceDate = savedInstanceState.getString("serviceDate");
            itineraryOffset = savedInstanceState.getInt("itineraryOffset");
            savedTripOffset = savedInstanceState.getInt("savedTripOffset");
            // onSaveInstanceState omits clientId when it is null, so the -1 default turns back
            // into null here and keeps "no client chosen" intact.
            clientId = savedInstanceState.getLong("clientId", -1L);
            if (clientId == -1L) {
                clientId = null;
            }
            companyLocationId = savedInstanceState.getLong("companyLocationId", -1L);

            // The map keys are the same resource strings used by updateMapPreferences, so both
            // stores share key names but not value types (double here, string in preferences).
            googleMapType = savedInstanceState.getInt(getResources().getString(R.string.prefs_google_map_type));
            googleCenterLat = savedInstanceState.getDouble(getResources().getString(R.string.prefs_google_center_lat));
            googleCenterLon = savedInstanceState.getDouble(this.getResources().getString(R.string.prefs_google_center_lon));
            googleZoom = savedInstanceState.getFloat(this.getResources().getString(R.string.prefs_google_zoom_level));
            googleTilt = savedInstanceState.getFloat(this.getResources().getString(R.string.prefs_google_tilt));
        } else {
            // Cold start: selections come from preferences, with -1 and empty strings meaning
            // nothing chosen; clientId is never restored on this path.
            departureStopName = prefs.getString("departureStopName", "");
            destinationStopName = prefs.getString("destinationStopName", "");
            departureStopOffset = prefs.getInt("departureStopOffset", -1);
            destinationStopOffset = prefs.getInt("destinationStopOffset", -1);
            departureTimeOffset = prefs.getInt("departureTimeOffset", -1);
            departureTimeName = prefs.getString("departureTimeName", "");
            scheduleOffset = prefs.getInt("scheduleOffset", -1);
            scheduleName = prefs.getString("scheduleName", "");
            itineraryOffset = prefs.getInt("itineraryOffset", -1);
            savedTripOffset = prefs.getInt("savedTripOffset", -1);
            serviceDate = prefs.getString("serviceDate", null);

            googleMapType = prefs.getInt(getResources().getString(R.string.prefs_google_map_type), GoogleMap.MAP_TYPE_NORMAL);
            // Stored as text, for example "0.0" parses to 0.0; a missing preference falls back to
            // the resource default read above.
            googleCenterLatString = prefs.getString(this.getResources().getString(R.string.prefs_google_center_lat), defaultLatString);
            googleCenterLat = Double.valueOf(googleCenterLatString);
            googleCenterLonString = prefs.getString(this.getResources().getString(R.string.prefs_google_center_lon), defaultLonString);
            googleCenterLon = Double.valueOf(googleCenterLonString);
            // Without saved values the map starts at zoom 10 and tilt 0.
            googleZoom = prefs.getFloat(this.getResources().getString(R.string.prefs_google_zoom_level), 10.0f);
            googleTilt = prefs.getFloat(this.getResources().getString(R.string.prefs_google_tilt), 0.0f);

            // With no stored service date, today's date in MM/dd/yyyy is used, the same format
            // that onStart compares against.
            if (serviceDate == null) {
                serviceDate = new SimpleDateFormat("MM/dd/yyyy").format(new Date());
            }
        }

        // Only the recreation path can set clientId, so savedInstanceState is non-null whenever
        // this branch runs; on a cold start the first view comes from the client list flow.
        if (clientId != null) {
            initCurrentView(savedInstanceState.getInt("currentView"));
        }

        // The receiver is registered before binding, so broadcasts answering the first requests
        // sent from onServiceConnected have somewhere to land.
        createAndRegisterIntentReceiver();

        // Binding is asynchronous; nothing may use mBoundService until onServiceConnected has run.
        startAndBindService();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Each start records a Home screen view, then resets the service date to today if it differs.
     * Any other date is kept only until the next onStart. The reset updates local state and the
     * button only; the service is not told.
     */
    @Override
    protected void onStart() {
        super.onStart();

        String today = new SimpleDateFormat("MM/dd/yyyy").format(new Date());

        this.trackerScreenHit("Home");

        if (serviceDate == null || !today.equals(serviceDate)) {
            serviceDateChanged(today);
        }
    }

    /**
     * Sends one analytics screen view through the Tracker held by the application object, which
     * must be a MyApp for the cast to succeed.
     */
    private void trackerScreenHit(String screenName) {
        Tracker mTracker = ((MyApp) getApplication()).getTracker();

        // Set screen name.
        mTracker.setScreenName(screenName);

        // Send a screen view.
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Asks for permissions only the first time in this process; after a grant or denial the
        // static field is non-null and onResume skips the check.
        if (hasLocationPermissions == null) {
            checkLocationPermissions();
        }

        // The map fragment is added only when Play services are available; createBusMap itself
        // does nothing if one is already attached.
        if (checkPlayServices())
            createBusMap();
    }

    /**
     * On API 23 and above, both location permissions must already be granted; otherwise both are
     * requested and the answer arrives in onRequestPermissionsResult. Below 23 they are granted at
     * install time, so the result is true immediately.
     */
    private void checkLocationPermissions() {
        if (Build.VERSION.SDK_INT >= 23) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                hasLocationPermissions = true;
            } else {
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                        PERMISSION_REQUEST_COARSE_LOCATION);
            }
        } else {
            hasLocationPermissions = true;
            // Only an already attached map is told; a map created later gets the flag through its
            // arguments in createBusMap.
            if (getBusMapFragment() != null) {
                getBusMapFragment().setLocationServices(hasLocationPermissions);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first result (fine location) decides the outcome; a cancelled request gives an
        // empty array and counts as denied. Either way the static field becomes non-null, so the
        // prompt is not repeated in this process.
        switch (requestCode) {
            case PERMISSION_REQUEST_COARSE_LOCATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    hasLocationPermissions = true;
                    if (getBusMapFragment() != null) {
                        getBusMapFragment().setLocationServices(hasLocationPermissions);
                    }
                } else {
                    hasLocationPermissions = false;
                    if (getBusMapFragment() != null) {
                        getBusMapFragment().setLocationServices(hasLocationPermissions);
                    }
                }

                return;
            }
        }
    }

    /**
     * Returns false both when a recoverable error dialog is shown and when the device is
     * unsupported (which also finishes the activity), so onResume never builds the map in those
     * cases.
     */
    private boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);

        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode))
                showErrorDialog(resultCode);
            else {
                Toast.makeText(this, "This device is not supported.", Toast.LENGTH_LONG).show();
                finish();
            }
            return false;
        }

        return true;
    }

    /* Creates a dialog for an error message */
    void showErrorDialog(int code) {
        // The dialog's resolution returns through onActivityResult under
        // REQUEST_CODE_RECOVER_PLAY_SERVICES.
        GooglePlayServicesUtil.getErrorDialog(code, this, REQUEST_CODE_RECOVER_PLAY_SERVICES).show();
    }

    /* Handles Google Play Services resolution callbacks. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled Play services resolution ends the activity; any other result returns without
        // calling super, and the next onResume checks availability again.
        switch (requestCode) {
            case REQUEST_CODE_RECOVER_PLAY_SERVICES:
                if (resultCode == RESULT_CANCELED) {
                    Toast.makeText(this, "Google Play Services must be installed.", Toast.LENGTH_SHORT).show();
                    finish();
                }
                return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Tears down in reverse of onCreate: the receiver is unregistered, then the service is
     * unbound, before super.onDestroy.
     */
    @Override
    protected void onDestroy() {
        if (wheresMyBusBroadcastReceiver != null) {
            unregisterReceiver(wheresMyBusBroadcastReceiver);
        }

        doUnbindService();

        super.onDestroy();
    }

    @Override
    public void departureDateClicked() {
        DialogFragment dialogFragment = new DatePickerFragment();

        Bundle bundle = new Bundle();
        // The picker is seeded from the MM/dd/yyyy service date. Calendar.MONTH is zero-based and
        // is passed through as is; onDatePicked sets it back the same way, so the two stay
        // consistent.
        Calendar calendar = Calendar.getInstance();
        DateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy");
        Date dateValue = null;
        try {
            dateValue = dateFormat.parse(serviceDate);
        } catch (ParseException pe) {
            // do nothing
        }

        calendar.setTime(dateValue);

        bundle.putInt("year", calendar.get(Calendar.YEAR));
        bundle.putInt("month", calendar.get(Calendar.MONTH));
        bundle.putInt("day", calendar.get(Calendar.DAY_OF_MONTH));
        dialogFragment.setArguments(bundle);
        dialogFragment.show(getSupportFragmentManager(), "datePicker");
    }

    /**
     * Clears any earlier validation message before showing the departure stop list.
     */
    @Override
    public void departureStopClicked() {
        // remove trip picker message if any
        setTripPickerMessage("");

        // Put up dialog to choose departure stop
        showDepartureStopsDialog();
    }

    /**
     * Clears any earlier validation message before showing the destination stop list.
     */
    @Override
    public void destinationStopClicked() {
        // remove trip picker message if any
        setTripPickerMessage("");

        // Put up a dialog to choose which stop
        showDestinationStopsDialog();
    }

    /**
     * Departure times depend on the chosen stops, so the list is refused with a message until both
     * stop offsets are set.
     */
    @Override
    public void departureTimeClicked() {
        if (departureStopOffset == -1 || destinationStopOffset == -1) {
            // need to choose departure and destination stop before choosing departure time
            setTripPickerMessage(this.getResources().getString(R.string.departure_destination_stop_name_required));
            return;
        }

        // remove trip picker message if any
        setTripPickerMessage("");

        // Put up a dialog to choose which departure time
        showDepartureTimesDialog();
    }

    /**
     * Clears any earlier validation message before showing the schedule list.
     */
    @Override
    public void scheduleClicked() {
        // remove trip picker message if any
        setTripPickerMessage("");

        // Put up a dialog to choose which schedule
        showSchedulesDialog();
    }

    /**
     * Saves or deletes the current trip depending on savedTripOffset; the result comes back as a
     * SAVE_TRIP or DELETE_TRIP broadcast. When the service is not bound, the tap is silently
     * ignored.
     */
    @Override
    public void saveTripClicked() {
        if (savedTripOffset == -1) {
            if (this.mBoundService != null) {
                // The saved trip captures the service date plus the stop and time offsets with
                // their names; the schedule choice is not included.
                UserDefinedTrip userDefinedTrip = new UserDefinedTrip(this.serviceDate, this.departureStopOffset, this.departureStopName, this.destinationStopOffset, this.destinationStopName, this.departureTimeOffset, this.departureTimeName);

                Message msg = new Message();
                // save trip
                msg.what = RemoteDataSyncService.SAVE_TRIP_REQUEST;
                Bundle data = msg.getData();
                data.putParcelable("userDefinedTrip", userDefinedTrip);
                // clientId is unboxed here, so a client must be chosen before the save button can
                // be used.
                data.putLong("clientId", this.clientId);
                try {
                    this.mBoundService.send(msg);
                } catch (RemoteException re) {
                    re.printStackTrace();
                }
            }
        } else {
            if (this.mBoundService != null) {
                Message msg = new Message();
                // delete trip
                msg.what = RemoteDataSyncService.DELETE_TRIP_REQUEST;
                Bundle data = msg.getData();
                data.putInt("offset", savedTripOffset);
                data.putLong("clientId", this.clientId);
                try {
                    this.mBoundService.send(msg);
                } catch (RemoteException re) {
                    re.printStackTrace();
                }
            }
        }
    }

    /**
     * With an itinerary, trip status requests go out before switching to bus info; without one, a
     * message explains what must be chosen first.
     */
    @Override
    public void goClicked() {
        if (itinerary != null) {
            requestTripStatus();

            // remove trip picker message if any
            setTripPickerMessage("");

            // Entering BUS_INFO_VIEW can issue requestTripStatus again if the itinerary still
            // reports needsConfiguredTripStatusUpdate.
            switchCurrentView(BUS_INFO_VIEW, false);
        } else {
            // tell user to come up with set of searchParameters before clicking go
            setTripPickerMessage(this.getResources().getString(R.string.departure_time_schedule_name_required));
        }
    }

    /**
     * Assumes the trip picker is attached, since the fragment is dereferenced without a null
     * check; all callers are trip picker buttons.
     */
    private void setTripPickerMessage(String message) {
        TripPickerFragment tripPickerFragment = getTripPickerFragment();
        tripPickerFragment.setMessageText(message);
    }

    /**
     * The "type" value comes back in onListSelected and onListReset and decides which offset
     * message is sent to the service.
     */
    private void showDepartureStopsDialog() {
        Bundle bundle = new Bundle();
        bundle.putStringArray("items", departureStopNames);
        bundle.putString("type", "departureStop");
        bundle.putInt("titleResourceId", R.string.departure_list_title);
        bundle.putInt("negativeButtonResourceId", R.string.cancel);
        bundle.putBoolean("withResetButton", true);
        showTypedListDialogWithArguments(bundle);
    }

    private void showDestinationStopsDialog() {
        Bundle bundle = new Bundle();
        bundle.putStringArray("items", destinationStopNames);
        bundle.putString("type", "destinationStop");
        bundle.putInt("titleResourceId", R.string.destination_list_title);
        bundle.putInt("negativeButtonResourceId", R.string.cancel);
        bundle.putBoolean("withResetButton", true);
        showTypedListDialogWithArguments(bundle);
    }

    // hide keyboard after button is pushed
    public void hideKeyboard(){
        // Uses the window token of the focused view, so a view must hold focus when this runs.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * Typed names are looked up among all clients, not only the visible ones, so a hidden client
     * can be reached by entering its exact name, compared without case.
     */
    @Override
    public void onClientNameEntered(String clientName) {
        hideKeyboard();
        ClientLocation clientLocation = validateClientName(clientName);
            if (clientLocation == null) {
                ClientLocationEntryFragment clientLocationEntryFragment = (ClientLocationEntryFragment) getSupportFragmentManager().findFragmentByTag("ClientLocationEntryFragment");

                if (clientLocationEntryFragment != null) {
                    // tell user to enter either a valid company id - either number or name
                    clientLocationEntryFragment.setMessage(getText(R.string.login_activity_loginfail_text_both));
                }
            } else {
                clientId = clientLocation.getClientID();
                companyLocationId = clientLocation.getCompanyLocationId();
                website = clientLocation.getWebsite();
                phoneNumber = clientLocation.getPhoneNumber();
                setTitle(clientLocation.getClientName());
                initCurrentView(TRIP_PICKER_VIEW);

                // download public schedule
                requestPublicScheduleDownload();
            }
    }

    /**
     * Linear, case-insensitive search that stops at the first match, so with duplicate names the
     * earliest wins. For example names {"Alpha","Beta"} with input "beta" give index 1 and
     * clientLocations[1]; no match returns null.
     */
    private ClientLocation validateClientName(String clientName) {
        ClientLocation clientLocation = null;
        int foundIndex = -1;

        for (int i = 0; i < clientNames.length && foundIndex == -1; i++) {
            if (clientNames[i].equalsIgnoreCase(clientName)) {
                foundIndex = i;
            }
        }

        if (foundIndex > -1) {
            clientLocation = clientLocations[foundIndex];
        }

        return clientLocation;
    }

    /**
     * The public list shows only visible clients, taken from visibleClientNames as built in
     * showClientListDialog.
     */
    @Override
    public void onPublicClientButtonPressed() {
        hideKeyboard();

        Bundle bundle = new Bundle();
        bundle.putStringArray("publicClientNames", visibleClientNames);

        android.app.FragmentTransaction ft = getFragmentManager().beginTransaction();
        PublicClientListDialogFragment newFragment = new PublicClientListDialogFragment();
        newFragment.setArguments(bundle);
        newFragment.show(ft, "publicClientListDialogFragment");
    }

    @Override
    public void onPublicClientListCanceled() {

    }

    /**
     * The name comes from visibleClientNames, so the lookup is expected to find it; a null result
     * would throw on the next line.
     */
    @Override
    public void onPublicClientSelected(String clientName) {
        ClientLocation clientLocation = validateClientName(clientName);
        clientId = clientLocation.getClientID();
        companyLocationId = clientLocation.getCompanyLocationId();
        website = clientLocation.getWebsite();
        phoneNumber = clientLocation.getPhoneNumber();
        setTitle(clientLocation.getClientName());
        initCurrentView(TRIP_PICKER_VIEW);

        // download public schedule
        requestPublicScheduleDownload();
    }

    /**
     * Filled only when some but not all clients are visible; otherwise it keeps its earlier value
     * or null.
     */
    private String[] visibleClientNames;

    /**
     * If every client is visible, a plain chooser lists them all. Otherwise the client entry view
     * is shown, with a public list button when at least one client is visible. For example 3
     * locations with 2 visible give a 2-name public list; 0 visible sets hasPublicClients to
     * false.
     */
    private void showClientListDialog() {
        setTitle(R.string.prefs_name);

        // clientNames is rebuilt every time so it matches the current clientLocations index for
        // index.
        clientNames = new String[clientLocations.length];
        int visibleClients = 0;
        for (int c = 0; c < clientLocations.length; c++) {
            clientNames[c] = clientLocations[c].getClientName();
            if (clientLocations[c].isVisible()) visibleClients++;
        }

        if (visibleClients == clientLocations.length) {
            Bundle bundle = new Bundle();
            bundle.putStringArray("items", clientNames);
            bundle.putString("type", "clientList");
            bundle.putInt("titleResourceId", R.string.client_list_title);
            bundle.putInt("negativeButtonResourceId", R.string.cancel);
            bundle.putBoolean("withResetButton", false);
            showTypedListDialogWithArguments(bundle);
        } else {
            if ( visibleClients > 0) {
                hasPublicClients = true;

                visibleClientNames = new String[visibleClients];
                int v = 0;
                for (ClientLocation clientLocation : clientLocations) {
                    if (clientLocation.isVisible()) {
                        visibleClientNames[v++] = clientLocation.getClientName();
                    }
                }
            } else {
                hasPublicClients = false;
            }

            switchCurrentView(CLIENT_ENTRY_VIEW, false);
        }
    }

    /**
     * Fed from departureTimes as last broadcast by the service; the reset button lets the user
     * send offset -1.
     */
    private void showDepartureTimesDialog() {
        Bundle bundle = new Bundle();
        bundle.putStringArray("items", departureTimes);
        bundle.putString("type", "departureTime");
        bundle.putInt("titleResourceId", R.string.departure_time_list_title);
        bundle.putInt("negativeButtonResourceId", R.string.cancel);
        bundle.putBoolean("withResetButton", true);

        showTypedListDialogWithArguments(bundle);
    }

    private void showSchedulesDialog() {
        Bundle bundle = new Bundle();
        bundle.putStringArray("items", scheduleNames);
        bundle.putString("type", "schedule");
        bundle.putInt("titleResourceId", R.string.schedule_list_title);
        bundle.putInt("negativeButtonResourceId", R.string.cancel);
        bundle.putBoolean("withResetButton", true);

        showTypedListDialogWithArguments(bundle);
    }

    /**
     * All typed list dialogs share one tag, so only the type value in the arguments tells them
     * apart.
     */
    private void showTypedListDialogWithArguments(Bundle bundle) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        DialogFragment newFragment = new TypedListDialogFragment();
        newFragment.setArguments(bundle);
        newFragment.show(ft, "TypedListDialogFragment");
    }

    /**
     * Fragment lookups by tag return null when that view is not attached, and callers branch on
     * that to decide which screen to update.
     */
    private TripPickerFragment getTripPickerFragment() {
        return (TripPickerFragment) getSupportFragmentManager().findFragmentByTag("TripPickerFragment");
    }

    private ClientLocationEntryFragment getClientLocationEntryFragment() {
        return (ClientLocationEntryFragment) getSupportFragmentManager().findFragmentByTag("ClientLocationEntryFragment");
    }

    private BusInfoFragment getBusInfoFragment() {
        return (BusInfoFragment) getSupportFragmentManager().findFragmentByTag("BusInfoFragment");
    }

    private BusMapFragment getBusMapFragment() { return (BusMapFragment) getSupportFragmentManager().findFragmentByTag("BusMapFragment"); }

    /**
     * One receiver is registered once per action, each registration requiring senders to hold
     * APP_BROADCAST_PERMISSION; the null handler means onReceive runs on the main thread. Every
     * action handled in onReceive must be registered here or it is never delivered.
     */
    private void createAndRegisterIntentReceiver() {
        // set up Intent filters
        if (wheresMyBusBroadcastReceiver == null) {
            wheresMyBusBroadcastReceiver = new WheresMyBusBroadcastReceiver();
        }

        IntentFilter wheresMyBusServicesIntentFilter = new IntentFilter(RemoteDataSyncService.DEPARTURE_STOPS_UPDATE_INTENT);
        this.registerReceiver(wheresMyBusBroadcastReceiver, wheresMyBusServicesIntentFilter, RemoteDataSyncService.APP_BROADCAST_PERMISSION, null);

        wheresMyBusServicesIntentFilter = new IntentFilter(RemoteDataSyncService.DESTINATION_STOPS_UPDATE_INTENT);
        this.registerReceiver(wheresMyBusBroadcastReceiver, wheresMyBusServicesIntentFilter, RemoteDataSyncService.APP_BROADCAST_PERMISSION, null);

        wheresMyBusServicesIntentFilter = new IntentFilter(RemoteDataSyncService.DEPARTURE_TIMES_UPDATE_INTENT);
        this.registerReceiver(wheresMyBusBroadcastReceiver, wheresMyBusServicesIntentFilter, RemoteDataSyncService.APP_BROADCAST_PERMISSION, null);

        wheresMyBusServicesIntentFilter = new IntentFilter(RemoteDataSyncService.SCHEDULES_UPDATE_INTENT);
        this.registerReceiver(wheresMyBusBroadcastReceiver, wheresMyBusServicesIntentFilter, RemoteDataSyncService.APP_BROADCAST_PERMISSION, null);

        wheresMyBusServicesIntentFilter = new IntentFilter(RemoteDataSyncService.DEPARTURE_TIME_UPDATE_INTENT);
        this.registerReceiver(wheresMyBusBroadcastReceiver, wheresMyBusServicesIntentFilter, RemoteDataSyncService.APP_BROADCAST_PERMISSION, null);

        wheresMyBusServicesIntentFilter = new IntentFilter(RemoteDataSyncService.SCHEDULE_UPDATE_INTENT);
        this.registerReceiver(wheresMyBusBroadcastReceiver, wheresMyBusServicesIntentFilter, RemoteDataSyncService.APP_BROADCAST_PERMISSION, null);

        wheresMyBusServicesIntentFilter = new IntentFilter(RemoteDataSyncService.PUBLIC_SCHEDULE_LOAD_COMPLETE_INTENT);
        this.registerReceiver(wheresMyBusBroadcastReceiver, wheresMyBusServicesIntentFilter, RemoteDataSyncService.APP_BROADCAST_PERMISSION, null);

        wheresMyBusServicesIntentFilter = new IntentFilter(RemoteDataSyncService.PUBLIC_SCHEDULE_LOAD_ERROR_INTENT);
        this.registerReceiver(wheresMyBusBroadcastReceiver, wheresMyBusServicesIntentFilter, RemoteDataSyncService.APP_BROADCAST_PERMISSION, null);

        wheresMyBusServicesIntentFilter = new IntentFilter(RemoteDataSyncService.CLIENT_LOCATIONS_LOAD_COMPLETE_INTENT);
        this.registerReceiver(wheresMyBusBroadcastReceiver, wheresMyBusServicesIntentFilter, RemoteDataSyncService.APP_BROADCAST_PERMISSION, null);

        wheresMyBusServicesIntentFilter = new IntentFilter(RemoteDataSyncService.CLIENT_LOCATIONS_LOAD_ERROR_INTENT);
        this.registerReceiver(wheresMyBusBroadcastReceiver, wheresMyBusServicesIntentFilter, RemoteDataSyncService.APP_BROADCAST_PERMISSION, null);

        wheresMyBusServicesIntentFilter = new IntentFilter(RemoteDataSyncService.CONFIGURED_TRIP_STATUS_LOAD_COMPLETE_INTENT);
        this.registerReceiver(wheresMyBusBroadcastReceiver, wheresMyBusServicesIntentFilter, RemoteDataSyncService.APP_BROADCAST_PERMISSION, null);

        wheresMyBusServicesIntentFilter = new IntentFilter(RemoteDataSyncService.CONFIGURED_TRIP_STATUS_LOAD_ERROR_INTENT);
        this.registerReceiver(wheresMyBusBroadcastReceiver, wheresMyBusServicesIntentFilter, RemoteDataSyncService.APP_BROADCAST_PERMISSION, null);

        wheresMyBusServicesIntentFilter = new IntentFilter(RemoteDataSyncService.ITINERARY_UPDATE_INTENT);
        this.registerReceiver(wheresMyBusBroadcastReceiver, wheresMyBusServicesIntentFilter, RemoteDataSyncService.APP_BROADCAST_PERMISSION, null);

        wheresMyBusServicesIntentFilter = new IntentFilter(RemoteDataSyncService.SERVICE_DATE_UPDATE);
        this.registerReceiver(wheresMyBusBroadcastReceiver, wheresMyBusServicesIntentFilter, RemoteDataSyncService.APP_BROADCAST_PERMISSION, null);

        wheresMyBusServicesIntentFilter = new IntentFilter(RemoteDataSyncService.SAVE_TRIP_COMPLETE_INTENT);
        this.registerReceiver(wheresMyBusBroadcastReceiver, wheresMyBusServicesIntentFilter, RemoteDataSyncService.APP_BROADCAST_PERMISSION, null);

        wheresMyBusServicesIntentFilter = new IntentFilter(RemoteDataSyncService.SAVE_TRIP_ERROR_INTENT);
        this.registerReceiver(wheresMyBusBroadcastReceiver, wheresMyBusServicesIntentFilter, RemoteDataSyncService.APP_BROADCAST_PERMISSION, null);

        wheresMyBusServicesIntentFilter = new IntentFilter(RemoteDataSyncService.SAVED_TRIPS_LOAD_COMPLETE_INTENT);
        this.registerReceiver(wheresMyBusBroadcastReceiver, wheresMyBusServicesIntentFilter, RemoteDataSyncService.APP_BROADCAST_PERMISSION, null);

        wheresMyBusServicesIntentFilter = new IntentFilter(RemoteDataSyncService.DELETE_TRIP_COMPLETE_INTENT);
        this.registerReceiver(wheresMyBusBroadcastReceiver, wheresMyBusServicesIntentFilter, RemoteDataSyncService.APP_BROADCAST_PERMISSION, null);

        wheresMyBusServicesIntentFilter = new IntentFilter(RemoteDataSyncService.DELETE_TRIP_ERROR_INTENT);
        this.registerReceiver(wheresMyBusBroadcastReceiver, wheresMyBusServicesIntentFilter, RemoteDataSyncService.APP_BROADCAST_PERMISSION, null);

        wheresMyBusServicesIntentFilter = new IntentFilter(RemoteDataSyncService.DEPARTURE_STOP_OFFSET_SET_INTENT);
        this.registerReceiver(wheresMyBusBroadcastReceiver, wheresMyBusServicesIntentFilter, RemoteDataSyncService.APP_BROADCAST_PERMISSION, null);

        wheresMyBusServicesIntentFilter = new IntentFilter(RemoteDataSyncService.DESTINATION_STOP_OFFSET_SET_INTENT);
        this.registerReceiver(wheresMyBusBroadcastReceiver, wheresMyBusServicesIntentFilter, RemoteDataSyncService.APP_BROADCAST_PERMISSION, null);

    }

    /**
     * The service is started as well as bound, so it is not tied only to this binding;
     * startService is skipped when isRunning reports it already running.
     */
    private void startAndBindService() {
        Intent intent = new Intent(context, RemoteDataSyncService.class);

        if (!RemoteDataSyncService.isRunning()) {
            context.startService(intent);
        }

        doBindService();
    }

    /**
     * Button setters do nothing when the trip picker is not attached; a new trip picker gets its
     * labels from the arguments built in currentViewChanged.
     */
    private void setServiceDateButtonText() {
        TripPickerFragment tripPickerFragment = getTripPickerFragment();
        if (tripPickerFragment != null) {
            tripPickerFragment.setDepartureDateButtonText(getTextForServiceDateButton());
        }
    }

    private String getTextForServiceDateButton() {
        String text;

        if (serviceDate != null) {
            text = serviceDate;
        } else {
            text = getResources().getString(R.string.trip_picker_departure_date_prompt);
        }

        return text;
    }

    private void setDepartureStopButtonText() {
        TripPickerFragment tripPickerFragment = getTripPickerFragment();
        if (tripPickerFragment != null) {
            tripPickerFragment.setDepartureStopButtonText(getTextForDepartureStopButton());
        }
    }

    /**
     * Besides returning the label, this overwrites departureStopName with either the prompt text
     * or the chosen name, so that field can hold prompt text afterwards.
     */
    private String getTextForDepartureStopButton() {
        departureStopName =  getResources().getString(R.string.trip_picker_departure_prompt);
        if (departureStopOffset != -1) {
            departureStopName = departureStopNames[departureStopOffset];
        }

        return departureStopName;
    }

    private void setDestinationStopButtonText() {
        TripPickerFragment tripPickerFragment = getTripPickerFragment();
        if (tripPickerFragment != null) {
            tripPickerFragment.setDestinationStopButtonText(getTextForDestinationStopButton());
        }
    }

    /**
     * Like the departure version, this writes the prompt or chosen name into destinationStopName
     * as a side effect.
     */
    private String getTextForDestinationStopButton() {
        destinationStopName = getResources().getString(R.string.trip_picker_destination_prompt);
        if (destinationStopOffset != -1) {
            destinationStopName = destinationStopNames[destinationStopOffset];
        }

        return destinationStopName;
    }

    private void setDepartureTimeButtonText() {
        TripPickerFragment tripPickerFragment = getTripPickerFragment();
        if (tripPickerFragment != null) {
            tripPickerFragment.setDepartureTimeButtonEnabled(getEnabledForDepartureTimeButton());
            tripPickerFragment.setDepartureTimeButtonText(getTextForDepartureTimeButton());
        }
    }

    private String getTextForDepartureTimeButton() {
        String text;

        if (departureTimeOffset != -1) {
            text = departureTimes[departureTimeOffset];
        } else {
            text = getResources().getString(R.string.trip_picker_departure_time_prompt);
        }

        return text;
    }

    /**
     * Departure time is selectable only when both stops are chosen and no schedule is. For example
     * stops 2 and 5 with schedule -1 give true; choosing schedule 0 turns it off.
     */
    private boolean getEnabledForDepartureTimeButton() {
        boolean enabled = false;

        if (departureStopOffset > -1 && destinationStopOffset > -1 && scheduleOffset == -1) {
            enabled = true;
        }

        return enabled;
    }

    private void setScheduledButtonText() {
        TripPickerFragment tripPickerFragment = getTripPickerFragment();
        if (tripPickerFragment != null) {
            tripPickerFragment.setScheduleButtonEnabled(getEnabledForScheduleButton());
            tripPickerFragment.setScheduleButtonText(getTextForScheduleButton());
        }
    }

    private String getTextForScheduleButton() {
        String text;

        if (scheduleOffset != -1) {
            text = scheduleNames[scheduleOffset];
        } else {
            text = getResources().getString(R.string.trip_picker_schedule_prompt);
        }

        return text;
    }

    /**
     * The schedule button is disabled exactly when both stops are set and no schedule is chosen.
     * For example stops 2 and 5 with schedule -1 give false; schedule 0 or any unset stop gives
     * true.
     */
    private boolean getEnabledForScheduleButton() {
        boolean enabled = true;

        if (departureStopOffset > -1 && destinationStopOffset > -1 && scheduleOffset <= -1) {
            enabled = false;
        }

        return enabled;
    }

    private void setGoButtonEnabled() {
        TripPickerFragment tripPickerFragment = getTripPickerFragment();
        if (tripPickerFragment != null) {
            tripPickerFragment.setGoButtonEnabled(getEnabledForGoButton());
        }
    }

    /**
     * Go depends only on whether the service has produced an itinerary, not on the individual
     * offsets.
     */
    private boolean getEnabledForGoButton() {
        boolean enabled = false;

        if (itinerary != null) {
            enabled = true;
        }

        return enabled;
    }

    private boolean getEnabledForMapButton() {
        boolean enabled = false;

        if (itinerary != null) {
            enabled = true;
        }

        return enabled;
    }

    /**
     * Updates the field and the button; the date reaches preferences only when date changes are
     * allowed, so otherwise a restart returns to today.
     */
    private void serviceDateChanged(String newServiceDate) {
        serviceDate = newServiceDate;

        if (this.allowDateChange) {
            // persist the selected service date in preferences
            SharedPreferences prefs = getSharedPreferences(getResources().getString(R.string.prefs_name), 0);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("serviceDate", serviceDate);
            editor.commit();
        }

        this.setServiceDateButtonText();
    }

    /**
     * Stores the offset, derives the name from departureStopNames, persists both, and refreshes
     * the button and Go state. -1 or a missing names array gives an empty name; an offset beyond
     * the array length throws.
     */
    private void departureStopNameChanged(int offset) {
        departureStopOffset = offset;

        if (departureStopOffset != -1 && departureStopNames != null) {
            departureStopName = departureStopNames[departureStopOffset];
        } else {
            departureStopName = "";
        }

        // persist departure stop name choice
        SharedPreferences prefs = getSharedPreferences(getResources().getString(R.string.prefs_name), 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("departureStopOffset", departureStopOffset);
        editor.putString("departureStopName", departureStopName);
        editor.commit();

        setDepartureStopButtonText();

        setGoButtonEnabled();
    }

    /**
     * Mirror of departureStopNameChanged for the destination stop, using destinationStopNames and
     * its own preference keys.
     */
    private void destinationStopNameChanged(int offset) {
        destinationStopOffset = offset;

        if (destinationStopOffset != -1 && destinationStopNames != null) {
            destinationStopName = destinationStopNames[destinationStopOffset];
        } else {
            destinationStopName = "";
        }

        // persist destination stop name choice
        SharedPreferences prefs = getSharedPreferences(getResources().getString(R.string.prefs_name), 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("destinationStopOffset", destinationStopOffset);
        editor.putString("destinationStopName", destinationStopName);
        editor.commit();

        setDestinationStopButtonText();

        setGoButtonEnabled();
    }

    /**
     * Shared sender for the SET_*_OFFSET messages; the service answers with broadcasts carrying
     * the new arrays and offsets, which is when the fields change. -1 with an empty name means
     * reset.
     */
    private void sendOffset(int messageType, int offset, String name) {
        if (mBoundService != null) {
            Message msg = new Message();
            msg.what = messageType;
            Bundle data = msg.getData();
            data.putInt("incomingOffset", offset);
            data.putString("incomingName", name);
            try {
                mBoundService.send(msg);
            } catch (RemoteException re) {
                re.printStackTrace();
            }
        }
    }

    /**
     * Only asks the service to change the date; the field changes when SERVICE_DATE_UPDATE comes
     * back.
     */
    private void sendServiceDate(String departureDate) {
        if (mBoundService != null) {
            Message msg = new Message();
            // service date
            msg.what = RemoteDataSyncService.SET_SERVICE_DATE;
            Bundle data = msg.getData();
            data.putString("serviceDate", departureDate);
            try {
                mBoundService.send(msg);
            } catch (RemoteException re) {
                re.printStackTrace();
            }
        }
    }

    /**
     * Unlike the stop versions, a -1 offset keeps the previous name, which is then persisted
     * alongside the -1.
     */
    private void departureTimeChanged(int offset) {
        departureTimeOffset = offset;

        if (departureTimeOffset != -1 && departureTimes != null) {
            departureTimeName = departureTimes[departureTimeOffset];
        }

        // persist departure time choice
        SharedPreferences prefs = getSharedPreferences(getResources().getString(R.string.prefs_name), 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("departureTimeOffset", departureTimeOffset);
        editor.putString("departureTimeName", departureTimeName);
        editor.commit();

        setDepartureTimeButtonText();

        setGoButtonEnabled();
    }

    /**
     * Same pattern as departureTimeChanged: the name is refreshed only for a valid offset, and
     * both are persisted.
     */
    private void scheduleChanged(int offset) {
        scheduleOffset = offset;

        if (scheduleOffset != -1 && scheduleNames != null) {
            scheduleName = scheduleNames[scheduleOffset];
        }

        // persist schedule name choice
        SharedPreferences prefs = getSharedPreferences(getResources().getString(R.string.prefs_name), 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("scheduleOffset", scheduleOffset);
        editor.putString("scheduleName", scheduleName);
        editor.commit();

        setScheduledButtonText();

        setGoButtonEnabled();
    }

    /**
     * Used for the first view after a client is known: the new fragment gets no button labels or
     * itinerary arguments beyond the fixed flags, so it relies on the broadcasts that follow to
     * fill them.
     */
    private void initCurrentView(int view) {
        currentViewChanged(view, false, false);
    }

    /**
     * Used when moving between screens: it passes full button state or the itinerary to the new
     * fragment, optionally with the enter animation.
     */
    private void switchCurrentView(int view, boolean animate) {
        currentViewChanged(view, true, animate);
    }

    /**
     * Persists and builds the requested view, replacing whatever sits in fragmentHolder. It does
     * nothing when view equals currentView, so callers that need a rebuild reset currentView to -1
     * first.
     */
    private void currentViewChanged(int view, boolean replace, boolean animate) {
        if (currentView != view) {
            currentView = view;

            // persist currentView
            SharedPreferences prefs = getSharedPreferences(getResources().getString(R.string.prefs_name), 0);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("currentView", currentView);
            editor.commit();

            switch (currentView) {
                case TRIP_PICKER_VIEW: {
                    // The up arrow appears only on bus info, where back returns to the trip
                    // picker.
                    if (getActionBar() != null) {
                        getActionBar().setDisplayHomeAsUpEnabled(false);
                    }
                    FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                    TripPickerFragment tripPickerFragment = new TripPickerFragment();
                    Bundle bundle = new Bundle();
                    if (replace) {
                        bundle.putString("departureDateButtonText", getTextForServiceDateButton());
                        bundle.putString("departureStopButtonText", getTextForDepartureStopButton());
                        bundle.putString("destinationStopButtonText", getTextForDestinationStopButton());
                        bundle.putString("departureTimeButtonText", getTextForDepartureTimeButton());
                        bundle.putString("scheduleButtonText", getTextForScheduleButton());
                        bundle.putBoolean("destinationStopButtonEnabled", getEnabledForDestinationStopButton());
                        bundle.putBoolean("departureTimeButtonEnabled", getEnabledForDepartureTimeButton());
                        bundle.putBoolean("scheduleButtonEnabled", getEnabledForScheduleButton());
                        bundle.putBoolean("goButtonEnabled", getEnabledForGoButton());
                        // This save label is overwritten just below by the savedTripOffset check,
                        // which applies whether or not replace is true.
                        bundle.putString("saveButtonText", "Save Trip");
                    }
                    if (savedTripOffset == -1) {
                        bundle.putString("saveButtonText", "Save Trip");
                    } else {
                        bundle.putString("saveButtonText", "Delete Trip");
                    }
                    bundle.putBoolean("showScheduleButton", this.isShowScheduleButton());
                    bundle.putBoolean("showWebsiteButton", this.isShowWebsiteButton());
                    bundle.putBoolean("showPhoneNumberButton", this.isShowPhoneNumberButton());
                    bundle.putBoolean("allowDateChange", this.isAllowDateChange());
                    tripPickerFragment.setArguments(bundle);
                    if (animate) {
                        fragmentTransaction.setCustomAnimations(R.animator.enter, 0);
                    }
                    fragmentTransaction.replace(R.id.fragmentHolder, tripPickerFragment, "TripPickerFragment");
                    // commitAllowingStateLoss lets this commit run even after onSaveInstanceState,
                    // for example from a broadcast, at the cost of the transaction being lost if
                    // state is restored.
                    fragmentTransaction.commitAllowingStateLoss();

                    this.trackerScreenHit("TripPicker");
                    break;
                }
                case BUS_INFO_VIEW: {
                    if (getActionBar() != null) {
                        getActionBar().setDisplayHomeAsUpEnabled(true);
                    }
                    FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                    BusInfoFragment busInfoFragment = new BusInfoFragment();
                    // Bus info gets the itinerary and button state only on a switch with an
                    // itinerary; otherwise it starts without arguments and receives the itinerary
                    // later through setItinerary.
                    if (this.itinerary != null) {
                        if (replace) {
                            Bundle bundle = new Bundle();
                            bundle.putParcelable("itinerary", this.itinerary);
                            bundle.putBoolean("mapButtonEnabled", getEnabledForMapButton());
                            if (savedTripOffset == -1) {
                                bundle.putString("saveButtonText", "Save Trip");
                            } else {
                                bundle.putString("saveButtonText", "Delete Trip");
                            }
                            busInfoFragment.setArguments(bundle);
                        }
                    }
                    if (animate) {
                        fragmentTransaction.setCustomAnimations(R.animator.enter, 0);
                    }
                    fragmentTransaction.replace(R.id.fragmentHolder, busInfoFragment, "BusInfoFragment");
                    // Unlike the other two views, this uses plain commit, which throws if it runs
                    // after the activity state has been saved.
                    fragmentTransaction.commit();

                    // Entering bus info refreshes status only when the itinerary says it needs it,
                    // to avoid repeating goClicked's request.
                    if (itinerary != null && itinerary.needsConfiguredTripStatusUpdate()) {
                        requestTripStatus();
                    }

                    this.trackerScreenHit("TripInfo");
                    break;
                }
                case CLIENT_ENTRY_VIEW: {
                    if (getActionBar() != null) {
                        getActionBar().setDisplayHomeAsUpEnabled(false);
                    }
                    FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                    ClientLocationEntryFragment clientLocationEntryFragment = new ClientLocationEntryFragment();
                    Bundle bundle = new Bundle();
                    // hasPublicClients is unboxed here, so showClientListDialog must have set it
                    // before this view is built.
                    bundle.putBoolean("hasPublicClients", hasPublicClients);
                    clientLocationEntryFragment.setArguments(bundle);
                    if (animate) {
                        fragmentTransaction.setCustomAnimations(R.animator.enter, 0);
                    }
                    fragmentTransaction.replace(R.id.fragmentHolder, clientLocationEntryFragment, "ClientLocationEntryFragment");
                    fragmentTransaction.commitAllowingStateLoss();

                    this.trackerScreenHit("ClientEntry");
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Adds the map once, seeded with the camera from fields; hasLocationPermissions is added to
     * the arguments only after the permission check has given a result.
     */
    private void createBusMap() {
        BusMapFragment busMapFragment = getBusMapFragment();

        if (busMapFragment == null) {
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            BusMapFragment supportBusMapFragment = new BusMapFragment();
            Bundle bundle = new Bundle();
            bundle.putDouble("mapCenterLat", googleCenterLat);
            bundle.putDouble("mapCenterLon", googleCenterLon);
            bundle.putFloat("mapZoom", googleZoom);
            bundle.putFloat("mapTilt", googleTilt);
            bundle.putInt("mapType", googleMapType);

            if (hasLocationPermissions != null) {
                bundle.putBoolean("hasLocationPermissions", hasLocationPermissions);
            }

            supportBusMapFragment.setArguments(bundle);
            fragmentTransaction.replace(R.id.mapfragmentHolder, supportBusMapFragment, "BusMapFragment");
            fragmentTransaction.commit();
        }
    }

    /**
     * Stores the itinerary and pushes it to any attached bus info and map fragments. A null
     * itinerary also resets the saved map centre to 0,0 and persists it, so the next map opens
     * there.
     */
    private void itineraryChanged(Itinerary newItinerary) {
        itinerary = newItinerary;

        if (itinerary == null) {
            googleCenterLat = 0d;
            googleCenterLon = 0d;
            updateMapPreferences();
        }

        BusInfoFragment busInfoFragment = getBusInfoFragment();
        if (busInfoFragment != null) {
            busInfoFragment.setItinerary(itinerary);
        }

        BusMapFragment busMapFragment = getBusMapFragment();
        if (busMapFragment != null) {
            busMapFragment.setItinerary(itinerary);
        }


        setGoButtonEnabled();
    }

    /**
     * uniqueId is the leg index assigned in requestTripStatus, so the legs list must still be in
     * the same order as when the requests went out.
     */
    private void configuredTripStatusChanged(ConfiguredTripStatus newConfiguredTripStatus, int uniqueId) {
        if (itinerary != null) {
            itinerary.getLegs().get(uniqueId).setConfiguredTripStatus(newConfiguredTripStatus);
        }

        BusInfoFragment busInfoFragment = getBusInfoFragment();
        if (busInfoFragment != null) {
            busInfoFragment.setItinerary(itinerary);
        }

        BusMapFragment busMapFragment = getBusMapFragment();
        if (busMapFragment != null) {
            busMapFragment.setItinerary(itinerary);
        }
    }

    // DatePickerFragment.DatePickerListener interface
    @Override
    public void onDatePicked(int year, int month, int day) {
        // Builds the picked date with the current time of day and formats only MM/dd/yyyy, so the
        // time part plays no role.
        DateFormat format = new SimpleDateFormat("MM/dd/yyyy");
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.DAY_OF_MONTH, day);
        String newServiceDate = format.format(calendar.getTime());
        // Picking the same date sends nothing; otherwise the service is told and the local date
        // changes only when SERVICE_DATE_UPDATE is broadcast.
        if (!newServiceDate.equals(serviceDate)) {
            sendServiceDate(newServiceDate);
        }
    }

    /**
     * Each call inflates another loading view into the holder, so overlapping requests stack views
     * until hideLoadingIndicator removes them all at once.
     */
    private void showLoadingIndicator() {
        ViewGroup holder = (ViewGroup) findViewById(R.id.loadingHolder);
        if (holder != null) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            inflater.inflate(R.layout.loading, holder, true);
        }
    }

    /**
     * Removes every child of the holder, clearing all stacked indicators whichever request
     * finished.
     */
    private void hideLoadingIndicator() {
        ViewGroup holder = (ViewGroup) findViewById(R.id.loadingHolder);
        if (holder != null) {
            holder.removeAllViews();
        }
    }

    /**
     * BIND_AUTO_CREATE creates the service if it is not running; mIsBound marks that onDestroy
     * must unbind.
     */
    private void doBindService() {
        Intent i = new Intent(this, RemoteDataSyncService.class);
        this.bindService(i, mConnection, Context.BIND_AUTO_CREATE);

        mIsBound = true;
    }

    /**
     * The first download depends on whether a client is already known: none triggers the client
     * list, a restored client goes straight to its schedule.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // talk to the service through its Messenger
            mBoundService = ((RemoteDataSyncService.LocalBinder) service).getMessenger();

            if (clientId == null) {
                requestClientListDownload();
            } else {
                // download public departure stops
                requestPublicScheduleDownload();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Clearing the messenger makes the null-checking senders skip requests until the
            // service reconnects.
            mBoundService = null;
        }
    };

    /**
     * Sends the client locations request with the credential, company and application ids; the
     * reply is CLIENT_LOCATIONS_LOAD_COMPLETE or ERROR. mBoundService is used without a null
     * check, so this must run after onServiceConnected.
     */
    protected void requestClientListDownload() {
        Message msg = new Message();
        // client locations
        msg.what = RemoteDataSyncService.CLIENT_LOCATIONS_LOAD_REQUEST;

        Bundle data = msg.getData();
        data.putString("tdsUser", tdsUser);
        data.putLong("companyId", companyId);
        data.putString("applicationID", this.applicationID);

        try {
            this.mBoundService.send(msg);
        } catch (RemoteException re) {
            re.printStackTrace();
        }

        // The indicator is cleared by the matching complete or error broadcast.
        showLoadingIndicator();
    }

    /**
     * Sends every current selection along with the date and location, so the service can restore
     * the same choices against the newly loaded schedule. Offsets and names come back in
     * PUBLIC_SCHEDULE_LOAD_COMPLETE_INTENT.
     */
    protected void requestPublicScheduleDownload() {
        Message msg = new Message();
        // public schedule
        msg.what = RemoteDataSyncService.PUBLIC_SCHEDULE_LOAD_REQUEST;
        Bundle data = msg.getData();
        data.putString("tdsUser", tdsUser);
        data.putString("serviceDate", serviceDate);
        data.putLong("companyLocationId", companyLocationId);
        // clientId is optional here; companyLocationId, by contrast, is unboxed and must be set.
        if (clientId != null)
            data.putLong("clientId", clientId);
        data.putString("departureStopName", departureStopName);
        data.putString("destinationStopName", destinationStopName);
        data.putString("departureTimeName", departureTimeName);
        data.putString("scheduleName", scheduleName);
        data.putInt("departureStopOffset", departureStopOffset);
        data.putInt("destinationStopOffset", destinationStopOffset);
        data.putInt("departureTimeOffset", departureTimeOffset);
        data.putInt("scheduleOffset", scheduleOffset);

        try {
            mBoundService.send(msg);
        } catch (RemoteException re) {
            re.printStackTrace();
        }

        showLoadingIndicator();
    }

    /**
     * Unbinds at most once per bind; mConnection is always non-null because it is assigned when
     * the field is initialised.
     */
    private void doUnbindService() {
        if (mIsBound && mConnection != null) {
            // Detach our existing connection.
            unbindService(mConnection);
            mIsBound = false;
        }
    }

    /**
     * Writes the keys that onCreate reads on recreation; the map entries use the same resource
     * keys as preferences but store typed numbers.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Save UI state changes to the savedInstanceState.
        // This bundle will be passed to onCreate if the process is
        // killed and restarted.
        super.onSaveInstanceState(savedInstanceState);

        savedInstanceState.putString("departureStopName", departureStopName);
        savedInstanceState.putString("destinationStopName", destinationStopName);
        savedInstanceState.putString("serviceDate", serviceDate);
        savedInstanceState.putInt("destinationStopOffset", destinationStopOffset);
        savedInstanceState.putInt("departureStopOffset", departureStopOffset);
        savedInstanceState.putInt("departureTimeOffset", departureTimeOffset);
        savedInstanceState.putString("departureTimeName", departureTimeName);
        savedInstanceState.putInt("scheduleOffset", scheduleOffset);
        savedInstanceState.putString("scheduleName", scheduleName);
        savedInstanceState.putInt("itineraryOffset", itineraryOffset);
        savedInstanceState.putInt("savedTripOffset", savedTripOffset);
        savedInstanceState.putInt("currentView", currentView);
        // Leaving out null ids makes onCreate's -1 defaults apply, which is how it tells "no
        // client" apart.
        if (clientId != null)
            savedInstanceState.putLong("clientId", clientId);
        if (companyLocationId != null)
            savedInstanceState.putLong("companyLocationId", companyLocationId);
        savedInstanceState.putParcelable("departureStop", departureStop);
        savedInstanceState.putParcelable("destinationStop", destinationStop);

        savedInstanceState.putInt(getResources().getString(R.string.prefs_google_map_type), googleMapType);
        savedInstanceState.putDouble(this.getResources().getString(R.string.prefs_google_center_lat), googleCenterLat);
        savedInstanceState.putDouble(this.getResources().getString(R.string.prefs_google_center_lon), googleCenterLon);
        savedInstanceState.putFloat(this.getResources().getString(R.string.prefs_google_zoom_level), googleZoom);
        savedInstanceState.putFloat(this.getResources().getString(R.string.prefs_google_tilt), googleTilt);
    }

    // ServerConnectionFailureDialogFragment.ServerConnectionFailureButtonListener
    @Override
    public void onServerConnectionFailureTryAgainSelected(Bundle remoteService) {
        // Shows the indicator again before retrying; the remote service name decides which request
        // to repeat.
        LayoutInflater inflater = LayoutInflater.from(this);
        ViewGroup holder = (ViewGroup) findViewById(R.id.loadingHolder);
        inflater.inflate(R.layout.loading, holder, true);

        // The service class names in the error broadcast's "remoteService" extra are compared as
        // exact strings; an unmatched name retries nothing and leaves the indicator showing.
        String dataService = remoteService.getString("remoteService");
        if (dataService.equals("dorlaren.android.bus.tracker.services.PublicScheduleRemoteDataService")) {
            requestPublicScheduleDownload();
        } else if (dataService.equals("dorlaren.android.bus.tracker.services.ConfiguredTripStatusRemoteDataService")) {
            requestTripStatus();
        } else if (dataService.equals("dorlaren.android.bus.tracker.services.ClientLocationsRemoteDataService")) {
            requestClientListDownload();
        }
    }

    // AuthenticationFailureFragment.AuthenticationFailureOKSelectedListener
    @Override
    public void onAuthenticationFailureOKSelected() {
        // clear loading indicator fragment
        hideLoadingIndicator();

        // An authentication failure ends this screen by opening FinActivity with CLEAR_TOP and
        // finishing.
        Intent finIntent = new Intent(this, FinActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(finIntent);
        this.finish();
    }

    // NoNetworkConnectionFragment.NoNetworkConnectionOKSelectedListener
    @Override
    public void onNoNetworkConnectionOKSelected() {
        // clear loading indicator fragment
        hideLoadingIndicator();

        Intent finIntent = new Intent(this, FinActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(finIntent);
        this.finish();
    }

    // ServerConnectionFailureDialogFragment.ServerConnectionFailureButtonListener
    @Override
    public void onServerConnectionFailureCancelSelected(String dataService) {
        // clear loading indicator fragment
        hideLoadingIndicator();

        // Only a cancelled schedule retry leaves the app; cancelling a trip status or client list
        // retry just clears the indicator.
        if (dataService.equals("dorlaren.android.bus.tracker.services.PublicScheduleRemoteDataService")) {
            Intent finIntent = new Intent(this, FinActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(finIntent);
            this.finish();
        }
    }

    // BusInfoFragment.BusInfoListener
    @Override
    public void busInfoRefreshClicked() {
        // requestTripStatus also shows an indicator, so this refresh stacks two loading views
        // until the next hide.
        this.showLoadingIndicator();

        requestTripStatus();
    }

    /**
     * Sends one CONFIGURED_TRIP_STATUS_LOAD_REQUEST per itinerary leg, numbered from 0 in list
     * order; each reply carries that number back to configuredTripStatusChanged. Requires a
     * non-null itinerary and a bound service.
     */
    private void requestTripStatus() {
        this.showLoadingIndicator();

        // fire requests for each leg
        int uniqueId = 0;
        for(Leg leg : itinerary.getLegs()) {
            Message msg = new Message();
            // configured trip status
            msg.what = RemoteDataSyncService.CONFIGURED_TRIP_STATUS_LOAD_REQUEST;
            msg.getData().putString("tdsUser", tdsUser);
            msg.getData().putInt("uniqueId", uniqueId);
            msg.getData().putLong("departureStopExternalId", leg.getDepartureScheduledStopObjectid());
            msg.getData().putLong("destinationStopExternalId", leg.getDestinationScheduledStopObjectid());
            DateFormat originalDateFormat = new SimpleDateFormat("MM/dd/yyyy");
            DateFormat targetDateFormat = new SimpleDateFormat("yyyy-MM-dd");
            Date date;
            // The itinerary date is in MM/dd/yyyy; a parse failure becomes a RuntimeException and
            // ends the app.
            String newServiceDate = itinerary.getServiceDate();
            try {
                date = originalDateFormat.parse(newServiceDate);
            } catch (ParseException pe) {
                throw new RuntimeException(pe);
            }
            // Trips whose departure seconds exceed 86400 (one day) are sent for the next day. For
            // example 90000 seconds advances the date by one and also moves newServiceDate, which
            // anchors the time below.
            if (leg.getTripDepartureSeconds() > 86400) {
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(date);
                calendar.add(Calendar.DAY_OF_MONTH, 1);
                date = calendar.getTime();
                newServiceDate = originalDateFormat.format(date);
            }
            // The service receives the date as yyyy-MM-dd, unlike the MM/dd/yyyy used everywhere
            // else in this class.
            msg.getData().putString("departureDate", targetDateFormat.format(date));
            // The departure time is formatted in the stop's own time zone as a 12-hour clock with
            // AM/PM.
            DateFormat format = new SimpleDateFormat("hh:mm aa");
            format.setTimeZone(TimeZone.getTimeZone(leg.getDepartureStopTimezone()));
            DateFormat midnightFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm");
            Date midnightDate;
            try {
                // Parses noon on the (possibly advanced) service date, then steps back 12 hours to
                // reach that day's midnight, in the device's default time zone.
                midnightDate = midnightFormat.parse(newServiceDate + " 12:00");
            } catch (ParseException pe) {
                throw new RuntimeException("Error parsing internal date string", pe);
            }
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(midnightDate);
            calendar.add(Calendar.HOUR_OF_DAY, -12);
            Calendar departureTimeCalendar = Calendar.getInstance();
            departureTimeCalendar.setTime(calendar.getTime());
            // Adds the stop's departure seconds to midnight. For example 30600 seconds gives 08:30
            // AM when the device and stop zones match.
            departureTimeCalendar.add(Calendar.SECOND, leg.getDepartureStopDepartureSeconds());
            msg.getData().putString("departureTime", format.format(departureTimeCalendar.getTime()));
            try {
                mBoundService.send(msg);
            } catch (RemoteException re) {
                re.printStackTrace();
            }
            uniqueId++;
        }
    }

    // SwappedFragmentListener
    @Override
    public void showSwappedOutFragment() {
        // Records which view is in fragmentHolder and resets currentView, so that switching back
        // forces currentViewChanged to rebuild it.
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment fragment = fragmentManager.findFragmentById(R.id.fragmentHolder);
        if (fragment != null) {
            // remember which view was displayed
            if (fragment instanceof TripPickerFragment) {
                swappedFragment = TRIP_PICKER_VIEW;
            } else if (fragment instanceof ClientLocationEntryFragment) {
                swappedFragment = CLIENT_ENTRY_VIEW;
            } else if (fragment instanceof BusInfoFragment) {
                swappedFragment = BUS_INFO_VIEW;
            }
            // reset currentView so the view is rebuilt when swapped back in
            currentView = -1;
        }
        // SwappedFragment replaces the content with the exit animation and a local variable that
        // shadows the swappedFragment field; the field keeps the recorded view id.
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        SwappedFragment swappedFragment = new SwappedFragment();
        fragmentTransaction.setCustomAnimations(0, R.animator.exit);
        fragmentTransaction.replace(R.id.fragmentHolder, swappedFragment, "SwappedFragment");
        fragmentTransaction.commit();

        // The map is told it is no longer in the background while the content view is swapped out,
        // and the options menu is rebuilt.
        Fragment mapFragment = fragmentManager.findFragmentById(R.id.mapfragmentHolder);
        if (mapFragment != null && mapFragment instanceof BusMapFragment) {
            ((BusMapFragment)mapFragment).setMapInBackground(false);
        }

        invalidateOptionsMenu();
    }

    /**
     * Restores the recorded view with animation, puts the map back in the background, and rebuilds
     * the options menu.
     */
    @Override
    public void fragmentSwappedBackIn() {
        // finished swapping, put back currentView value
        switchCurrentView(swappedFragment, true);

        Fragment mapFragment = getSupportFragmentManager().findFragmentById(R.id.mapfragmentHolder);
        if (mapFragment != null && mapFragment instanceof BusMapFragment) {
            ((BusMapFragment)mapFragment).setMapInBackground(true);
        }

        invalidateOptionsMenu();
    }

    /**
     * Back from bus info returns to the trip picker.
     */
    @Override
    public void busInfoBackClicked() {
        switchCurrentView(TRIP_PICKER_VIEW, false);
    }

    // TypedListDialogFragment.TypedListListener
    @Override
    public void onListSelected(String type, int value) {
        // Stop, schedule and time choices go to the service and are applied when its broadcast
        // returns; the index is also used here to send the chosen name along.
        if (type.equals("departureStop")){
            sendOffset(RemoteDataSyncService.SET_DEPARTURE_STOP_OFFSET, value, departureStopNames[value]);
        } else if (type.equals("destinationStop")){
            sendOffset(RemoteDataSyncService.SET_DESTINATION_STOP_OFFSET, value, destinationStopNames[value]);
        } else if (type.equals("schedule")){
            sendOffset(RemoteDataSyncService.SET_SCHEDULE_OFFSET, value, scheduleNames[value]);
        } else if (type.equals("departureTime")){
            sendOffset(RemoteDataSyncService.SET_DEPARTURE_TIME_OFFSET, value, departureTimes[value]);
        } else if (type.equals("clientList")) {
            // A client choice is applied locally at once, shows the trip picker, and starts that
            // client's schedule download.
            clientId = clientLocations[value].getClientID();
            website = clientLocations[value].getWebsite();
            phoneNumber = clientLocations[value].getPhoneNumber();
            setTitle(clientLocations[value].getClientName());
            companyLocationId = clientLocations[value].getCompanyLocationId();

            // put up trip picker
            initCurrentView(TRIP_PICKER_VIEW);

            // download public schedule
            requestPublicScheduleDownload();
        }
    }

    /**
     * Cancelling the client chooser leaves the app, since no other screen works without a client.
     */
    @Override
    public void onListCanceled(String type) {
        if (type.equals("clientList")) {
            Intent finIntent = new Intent(this, FinActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(finIntent);
            this.finish();
        }
    }

    /**
     * Each reset sends offset -1 with an empty name and also detaches the saved trip, since the
     * selection no longer matches it.
     */
    @Override
    public void onListReset(String type) {
        if (type.equals("departureStop")){
            sendOffset(RemoteDataSyncService.SET_DEPARTURE_STOP_OFFSET, -1, "");
            clearSavedTrip();
        } else if (type.equals("destinationStop")){
            sendOffset(RemoteDataSyncService.SET_DESTINATION_STOP_OFFSET, -1, "");
            clearSavedTrip();
        } else if (type.equals("schedule")){
            sendOffset(RemoteDataSyncService.SET_SCHEDULE_OFFSET, -1, "");
            clearSavedTrip();
        } else if (type.equals("departureTime")){
            sendOffset(RemoteDataSyncService.SET_DEPARTURE_TIME_OFFSET, -1, "");
            clearSavedTrip();
        }
    }

    // BusMapFragment.BusMapListener
    @Override
    public void busMapRefreshClicked() {
        // The indicator is shown first and removed again right away when there is no itinerary to
        // refresh.
        this.showLoadingIndicator();

        if (itinerary != null) {
            requestTripStatus();
        } else {
            this.hideLoadingIndicator();
        }
    }

    /**
     * The dialog receives the saved trips as last received from the service; its selection returns
     * through onTripSelected.
     */
    @Override
    public void tripsClicked() {
        Bundle bundle = new Bundle();
        bundle.putParcelableArray("userDefinedTrips", userDefinedTrips);
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        SavedTripListDialogFragment newFragment = new SavedTripListDialogFragment();
        newFragment.setArguments(bundle);
        newFragment.show(fragmentTransaction, "SavedTripListDialogFragment");
    }

    /**
     * Clears the saved trip (which may also switch bus info back to the trip picker) and persists
     * -1.
     */
    private void clearSavedTrip() {
        setSavedTripOffset(-1);

        // persist savedTripOffset choice
        SharedPreferences prefs = getSharedPreferences(getResources().getString(R.string.prefs_name), 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("savedTripOffset", savedTripOffset);
        editor.commit();
    }

    /**
     * Clears the saved trip and resets both stops and the schedule in the service; departure time
     * is not sent a reset here.
     */
    @Override
    public void clearClicked() {
        clearSavedTrip();

        sendOffset(RemoteDataSyncService.SET_DEPARTURE_STOP_OFFSET, -1, "");
        sendOffset(RemoteDataSyncService.SET_DESTINATION_STOP_OFFSET, -1, "");
        sendOffset(RemoteDataSyncService.SET_SCHEDULE_OFFSET, -1, "");
    }

    /**
     * Called by the map fragment with its current camera; the boxed values are unboxed into the
     * fields and written to preferences.
     */
    @Override
    public void busMapPaused(int mapType, Double centerLat, Double centerLon, Float zoom, Float tilt) {
        // save map parameters to app preferences
        googleMapType = mapType;

        googleCenterLat = centerLat;
        googleCenterLon = centerLon;
        googleZoom = zoom;
        googleTilt = tilt;

        updateMapPreferences();
    }

    private void updateMapPreferences() {
        SharedPreferences prefs = getSharedPreferences(getResources().getString(R.string.prefs_name), 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(getResources().getString(R.string.prefs_google_map_type), googleMapType);
        // Coordinates are written as strings with Double.toString, matching the Double.valueOf
        // parse in onCreate.
        editor.putString(this.getResources().getString(R.string.prefs_google_center_lat), Double.toString(googleCenterLat));
        editor.putString(this.getResources().getString(R.string.prefs_google_center_lon), Double.toString(googleCenterLon));
        editor.putFloat(this.getResources().getString(R.string.prefs_google_zoom_level), googleZoom);
        editor.putFloat(this.getResources().getString(R.string.prefs_google_tilt), googleTilt);
        editor.commit();
    }

    @Override
    public void onBackPressed() {
        // Back steps through the screens: bus info goes to the trip picker, the trip picker goes
        // back to choosing a client, and any other view uses the default behaviour.
        switch (currentView) {
            case TRIP_PICKER_VIEW: {
                FragmentManager fragmentManager = this.getSupportFragmentManager();
                FragmentTransaction ft = fragmentManager.beginTransaction();
                Fragment fragment= fragmentManager.findFragmentByTag("TripPickerFragment");
                // The trip picker is removed directly rather than replaced, so the holder is empty
                // until the client chooser or entry view appears.
                ft.remove(fragment);
                ft.commit();

                // put up client entry, downloading the client list when this activity was
                // recreated with a chosen client and never had it
                clientId = null;
                // Resetting currentView lets a later initCurrentView(TRIP_PICKER_VIEW) rebuild the
                // picker after a new client is chosen.
                currentView = -1;

                if (clientLocations == null) {
                    requestClientListDownload();
                } else {
                    showClientListDialog();
                }
                break;
            }
            case BUS_INFO_VIEW: {
                // put trip picker back up
                switchCurrentView(TRIP_PICKER_VIEW, false);
                break;
            }
            default:
                super.onBackPressed();
                break;
        }
    }

    @Override
    public void onTripListCanceled() {
        // do nothing
    }

    public boolean isShowWebsiteButton() {
        return (website != null && !website.isEmpty());
    }

    public boolean isShowPhoneNumberButton() {
        return (phoneNumber != null && !phoneNumber.isEmpty());
    }

    /**
     * Persists the chosen index, then sends the trip's stop and time offsets to the service, which
     * drives the usual update broadcasts; no schedule offset is sent.
     */
    @Override
    public void onTripSelected(int offset) {

        setSavedTripOffset(offset);

        // persist savedTripOffset choice
        SharedPreferences prefs = getSharedPreferences(getResources().getString(R.string.prefs_name), 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("savedTripOffset", savedTripOffset);
        editor.commit();

        // savedTripOffset was just set from the dialog's offset and indexes userDefinedTrips as it
        // was passed to the dialog.
        UserDefinedTrip userDefinedTrip = this.userDefinedTrips[savedTripOffset];
        sendOffset(RemoteDataSyncService.SET_DEPARTURE_STOP_OFFSET, userDefinedTrip.getDepartureStopOffset(), userDefinedTrip.getDepartureStopName());
        sendOffset(RemoteDataSyncService.SET_DESTINATION_STOP_OFFSET, userDefinedTrip.getDestinationStopOffset(), userDefinedTrip.getDestinationStopName());
        sendOffset(RemoteDataSyncService.SET_DEPARTURE_TIME_OFFSET, userDefinedTrip.getDepartureTimeOffset(), userDefinedTrip.getDepartureTimeName());
    }

    /**
     * Shows the departure stop's details only once the service has sent that stop. With navigation
     * enabled and available, the message holds name, address and directions and the dialog offers
     * navigation; otherwise it holds name and directions or a fixed fallback text.
     */
    @Override
    public void departureStopInfoClicked() {
        if (departureStop != null) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            MessageDialogFragment newFragment = new MessageDialogFragment();

            Bundle bundle = new Bundle();

            Boolean googleDirections = false;
            String message = null;
            if (showGoogleDirections && this.googleNavigationInstalled) {
                message = departureStop.getName();
                if (departureStop.getAddress() != null)
                    message += "\n" + departureStop.getAddress();

                if (departureStop.getDirections() != null)
                    message += "\n\nDirections: " + departureStop.getDirections();

                googleDirections = true;
            } else {
                message = departureStop.getName() + "\n\nDirections: ";
                if (departureStop.getDirections() != null) {
                    message += departureStop.getDirections();
                } else {
                    message += "No directions available";
                }
            }

            bundle.putString("message", message);
            bundle.putInt("titleResourceId", R.string.departure_stop_directions_title);
            bundle.putBoolean("showGoogleDirections", googleDirections);
            bundle.putString("stopType", "departure");
            newFragment.setArguments(bundle);
            newFragment.show(ft, "messageDialogFragment");
        }
    }

    /**
     * Same as departureStopInfoClicked but for the destination stop, tagged "destination" so
     * navigation knows which stop to use.
     */
    @Override
    public void destinationStopInfoClicked() {
        if (destinationStop != null) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            MessageDialogFragment newFragment = new MessageDialogFragment();
            Bundle bundle = new Bundle();

            Boolean googleDirections = false;
            String message = null;
            if (showGoogleDirections && this.googleNavigationInstalled) {
                message = destinationStop.getName();
                if (destinationStop.getAddress() != null)
                    message += "\n" + destinationStop.getAddress();

                if (destinationStop.getDirections() != null)
                    message += "\n\nDirections: " + destinationStop.getDirections();

                googleDirections = true;
            } else {
                message = destinationStop.getName() + "\n\nDirections: ";
                if (destinationStop.getDirections() != null) {
                    message += destinationStop.getDirections();
                } else {
                    message += "No directions available";
                }
            }
            bundle.putString("message", message);
            bundle.putInt("titleResourceId", R.string.destination_stop_directions_title);
            bundle.putBoolean("showGoogleDirections", googleDirections);
            bundle.putString("stopType", "destination");
            newFragment.setArguments(bundle);
            newFragment.show(ft, "messageDialogFragment");
        }
    }

    /**
     * Opens the client's website with a view intent; the button is shown only when the website is
     * non-empty.
     */
    @Override
    public void websiteClicked() {
        String url = this.website;
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        startActivity(i);
    }

    @Override
    public void phoneNumberClicked() {
        // Opens the dialer prefilled with the client's number through a tel URI, without placing
        // the call.
        final Intent dial = new Intent("android.intent.action.DIAL", Uri.fromParts("tel", this.phoneNumber, null));
        startActivity(dial);
    }

    // MessageDialogFragment.MessageDialogOKSelectedListener
    @Override
    public void onMessageDialogOKSelected() {
        // do nothing
    }

    @Override
    public void onMessageDialogCanceled() {

    }

    // MessageDialogFragment.MessageDialogOKSelectedListener
    @Override
    public void onMessageDialogNavigationSelected(String stopType) {
        Bundle bundle = new Bundle();

        bundle.putString("stopType", stopType);

        android.app.FragmentTransaction ft = getFragmentManager().beginTransaction();
        WalkingOrDrivingDirectionsListDialogFragment newFragment = new WalkingOrDrivingDirectionsListDialogFragment();
        newFragment.setArguments(bundle);
        newFragment.show(ft, "directionsListDialogFragment");
    }

    /**
     * Builds a google.navigation URI to the chosen stop's coordinates. Mode 0 adds "&mode=w" for
     * walking; any other mode leaves the mode out. An unknown stop type falls back to the
     * departure stop.
     */
    @Override
    public void onDirectionsListenerTypeSelected(String stopType, int mode) {
        String uri;
        ScheduledStop stop = departureStop;
        if (stopType.equals("departure")) {
            stop = departureStop;
        } else if (stopType.equals("destination")) {
            stop = destinationStop;
        }
        uri = "google.navigation:ll=" + stop.getLat() + "," + stop.getLon();
        if (mode == 0/*walking*/) {
            uri +="&mode=w";
        }

        final Intent directions = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(uri));
        startActivity(directions);
    }

    @Override
    public void onDirectionsListenerSelectionCanceled() {
        // do nothing
    }

    /**
     * The destination stop can be chosen at any time, unlike departure time and schedule.
     */
    private boolean getEnabledForDestinationStopButton() {
        // destination stop button is always enabled
        return true;
    }

    /**
     * Only REQUIRED_VERSION_LOADER is known; its loader asks for the required version of this
     * package using the credential. Any other id returns null.
     */
    @Override
    public Loader<Object> onCreateLoader(int id, Bundle args) {
        switch (id) {
            case REQUIRED_VERSION_LOADER:
                return new VersionCheckAsyncLoader(this, bundleIdentifier, tdsUser);
            default:
                break;
        }

        return null;
    }

    /**
     * Clears the loading holder, then compares the required version from the server with this
     * build's versionCode.
     */
    @Override
    public void onLoadFinished(Loader<Object> loader, Object data) {
        ViewGroup holder = (ViewGroup) findViewById(R.id.loadingHolder);
        if (holder != null) {
            holder.removeAllViews();
        }

        if (loader instanceof VersionCheckAsyncLoader && data != null) {
            requiredVersion = (RequiredVersion) data;
            // A missing or non-numeric required version stays 0 and never triggers the dialog. For
            // example "12" against versionCode 10 shows it, while "10" does not.
            int requiredVersionCode = 0;
            try {
                requiredVersionCode = Integer.parseInt(requiredVersion.getRequiredVersion());
            } catch (NumberFormatException nfe) {
            } catch (NullPointerException npe) {
            }

            if (requiredVersionCode > versionCode) {
                showUpdateDialog();
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Object> loader) {
    }

    /**
     * A non-cancelable dialog whose buttons both finish the activity; Update first opens the store
     * listing for this package through a market URI.
     */
    public void showUpdateDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setMessage(requiredVersion.getRequiredMessage());
        builder.setPositiveButton("Update",
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + bundleIdentifier));
                        startActivity(intent);
                        finish();
                    }
                });
        builder.setNegativeButton("Cancel",
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Handles every service broadcast registered in createAndRegisterIntentReceiver, on the main
     * thread, branching on the action string.
     */
    private class WheresMyBusBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(RemoteDataSyncService.PUBLIC_SCHEDULE_LOAD_ERROR_INTENT) ||
                    intent.getAction().equals(RemoteDataSyncService.CONFIGURED_TRIP_STATUS_LOAD_ERROR_INTENT) ||
                    intent.getAction().equals(RemoteDataSyncService.CLIENT_LOCATIONS_LOAD_ERROR_INTENT)) {

                // clear loading indicator fragment
                hideLoadingIndicator();

                // A missing errorCode counts as a server connection failure, so the retry dialog
                // is the fallback.
                int errorIntExtra = intent.getIntExtra("errorCode", ExceptionHandlingRemoteDataService.SERVER_CONNECTION_EXCEPTION);
                switch (errorIntExtra) {
                    case ExceptionHandlingRemoteDataService.SERVER_CONNECTION_EXCEPTION: {
                        // put up dialog for failure to retrieve remote file
                        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                        ServerConnectionFailureDialogFragment serverConnectionFailureFragment = new ServerConnectionFailureDialogFragment();
                        Bundle bundle = new Bundle();
                        // The failing service's name goes into the dialog so that retry and cancel
                        // can tell which request to act on.
                        bundle.putString("remoteService", intent.getStringExtra("remoteService"));
                        serverConnectionFailureFragment.setArguments(bundle);
                        serverConnectionFailureFragment.show(fragmentTransaction, "serverConnectionFailureFragment");
                        break;
                    }
                    case ExceptionHandlingRemoteDataService.AUTHORIZATION_EXCEPTION: {
                        // put up dialog for failure to successfully authenticate
                        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                        AuthenticationFailureFragment authenticationFailureFragment = new AuthenticationFailureFragment();
                        authenticationFailureFragment.show(fragmentTransaction, "authenticationFailureFragment");
                        break;
                    }
                    case ExceptionHandlingRemoteDataService.NO_NETWORK_EXCEPTION: {
                        // put up dialog for missing network connection
                        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                        NoNetworkConnectionFragment noNetworkConnectionFragment = new NoNetworkConnectionFragment();
                        noNetworkConnectionFragment.show(fragmentTransaction, "noNetworkConnectionFragment");
                        break;
                    }
                    case ExceptionHandlingRemoteDataService.FATAL_EXCEPTION: {
                        // A fatal error from the service is rethrown here and ends the app.
                        throw new RuntimeException("FatalException encountered");
                    }
                    default:
                        break;
                }
            } else if (intent.getAction().equals(RemoteDataSyncService.SERVICE_DATE_UPDATE)) {

                // All four arrays must be replaced before the *Changed calls below, because those
                // methods index the arrays with the incoming offsets.
                departureStopNames = intent.getStringArrayExtra("departureStopNames");

                destinationStopNames = intent.getStringArrayExtra("destinationStopNames");

                departureTimes = intent.getStringArrayExtra("departureTimes");

                scheduleNames = intent.getStringArrayExtra("scheduleNames");

                // The service has accepted the new date, so the local date now changes (and is
                // persisted if allowed).
                serviceDateChanged(intent.getStringExtra("serviceDate"));

                // Missing offset extras fall back to the values already held in the fields.
                departureStopNameChanged(intent.getIntExtra("departureStopOffset", departureStopOffset));
                destinationStopNameChanged(intent.getIntExtra("destinationStopOffset", destinationStopOffset));
                scheduleChanged(intent.getIntExtra("scheduleOffset", scheduleOffset));
                departureTimeChanged(intent.getIntExtra("departureTimeOffset", scheduleOffset));

                // Departure time labels are refreshed only when the service sent a times array.
                if (departureTimes != null) {
                    setDepartureTimeButtonText();
                }

                setScheduledButtonText();
                setServiceDateButtonText();
            } else if (intent.getAction().equals(RemoteDataSyncService.PUBLIC_SCHEDULE_LOAD_COMPLETE_INTENT)) {
                // After a schedule load the selections and labels are refreshed as for a date
                // change, then saved trips are requested for the current client.
                hideLoadingIndicator();

                departureStopNames = intent.getStringArrayExtra("departureStopNames");

                destinationStopNames = intent.getStringArrayExtra("destinationStopNames");

                departureTimes = intent.getStringArrayExtra("departureTimes");

                scheduleNames = intent.getStringArrayExtra("scheduleNames");

                departureStopNameChanged(intent.getIntExtra("departureStopOffset", departureStopOffset));
                destinationStopNameChanged(intent.getIntExtra("destinationStopOffset", destinationStopOffset));
                scheduleChanged(intent.getIntExtra("scheduleOffset", scheduleOffset));
                departureTimeChanged(intent.getIntExtra("departureTimeOffset", departureTimeOffset));

                setDepartureTimeButtonText();
                setScheduledButtonText();
                setServiceDateButtonText();

                // Requests this client's saved trips; the reply is
                // SAVED_TRIPS_LOAD_COMPLETE_INTENT. clientId is unboxed and mBoundService is used
                // without a null check.
                Message msg = new Message();
                msg.getData().putLong("clientId", clientId);
                msg.what = RemoteDataSyncService.SAVED_TRIPS_LOAD_REQUEST;
                try {
                    mBoundService.send(msg);
                } catch (RemoteException re) {
                    re.printStackTrace();
                }

            } else if (intent.getAction().equals(RemoteDataSyncService.DEPARTURE_STOPS_UPDATE_INTENT)) {

                // Single-array updates follow the same order: replace the array, then apply the
                // offset against it.
                departureStopNames = intent.getStringArrayExtra("departureStopNames");
                departureStopNameChanged(intent.getIntExtra("departureStopOffset", departureStopOffset));

            } else if (intent.getAction().equals(RemoteDataSyncService.DESTINATION_STOPS_UPDATE_INTENT)) {

                destinationStopNames = intent.getStringArrayExtra("destinationStopNames");
                destinationStopNameChanged(intent.getIntExtra("destinationStopOffset", destinationStopOffset));

            } else if (intent.getAction().equals(RemoteDataSyncService.DEPARTURE_TIMES_UPDATE_INTENT)) {

                departureTimes = intent.getStringArrayExtra("departureTimes");
                departureTimeChanged(intent.getIntExtra("departureTimeOffset", departureTimeOffset));

            } else if (intent.getAction().equals(RemoteDataSyncService.SCHEDULES_UPDATE_INTENT)) {

                scheduleNames = intent.getStringArrayExtra("scheduleNames");
                scheduleChanged(intent.getIntExtra("scheduleOffset", scheduleOffset));

            } else if (intent.getAction().equals(RemoteDataSyncService.DEPARTURE_TIME_UPDATE_INTENT)) {

                departureTimeChanged(intent.getIntExtra("departureTimeOffset", departureTimeOffset));

            } else if (intent.getAction().equals(RemoteDataSyncService.SCHEDULE_UPDATE_INTENT)) {

                scheduleChanged(intent.getIntExtra("scheduleOffset", scheduleOffset));

            } else if (intent.getAction().equals(RemoteDataSyncService.ITINERARY_UPDATE_INTENT)) {

                // A new non-null itinerary immediately triggers trip status requests for each of
                // its legs.
                itineraryChanged((Itinerary) intent.getParcelableExtra("itinerary"));
                if (itinerary != null) {
                    requestTripStatus();
                }

            } else if (intent.getAction().equals(RemoteDataSyncService.DEPARTURE_STOP_OFFSET_SET_INTENT)) {
                // The stop objects come with the offset confirmations and feed the info dialogs
                // and navigation.
                departureStop = intent.getParcelableExtra("departureStop");

            } else if (intent.getAction().equals(RemoteDataSyncService.DESTINATION_STOP_OFFSET_SET_INTENT)) {
                destinationStop = intent.getParcelableExtra("destinationStop");
            } else if (intent.getAction().equals(RemoteDataSyncService.CONFIGURED_TRIP_STATUS_LOAD_COMPLETE_INTENT)) {
                hideLoadingIndicator();

                // Each status reply is applied to the leg with the same index; a missing uniqueId
                // lands on leg 0.
                configuredTripStatusChanged((ConfiguredTripStatus) intent.getParcelableExtra("configuredTripStatus"), intent.getIntExtra("uniqueId", 0));

            } else if (intent.getAction().equals(RemoteDataSyncService.CLIENT_LOCATIONS_LOAD_COMPLETE_INTENT)) {
                hideLoadingIndicator();

                // The Parcelable[] is copied into a ClientLocation[] with System.arraycopy, which
                // checks each element's type. A single client skips the chooser and goes straight
                // to the trip picker.
                Parcelable[] parcelables = intent.getParcelableArrayExtra("clientLocations");
                clientLocations = new ClientLocation[parcelables.length];
                System.arraycopy(parcelables, 0, clientLocations, 0, parcelables.length);

                // put up ClientList
                if (clientLocations.length == 1) {
                    clientId = clientLocations[0].getClientID();
                    website = clientLocations[0].getWebsite();
                    phoneNumber = clientLocations[0].getPhoneNumber();
                    setTitle(clientLocations[0].getClientName());
                    companyLocationId = clientLocations[0].getCompanyLocationId();

                    // put up trip picker
                    initCurrentView(TRIP_PICKER_VIEW);

                    // download public schedule
                    requestPublicScheduleDownload();
                } else {
                    showClientListDialog();
                }
            } else if (intent.getAction().equals(RemoteDataSyncService.SAVE_TRIP_COMPLETE_INTENT)) {
                hideLoadingIndicator();

                // The reply carries the full saved trip list and the new trip's index; an absent
                // list leaves an empty array.
                Parcelable[] parcelables = intent.getParcelableArrayExtra("savedTrips");
                userDefinedTrips = new UserDefinedTrip[0];

                if (parcelables != null) {
                    userDefinedTrips = new UserDefinedTrip[parcelables.length];
                    System.arraycopy(parcelables, 0, userDefinedTrips, 0, parcelables.length);
                }

                // The new index becomes the saved trip, which flips the button to Delete, and it
                // is persisted below.
                setSavedTripOffset(intent.getIntExtra("savedTripOffset", -1));

                // persist savedTripOffset choice
                SharedPreferences prefs = getSharedPreferences(getResources().getString(R.string.prefs_name), 0);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("savedTripOffset", savedTripOffset);
                editor.commit();

                Toast.makeText(getApplicationContext(), "Trip Saved", Toast.LENGTH_SHORT).show();
            } else if (intent.getAction().equals(RemoteDataSyncService.SAVE_TRIP_ERROR_INTENT)) {
                hideLoadingIndicator();

                Toast.makeText(getApplicationContext(), "Trip Save Failed", Toast.LENGTH_SHORT).show();
            } else if (intent.getAction().equals(RemoteDataSyncService.SAVED_TRIPS_LOAD_COMPLETE_INTENT)) {

                // Refreshes only the list; the selected saved trip index is left unchanged.
                Parcelable[] parcelables = intent.getParcelableArrayExtra("savedTrips");
                userDefinedTrips = new UserDefinedTrip[0];

                if (parcelables != null) {
                    userDefinedTrips = new UserDefinedTrip[parcelables.length];
                    System.arraycopy(parcelables, 0, userDefinedTrips, 0, parcelables.length);
                }
            } else if (intent.getAction().equals(RemoteDataSyncService.DELETE_TRIP_COMPLETE_INTENT)) {
                hideLoadingIndicator();

                // After a delete the list is replaced, the saved trip is cleared, and both stops
                // and the schedule are reset in the service.
                Parcelable[] parcelables = intent.getParcelableArrayExtra("savedTrips");
                userDefinedTrips = new UserDefinedTrip[0];

                if (parcelables != null) {
                    userDefinedTrips = new UserDefinedTrip[parcelables.length];
                    System.arraycopy(parcelables, 0, userDefinedTrips, 0, parcelables.length);
                }

                clearSavedTrip();

                sendOffset(RemoteDataSyncService.SET_DEPARTURE_STOP_OFFSET, -1, "");
                sendOffset(RemoteDataSyncService.SET_DESTINATION_STOP_OFFSET, -1, "");
                sendOffset(RemoteDataSyncService.SET_SCHEDULE_OFFSET, -1, "");

                Toast.makeText(getApplicationContext(), "Trip Deleted", Toast.LENGTH_LONG).show();
            }
        }
    }
}
