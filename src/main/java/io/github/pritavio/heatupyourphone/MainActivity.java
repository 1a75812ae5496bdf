/*
 * Hosts the heating screen. A slider picks a target temperature between 10 and 70, which is saved
 * in shared preferences and handed to HeatUpService, and a button starts or stops that service's
 * heating. The service is started in onCreate but bound only while the activity is resumed. During
 * that span a 500 ms timer reads battery temperature, battery level and CPU usage from it and
 * refreshes the text and the CPU line chart. The content is two pages in a nested scroll view
 * whose heights are set on window focus, and a title behaviour snaps scrolling to one page or the
 * other.
 */
package io.github.pritavio.heatupyourphone;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qq.e.ads.interstitial.InterstitialAD;
import com.qq.e.ads.interstitial.InterstitialADListener;
import com.umeng.analytics.MobclickAgent;

import io.github.pritavio.heatupyourphone.behaviors.HeaderBehavior;
import io.github.pritavio.heatupyourphone.behaviors.TitleBehavior;
import io.github.pritavio.heatupyourphone.services.HeatUpService;
import io.github.pritavio.linechart.LineChart;
import io.github.pritavio.updater.OnlineParams;
import io.github.pritavio.updater.Updater;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends AppCompatActivity {
    private static final String TAG = MainActivity.class.getSimpleName();
    /**
     * Preference key for the target temperature, stored as an int.
     */
    private static final String PREF_TARGET_TEMP = "target_temp";
    private static final String QQ_APP_ID = "YOUR_QQ_APP_ID";
    private static final String QQ_AD_ID = "YOUR_QQ_AD_ID";
    private FrameLayout mPage1;
    private FrameLayout mPage2;
    private LineChart mLineChart;
    private HeaderBehavior mHeaderBehavior;
    private TextView mTitleView;
    private TitleBehavior mTitleBehavior;
    private NestedScrollView mScrollView;
    private GradientSlider mSlider;
    private FloatingActionButton mStartButton;
    private TextView mBatteryTempTextView;
    private TextView mBatteryPercentTextView;
    private TextView mCpuUsageTextView;
    private TextView mCurrentTempBig;
    private ImageView mArrow;
    private boolean mRunning;
    private Timer mTimer;
    /**
     * Shown until the service or a battery broadcast supplies a reading.
     */
    private int mCurrentTemp = 37;
    private int mBatteryPercent;
    private float mCurrTempPercent;
    private int mCpuUsage;
    private TextView mSetTempView;
    private TextView mSetTempView2;
    private ImageView mTriangleView;
    private float mMaxTemp = 60;
    private HeatUpService mHeatUpService;
    private boolean mIsUp = true;
    private SharedPreferences mSharedPreferences;
    /**
     * Pages in scroll order; scrollToPage adds up the extents of the pages before its target.
     */
    private List<FrameLayout> mPages = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // 检查更新
        Updater.getInstance(this).setUpdateUrl("https://raw.githubusercontent.com/example-dev/example-dev.github.com/master/api/apps/HeatUp/app.json");
        Updater.getInstance(this).checkUpdate();

        // 读取是否显示广告的在线参数
        String showAd = OnlineParams.get("showAd", "false");
        // This value is only logged; the ad block below reads the flag again.
        Log.d(TAG, "showAd " + showAd);

        mSharedPreferences = getSharedPreferences("Settings", MODE_PRIVATE);
        // Falls back to 45 degrees when nothing has been saved yet.
        int targetTemp = mSharedPreferences.getInt(PREF_TARGET_TEMP, 45);


        mLineChart = findViewById(R.id.lineChart);
        mPage1 = findViewById(R.id.page1);
        mPage2 = findViewById(R.id.page2);
        mPages.add(mPage1);
        mPages.add(mPage2);

        mTitleView = findViewById(R.id.title);
        mScrollView = findViewById(R.id.scrollView);
        mSlider = findViewById(R.id.gradientSlider);
        mSetTempView = findViewById(R.id.setTemp);
        mStartButton = findViewById(R.id.startButton);
        mSetTempView2 = findViewById(R.id.setTemp2);
        // The second label appears only while dragging, as set by the drag listener.
        mSetTempView2.setVisibility(View.GONE);

        mTriangleView = findViewById(R.id.triangle);

        mBatteryTempTextView = findViewById(R.id.batteryTempText);
        mBatteryPercentTextView = findViewById(R.id.batteryPercentText);
        mCpuUsageTextView = findViewById(R.id.cpuUsageText);
        mCurrentTempBig = findViewById(R.id.currentTempBig);
        mArrow = findViewById(R.id.arrow);


        // CPU usage is a percentage, so the axis runs 0 to 100, and the format prints a value of
        // 42 as CPU:42%.
        mLineChart.setMinYValue(0);
        mLineChart.setMaxYValue(100);
        mLineChart.setValueFormat("CPU:%d%%");

        // The casts assume the layout attaches a HeaderBehavior to the chart and a TitleBehavior
        // to the title.
        mHeaderBehavior = (HeaderBehavior)((CoordinatorLayout.LayoutParams)mLineChart.getLayoutParams()).getBehavior();

        CoordinatorLayout.LayoutParams titleViewLp = (CoordinatorLayout.LayoutParams)mTitleView.getLayoutParams();
        mTitleBehavior = (TitleBehavior)titleViewLp.getBehavior();
        // When title scrolling settles, a zoomed-out title snaps to page 1 and moves the header
        // up; otherwise it returns to page 0 and moves the header down.
        mTitleBehavior.setTitleBehaviorListener(new TitleBehavior.TitleBehaviorListener() {
            @Override
            public void onStopScroll(TitleBehavior behavior) {
                Log.d(TAG, "mTitleBehavior onStopScroll");
                if (behavior.isZoomOut()) {
                    scrollToPage(1);
                    mHeaderBehavior.smoothUp();
                } else {
                    scrollToPage(0);
                    mHeaderBehavior.smoothDown();
                }
            }
        });

        // The range must be set before the setValue call further down, because setValue clamps and
        // places the thumb against the current range.
        mSlider.setMinValue(10);
        mSlider.setMaxValue(70);

        mSlider.setOnSliderValueChangedListener(new GradientSlider.OnSliderValueChangedListener() {
            @Override
            public void onValueChanged(GradientSlider slider, float value, boolean fromUser) {
                SharedPreferences.Editor editor = mSharedPreferences.edit();
                editor.putInt(PREF_TARGET_TEMP, (int) value);
                editor.apply();
                mSetTempView.setText((int)value + "℃");
                mSetTempView2.setText((int)value + "℃");
                if (mHeatUpService != null) {
                    mHeatUpService.setTargetTemp((int) value);
                }
            }
        });
        mSlider.setOnPositionChangedListener(new GradientSlider.OnPositionChangedListener() {
            @Override
            public void onPositionChanged(float x) {
                // x is the thumb position in the slider's parent; subtracting half of each view's
                // width centres the label and the triangle marker over it.
                mSetTempView.setX(x - mSetTempView.getWidth()/2);
                mSetTempView2.setX(x - mSetTempView2.getWidth()/2);
                mTriangleView.setX(x - mTriangleView.getWidth()/2);
            }
        });
        mSlider.setOnDragListener(new GradientSlider.OnDragListener() {
            @Override
            public void onStartDrag(GradientSlider slider) {
                mSetTempView.setVisibility(View.GONE);
                mSetTempView2.setVisibility(View.VISIBLE);
                mTriangleView.setVisibility(View.GONE);
            }

            @Override
            public void onDragging(GradientSlider slider) {

            }

            @Override
            public void onEndDrag(GradientSlider slider) {
                mSetTempView.setVisibility(View.VISIBLE);
                mSetTempView2.setVisibility(View.GONE);
                mTriangleView.setVisibility(View.VISIBLE);
            }
        });
        // Fires the value listener with fromUser false, which fills both labels and rewrites the
        // same preference.
        mSlider.setValue(targetTemp);


        mStartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks before the service connects are ignored. Starting pushes the slider's
                // current value first, so the service heats toward what is shown.
                if (mHeatUpService == null) return;
                if (!mHeatUpService.isStarted()) {
                    mHeatUpService.setTargetTemp((int) mSlider.getValue());
                    mHeatUpService.setStarted(true);
                } else {
                    mHeatUpService.setStarted(false);
                }
                refreshViews();
            }
        });


        // start service
        Intent intent = new Intent(this, HeatUpService.class);
        // A started service keeps running after the unbind in onPause, and the bind in onResume,
        // which has no auto-create flag, relies on this instance.
        startService(intent);



        // 显示广告
        if (OnlineParams.get("showAd", "false").equals("true")) {
            Log.d(TAG, "显示广告");
            // The ad is shown as soon as it has loaded; the other callbacks only log or do
            // nothing.
            final InterstitialAD iad = new InterstitialAD(this, QQ_APP_ID, QQ_AD_ID);
            iad.setADListener(new InterstitialADListener() {
                @Override
                public void onADReceive() {
                    Log.d(TAG, "onADReceive");
                    iad.show();
                }

                @Override
                public void onNoAD(int i) {
                    Log.d(TAG, "onNoAD");
                }

                @Override
                public void onADOpened() {
                    Log.d(TAG, "onADReceive");
                }

                @Override
                public void onADExposure() {

                }

                @Override
                public void onADClicked() {

                }

                @Override
                public void onADLeftApplication() {

                }

                @Override
                public void onADClosed() {

                }
            });
            iad.loadAD();
        }

    }

    /**
     * The battery-changed broadcast is sticky, so registering in onResume delivers the latest one
     * at once. Its temperature extra is in tenths of a degree, so 352 becomes 35 after truncation.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED)) {
                final int temp = intent.getIntExtra("temperature", 0);
                MainActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mCurrentTemp = temp / 10;
                    }
                });
            }
        }
    };

    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // On connect, the service's target is aligned with the slider, and temperature and
            // battery level are read once.
            mHeatUpService = ((HeatUpService.LocalBinder)service).getService();
            mHeatUpService.setTargetTemp((int) mSlider.getValue());
            mCurrentTemp = mHeatUpService.getCurrentTemp();
            mBatteryPercent = mHeatUpService.getBattery();

            // CPU usage is read on a separate thread, and only the chart update goes back to the
            // UI thread.
            Thread getCPUThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    mCpuUsage = mHeatUpService.getCpuUsage();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            updateLineChart();
                        }
                    });
                }
            });
            getCPUThread.start();

            MainActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Sets the button icon and the text from the values just read.
                    refreshViews();
                    refreshText();
                }
            });
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // With the reference cleared, the click handler and the timer skip the service.
            mHeatUpService = null;
        }
    };

    /**
     * Expects a bound service; both callers reach this only with mHeatUpService set. The selected
     * state is set together with the icon and is true while heating.
     */
    private void refreshViews() {
        if (mHeatUpService.isStarted()) {
            mStartButton.setImageResource(R.drawable.ic_pause);
            mStartButton.setSelected(true);
        } else {
            mStartButton.setImageResource(R.drawable.ic_start);
            mStartButton.setSelected(false);
        }
    }

    /**
     * Shows the fields last written by the timer, the battery receiver or the connection callback,
     * as battery temperature, battery level and CPU usage.
     */
    private void refreshText() {
        mBatteryTempTextView.setText("电池温度: " + mCurrentTemp+"℃");
        mCurrentTempBig.setText(mCurrentTemp + "℃");
        mBatteryPercentTextView.setText("电池电量: " + mBatteryPercent+"%");
        mCpuUsageTextView.setText("CPU使用率: " + mCpuUsage+"%");
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Sizes are set here because the scroll view has real heights once the window has focus;
        // this runs again on each focus gain.
        if (hasFocus) {
            LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, mScrollView.getHeight());
            mPage1.setLayoutParams(lp1);

            // Page two fills what stays visible below the collapsed chart. Example: a 1600 px
            // scroll view, a 600 px chart and a header scroll distance of 400 leave 200 px of
            // chart, so page two is 1400 px tall.
            int page2Height = mScrollView.getHeight() - (mLineChart.getHeight() - (int)mHeaderBehavior.getScrollDistance());

            LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, page2Height);
            mPage2.setLayoutParams(lp2);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A new Timer is made on each resume because onPause cancels the old one, and a cancelled
        // Timer cannot be scheduled again.
        mTimer = new Timer();
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Runs on the timer's thread immediately and then every 500 ms; the service is
                // read there, and only the view updates are posted to the UI thread.
                if (mHeatUpService != null) {
                    mCurrentTemp = mHeatUpService.getCurrentTemp();
                    mBatteryPercent = mHeatUpService.getBattery();
                    mCpuUsage = mHeatUpService.getCpuUsage();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            refreshText();
                            updateLineChart();
                        }
                    });
                }
            }
        }, 0, 500);

        Intent intent = new Intent(this, HeatUpService.class);
        // Flags 0 bind only to a service that is already running, here the one started in
        // onCreate; onServiceConnected fires once bound.
        bindService(intent, mServiceConnection, 0);
        registerReceiver(mBroadcastReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

        // umeng
        MobclickAgent.setDebugMode(true);
        // Paired with the onPause call below to mark the analytics session.
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops polling and releases the binding and receiver that onResume set up; the next
        // resume creates them again.
        mTimer.cancel();
        unbindService(mServiceConnection);
        unregisterReceiver(mBroadcastReceiver);

        MobclickAgent.onPause(this);
    }

    protected void updateLineChart() {
        // Appends one sample per call, from each timer tick and once after connecting.
        mLineChart.addValue(mCpuUsage);
    }

    /**
     * The target y adds up each earlier page's top plus its height: index 0 gives 0, and index 1
     * with page one at 0 and 1600 tall gives 1600. Over 300 ms the arrow fades out on the last
     * page and back in on any other.
     */
    protected void scrollToPage(int index) {
        float y = 0;
        for (int i = index - 1; i >= 0; i--) {
            float startY = mPages.get(i).getY();
            y += startY + mPages.get(i).getHeight();
        }
        mScrollView.smoothScrollTo(0, (int) y);
        if (index == mPages.size()-1) {
            ViewCompat.animate(mArrow).alpha(0).setDuration(300).start();
        } else {
            ViewCompat.animate(mArrow).alpha(1).setDuration(300).start();
        }
    }
}
