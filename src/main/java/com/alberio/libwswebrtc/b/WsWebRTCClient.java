/*
 * Pulls one stream over a receive-only peer connection. start creates the factory and connection,
 * asks for an offer with audio and video, and schedules portal reports. The offer is set locally;
 * once ICE gathering completes, sendOffer POSTs the local SDP to the stream URL on the worker and
 * applies the reply body as the answer. ICE connected goes to the app observer, while failures go
 * to the inner observer. Tracks follow the pause and mute flags through applyTrackState, and
 * onStats feeds reports and stall notices. These flags and figures are guarded by the instance
 * lock.
 */
package com.alberio.libwswebrtc.b;

import android.content.Context;
import android.util.Log;

import com.alberio.libwswebrtc.WsWebRTCInnerObserver;
import com.alberio.libwswebrtc.WsWebRTCObserver;
import com.alberio.libwswebrtc.WsWebRTCParameters;
import com.alberio.libwswebrtc.WsWebRTCPortalReport;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.webrtc.AudioTrack;
import org.webrtc.EglBase;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoTrack;

/**
 * The pull client: a receive-only peer connection whose offer is POSTed to the stream URL and
 * whose answer comes back in the reply. Signalling and the portal reports run on its own thread.
 */
public class WsWebRTCClient implements PeerConnection.Observer, SdpObserver {
    private static final String TAG = "WsWebRTCClient";
    /** A rendered frame rate below this counts as a stall (卡顿). */
    private static final float CATON_FPS = 1;

    private final WsWebRTCParameters mParameters;
    private final SurfaceViewRenderer mRenderer;
    private final WsWebRTCObserver mObserver;
    private final WsWebRTCInnerObserver mInnerObserver;
    /**
     * One thread for both the offer POST and the portal reports, so a report due while a slow POST
     * blocks runs only after it.
     */
    private final ScheduledExecutorService mWorker = Executors.newSingleThreadScheduledExecutor();
    private PeerConnectionFactory mFactory;
    private PeerConnection mPeerConnection;
    private VideoTrack mVideoTrack;
    private AudioTrack mAudioTrack;
    /**
     * Volatile because callbacks write it without the lock while portalReport reads it on the
     * worker.
     */
    private volatile WsWebRTCObserver.ConnState mConnState = WsWebRTCObserver.ConnState.STATE_WEBRTC_CONNECTING;
    private boolean mPaused;
    private boolean mMuted;
    /**
     * The stall state last told to the observer, so only changes are reported.
     */
    private boolean mCaton;
    /**
     * Set in onAddStream; setFirstFrameRenderDelay measures from it, so that call must come after
     * the stream arrives.
     */
    private long mStreamReceivedAt;
    private long mFirstFrameRenderDelay;
    private int mWidth;
    private int mHeight;
    private float mRenderFps;
    private long mTotalFrames;
    private long mDroppedFrames;

    public WsWebRTCClient(WsWebRTCParameters parameters, SurfaceViewRenderer renderer, EglBase eglBase,
                          WsWebRTCObserver observer, WsWebRTCInnerObserver innerObserver, Context context) {
        mParameters = parameters;
        mRenderer = renderer;
        mObserver = observer;
        mInnerObserver = innerObserver;
    }

    /**
     * Must run before stop: once stop has shut the worker down, the scheduling below throws
     * RejectedExecutionException.
     */
    public void start() {
        mConnState = WsWebRTCObserver.ConnState.STATE_WEBRTC_CONNECTING;
        mFactory = PeerConnectionFactory.builder().createPeerConnectionFactory();
        mPeerConnection = mFactory.createPeerConnection(this);
        MediaConstraints constraints = new MediaConstraints();
        // These let the offer carry audio and video though no local track is added.
        constraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
        constraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"));
        mPeerConnection.createOffer(this, constraints);
        long period = mParameters.getPortalReportPeriodInMs();
        // The period is both first delay and interval: 1000 gives reports at 1 s, 2 s and so on; 0
        // or less makes scheduleAtFixedRate throw IllegalArgumentException.
        mWorker.scheduleAtFixedRate(this::portalReport, period, period, TimeUnit.MILLISECONDS);
    }

    @Override
    public void onCreateSuccess(SessionDescription offer) {
        mConnState = WsWebRTCObserver.ConnState.STATE_OFFER_CREATED;
        mPeerConnection.setLocalDescription(this, offer);
    }

    /**
     * Both set calls end here with nothing to do, since the offer is sent on ICE gathering
     * completion.
     */
    @Override
    public void onSetSuccess() {
    }

    @Override
    public void onCreateFailure(String error) {
        mInnerObserver.onWsWebrtcError("create offer: " + error, WsWebRTCInnerObserver.ErrInnerCode.ERR_CODE_WEBRTC_CONN_FAILED);
    }

    @Override
    public void onSetFailure(String error) {
        mInnerObserver.onWsWebrtcError("set description: " + error, WsWebRTCInnerObserver.ErrInnerCode.ERR_CODE_WEBRTC_CONN_FAILED);
    }

    @Override
    public void onIceGatheringChange(PeerConnection.IceGatheringState state) {
        // Waiting for COMPLETE means the SDP sent holds every gathered candidate; this client
        // sends candidates no other way.
        if (state == PeerConnection.IceGatheringState.COMPLETE) {
            mConnState = WsWebRTCObserver.ConnState.STATE_ICE_COMPLETED;
            mWorker.execute(this::sendOffer);
        }
    }

