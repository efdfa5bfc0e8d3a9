/*
 * Turns accelerometer and magnetometer readings into a smoothed compass, a 3D tilt, a bubble level
 * and an optional text readout, alongside a torch switch. onSensorChanged keeps the latest copy of
 * each sensor; once both exist, updateSensors pushes them into rolling per-axis histories whose
 * averages drive the views. The static flash is shared with the listener, runnables and
 * NotificationReceiver. onResume opens the camera and may schedule an automatic light. onPause
 * releases the camera unless it is lit; in that case it posts a notification whose dismissal turns
 * the torch off. Menu toggles and the tutorial-done flag live in default shared preferences.
 */
package jinh.survival;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import java.util.Locale;

public class activity_survival extends AppCompatActivity implements SensorEventListener
{
    /**
     * Keys read here are achieve_s (tutorial done), q_s_auto_flash, q_s_3d_compass and q_s_log.
     */
    SharedPreferences prefs;
    /**
     * Static so NotificationReceiver and the helper runnables reach it without an activity
     * reference; onCreate replaces it for each new activity instance.
     */
    static FlashScreen flash;
    NotificationCompat.Builder notificationBuilder;
    NotificationManager notificationManager;
    /**
     * Set in onCreate from the package name. When false, the screen adds up navigation, the
     * first-run tutorial and extra menu items.
     */
    boolean isMainApp = false;

    private SensorManager sensorManager;
    private Sensor accelerometer, magnetometer;
    /**
     * Each stays null until its sensor's first event, which holds updateSensors back until both
     * have arrived.
     */
    private float[] accelValues, magnetValues;
    /**
     * Rolling windows per axis, oldest at index 0 and newest at the end: 15 orientation samples
     * and 20 acceleration samples.
     */
    float[][] orientationHistory = new float[3][15],
              accelHistory = new float[3][20];

    /**
     * Created in the field initializer, but its view lookups only work after setContentView in
     * onCreate.
     */
    ViewAnimator animator = new ViewAnimator(this);

    private TextView valuesText;
    private View compass;

    /**
     * Maps a heading in degrees to one of eight 45-degree sectors centred on each point; for
     * example, 100 falls in 67.5 to 112.5 and gives E. Values of 157.5 and up, or below -157.5,
     * give S. NaN passes no test and returns null.
     */
    private String directionName(float angle)
    {
        String direction = null;
        if      (angle >= -22.5 && angle < 22.5)     direction = "N";
        else if (angle >= 22.5  && angle < 67.5)     direction = "NE";
        else if (angle >= 67.5  && angle < 112.5)    direction = "E";
        else if (angle >= 112.5 && angle < 157.5)    direction = "SE";
        else if (angle >= 157.5 || (angle < -157.5)) direction = "S";
        else if (angle >= -157.5 && angle < -112.5)  direction = "SW";
        else if (angle >= -112.5 && angle < -67.5)   direction = "W";
        else if (angle >= -67.5 && angle < -22.5)    direction = "NW";

        return direction;
    }

    @Override
    public void onSensorChanged(SensorEvent event)
    {
        switch (event.sensor.getType())
        {
            // Values are cloned because the framework may reuse the event's array for later
            // events; other sensor types return before any update.
            case Sensor.TYPE_ACCELEROMETER: accelValues = event.values.clone(); break;
            case Sensor.TYPE_MAGNETIC_FIELD: magnetValues = event.values.clone(); break;
            default: return;
        }

        // Once both sensors have reported, every event of either type runs a full update, using
        // the other sensor's last reading.
        if (accelValues != null && magnetValues != null)
            updateSensors();
    }

    private View findView(int resId) { return super.findViewById(resId); }

    /**
     * Posts with id 0, so a repeat call replaces the notification instead of adding one. Tapping
     * it reopens this activity and removes it. Dismissing it fires deleteIntent, an explicit
     * broadcast to NotificationReceiver that turns the torch off and releases the camera.
     */
    private void showNotification()
    {
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        registerReceiver(new NotificationReceiver(), new IntentFilter());

        final PendingIntent resultPending = PendingIntent.getActivity(
                getApplicationContext(),
                0,
                new Intent(getApplicationContext(), activity_survival.class),
                0
        );
        final PendingIntent deleteIntent = PendingIntent.getBroadcast(
                getApplicationContext(),
                0,
                new Intent(getApplicationContext(), NotificationReceiver.class),
                0
        );
        notificationBuilder = new NotificationCompat.Builder(getApplicationContext())
                .setSmallIcon(R.mipmap.ic_survival_noty)
                .setColor(ContextCompat.getColor(this, R.color.color_amber_500))
                .setTicker(getString(R.string.quest_survival))
                .setContentIntent(resultPending)
                .setAutoCancel(true)
                .setDeleteIntent(deleteIntent);
        notificationBuilder.setContentTitle(getString(R.string.quest_survival)).setContentText(getString(R.string.noti_text));
        notificationManager.notify(0, notificationBuilder.build());
    }

