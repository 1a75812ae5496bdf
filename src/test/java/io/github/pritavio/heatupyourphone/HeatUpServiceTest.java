/*
 * Robolectric test of HeatUpService's heating loop. It sends sticky battery broadcasts, starts the
 * service's heaters and measures, through ThreadMXBean, the CPU time of threads named HeatUp-. The
 * heaters must load the CPU below the target, rest at it, resume just under it and end on stop.
 * The static helpers are shared with MainActivityTest.
 */
package io.github.pritavio.heatupyourphone;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import io.github.pritavio.heatupyourphone.services.HeatUpService;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HeatUpServiceTest {

    private static List<Thread> heaters() {
        List<Thread> heaters = new ArrayList<>();
        // Finds the heaters by the thread names that HeatUpService gives them.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().startsWith("HeatUp-")) {
                heaters.add(thread);
            }
        }
        return heaters;
    }

    /**
     * Waits one rest for each heater to end.
     */
    static boolean heatersEnded() throws InterruptedException {
        for (Thread heater : heaters()) {
            // Waits up to 1000 ms per thread and answers false as soon as one is still alive.
            heater.join(1000);
            if (heater.isAlive()) {
                return false;
            }
        }
        return true;
    }

    /**
     * CPU time that the heater threads use in the given wall time.
     */
    static long heaterCpuMillis(long millis) throws InterruptedException {
        ThreadMXBean bean = ManagementFactory.getThreadMXBean();
        List<Thread> heaters = heaters();
        long before = 0;
        for (Thread heater : heaters) {
            before += bean.getThreadCpuTime(heater.getId());
        }
        Thread.sleep(millis);
        long after = 0;
        for (Thread heater : heaters) {
            after += bean.getThreadCpuTime(heater.getId());
        }
        // Thread CPU time is in nanoseconds; this turns the difference into milliseconds.
        return (after - before) / 1000000;
    }

    private static void battery(int temperature) {
        // Temperature in tenths of a degree, so 300 is 30 degrees.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(Start.batteryStatus(temperature, 50));
        Start.idle();
    }

    @Test
    public void heatsBelowTheTargetRestsAtItAndStops() throws Exception {
        // 30 degrees against a target of 35 means heating.
        battery(300);
        HeatUpService service = Robolectric.setupService(HeatUpService.class);
        service.setTargetTemp(35);
        service.setStarted(true);
        // In 300 ms of wall time the heaters must use more than 100 ms of CPU.
        assertTrue(heaterCpuMillis(300) > 100);
        int usage = service.getCpuUsage();
        assertTrue("CPU usage " + usage, usage >= 50);

        // 350 tenths is 35 degrees, equal to the target, so the heaters rest.
        battery(350);
        Thread.sleep(100); // the load in hand ends
        assertTrue(heaterCpuMillis(300) < 50);

        // 349 tenths reads as 34 after integer division, below 35, so heating resumes.
        battery(349);
        Thread.sleep(600); // the rest in hand ends
        assertTrue(heaterCpuMillis(300) > 100);

        service.setStarted(false);
        assertTrue(heatersEnded());
    }
}
