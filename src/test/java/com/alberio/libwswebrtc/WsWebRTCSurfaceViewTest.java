/*
 * Robolectric tests for WsWebRTCSurfaceView: restarting onto a stream that sends no frames, mute
 * state set before any start, and the lifecycle of the view's worker threads. Observer callbacks
 * are written into the told list as text, so the assertions compare exact sequences. waitAndIdle
 * gives background work real time and then delivers what it posted to the main thread.
 */
package com.alberio.libwswebrtc;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import stubserver.CenterServer;

@RunWith(RobolectricTestRunner.class)
public class WsWebRTCSurfaceViewTest {
    private static final String EDGE = "https://ws-live-play.sdkvendor.example/live/";
    /**
     * Copy-on-write, because callbacks may arrive on threads other than the test's own.
     */
    private final List<String> told = new CopyOnWriteArrayList<>();
    private final WsWebRTCParameters parameters = new WsWebRTCParameters();
    private final WsWebRTCSurfaceView view = new WsWebRTCSurfaceView(RuntimeEnvironment.getApplication());

    private final WsWebRTCObserver observer = new WsWebRTCObserver() {
        public void onFirstFrameRendered() {
            told.add("first frame");
        }

        public void onWsWebrtcError(String msg, ErrCode code) {
            told.add(code + " " + msg);
        }

        public void onFirstPacketReceived(int millis) {
        }

        public void onResolutionRatioChanged(int width, int height) {
        }

        public void onEventConnected() {
        }

        public void onEventSEIReceived(ByteBuffer byteBuffer) {
        }

        public void onNotifyCaton(int status) {
        }

        public void onPortalReport(WsWebRTCPortalReport report) {
        }
    };

    /**
     * The sleep lets background threads run in real time; idling the main looper then runs what
     * they posted, which Robolectric otherwise holds back.
     */
    private void waitAndIdle(long millis) throws InterruptedException {
        Thread.sleep(millis);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void restartOnAStreamWithNoFramesIsAConnectionFailureAfterTheTimeout() throws Exception {
        // Registers a 1280x720 stream whose fps is 0, so it can connect but never renders a frame.
        CenterServer.start().catalog.getAsJsonObject("streams").add("ws-live-play.sdkvendor.example/live/room-still",
                JsonParser.parseString("{\"width\": 1280, \"height\": 720, \"fps\": 0}"));
        // The 100 ms connect timeout is what must turn the silent stream into an error within the
        // 6000 ms wait below.
        parameters.setConnTimeOutInMs(100);
        parameters.setStreamUrl(EDGE + "room-ws");
        view.initilize(parameters, observer);
        view.start();
        waitAndIdle(1500);
        // The first stream renders, and this is the baseline the restart is compared against.
        assertEquals(List.of("first frame"), told);
        view.stop();
        parameters.setStreamUrl(EDGE + "room-still");
        view.start();
        waitAndIdle(6000);
        // After the restart there must be exactly one new entry and no second first frame; the
        // message carries the state that was reached, STATE_WEBRTC_CONNECTED.
        assertEquals(List.of("first frame", "ERR_CODE_WEBRTC_DISCONN state:STATE_WEBRTC_CONNECTED"), told);
        view.uninitilize();
    }

    @Test
    public void unmuteBeforeStartKeepsTheSound() throws Exception {
        view.initilize(parameters, observer);
        // Muting and then unmuting before any start must leave the default volume at 1, so the
        // unmute is not lost while nothing plays.
        view.mute(true);
        view.mute(false);
        waitAndIdle(200);
        assertEquals(1, parameters.getDefaultVolume(), 0);
        view.uninitilize();
    }

    @Test
    public void uninitilizeEndsTheViewsThreadAndASecondInitilizeGetsANewOne() throws Exception {
        // Threads that existed before the test are excluded, so only new executor threads named
        // with "pool-" can fail the final check.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        // Three throwaway views run initilize and uninitilize on separate instances before the
        // shared view is used twice.
        for (int i = 0; i < 3; i++) {
            WsWebRTCSurfaceView other = new WsWebRTCSurfaceView(RuntimeEnvironment.getApplication());
            other.initilize(parameters, observer);
            other.uninitilize();
        }
        view.initilize(parameters, observer);
        view.uninitilize();
        view.initilize(parameters, observer);
        // mute(true) after the second initilize must still reach the parameters even though
        // uninitilize follows at once, which gives volume 0.
        view.mute(true);
        view.uninitilize();
        // The pause gives finished executor threads time to exit before the thread list is read.
        Thread.sleep(200);
        assertEquals(0, parameters.getDefaultVolume(), 0);
        assertEquals(List.of(), Thread.getAllStackTraces().keySet().stream()
                .filter(t -> !before.contains(t) && t.getName().startsWith("pool-")).collect(Collectors.toList()));
    }
}