    private void updateSensors()
    {
        // shifting all values.
        for (int i = 0; i < accelHistory.length; i++)
        {
            // Shifts each axis window one slot left, dropping the oldest value, and appends the
            // newest reading. Windows start as zeros, so a single 9.8 sample first averages 9.8/20
            // = 0.49 until all 20 slots fill.
            System.arraycopy(accelHistory[i], 1, accelHistory[i], 0, accelHistory[i].length - 1);
            accelHistory[i][accelHistory[i].length - 1] = accelValues[i];
        }

        float rotationMatrix[] = new float[9], outR[] = new float[9];
        SensorManager.getRotationMatrix(rotationMatrix, null, accelValues, magnetValues);
        // Axes are remapped with X and Z, as for a device held upright, so the angles follow the
        // direction the back of the device points.
        SensorManager.remapCoordinateSystem(rotationMatrix, SensorManager.AXIS_X, SensorManager.AXIS_Z, outR);

        float[] orientation = new float[3];
        SensorManager.getOrientation(outR, orientation);
        // getOrientation returns azimuth, pitch and roll in radians; they are converted to degrees
        // here.
        for (int i = 0; i < orientation.length; i++)
            orientation[i] = (float)(orientation[i] * 180 / Math.PI);

        for (int i = 0; i < orientationHistory.length; i++)
        {
            System.arraycopy(orientationHistory[i], 1, orientationHistory[i], 0,
                             orientationHistory[i].length - 1);

            if (i == 0)
            {
                // Negative headings gain 360 to land in [0, 360), then roll is added: azimuth -90
                // with roll 5 gives 275.
                orientationHistory[0][orientationHistory[0].length - 1] = orientation[0] >= 0 ?
                        orientation[0] : orientation[0] + 360;
                orientationHistory[0][orientationHistory[0].length - 1] += orientation[2];
            }
            else orientationHistory[i][orientationHistory[i].length - 1] = orientation[i];
            // A jump of over 300 degrees is treated as a crossing of the 0/360 seam. Previous 359
            // and new 2 differ by 357, so the new value is stored as 362 and averages with its
            // neighbours near 360 instead of dragging the mean toward 180.
            if (Math.abs(orientationHistory[i][orientationHistory[i].length - 1] -
                    orientationHistory[i][orientationHistory[i].length - 2]) > 300)
            {
                if (orientationHistory[i][orientationHistory[i].length - 1] >
                        orientationHistory[i][orientationHistory[i].length - 2])
                    orientationHistory[i][orientationHistory[i].length - 1] -= 360;
                else orientationHistory[i][orientationHistory[i].length - 1] += 360;
            }

            if (i == 0)
            {
                // When both the oldest and the newest heading are below 0, or both are at or above
                // 360, the whole window shifts by 360 together, which keeps the spacing between
                // samples. A window straddling a boundary is left as it is.
                if (orientationHistory[i][0] < 0 && orientationHistory[i][orientationHistory[i].length - 1] < 0)
                    for (int j = 0; j < orientationHistory[i].length; j++) orientationHistory[i][j] += 360;
                else if (orientationHistory[i][0] >= 360 &&
                        orientationHistory[i][orientationHistory[i].length - 1] >= 360)
                    for (int j = 0; j < orientationHistory[i].length; j++) orientationHistory[i][j] -= 360;
            }
        }

        // Counter-rotates the compass view by the smoothed heading.
        compass.setRotation(-Averages.average(orientationHistory[0]));
        if (prefs.getBoolean("q_s_3d_compass", true))
        {
            // Tilt is the averaged acceleration times 6 (the float product 9*2/3), so 9.8 m/s²
            // tilts the compass about 59 degrees. Y acceleration drives rotationX and X drives
            // rotationY.
            compass.setRotationX(
                    Averages.average(accelHistory[1]) *
                            9 * 2 / 3
            );
            compass.setRotationY(
                    Averages.average(accelHistory[0]) *
                            9 * 2 / 3
            );
        }
        else
        {
            compass.setRotationX(0);
            compass.setRotationY(0);
        }

        View level = findView(R.id.level);
        float levelLen = level.getWidth();
        float levelWrapLen = findView(R.id.level_wrap).getWidth();
        // Centres the bubble in its track, then offsets it by the track width times X acceleration
        // / 10: track 500, bubble 50 and X 2 give 250 - 25 + 100 = 325.
        level.setX(levelWrapLen / 2 - levelLen / 2
                + levelWrapLen * Averages.average(accelHistory[0]) / 10);

        // Explicit argument indexes let the heading name (argument 4) print first. It comes from
        // the current raw azimuth, while the numbers are window averages formatted with the
        // default locale.
        valuesText.setText(String.format(Locale.getDefault(),
                "Direction: %4$2s\n" +
                        "Z: %1$6.1f Deg\n" +
                        "X: %2$6.1f Deg\n" +
                        "Y: %3$6.1f Deg\n\n" +
                        "Acceleration:\n" +
                        "Z: %5$6.1f m/s\u00B2\n" +
                        "X: %6$6.1f m/s\u00B2\n" +
                        "Y: %7$6.1f m/s\u00B2",
                Averages.average(orientationHistory[0]),
                Averages.average(orientationHistory[1]),
                Averages.average(orientationHistory[2]),
                directionName(orientation[0]),
                Averages.average(accelHistory[0]),
                Averages.average(accelHistory[1]),
                Averages.average(accelHistory[2])
        ));
    }

