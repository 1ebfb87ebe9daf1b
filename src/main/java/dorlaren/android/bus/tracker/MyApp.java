/*
 * Application that lazily creates one Google Analytics tracker on first request and returns it
 * thereafter.
 */
package dorlaren.android.bus.tracker;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

/**
 * The Class MyApp.
 */
public class MyApp extends Application
{

    private Tracker tracker;

    /**
     * Synchronized so two threads' first calls cannot each build a tracker.
     */
    synchronized public Tracker getTracker() 
    {
        if ( tracker == null) 
        {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            tracker = analytics.newTracker(R.xml.tracker);
        }
        return tracker;
    }
    
}
