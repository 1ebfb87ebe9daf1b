/*
 * Builds an in-memory transit network from a PublicSchedule and answers trip-planning questions
 * over it. loadFromPublicSchedule turns every route's trips into chains of ScheduledTripStop
 * objects linked two ways: along each trip (prev/next trip stop) and around each stop in sorted
 * order (prev/next stop stop). Pickup and drop-off weekdays are recorded as bitmasks. The
 * selection fields drive the load methods, which rebuild the lists of reachable stops, route names
 * and itineraries by walking trips forward or backward with at most one transfer; those fields are
 * the departure date, the departure and destination stop offsets, the schedule offset and the
 * departure time offset, each offset paired with a remembered name. refreshScheduledService reruns
 * these loads in a fixed order, and after each rebuild the remembered names are used to find the
 * offsets again.
 */
package dorlaren.android.publicschedule.domain;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import dorlaren.android.publicschedule.domain.gtfs.PublicSchedule;
import dorlaren.android.publicschedule.domain.gtfs.Route;
import dorlaren.android.publicschedule.domain.gtfs.Schedule;
import dorlaren.android.publicschedule.domain.gtfs.Stop;
import dorlaren.android.publicschedule.domain.gtfs.StopTime;
import dorlaren.android.publicschedule.domain.gtfs.Trip;

/**
 * Holds both the loaded network and the current selections, and the load methods read and write
 * the same offset and array fields. So loadFromPublicSchedule must run first. An offset-based
 * branch needs the list it indexes, such as destinationStops for loadDepartureStops(n), to have
 * been loaded already.
 */
public class ScheduledService {

	/**
	 * All distinct stops reached by any trip, sorted by ScheduledStop's natural order at the end
	 * of loadFromPublicSchedule.
	 */
	private List<ScheduledStop> scheduledStops;
	/**
	 * Filled by loadAvailableTrips; set to null there whenever either stop offset is -1.
	 */
	private Itinerary [] itineraries;
	
	/**
	 * Parsed by getDayOfWeek; when null, the -1 branches of the stop loaders skip day filtering
	 * and tag each stop with day -1.
	 */
	private String departureDate; // MM/dd/yyyy
	
	/**
	 * Display names for the departure choices, rebuilt together with departureStops by
	 * loadDepartureStops.
	 */
	private String [] departureStopNames;
	private ScheduledStopOnDay [] departureStops;
	/**
	 * Index into departureStops and departureStopNames, with -1 meaning no selection; after a
	 * rebuild it is looked up again by departureStopName.
	 */
	private int departureStopOffset = -1;
	private String departureStopName = "";
	
	/**
	 * Destination counterpart of the departure arrays, rebuilt by loadDestinationStops.
	 */
	private String [] destinationStopNames;
	private ScheduledStopOnDay [] destinationStops;
	private int destinationStopOffset = -1;
	private String destinationStopName = "";
	
	/**
	 * One formatted first-leg departure time per entry of itineraries, in the same order.
	 */
	private String [] departureTimes;
	private int departureTimeOffset = -1;
	private String departureTimeName = "";
	
	/**
	 * Route names offered as schedule filters; when scheduleOffset is not -1, the stop lists and
	 * walkers keep only trips whose route name equals scheduleNames[scheduleOffset].
	 */
	private String [] scheduleNames;
	private String scheduleName = "";
	private int scheduleOffset = -1;
	
	private String timezone;

	/**
	 * Inclusive bounds for a transfer's wait, checked in minutes: a wait of 5 to 420 minutes is
	 * accepted.
	 */
	private static int MAXIMUM_LAYOVER_MINUTES = 60 * 7; // 7 hours
	private static int MINIMUM_LAYOVER_MINUTES = 5;  // 5 minutes
	
	/**
	 * Recursion into a transfer happens only while transfers < 1, so every path has at most one
	 * transfer and the recursive call never branches again.
	 */
	private static int NUMBER_OF_TRANSFERS = 1;
	private static int SECONDS_IN_A_DAY = 86400;
	
	public List<ScheduledStop> getScheduledStops() {
		return scheduledStops;
	}

	public void setScheduledStops(List<ScheduledStop> scheduledStops) {
		this.scheduledStops = scheduledStops;
	}

	public String getTimezone() {
		return timezone;
	}

	public void setTimezone(String timezone) {
		this.timezone = timezone;
	}
	