    /**
     * Hides the three controls and plays three messages in the survival_virgin view; TutorialStep
     * then brings the controls back, and TutorialFinish stores achieve_s. Menu item 4 also calls
     * this.
     */
    public void showTutorial()
    {
        findView(R.id.compass).setVisibility(View.INVISIBLE);
        findView(R.id.switch_wrap).setVisibility(View.INVISIBLE);
        findView(R.id.level_wrap).setVisibility(View.INVISIBLE);

        animator.showMessages(
                R.id.survival_virgin,
                new TutorialStep(this),
                R.string.quest_survival_msg_virgin0,
                R.string.quest_survival_msg_virgin1,
                R.string.quest_survival_msg_virgin2
        );
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) { }

    @Override
    public void onBackPressed()
    {
        // Turning the torch off first makes onPause take its release branch instead of posting a
        // notification; close() frees the camera before the activity finishes.
        if (flash.flashOn) flash.turnOff();
        flash.close();
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        isMainApp = getApplicationContext().getPackageName()
                .equalsIgnoreCase("jinh.survival");

        // The theme is applied before super.onCreate and setContentView so the inflated layout
        // uses it.
        if (isMainApp) setTheme(R.style.AppTheme_survival);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_survival);

        Toolbar toolbar = findViewById(R.id.actionbar);
        setSupportActionBar(toolbar);

        // Up navigation appears only when running under a different package.
        if (getSupportActionBar() != null && !isMainApp) getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefs.edit().putInt("user_title", 2).apply();

        ((TextView)findView(R.id.values)).setTypeface(
                Typeface.createFromAsset(getAssets(), "consola.ttf")
        );

        // The tutorial runs only on first launch and only outside the standalone package.
        // Otherwise the message view is removed and achieve_s is stored, which also enables
        // auto-flash in onResume.
        if (!prefs.getBoolean("achieve_s", false) && !isMainApp) showTutorial();
        else
        {
            findView(R.id.survival_virgin).setVisibility(View.GONE);
            prefs.edit().putBoolean("achieve_s", true).apply();
        }

        // Each new activity instance gets a new FlashScreen bound to it for its animations; it
        // holds no camera until onResume calls open().
        flash = new FlashScreen(this);

        findView(R.id.switch_flash_bg).setOnClickListener(new FlashSwitchListener(this));

