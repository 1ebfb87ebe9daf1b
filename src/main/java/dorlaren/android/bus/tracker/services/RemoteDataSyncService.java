/*
 * Keeps one bus schedule in memory and answers requests from bound clients by sending broadcasts
 * that only this app's permission holders receive. Clients send numbered Messages through the
 * Messenger from LocalBinder. Load and save requests become tasks on a thread pool, and each task
 * reports back through one of the listener callbacks below. The SET_* requests change the cached
 * ScheduledService at once. After each change, the lists and selections that depend on it are
 * reloaded and broadcast again, and each broadcast reads the cache only after the reload it
 * reports.
 */
package dorlaren.android.bus.tracker.services;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcelable;

import java.util.Arrays;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import dorlaren.android.bus.tracker.domain.remote.ClientLocation;
import dorlaren.android.bus.tracker.domain.remote.UserDefinedTrip;
import dorlaren.android.bus.tracker.services.remote.ClientLocationsRemoteDataService;
import dorlaren.android.bus.tracker.services.remote.ConfiguredTripStatusRemoteDataService;
import dorlaren.android.bus.tracker.services.remote.DeleteTripService;
import dorlaren.android.bus.tracker.services.remote.ExceptionHandlingRemoteDataService;
import dorlaren.android.bus.tracker.services.remote.PublicScheduleRemoteDataService;
import dorlaren.android.bus.tracker.services.remote.SaveTripService;
import dorlaren.android.bus.tracker.services.remote.SavedTripsLoadService;
import dorlaren.android.publicschedule.domain.ConfiguredTripStatus;
import dorlaren.android.publicschedule.domain.ScheduledService;
import dorlaren.android.publicschedule.domain.gtfs.PublicSchedule;