	/**
	 * Stops are shared across all trips through the id-keyed map, so each physical stop becomes
	 * exactly one ScheduledStop. Every stop time's stop id must appear in pubSched.getStops(),
	 * because the looked-up Stop is dereferenced directly.
	 */
	public void loadFromPublicSchedule(PublicSchedule pubSched) {

		// Start by setting the time zone.
		this.setTimezone(pubSched.getTimezone());
		
		
		// Keyed by stop object id; one entry is created the first time any trip visits that stop.
		Map<String,ScheduledStop> stops = new HashMap<String,ScheduledStop>();
		Map<String,Stop> gtfsStops = new HashMap<String,Stop>();
		
		for (Stop s : pubSched.getStops()) {
			gtfsStops.put(s.getObjectid(),s);
		}

		for (Route r : pubSched.getRoutes()) {
			// And now again for the trips...
			for (Trip t : r.getTrips()) {
				
				ScheduledTrip scheduledTrip = new ScheduledTrip();
				
				scheduledTrip.setRouteName(r.getName());
				scheduledTrip.setColor(r.getColor());
				scheduledTrip.setName(t.getName());
				scheduledTrip.setPaths(r.getPaths());
				
				for (Schedule s : t.getSchedules()) {
					// The schedule's day number is used directly as an index into the trip's
					// boolean day array.
					scheduledTrip.getDayOfWeekSchedule()[(s.getDayOfWeek())] =  true;
				}
				
				// Go through each week day that a trip is
				// scheduled and set the corresponding bit in
				// this integer. This will be used to keep
				// track of the days of the week that a stop
				// on the trip makes arrivals.
				// It looks slightly backwards because sunday
				// is 1 and monday is 2, etc.
				int arrivalsDOWSchedule = 0;
				// Sets bit j for each scheduled day j; a trip running on days 1 and 2 gives 2 + 4
				// = 6.
				for (int j=0; j<scheduledTrip.getDayOfWeekSchedule().length; j++) {
					if (scheduledTrip.getDayOfWeekSchedule()[j])
						arrivalsDOWSchedule += (int)Math.pow(2, j);
				}
				
				// Trip stops are chained in the order getStopTimes returns them.
				ScheduledTripStop prev = null;
				for (StopTime stopTime : t.getStopTimes()) {
					
					// Reuse the ScheduledStop if an earlier trip already created it, so its
					// bitmasks and trip-stop list accumulate across routes.
					ScheduledStop s = stops.get(stopTime.getStopId());
					if (s == null) {
						s = new ScheduledStop();
						Stop gtfsStop = gtfsStops.get(stopTime.getStopId());
						
						s.setObjectid(gtfsStop.getObjectid());
						s.setName(gtfsStop.getName());
						s.setTimezone(gtfsStop.getTimezone());
						s.setLat(gtfsStop.getLat());
						s.setLon(gtfsStop.getLon());
						s.setAddress(gtfsStop.getAddress());
						s.setCity(gtfsStop.getCity());
						s.setDirections(gtfsStop.getDirections());
						s.setShortName(gtfsStop.getShortName());
						s.setZipcode(gtfsStop.getZipcode());
						
						stops.put(s.getObjectid(),s);
					}
					
					
					ScheduledTripStop tripStop = new ScheduledTripStop();
					
					tripStop.setScheduledTrip(scheduledTrip);
					tripStop.setScheduledService(this);
					tripStop.setScheduledStop(s);
					tripStop.setObjectid(stopTime.getObjectid());
					tripStop.setStopSequence(stopTime.getSequence());
					
					
					// Stays 0 when the stop time allows no pickup.
					Integer eseconds = 0;
					int pickup_increment = 0;
					if (stopTime.getPickupType() != ScheduledTripStop.NO_PICKUP_AVAILABLE) {
						// Figure out the effective departure time for the depart_seconds.
						

						eseconds = stopTime.getDepartureSeconds();
						// A missing or zero departure falls back to the arrival time.
						if ((eseconds == null) || (eseconds == 0)) {
							eseconds = stopTime.getArrivalSeconds();
						}
						
						// Normalize.
						pickup_increment = (int) Math.floor(eseconds / SECONDS_IN_A_DAY);
						// The division is integer division, so a departure at 90000 seconds gives
						// increment 1 and leaves eseconds at 3600, that is 01:00 on the next
						// service day.
						eseconds = eseconds - (pickup_increment * SECONDS_IN_A_DAY);
						
						
						// loop through each of the departure dow schedule threads
						// that should be picking people up at this stop
						for (int j = 0; j < scheduledTrip.getDayOfWeekSchedule().length; j++) {
							
							// Shifts the service day forward by the day increment;
							// dayOfWeekIncrement wraps 7 + 1 to 1.
							int adjusted_dow = dayOfWeekIncrement(j,pickup_increment);
							
							if (scheduledTrip.getDayOfWeekSchedule()[j])
							{
								// Marks the shifted day on both the stop and this trip stop; the
								// walkers test these bits with departsOnWeekday and
								// picksUpOnWeekDay.
								s.setDepartureOnWeekDay(s.getDepartureOnWeekDay() | (int)Math.pow(2, adjusted_dow));
								tripStop.setPickupOnWeekDay(tripStop.getPickupOnWeekDay() | (int)Math.pow(2, adjusted_dow));
							}		
						}
						
					}
					
					// Stays 0 when the stop time allows no drop-off.
					Integer arseconds = 0;
					int dropoff_increment = 0;
					if (stopTime.getDropoffType() != ScheduledTripStop.NO_DROPOFF_AVAILABLE) {
						// Figure out the effective arrival time for the arrival_seconds.

						
						arseconds = stopTime.getArrivalSeconds();
						// A missing or zero arrival falls back to the departure time.
						if ((arseconds == null) || (arseconds == 0)) {
							arseconds = stopTime.getDepartureSeconds();
						}
						
						// Normalize.
						dropoff_increment = (int) Math.floor(arseconds / SECONDS_IN_A_DAY);
						// Same normalization as for pickups: 90000 seconds becomes increment 1 and
						// 3600 seconds.
						arseconds = arseconds - (dropoff_increment * SECONDS_IN_A_DAY);
						
						
						// loop through all the weekdays
						for (int j = 0; j < scheduledTrip.getDayOfWeekSchedule().length; j++) {
							
							int adjusted_dow = dayOfWeekIncrement(j,dropoff_increment);

							
							if (scheduledTrip.getDayOfWeekSchedule()[j])
							{
								// The mask is declared per trip before the stop loop, so it keeps
								// the trip's service-day bits and gains the shifted bits of each
								// drop-off stop walked so far.
								arrivalsDOWSchedule |= (int)Math.pow(2, adjusted_dow);
								tripStop.setDropoffOnWeekDay(tripStop.getDropoffOnWeekDay() | (int)Math.pow(2, adjusted_dow));
							}
						}
						
						// Merges the accumulated mask into the stop; loadDestinationStops reads it
						// through arrivesForDepartureOnWeekDay.
						s.setArrivalForDepartureOnWeekDay(s.getArrivalForDepartureOnWeekDay() | arrivalsDOWSchedule);
					}
					
					// Every route serving the stop is recorded, whether or not this stop time
					// allows pickup or drop-off; the route filter in the stop loaders tests this
					// collection.
					s.getScheduledRouteNames().add(r.getName());
					
					// Times are stored as seconds within a day, with the whole days kept apart in
					// the two day increments.
					tripStop.setArrivalSeconds(arseconds);
					tripStop.setDepartureSeconds(eseconds);
					tripStop.setDropoffType(stopTime.getDropoffType());
					tripStop.setPickupType(stopTime.getPickupType());
					tripStop.setPickupDayIncrement(pickup_increment);
					tripStop.setDropoffDayIncrement(dropoff_increment);
					
					// The first stop time of the trip becomes its entry point; later ones are
					// linked both ways to their predecessor.
					if (prev == null)
						scheduledTrip.setFirstScheduledTripStop(tripStop);
					else {
						prev.setNextScheduledTripStop(tripStop);
						tripStop.setPrevScheduledTripStop(prev);
					}
					
					s.getScheduledTripStops().add(tripStop);
					
					prev = tripStop;
					
				}

				
			}
		}
		
		// Each stop's trip stops are sorted, then linked into a chain at that stop. Walkers step
		// through this chain by prev/next stop stop, and at either end they restart from the
		// stop's last or first scheduled trip stop while counting a day.
		this.setScheduledStops(new ArrayList<ScheduledStop>(stops.values()));
		Collections.sort(this.getScheduledStops());

		// once the trip stops are all sorted... sort their related stops
		// and reference in the direction that you want them to flow.
		for (ScheduledStop s : this.getScheduledStops()) {
			
			Collections.sort(s.getScheduledTripStops());

			ScheduledTripStop oldScheduledTripStop = null;
			for (ScheduledTripStop ts : s.getScheduledTripStops()) {
				if (oldScheduledTripStop != null) {
					oldScheduledTripStop.setNextScheduledStopStop(ts);
					ts.setPrevScheduledStopStop(oldScheduledTripStop);
				}

				oldScheduledTripStop = ts;
			}
			
		}
		
		
	}
	