        sensorManager = (SensorManager)getSystemService(SENSOR_SERVICE);

        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);

        valuesText = (TextView)findView(R.id.values);
        compass = findView(R.id.compass);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        super.onCreateOptionsMenu(menu);

        // Item ids 0 to 5 match the cases in onOptionsItemSelected. The third argument is the sort
        // order, so items 4 and 5 (orders 21 and 22) sit between the values item (20) and
        // add-to-home (30).
        menu.add(Menu.NONE, 0, Menu.NONE, getString(R.string.quest_survival_menu_onFlash))
                .setCheckable(true);
        menu.findItem(0).setChecked(prefs.getBoolean("q_s_auto_flash", true));

        menu.add(Menu.NONE, 1, 10, getString(R.string.quest_survival_menu_3dCompass))
                .setCheckable(true);
        menu.findItem(1).setChecked(prefs.getBoolean("q_s_3d_compass", true));

        menu.add(Menu.NONE, 2, 20, getString(R.string.quest_survival_menu_showValues))
                .setCheckable(true);
        menu.findItem(2).setChecked(prefs.getBoolean("q_s_log", false));
        // Applies the saved q_s_log choice to the readout when the menu is built.
        if (!prefs.getBoolean("q_s_log", false)) valuesText.setVisibility(View.INVISIBLE);

        if (!isMainApp) menu.add(Menu.NONE, 3, 30, getString(R.string.quest_survival_menu_addToHome));
        if (!isMainApp) menu.add(Menu.NONE, 4, 21, getString(R.string.quest_survival_menu_showIntro));
        if (!isMainApp) menu.add(Menu.NONE, 5, 22, getString(R.string.quest_survival_menu_getApp));
        else menu.add(Menu.NONE, 5, 22, getString(R.string.quest_survival_menu_getParent));

        return true;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // A lit pause kept the camera; it is released here so a recreated screen can open it.
        flash.close();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home: finish(); return true;
            case 0:
                // Checkable items do not toggle themselves, so each case stores the negated state,
                // then flips the check mark. Auto-flash takes effect at the next onResume, and the
                // 3D compass at the next sensor update.
                prefs.edit().putBoolean("q_s_auto_flash", !item.isChecked()).apply();
                item.setChecked(!item.isChecked());
                break;
            case 1:
                prefs.edit().putBoolean("q_s_3d_compass", !item.isChecked()).apply();
                item.setChecked(!item.isChecked());
                break;
            case 2:
                prefs.edit().putBoolean("q_s_log", !item.isChecked()).apply();
                item.setChecked(!item.isChecked());
                if (!prefs.getBoolean("q_s_log", false)) valuesText.setVisibility(View.INVISIBLE);
                else valuesText.setVisibility(View.VISIBLE);
                break;
            case 3:
                // Sends the launcher install-shortcut broadcast for a home-screen icon that starts
                // this activity with ACTION_MAIN.
                sendBroadcast(
                        new Intent()
                                .putExtra(
                                        Intent.EXTRA_SHORTCUT_NAME,
                                        getResources().getString(R.string.quest_survival))
                                .putExtra(
                                        Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                                        Intent.ShortcutIconResource.fromContext(this, R.mipmap.ic_survival))
                                .putExtra(
                                        Intent.EXTRA_SHORTCUT_INTENT,
                                        new Intent(this, activity_survival.class).setAction(Intent.ACTION_MAIN))
                                .setAction("com.android.launcher.action.INSTALL_SHORTCUT")
                ); break;
            case 4: showTutorial(); break;
            case 5:
                // Opens a web page for the standalone app from a non-standalone package, or for a
                // different app when already standalone.
                if (!isMainApp) startActivity(
                        new Intent(Intent.ACTION_VIEW)
                                .setData(Uri.parse("https://play.google.com/store/apps/details?id=jinh.survival"))
                );
                else startActivity(
                        new Intent(Intent.ACTION_VIEW)
                                .setData(Uri.parse("https://play.google.com/store/apps/details?id=com.morsecode.translator.jinh"))
                );
                break;
            default: break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // A lit torch keeps the camera open in the background, and the notification becomes the
        // way to switch it off. An unlit one is released, since a Camera is held exclusively.
        if (!flash.flashOn) flash.close();
        else showNotification();

        // Sensor updates stop while paused and are registered again in onResume.
        sensorManager.unregisterListener(this);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 0:
                // Request code 0 is the camera request from onResume; a denied or cancelled
                // request (empty results) finishes the activity.
                if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED)
                    finish();
                break;
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
        {
            // A lit torch skips open(), because its camera was kept open through onPause and is
            // still held.
            if (!flash.flashOn) flash.open();
        }
        else ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.CAMERA}, 0);

        // Auto-flash waits for the tutorial-done flag; FlashOnWhenReady then retries every 100 ms
        // until the layout has a size.
        if (prefs.getBoolean("q_s_auto_flash", true) && prefs.getBoolean("achieve_s", false))
            new Handler().postDelayed(new FlashOnWhenReady(this), 100);

        sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);
        sensorManager.registerListener(this, magnetometer, SensorManager.SENSOR_DELAY_UI);
    }

    @Override
    protected void onStop() { super.onStop(); }

    /**
     * Receives the notification's delete broadcast. It is a public static class so the system can
     * instantiate it, and it reaches the torch through the static flash field.
     */
    public static class NotificationReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            activity_survival.flash.turnOff();
            // turnOff switches to off mode and resets the switch animation; close() then restores
            // the saved mode and releases the camera.
            activity_survival.flash.close();
        }
    }
}
