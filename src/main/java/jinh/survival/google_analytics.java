/*
 * Application subclass that sets up one analytics tracker at process start and exposes it through
 * static fields.
 */
package jinh.survival;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

public class google_analytics extends Application
{
    public static GoogleAnalytics analytics;
    public static Tracker tracker;

    @Override
    public void onCreate()
    {
        super.onCreate();
        analytics = GoogleAnalytics.getInstance(this);
        // Hits are batched locally and dispatched every 1800 seconds. The tracker also reports
        // uncaught exceptions and tracks activity starts automatically.
        analytics.setLocalDispatchPeriod(1800);
        tracker = analytics.newTracker("UA-00000000-0");
        tracker.enableExceptionReporting(true);
        tracker.enableAdvertisingIdCollection(true);
        tracker.enableAutoActivityTracking(true);
    }
}
