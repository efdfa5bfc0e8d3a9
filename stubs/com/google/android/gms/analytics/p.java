// Stand-in for the analytics service's tracker, under the name the app calls; it keeps its
// settings and sends nothing.
package com.google.android.gms.analytics;

public class p
{
    public final String trackingId;
    public boolean exceptionReporting, autoActivityTracking, advertisingIdCollection;

    p(String trackingId) { this.trackingId = trackingId; }

    public void a(boolean enabled) { exceptionReporting = enabled; }

    public void b(boolean enabled) { autoActivityTracking = enabled; }

    public void c(boolean enabled) { advertisingIdCollection = enabled; }
}
