/*
 * Keeps the CPU busy to raise the battery temperature to a target. A sticky battery receiver keeps
 * mCurrentTemp and mBattery current. setStarted(true) starts one thread per available processor
 * running mHeatTask, which spins while the temperature is below mTargetTemp and sleeps in REST_MS
 * steps otherwise. setStarted(false) clears the flag and interrupts the threads, and onDestroy
 * does the same before unregistering. Clients bind, get the instance through LocalBinder and call
 * its getters and setters directly.
 */
package io.github.pritavio.heatupyourphone.services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Warms the phone: while started and the battery is below the target temperature, one thread per
 * core keeps the CPU busy. The state lives here, so heating goes on after the screen closes.
 */
public class HeatUpService extends Service {
    private static final String TAG = HeatUpService.class.getSimpleName();
    /**
     * Gap between the two /proc/stat readings in getCpuUsage; the caller's thread is blocked for
     * this long.
     */
    private static final long CPU_SAMPLE_MS = 250;
    /**
     * A resting heater sleeps this long, so a drop below the target can take up to this long to
     * start a busy pass.
     */
    private static final long REST_MS = 500;

    /**
     * In-process binder: it hands back the service object itself.
     */
    public class LocalBinder extends Binder {
        public HeatUpService getService() {
            return HeatUpService.this;
        }
    }

    private final IBinder mBinder = new LocalBinder();
    /**
     * Threads of the last setStarted(true); only touched inside the synchronized setStarted.
     */
    private final List<Thread> mHeaters = new ArrayList<>();
    /**
     * These fields are written on the main thread or by callers and read by the heater threads,
     * hence volatile.
     */
    private volatile boolean mStarted;
    private volatile int mTargetTemp;
    private volatile int mCurrentTemp;
    private volatile int mBattery;
    private double mHeat;

    private final BroadcastReceiver mBatteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            readBattery(intent);
        }
    };

    private final Runnable mHeatTask = new Runnable() {
        @Override
        public void run() {
            // Checked after each busy pass or rest, so a busy thread sees a stop within one pass
            // even though the interrupt does not reach it.
            while (mStarted) {
                // Temperatures are whole degrees, so 34.9 reads as 34 and keeps heating toward 35,
                // while 35.0 rests.
                if (mCurrentTemp < mTargetTemp) {
                    double heat = 0;
                    // About two million square roots per pass; the sum is kept in mHeat after the
                    // loop.
                    for (int i = 1; i < 2000000; i++) {
                        heat += Math.sqrt(i);
                    }
                    mHeat = heat;
                } else {
                    try {
                        Thread.sleep(REST_MS);
                    } catch (InterruptedException e) {
                        // An interrupt during the rest ends the thread at once.
                        return;
                    }
                }
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // The battery broadcast is sticky: registering returns the latest status at once.
        readBattery(registerReceiver(mBatteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED)));
    }

    @Override
    public void onDestroy() {
        // Stops and interrupts the heaters before the receiver is removed, so the threads do not
        // run past the service.
        setStarted(false);
        unregisterReceiver(mBatteryReceiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Null when no battery status has been broadcast yet; the values then stay as they are.
     */
    private void readBattery(Intent status) {
        if (status == null) {
            return;
        }
        // The temperature extra is in tenths of a degree Celsius.
        mCurrentTemp = status.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0) / 10;
        // Level scaled to a percent in integer arithmetic: level 40 on scale 50 gives 80.
        mBattery = status.getIntExtra(BatteryManager.EXTRA_LEVEL, 0) * 100
                / status.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
    }

    public int getCurrentTemp() {
        return mCurrentTemp;
    }

    public int getBattery() {
        return mBattery;
    }

    /**
     * Busy jiffies over all jiffies of /proc/stat between two readings CPU_SAMPLE_MS apart, so this
     * blocks; 0 when /proc/stat cannot be read.
     */
    public int getCpuUsage() {
        try {
            long[] first = readCpuTimes();
            Thread.sleep(CPU_SAMPLE_MS);
            long[] second = readCpuTimes();
            long total = second[0] - first[0];
            long idle = second[1] - first[1];
            // Example: 400 jiffies passed with 100 of them idle gives (400 - 100) * 100 / 400 =
            // 75. No elapsed jiffies gives 0 rather than a division by zero.
            return total > 0 ? (int) ((total - idle) * 100 / total) : 0;
        } catch (IOException | InterruptedException e) {
            Log.w(TAG, "CPU usage unknown", e);
            return 0;
        }
    }

    /**
     * Returns {all jiffies, idle jiffies} from the "cpu" line: user nice system idle iowait irq
     * softirq steal (the guest times after them are already counted in user and nice).
     */
    private static long[] readCpuTimes() throws IOException {
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/stat"))) {
            // The first line of /proc/stat is the aggregate cpu line; fields[0] is its label.
            String[] fields = reader.readLine().trim().split("\\s+");
            long total = 0;
            // Sums at most the eight fields named above, fewer if the line is shorter.
            for (int i = 1; i <= 8 && i < fields.length; i++) {
                total += Long.parseLong(fields[i]);
            }
            // Idle plus iowait, fields 4 and 5, count as not busy.
            return new long[] {total, Long.parseLong(fields[4]) + Long.parseLong(fields[5])};
        }
    }

    public void setTargetTemp(int targetTemp) {
        mTargetTemp = targetTemp;
    }

    public boolean isStarted() {
        return mStarted;
    }

    public synchronized void setStarted(boolean started) {
        // A repeat of the current state does nothing, so heaters are never started twice.
        if (started == mStarted) {
            return;
        }
        mStarted = started;
        if (started) {
            // One heater per processor available at this moment.
            for (int i = 0; i < Runtime.getRuntime().availableProcessors(); i++) {
                Thread heater = new Thread(mHeatTask, "HeatUp-" + i);
                heater.start();
                mHeaters.add(heater);
            }
        } else {
            for (Thread heater : mHeaters) {
                // The interrupt only wakes sleeping heaters; busy ones end through mStarted,
                // already false here.
                heater.interrupt();
            }
            // The list is emptied without joining; threads may still be finishing a pass.
            mHeaters.clear();
        }
    }
}
