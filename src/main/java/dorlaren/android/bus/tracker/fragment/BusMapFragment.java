/*
 * Shows a trip itinerary on a Google map inside a fragment: each leg's route, its departure and
 * destination stops, the vehicle's recent track and a heading marker, plus a banner with the trip
 * status or service alert. setItinerary draws everything. It keeps parallel lists of polylines and
 * markers indexed by leg, so a later call moves or replaces what is already drawn instead of
 * clearing the whole map. The camera state (center, zoom, tilt, type) lives in fields. These are
 * read from the map on pause or refresh, handed to the host activity through BusMapListener, and
 * carried across recreation in the saved-state bundle or the fragment arguments.
 */
package dorlaren.android.bus.tracker.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import dorlaren.android.bus.tracker.R;
import dorlaren.android.bus.tracker.domain.remote.PolyLineEncoder;
import dorlaren.android.publicschedule.domain.CoachPosition;
import dorlaren.android.publicschedule.domain.ConfiguredTripStatus;
import dorlaren.android.publicschedule.domain.Itinerary;
import dorlaren.android.publicschedule.domain.LatLng2;
import dorlaren.android.publicschedule.domain.Leg;
import dorlaren.android.publicschedule.domain.StartStop;
import dorlaren.android.publicschedule.domain.gtfs.Path;

public class BusMapFragment extends Fragment {
	/**
	 * Fallback camera target, used at zoom 7 when no camera state was given and the itinerary
	 * yields no points to fit.
	 */
	private static double defaultLat = 42.291226;
	private static double defaultLon = -88.027536;
	/**
	 * Static, so every instance shares these; each onCreateView decodes them again from resources.
	 */
	public static Bitmap DIRECTION_UP;
	public static Bitmap DIRECTION_DOWN;
	GoogleMap map;
	MapView mapView;
	private BusMapListener mListener;
	protected Bitmap STOP_BITMAP;
	protected int STOP_BITMAP_WIDTH;
	protected int STOP_BITMAP_HEIGHT;
	private Itinerary itinerary;
	private double mapCenterLat;
	private double mapCenterLon;
	private float mapTilt;
	private int mapType;
	private float mapZoom;
	/**
	 * The six lists below hold map objects per leg: index i belongs to leg i of the current
	 * itinerary. Trailing entries are trimmed once the itinerary has fewer legs.
	 */
	private List<Polyline> currentLine = new ArrayList<>();
	private List<Polyline> currentPath = new ArrayList<>();
	private List<Marker> departureStopMarker = new ArrayList<Marker>();
	private List<Marker> destinationStopMarker = new ArrayList<Marker>();
	private List<Marker> busDownMarker = new ArrayList<Marker>();
	private List<Marker> busUpMarker = new ArrayList<Marker>();
	/**
	 * Selects which stop of a leg an info window describes; see createViewListMatcher.
	 */
	private static final int DEPARTURE_STOP = 0;
	private static final int DESTINATION_STOP = 1;
	private LinearLayout serviceAlertLinearLayoutTop;
	private TextView serviceAlertTextViewTop;
	private LinearLayout tripStatusLinearLayoutTop;
	private TextView tripStatusTextViewTop;
	/**
	 * When true the banners get a small top padding, when false a 100 px one; see setSwappedOut.
	 */
	private boolean swappedOut = true;
	private boolean hasLocationPermissions = false;
	/**
	 * While true the refresh menu item is not inflated; it is also mirrored into swappedOut by
	 * setMapInBackground.
	 */
	private boolean mapInBackground = true;

	
	/**
	 * Callbacks the hosting activity must provide; onAttach enforces this with a cast.
	 */
	public interface BusMapListener {
		public void busMapRefreshClicked();