	/**
	 * Returns the Calendar day of week for departureDate, 1 for Sunday through 7 for Saturday, in
	 * the default time zone. departureDate must be non-null and match MM/dd/yyyy.
	 */
	protected int getDayOfWeek() {
		
		SimpleDateFormat dmy = new SimpleDateFormat("MM/dd/yyyy");
		Date d = null;
		try {
			d = dmy.parse(departureDate);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		Calendar cal = Calendar.getInstance();
		cal.setTime(d);
		return cal.get(Calendar.DAY_OF_WEEK);
		
	}
	
	/**
	 * With -1, lists every stop that has departures, filtered by route and, if a date is set, by
	 * that day. Otherwise it lists only stops that can reach the destination at destinationOffset,
	 * found by walking backwards. Both branches finish by finding departureStopOffset again by
	 * name.
	 */
	public void loadDepartureStops(int destinationOffset) {
		
		if (destinationOffset == -1) {
			
			List<String> sNames = new ArrayList<String>();
			List<ScheduledStopOnDay> sOnDays = new ArrayList<ScheduledStopOnDay>();
			
			// filter by the route names of the selected schedule
			
			if (departureDate == null) {
				
				for (ScheduledStop s : this.getScheduledStops()) {
					
					if (
							((scheduleOffset == -1) || (s.getScheduledRouteNames().contains(this.scheduleNames[scheduleOffset])))
							&&
							(s.hasAnyDepartures())
					) {
						sNames.add(s.getName());
						// Day -1 marks a stop listed without a specific day.
						sOnDays.add(new ScheduledStopOnDay(s,-1));
					}
					
				}
				
			} else {
				
				int depart_day = this.getDayOfWeek();
				
				for (ScheduledStop s : this.getScheduledStops()) {
					
					if (
							((scheduleOffset == -1) || (s.getScheduledRouteNames().contains(this.scheduleNames[scheduleOffset])))
							&&
							(s.departsOnWeekday(depart_day))
					) {
						sNames.add(s.getName());
						sOnDays.add(new ScheduledStopOnDay(s,depart_day));
					}
				}
			}

			this.departureStopNames = sNames.toArray(new String [sNames.size()]);
			this.departureStops = sOnDays.toArray(new ScheduledStopOnDay [sOnDays.size()]);

		}
		else
		{
			
			Set<String> sNames = new HashSet<String>();
			List<ScheduledStopOnDay> sOnDays = new ArrayList<ScheduledStopOnDay>();
			
			
			// destinationOffset indexes destinationStops, so the destination list must already be
			// loaded.
			ScheduledStop dstop = destinationStops[destinationOffset].getScheduledStop();
			int depart_day = destinationStops[destinationOffset].getDayOfWeek();
			
			for(ScheduledTripStop ts : dstop.getScheduledTripStops()) {
				// Each visit of the destination stop starts a backward walk with no transfers
				// used. The walk runs on the destination entry's day and requires pickups on the
				// departure date's weekday, so departureDate must be set here.
				walkTripStopsBackwards(sNames,sOnDays,ts,dstop,0,depart_day,0,this.getDayOfWeek());
			}
			
			// The name set removes duplicates and is sorted alphabetically, while sOnDays is
			// sorted by its own natural order.
			List<String> sNamesList = new ArrayList<String>(sNames);

			Collections.sort(sNamesList);
			
			this.departureStopNames = sNamesList.toArray(new String [sNames.size()]);
			
			Collections.sort(sOnDays);
			this.departureStops = sOnDays.toArray(new ScheduledStopOnDay [sOnDays.size()]);

		}
		
		
		// If the old offset is out of range or now names a different stop, search the new names
		// for departureStopName; the offset becomes -1 when the name is gone.
		if (departureStopOffset != -1) {
			if (!((departureStopOffset < departureStopNames.length) && departureStopName.equals(departureStopNames[departureStopOffset]))) {
				int off = -1;
				for (int y=0; ((y<departureStopNames.length) && (off == -1)); y++) {
					
					if (departureStopNames[y].equals(departureStopName)) {
						off = y;
					}
				}
				departureStopOffset = off;
			}
		}
		
	}
	

	/**
	 * Wraps only when the result is exactly 0, so (1, 1) gives 7, Saturday.
	 */
	private int dayOfWeekDecrement(int day, int quantity) {
		day = day - quantity;
		if (day == 0) day = 7;
		
		return day;
	}
	/**
	 * Wraps only when the result passes 7, so (7, 1) gives 1, Sunday.
	 */
	private int dayOfWeekIncrement(int day, int quantity) {
		day = day + quantity;
		if (day > 7) day = 1;
		
		return day;
	}
	
	/**
	 * From a trip stop at dstop whose trip drops off on transferdow, walks back along the same
	 * trip. Each earlier pickup stop that picks up on both transferdow and destDOW is recorded
	 * once by name. While a transfer is still allowed, each pickup stop is also scanned for other
	 * routes' trips that drop off there within the layover bounds, and the walk recurses backward
	 * along those trips toward that stop.
	 */
	private void walkTripStopsBackwards(Set<String> stops, List<ScheduledStopOnDay> stopsWithDays, ScheduledTripStop st, ScheduledStop dstop, int transfers, int transferdow, int transferMS, int destDOW) {
		
		if (((scheduleOffset != -1) && (!st.getScheduledTrip().getRouteName().equals(scheduleNames[scheduleOffset])))) return;
		
		if (st.dropsOffOnWeekDay(transferdow)) {

			// The pickup day increment of the previously visited stop; when it changes while
			// walking back, the trip crossed midnight and the day must step back.
			Integer lastprevdirection = st.getPickupDayIncrement();
			
			ScheduledTripStop prev = st.getPrevScheduledTripStop();
			// Stops at the start of the trip, at another visit of dstop, or at a trip stop with
			// the same sequence number.
			while ((prev != null) && (prev.getScheduledStop() != dstop) && (!prev.getStopSequence().equals(st.getStopSequence())))
			{
				
				if (prev.getPickupType() != ScheduledTripStop.NO_PICKUP_AVAILABLE) {
					
					// account for going from monday to sunday
					if (!prev.getPickupDayIncrement().equals(lastprevdirection)) {
						// For example, moving from a stop with increment 1 back to one with
						// increment 0 turns Monday (2) back into Sunday (1) and subtracts a day of
						// seconds.
						transferMS = transferMS - SECONDS_IN_A_DAY;
						transferdow = dayOfWeekDecrement(transferdow,1);
					}
								
					if (prev.picksUpOnWeekDay(transferdow) && prev.picksUpOnWeekDay(destDOW)) {
						// Set.add returns false for a name already seen, so only the first day
						// found for each stop is kept.
						if (stops.add(prev.getScheduledStop().getName())) {
							stopsWithDays.add(new ScheduledStopOnDay(prev.getScheduledStop(),transferdow));
						}
					}

					if (transfers < NUMBER_OF_TRANSFERS) {

						transfers++;

						// Set a position to start considering a transfer.
						// dayOffsetMS counts the days wrapped back while walking the stop's trip stops.
						int dayOffsetMS = 0;
						// Starts with the trip stop just before prev at the same stop; if prev is
						// first there, it wraps to the stop's last trip stop and counts that as
						// the previous day.
						ScheduledTripStop transstop = prev.getPrevScheduledStopStop();
						if (transstop == null) {
							dayOffsetMS = -SECONDS_IN_A_DAY;
							transferdow = dayOfWeekDecrement(transferdow,1);
							transstop = prev.getScheduledStop().getLastScheduledTripStop();
						}
						
						// Walk the related stops between the current trip and the one before it.
						while (transstop != prev) {
							
							// check for allowed transfers
							// is this stop trip the same as the last trip
							// does it pick up only? then it doesn't count
							if (
									(transstop.getDropoffType() != ScheduledTripStop.NO_DROPOFF_AVAILABLE)
									&&
									(!transstop.getScheduledTrip().getRouteName().equals(prev.getScheduledTrip().getRouteName()))
							) {
								
								// has minimum layover time
								int grace = (prev.getDepartureSeconds() - dayOffsetMS - transstop.getArrivalSeconds())/60;
								// Wait in minutes between transstop's arrival and prev's
								// departure, with dayOffsetMS negative after a wrap. Arriving
								// 07:50 (28200) for an 08:00 (28800) departure gives 10 minutes,
								// which is accepted. After one wrap, arriving 23:50 (85800) gives
								// (28800 + 86400 - 85800) / 60 = 490, which is rejected.
								if ((grace >= MINIMUM_LAYOVER_MINUTES) && (grace <= MAXIMUM_LAYOVER_MINUTES)) {
									
									// Passes the time shift down by value, so assigning transferMS
									// afterwards yields the value it had before the call.
									int mbreak = transferMS - dayOffsetMS;

									int dow = transferdow;
									
									walkTripStopsBackwards(stops, stopsWithDays, transstop, prev.getScheduledStop(),transfers,dow,mbreak,destDOW);

									transferMS = mbreak + dayOffsetMS;
									
								}

							}
							
							// Continue backwards through the stop's trip stops, wrapping to the
							// last one and one more day back each time the chain ends; the loop
							// ends when it comes round to prev.
							transstop = transstop.getPrevScheduledStopStop();
							
							if (transstop == null) {
								dayOffsetMS = dayOffsetMS - SECONDS_IN_A_DAY;
								transferdow = dayOfWeekDecrement(transferdow,1);
								transstop = prev.getScheduledStop().getLastScheduledTripStop();
							}
						}
						
						// Restored so that later pickup stops on this trip can also branch into a
						// transfer.
						transfers--;
						
						// move the weekday forward a day again
						if (dayOffsetMS != 0) {
							
							// Moves the day forward by one when any wrap happened during the scan.
							transferdow = dayOfWeekIncrement(transferdow,1);
							
						}
						
					}
				}
				
				lastprevdirection = prev.getPickupDayIncrement();
				prev = prev.getPrevScheduledTripStop();
			}
			
			
		}
		
	}

	
	/**
	 * With -1 and no date, lists every stop with any arrivals, without the route filter. With a
	 * date, a stop is listed if it arrives for that departure day, or if a backward walk finds a
	 * departure on that day. With an offset, walks forward from the chosen departure stop. All
	 * branches finish by finding destinationStopOffset again by name.
	 */
	public void loadDestinationStops(int departureOffset) {
		
		if (departureOffset == -1) {


			if (departureDate == null) {
				List<String> sNames = new ArrayList<String>();
				List<ScheduledStopOnDay> sOnDays = new ArrayList<ScheduledStopOnDay>();
				
				for (ScheduledStop s : this.getScheduledStops()) {
					if (s.hasAnyArrivals()) {
						sNames.add(s.getName());
						sOnDays.add(new ScheduledStopOnDay(s,-1));
					}
				}
				
				this.destinationStopNames = sNames.toArray(new String [sNames.size()]);
				this.destinationStops = sOnDays.toArray(new ScheduledStopOnDay [sOnDays.size()]);
			} else {
				
				int depart_dow = this.getDayOfWeek();
				Set<String> sNames = new HashSet<String>();
				List<ScheduledStopOnDay> sOnDays = new ArrayList<ScheduledStopOnDay>();

				for (ScheduledStop s : this.getScheduledStops()) {
					 						
					if (((scheduleOffset == -1) || (s.getScheduledRouteNames().contains(this.scheduleNames[scheduleOffset])))) {
					
						
						if (s.arrivesForDepartureOnWeekDay(depart_dow)) {
							sNames.add(s.getName());
							sOnDays.add(new ScheduledStopOnDay(s,depart_dow));
						} 
						else if (s.hasAnyArrivals()) {
							
							// Tries every trip stop at this stop and every weekday 1 to 7 as its
							// drop-off day, moving on at the first weekday whose backward walk
							// succeeds.
							for (ScheduledTripStop ts : s.getScheduledTripStops()) {
								
								boolean foundTrip = false;
								for (int dow=1; ((dow<8) && (!foundTrip)); dow++) {

									foundTrip = walkTripStopsBackwardsLookingForDepartureOn(ts, s, 0, dow, 0, depart_dow) ; 

									// Added once per stop, as the name set holds it once.
									if (foundTrip && sNames.add(s.getName())) {
										sOnDays.add(new ScheduledStopOnDay(s,depart_dow));
									}
								}
								
							}
							
						}
						
					}
				}
				
				List<String> sNamesList = new ArrayList<String>(sNames);
				
				Collections.sort(sNamesList);
				
				this.destinationStopNames = sNamesList.toArray(new String [sNames.size()]);
				
				Collections.sort(sOnDays);
				this.destinationStops = sOnDays.toArray(new ScheduledStopOnDay [sOnDays.size()]);

			}
			
		}
		else
		{
			int depart_dow = this.getDayOfWeek();
			Set<String> sNames = new HashSet<String>();
			List<ScheduledStopOnDay> sOnDays = new ArrayList<ScheduledStopOnDay>();
			// departureOffset indexes departureStops, so the departure list must already be
			// loaded.
			ScheduledStop sstop = departureStops[departureOffset].getScheduledStop();

			
			for(ScheduledTripStop ts : sstop.getScheduledTripStops()) {
				// Forward walk from each visit of the departure stop, starting on the departure
				// date's weekday with no transfers used.
				walkTripStops(sNames,sOnDays,ts,sstop,0,depart_dow,0);
			}
			
			List<String> sNamesList = new ArrayList<String>(sNames);
			Collections.sort(sNamesList);
			
			this.destinationStopNames = sNamesList.toArray(new String [sNames.size()]);
			
			Collections.sort(sOnDays);
			this.destinationStops = sOnDays.toArray(new ScheduledStopOnDay [sOnDays.size()]);
		}

		
		// Same re-lookup as for departures: out of range or renamed leads to a search by
		// destinationStopName, and -1 if it is absent.
		if (destinationStopOffset != -1) {
			if (!((destinationStopOffset < destinationStopNames.length) && destinationStopName.equals(destinationStopNames[destinationStopOffset]))) {
				int off = -1;
				for (int y=0; ((y<destinationStopNames.length) && (off == -1)); y++) {
					
					if (destinationStopNames[y].equals(destinationStopName)) {
						off = y;
					}
				}
				destinationStopOffset = off;
			}
		}
		
	}

	/**
	 * Boolean form of walkTripStopsBackwards. It returns true as soon as an earlier stop on the
	 * walked trip, or on one transfer trip, picks up on destDow while the walk's current day
	 * equals destDow. Every loop and the recursion stop as soon as foundit is true.
	 */
	private boolean walkTripStopsBackwardsLookingForDepartureOn(ScheduledTripStop ts, ScheduledStop dstop, int transfers, int transferdow, int transferMS, int destDow) {

		
		if (((scheduleOffset != -1) && (!ts.getScheduledTrip().getRouteName().equals(scheduleNames[scheduleOffset])))) {
			return false;
		}
			
		
		// is this trip even running on this particular day of the week
		if (ts.dropsOffOnWeekDay(transferdow)) {
		
			boolean foundit = false;

			
			// keep track of the last thing's pickup day increment so we know when one flips
			Integer lastprevdirection = ts.getPickupDayIncrement();
			
			ScheduledTripStop prev = ts.getPrevScheduledTripStop();
			// foundit in the condition ends the walk at the first matching stop.
			while ((prev != null) && (!foundit) && (prev.getScheduledStop() != dstop) && (!prev.getStopSequence().equals(ts.getStopSequence())))
			{
				
				// Mark the previous stop as a possibly valid departure.
				foundit = prev.picksUpOnWeekDay(destDow) && (destDow == transferdow);
				
				if (!foundit) {


					// account for going from monday to sunday
					if (!prev.getPickupDayIncrement().equals(lastprevdirection)) {
						// Crossing midnight going backwards moves the day and time shift back one
						// day, as in walkTripStopsBackwards.
						transferMS = transferMS - SECONDS_IN_A_DAY;
						transferdow = dayOfWeekDecrement(transferdow,1);
					}
					
					if (transfers < NUMBER_OF_TRANSFERS) {

						transfers++;

						// dayOffsetMS counts the days wrapped back while walking the stop's trip stops.
						int dayOffsetMS = 0;
						// Starts the transfer scan just before prev at its stop, wrapping to the
						// last trip stop and one day earlier if prev is first.
						ScheduledTripStop transstop = prev.getPrevScheduledStopStop() ;
						if (transstop == null) {
							dayOffsetMS = -SECONDS_IN_A_DAY;
							transferdow = dayOfWeekDecrement(transferdow,1);
							transstop =  prev.getScheduledStop().getLastScheduledTripStop();
						}
						
						while ((foundit==false) && (transstop != prev)) {

							
							if (
									(transstop.getDropoffType() != ScheduledTripStop.NO_DROPOFF_AVAILABLE)
									&&
									(!transstop.getScheduledTrip().getRouteName().equals(prev.getScheduledTrip().getRouteName()))
							)
							{
							
								// has minimum layover time
								int grace = (prev.getDepartureSeconds() - dayOffsetMS - transstop.getArrivalSeconds())/60;
								// Same inclusive 5 to 420 minute layover test as the non-boolean
								// walk.
								if ((grace >= MINIMUM_LAYOVER_MINUTES) && (grace <= MAXIMUM_LAYOVER_MINUTES)) {
									
									int mbreak = transferMS - dayOffsetMS;
									// A success in the transfer trip ends both this scan and the
									// outer walk.
									foundit = walkTripStopsBackwardsLookingForDepartureOn(transstop, prev.getScheduledStop(),transfers,transferdow,mbreak, destDow);
									transferMS = mbreak + dayOffsetMS;
									
								}

							}
							
							if (!foundit) {
								transstop = transstop.getPrevScheduledStopStop();
								if (transstop == null) {
									dayOffsetMS = dayOffsetMS - SECONDS_IN_A_DAY;
									transferdow = dayOfWeekDecrement(transferdow,1);
									transstop = prev.getScheduledStop().getLastScheduledTripStop();
								}
							}
						}
						
						// Transfer budget and day are restored before moving to the next earlier
						// stop.
						transfers--;
						
						// move transfer dow forward a day again
						if (dayOffsetMS != 0) {
							
							transferdow = dayOfWeekIncrement(transferdow,1);
							
						}
						
						
					} 
				}
				
				lastprevdirection = prev.getPickupDayIncrement();
				prev = prev.getPrevScheduledTripStop();
			}

			return foundit;
		
		}
		
		
		return false;
	}
	
	
	/**
	 * Forward counterpart of walkTripStopsBackwards. Starting from a trip that picks up on
	 * transferdow, it records each later drop-off stop once by name with its day. While a transfer
	 * is allowed, it recurses from other routes' pickups at that stop that depart within the
	 * layover bounds.
	 */
	private void walkTripStops(Set<String> stops, List<ScheduledStopOnDay> stopsWithDays, ScheduledTripStop st, ScheduledStop sstop, int transfers, int transferdow, int transferMS) {
		
		if (((scheduleOffset != -1) && (!st.getScheduledTrip().getRouteName().equals(scheduleNames[scheduleOffset])))) return;
		
		
		// is this trip even running on this particular day of the week
		if (st.picksUpOnWeekDay(transferdow)) {

			// The drop-off increment of the last stop visited; a change means the trip crossed
			// midnight and the day advances.
			Integer lastnextdirection = st.getDropoffDayIncrement();
			
			ScheduledTripStop next = st.getNextScheduledTripStop();
			// Stops at the end of the trip, at another visit of sstop, or at a stop with the same
			// sequence number.
			while ((next != null) && (next.getScheduledStop() != sstop) && (!next.getStopSequence().equals(st.getStopSequence()))) {

				
				if (next.getDropoffType() != ScheduledTripStop.NO_DROPOFF_AVAILABLE) {

					// going past midnight deal
					if (!next.getDropoffDayIncrement().equals(lastnextdirection)) {
						transferMS = transferMS + SECONDS_IN_A_DAY;
						transferdow = dayOfWeekIncrement(transferdow,1);
					}
					
					// Determine if this trip contains this stop at the appropriate time.
					if (next.dropsOffOnWeekDay(transferdow)) {

						// Only the first day found for each stop name is kept.
						if (stops.add(next.getScheduledStop().getName())) {
							stopsWithDays.add(new ScheduledStopOnDay(next.getScheduledStop(),transferdow));
						}

					}

					if (transfers < NUMBER_OF_TRANSFERS) {
						
						transfers++;
						
						// Set a position to start considering a transfer.
						// dayOffsetMS counts the days wrapped forward while walking the stop's trip stops.
						int dayOffsetMS = 0;
						// Starts the transfer scan with the trip stop just after next at the same
						// stop; at the end of the chain it wraps to the first trip stop and counts
						// the next day.
						ScheduledTripStop transstop = next.getNextScheduledStopStop();
						if (transstop == null) {
							dayOffsetMS = SECONDS_IN_A_DAY;
							transferdow = dayOfWeekIncrement(transferdow,1);
							transstop = next.getScheduledStop().getFirstScheduledTripStop();
						}
						
						// Walk the related stops between the current trip and the one after it.
						while (transstop != next) {
							
							// check for allowed transfers
							// is this stop trip the same as the last trip
							// does it drop off only? then it doesn't count
							if (
									(transstop.getPickupType() != ScheduledTripStop.NO_PICKUP_AVAILABLE)
									&&
									(!transstop.getScheduledTrip().getRouteName().equals(next.getScheduledTrip().getRouteName()))
							) {
								
								// has minimum layover time
								int grace = (transstop.getDepartureSeconds() + dayOffsetMS - next.getArrivalSeconds())/60;
								// Wait in minutes from next's arrival to transstop's departure,
								// with dayOffsetMS added after a wrap. Arriving 08:00 (28800) with
								// a departure at 08:20 (30000) gives 20 minutes, which is
								// accepted.
								if ((grace >= MINIMUM_LAYOVER_MINUTES) && (grace <= MAXIMUM_LAYOVER_MINUTES)) {

									int mbreak = transferMS + dayOffsetMS;
									walkTripStops(stops, stopsWithDays, transstop, next.getScheduledStop(),transfers,transferdow, mbreak);
									transferMS = mbreak - dayOffsetMS;
									
								}
								
							}
							
							transstop = transstop.getNextScheduledStopStop();
							
							if (transstop == null) {
								dayOffsetMS = dayOffsetMS + SECONDS_IN_A_DAY;
								transferdow = dayOfWeekIncrement(transferdow,1);
								transstop = next.getScheduledStop().getFirstScheduledTripStop();
							}
							
						}
						
						transfers--;
						
						// back up the weekdays a day again
						if (dayOffsetMS > 0) {
							
							transferdow = dayOfWeekDecrement(transferdow,1);
						}
						
					} 
				}
				
				lastnextdirection = next.getDropoffDayIncrement();
				
				next = next.getNextScheduledTripStop();
				
			}
			
		}
		
	}

	
	/**
	 * Depth-first search over the same shape of walk as walkTripStops, building legs from sstop to
	 * dstop. The one itinerary object is shared down the recursion: each leg is appended before
	 * exploring further and removed afterwards. Reaching dstop stores a new Itinerary holding a
	 * copy of the current legs.
	 */
	public void buildItineraries(List<Itinerary> itineraries, Itinerary itinerary, ScheduledTripStop st, ScheduledStop sstop, ScheduledStop dstop, int transfers, int transferdow, int transferMS) {
		
		// The route filter applies only to the first leg; a transfer leg may use any route.
		if ((transfers > 0) || ((transfers == 0) && ((scheduleOffset == -1) || (st.getScheduledTrip().getRouteName().equals(scheduleNames[scheduleOffset])))))
		{

			// is this trip even running on this particular day of the week
			if (st.picksUpOnWeekDay(transferdow)) {

				ScheduledTripStop last = st;
				ScheduledTripStop next = st.getNextScheduledTripStop();
				// Counts the days added by midnight crossings so transferdow can be put back after
				// the walk.
				int days_added = st.getDropoffDayIncrement();
				int accumulated_transfer_ms = transferMS;
				
				while ((next != null) && (next.getScheduledStop() != sstop)) {

					// going past midnight deal
					if (!next.getDropoffDayIncrement().equals(last.getDropoffDayIncrement())) {
						// The increment is measured from st's own drop-off increment, so st at 0
						// and next at 1 adds one day.
						int increment = next.getDropoffDayIncrement() - st.getDropoffDayIncrement();
						accumulated_transfer_ms = accumulated_transfer_ms + (increment * SECONDS_IN_A_DAY);
						transferdow = dayOfWeekIncrement(transferdow,increment);
						days_added = days_added + increment;
					}
					
					if (next.getDropoffType() != ScheduledTripStop.NO_DROPOFF_AVAILABLE) {

						
						Leg leg = new Leg();
						
						ScheduledTrip t = st.getScheduledTrip();
						// The trip's start time is its first stop's arrival, or its departure when
						// the arrival is 0.
						Integer tripDepartureSeconds =  t.getFirstScheduledTripStop().getArrivalSeconds();
						if (tripDepartureSeconds == 0)  
							tripDepartureSeconds = t.getFirstScheduledTripStop().getDepartureSeconds();

						
						// transferMS shifts the leg's times by the whole days accumulated before
						// this leg started.
						leg.setTripDepartureSeconds(tripDepartureSeconds + transferMS);
						leg.setDepartureInfoFromScheduledTripStop(st,transferMS);
						leg.setDestinationInfoFromScheduledTripStop(next,accumulated_transfer_ms);
						leg.setPaths(t.getPaths());
						leg.setStartStops(t.getStartStopsFor(st.getScheduledStop().getObjectid(), st.getStopSequence(), next.getScheduledStop().getObjectid(), next.getStopSequence()));
						itinerary.getLegs().add(leg);
						
						
						// Reaching the destination copies the legs, so later changes to the shared
						// list do not affect the stored itinerary.
						if (next.getScheduledStop() == dstop) {

							Itinerary nitinerary = new Itinerary();

							nitinerary.setServiceDate(this.departureDate);
							nitinerary.setTimezone(this.getTimezone());
							
							nitinerary.setLegs(new ArrayList<Leg>(itinerary.getLegs()));
							addItinerary(itineraries,nitinerary);
						}
						else
						{
							
							if (transfers < NUMBER_OF_TRANSFERS) {
								
								transfers++;
								
								// dayOffsetMS counts the days wrapped forward while walking the stop's trip stops.
								int dayOffsetMS = 0;
								ScheduledTripStop transstop = next.getNextScheduledStopStop();
								if (transstop == null) {
									dayOffsetMS = SECONDS_IN_A_DAY;
									transferdow = dayOfWeekIncrement(transferdow,1);
									transstop = next.getScheduledStop().getFirstScheduledTripStop();
								}
								
								while (transstop != next) {
									

									 // another route's trip that picks up, with the minimum layover time
									if ( transstop.getPickupType() != ScheduledTripStop.NO_PICKUP_AVAILABLE
											&& !transstop.getScheduledTrip().getRouteName().equals(next.getScheduledTrip().getRouteName()) ){
										int grace = (transstop.getDepartureSeconds() + dayOffsetMS - next.getArrivalSeconds())/60;
										if ((grace >= MINIMUM_LAYOVER_MINUTES) && (grace <= MAXIMUM_LAYOVER_MINUTES)) {
											
											// The transfer leg's shift adds the days crossed on
											// this trip plus any wrap in the stop scan.
											int mbreak = accumulated_transfer_ms + dayOffsetMS;
											

											// Recurses with the same itinerary, which still ends
											// with the current leg.
											buildItineraries(itineraries, itinerary, transstop, sstop,dstop,transfers,transferdow, mbreak);
											accumulated_transfer_ms = mbreak - dayOffsetMS;
											
										}
									}
									transstop = transstop.getNextScheduledStopStop();
									
									if (transstop == null)  {
										dayOffsetMS = dayOffsetMS + SECONDS_IN_A_DAY;
										transferdow = dayOfWeekIncrement(transferdow,1);
										transstop = next.getScheduledStop().getFirstScheduledTripStop();
									}
									
								}
								
								transfers--;
								
								if (dayOffsetMS > 0)
									transferdow = dayOfWeekDecrement(transferdow,1);
								
							} 
						}
						
						// Removing this leg returns the shared itinerary to its prefix for the
						// next drop-off on the trip.
						itinerary.getLegs().remove(leg);
						
					}
					
					last = next;
					next = next.getNextScheduledTripStop();
				}

				// Undoes the midnight day shifts so the caller's day is unchanged.
				if (days_added > 0)
					transferdow = dayOfWeekDecrement(transferdow,days_added);
				
			}

		}
		
	}
	
	/**
	 * Keeps at most one itinerary per first-leg departure time. On a match, the new one replaces
	 * the old only if it has fewer legs, or equal legs and shorter duration, or equal duration and
	 * shorter travel time. A replacement is appended at the end of the list rather than put in
	 * place.
	 */
	private void addItinerary(List<Itinerary> itineraries, Itinerary itinerary) {
		
		boolean found = false;
		Iterator<Itinerary> it = itineraries.iterator();
		while ((found == false) && (it.hasNext())) {
			
			Itinerary curItinerary = it.next();
			
			if (itinerary.getFirstLegDepartureSeconds() == curItinerary.getFirstLegDepartureSeconds()) { 
				
				found = true;
				if (itinerary.getLegs().size() < curItinerary.getLegs().size()) {

					it.remove();
					itineraries.add(itinerary);
					
				}
				else if (itinerary.getLegs().size() == curItinerary.getLegs().size()) {
					
					if (itinerary.getDuration() < curItinerary.getDuration() ) {
					
						it.remove();
						itineraries.add(itinerary);

					}
					else if (itinerary.getDuration() == curItinerary.getDuration()) {
						
						if (itinerary.getTravelTime() < curItinerary.getTravelTime())
						{
							it.remove();
							itineraries.add(itinerary);
						}
						
					}
					
				}
				
			}
			
		}
		
		if (!found)
			itineraries.add(itinerary);
	}
	
	/**
	 * Returns null while no departure stop is selected.
	 */
	public ScheduledStop getDepartureStop() {
		
		if (departureStopOffset != -1) {
			return departureStops[departureStopOffset].getScheduledStop(); 
		}
		
		return null;
	}
	
	/**
	 * Returns null while no destination stop is selected.
	 */
	public ScheduledStop getDestinationStop() {
		
		if (destinationStopOffset != -1) {
			return destinationStops[destinationStopOffset].getScheduledStop(); 
		}
		
		return null; 
	}
	
	/**
	 * Needs both stops selected and departureDate set. It searches from every visit of the
	 * departure stop, keeps only itineraries with the fewest legs, and then lists their departure
	 * times. Otherwise it clears the itineraries, the times and the time offset.
	 */
	public void loadAvailableTrips() {
		
		if (destinationStopOffset != -1 && departureStopOffset != -1) {


			int transferdow = this.getDayOfWeek();
			
			List<Itinerary> itineraries = new ArrayList<Itinerary>();
			ScheduledStop dstop = departureStops[departureStopOffset].getScheduledStop();
			ScheduledStop astop = destinationStops[destinationStopOffset].getScheduledStop();
			
			for(ScheduledTripStop ts : dstop.getScheduledTripStops()) {
				Itinerary itinerary = new Itinerary(); 

				itinerary.setServiceDate(this.departureDate);
				itinerary.setTimezone(this.getTimezone());
				
				buildItineraries(itineraries,itinerary,ts,dstop,astop,0,transferdow,0);
			}
			
			// For leg counts {1, 2, 2}, the smallest is 1 and only the one-leg itinerary is kept.
			int smallest_legs_size = Integer.MAX_VALUE;

			for (Itinerary notherItinerary : itineraries)
			{
				if (notherItinerary.getLegs().size() < smallest_legs_size) smallest_legs_size = notherItinerary.getLegs().size();
			}
			
			List<Itinerary> oneTransferOrLess = new ArrayList<Itinerary>();
			for (Itinerary notherItinerary : itineraries) {
				if (notherItinerary.getLegs().size() <= smallest_legs_size) {
					oneTransferOrLess.add(notherItinerary);
				}
			}
			
			this.itineraries = oneTransferOrLess.toArray(new Itinerary [oneTransferOrLess.size()]);

			this.departureTimes = new String[this.itineraries.length];
			
			for (int y=0; y<this.itineraries.length; y++) {
				// Formats the first leg's departure in the departure stop's time zone; the entries
				// line up with this.itineraries.
				departureTimes[y] = this.itineraries[y].formatSecondsAsTimeString(this.itineraries[y].getFirstLeg().getDepartureStopTimezone(),this.itineraries[y].getFirstLeg().getDepartureStopDepartureSeconds());
			}
			
			if (departureTimeOffset > -1)
			{
				// Keeps the current offset when it still points at the same time string; otherwise
				// searches by departureTimeName, and the offset becomes -1 if the time is gone.
				if ((departureTimeOffset < departureTimes.length ) && (departureTimeName.equals(departureTimes[departureTimeOffset]))) return;

				int off = -1;
				for (int y=0; ((y<departureTimes.length) && (off == -1)) ; y++)
				{
					if (departureTimes[y].equals(departureTimeName)) off = y;
				}
				this.departureTimeOffset = off;
			}

		}
		else
		{
			this.itineraries = null;
			this.departureTimes = null;
			this.departureTimeOffset = -1;
		}
		
	}
	
	/**
	 * Collects the route names of trips that drop off at the chosen destination on its recorded
	 * day. The result has one entry per matching trip stop, so a route can appear more than once.
	 */
	private void loadDestinationSchedules() {
	
		if (destinationStopOffset < destinationStops.length) {
			
			List<String> sNames = new ArrayList<String>();
			ScheduledStop sstop = destinationStops[destinationStopOffset].getScheduledStop();
			int depart_dow = destinationStops[destinationStopOffset].getDayOfWeek();
			
			for(ScheduledTripStop ts : sstop.getScheduledTripStops()) {
				

				// is this ts a currently valid schedule
				// and can this trip drop off riders
				if ((ts.getScheduledTrip().getDayOfWeekSchedule()[depart_dow]) && (ts.getDropoffType() != ScheduledTripStop.NO_DROPOFF_AVAILABLE)) {
					sNames.add(ts.getScheduledTrip().getRouteName());
				}
			}

			Collections.sort(sNames);

			this.scheduleNames = sNames.toArray(new String [sNames.size()]);

			if (this.scheduleOffset != -1) {
				if (!((this.scheduleOffset < this.scheduleNames.length) && (this.scheduleName.equals(this.scheduleNames[this.scheduleOffset])))) {
					int off = -1;
					for (int y=0; ((y<this.scheduleNames.length) && (off == -1)) ; y++)
					{
						if (this.scheduleNames[y].equals(this.scheduleName)) off = y;
					}
					this.scheduleOffset = off;
				}
			}
			
		}
		
	}
	
	/**
	 * Takes its names from getDepartureStopSchedules, sorts them, and finds scheduleOffset again
	 * by scheduleName.
	 */
	private void loadDepartureSchedules() {
		
		if (departureStopOffset < departureStops.length) {

			List<String> sNames = getDepartureStopSchedules();
			
			Collections.sort(sNames);
			
			this.scheduleNames = sNames.toArray(new String [sNames.size()]);


			if (this.scheduleOffset != -1) {
				if (!((this.scheduleOffset < this.scheduleNames.length) && (this.scheduleName.equals(this.scheduleNames[this.scheduleOffset])))) {
					int off = -1;
					for (int y=0; ((y<this.scheduleNames.length) && (off == -1)) ; y++)
					{
						if (this.scheduleNames[y].equals(this.scheduleName)) off = y;
					}
					this.scheduleOffset = off;
				}
			}
			
		}

	}
	
	
	/**
	 * Needs a valid departureStopOffset and a set departureDate. It returns route names of trips
	 * that pick up at the departure stop on that weekday, one per matching trip stop.
	 */
	public List<String> getDepartureStopSchedules() {

			
			int depart_dow = this.getDayOfWeek();
			List<String> names = new ArrayList<String>(); 
			
			for(ScheduledTripStop ts : departureStops[departureStopOffset].getScheduledStop().getScheduledTripStops()) {
				

				// is this ts a currently valid schedule
				// and can this trip pick up riders
				if ((ts.getScheduledTrip().getDayOfWeekSchedule()[depart_dow]) && (ts.getPickupType() != ScheduledTripStop.NO_PICKUP_AVAILABLE)) {
					names.add(ts.getScheduledTrip().getRouteName());
				}
			}
			
			return names;
		
	}
	
	/**
	 * Unions the routes picking up at any listed departure stop on the date's weekday with those
	 * dropping off at any listed destination stop on its recorded day. The set removes duplicates.
	 * scheduleOffset is left unchanged here.
	 */
	public void loadAllSchedules() {
	
		
		if (departureStopOffset < departureStops.length) {
			
			int depart_dow = this.getDayOfWeek();
			
			
			Set<String> scheduleNamesSet = new HashSet<String>();
			
			for (ScheduledStopOnDay sd : departureStops)
			{
				for(ScheduledTripStop ts : sd.getScheduledStop().getScheduledTripStops()) {
					
					
					// is this ts a currently valid schedule
					// and can this trip pick up riders
					if ((ts.getScheduledTrip().getDayOfWeekSchedule()[depart_dow]) && (ts.getPickupType() != ScheduledTripStop.NO_PICKUP_AVAILABLE))  {
						scheduleNamesSet.add(ts.getScheduledTrip().getRouteName());
					}
				}
			}
			
			
			for (ScheduledStopOnDay sd : destinationStops)
			{
				for(ScheduledTripStop ts : sd.getScheduledStop().getScheduledTripStops()) {
					

					// is this ts a currently valid schedule
					// and can this trip drop off riders
					if ((ts.getScheduledTrip().getDayOfWeekSchedule()[sd.getDayOfWeek()]) && (ts.getDropoffType() != ScheduledTripStop.NO_DROPOFF_AVAILABLE)) {
						scheduleNamesSet.add(ts.getScheduledTrip().getRouteName());
					}
				}
			}

			List<String> sNames = new ArrayList<String>(scheduleNamesSet);
			Collections.sort(sNames);

			this.scheduleNames = sNames.toArray(new String [sNames.size()]);


		}
		
		
	}
	
	public void loadAvailableSchedules() {
		
		// When both stops are chosen, the departure stop's routes are used if they contain the
		// current schedule name, and the destination's routes otherwise.
		if ((destinationStopOffset != -1) && (departureStopOffset != -1))
		{
			// check to see if the departure name matches the schedule.
			
			if (getDepartureStopSchedules().contains(scheduleName)) {
				
				loadDepartureSchedules();
			}
			else
			{
				loadDestinationSchedules();
			}

		}
		else
		{
			if (departureStopOffset != -1)
			{
				loadDepartureSchedules();
			}
			else if (destinationStopOffset != -1) 
			{
				loadDestinationSchedules();
			}
			else
			{
				// Neither stop is chosen, so routes from every listed stop are offered.
				loadAllSchedules();
			}
		}
		
		
	}
	
	

	public String getDepartureDate() {
		return departureDate;
	}

	public void setDepartureDate(String departureDate) {
		this.departureDate = departureDate;
	}

	public int getDepartureStopOffset() {
		return departureStopOffset;
	}

	/**
	 * Only stores the index; the lists are not reloaded until a load method or
	 * refreshScheduledService runs.
	 */
	public void setDepartureStopOffset(int departureStopOffset) {
		this.departureStopOffset = departureStopOffset;
	}

	public String getDepartureStopName() {
		return departureStopName;
	}

	public void setDepartureStopName(String departureStopName) {
		this.departureStopName = departureStopName;
	}

	public String[] getDepartureStopNames() {
		return departureStopNames;
	}

	public void setDepartureStopNames(String[] departureStopNames) {
		this.departureStopNames = departureStopNames;
	}

	/**
	 * Reloads everything for the current selections. First the unfiltered stop lists give the full
	 * set of schedule names, and the schedule offset is checked against them. The stop lists are
	 * then reloaded with the filter and narrowed by whichever stop is selected, and finally the
	 * trips are loaded.
	 */
	public void refreshScheduledService() {
		
		int scheduleOffsetStash = scheduleOffset;
		if (scheduleOffsetStash != -1) {
			
			// Clears the route filter so the first reload lists stops on every route.
			scheduleOffset = -1;
			
			// Grab all the stop names at the 
			// possible time, day and schedule 
			this.loadDepartureStops(-1);
			// These full lists feed loadAllSchedules, which reads both departureStops and
			// destinationStops.
			this.loadDestinationStops(-1);
			this.loadAllSchedules();
			
			
			// set the current schedule offset again
			scheduleOffset = scheduleOffsetStash;
			
			// See if the current schedule offset name is still valid.
			if (!((this.scheduleOffset < this.scheduleNames.length) && (this.scheduleName.equals(this.scheduleNames[this.scheduleOffset])))) {
			
				int off = -1;
				for (int y=0; ((y<this.scheduleNames.length) && (off == -1)) ; y++)
				{
					if (this.scheduleNames[y].equals(this.scheduleName)) off = y;
				}
				this.scheduleOffset = off;
				// Kept for the restore at the end, so the stale offset does not come back.
				scheduleOffsetStash = off;
				
			}
			
			// Reloads with the checked route filter in place.
			this.loadDepartureStops(-1);
			this.loadDestinationStops(-1);

		}
		else
		{
			this.loadDepartureStops(-1);
			this.loadDestinationStops(-1);
		}

		
		
		
		// With a destination chosen, departures are narrowed to those that reach it, and then
		// destinations to those reachable from the chosen departure.
		if (destinationStopOffset != -1) {
			
			if (!destinationStopName.equals(destinationStopNames[destinationStopOffset])) {
				
				// If either the current index isn't valid,
				// or the current name is not same as the one
				// at the current offset.
				if (!((destinationStopOffset < destinationStopNames.length) && (destinationStopName.equals(destinationStopNames[destinationStopOffset]))))
				{
					int off = -1;
					for (int y=0; ((y<destinationStopNames.length) && (off == -1)) ; y++)
					{
						if (destinationStopNames[y].equals(destinationStopName)) off = y;
					}
					
					// off may be -1, in which case the full departure list is loaded.
					loadDepartureStops(off);
					
				}
				
			}
			else
			{
				loadDepartureStops(destinationStopOffset);
			}
			
			if (departureStopOffset != -1) {

				// Narrows destinations using the departure offset that loadDepartureStops just
				// found again.
				loadDestinationStops(departureStopOffset);
				
			}
			
		}
		else if (departureStopOffset != -1)
		{

			if (!departureStopName.equals(departureStopNames[departureStopOffset])) {
				
				// If either the current index isn't valid,
				// or the current name is not same as the one
				// at the current offset.
				if (!((departureStopOffset < departureStopNames.length) && (departureStopName.equals(departureStopNames[departureStopOffset]))))
				{
					int off = -1;
					for (int y=0; ((y<departureStopNames.length) && (off == -1)) ; y++)
					{
						if (departureStopNames[y].equals(departureStopName)) off = y;
					}
					
					// off may be -1, in which case the full destination list is loaded.
					loadDestinationStops(off);
					
				}
				
			}
			else
			{
				loadDestinationStops(departureStopOffset);
			}
				
			if (destinationStopOffset != -1) {

				// Narrows departures using the destination offset that loadDestinationStops just
				// found again.
				loadDepartureStops(destinationStopOffset);

			}
			
		}
		
		loadAvailableTrips();
		
		// Restores the schedule offset, or the -1 or new index found above when the old name moved
		// or vanished.
		scheduleOffset = scheduleOffsetStash;
		
	}
	
	public ScheduledService() {};
	
	public Itinerary[] getItineraries() {
		return itineraries;
	}

	public void setItineraries(Itinerary[] itineraries) {
		this.itineraries = itineraries;
	}

	public int getScheduleOffset() {
		return scheduleOffset;
	}

	/**
	 * A value other than -1 must index scheduleNames, since the loaders and walkers read
	 * scheduleNames[scheduleOffset].
	 */
	public void setScheduleOffset(int scheduleOffset) {
		this.scheduleOffset = scheduleOffset;
		
	}

	public int getDepartureTimeOffset() {
		return departureTimeOffset;
	}

	public void setDepartureTimeOffset(int departureTimeOffset) {
		this.departureTimeOffset = departureTimeOffset;
	}

	public String[] getDestinationStopNames() {
		return destinationStopNames;
	}

	public void setDestinationStopNames(String[] destinationStopNames) {
		this.destinationStopNames = destinationStopNames;
	}

	public int getDestinationStopOffset() {
		return destinationStopOffset;
	}

	/**
	 * Only stores the index; it must fit destinationStops before getDestinationStop or
	 * loadAvailableTrips use it.
	 */
	public void setDestinationStopOffset(int destinationStopOffset) {
		this.destinationStopOffset = destinationStopOffset;
	}
	
	public String[] getDepartureTimes() {
		return departureTimes;
	}

	public void setDepartureTimes(String[] departureTimes) {
		this.departureTimes = departureTimes;
	}

	public String[] getScheduleNames() {
		return scheduleNames;
	}

	public void setScheduleNames(String[] scheduleNames) {
		this.scheduleNames = scheduleNames;
	}

	public String getDestinationStopName() {
		return destinationStopName;
	}

	public void setDestinationStopName(String destinationStopName) {
		this.destinationStopName = destinationStopName;
	}


	public String getDepartureTimeName() {
		return departureTimeName;
	}

	public void setDepartureTimeName(String departureTimeName) {
		this.departureTimeName = departureTimeName;
	}

	public String getScheduleName() {
		return scheduleName;
	}

	public void setScheduleName(String scheduleName) {
		this.scheduleName = scheduleName;
	}
	
	
	
}
