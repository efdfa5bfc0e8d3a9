// Stand-in for the analytics service's entry point, under the name the app calls; it keeps its
// settings and sends nothing.
package com.google.android.gms.analytics;

import android.content.Context;

public class h
{
    public int dispatchPeriod;

    public static h a(Context context) { return new h(); }

    public void a(int dispatchPeriod) { this.dispatchPeriod = dispatchPeriod; }

    public p a(String trackingId) { return new p(trackingId); }
}