		/**
		 * Receives the camera state captured just before pausing, so the host can pass it back as
		 * arguments when it creates the fragment again.
		 */
		public void busMapPaused(int mapType, Double mapCenterLat, Double mapCenterLon, Float mapZoom, Float mapTilt);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		try {
			// A host that does not implement the interface fails here, at attach time, with a
			// message naming the activity rather than a bare cast error.
			mListener = (BusMapListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement BusMapListener");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.bus_map, container, false);
		serviceAlertLinearLayoutTop = (LinearLayout) view.findViewById(R.id.busMapServiceAlertLLTop);
		tripStatusLinearLayoutTop = (LinearLayout) view.findViewById(R.id.busMapTripStatusLLTop);
		tripStatusTextViewTop = (TextView) view.findViewById(R.id.busMapTripStatusTvTop);
		serviceAlertTextViewTop = (TextView) view.findViewById(R.id.busMapServiceAlertTvTop);
		
		// MapView needs its lifecycle forwarded by hand: onCreate here, then onResume, onPause,
		// onDestroy, onLowMemory and onSaveInstanceState below. Its own state travels in a nested
		// bundle.
		mapView = (MapView) view.findViewById(R.id.mapview);
		mapView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
		Bundle mapViewSaveState = null;
		if (savedInstanceState != null) {
			mapViewSaveState = savedInstanceState.getBundle("mapViewSaveState");
		}
		mapView.onCreate(mapViewSaveState);

		// Bitmaps are decoded before setItinerary runs below, because createStop and
		// createBusMarker build marker icons from them.
		STOP_BITMAP = BitmapFactory.decodeResource(getResources(), R.drawable.busstop);
		DIRECTION_UP = BitmapFactory.decodeResource(this.getResources(), R.drawable.direction_up);
		DIRECTION_DOWN = BitmapFactory.decodeResource(this.getResources(), R.drawable.direction_down);

		Itinerary savedItinerary = null;
		// Saved state wins over arguments, so a recreated fragment restores its last camera and
		// flags instead of the values it was first created with.
		if (savedInstanceState != null) {
			savedItinerary = savedInstanceState.getParcelable("itinerary");

			mapCenterLat = savedInstanceState.getDouble("mapCenterLat");
			mapCenterLon = savedInstanceState.getDouble("mapCenterLon");
			mapZoom = savedInstanceState.getFloat("mapZoom");
			mapTilt = savedInstanceState.getFloat("mapTilt");
			mapType = savedInstanceState.getInt("mapType");

			mapInBackground = savedInstanceState.getBoolean("mapInBackground");
			
			hasLocationPermissions = savedInstanceState.getBoolean("hasLocationPermissions");
			// setSwappedOut pads the banner layouts, so it has to run after they are looked up
			// above.
			setSwappedOut(savedInstanceState.getBoolean("swappedOut"));

		} else {
			setSwappedOut(true);
			Bundle extras = getArguments();
			if (extras != null) {
				savedItinerary = extras.getParcelable("itinerary");

				mapCenterLat = extras.getDouble("mapCenterLat");
				mapCenterLon = extras.getDouble("mapCenterLon");
				mapZoom = extras.getFloat("mapZoom");
				mapTilt = extras.getFloat("mapTilt");
				mapType = extras.getInt("mapType");

				// Only this boolean reads from the arguments with an explicit default; absent
				// numeric keys read as 0, which later means "no camera state".
				hasLocationPermissions = extras.getBoolean("hasLocationPermissions", false);
			}
		}
		map = mapView.getMap();
		if(hasLocationPermissions) {
			map.getUiSettings().setMyLocationButtonEnabled(true);
			map.setMyLocationEnabled(true);
		}
		else {
			map.getUiSettings().setMyLocationButtonEnabled(false);
			map.setMyLocationEnabled(false);
		}
		// A map type of 0 means none was stored, so the map keeps its default type.
		if (mapType != 0) {
			map.setMapType(mapType);
		}

		MapsInitializer.initialize(getActivity());

		if (savedItinerary != null) {
			// Draws the restored itinerary and moves the camera; see setItinerary for how
			// mapCenterLat picks the camera move.
			setItinerary(savedItinerary);
		}

		map.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
			@Override
			public View getInfoContents(Marker marker) {
				return getViewForMarker(marker);
			}

			@Override
			public View getInfoWindow(Marker marker) {
				return null;
			}

		});

