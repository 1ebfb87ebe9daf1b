/*
 * Tests ScheduledService on the sample schedule read from disk, one JSON tree per test. load turns
 * the tree into a PublicSchedule and sets a date before refreshing, and choose sets the departure
 * offset before loading destinations, then the destination offset before loading trips. Some tests
 * edit the JSON before load to shift trip times or weekdays and check the lists that follow.
 */
package dorlaren.android.publicschedule.domain;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ArrayNode;
import org.codehaus.jackson.node.ObjectNode;
import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.util.Arrays;

import dorlaren.android.publicschedule.domain.gtfs.PublicSchedule;

import static org.junit.Assert.assertEquals;

/**
 * The sample schedule (stubs/data): Red runs Main St - Transit Center - Hospital, Blue runs
 * Transit Center - Library - Mall; weekday trips leave at 07:05 and 08:05 (Blue 20 minutes
 * later from the Transit Center), Saturday ones at 09:05.
 */
public class ScheduledServiceTest {
	/**
	 * Fixed dates with known weekdays, so the tests never depend on the day they run.
	 */
	private static final String WEDNESDAY = "12/16/2026";
	private static final String SATURDAY = "12/19/2026";
	private JsonNode schedule;

	@Before
	public void read() throws Exception {
		// Read anew before each test because several tests change the tree in place before
		// loading.
		schedule = new ObjectMapper().readTree(new File("stubs/data/schedules.json")).get("100");
	}

	private ScheduledService load(String date) throws Exception {
		ScheduledService service = new ScheduledService();
		service.loadFromPublicSchedule(new ObjectMapper().readValue(schedule, PublicSchedule.class));
		// The date must be set before refreshing, since the refresh picks the trips that run on
		// its weekday.
		service.setDepartureDate(date);
		service.refreshScheduledService();
		return service;
	}

	private static void choose(ScheduledService service, String departure, String destination) {
		// The names must be in the lists; indexOf gives -1 otherwise.
		service.setDepartureStopOffset(Arrays.asList(service.getDepartureStopNames()).indexOf(departure));
		service.loadDestinationStops(service.getDepartureStopOffset());
		service.setDestinationStopOffset(Arrays.asList(service.getDestinationStopNames()).indexOf(destination));
		service.loadAvailableTrips();
	}

	@Test
	public void oneTransferTripsComeOutWithTheirLegs() throws Exception {
		ScheduledService service = load(WEDNESDAY);
		assertEquals(Arrays.asList("Library", "Main St & 1st Ave", "Transit Center"), Arrays.asList(service.getDepartureStopNames()));

		service.setDepartureStopOffset(1);
		service.loadDestinationStops(1);
		assertEquals(Arrays.asList("Hospital", "Library", "Mall", "Transit Center"), Arrays.asList(service.getDestinationStopNames()));

		service.setDestinationStopOffset(2);
		service.loadAvailableTrips();
		assertEquals(Arrays.asList("07:05 AM", "08:05 AM"), Arrays.asList(service.getDepartureTimes()));

		Itinerary first = service.getItineraries()[0];
		assertEquals(2, first.getLegs().size());
		Leg red = first.getLegs().get(0);
		Leg blue = first.getLegs().get(1);
		assertEquals("Red", red.getRouteName());
		assertEquals(1L, red.getDepartureScheduledStopObjectid());
		assertEquals(2L, red.getDestinationScheduledStopObjectid());
		assertEquals((7 * 60 + 5) * 60, red.getDepartureStopDepartureSeconds());
		assertEquals("Blue", blue.getRouteName());
		assertEquals("Mall", blue.getDestinationStopName());
		assertEquals((7 * 60 + 42) * 60, blue.getDestinationStopArrivalSeconds());
		// Duration runs from the 07:05 departure to the 07:42 arrival, 37 minutes; travel time
		// leaves out the 10 minute wait between Red reaching the Transit Center at 07:15 and Blue
		// leaving at 07:25, giving 27.
		assertEquals(37 * 60, first.getDuration());
		assertEquals(27 * 60, first.getTravelTime());
		assertEquals(2, blue.getStartStops().size());
		assertEquals("4", blue.getStartStops().get(1).getStartStopId());
	}

	@Test
	public void theServiceDatesWeekdayChoosesTheTrips() throws Exception {
		ScheduledService saturday = load(SATURDAY);
		choose(saturday, "Main St & 1st Ave", "Hospital");
		assertEquals(Arrays.asList("09:05 AM"), Arrays.asList(saturday.getDepartureTimes()));

		// every stop that weekday trips leave riders at, before a departure stop is chosen
		ScheduledService thursday = load("12/17/2026");
		assertEquals(Arrays.asList("Hospital", "Library", "Mall", "Transit Center"), Arrays.asList(thursday.getDestinationStopNames()));

		ScheduledService sunday = load("12/20/2026");
		// No trips run on Sunday, so there are no departure stops at all.
		assertEquals(0, sunday.getDepartureStopNames().length);
	}