public class RemoteDataSyncService extends Service implements PublicScheduleRemoteDataService.PublicScheduleDataLoaderListener,
		ConfiguredTripStatusRemoteDataService.ConfiguredTripStatusDataLoaderListener,
		ClientLocationsRemoteDataService.ClientLocationsDataLoaderListener,
		SavedTripsLoadService.SavedTripsLoaderListener,
		SaveTripService.SaveTripListener,
		DeleteTripService.DeleteTripListener {
	public static final int NETWORK_NOT_CONNECTED_EXCEPTION = 98;
	public static final int SERVER_NOT_RESPONDING_EXCEPTION = 96;
	public static final int FATAL_EXCEPTION = 97;
	public static final int AUTHORIZATION_EXCEPTION = 99;
	/**
	 * Pool created in onCreate and shut down in onDestroy. A ScheduledThreadPoolExecutor keeps its
	 * core threads and an unbounded queue, so at most 10 remote tasks run at once and later ones
	 * wait.
	 */
	private ScheduledThreadPoolExecutor executor;

	/**
	 * Static, so isRunning reports on the service without a reference to it. It is set only by
	 * onStartCommand, so a service that is only bound reads false.
	 */
	private static boolean running = false;

	/**
	 * Signature permission the app's broadcasts are sent with and its receivers require, so no
	 * other app can send or receive them.
	 */
	public static final String APP_BROADCAST_PERMISSION = "dorlaren.android.bus.tracker.permission.APP_BROADCAST";

	/**
	 * Broadcast actions. Receivers must match these exact strings, and every one is sent through
	 * sendAppBroadcast.
	 */
	public static final String DEPARTURE_STOPS_UPDATE_INTENT = " dorlaren.android.bus.tracker.tds.backend.services.DEPARTURE_STOPS_UPDATE_INTENT";
	public static final String DESTINATION_STOPS_UPDATE_INTENT = " dorlaren.android.bus.tracker.tds.backend.services.DESTINATION_STOPS_UPDATE_INTENT";
	public static final String DEPARTURE_TIMES_UPDATE_INTENT = " dorlaren.android.bus.tracker.tds.backend.services.DEPARTURE_TIMES_UPDATE_INTENT";
	public static final String SCHEDULES_UPDATE_INTENT = " dorlaren.android.bus.tracker.tds.backend.services.SCHEDULES_UPDATE_INTENT";
	public static final String DEPARTURE_TIME_UPDATE_INTENT = " dorlaren.android.bus.tracker.tds.backend.services.DEPARTURE_TIME_UPDATE_INTENT";
	public static final String SCHEDULE_UPDATE_INTENT = " dorlaren.android.bus.tracker.tds.backend.services.SCHEDULE_UPDATE_INTENT";
	public static final String DEPARTURE_STOP_OFFSET_SET_INTENT = " dorlaren.android.bus.tracker.tds.backend.services.DEPARTURE_STOP_OFFSET_SET_INTENT";
	public static final String DESTINATION_STOP_OFFSET_SET_INTENT = " dorlaren.android.bus.tracker.tds.backend.services.DESTINATION_STOP_OFFSET_SET_INTENT";
	public static final String ITINERARY_UPDATE_INTENT = " dorlaren.android.bus.tracker.tds.backend.services.ITINERARY_UPDATE_INTENT";
	public static final String SERVICE_DATE_UPDATE = " dorlaren.android.bus.tracker.tds.backend.services.SERVICE_DATE_UPDATE_INTENT";
	public static final String PUBLIC_SCHEDULE_LOAD_COMPLETE_INTENT = " dorlaren.android.bus.tracker.tds.backend.services.PUBLIC_SCHEDULE_LOAD_COMPLETE_INTENT";
	public static final String PUBLIC_SCHEDULE_LOAD_ERROR_INTENT = " dorlaren.android.bus.tracker.tds.backend.services.PUBLIC_SCHEDULE_LOAD_ERROR_INTENT";
	public static final String CONFIGURED_TRIP_STATUS_LOAD_COMPLETE_INTENT = " dorlaren.android.bus.tracker.tds.backend.services.CONFIGURED_TRIP_STATUS_LOAD_COMPLETE_INTENT";
	public static final String CONFIGURED_TRIP_STATUS_LOAD_ERROR_INTENT = " dorlaren.android.bus.tracker.tds.backend.services.CONFIGURED_TRIP_STATUS_LOAD_ERROR_INTENT";
	public static final String CLIENT_LOCATIONS_LOAD_COMPLETE_INTENT = " dorlaren.android.bus.tracker.tds.backend.services.CLIENT_LOCATIONS_LOAD_COMPLETE_INTENT";
	public static final String CLIENT_LOCATIONS_LOAD_ERROR_INTENT = " dorlaren.android.bus.tracker.tds.backend.services.CLIENT_LOCATIONS_LOAD_ERROR_INTENT";
	public static final String SAVED_TRIPS_LOAD_COMPLETE_INTENT = " dorlaren.android.bus.tracker.tds.backend.services.SAVED_TRIPS_LOAD_COMPLETE_INTENT";
	public static final String SAVED_TRIPS_LOAD_ERROR_INTENT = " dorlaren.android.bus.tracker.tds.backend.services.SAVED_TRIPS_LOAD_ERROR_INTENT";
	public static final String SAVE_TRIP_COMPLETE_INTENT = " dorlaren.android.bus.tracker.tds.backend.services.SAVE_TRIP_COMPLETE_INTENT";
	public static final String SAVE_TRIP_ERROR_INTENT = " dorlaren.android.bus.tracker.tds.backend.services.SAVE_TRIP_ERROR_INTENT";
	public static final String DELETE_TRIP_COMPLETE_INTENT = " dorlaren.android.bus.tracker.tds.backend.services.DELETE_TRIP_COMPLETE_INTENT";
	public static final String DELETE_TRIP_ERROR_INTENT = " dorlaren.android.bus.tracker.tds.backend.services.DELETE_TRIP_ERROR_INTENT";
	/**
	 * The SET_* codes span 3 to 7 without gaps, and handleMessage relies on that range to drop
	 * them while no schedule is cached. A new SET_* code must stay inside the range, or that guard
	 * will not cover it.
	 */
	public static final int SET_DEPARTURE_STOP_OFFSET = 4;
	public static final int SET_DESTINATION_STOP_OFFSET = 5;
	public static final int SET_SERVICE_DATE = 3;
	public static final int SET_DEPARTURE_TIME_OFFSET = 6;
	public static final int SET_SCHEDULE_OFFSET = 7;
	public static final int CLIENT_LOCATIONS_LOAD_REQUEST = 8;
	public static final int SAVED_TRIPS_LOAD_REQUEST = 9;
	public static final int SAVE_TRIP_REQUEST = 10;
	public static final int DELETE_TRIP_REQUEST = 11;
	public static final int CONFIGURED_TRIP_STATUS_LOAD_REQUEST = 2;
	public static final int PUBLIC_SCHEDULE_LOAD_REQUEST = 1;

	/**
	 * Handler of incoming messages from clients.
	 */
	class IncomingHandler extends Handler {
		/**
		 * Runs one message at a time on the looper this handler was built on. The remote loads
		 * only submit work, and their replies come later through the listener callbacks.
		 */
		@Override
		public void handleMessage(Message msg) {
			// Message.getData never returns null, so a message sent without data reads every key
			// below as its default.
			Bundle bundle = msg.getData();

			// The SET_* cases act on the loaded schedule. One that arrives before a schedule load
			// has completed, or after the cache was dropped, has nothing to change and is ignored.
			if (scheduledService == null && msg.what >= SET_SERVICE_DATE && msg.what <= SET_SCHEDULE_OFFSET)
				return;
			switch (msg.what) {
				case PUBLIC_SCHEDULE_LOAD_REQUEST:
					// getLong falls back to -1 when the key is missing. With clientId at 0, a
					// request without "clientId" therefore counts as a different client and drops
					// the cache, while one carrying 0 keeps it.
					if (clientId != null) {
						if (bundle.getLong("clientId", -1) != clientId) {
							scheduledService = null;
						}
					}

					// With no cache, the schedule is fetched and publicScheduleLoaded finishes the
					// work later. Otherwise the cache is reused and no network call is made.
					if (scheduledService == null)
						loadPublicSchedule(bundle);
					else {
						scheduledService.setDepartureDate(bundle.getString("serviceDate"));

						// The bundle only fills selections the cache does not hold yet (offset
						// -1). A choice already made in the cache wins over the one in the
						// request, but the service date is always taken from the request.
						if (scheduledService.getDepartureStopOffset() == -1) {
							scheduledService.setDepartureStopOffset(bundle.getInt("departureStopOffset", -1));
							scheduledService.setDepartureStopName(bundle.getString("departureStopName"));
						}
						if (scheduledService.getDestinationStopOffset() == -1) {
							scheduledService.setDestinationStopOffset(bundle.getInt("destinationStopOffset", -1));
							scheduledService.setDestinationStopName(bundle.getString("destinationStopName"));
						}
						if (scheduledService.getDepartureTimeOffset() == -1) {
							scheduledService.setDepartureTimeOffset(bundle.getInt("departureTimeOffset", -1));
							scheduledService.setDepartureTimeName(bundle.getString("departureTimeName"));
						}
						if (scheduledService.getScheduleOffset() == -1) {
							scheduledService.setScheduleOffset(bundle.getInt("scheduleOffset", -1));
							scheduledService.setScheduleName(bundle.getString("scheduleName"));
						}

						// The refresh comes before the three broadcasts so that they carry lists
						// rebuilt for the new date and offsets.
						scheduledService.refreshScheduledService();

						distributePublicSchedule();
						distributeDestinationStop();
						distributeDepartureStop();
					}
					break;
				case CONFIGURED_TRIP_STATUS_LOAD_REQUEST:
					loadConfiguredTripStatus(bundle);
					break;
				case SAVED_TRIPS_LOAD_REQUEST:
					loadSavedTrips(bundle);
					break;
				case SAVE_TRIP_REQUEST:
					saveTrip(bundle);
					break;
				case DELETE_TRIP_REQUEST:
					deleteTrip(bundle);
					break;
				case CLIENT_LOCATIONS_LOAD_REQUEST:
					loadClientLocations(bundle);
					break;
				// A departure or destination change narrows the opposite stop list, then the
				// trips, then the schedules. Each distribute call reads the cache when it is
				// called, so it has to follow the load whose result it sends.
				case SET_DESTINATION_STOP_OFFSET:
					scheduledService.setDestinationStopName(bundle.getString("incomingName"));
					// Found again by name: a saved trip's offset indexes the list as it was when saved.
					int destinationStopOffset = (bundle.getInt("incomingOffset") == -1) ? -1 : Arrays.asList(scheduledService.getDestinationStopNames()).indexOf(bundle.getString("incomingName"));

					// Example: destination names ["A","B","C"], incomingName "C" and
					// incomingOffset 0 give 2. If 2 is already the cached offset, nothing is
					// reloaded or sent. A name missing from the list gives -1, as does
					// incomingOffset -1. The stop name is stored either way.
					if (destinationStopOffset != scheduledService.getDestinationStopOffset()) {
						scheduledService.setDestinationStopOffset(destinationStopOffset);

						// The departure stops are reloaded against the new destination before both
						// stop lists are sent.
						scheduledService.loadDepartureStops(scheduledService.getDestinationStopOffset());

						distributeDepartureStops();
						distributeDestinationStops();

						scheduledService.loadAvailableTrips();
						distributeDepartureTimes();
						distributeItinerary();

						scheduledService.loadAvailableSchedules();
						distributeDestinationStop();
					}
					break;
				case SET_DEPARTURE_STOP_OFFSET:
					scheduledService.setDepartureStopName(bundle.getString("incomingName"));
					// Found by name the same way as the destination, so an offset of -1 clears the
					// departure stop and an unknown name also gives -1.
					int departureStopOffset = (bundle.getInt("incomingOffset") == -1) ? -1 : Arrays.asList(scheduledService.getDepartureStopNames()).indexOf(bundle.getString("incomingName"));

					if (departureStopOffset != scheduledService.getDepartureStopOffset()) {
						scheduledService.setDepartureStopOffset(departureStopOffset);
						// The destination stops are reloaded against the new departure stop before
						// both stop lists are sent.
						scheduledService.loadDestinationStops(scheduledService.getDepartureStopOffset());

						distributeDestinationStops();
						distributeDepartureStops();

						scheduledService.loadAvailableTrips();
						distributeDepartureTimes();
						distributeItinerary();

						scheduledService.loadAvailableSchedules();
						distributeDepartureStop();
					}
					break;
				case SET_DEPARTURE_TIME_OFFSET:
					// The offset is taken as sent, with no name lookup and no check for a change,
					// so each message of this kind sends both broadcasts. A missing
					// "incomingOffset" reads as 0.
					scheduledService.setDepartureTimeOffset(bundle.getInt("incomingOffset"));
					scheduledService.setDepartureTimeName(bundle.getString("incomingName"));

					distributeDepartureTime();

					distributeItinerary();
					break;
				case SET_SCHEDULE_OFFSET:
					scheduledService.setScheduleName(bundle.getString("incomingName"));

					// Unlike the stop cases, the schedule offset is taken as sent, and the
					// available schedules are not reloaded here.
					int scheduleOffset = bundle.getInt("incomingOffset");

					if (scheduleOffset != scheduledService.getScheduleOffset()) {
						scheduledService.setScheduleOffset(scheduleOffset);

						distributeSchedule();

						// Force refresh on stops
						scheduledService.loadDestinationStops(scheduledService.getDepartureStopOffset());
						// Each stop list is rebuilt from the other side's current offset, so both
						// lists reflect the new schedule.
						scheduledService.loadDepartureStops(scheduledService.getDestinationStopOffset());
						distributeDestinationStops();
						distributeDepartureStops();

						// Refresh departure times
						scheduledService.loadAvailableTrips();
						distributeDepartureTimes();
						distributeItinerary();
					}
					break;
				// A new date drops the chosen time and schedule. The stop offsets are kept, but
				// both stop lists are rebuilt by passing -1 instead of the current offsets.
				case SET_SERVICE_DATE:
					scheduledService.setDepartureDate(bundle.getString("serviceDate"));
					scheduledService.setDepartureTimeOffset(-1);
					scheduledService.setScheduleOffset(-1);

					scheduledService.loadDepartureStops(-1);
					scheduledService.loadDestinationStops(-1);
					scheduledService.loadAvailableTrips();
					scheduledService.loadAvailableSchedules();

					// One combined broadcast carries every list and offset, instead of the
					// separate per-list broadcasts the other cases send.
					Intent intent = new Intent(SERVICE_DATE_UPDATE);

					intent.putExtra("departureStopNames", scheduledService.getDepartureStopNames());
					intent.putExtra("destinationStopNames", scheduledService.getDestinationStopNames());
					intent.putExtra("departureTimes", scheduledService.getDepartureTimes());
					intent.putExtra("scheduleNames", scheduledService.getScheduleNames());
					intent.putExtra("destinationStopOffset", scheduledService.getDestinationStopOffset());
					intent.putExtra("departureStopOffset", scheduledService.getDepartureStopOffset());
					intent.putExtra("departureTimeOffset", scheduledService.getDepartureTimeOffset());
					intent.putExtra("scheduleOffset", scheduledService.getScheduleOffset());
					intent.putExtra("serviceDate", scheduledService.getDepartureDate());

					sendAppBroadcast(intent);

					distributeItinerary();
					break;
				// Codes that are not handled above, including 1, 2 and 8 to 11 when they are not
				// matched, go to the base Handler, which does nothing with them.
				default:
					super.handleMessage(msg);
			}
		}
	}

	/**
	 * The client the cache was built for. A PUBLIC_SCHEDULE_LOAD_REQUEST whose "clientId" differs
	 * from it throws the cache away.
	 */
	Long clientId = 0L;

	/**
	 * Reflects only the started state set in onStartCommand and cleared in onDestroy.
	 */
	public static boolean isRunning() {
		return running;
	}

	@Override
	public void onCreate() {
		// Core size 10. Idle core threads are kept alive until shutdown.
		executor = new ScheduledThreadPoolExecutor(10);
		executor.setMaximumPoolSize(10);
	}

	@Override
	public void onDestroy() {
		// Tasks already submitted may still finish and call the listener methods after this point.
		executor.shutdown();
		running = false;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		running = true;

		// START_STICKY asks the system to recreate the service after it is killed, calling
		// onStartCommand again with a null intent.
		return START_STICKY;
	}

	/**
	 * When binding to the service, we return an interface to our messenger for
	 * sending messages to the service.
	 */
	// This is the object that receives interactions from clients
	private final IBinder mBinder = new LocalBinder();

	@Override
	public IBinder onBind(Intent intent) {
		// Every client gets the same LocalBinder, and through it the single Messenger.
		return mBinder;
	}

	/**
	 * The loaded schedule plus the current selections, with -1 meaning none chosen. It is null
	 * until publicScheduleLoaded succeeds, and it is set back to null after a failed build or when
	 * another client asks.
	 */
	ScheduledService scheduledService = null;

	/**
	 * Each distribute method sends a snapshot of the cache as it is at call time. A list is paired
	 * with its selected offset so that receivers can highlight the selection.
	 */
	private void distributeDepartureStops() {
		Intent intent = new Intent(DEPARTURE_STOPS_UPDATE_INTENT);

		intent.putExtra("departureStopNames", scheduledService.getDepartureStopNames());
		intent.putExtra("departureStopOffset", scheduledService.getDepartureStopOffset());

		sendAppBroadcast(intent);
	}

	private void distributeDestinationStops() {
		Intent intent = new Intent(DESTINATION_STOPS_UPDATE_INTENT);

		intent.putExtra("destinationStopNames", scheduledService.getDestinationStopNames());
		intent.putExtra("destinationStopOffset", scheduledService.getDestinationStopOffset());

		sendAppBroadcast(intent);
	}

	private void distributeDepartureTimes() {
		Intent intent = new Intent(DEPARTURE_TIMES_UPDATE_INTENT);

		intent.putExtra("departureTimes", scheduledService.getDepartureTimes());
		intent.putExtra("departureTimeOffset", scheduledService.getDepartureTimeOffset());

		sendAppBroadcast(intent);
	}

	/**
	 * Sends only the offset, because a time change leaves the list of times unchanged.
	 */
	private void distributeDepartureTime() {
		Intent intent = new Intent(DEPARTURE_TIME_UPDATE_INTENT);

		intent.putExtra("departureTimeOffset", scheduledService.getDepartureTimeOffset());

		sendAppBroadcast(intent);
	}

	private void distributeSchedule() {
		Intent intent = new Intent(SCHEDULE_UPDATE_INTENT);

		intent.putExtra("scheduleOffset", scheduledService.getScheduleOffset());

		sendAppBroadcast(intent);
	}

	private void distributeDestinationStop() {
		Intent intent = new Intent(DESTINATION_STOP_OFFSET_SET_INTENT);

		// The extra is left out when no stop is resolved, so receivers see a missing key rather
		// than a null value.
		if (scheduledService.getDestinationStop() != null)
			intent.putExtra("destinationStop", scheduledService.getDestinationStop());
		sendAppBroadcast(intent);
	}

	private void distributeDepartureStop() {
		Intent intent = new Intent(DEPARTURE_STOP_OFFSET_SET_INTENT);

		if (scheduledService.getDepartureStop() != null)
			intent.putExtra("departureStop", scheduledService.getDepartureStop());

		sendAppBroadcast(intent);
	}

	private void distributeItinerary() {
		// Sent in addition to the branch below, not instead of it. With no schedule chosen,
		// receivers get a null itinerary first and then whatever the chain below sends.
		if (scheduledService.getItineraries() != null && scheduledService.getScheduleOffset() == -1) {
			Intent intent = new Intent(ITINERARY_UPDATE_INTENT);

			intent.putExtra("itinerary", (Parcelable) null);

			sendAppBroadcast(intent);
		}

		// A single itinerary is sent whatever the time offset is. Example: 3 itineraries and time
		// offset 1 send itineraries[1]. An offset of -1 or 3, or no itineraries at all, sends
		// null.
		if (scheduledService.getItineraries() != null && scheduledService.getItineraries().length == 1) {
			Intent intent = new Intent(ITINERARY_UPDATE_INTENT);

			intent.putExtra("itinerary", scheduledService.getItineraries()[0]);

			sendAppBroadcast(intent);
		} else if (scheduledService.getItineraries() != null && (scheduledService.getDepartureTimeOffset() > -1) && (scheduledService.getDepartureTimeOffset() < scheduledService.getItineraries().length)) {
			Intent intent = new Intent(ITINERARY_UPDATE_INTENT);

			intent.putExtra("itinerary", scheduledService.getItineraries()[(scheduledService.getDepartureTimeOffset())]);

			sendAppBroadcast(intent);
		} else {
			Intent intent = new Intent(ITINERARY_UPDATE_INTENT);

			intent.putExtra("itinerary", (Parcelable) null);

			sendAppBroadcast(intent);
		}
	}

	private void sendAppBroadcast(Intent intent) {
		// setPackage limits delivery to this app's own receivers, and the permission limits it
		// further to receivers that hold it.
		intent.setPackage(getPackageName());
		sendBroadcast(intent, APP_BROADCAST_PERMISSION);
	}

	private void loadSavedTrips(Bundle bundle) {
    // The task gets the application context, this service as its listener, and the client's
    // bundle. Its outcome arrives in savedTripsLoaded or savedTripsLoadFailed.
    executor.submit(new SavedTripsLoadService(this.getApplicationContext(), this, bundle));
	}

	@Override
	public void savedTripsLoaded(UserDefinedTrip[] savedTrips) {
		// Send a broadcast intent
		Intent intent = new Intent(SAVED_TRIPS_LOAD_COMPLETE_INTENT);

		intent.putExtra("savedTrips", savedTrips);

		sendAppBroadcast(intent);
	}

	@Override
	public void savedTripsLoadFailed(SavedTripsLoadService task) {
		// Send a broadcast intent
		Intent intent = new Intent(SAVED_TRIPS_LOAD_ERROR_INTENT);

		// Saved-trip loads always report the fatal code, with no split by cause as the remote-data
		// failures have.
		intent.putExtra("errorCode", ExceptionHandlingRemoteDataService.FATAL_EXCEPTION);
		intent.putExtra("remoteService", " dorlaren.android.bus.tracker.services.SaveTripsLoadService");

		sendAppBroadcast(intent);
	}

	private void saveTrip(Bundle bundle) {
    executor.submit(new SaveTripService(this.getApplicationContext(), this, bundle));
	}

	/**
	 * Sends back the full saved-trip list together with the offset the task reports for the saved
	 * trip.
	 */
	@Override
	public void tripSaved(UserDefinedTrip[] savedTrips, int clientUDTOffset) {
		// Send a broadcast intent
		Intent intent = new Intent(SAVE_TRIP_COMPLETE_INTENT);

		intent.putExtra("savedTrips", savedTrips);
		// Carries the clientUDTOffset reported by the task.
		intent.putExtra("savedTripOffset", clientUDTOffset);
		sendAppBroadcast(intent);
	}

	@Override
	public void tripSaveFailed(SaveTripService task) {
		// Send a broadcast intent
		Intent intent = new Intent(SAVE_TRIP_ERROR_INTENT);

		// Like the load failure, a failed save always reports the fatal code.
		intent.putExtra("errorCode", ExceptionHandlingRemoteDataService.FATAL_EXCEPTION);
		intent.putExtra("remoteService", " dorlaren.android.bus.tracker.services.SaveTripsLoadService");

		sendAppBroadcast(intent);
	}

	private void deleteTrip(Bundle bundle) {
    executor.submit(new DeleteTripService(this.getApplicationContext(), this, bundle));
	}

	@Override
	public void tripDeleted(UserDefinedTrip[] savedTrips) {
		// Send a broadcast intent
		Intent intent = new Intent(DELETE_TRIP_COMPLETE_INTENT);

		intent.putExtra("savedTrips", savedTrips);
		sendAppBroadcast(intent);
	}

	@Override
	public void tripDeleteFailed(DeleteTripService task) {
		// Send a broadcast intent
		Intent intent = new Intent(DELETE_TRIP_ERROR_INTENT);

		// A failed delete reports the fatal code as well.
		intent.putExtra("errorCode", ExceptionHandlingRemoteDataService.FATAL_EXCEPTION);
		intent.putExtra("remoteService", " dorlaren.android.bus.tracker.services.SaveTripsLoadService");

		sendAppBroadcast(intent);
	}

	private void loadClientLocations(Bundle bundle) {
    // The result comes back through clientLocationsLoaded or clientLocationsLoadFailed.
    executor.submit(new ClientLocationsRemoteDataService(this.getApplicationContext(), this, bundle));
	}

	@Override
	public void clientLocationsLoaded(ClientLocation[] clientLocations) {
		// Send a broadcast intent
		Intent intent = new Intent(CLIENT_LOCATIONS_LOAD_COMPLETE_INTENT);

		intent.putExtra("clientLocations", clientLocations);
		sendAppBroadcast(intent);
	}

	@Override
	public void clientLocationsLoadFailed(ClientLocationsRemoteDataService task) {
		// Send a broadcast intent
		Intent intent = new Intent(CLIENT_LOCATIONS_LOAD_ERROR_INTENT);

		// The first cause that matches wins: authorization, then no network, then fatal, otherwise
		// a server connection failure. Example: a task with both the network and fatal flags set
		// reports the no-network code.
		intent.putExtra("errorCode",
				(task.hasAuthorizationException() ? ExceptionHandlingRemoteDataService.AUTHORIZATION_EXCEPTION
						: (task.hasNetworkNotConnectedException() ? ExceptionHandlingRemoteDataService.NO_NETWORK_EXCEPTION
								: (task.hasFatalException() ? ExceptionHandlingRemoteDataService.FATAL_EXCEPTION : ExceptionHandlingRemoteDataService.SERVER_CONNECTION_EXCEPTION))));
		intent.putExtra("remoteService", "dorlaren.android.bus.tracker.services.ClientLocationsRemoteDataService");

		sendAppBroadcast(intent);
	}

	private void loadPublicSchedule(Bundle bundle) {
    // The original bundle goes along with the task and comes back in publicScheduleLoaded, which
    // reads the requested selections from it.
    executor.submit(new PublicScheduleRemoteDataService(this.getApplicationContext(), this, bundle));
	}

	private void distributePublicSchedule() {
		try {
			// The available schedules are loaded before the snapshot so that scheduleNames is
			// filled in.
			scheduledService.loadAvailableSchedules();

			// Send a broadcast intent
			Intent intent = new Intent(PUBLIC_SCHEDULE_LOAD_COMPLETE_INTENT);

			intent.putExtra("departureStopNames", scheduledService.getDepartureStopNames());
			intent.putExtra("destinationStopNames", scheduledService.getDestinationStopNames());
			intent.putExtra("destinationStopOffset", scheduledService.getDestinationStopOffset());
			intent.putExtra("departureStopOffset", scheduledService.getDepartureStopOffset());
			intent.putExtra("departureTimes", scheduledService.getDepartureTimes());
			intent.putExtra("departureTimeOffset", scheduledService.getDepartureTimeOffset());
			intent.putExtra("scheduleNames", scheduledService.getScheduleNames());
			intent.putExtra("scheduleOffset", scheduledService.getScheduleOffset());

			sendAppBroadcast(intent);

			distributeItinerary();
		} catch (Throwable t) {
			t.printStackTrace(System.out);
			System.out.println("Help");
			// If the failure comes from distributeItinerary, the complete broadcast has already
			// been sent, so clients get it followed by the error.
			distributePublicScheduleError();
		}
	}

	/**
	 * Tells the clients that the schedule could not be loaded or sent, as the server failure (57)
	 * with its "try again".
	 */
	private void distributePublicScheduleError() {
		Intent intent = new Intent(PUBLIC_SCHEDULE_LOAD_ERROR_INTENT);

		intent.putExtra("errorCode", ExceptionHandlingRemoteDataService.SERVER_CONNECTION_EXCEPTION);
		intent.putExtra("remoteService", "dorlaren.android.bus.tracker.services.PublicScheduleRemoteDataService");

		sendAppBroadcast(intent);
	}

	@Override
	public void publicScheduleLoaded(PublicSchedule publicSchedule, Bundle bundle) {
		try {
			// A fresh cache is built for every successful load. This replaces any schedule held
			// before.
			scheduledService = new ScheduledService();
			scheduledService.loadFromPublicSchedule(publicSchedule);

			scheduledService.setDepartureDate(bundle.getString("serviceDate"));
			// The same fill-only-if-unset rule as the cached path in handleMessage, applied to the
			// new schedule.
			if (scheduledService.getDepartureStopOffset() == -1) {
				scheduledService.setDepartureStopOffset(bundle.getInt("departureStopOffset", -1));
				scheduledService.setDepartureStopName(bundle.getString("departureStopName"));
			}
			if (scheduledService.getDestinationStopOffset() == -1) {
				scheduledService.setDestinationStopOffset(bundle.getInt("destinationStopOffset", -1));
				scheduledService.setDestinationStopName(bundle.getString("destinationStopName"));
			}
			if (scheduledService.getDepartureTimeOffset() == -1) {
				scheduledService.setDepartureTimeOffset(bundle.getInt("departureTimeOffset", -1));
				scheduledService.setDepartureTimeName(bundle.getString("departureTimeName"));
			}
			if (scheduledService.getScheduleOffset() == -1) {
				scheduledService.setScheduleOffset(bundle.getInt("scheduleOffset", -1));
				scheduledService.setScheduleName(bundle.getString("scheduleName"));
			}
			// Errors inside distributePublicSchedule are caught and reported there, so they do not
			// reach the catch below, and the new schedule stays cached.
			scheduledService.refreshScheduledService();

			distributePublicSchedule();
			distributeDepartureStop();
			distributeDestinationStop();
		} catch (Throwable t) {
			t.printStackTrace(System.out);
			System.out.println("Help");
			// The half-built schedule is dropped, so the next request loads it again.
			scheduledService = null;
			distributePublicScheduleError();
		}
	}

	@Override
	public void publicScheduleLoadFailed(PublicScheduleRemoteDataService task) {
		Intent intent = new Intent(PUBLIC_SCHEDULE_LOAD_ERROR_INTENT);

		// Error codes are chosen in the same order as for client locations: authorization, no
		// network, fatal, then server connection.
		intent.putExtra("errorCode",
				(task.hasAuthorizationException() ? ExceptionHandlingRemoteDataService.AUTHORIZATION_EXCEPTION
						: (task.hasNetworkNotConnectedException() ? ExceptionHandlingRemoteDataService.NO_NETWORK_EXCEPTION
								: (task.hasFatalException() ? ExceptionHandlingRemoteDataService.FATAL_EXCEPTION : ExceptionHandlingRemoteDataService.SERVER_CONNECTION_EXCEPTION))));
		intent.putExtra("remoteService", "dorlaren.android.bus.tracker.services.PublicScheduleRemoteDataService");

		sendAppBroadcast(intent);
	}

	private void loadConfiguredTripStatus(Bundle bundle) {
    executor.submit(new ConfiguredTripStatusRemoteDataService(this.getApplicationContext(), this, bundle));
	}

	@Override
	public void configuredTripStatusLoaded(ConfiguredTripStatus configuredTripStatus, int uniqueId) {
		// Send a broadcast intent
		Intent intent = new Intent(CONFIGURED_TRIP_STATUS_LOAD_COMPLETE_INTENT);

		intent.putExtra("configuredTripStatus", configuredTripStatus);
		// The uniqueId from the task goes out next to the status, unchanged.
		intent.putExtra("uniqueId", uniqueId);
		sendAppBroadcast(intent);
	}

	@Override
	public void configuredTripStatusLoadFailed(ConfiguredTripStatusRemoteDataService task) {
		// Send a broadcast intent
		Intent intent = new Intent(CONFIGURED_TRIP_STATUS_LOAD_ERROR_INTENT);

		intent.putExtra("errorCode",
				(task.hasAuthorizationException() ? ExceptionHandlingRemoteDataService.AUTHORIZATION_EXCEPTION
						: (task.hasNetworkNotConnectedException() ? ExceptionHandlingRemoteDataService.NO_NETWORK_EXCEPTION
								: (task.hasFatalException() ? ExceptionHandlingRemoteDataService.FATAL_EXCEPTION : ExceptionHandlingRemoteDataService.SERVER_CONNECTION_EXCEPTION))));
		intent.putExtra("remoteService", "dorlaren.android.bus.tracker.services.ConfiguredTripStatusRemoteDataService");

		sendAppBroadcast(intent);
	}

	/**
	 * Target we publish for clients to send messages to IncomingHandler.
	 */
	final Messenger mMessenger = new Messenger(new IncomingHandler());

	/**
	 * onBind returns this binder. A client in the same process casts it to get the Messenger and
	 * then sends its requests to IncomingHandler.
	 */
	public class LocalBinder extends Binder {
		public Messenger getMessenger() {
			return mMessenger;
		}
	}
}
