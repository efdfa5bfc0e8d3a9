/*
 * Click handler for the flash button: it turns the shared flash off or on, depending on its
 * flashOn flag.
 */
package jinh.survival;

import android.view.View;

class FlashSwitchListener implements View.OnClickListener
{
    final activity_survival activity;

    FlashSwitchListener(activity_survival activity) { this.activity = activity; }

    @Override
    public void onClick(View v)
    {
        if (activity_survival.flash.flashOn) activity_survival.flash.turnOff();
        else activity_survival.flash.turnOn();
    }
}