		setHasOptionsMenu(true);

		return view;
	}

	@SuppressLint("NewApi")
	public void setItinerary(Itinerary newItinerary) {
		itinerary = newItinerary;
		int numberLegs = 0;
		MapBounder mapBounder = null;

		if (itinerary != null) {
			for (int counter = 0; counter < itinerary.getLegs().size(); counter++) {
				// The bounder is created lazily, so it stays null when there is no itinerary or it
				// has no legs; the camera code below uses that to choose a fallback.
				if (mapBounder == null) {
					mapBounder = new MapBounder();
				}
				Leg leg = itinerary.getLegs().get(counter);
				Polyline polyLine = makeRoutePathOnMap(leg, mapBounder);
				if (polyLine != null) {
					// If leg counter has no polyline yet, one is appended; otherwise the old one
					// is removed from the map and the new one takes its index.
					if ((counter + 1) > currentPath.size()) {
						currentPath.add(polyLine);
					} else {
						Polyline thisGuy = currentPath.get(counter);
						thisGuy.remove();
						currentPath.remove(thisGuy);
						currentPath.add(counter, polyLine);
					}
				}

				// A zero latitude or longitude is taken to mean the stop has no coordinates, and
				// no marker is placed or moved.
				if (leg.getDepartureLatitude() != 0 && leg.getDepartureLongitude() != 0) {
					LatLng stopCoords = new LatLng(leg.getDepartureLatitude(), leg.getDepartureLongitude());
					if ((counter + 1) > departureStopMarker.size()) {
						departureStopMarker.add(createStop(leg.getDepartureStopName(), stopCoords, mapBounder));
					} else {
						Marker myMarker = departureStopMarker.get(counter);
						myMarker.setPosition(stopCoords);
						myMarker.setTitle(leg.getDepartureStopName());
					}
				}

				if (leg.getDestinationLatitude() != 0 && leg.getDestinationLongitude() != 0) {
					LatLng stopCoords = new LatLng(leg.getDestinationLatitude(), leg.getDestinationLongitude());
					if ((counter + 1) > destinationStopMarker.size()) {
						destinationStopMarker.add(createStop(leg.getDestinationStopName(), stopCoords, mapBounder));
					} else {
						Marker myMarker = destinationStopMarker.get(counter);
						myMarker.setPosition(stopCoords);
						myMarker.setTitle(leg.getDestinationStopName());
					}
				}

				if (leg.getConfiguredTripStatus() != null) {
					ConfiguredTripStatus configuredTripStatus = leg.getConfiguredTripStatus();

					// Each leg that has a status rewrites the shared banner, so the last such leg
					// decides what is shown.
					setServiceAlertAndStatusText(tripStatusLinearLayoutTop, tripStatusTextViewTop,
							configuredTripStatus.getGlobalStatusText(),
							configuredTripStatus.getGlobalStatusTextColor(), serviceAlertLinearLayoutTop,
							serviceAlertTextViewTop, configuredTripStatus.getGlobalServiceAlertText(),
							configuredTripStatus.getGlobalServiceAlertTextColor());

					if (configuredTripStatus.getCoachPosition() != null) {
						CoachPosition coachPosition = configuredTripStatus.getCoachPosition();

						Polyline coachPositionLine = makeVehicleHistoryLineOnMap(coachPosition.getVehiclePath(),
								mapBounder);
						if (coachPositionLine != null) {
							if ((counter + 1) > currentLine.size()) {
								currentLine.add(coachPositionLine);
							} else {
								Polyline thisGuy = currentLine.get(counter);
								thisGuy.remove();
								currentLine.remove(thisGuy);
								currentLine.add(counter, coachPositionLine);
							}
						}

						// The vehicle gets two markers at the same spot, and at most one of them
						// is visible. For a course of 270 the down marker shows, rotated 90; for
						// 90 the up marker shows, rotated 90. At exactly 180 neither is visible.
						if (coachPosition.getLatitude() != null && coachPosition.getLatitude() != 0) {
							LatLng stopCoords = new LatLng(coachPosition.getLatitude(), coachPosition.getLongitude());

							// The down icon is shown for courses above 180 degrees, the up icon below
							if ((counter + 1) > busDownMarker.size()) {
								busDownMarker.add(createBusMarker(DIRECTION_DOWN, stopCoords,
										coachPosition.getCourse(), coachPosition.getName(),
										coachPosition.getCourse() > 180, coachPosition.getCourse() - 180));
							} else {
								Marker myMarker = busDownMarker.get(counter);
								myMarker.setPosition(stopCoords);
								myMarker.setVisible(coachPosition.getCourse() > 180);
								myMarker.setRotation(coachPosition.getCourse() - 180);
								myMarker.setTitle(coachPosition.getName());

							}

							if ((counter + 1) > busUpMarker.size()) {
								busUpMarker.add(createBusMarker(DIRECTION_UP, stopCoords, coachPosition.getCourse(),
										coachPosition.getName(), coachPosition.getCourse() < 180,
										coachPosition.getCourse()));
							} else {
								Marker myMarker = busUpMarker.get(counter);
								myMarker.setPosition(stopCoords);
								myMarker.setVisible(coachPosition.getCourse() < 180);
								myMarker.setRotation(coachPosition.getCourse());
								myMarker.setTitle(coachPosition.getName());
							}
						}
					}
				}
				numberLegs = (counter + 1);
			}
		} else {
			serviceAlertTextViewTop.setText("");
			serviceAlertLinearLayoutTop.setVisibility(View.GONE);
			tripStatusTextViewTop.setText("");
			tripStatusLinearLayoutTop.setVisibility(View.GONE);
		}
		// numberLegs is passed, but both cleanup methods work out the count again from the
		// itinerary when there is one.
		cleanUpExtraMarkers(numberLegs, destinationStopMarker);
		cleanUpExtraMarkers(numberLegs, departureStopMarker);
		cleanUpExtraMarkers(numberLegs, busUpMarker);
		cleanUpExtraMarkers(numberLegs, busDownMarker);
		cleanUpLines(numberLegs, currentLine);
		cleanUpLines(numberLegs, currentPath);

		// A zero center latitude means no camera state was stored. In that case, and also when a
		// stored state exists, a non-null bounder makes the camera fit the itinerary. Without a
		// bounder the camera goes to the default point at zoom 7, or back to the stored center,
		// zoom and tilt.
		if (mapCenterLat == 0) {
			if (mapBounder != null) {
				int width;
				int height;
				// Before API 13 the display size comes from the deprecated getters; later versions
				// fill a Point. The size is used as the bounds viewport, with 100 px of padding.
				if (Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB_MR2) {
					Display display = getActivity().getWindowManager().getDefaultDisplay();
					width = display.getWidth(); // deprecated
					height = display.getHeight(); // deprecated
				} else {
					Display display = getActivity().getWindowManager().getDefaultDisplay();
					Point size = new Point();
					display.getSize(size);
					width = size.x;
					height = size.y;
				}
				CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(mapBounder.getBounds(), width, height, 100);
				map.animateCamera(cu);
			} else {
				CameraUpdate cu = CameraUpdateFactory.newLatLngZoom(new LatLng(defaultLat, defaultLon), 7.0f);
				map.animateCamera(cu);
			}
		} else {
			if (mapBounder != null) {
				int width;
				int height;
				if (Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB_MR2) {
					Display display = getActivity().getWindowManager().getDefaultDisplay();
					width = display.getWidth(); // deprecated
					height = display.getHeight(); // deprecated
				} else {
					Display display = getActivity().getWindowManager().getDefaultDisplay();
					Point size = new Point();
					display.getSize(size);
					width = size.x;
					height = size.y;
				}
				CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(mapBounder.getBounds(), width, height, 100);
				map.animateCamera(cu);

			} else {
				CameraPosition position = new CameraPosition.Builder()
						.target(new LatLng(mapCenterLat, mapCenterLon)).tilt(mapTilt).zoom(mapZoom).build();
				map.animateCamera(CameraUpdateFactory.newCameraPosition(position));

			}

		}

	}

