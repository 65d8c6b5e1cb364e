/*
 * Robolectric tests for the native_screenshot plugin, run through the host Engine. The Engine
 * takes scripted lines such as listen, call, change, wait and activity, and records replies and
 * events in engine.out. The tests check that a media change reaches the event channel after
 * initializeListening, and that throttling and a duplicate collection change drop events. They
 * also check that nothing is reported before initialization or while the activity is paused, and
 * they test the ScreenshotContentChangeFilter rules directly.
 */
package com.belnetor.health.native_screenshot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import host.Engine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NativeScreenshotPluginTest {
    /**
     * The exact line the engine logs for one event with an empty argument list; events() counts
     * these lines.
     */
    private static final String EVENT = "event native_screenshot/events [0]";
    private final Engine engine = new Engine();

    private long events() {
        return engine.out.stream().filter(EVENT::equals).count();
    }

    private void run(String... lines) throws Exception {
        for (String line : lines) {
            engine.run(line);
        }
    }

    @Test
    public void screenshotReachesDart() throws Exception {
        run("listen native_screenshot/events", "call native_screenshot/methods initializeListening",
                "change content://media/external/images/media/42");
        assertTrue(engine.out.contains("reply native_screenshot/methods initializeListening: success null"));
        assertEquals(1, events());
    }

    @Test
    public void throttleAndCollectionDuplicateDropEvents() throws Exception {
        // Trace: /42 emits, the bare collection right after it is a duplicate and drops, /43 emits
        // after the 1600 ms wait, and /44 straight after /43 is throttled, which gives 2.
        run("listen native_screenshot/events", "call native_screenshot/methods initializeListening",
                "change content://media/external/images/media/42",
                "change content://media/external/images/media", "wait 1600",
                "change content://media/external/images/media/43",
                "change content://media/external/images/media/44");
        assertEquals(2, events());
    }

    @Test
    public void nothingIsReportedUntilInitializedOrInBackground() throws Exception {
        run("listen native_screenshot/events", "change content://media/external/images/media/1");
        assertEquals(0, events());
        // Initializing while the activity is paused still reports nothing; events flow only once
        // the activity has resumed.
        run("call native_screenshot/methods initializeListening", "activity pause",
                "change content://media/external/images/media/2");
        assertEquals(0, events());
        run("activity resume", "change content://media/external/images/media/3");
        assertEquals(1, events());
    }

    @Test
    public void unknownMethodIsNotImplemented() throws Exception {
        run("call native_screenshot/methods other");
        assertTrue(engine.out.contains("reply native_screenshot/methods other: notImplemented"));
    }

    @Test
    public void filterBlocksCollectionOnlyWithinWindowAfterPerImageUri() {
        // The filter's window is 5000 ms, and the times passed in are milliseconds.
        ScreenshotContentChangeFilter filter = new ScreenshotContentChangeFilter(5000);
        String collection = "content://media/external/images/media";
        assertTrue(filter.shouldEmit(collection, 100));
        assertTrue(filter.shouldEmit(collection + "/42?x", 200));
        // The query-bearing /42?x does not open a window, so the collection at 300 still emits.
        assertTrue(filter.shouldEmit(collection, 300));
        assertTrue(filter.shouldEmit(collection + "/42", 1000));
        // The collection at 5999, which is 4999 ms after /42, is blocked; at 6000, exactly 5000 ms
        // after, it is allowed, so the window excludes its end.
        assertFalse(filter.shouldEmit(collection, 5999));
        assertTrue(filter.shouldEmit(collection, 6000));
        filter.shouldEmit(collection + "/43", 7000);
        // reset forgets /43 at 7000, so the collection at 7001 emits; a null URI also emits.
        filter.reset();
        assertTrue(filter.shouldEmit(collection, 7001));
        assertTrue(filter.shouldEmit(null, 7002));
    }
}
