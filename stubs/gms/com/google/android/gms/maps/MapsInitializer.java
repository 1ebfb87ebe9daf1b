// Stand-in for Google Play services' MapsInitializer: there is nothing to initialise here.
package com.google.android.gms.maps;

import android.content.Context;

public class MapsInitializer {
	public static int initialize(Context context) {
		return 0;
	}
}
