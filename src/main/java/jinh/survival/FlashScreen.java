/*
 * Adds on-screen feedback to the torch. Each switch plays the switch icon animation, fades its
 * cover, and grows or shrinks the round background. flashOn records the state that the click
 * listener, back handling and lifecycle code read.
 */
package jinh.survival;

class FlashScreen extends FlashController
{
    public boolean flashOn = false;

    final activity_survival activity;

    FlashScreen(activity_survival activity) { this.activity = activity; }

    @Override
    public synchronized void turnOn()
    {
        super.turnOn();

        activity.animator.animateBackground(R.id.switch_flash, R.drawable.q_s_light_on);
        activity.findViewById(R.id.switch_flash_cover).animate().alpha(1);

        float max;
        if (activity.findViewById(R.id.survival_main).getWidth() >=
                activity.findViewById(R.id.survival_main).getHeight()) {
            max = activity.findViewById(R.id.survival_main).getWidth();
        } else max = activity.findViewById(R.id.survival_main).getHeight();

        // Scales the background so its width becomes twice the longer side of the main layout: a
        // 1080x1920 layout with a 240 px background gives 2*1920/240 = 16. Both axes use the
        // background's width.
        activity.findViewById(R.id.switch_flash_bg).animate()
                .scaleX(2 * max / activity.findViewById(R.id.switch_flash_bg).getWidth())
                .scaleY(2 * max / activity.findViewById(R.id.switch_flash_bg).getWidth());

        // Set even when no camera is open, because super.turnOn() only skips the camera work.
        this.flashOn = true;
    }

    @Override
    public synchronized void turnOff()
    {
        super.turnOff();

        activity.animator.animateBackground(R.id.switch_flash, R.drawable.q_s_light_off);
        activity.findViewById(R.id.switch_flash_cover).animate().alpha(.5f);

        activity.findViewById(R.id.switch_flash_bg).animate().scaleX(1).scaleY(1);

        this.flashOn = false;
    }
}
