/*
 * Robolectric tests of MainActivity as launched through Start, which sends the battery status and
 * wires up HeatUpService. They cover the views and their defaults, the slider that sets and stores
 * the target, and the start button that drives the service. They also cover the readouts and
 * chart, the scroll snapping of HeaderBehavior and TitleBehavior, and the analytics record of a
 * pause. JUnit makes a new instance per test, so each test gets a fresh Start and service.
 */
package io.github.pritavio.heatupyourphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.widget.NestedScrollView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import io.github.pritavio.heatupyourphone.behaviors.HeaderBehavior;
import io.github.pritavio.heatupyourphone.behaviors.TitleBehavior;
import io.github.pritavio.heatupyourphone.services.HeatUpService;
import io.github.pritavio.linechart.LineChart;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Keeps the service across launches inside one test, so a second launch reuses it.
     */
    private final Start mSystem = new Start();

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static int image(Activity activity, int id) {
        // Reads which drawable resource the button shows, through Robolectric's shadow.
        return shadowOf(((FloatingActionButton) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static CoordinatorLayout.Behavior<?> behavior(Activity activity, int id) {
        return ((CoordinatorLayout.LayoutParams) activity.findViewById(id).getLayoutParams()).getBehavior();
    }

    private static void touch(View view, int action, long time, float x, float y) {
        // Down time and event time are equal; the event is recycled after dispatch.
        MotionEvent event = MotionEvent.obtain(time, time, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void opensFromTheManifestWithItsViews() throws Exception {
        // 37.2 degrees at 80 percent.
        Activity activity = mSystem.launch(Start.batteryStatus(372, 80)).get();

        assertTrue(activity instanceof MainActivity);
        assertTrue(behavior(activity, R.id.lineChart) instanceof HeaderBehavior);
        assertTrue(behavior(activity, R.id.title) instanceof TitleBehavior);
        assertEquals("HeatUp", text(activity, R.id.title));
        // With no stored target the label reads 45.
        assertEquals("45℃", text(activity, R.id.setTemp));
        assertEquals(R.drawable.ic_start, image(activity, R.id.startButton));
    }

    @Test
    public void dragSetsTheTargetAndTheNextStartRestoresIt() throws Exception {
        ActivityController<? extends Activity> controller = mSystem.launch(Start.batteryStatus(372, 80));
        Activity activity = controller.get();
        GradientSlider slider = activity.findViewById(R.id.gradientSlider);
        View label = activity.findViewById(R.id.setTemp);
        // Both icons have one size, so the middle of the slider is the middle of 10..70.
        float x = slider.getWidth() / 2f;
        long time = SystemClock.uptimeMillis();

        // While pressed, the second label shows and the triangle hides.
        touch(slider, MotionEvent.ACTION_DOWN, time, x, 10);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.setTemp2).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.triangle).getVisibility());
        touch(slider, MotionEvent.ACTION_UP, time + 100, x, 10);
        // Lets the release settle over 16 ms of frames.
        Start.frames(activity, 16);

        assertEquals(View.VISIBLE, label.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.setTemp2).getVisibility());
        assertEquals("40℃", text(activity, R.id.setTemp));
        // The label ends centred over the touch point, within one pixel.
        assertEquals(slider.getLeft() + x, label.getX() + label.getWidth() / 2f, 1);
        // The value is stored under target_temp in the Settings preferences.
        assertEquals(40, activity.getSharedPreferences("Settings", Context.MODE_PRIVATE).getInt("target_temp", 0));

        // A full teardown and a new launch check that the target comes back from preferences.
        controller.pause().stop().destroy();
        Activity next = mSystem.launch(Start.batteryStatus(372, 80)).get();
        assertEquals("40℃", text(next, R.id.setTemp));
        assertEquals(40, ((GradientSlider) next.findViewById(R.id.gradientSlider)).getValue(), 0);
    }

    @Test
    public void startButtonStartsAndStopsHeating() throws Exception {
        ActivityController<? extends Activity> controller = mSystem.launch(Start.batteryStatus(300, 80));
        Activity activity = controller.get();
        // The same service object stays across the launches in this test.
        HeatUpService service = (HeatUpService) mSystem.getService();

        activity.findViewById(R.id.startButton).performClick();
        assertTrue(service.isStarted());
        assertEquals(R.drawable.ic_pause, image(activity, R.id.startButton));
        assertTrue(HeatUpServiceTest.heaterCpuMillis(300) > 100);

        // Heating goes on after the screen closes, and the next screen shows it.
        controller.pause().stop().destroy();
        assertTrue(HeatUpServiceTest.heaterCpuMillis(300) > 100);
        activity = mSystem.launch(Start.batteryStatus(300, 80)).get();
        // The new screen takes the started state from the running service.
        assertEquals(R.drawable.ic_pause, image(activity, R.id.startButton));

        activity.findViewById(R.id.startButton).performClick();
        assertFalse(service.isStarted());
        assertEquals(R.drawable.ic_start, image(activity, R.id.startButton));
        // After the stop the heater threads end.
        assertTrue(HeatUpServiceTest.heatersEnded());
    }

    @Test
    public void readoutsShowTheBatteryAndTheCpuUsage() throws Exception {
        ActivityController<? extends Activity> controller = mSystem.launch(Start.batteryStatus(372, 80));
        Activity activity = controller.get();
        // Two refresh rounds let the readouts pick up the battery status.
        Start.refresh(2);
        // 372 tenths shows as 37 after integer division.
        assertEquals("电池温度: 37℃", text(activity, R.id.batteryTempText));
        assertEquals("37℃", text(activity, R.id.currentTempBig));
        assertEquals("电池电量: 80%", text(activity, R.id.batteryPercentText));

        // 40.1 degrees and 75 percent, sent while the screen is up.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(Start.batteryStatus(401, 75));
        Start.refresh(2);
        assertEquals("电池温度: 40℃", text(activity, R.id.batteryTempText));
        assertEquals("电池电量: 75%", text(activity, R.id.batteryPercentText));

        // Once the refresh has stopped, the text and the chart show the same last reading.
        controller.pause();
        Start.refresh(1);
        // Strips the label prefix, leaving the number and percent sign.
        String usage = text(activity, R.id.cpuUsageText).replace("CPU使用率: ", "");
        assertTrue(usage, usage.matches("\\d+%"));
        Canvas canvas = new Canvas();
        activity.findViewById(R.id.lineChart).draw(canvas);
        // The first text the chart draws is the CPU label with the same value.
        assertEquals("CPU:" + usage, shadowOf(canvas).getDrawnTextEvent(0).text);
    }

    @Test
    public void theChartDrawsWhileValuesComeFromAnotherThread() throws Exception {
        // Draws on the test thread while another thread adds 100000 values; the test passes if no
        // exception escapes.
        LineChart chart = mSystem.launch(Start.batteryStatus(372, 80)).get().findViewById(R.id.lineChart);
        Thread adder = new Thread(() -> {
            for (int i = 0; i < 100000; i++) {
                // Values cycle through 0 to 99.
                chart.addValue(i % 100);
            }
        });
        adder.start();
        while (adder.isAlive()) {
            chart.draw(new Canvas());
        }
    }

    /**
     * Drags the content up by the given pixels and lifts the finger, then lets the snap run.
     */
    private static void scroll(Activity activity, int pixels) {
        View scrollView = activity.findViewById(R.id.scrollView);
        long time = SystemClock.uptimeMillis();
        touch(scrollView, MotionEvent.ACTION_DOWN, time, 160, 400);
        // Moves in 10-pixel steps 100 ms apart: 150 gives 15 steps up to y 250, and -150 gives 15
        // steps down to y 550.
        for (int step = 1; step <= Math.abs(pixels) / 10; step++) {
            touch(scrollView, MotionEvent.ACTION_MOVE, time += 100, 160, 400 - Integer.signum(pixels) * step * 10);
        }
        // The lift comes a second after the last move, at the final position.
        touch(scrollView, MotionEvent.ACTION_UP, time + 1000, 160, 400 - pixels);
        // Runs about a second of frames so the snap animation finishes.
        Start.frames(activity, 1000);
    }

    @Test
    public void aScrollPastHalfWaySnapsToPageTwoAndAShortOneBack() throws Exception {
        Activity activity = mSystem.launch(Start.batteryStatus(372, 80)).get();
        View chart = activity.findViewById(R.id.lineChart);
        View title = activity.findViewById(R.id.title);
        NestedScrollView scrollView = activity.findViewById(R.id.scrollView);
        // Half the chart's height.
        float distance = ((HeaderBehavior) behavior(activity, R.id.lineChart)).getScrollDistance();
        assertTrue(distance > 0);

        // The test treats 150 pixels as past half way, so the content snaps to page 2.
        scroll(activity, 150);
        assertEquals(-distance, chart.getTranslationY(), 0.5);
        assertTrue(title.getScaleY() < 1);
        // Page 2 starts just under what is left of the chart.
        assertEquals(activity.findViewById(R.id.page2).getTop() - (chart.getHeight() - distance),
                scrollView.getScrollY(), 0.5);
        // The arrow is fully faded on page 2.
        assertEquals(0, activity.findViewById(R.id.arrow).getAlpha(), 0);

        // Scrolling back down returns the header, the scroll position and the arrow.
        scroll(activity, -150);
        assertEquals(0, chart.getTranslationY(), 0.5);
        assertEquals(0, scrollView.getScrollY());
        assertEquals(1, activity.findViewById(R.id.arrow).getAlpha(), 0);

        // 30 pixels is short of half way, so the snap returns to the top and the title to full
        // size.
        scroll(activity, 30);
        assertEquals(0, chart.getTranslationY(), 0.5);
        assertEquals(1, title.getScaleY(), 0.01);
        assertEquals(0, scrollView.getScrollY());
    }

    @Test
    public void analyticsIsToldOfResumeAndPause() throws Exception {
        ActivityController<? extends Activity> controller = mSystem.launch(Start.batteryStatus(372, 80));
        controller.pause();
        // The agent records the page's time on its own thread.
        String activities = "";
        // Polls up to 50 times at 100 ms for the record to appear.
        for (int i = 0; i < 50 && !activities.contains("MainActivity"); i++) {
            Thread.sleep(100);
            // The analytics agent keeps its page list in these preferences.
            activities = controller.get().getSharedPreferences("umeng_general_config", Context.MODE_PRIVATE)
                    .getString("activities", "");
        }
        assertTrue(activities, activities.contains(MainActivity.class.getName()));
    }
}
