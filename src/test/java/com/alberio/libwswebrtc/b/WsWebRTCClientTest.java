/*
 * Robolectric tests that drive WsWebRTCClient directly against the CenterServer stub: a connection
 * to a known stream, a refused stream, and caton reports fed by hand through onStats. start builds
 * a client with a 100 ms portal report period and an inner-error lambda that writes into the same
 * told list, then waits 1.5 s for signalling. The @After hook stops the client that each test
 * created.
 */
package com.alberio.libwswebrtc.b;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alberio.libwswebrtc.WsWebRTCInnerObserver;
import com.alberio.libwswebrtc.WsWebRTCObserver;
import com.alberio.libwswebrtc.WsWebRTCParameters;
import com.alberio.libwswebrtc.WsWebRTCPortalReport;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.webrtc.SurfaceViewRenderer;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stubserver.CenterServer;

@RunWith(RobolectricTestRunner.class)
public class WsWebRTCClientTest {
    /**
     * Copy-on-write, because observer and error callbacks arrive on client threads.
     */
    private final List<String> told = new CopyOnWriteArrayList<>();
    private final WsWebRTCObserver observer = new WsWebRTCObserver() {
        public void onFirstFrameRendered() {
        }

        public void onWsWebrtcError(String msg, ErrCode code) {
        }

        public void onFirstPacketReceived(int millis) {
        }

        public void onResolutionRatioChanged(int width, int height) {
        }

        public void onEventConnected() {
            told.add("connected");
        }

        public void onEventSEIReceived(ByteBuffer byteBuffer) {
        }

        public void onNotifyCaton(int status) {
            told.add("caton " + status);
        }

        public void onPortalReport(WsWebRTCPortalReport report) {
            // Only the connection state is logged, so tests can see which state a periodic report
            // carried.
            told.add("report " + report.connState);
        }
    };
    private WsWebRTCClient client;

    private WsWebRTCClient start(String stream) throws InterruptedException {
        CenterServer.start();
        WsWebRTCParameters parameters = new WsWebRTCParameters();
        parameters.setStreamUrl("https://ws-live-play.sdkvendor.example/live/" + stream);
        // The short period makes at least one portal report arrive within the 1.5 s wait.
        parameters.setPortalReportPeriodInMs(100);
        client = new WsWebRTCClient(parameters, new SurfaceViewRenderer(RuntimeEnvironment.getApplication()), null,
                observer, (msg, code) -> told.add(code + " " + msg), RuntimeEnvironment.getApplication());
        client.start();
        Thread.sleep(1500);
        return client;
    }

    @After
    public void stop() {
        client.stop();
    }

    @Test
    public void connectsToAStreamTheEdgeKnows() throws Exception {
        start("room-ws");
        assertEquals(WsWebRTCObserver.ConnState.STATE_WEBRTC_CONNECTED, client.getConnState());
        assertTrue(told.contains("connected"));
        assertTrue(told.contains("report STATE_WEBRTC_CONNECTED"));
    }

    @Test
    public void refusedStreamIsASignallingError() throws Exception {
        start("room-lost");
        // The entry must begin with the code and the server's refusal text; the client state
        // remains STATE_ICE_COMPLETED and never reaches STATE_WEBRTC_CONNECTED.
        assertTrue(told.toString(), told.stream().anyMatch(t -> t.startsWith("ERR_CODE_WEBRTC_SIGNAL_FAILED stream refused 404")));
        assertEquals(WsWebRTCObserver.ConnState.STATE_ICE_COMPLETED, client.getConnState());
    }

    @Test
    public void stallIsToldOnceAndItsEndOnceButNotWhilePaused() throws Exception {
        start("room-ws");
        // Entries from connecting are dropped so only the stall sequence is compared.
        told.clear();
        client.onStats(1920, 1080, 25, 25, 0);
        // The third argument is 0 in two samples in a row; the stall must be told once when it
        // starts and not once per sample.
        client.onStats(1920, 1080, 0, 25, 0);
        client.onStats(1920, 1080, 0, 25, 0);
        // The third argument turns nonzero again, which must give exactly one "caton 0".
        client.onStats(1920, 1080, 24, 49, 0);
        client.pause();
        // A zero sample after pause must not report a new stall.
        client.onStats(1920, 1080, 0, 49, 25);
        // Periodic reports keep arriving throughout, so they are removed before the exact
        // comparison.
        told.removeIf(t -> t.startsWith("report"));
        assertEquals(List.of("caton 1", "caton 0"), told);
    }
}
