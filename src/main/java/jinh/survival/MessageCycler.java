/*
 * Self-reposting runnable that alternates between showing a message and fading it out. Each
 * message shows for 3000 ms, then 500 ms pass after it starts fading. When the last message fades,
 * onFinished is posted instead of this runnable.
 */
package jinh.survival;

import android.os.Handler;
import android.widget.TextView;

class MessageCycler implements Runnable
{
    final int viewId;
    final int[] messageIds;
    final ViewAnimator animator;
    final Handler handler;
    final Runnable onFinished;

    int index;
    boolean visible;

    MessageCycler(ViewAnimator animator, int viewId, int[] messageIds, Handler handler, Runnable onFinished)
    {
        this.animator = animator;
        this.viewId = viewId;
        this.messageIds = messageIds;
        this.handler = handler;
        this.onFinished = onFinished;

        index = 0;
        visible = false;
    }

    @Override
    public void run()
    {
        // With ids {a,b,c}: a shows at 0 ms and fades at 3000, b shows at 3500 and fades at 6500,
        // c shows at 7000 and fades at 10000, and onFinished runs at 10500. At least one id is
        // required, or the first run indexes past the array.
        if (!visible)
        {
            visible = true;
            ((TextView) animator.activity.findViewById(viewId)).setText(messageIds[index]);
            animator.showViews(viewId);
            index++;
            handler.postDelayed(this, 3000);
        }
        else
        {
            visible = false;
            animator.activity.findViewById(viewId).animate().alpha(0);
            // index already points past the message just hidden, so index == length means that
            // message was the last.
            if (index < messageIds.length)
                handler.postDelayed(this, 500);
            else
                handler.postDelayed(onFinished, 500);
        }
    }
}
