/*
 * Runs the survival screen under Robolectric with shadow sensors and a shadow camera, then checks
 * its toolbar, compass, level, torch switch, intro, menu actions, lifecycle handling and app-level
 * analytics setup. Each test calls start() first to register the two sensors, optionally grant the
 * camera, and build the activity through resume. After that, hold() feeds sensor readings, tap()
 * and hosted() drive the menu, and controller steps pause, resume or recreate the screen. The
 * torch is checked through the static flash controller and through the shared camera parameters.
 * Menu items 0 to 5 are, in order, auto flash, 3D compass, show values, add to home, intro and
 * store link.
 */
package jinh.survival;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.analytics.ExceptionReporter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.time.Duration;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SurvivalTest
{
    /**
     * Standard gravity, given on the Y axis so the phone reads as held upright.
     */
    static final float G = 9.81f;

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Shadow sensors of the two types the screen listens to; they are added to the sensor service
     * before the activity is built.
     */
    final Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER),
                 magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
    /**
     * Kept so tests can pause, resume or recreate the same activity.
     */
    ActivityController<activity_survival> controller;
    activity_survival activity;

    /** Starts the screen as the launcher does, the camera allowed or not, and lets posted work run. */
    void start(boolean cameraAllowed)
    {
        SensorManager sensors = (SensorManager)app.getSystemService(Context.SENSOR_SERVICE);
        // Sensors must be registered before setup() so the activity finds them when it subscribes.
        shadowOf(sensors).addSensor(accelerometer);
        shadowOf(sensors).addSensor(magnetometer);
        if (cameraAllowed) shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        controller = Robolectric.buildActivity(activity_survival.class).setup();
        activity = controller.get();
        // Lets posted work run, such as the torch lighting on start.
        idle(1000);
    }

    void idle(long millis) { shadowOf(activity.getMainLooper()).idleFor(Duration.ofMillis(millis)); }

    Menu menu() { return ((Toolbar)activity.findViewById(R.id.actionbar)).getMenu(); }

    /**
     * Runs the item's action and then waits long enough for its animations and posted work.
     */
    void tap(int menuItem) { menu().performIdentifierAction(menuItem, 0); idle(1000); }

    /** Rebuilds the menu as it is inside a host app, whose package is not jinh.survival. */
    void hosted()
    {
        // Changes which menu items exist and their titles: item 3 appears only in this mode, and
        // item 5 changes its text.
        activity.isMainApp = false;
        activity.invalidateOptionsMenu();
        idle(100);
    }

    View view(int id) { return activity.findViewById(id); }

    /** The phone held upright, its back to heading degrees, tilted sideways by accelX m/s². */
    void hold(float heading, float accelX, int readings)
    {
        double h = Math.toRadians(heading);
        // Heading h gives a field of (-20 sin h, -40, -20 cos h); for example, 90° gives (-20,
        // -40, 0).
        SensorManager sensors = activity.getSystemService(SensorManager.class);
        // Each reading is one accelerometer event followed by one magnetometer event, so both are
        // fresh when the heading is worked out.
        for (int i = 0; i < readings; i++)
        {
            shadowOf(sensors).sendSensorEventToListeners(
                    SensorEventBuilder.newBuilder(accelerometer, new float[]{accelX, G, 0}).build());
            shadowOf(sensors).sendSensorEventToListeners(
                    SensorEventBuilder.newBuilder(magnetometer, new float[]{
                            (float)(-20 * Math.sin(h)), -40, (float)(-20 * Math.cos(h))}).build());
        }
    }

    /**
     * Every Camera.open() here shares the same parameters, so this reads the mode the controller
     * last set.
     */
    static String flashMode() { return Camera.open().getParameters().getFlashMode(); }

    /**
     * Reads the controller's private camera field; null means the camera has been released or was
     * never opened.
     */
    Object heldCamera() { return ReflectionHelpers.getField(activity_survival.flash, "camera"); }

    @Test
    public void startShowsToolbarCompassLevelAndTorchSwitchInTheMonospaceFont()
    {
        start(true);
        assertEquals("Survival", activity.getSupportActionBar().getTitle());
        // No up arrow is shown, although the home item still closes the screen.
        assertEquals(0, activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
        for (int id : new int[]{R.id.compass, R.id.level_wrap, R.id.level, R.id.switch_flash_bg, R.id.switch_flash})
            assertTrue(view(id).isShown());
        assertEquals(View.GONE, view(R.id.survival_virgin).getVisibility());
        // The values text uses the bundled monospace font, which keeps the padded columns aligned.
        assertTrue(shadowOf(((TextView)view(R.id.values)).getTypeface()).getFontDescription()
                .getFamilyName().endsWith("consola.ttf"));
    }

    @Test
    public void compassTurnsAgainstTheHeadingAndTiltsAndTheLevelFollowsX()
    {
        start(true);
        View compass = view(R.id.compass), level = view(R.id.level), track = view(R.id.level_wrap);

        // Twenty readings let the smoothed values settle on the held pose.
        hold(90, 0, 20);
        // The dial turns against the heading: facing east at 90° gives a rotation of -90.
        assertEquals(-90, compass.getRotation(), 0.5);
        // Tilt about X is 6 degrees per m/s² on the Y axis: 9.81 × 6 ≈ 58.9.
        assertEquals(G * 6, compass.getRotationX(), 0.01);
        // With no sideways acceleration the level bubble sits centred on its track.
        assertEquals(track.getWidth() / 2f - level.getWidth() / 2f, level.getX(), 0.01);

        hold(90, 2, 20);
        // Two m/s² sideways tilts the dial by 2 × 6 = 12 degrees about Y.
        assertEquals(12, compass.getRotationY(), 0.01);
        // The bubble moves 0.1 of the track width per m/s², so 2 m/s² moves it by 0.2 of the width
        // from the centre.
        assertEquals(track.getWidth() / 2f - level.getWidth() / 2f + track.getWidth() * .2f, level.getX(), 0.01);
    }

    @Test
    public void headingStaysSmoothAcrossNorthAndItsWindowReturnsInto0To360()
    {
        start(true);
        View compass = view(R.id.compass);
        // Fills the window with 350° before crossing north.
        hold(350, 0, 20);
        // Crosses north in both directions: up to 10°, then back down to 350°.
        for (float heading : new float[]{10, 350})
        {
            for (int i = 0; i < 20; i++)
            {
                hold(heading, 0, 1);
                // Without the wrap the average of 350 and 10 passes 180.
                assertTrue(Math.cos(Math.toRadians(compass.getRotation())) > .9);
            }
            // After settling, 350° gives -350 rather than +10, so the heading comes back inside 0
            // to 360.
            assertEquals(-heading, compass.getRotation(), 0.5);
        }
    }

    @Test
    public void showValuesShowsDirectionAnglesAndAccelerationsUntilUnchecked()
    {
        start(true);
        TextView values = (TextView)view(R.id.values);
        // Values are hidden until the menu item is checked.
        assertEquals(View.INVISIBLE, values.getVisibility());
        hold(90, 0, 20);

        // Item 2 toggles the values display and stores its state under q_s_log.
        tap(2);
        assertTrue(menu().findItem(2).isChecked());
        assertTrue(activity.prefs.getBoolean("q_s_log", false));
        assertEquals(View.VISIBLE, values.getVisibility());
        String text = values.getText().toString();
        assertTrue(text, text.startsWith("Direction:  E\nZ:"));
        // The row labelled X shows the 9.81 given on the sensor's Y axis, rounded to one decimal
        // place.
        assertTrue(text, text.contains("X:    9.8 m/s\u00B2"));

        tap(2);
        assertFalse(menu().findItem(2).isChecked());
        assertFalse(activity.prefs.getBoolean("q_s_log", true));
        assertEquals(View.INVISIBLE, values.getVisibility());
    }

    @Test
    public void directionSectorsSplitAtTheirEdges()
    {
        start(true);
        // Sectors are 45° wide and centred on each direction: 22.5 starts NE, 22.4 is still N,
        // -157.5 is SW and -157.6 is S. NaN gives no name.
        float[] angles = {-22.5f, 22.4f, 22.5f, 67.5f, 112.5f, 157.5f, -157.6f, -157.5f, -112.5f, -67.5f, Float.NaN};
        String[] names = {"N", "N", "NE", "E", "SE", "S", "S", "SW", "W", "NW", null};
        for (int i = 0; i < angles.length; i++)
            assertEquals("" + angles[i], names[i], ReflectionHelpers.callInstanceMethod(
                    activity, "directionName", ClassParameter.from(float.class, angles[i])));
    }

    @Test
    public void compass3dOffLeavesTheDialFlat()
    {
        start(true);
        // Item 1 starts checked, so one tap turns the 3D compass off.
        tap(1);
        assertFalse(menu().findItem(1).isChecked());
        assertFalse(activity.prefs.getBoolean("q_s_3d_compass", true));
        // Even with a sideways tilt, both tilt rotations stay at exactly 0.
        hold(0, 2, 20);
        assertEquals(0, view(R.id.compass).getRotationX(), 0);
        assertEquals(0, view(R.id.compass).getRotationY(), 0);
    }

    @Test
    public void torchSwitchTogglesFlashAnimationCoverAndBackground()
    {
        start(true);
        View main = view(R.id.survival_main), background = view(R.id.switch_flash_bg);

        // The torch starts lit, so the first click turns it off.
        background.performClick();
        idle(1000);
        assertFalse(activity_survival.flash.flashOn);
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, flashMode());
        assertEquals(R.drawable.q_s_light_off, shadowOf(view(R.id.switch_flash).getBackground()).getCreatedFromResId());
        // When off, the cover is half transparent and the background is back at its normal scale.
        assertEquals(.5f, view(R.id.switch_flash_cover).getAlpha(), 0);
        assertEquals(1, background.getScaleX(), 0);

        background.performClick();
        idle(1000);
        assertTrue(activity_survival.flash.flashOn);
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, flashMode());
        assertEquals(R.drawable.q_s_light_on, shadowOf(view(R.id.switch_flash).getBackground()).getCreatedFromResId());
        assertEquals(1, view(R.id.switch_flash_cover).getAlpha(), 0);
        // When lit, the background grows to twice the longer side of the screen divided by its own
        // width, so it covers the screen.
        float grown = 2f * Math.max(main.getWidth(), main.getHeight()) / background.getWidth();
        assertEquals(grown, background.getScaleX(), 0.01);
        assertEquals(grown, background.getScaleY(), 0.01);
    }

    @Test
    public void torchLightsOnStartOnlyWhenCheckedAndTheIntroIsDone()
    {
        start(true);
        // With auto flash checked and achieve_s true, resume lights the torch without a click.
        assertTrue(activity_survival.flash.flashOn);
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, flashMode());
        assertTrue(menu().findItem(0).isChecked());
        // Turned off here so the resume below shows whether auto flash relit it.
        view(R.id.switch_flash_bg).performClick();

        // With the intro not done, resume leaves the torch off even though auto flash is checked.
        activity.prefs.edit().putBoolean("achieve_s", false).apply();
        controller.pause().resume();
        idle(1000);
        assertFalse(activity_survival.flash.flashOn);

        activity.prefs.edit().putBoolean("achieve_s", true).apply();
        // With the intro done but auto flash unchecked, resume again leaves it off.
        tap(0);
        assertFalse(menu().findItem(0).isChecked());
        assertFalse(activity.prefs.getBoolean("q_s_auto_flash", true));
        controller.pause().resume();
        idle(1000);
        assertFalse(activity_survival.flash.flashOn);
    }

    @Test
    public void introShowsThreeMessagesThenControlsAndLightsTheTorch()
    {
        start(true);
        // The torch is turned off and achieve_s is cleared so the intro runs as on a first start.
        hosted();
        view(R.id.switch_flash_bg).performClick();
        activity.prefs.edit().putBoolean("achieve_s", false).apply();
        TextView intro = (TextView)view(R.id.survival_virgin);

        // Item 4 starts the intro, which hides the compass while the messages run.
        menu().performIdentifierAction(4, 0);
        idle(100);
        assertEquals(View.INVISIBLE, view(R.id.compass).getVisibility());
        assertEquals(app.getString(R.string.quest_survival_msg_virgin0), intro.getText().toString());
        // Each message follows the previous one after 3.5 s.
        idle(3500);
        assertEquals(app.getString(R.string.quest_survival_msg_virgin1), intro.getText().toString());
        idle(3500);
        assertEquals(app.getString(R.string.quest_survival_msg_virgin2), intro.getText().toString());
        // The intro hands over only after the last message has faded, 10.5 s from the start.
        idle(2700);
        assertEquals(View.VISIBLE, intro.getVisibility());
        idle(200);
        assertEquals(View.GONE, intro.getVisibility());
        assertEquals(View.VISIBLE, view(R.id.compass).getVisibility());
        // When the intro hands over, the torch is not lit yet.
        assertFalse(activity_survival.flash.flashOn);
        // Within the next 800 ms the intro is marked done and the torch lights.
        idle(800);
        assertTrue(activity.prefs.getBoolean("achieve_s", false));
        assertTrue(activity_survival.flash.flashOn);
        assertEquals(1, view(R.id.compass).getAlpha(), 0);
    }

    @Test
    public void addToHomeBroadcastsAShortcutToThisScreen()
    {
        start(true);
        // The add-to-home item exists only in hosted mode.
        assertNull(menu().findItem(3));
        hosted();
        tap(3);
        // The shortcut is sent as a launcher broadcast, not through a shortcut service.
        Intent broadcast = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", broadcast.getAction());
        assertEquals("Survival", broadcast.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        // The icon is named by resource rather than passed as a bitmap.
        assertEquals("jinh.survival:mipmap/ic_survival", ((Intent.ShortcutIconResource)
                broadcast.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE)).resourceName);
        Intent shortcut = broadcast.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals(Intent.ACTION_MAIN, shortcut.getAction());
        assertEquals(activity_survival.class.getName(), shortcut.getComponent().getClassName());
    }

    @Test
    public void storeLinkOpensTheParentAppOrThisApp()
    {
        start(true);
        // In the main app, the store link points to the parent app's store page.
        assertEquals("Get the parent app", menu().findItem(5).getTitle());
        tap(5);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.morsecode.translator.jinh", view.getDataString());

        hosted();
        // In hosted mode, the title and link change to this app's own store page.
        assertEquals("Get the app", menu().findItem(5).getTitle());
        tap(5);
        assertEquals("https://play.google.com/store/apps/details?id=jinh.survival",
                shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void upClosesTheScreen()
    {
        start(true);
        // Triggers the same home item as the toolbar up button.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pauseKeepsTheCameraAndNotifiesOnlyWhileLitAndDismissTurnsItOff() throws Exception
    {
        start(true);
        NotificationManager notifications = (NotificationManager)app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Turns the lit torch off before the first pause.
        view(R.id.switch_flash_bg).performClick();
        controller.pause();
        // Pausing with the torch off releases the camera and posts no notification.
        assertNull(heldCamera());
        assertNull(shadowOf(notifications).getNotification(0));

        controller.resume();
        idle(1000);
        assertTrue(activity_survival.flash.flashOn);
        controller.pause();
        // Pausing while lit keeps the camera and posts notification 0, whose tap reopens this
        // screen.
        assertNotNull(heldCamera());
        Notification notification = shadowOf(notifications).getNotification(0);
        assertEquals("Survival", shadowOf(notification).getContentTitle());
        assertEquals(activity_survival.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        // Declared in the manifest, as explicit broadcasts reach no receiver registered in code.
        app.getPackageManager().getReceiverInfo(shadowOf(notification.deleteIntent).getSavedIntent().getComponent(), 0);
        // Dismissing the notification turns the torch off, releases the camera and leaves the
        // flash mode out of torch.
        notification.deleteIntent.send();
        idle(1000);
        assertFalse(activity_survival.flash.flashOn);
        assertNull(heldCamera());
        assertNotEquals(Camera.Parameters.FLASH_MODE_TORCH, flashMode());

        // Recreated while lit, as on rotation, the old screen lets its camera go for the new one.
        controller.resume();
        idle(1000);
        controller.pause();
        Camera kept = (Camera)heldCamera();
        controller.recreate();
        // The camera held by the old instance is released when it is recreated.
        assertTrue(shadowOf(kept).isReleased());
    }

    @Test
    public void backTurnsTheTorchOffReleasesTheCameraAndCloses()
    {
        start(true);
        assertTrue(activity_survival.flash.flashOn);
        // A back press sends both down and up key events.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(activity_survival.flash.flashOn);
        assertNull(heldCamera());
        assertNotEquals(Camera.Parameters.FLASH_MODE_TORCH, flashMode());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void cameraIsAskedForAndItsDenialClosesTheScreen()
    {
        start(false);
        // The camera is requested with request code 0, and no camera is opened before an answer.
        assertEquals(0, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertArrayEquals(new String[]{Manifest.permission.CAMERA},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertNull(heldCamera());
        // Calls the result callback directly with a denial, as the system would.
        activity.onRequestPermissionsResult(0, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(activity.isFinishing());
    }

    @Test
    public void appStartSetsUpAnalyticsAndItsTracker()
    {
        assertTrue(app instanceof google_analytics);
        // The tracker's property id is read back from the tracker itself.
        assertEquals("UA-00000000-0", google_analytics.tracker.get("&tid"));
        // App start replaces the default uncaught-exception handler with the analytics reporter.
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof ExceptionReporter);
    }
}
