/*
 * Runs SpeedTestRunner once and collects every "broadcast_speedtest_complete" local broadcast it
 * sends. A loop advances the main looper by the real time elapsed on each pass. It stops when
 * `finished()` sees an upload figure or a cancellation, or after 60 seconds, and
 * `cancelAllRequests` then stops any remaining work. The first and last broadcasts are checked for
 * uncancelled, positive figures.
 */
package com.zensadex.wildfire.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * SpeedTestRunner against the speed-test stand-in: download figures first, then download and
 * upload together, in bytes per second.
 */
@RunWith(RobolectricTestRunner.class)
public class SpeedTestRunnerTest {

    @Test
    public void speedTestReportsDownloadAndUploadFigures() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Filled by the receiver on the main looper, which the loop below drives.
        final List<Intent> results = new ArrayList<>();
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent);
            }
        }, new IntentFilter("broadcast_speedtest_complete"));

        // initialize must come before runTest.
        SpeedTestRunner.initialize(context);
        SpeedTestRunner.runTest();
        // The clock keeps up with real time, so the runner measures real transfer times.
        long start = System.nanoTime();
        long clock = start;
        // A 60-second wall-clock cap keeps a stalled test from running forever.
        while (!finished(results) && System.nanoTime() - start < TimeUnit.SECONDS.toNanos(60)) {
            long now = System.nanoTime();
            // Advances the looper by exactly the real nanoseconds since the last pass; for
            // example, 3 ms elapsed moves the virtual clock 3 ms.
            ShadowLooper.idleMainLooper(now - clock, TimeUnit.NANOSECONDS);
            clock = now;
            // A 1 ms sleep keeps the loop from spinning at full speed while transfers run.
            Thread.sleep(1);
        }
        // Called whether the loop finished or timed out, so no requests outlive the test.
        SpeedTestRunner.cancelAllRequests();

        assertTrue("no complete result", finished(results));
        // The first broadcast must carry a download figure; the last must carry both, with a
        // finite upload figure.
        Intent first = results.get(0);
        assertFalse(first.getBooleanExtra("cancelled", false));
        assertTrue(first.getDoubleExtra("download", 0) > 0);
        Intent last = results.get(results.size() - 1);
        assertFalse(last.getBooleanExtra("cancelled", false));
        assertTrue(last.getDoubleExtra("download", 0) > 0);
        assertTrue(last.getDoubleExtra("upload", 0) > 0);
        assertTrue(last.getDoubleExtra("upload", 0) < Double.POSITIVE_INFINITY);
    }

    /**
     * True once any broadcast has an "upload" extra or is marked cancelled. A cancellation also
     * ends the wait early, and the asserts then fail on it.
     */
    private static boolean finished(List<Intent> results) {
        for (Intent intent : results) {
            if (intent.hasExtra("upload") || intent.getBooleanExtra("cancelled", false)) {
                return true;
            }
        }
        return false;
    }
}
