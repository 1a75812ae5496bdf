/*
 * Tests Updater against a local HttpServer that answers with the JSON in mJson. Each check first
 * waits for any thread named Updater, including the one the activity starts on launch, then resets
 * the recorded dialogs and points the singleton at the local address. It waits again, so the
 * dialog post has run before the dialog is read. The tests cover the offer and its button, the
 * cases with no dialog and the params that change the next start.
 */
package io.github.pritavio.heatupyourphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import io.github.pritavio.updater.OnlineParams;
import io.github.pritavio.updater.Updater;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class UpdaterTest {
    private final Start mSystem = new Start();
    private HttpServer mServer;
    private String mUrl;
    /**
     * Volatile because the server thread reads it on each request.
     */
    private volatile String mJson;

    @Before
    public void serve() throws Exception {
        // Port 0 picks a free port, read back below for mUrl.
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/app.json", exchange -> {
            byte[] body = mJson.getBytes(StandardCharsets.UTF_8);
            // Sends a fixed-length answer with the body's byte count.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        mServer.start();
        mUrl = "http://127.0.0.1:" + mServer.getAddress().getPort() + "/app.json";
    }

    @After
    public void stop() {
        mServer.stop(0);
    }

    private static String app(int versionCode, String showAd) {
        // Version name, download address and log are fixed; versionCode and the showAd param vary
        // by test.
        return "{\"versionCode\": " + versionCode + ", \"versionName\": \"1.5\", \"url\": \"https://example.com/HeatUp.apk\","
                + " \"log\": \"更快\", \"params\": {\"showAd\": \"" + showAd + "\"}}";
    }

    private static void awaitChecks() throws InterruptedException {
        // Joins every thread named Updater, waiting up to 15 s for each.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("Updater")) {
                thread.join(15000);
            }
        }
        // Then runs the posted dialog on the main looper.
        Start.idle();
    }

    /**
     * Runs the check against the given address, after the activity's own, and returns the dialog it
     * left, if any.
     */
    private static AlertDialog check(Activity activity, String url) throws Exception {
        // Waits out the activity's own check so that its dialog cannot be taken for this one's.
        awaitChecks();
        // Clears the latest dialog, so null means this check showed none.
        ShadowAlertDialog.reset();
        Updater.getInstance(activity).setUpdateUrl(url);
        Updater.getInstance(activity).checkUpdate();
        awaitChecks();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void aNewerVersionIsOfferedAndItsButtonOpensTheAddress() throws Exception {
        Activity activity = mSystem.launch(Start.batteryStatus(300, 50)).get();
        // One above the build's version code, so an update is offered.
        mJson = app(BuildConfig.VERSION_CODE + 1, "false");

        AlertDialog dialog = check(activity, mUrl);
        assertEquals("发现新版本 1.5", shadowOf(dialog).getTitle().toString());
        // The positive button starts a view intent for the url.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Start.idle();
        Intent download = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals("https://example.com/HeatUp.apk", download.getDataString());
    }

    @Test
    public void noDialogWhenUpToDateUnreachableOrNotJson() throws Exception {
        Activity activity = mSystem.launch(Start.batteryStatus(300, 50)).get();
        // An equal version code is not newer.
        mJson = app(BuildConfig.VERSION_CODE, "false");
        assertNull(check(activity, mUrl));
        // Not JSON: the parse fails and the check only logs.
        mJson = "<html></html>";
        assertNull(check(activity, mUrl));
        // With the server stopped the connection fails.
        mServer.stop(0);
        assertNull(check(activity, mUrl));
    }

    @Test
    public void showAdFromTheJsonTurnsTheAdOnAtTheNextStart() throws Exception {
        ActivityController<? extends Activity> controller = mSystem.launch(Start.batteryStatus(300, 50));
        // Before this test's check, showAd reads as false.
        assertEquals("false", OnlineParams.get("showAd", "false"));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // Up to date, so no dialog, but the params are still saved.
        mJson = app(BuildConfig.VERSION_CODE, "true");
        check(controller.get(), mUrl);
        assertEquals("true", OnlineParams.get("showAd", "false"));

        controller.pause().stop().destroy();
        // The next launch reads showAd as true, and its latest dialog carries the ad message.
        mSystem.launch(Start.batteryStatus(300, 50));
        assertEquals("广告（占位）", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
