/*
 * Runs after the tutorial messages. It removes the message view, fades the switch, compass and
 * level back in over 250 ms, and posts TutorialFinish 750 ms later.
 */
package jinh.survival;

import android.os.Handler;
import android.view.View;

class TutorialStep implements Runnable
{
    final activity_survival activity;

    TutorialStep(activity_survival activity) { this.activity = activity; }

    @Override
    public void run()
    {
        activity.findViewById(R.id.survival_virgin).setVisibility(View.GONE);

        activity.animator.fadeInViews(250, R.id.switch_wrap, R.id.compass, R.id.level_wrap);

        new Handler().postDelayed(new TutorialFinish(this), 750);
    }
}
