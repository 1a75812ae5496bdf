/*
 * Runs the app under Robolectric from a main method: JUnitCore runs the start test, prints any
 * failure and sets the exit code from the result. launch plays the system's part for the launcher
 * activity, and the static helpers move the main looper on and draw frames. The other test classes
 * reuse these helpers.
 */
package io.github.pritavio.heatupyourphone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/**
 * The app's start, with Robolectric as the Android host (not a test: the README's start command
 * runs it). It launches the manifest's launcher activity and does the system's part: the battery
 * status, the service that the activity starts and binds, the passing of time and the drawing of the screen.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    /**
     * Created on the first launch that starts a service and reused by later launches, so its state
     * outlives an activity.
     */
    private Service mService;

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Start.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // Exit status 0 only when every test passed.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        ActivityController<? extends Activity> controller = launch(batteryStatus(372, 80));
        // Four refresh rounds so the readouts carry values before they are printed.
        refresh(4);
        Activity activity = controller.get();
        for (int id : new int[] {R.id.title, R.id.currentTempBig, R.id.setTemp,
                R.id.batteryTempText, R.id.batteryPercentText, R.id.cpuUsageText}) {
            System.out.println(((TextView) activity.findViewById(id)).getText());
        }
        // Takes the activity through the rest of its lifecycle.
        controller.pause().stop().destroy();
    }

    /**
     * temperature in tenths of a degree, level in percent.
     */
    static Intent batteryStatus(int temperature, int level) {
        // Uses the plain extra names; 372 reads as 37 degrees in HeatUpService, and scale 100
        // makes the level a percent.
        return new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra("temperature", temperature).putExtra("level", level).putExtra("scale", 100);
    }

    /**
     * Sends the battery status (sticky, as Android does), then starts the launcher activity, creating
     * the service that it starts and handing its binder to bindService.
     */
    ActivityController<? extends Activity> launch(Intent batteryStatus) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Sticky, so a receiver registered later still gets this status at once.
        app.sendStickyBroadcast(batteryStatus);
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).create();
        // The service start, if any, that create() asked for.
        Intent started = shadowOf(app).getNextStartedService();
        if (started != null) {
            if (mService == null) {
                mService = Robolectric.buildService(Class.forName(started.getComponent().getClassName())
                        .asSubclass(Service.class), started).create().get();
            }
            // Each launch delivers the start command again, with start id 1.
            mService.onStartCommand(started, 0, 1);
            IBinder binder = mService.onBind(started);
            // Later bindService calls for this component receive this binder.
            shadowOf(app).setComponentNameAndServiceForBindService(started.getComponent(), binder);
        }
        // Brings the activity to a visible, focused window, then draws 16 ms of frames.
        controller.start().postCreate(null).resume().visible().windowFocusChanged(true);
        frames(controller.get(), 16);
        return controller;
    }

    Service getService() {
        return mService;
    }

    /**
     * Lets the activity's 500 ms refresh run the given number of times.
     */
    static void refresh(int times) throws InterruptedException {
        for (int i = 0; i < times; i++) {
            // 600 ms of real time, more than one 500 ms period, then runs whatever the main looper
            // holds.
            Thread.sleep(600);
            idle();
        }
    }

    /**
     * Lets the given time pass on the main thread, drawing the screen about every 16 ms.
     */
    static void frames(Activity activity, int millis) {
        View decor = activity.getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
        for (int time = 0; time < millis; time += 16) {
            // Moves the looper's clock on 16 ms, runs what falls due, then draws; 1000 ms takes 63
            // steps.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            decor.draw(canvas);
        }
    }

    static void idle() {
        // Runs everything due on the main looper now, without moving its clock.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
