/*
 * Last tutorial step: stores achieve_s so onCreate skips the tutorial from now on, then lights the
 * flash.
 */
package jinh.survival;

class TutorialFinish implements Runnable
{
    final TutorialStep step;

    TutorialFinish(TutorialStep step) { this.step = step; }

    @Override
    public void run()
    {
        step.activity.prefs.edit().putBoolean("achieve_s", true).apply();
        activity_survival.flash.turnOn();
    }
}
