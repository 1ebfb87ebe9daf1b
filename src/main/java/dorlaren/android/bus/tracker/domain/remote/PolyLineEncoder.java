/*
 * Converts LatLng lists to and from the Google Maps encoded-polyline string. Each coordinate is
 * scaled by 1e5 and rounded, and only its difference from the previous point is written, as 5-bit
 * chunks shifted into printable characters; decode reverses this and sums the deltas back.
 */
package dorlaren.android.bus.tracker.domain.remote;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

/**
 * Class to encode and decode google map polylines
 *
 */
public class PolyLineEncoder {

	 private static void encode(long v, StringBuffer result) 
	 {
		 
	     // Zig-zag sign folding: doubling leaves the low bit 0 for positives, and inverting makes
	     // it 1 for negatives, e.g. -3 becomes ~(-6) = 5 and 3 becomes 6.
	     v = v < 0 ? ~(v << 1) : v << 1;
	     
	     while (v >= 0x20) 
	     {
	    	 // Each 5-bit chunk but the last gets the 0x20 continuation bit, and adding 63 keeps
	    	 // every character printable.
	    	 result.append(Character.toChars((int) ((0x20 | (v & 0x1f)) + 63)));
	         
	    	 v >>= 5;
	     }
	     
	     result.append(Character.toChars((int) (v + 63)));
	     
	 }
	  
	 /**
 	 * Encode the provided list into a single string
 	 *
 	 * @param list list to encode
 	 * @return the string
 	 */
 	public static String encode(List<LatLng> list) 
	 {
		 
	     long lastLat = 0;
	     long lastLng = 0;
		   
	     StringBuffer result = new StringBuffer();
		   
	     for(LatLng position: list) 
	    	 {
		    	 
	    		 long lat = Math.round(position.latitude * 1E5);
	          	 long lng = Math.round(position.longitude * 1E5);
			     
		    		 encode(lat - lastLat, result);
			     encode(lng - lastLng, result);
			     
			     lastLat = lat;
		         lastLng = lng;
		         
	     }
		   
	    return result.toString();
	 }
	  
	/**
	  * Decode the provided string into a list
	  *
	  * @param str string to decode
	  * @return list containing the decoded string
	  */
	  public static List<LatLng> decode(final String str) 
	  {

		  List<LatLng> positions = new ArrayList<LatLng>();
		  
		  int index = 0;
	      int lat = 0, lng = 0;

	      while (index < str.length()) 
	      {
	    	  
	    	  int result = 0;
	          int shift = 0;
	          int b;
	          
	          do 
	          {
	            b = str.charAt(index++) - 63;
	            result |= (b & 0x1f) << shift;
	            shift += 5;
	          } while (b >= 0x20);
	          
	          // Undoes the zig-zag step: an odd result marks a negative delta, e.g. 5 gives ~2 =
	          // -3.
	          lat += (result & 1) != 0 ? ~(result >> 1) : (result >> 1);

	          result = 0;
	          shift = 0;
	          
	          do 
	          {
	            b = str.charAt(index++) - 63;
	            result |= (b & 0x1f) << shift;
	            shift += 5;
	          } while (b >= 0x20);
	          
	          lng += (result & 1) != 0 ? ~(result >> 1) : (result >> 1);

	          positions.add(new LatLng(lat / 1E5, lng / 1E5));
	          
	       }

	      return positions;
	      
	  }
	  	  
}
