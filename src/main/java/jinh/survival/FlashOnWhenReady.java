/*
 * Polls every 100 ms on the calling thread's looper until the main layout has a nonzero width,
 * then lights the shared flash, so FlashScreen's size-based scaling has real dimensions.
 */
package jinh.survival;

import android.os.Handler;

class FlashOnWhenReady implements Runnable
{
    final activity_survival activity;

    FlashOnWhenReady(activity_survival activity) { this.activity = activity; }

    @Override
    public void run()
    {
        if (activity.findViewById(R.id.survival_main).getWidth() != 0 &&
                activity.findViewById(R.id.survival_main) != null)
            activity_survival.flash.turnOn();
        else new Handler().postDelayed(this, 100);
    }
}