    private void sendOffer() {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(mParameters.getStreamUrl()).openConnection();
            // The one setting serves as connect and read timeout, so 10000 allows 10 s for each.
            conn.setConnectTimeout(mParameters.getConnTimeOutInMs());
            conn.setReadTimeout(mParameters.getConnTimeOutInMs());
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/sdp");
            try (OutputStream out = conn.getOutputStream()) {
                out.write(mPeerConnection.getLocalDescription().description.getBytes(StandardCharsets.UTF_8));
            }
            int code = conn.getResponseCode();
            // Below 300 the body comes from the input stream, otherwise from the error stream,
            // which may be null and then reads as an empty string.
            String body = read(code < 300 ? conn.getInputStream() : conn.getErrorStream());
            // Only 200 and 201 count as accepted; e.g. a 204 is read but reported as refused with
            // SIGNAL_FAILED.
            if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_CREATED) {
                mInnerObserver.onWsWebrtcError("stream refused " + code + ": " + body,
                        WsWebRTCInnerObserver.ErrInnerCode.ERR_CODE_WEBRTC_SIGNAL_FAILED);
                return;
            }
            mPeerConnection.setRemoteDescription(this, new SessionDescription(SessionDescription.Type.ANSWER, body));
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "sendOffer: " + e);
            mInnerObserver.onWsWebrtcError("stream unreachable: " + e, WsWebRTCInnerObserver.ErrInnerCode.ERR_CODE_WEBRTC_SIGNAL_FAILED);
        }
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            stream.transferTo(out);
            return out.toString(StandardCharsets.UTF_8.name());
        }
    }

    @Override
    public void onIceConnectionChange(PeerConnection.IceConnectionState state) {
        // Only CONNECTED and FAILED act; other states, such as DISCONNECTED, change nothing.
        if (state == PeerConnection.IceConnectionState.CONNECTED) {
            mConnState = WsWebRTCObserver.ConnState.STATE_WEBRTC_CONNECTED;
            mObserver.onEventConnected();
        } else if (state == PeerConnection.IceConnectionState.FAILED) {
            mInnerObserver.onWsWebrtcError("ice " + state, WsWebRTCInnerObserver.ErrInnerCode.ERR_CODE_WEBRTC_DISCONN);
        }
    }

    @Override
    public synchronized void onAddStream(MediaStream stream) {
        mStreamReceivedAt = System.currentTimeMillis();
        if (!stream.audioTracks.isEmpty()) {
            mAudioTrack = stream.audioTracks.get(0);
            mAudioTrack.setVolume(mParameters.getDefaultVolume());
        }
        if (!stream.videoTracks.isEmpty()) {
            mVideoTrack = stream.videoTracks.get(0);
            mVideoTrack.addSink(mRenderer);
        }
        applyTrackState();
    }

    private void applyTrackState() {
        if (mAudioTrack != null) {
            // Audio plays only when neither paused nor muted, while video follows pause alone;
            // e.g. muted and playing leaves video on and audio off.
            mAudioTrack.setEnabled(!mPaused && !mMuted);
        }
        if (mVideoTrack != null) {
            mVideoTrack.setEnabled(!mPaused);
        }
    }

    public synchronized void setFirstFrameRenderDelay(long delay) {
        mFirstFrameRenderDelay = delay;
        // Milliseconds since onAddStream, cast to int, reported as the first-packet time.
        mObserver.onFirstPacketReceived((int) (System.currentTimeMillis() - mStreamReceivedAt));
    }

    /** The renderer's figures, once a second; a stall and its end are told as caton 1 and 0. */
    public synchronized void onStats(int width, int height, float renderFps, long totalFrames, long droppedFrames) {
        mWidth = width;
        mHeight = height;
        mRenderFps = renderFps;
        mTotalFrames = totalFrames;
        mDroppedFrames = droppedFrames;
        // A paused player never counts as stalled, so pausing during a stall sends caton 0. E.g.
        // 0.5 fps while playing after a healthy call sends 1, and a later 25 fps sends 0.
        boolean stalled = !mPaused && renderFps < CATON_FPS;
        if (stalled != mCaton) {
            mCaton = stalled;
            mObserver.onNotifyCaton(stalled ? 1 : 0);
        }
    }

    private synchronized void portalReport() {
        // Locked like onStats, so one report's figures all come from the same onStats call.
        mObserver.onPortalReport(new WsWebRTCPortalReport(mWidth, mHeight, mRenderFps, mTotalFrames,
                mDroppedFrames, mFirstFrameRenderDelay, mConnState));
    }

    public WsWebRTCObserver.ConnState getConnState() {
        return mConnState;
    }

    public void setConnState(WsWebRTCObserver.ConnState state) {
        mConnState = state;
    }

    public synchronized void pause() {
        mPaused = true;
        applyTrackState();
    }

    public synchronized void resume() {
        mPaused = false;
        applyTrackState();
    }

    public synchronized void setMuted(boolean muted) {
        mMuted = muted;
        applyTrackState();
    }

    public synchronized void setVolume(double volume) {
        // Written back so a track arriving later starts at this volume.
        mParameters.setDefaultVolume(volume);
        if (mAudioTrack != null) {
            mAudioTrack.setVolume(volume);
        }
    }

    public synchronized void stop() {
        // The worker stops first so no report or POST starts during teardown; the renderer is
        // detached before the connection closes.
        mWorker.shutdownNow();
        if (mVideoTrack != null) {
            mVideoTrack.removeSink(mRenderer);
        }
        if (mPeerConnection != null) {
            mPeerConnection.close();
        }
        if (mFactory != null) {
            mFactory.dispose();
        }
    }
}
