/*
 * Robolectric tests check small helpers on their own: how a task listener queue orders listeners
 * when draining re-enters it, inline versus main-looper execution, linear range mapping,
 * elapsed-time formatting, file ordering by modification time and a billing runnable that stops
 * starting setup once billing is initialised. Each test starts from TestSupport.newProcess().
 * Results are checked directly or by counting ShadowLog entries.
 */
package com.ixlavo.livemickaraoke;

import static org.junit.Assert.*;

import android.util.Log;

import app.effects.*;
import app.task.internal.*;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {
    @Before
    public void setUp() {
        TestSupport.newProcess();
    }

    @Test
    public void listenerQueueRunsListenersInOrderAndLaterAddedOnesAfterThem() {
        ListenerQueue<String> queue = new ListenerQueue<>();
        Task<String> task = Tasks.forResult("done");
        List<String> order = new ArrayList<>();
        // Draining before any listener is added records nothing.
        queue.drainListeners(task);
        // This listener re-enters the queue. Its nested drain returns without running anything, so
        // "a done" follows "a" directly. "c", added mid-drain, runs after the already queued "b"
        // and before "d".
        queue.addListener(t -> {
            order.add(t == task ? "a" : "wrong task");
            queue.addListener(x -> order.add("c"));
            queue.drainListeners(t);
            order.add("a done");
        });
        queue.addListener(t -> order.add("b"));
        queue.drainListeners(task);
        queue.addListener(t -> order.add("d"));
        queue.drainListeners(task);
        assertEquals(Arrays.asList("a", "a done", "b", "c", "d"), order);
    }

    @Test
    public void directExecutorRunsInlineAndMainThreadExecutorOnTheLooper() {
        // A one-element array lets the lambdas bump a counter, since a captured local must be
        // effectively final.
        int[] runs = {0};
        new DirectExecutor().execute(() -> runs[0]++);
        assertEquals(1, runs[0]);
        // The main-thread executor only posts, so the count stays at 1 until TestSupport.idle()
        // runs the looper.
        new MainThreadExecutor().execute(() -> runs[0]++);
        assertEquals(1, runs[0]);
        TestSupport.idle();
        assertEquals(2, runs[0]);
    }

    @Test
    public void scaleValueMapsReversedRangesAndZeroWidthGivesZero() {
        // Read as value, source range, target range: 5 is halfway through 0..10, giving 50.
        assertEquals(50f, EffectDialog.scaleValue(5, 0, 10, 0, 100), 1e-4);
        // With the source range reversed, 2 in 10..0 is 0.8 of the way along, giving 0 + 0.8 × 100
        // = 80.
        assertEquals(80f, EffectDialog.scaleValue(2, 10, 0, 0, 100), 1e-4);
        // With the target reversed instead, 2 in 0..10 is 0.2 of the way from 100 to 0, also 80.
        assertEquals(80f, EffectDialog.scaleValue(2, 0, 10, 100, 0), 1e-4);
        // With both reversed, 2 is 0.8 of the way along 10..0, giving 110 − 0.8 × 100 = 30.
        assertEquals(30f, EffectDialog.scaleValue(2, 10, 0, 110, 10), 1e-4);
        // A zero-width source or target range yields 0.
        assertEquals(0f, EffectDialog.scaleValue(2, 3, 3, 0, 100), 0);
        assertEquals(0f, EffectDialog.scaleValue(2, 0, 10, 5, 5), 0);
    }

    @Test
    public void formatTimeShowsHoursOnlyFromOneHour() {
        // 3,599,999 ms is 59 min 59.999 s. The fraction is dropped, and no hour field appears
        // below one hour.
        assertEquals("59:59", ElapsedTimer.formatTime(3599999));
        // 3,725,000 ms is 1 h 2 min 5 s, shown with a zero-padded hour field.
        assertEquals("01:02:05", ElapsedTimer.formatTime(3725000));
    }

    @Test
    public void lastModifiedComparatorSortsOldestFirstAcrossLargeGaps() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getFilesDir();
        File[] files = {new File(dir, "new"), new File(dir, "old"), new File(dir, "mid")};
        // Gaps of 1e11 and 3e9 ms both exceed Integer.MAX_VALUE, so the order holds only if the
        // comparison never narrows the difference to an int.
        long[] times = {1_100_000_000_000L, 1_000_000_000_000L, 1_003_000_000_000L};
        for (int i = 0; i < 3; i++) {
            // Both calls must succeed, or the sort would compare times that were never set.
            assertTrue(files[i].createNewFile() && files[i].setLastModified(times[i]));
        }
        Arrays.sort(files, LastModifiedComparator.INSTANCE);
        assertEquals("old mid new", files[0].getName() + " " + files[1].getName() + " " + files[2].getName());
    }

    @Test
    public void playbackRunnableStartsTheDeferredSkuQueryUntilSkusAreKnown() {
        // Verbose logging makes ShadowLog keep BillingClient's lines, which the final count reads.
        ShadowLog.setLoggable("BillingClient", Log.VERBOSE);
        BillingManager manager = new BillingManager(RuntimeEnvironment.getApplication());
        // The callback fails the test if it is ever invoked.
        PlaybackRunnable runnable = new PlaybackRunnable(new BillingManager.PendingQuery(manager, count -> fail()));
        // With initialized still false, this run starts billing setup once. After initialized is
        // set, the second run starts nothing, so exactly one "Starting" line is logged.
        runnable.run();
        manager.initialized = true;
        runnable.run();
        assertEquals(1, ShadowLog.getLogsForTag("BillingClient").stream().filter(l -> l.msg.startsWith("Starting")).count());
    }
}
