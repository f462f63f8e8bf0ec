/*
 * Runs the app once from a cold start under Robolectric and reports what a user would see. start()
 * brings up the WebApiServer and calls setUpDevice() to reset process-wide state. It then builds
 * MainActivity through its full lifecycle and calls settle() to drive the main looper and drawing
 * until background work is quiet. Only after that are the visible texts printed and the decor view
 * rendered to a PNG. settle() and setUpDevice() are public and static so other tests reuse them;
 * settle() keeps no state of its own and reads the looper, the resumed activities' loaders and the
 * AsyncTask pool afresh each round.
 */
package jp.jalvedor.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.provider.FirebaseInitProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.gms.common.ShadowGoogleApiAvailability;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.concurrent.ThreadPoolExecutor;

import hotchemi.android.rate.AppRate;
import jp.co.evvetro.ppsdk.core.PPSDKManager;
import jp.jalvedor.android.surface.MainActivity;
import sdkcore.SdkCore;
import stubserver.WebApiServer;
import taskqueue.JobManager;

/**
 * The start: does the launcher's part under Robolectric. Starts the stand-in web API server,
 * creates the app (Robolectric makes App from the manifest, then its providers) and launches
 * MainActivity, lets the main looper and the background loads run, prints the visible texts and
 * writes the screen to target/start.png.
 * Run: mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        // The server is started before anything else so the app's first requests at launch find
        // it; the finally below stops it even when a step throws, which frees port 8089 for the
        // next test class.
        WebApiServer server = WebApiServer.start(8089, Paths.get("stubs/data"));
        try {
            setUpDevice();
            // setup() takes the activity through create, start, post-create, resume and visible,
            // so its windows are laid out before settle() runs.
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            settle();
            // Every attached window is walked, not only the activity's, so texts in dialogs or
            // other windows are printed too.
            for (View root : WindowManagerGlobal.getInstance().getWindowViews()) printTexts(root);
            // The path is relative to the working directory; FileOutputStream throws if the target
            // directory does not exist.
            try (OutputStream out = new FileOutputStream("target/start.png")) {
                draw(activity.getWindow().getDecorView()).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screenshot: target/start.png");
        } finally {
            server.stop();
        }
    }

    /**
     * The device's part before the app starts: the system creates Firebase's provider when the
     * process starts (Robolectric leaves that to the caller), Google Play services are
     * present and up to date, as on a device that has them, and the process is new.
     */
    public static void setUpDevice() throws ReflectiveOperationException {
        // Registers the provider under that authority and runs its onCreate, as the system would
        // before any activity is created.
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "jp.jalvedor.android.railwaymap.firebaseinitprovider");
        ShadowGoogleApiAvailability playServices = Shadow.extract(GoogleApiAvailability.getInstance());
        // With SUCCESS the app's checks for Google Play services find them available.
        playServices.setIsGooglePlayServicesAvailable(ConnectionResult.SUCCESS);
        // A new process: Robolectric keeps static fields from one run to the next, so the second
        // SDK core starts again for this app (as App.onCreate started it) and android-rate's
        // instance of an earlier run is gone.
        SdkCore.Companion.setInstance(null);
        JobManager.Companion.setInstance(null);
        PPSDKManager.init(RuntimeEnvironment.getApplication());
        // AppRate keeps its instance in a private static field, so only reflection can clear it;
        // getDeclaredField throws NoSuchFieldException if no field of that name exists.
        Field rate = AppRate.class.getDeclaredField("singleton");
        rate.setAccessible(true);
        rate.set(null, null);
    }

    /**
     * Does what the device does between the app's steps: runs the main looper with its clock going
     * forward (so that transitions end) and draws the windows as frames, until the background loads
     * have answered and nothing is due soon.
     */
    public static void settle() throws InterruptedException {
        // Ends after five rounds in a row judged idle, or after 300 rounds in all. At 100 ms of
        // looper time per round that caps one call at 30 s of simulated time, and the 20 ms sleeps
        // make even a quick settle take at least 100 ms of wall time.
        for (int quiet = 0, i = 0; quiet < 5 && i < 300; i++) {
            Duration next = shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime();
            // Idleness is judged before this round's tasks run: either no task is queued (a zero
            // duration) or the next one is more than a second of uptime away, and also no loader
            // is running and no AsyncTask thread is busy. Example: at uptime 10000 ms, a task due
            // at 10500 ms counts as busy and resets quiet to 0, while one due at 11200 ms counts
            // as quiet.
            boolean idle = (next.isZero() || next.toMillis() > SystemClock.uptimeMillis() + 1000)
                    && loadersIdle() && ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0;
            // Advancing the clock 100 ms runs every task due in that span, which is what lets
            // animations and delayed posts finish.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // Each window is drawn as a frame would be, so work that views do only while drawing
            // also runs.
            for (View root : WindowManagerGlobal.getInstance().getWindowViews()) draw(root);
            quiet = idle ? quiet + 1 : 0;
            // The real-time pause gives background threads such as loaders, the AsyncTask pool and
            // timers wall-clock time to answer between rounds.
            Thread.sleep(20);
        }
    }

    // No web API request of a shown activity is waiting for its reply.
    static boolean loadersIdle() {
        // Only resumed activities are asked; each is cast to FragmentActivity, so a resumed
        // activity of another kind would throw ClassCastException.
        for (Activity activity : ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED)) {
            if (LoaderManager.getInstance((FragmentActivity) activity).hasRunningLoaders()) return false;
        }
        return true;
    }

    static Bitmap draw(View root) {
        // createBitmap rejects a zero width or height, so a view not yet laid out is drawn into a
        // 1×1 bitmap instead.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        return bitmap;
    }

    static void printTexts(View v) {
        // A hidden view, or one wholly off screen, is skipped together with all its children, so
        // texts of pages or panels out of sight are never printed.
        if (!v.isShown() || !v.getGlobalVisibleRect(new Rect())) return;
        // Empty texts are left out; the output follows the depth-first order of the view tree.
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) System.out.println(((TextView) v).getText());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) printTexts(((ViewGroup) v).getChildAt(i));
        }
    }
}
