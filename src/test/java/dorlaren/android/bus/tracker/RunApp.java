/*
 * Starts the stub server and the app, waits until loading has stayed quiet for half a second,
 * prints the screen and stops the server. It asserts nothing.
 */
package dorlaren.android.bus.tracker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (not a test: `mvn -B test -Dtest=RunApp`): starts the stub server and the app
 * under Robolectric, lets the loads end, and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {
	@Test
	public void run() throws Exception {
		AppRun.startServer();
		WheresMyBus activity = AppRun.launch();
		AppRun.settle(activity);
		System.out.println(AppRun.screen(activity));
		AppRun.server.stop();
	}
}
