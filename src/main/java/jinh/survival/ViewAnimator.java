/*
 * Animation helpers that act on the owning activity's views by resource id: fades, background
 * frame animations, and timed message sequences through MessageCycler. Each lookup goes through
 * findViewById, so calls only work after the activity's content view is set.
 */
package jinh.survival;

import android.annotation.TargetApi;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.view.View;

class ViewAnimator
{
    final activity_survival activity;

    ViewAnimator(activity_survival activity) { this.activity = activity; }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void setViewBackground(int resId, int drawable)
    {
        // setBackground exists from API 16; older releases use setBackgroundDrawable, which sets
        // the same background.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            activity.findViewById(resId).setBackground(
                    ContextCompat.getDrawable(activity.getApplicationContext(), drawable));
        else
            activity.findViewById(resId).setBackgroundDrawable(
                    ContextCompat.getDrawable(activity.getApplicationContext(), drawable));
    }

    /**
     * Shows the messages one after another on this thread's looper, then runs onFinished after the
     * last one fades out.
     */
    void showMessages(int viewResId, Runnable onFinished, int... messageIds)
    {
        Handler handler = new Handler();
        handler.post(new MessageCycler(this, viewResId, messageIds, handler, onFinished));
    }

    void fadeInViews(long duration, int... resIds)
    {
        for (int resId : resIds)
        {
            activity.findViewById(resId).setVisibility(View.VISIBLE);
            // Alpha is reset to 0 first so the fade starts from transparent, even for a view that
            // was already visible.
            activity.findViewById(resId).setAlpha(0);
            activity.findViewById(resId).animate().alpha(1).setDuration(duration);
        }
    }

    void showViews(int... resIds)
    {
        for (int resId : resIds)
        {
            activity.findViewById(resId).setVisibility(View.VISIBLE);
            activity.findViewById(resId).setAlpha(0);
            // Same as fadeInViews, but with the default animation duration.
            activity.findViewById(resId).animate().alpha(1);
        }
    }

    final void animateBackground(int resId, int drawable)
    {
        setViewBackground(resId, drawable);
        // The drawable must be an AnimationDrawable frame list, or this cast throws
        // ClassCastException.
        AnimationDrawable animationDrawable = (AnimationDrawable)activity.findViewById(resId).getBackground();
        // One-shot plays the frames once and stops on the last one, so the switch keeps its final
        // on or off look.
        animationDrawable.setOneShot(true);
        animationDrawable.start();
    }
}
