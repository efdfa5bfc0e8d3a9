package jinh.survival;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as the launcher would, with Robolectric as the Android host: the manifest's
 * Application, then activity_survival through create, start, resume and visible. Prints what the
 * screen shows and writes the window to target/screen.png. Run by name (see README).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start
{
    @Test
    public void start() throws Exception
    {
        // The user answers the camera request with "allow".
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        activity_survival activity = Robolectric.buildActivity(activity_survival.class).setup().get();
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofSeconds(3));

        System.out.println("title: " + activity.getSupportActionBar().getTitle());
        for (int id : new int[]{R.id.compass, R.id.level_wrap, R.id.switch_wrap, R.id.values, R.id.survival_virgin})
        {
            View view = activity.findViewById(id);
            System.out.println(activity.getResources().getResourceEntryName(id) + ": "
                    + (view.isShown() && view.getAlpha() > 0 ? "visible" : "hidden"));
        }
        System.out.println("torch: " + (activity_survival.flash.flashOn ? "on" : "off"));
        System.out.println("values text:\n" + ((TextView)activity.findViewById(R.id.values)).getText());

        View window = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png"))
        {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("window: target/screen.png");
    }
}
