/*
 * Checks PolyLineEncoder by encoding and decoding points, which come back rounded to five
 * decimals, and by decoding a fixed string to known points.
 */
package dorlaren.android.bus.tracker.domain.remote;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

/**
 * Encode then decode gives the points back at five decimals.
 */
public class PolyLineEncoderTest {

	@Test
	public void roundTripKeepsFiveDecimalsNegativesIncluded() {
		List<LatLng> points = Arrays.asList(new LatLng(41.765432, -88.311119), new LatLng(-33.86785, 151.20732), new LatLng(0, 0));
		List<LatLng> decoded = PolyLineEncoder.decode(PolyLineEncoder.encode(points));
		// Rounding keeps five decimals each way: 41.765432 becomes 41.76543 and -88.311119 becomes
		// -88.31112, and zero stays zero.
		assertEquals(Arrays.asList(new LatLng(41.76543, -88.31112), new LatLng(-33.86785, 151.20732), new LatLng(0, 0)), decoded);
	}

	@Test
	public void decodesAKnownPolyline() {
		// the example of the published polyline algorithm
		assertEquals(Arrays.asList(new LatLng(38.5, -120.2), new LatLng(40.7, -120.95), new LatLng(43.252, -126.453)),
				PolyLineEncoder.decode("_p~iF~ps|U_ulLnnqC_mqNvxq`@"));
	}
}
