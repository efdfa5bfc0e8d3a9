package jinh.survival;

import android.app.Application;

import com.google.android.gms.analytics.h;
import com.google.android.gms.analytics.p;

/**
 * Application subclass, so the shared analytics objects exist in static fields before any activity
 * starts.
 */
public class google_analytics extends Application
{
    public static h analytics;
    public static p tracker;

    @Override
    public void onCreate()
    {
        super.onCreate();
        analytics = h.a(this);
        analytics.a(1800);
        tracker = analytics.a("UA-00000000-0");
        tracker.a(true);
        tracker.c(true);
        tracker.b(true);
    }
}
