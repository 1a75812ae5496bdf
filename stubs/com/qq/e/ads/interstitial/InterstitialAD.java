/*
 * Stand-in for the ad service's SDK, which no registry serves: not the real SDK. It fetches no ad:
 * loadAD delivers one placeholder ad on the main thread, and show puts it up in a plain dialog
 * that says it is an ad.
 */
package com.qq.e.ads.interstitial;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

/**
 * Ignores appId and posId and never calls onNoAD, unlike the real SDK, which requests an ad for
 * that placement and can report a failed load.
 */
public class InterstitialAD {
    private final Activity mActivity;
    private InterstitialADListener mListener;

    public InterstitialAD(Activity activity, String appId, String posId) {
        mActivity = activity;
    }

    public void setADListener(InterstitialADListener listener) {
        mListener = listener;
    }

    public void loadAD() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                mListener.onADReceive();
            }
        });
    }

    public void show() {
        AlertDialog dialog = new AlertDialog.Builder(mActivity)
                .setMessage("广告（占位）")
                .setPositiveButton("关闭", null)
                .create();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                mListener.onADClosed();
            }
        });
        dialog.show();
        mListener.onADOpened();
        mListener.onADExposure();
    }
}
