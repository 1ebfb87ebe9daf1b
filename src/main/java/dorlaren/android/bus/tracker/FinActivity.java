package dorlaren.android.bus.tracker;

import android.app.Activity;
import android.os.Bundle;

/**
 * Activity that finishes as soon as it is created.
 */
public class FinActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    // The activity closes right after creation and never sets a content view.
	    finish();
	}
	
}
