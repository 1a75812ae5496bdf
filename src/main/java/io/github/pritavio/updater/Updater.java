/*
 * Singleton that fetches a JSON document from the set URL on a background thread and stores its
 * "params" through OnlineParams. When the document's versionCode is above
 * BuildConfig.VERSION_CODE, it posts a dialog to the main thread that offers to open the download
 * address. getInstance replaces the stored context on every call and initialises OnlineParams, so
 * the dialog uses the context of the latest caller.
 */
package io.github.pritavio.updater;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import io.github.pritavio.heatupyourphone.BuildConfig;

/**
 * Checks the update URL for a newer version and offers it in a dialog on the latest context given.
 * The same JSON carries the online parameters that OnlineParams answers.
 */
public class Updater {
    private static final String TAG = Updater.class.getSimpleName();
    private static final int TIMEOUT_MS = 10000;
    /**
     * One instance per process; getInstance is synchronized so only one is made.
     */
    private static Updater sInstance;
    private Context mContext;
    private String mUpdateUrl;

    public static synchronized Updater getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new Updater();
        }
        // The newest context replaces the old one, so the dialog shows on the screen that asked
        // last.
        sInstance.mContext = context;
        OnlineParams.init(context);
        return sInstance;
    }

    public void setUpdateUrl(String updateUrl) {
        mUpdateUrl = updateUrl;
    }

    /**
     * Fetches {"versionCode", "versionName", "url", "log", "params"} off the main thread.
     */
    public void checkUpdate() {
        // Read once into a final local, so a later setUpdateUrl does not change a check that is
        // already running.
        final String updateUrl = mUpdateUrl;
        // The thread is named "Updater"; UpdaterTest finds and joins it by that name.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final JSONObject app = new JSONObject(fetch(updateUrl));
                    // Params are saved before the version test, so they are stored even when no
                    // update is offered.
                    JSONObject params = app.optJSONObject("params");
                    if (params != null) {
                        OnlineParams.save(params);
                    }
                    // getInt throws JSONException when versionCode is missing; like a failed
                    // fetch, that only ends in the log.
                    if (app.getInt("versionCode") <= BuildConfig.VERSION_CODE) {
                        Log.i(TAG, "up to date");
                        return;
                    }
                    // The dialog is built on the main thread, hence the post to the main looper.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            showDialog(app);
                        }
                    });
                } catch (IOException | JSONException e) {
                    Log.w(TAG, "update check failed: " + updateUrl, e);
                }
            }
        }, "Updater").start();
    }

    private static String fetch(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        try (InputStream in = connection.getInputStream(); Scanner scanner = new Scanner(in, "UTF-8")) {
            // With \A, the start of input, as the delimiter, next() returns the whole body; an
            // empty body is rejected by the JSON parse.
            return scanner.useDelimiter("\\A").hasNext() ? scanner.next() : "";
        } finally {
            // Runs after the stream is closed, also when reading fails.
            connection.disconnect();
        }
    }

    private void showDialog(JSONObject app) {
        final String url = app.optString("url");
        new AlertDialog.Builder(mContext)
                .setTitle("发现新版本 " + app.optString("versionName"))
                .setMessage(app.optString("log"))
                .setPositiveButton("更新", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Opens the address with ACTION_VIEW, leaving the download to whichever
                        // app handles it.
                        mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }
}