	/**
	 * Removes and forgets polylines past the current leg count, which is 0 when there is no
	 * itinerary. Work starts at the end of the list so earlier indices keep matching their legs.
	 */
	private void cleanUpLines(int numberLegs, List<Polyline> list) {
		if (itinerary != null) {
			numberLegs = itinerary.getLegs().size();
		} else {
			numberLegs = 0;
		}
		if (list.size() > numberLegs) {

			// Example: with 3 stored lines and 2 legs, only index 2 is removed from the map and
			// from the list.
			for (int counter = list.size(); counter > numberLegs; counter--) {
				Polyline thisGuy = list.get(counter - 1);
				thisGuy.remove();
				list.remove(counter - 1);
			}
		}

	}

	/**
	 * Same trimming as cleanUpLines, but with no itinerary the passed count is used; setItinerary
	 * passes 0 in that case.
	 */
	private void cleanUpExtraMarkers(int numberLegs, List<Marker> list) {
		if (itinerary != null) {
			numberLegs = itinerary.getLegs().size();
		}
		if (list.size() > numberLegs) {

			for (int counter = list.size(); counter > numberLegs; counter--) {
				Marker thisGuy = list.get(counter - 1);
				thisGuy.remove();
				list.remove(counter - 1);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.busMapMenuRefresh) {
			// The camera is stored before the listener runs, so a reload triggered by the refresh
			// keeps the current view.
			updateLocalsFromMap();
			mListener.busMapRefreshClicked();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// The refresh action is offered only while the map is in the foreground.
		if(!mapInBackground) {
			inflater.inflate(R.menu.bus_map_menu, menu);
		}
	}

	/**
	 * Builds the info window contents for a stop marker by trying the departure list first, then
	 * the destination list.
	 */
	protected View getViewForMarker(Marker marker) {
		View thisView = createViewListMatcher(departureStopMarker, marker, DEPARTURE_STOP);
		if (thisView == null) {
			thisView = createViewListMatcher(destinationStopMarker, marker, DESTINATION_STOP);
		}
		return thisView;
	}

	/**
	 * Finds the marker's index in the list and treats that index as the leg index, then inflates a
	 * view with the stop name, formatted time and status. Once a view is built, later entries are
	 * skipped. Returns null when the marker is not in the list.
	 */
	private View createViewListMatcher(List<Marker> list, Marker marker, int type) {
		View v = null;
		for (int counter = 0; counter < list.size(); counter++) {
			if (v == null) {
				if (marker.equals(list.get(counter))) {
					Leg leg = itinerary.getLegs().get(counter);
					v = View.inflate(getActivity().getApplicationContext(), R.layout.stop_marker_info_layout, null);

					TextView titleTextView = (TextView) v.findViewById(R.id.stopMarkerStopNameTv);
					TextView timeTextView = (TextView) v.findViewById(R.id.stopMarkerStopTimeTv);
					if (type == DEPARTURE_STOP) {
						titleTextView.setText(leg.getDepartureStopName());
						timeTextView
								.setText(itinerary.formatSecondsAsTimeString(leg.getDepartureStopTimezone(),
										leg.getDepartureStopDepartureSeconds(), true));

					} else {
						titleTextView.setText(leg.getDestinationStopName());
						timeTextView.setText(
								itinerary.formatSecondsAsTimeString(leg.getDestinationStopTimezone(),
										leg.getDestinationStopArrivalSeconds(), true));
					}
					TextView statusTextView = (TextView) v.findViewById(R.id.stopMarkerStopStatusTv);
					// A stop-specific status comes first, in its own color or the default text
					// color. When it is empty, the trip-wide status is shown instead; when both
					// are empty, the status view keeps its layout text.
					if (leg.getConfiguredTripStatus() != null) {
						String displayStatusText = getStopDisplayStatusText(leg.getConfiguredTripStatus(), type);
						if (displayStatusText != null && !displayStatusText.equals("")) {
							statusTextView.setText(displayStatusText);
							String displayStatusColor = getStopDisplayStatusColor(leg.getConfiguredTripStatus(), type);
							if (displayStatusColor != null && !displayStatusColor.equals("")) {
								statusTextView.setTextColor(Color.parseColor(displayStatusColor));
							} else {
								statusTextView.setTextColor(getResources().getColor(R.color.text_color));
							}
						} else if (leg.getConfiguredTripStatus().getGlobalStatusText() != null
								&& !leg.getConfiguredTripStatus().getGlobalStatusText().equals("")) {

							statusTextView.setText(leg.getConfiguredTripStatus().getGlobalStatusText());
							if (leg.getConfiguredTripStatus().getGlobalStatusTextColor() != null
									&& !leg.getConfiguredTripStatus().getGlobalStatusTextColor().equals("")) {
								statusTextView.setTextColor(Color
										.parseColor(leg.getConfiguredTripStatus().getGlobalStatusTextColor()));

							} else {
								statusTextView.setTextColor(getResources().getColor(R.color.text_color));
							}
						}
					}
				}
			}
		}
		return v;
	}

	/**
	 * Selects the departure or destination status text by type; every type other than
	 * DEPARTURE_STOP counts as destination.
	 */
	private String getStopDisplayStatusText(ConfiguredTripStatus configuredTripStatus, int type) {
		if (type == DEPARTURE_STOP) {
			return configuredTripStatus.getDepartureDisplayStatus();
		} else {
			return configuredTripStatus.getDestinationDisplayStatus();
		}
	}

	private String getStopDisplayStatusColor(ConfiguredTripStatus configuredTripStatus, int type) {
		if (type == DEPARTURE_STOP) {
			return configuredTripStatus.getDepartureDisplayStatusColor();
		} else {
			return configuredTripStatus.getDestinationDisplayStatusColor();
		}
	}

	/**
	 * Adds a flat marker anchored at its center, so the rotation turns the icon on the map surface
	 * about the vehicle position. The course parameter is not read; rotation and visibility come
	 * from the caller.
	 */
	private Marker createBusMarker(Bitmap busIcon, LatLng coords, float course, String viewTitle, boolean visible,
			float rotation) {
		MarkerOptions marker = new MarkerOptions();
		marker.icon(BitmapDescriptorFactory.fromBitmap(busIcon));
		marker.rotation(rotation);
		marker.anchor(.5f, .5f);
		marker.position(coords);
		marker.visible(visible);
		marker.flat(true);
		if (viewTitle != null) {
			marker.title(viewTitle);
		}
		return map.addMarker(marker);

	}

	/**
	 * Also widens the bounder to take in the stop, so the camera fit in setItinerary covers every
	 * stop placed.
	 */
	private Marker createStop(String viewTitle, LatLng coords, MapBounder mapBounder) {
		if (mapBounder != null) {
			mapBounder.expandToInclude(coords);
		}

		MarkerOptions marker = new MarkerOptions();
		if (viewTitle != null) {
			marker.title(viewTitle);
		}
		marker.icon(BitmapDescriptorFactory.fromBitmap(STOP_BITMAP));

		marker.position(coords);
		marker.visible(true);
		marker.flat(false);

		return map.addMarker(marker);
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {

		// The MapView writes into a copy of the incoming bundle, and that copy is stored under
		// mapViewSaveState, where onCreateView reads it back.
		Bundle savedBundle = new Bundle(savedInstanceState);
		mapView.onSaveInstanceState(savedBundle);
		savedInstanceState.putBundle("mapViewSaveState", savedBundle);
		savedInstanceState.putParcelable("itinerary", itinerary);
		// Camera values are the ones last read by updateLocalsFromMap, not read from the map here.
		savedInstanceState.putFloat("mapZoom", mapZoom);
		savedInstanceState.putFloat("mapTilt", mapTilt);
		savedInstanceState.putDouble("mapCenterLat", mapCenterLat);
		savedInstanceState.putDouble("mapCenterLon", mapCenterLon);
		savedInstanceState.putInt("mapType", mapType);
		
		savedInstanceState.putBoolean("mapInBackground",mapInBackground);
		
		savedInstanceState.putBoolean("hasLocationPermissions", hasLocationPermissions);
		savedInstanceState.putBoolean("swappedOut", swappedOut);
		super.onSaveInstanceState(savedInstanceState);

	}

	@Override
	public void onPause() {
		// The camera is captured and reported only once a map exists; the MapView is paused in
		// every case.
		if (map != null) {
			updateLocalsFromMap();

			mListener.busMapPaused(mapType, mapCenterLat, mapCenterLon, mapZoom, mapTilt);
		}
		mapView.onPause();
		super.onPause();

	}

	/**
	 * Copies the live camera target, zoom, tilt and map type into the fields used for saving and
	 * for the pause callback.
	 */
	private void updateLocalsFromMap() {
		CameraPosition currentCoords = map.getCameraPosition();
		LatLng latLng = currentCoords.target;
		mapCenterLat = latLng.latitude;
		mapCenterLon = latLng.longitude;
		mapZoom = currentCoords.zoom;
		mapTilt = currentCoords.tilt;
		mapType = map.getMapType();
	}

	@Override
	public void onResume() {
		mapView.onResume();
		super.onResume();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mapView.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		mapView.onLowMemory();
	}

	/**
	 * For each consecutive stop pair of the leg, the first path whose start and end stop IDs both
	 * match is decoded, and its points are appended in order. Pairs with no matching path add
	 * nothing. The leg color string is parsed when it is present; otherwise the line is green.
	 * Every point also widens the bounder.
	 */
	private Polyline makeRoutePathOnMap(Leg leg, MapBounder mapBounder) {
		Polyline line = null;
		List<LatLng> coordinateList = new ArrayList<LatLng>();
		for (StartStop startStop : leg.getStartStops()) {
			// Find the path that runs between this pair of stops
			Path thisPath = null;
			boolean found = false;
			// The loop ends on the first match, so thisPath keeps the matched path when found is
			// true.
			for (Iterator<Path> i = leg.getPaths().iterator(); i.hasNext() && !found;) {
				thisPath = i.next();
				if (thisPath.getStartStopId().equals(startStop.getStartStopId())
						&& thisPath.getEndStopId().equals(startStop.getEndStopId())) {
					found = true;
				}
			}
			if (found) {
				coordinateList.addAll(PolyLineEncoder.decode(thisPath.getPath()));
			}
		}
		PolylineOptions polyLineOptions = new PolylineOptions();
		if (leg.getColor() != null && !leg.getColor().equals("")) {
			polyLineOptions.color(Color.parseColor(leg.getColor()));
		} else {
			polyLineOptions.color(Color.GREEN);
		}
		polyLineOptions.width(15);
		for (LatLng coords : coordinateList) {
			if (mapBounder != null) {
				mapBounder.expandToInclude(coords);

			}
			polyLineOptions.add(coords);
		}
		// A polyline is always added, even when no path matched and the point list is empty.
		line = map.addPolyline(polyLineOptions);

		return line;
	}

	/**
	 * Draws the vehicle's recorded positions as a blue line and widens the bounder with each one.
	 * A null path draws nothing and returns null, and the caller then keeps its previous line.
	 */
	private Polyline makeVehicleHistoryLineOnMap(List<LatLng2> vehiclePath, MapBounder mapBounder) {
		Polyline line = null;
		if (vehiclePath != null) {
			PolylineOptions polyLineOptions = new PolylineOptions();
			polyLineOptions.color(Color.BLUE);
			polyLineOptions.width(15);
			for (LatLng2 coords : vehiclePath) {
				LatLng latLng2 = new LatLng(coords.getLat(), coords.getLng());
				if (mapBounder != null) {
					mapBounder.expandToInclude(latLng2);

				}
				polyLineOptions.add(latLng2);
			}
			line = map.addPolyline(polyLineOptions);

		}
		return line;
	}

	public void setServiceAlertAndStatusText(LinearLayout tripStatusLinearLayout, TextView tripStatusTextView,
			String statusText, String textColor, LinearLayout serviceAlertLinearLayout, TextView serviceAlertTextView,
			String alertText, String alertTextColor) {
		// A service alert takes priority: when one is present, the status row is hidden and
		// cleared, so at most one banner is visible. Any non-null alert color is passed to
		// Color.parseColor.
		if (alertText != null && !alertText.equals("")) {
			serviceAlertLinearLayout.setVisibility(View.VISIBLE);
			serviceAlertTextView.setText(alertText);
			if (alertTextColor != null) {
				serviceAlertTextView.setTextColor(Color.parseColor(alertTextColor));
			} else {
				serviceAlertTextView.setTextColor(getResources().getColor(R.color.text_color));
			}

			tripStatusLinearLayout.setVisibility(View.GONE);
			tripStatusTextView.setText("");

		} else {
			serviceAlertLinearLayout.setVisibility(View.GONE);
			serviceAlertTextView.setText("");
			if (statusText != null && !statusText.equals("")) {
				tripStatusLinearLayout.setVisibility(View.VISIBLE);
				tripStatusTextView.setText(statusText);
				if (textColor != null && !textColor.equals("")) {
					tripStatusTextView.setTextColor(Color.parseColor(textColor));
				} else {
					tripStatusTextView.setTextColor(getResources().getColor(R.color.text_color));
				}
			} else {
				tripStatusLinearLayout.setVisibility(View.GONE);
				tripStatusTextView.setText("");
			}
		}
	}

	public boolean isMapInBackground() {
		return mapInBackground;
	}

	/**
	 * The background flag also drives the banner padding, so it needs the view from onCreateView
	 * to exist.
	 */
	public void setMapInBackground(boolean mapInBackground) {
		this.mapInBackground = mapInBackground;
		setSwappedOut(mapInBackground);
	}
	
	public void setSwappedOut(boolean swappedOut) {
		this.swappedOut = swappedOut;
		if(swappedOut) {
			// Padding order is left, top, right, bottom; only the top changes, 4 px when swapped
			// out and 100 px otherwise.
			serviceAlertLinearLayoutTop.setPadding(20, 4, 20, 4);
			tripStatusLinearLayoutTop.setPadding(20, 4, 20, 4);
		}
		else{
			serviceAlertLinearLayoutTop.setPadding(20, 100, 20, 4);
			tripStatusLinearLayoutTop.setPadding(20, 100, 20, 4);
		}
	}

	/**
	 * Calls the map directly, so it is only usable after onCreateView has assigned map; the flag
	 * is saved so a recreated fragment applies it again.
	 */
	public void setLocationServices(boolean hasPermissions) {
		hasLocationPermissions = hasPermissions;
		if(hasPermissions) {
			map.getUiSettings().setMyLocationButtonEnabled(true);
			map.setMyLocationEnabled(true);
		}
		else {
			map.getUiSettings().setMyLocationButtonEnabled(false);
			map.setMyLocationEnabled(false);
		}
	}
}