	@Test
	public void aDirectTripLeavesOutTheTransfers() throws Exception {
		ScheduledService service = load(WEDNESDAY);
		choose(service, "Transit Center", "Mall");
		for (Itinerary itinerary : service.getItineraries()) {
			assertEquals(1, itinerary.getLegs().size());
		}
	}

	@Test
	public void aLayoverUnderFiveMinutesIsNoTransfer() throws Exception {
		// Blue 1 leaves the Transit Center at 07:19, four minutes after Red 1 arrives at 07:15, so
		// Red 1 riders wait there, past Red 2's stop, for Blue 2 at 08:25
		for (JsonNode stopTime : schedule.get("routes").get(1).get("trips").get(0).get("stopTimes")) {
			((ObjectNode) stopTime).put("arrivalSeconds", stopTime.get("arrivalSeconds").asInt() - 6 * 60);
			((ObjectNode) stopTime).put("departureSeconds", stopTime.get("departureSeconds").asInt() - 6 * 60);
		}
		ScheduledService service = load(WEDNESDAY);
		choose(service, "Main St & 1st Ave", "Mall");
		assertEquals(Arrays.asList("07:05 AM", "08:05 AM"), Arrays.asList(service.getDepartureTimes()));
		// 08:25 is the 08:05 Blue departure plus its 20 minute offset from the Transit Center.
		assertEquals((8 * 60 + 25) * 60, service.getItineraries()[0].getLegs().get(1).getDepartureStopDepartureSeconds());
	}

	/** Sets a trip's weekday and the seconds of its stops, in order. */
	private static void retime(JsonNode trip, int dayOfWeek, int... seconds) {
		((ObjectNode) trip.get("schedules").get(0)).put("dayOfWeek", dayOfWeek);
		// Seconds are matched to stops by position; stops past the given seconds keep their times.
		for (int i = 0; i < seconds.length; i++) {
			((ObjectNode) trip.get("stopTimes").get(i)).put("arrivalSeconds", seconds[i]);
			((ObjectNode) trip.get("stopTimes").get(i)).put("departureSeconds", seconds[i]);
		}
	}

	@Test
	public void overnightTransfersReachTheNextDaysStopsEachListedOnce() throws Exception {
		// Red S1 leaves Main St on Saturday at 23:30 and reaches the Transit Center at 23:50; two
		// Sunday Blue trips leave there at 00:10 and 00:40
		ArrayNode blueTrips = (ArrayNode) schedule.get("routes").get(1).get("trips");
		// A copy of the third Blue trip is appended so two late trips can be timed separately.
		blueTrips.add(new ObjectMapper().readTree(blueTrips.get(2).toString()));
		// 84600 seconds is 23:30 and 85800 is 23:50, with dayOfWeek 7 for Saturday.
		retime(schedule.get("routes").get(0).get("trips").get(2), 7, 84600, 85800, 86280);
		// 600 and 2400 seconds give the 00:10 and 00:40 Sunday departures, with dayOfWeek 1 for
		// Sunday.
		retime(blueTrips.get(2), 1, 600, 1200, 1620);
		retime(blueTrips.get(3), 1, 2400, 3000, 3420);
		ScheduledService saturday = load(SATURDAY);
		assertEquals(Arrays.asList("Hospital", "Library", "Mall", "Transit Center"), Arrays.asList(saturday.getDestinationStopNames()));
		// The Transit Center, reached by both Sunday trips, is still a single entry in the list.
		saturday.setDestinationStopOffset(3);
		assertEquals("Transit Center", saturday.getDestinationStop().getName());
	}

	@Test
	public void withNoDateTheListsTakeEveryDay() throws Exception {
		// A null date puts every day's trips into both lists.
		ScheduledService service = load(null);
		assertEquals(Arrays.asList("Library", "Main St & 1st Ave", "Transit Center"), Arrays.asList(service.getDepartureStopNames()));
		assertEquals(Arrays.asList("Hospital", "Library", "Mall", "Transit Center"), Arrays.asList(service.getDestinationStopNames()));
	}

	@Test
	public void aChosenScheduleIsFoundAgainByNameAfterTheDateChanges() throws Exception {
		ScheduledService service = load(WEDNESDAY);
		service.loadAvailableSchedules();
		// The name is set beside the offset so the choice can be looked up again after a refresh.
		service.setScheduleName("Red");
		service.setScheduleOffset(Arrays.asList(service.getScheduleNames()).indexOf("Red"));
		// no trips run on Sunday, so the schedule list is empty then
		service.setDepartureDate("12/20/2026");
		service.refreshScheduledService();
		// Found again by name in an empty list, the schedule offset becomes -1.
		assertEquals(-1, service.getScheduleOffset());
	}
}
