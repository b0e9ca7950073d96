/*
 * Runs the launch path once with native graphics: SplashActivity has to finish and name
 * MainActivity in the intent it starts, MainActivity built from that intent has to show
 * MainFragment in R.id.container, and the decor view is drawn into a bitmap and written as PNG.
 */
package mag.com.control.ntspeak.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSettings;

import mag.com.control.ntspeak.demo.ui.MainActivity;
import mag.com.control.ntspeak.demo.ui.MainFragment;
import standin.ContactsStandInProvider;

/**
 * The start: plays the phone's part. The user has granted Do Not Disturb access and drawing over
 * apps, the contacts stand-in serves the contacts; the launcher starts SplashActivity, whose intent starts MainActivity. Prints the page the
 * container shows and saves MainActivity's window to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Both grants come first; UiJobsTest shows that without Do Not Disturb access MainActivity
        // opens the permissions page instead of MainFragment.
        shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .setNotificationPolicyAccessGranted(true);
        ShadowSettings.setCanDrawOverlays(true);
        Robolectric.setupContentProvider(ContactsStandInProvider.class, ContactsContract.AUTHORITY);

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The intent is taken from the splash screen's shadow, since nothing starts the next
        // activity under Robolectric.
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertTrue(splash.isFinishing());
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        // MainActivity is built from that same intent, so anything the splash put in it reaches
        // MainActivity.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // Lets pending fragment transactions commit before the container is read.
        shadowOf(Looper.getMainLooper()).idle();
        Fragment shown = main.getFragmentManager().findFragmentById(R.id.container);
        System.out.println("MainActivity shows " + shown.getClass().getSimpleName());
        assertTrue(shown instanceof MainFragment);

        View window = main.getWindow().getDecorView();
        // Sized from the laid-out decor view; createBitmap throws if either size is zero.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and the target folder has to exist or the
        // stream cannot open.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            // PNG is lossless, so the quality argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
