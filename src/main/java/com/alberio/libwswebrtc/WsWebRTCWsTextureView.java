/*
 * Plays a WebRTC stream through a WsWebRTCClient and draws it with an EGL context created in
 * initilize. Almost every public call is posted to one single-thread scheduled executor, so client
 * creation, start, stop, volume changes and teardown run one after another on that thread.
 * Renderer callbacks from the superclass also move onto that executor before they touch the
 * client. start needs initilize to have run first, because it passes on the parameters and EGL
 * base set there. uninitilize queues the teardown and blocks the caller until it finishes. Errors
 * the client reports through the inner observer stop the view and are passed to the outer observer
 * as a disconnect.
 */
package com.alberio.libwswebrtc;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;

import com.alberio.libwswebrtc.b.e;
import com.alberio.libwswebrtc.b.WsWebRTCClient;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.webrtc.EglBase;
import org.webrtc.EglRenderer;
import org.webrtc.RendererCommon;

public class WsWebRTCWsTextureView extends e
        implements WsWebRTCView, WsWebRTCInnerObserver {
    private static final String TAG = "WsWebRTCWsTextureView";

    public final Object mLock = new Object();
    private WsWebRTCParameters mWsWebRTCParameters;
    private EglBase mEglBase;
    /**
     * Set on each fresh start and used to time the first frame; for example, a start at 10,000 ms
     * and a first frame at 10,850 ms give a delay of 850.
     */
    private long mStartTimestampInMs = 0;
    private long mFirstFrameRenderDelay = 0;
    private Context mCtx;
    private boolean mFirstFrameRendered = false;

    private WsWebRTCClient mWsWebRTCClient;

    /**
     * compareAndSet on this flag makes each start, stop or teardown transition happen only once,
     * even if a call is repeated.
     */
    private AtomicBoolean mStarted = new AtomicBoolean(false);
    private WsWebRTCObserverWrapper mWsWebrtcObserver;

    /**
     * Runs only the one-shot no-first-frame check. start creates it lazily, and stop and
     * uninitilize shut it down and null it.
     */
    private ScheduledExecutorService mPeriodStatsCheck;
    private boolean mInited = false;
    private Object mLockInited = new Object();
    /**
     * Every task on this single thread runs in submission order. uninitilize shuts it down and
     * initilize replaces it.
     */
    ScheduledExecutorService mExecutor = Executors.newSingleThreadScheduledExecutor();

    @Override
    public void initilize(WsWebRTCParameters parameters, WsWebRTCObserver observer) {
        // A second initilize while initialised is ignored, so the observer and the EGL context are
        // not replaced.
        if (mInited) {
            Log.w(TAG, "initilize: WsWebRTCWsTextureView has inited:" + this.hashCode());
            return;
        }

        Log.d(TAG, "initilize: ");

        mWsWebrtcObserver = new WsWebRTCObserverWrapper(observer);

        this.mWsWebRTCParameters = parameters;
        // A shut-down executor rejects new tasks, so one left by an earlier uninitilize is
        // replaced before use.
        if (mExecutor.isShutdown()) mExecutor = Executors.newSingleThreadScheduledExecutor();

        // This EGL base is handed to the client in start and released at the end of uninitilize.
        mEglBase = EglBase.create();
        super.init(mEglBase.getEglBaseContext(), new RendererCommon.RendererEvents() {
            @Override
            public void onFirstFrameRendered() {
                // The client's state is updated on the executor so it stays ordered with start and
                // stop. The outer observer below is told directly on the renderer's thread, so it
                // can hear of the frame before the client's state changes.
                mExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        Log.d(TAG, "onFirstFrameRendered");
                        // If the view was stopped before the first frame arrived, the client is
                        // null and no timing is recorded.
                        if (null == mWsWebRTCClient) {
                            return;
                        }

                        mWsWebRTCClient.setConnState(WsWebRTCObserver.ConnState.STATE_FIRST_FRAME_RENDERED);

                        mFirstFrameRendered = true;
                        mFirstFrameRenderDelay = System.currentTimeMillis() - mStartTimestampInMs;
                        mWsWebRTCClient.setFirstFrameRenderDelay(mFirstFrameRenderDelay);
                    }
                });
                mWsWebrtcObserver.onFirstFrameRendered();
            }

            @Override
            public void onFrameResolutionChanged(int videoWidth, int videoHeight, int rotation) {
                mWsWebrtcObserver.onResolutionRatioChanged(videoWidth, videoHeight);
            }

            @Override
            public void onStats(final int width, final int height, final float fps, final long bitrateInkbps, final long latencyInms) {
                mExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        // The field is read once, so the null check and the call use the same
                        // reference.
                        WsWebRTCClient client = mWsWebRTCClient;
                        if (null != client) {
                            client.onStats(width, height, fps, bitrateInkbps, latencyInms);
                        }
                    }
                });
            }
        });
        super.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);

        mInited = true;
    }

    @Override
    public void uninitilize() {
        if (!mInited) {
            Log.w(TAG, "uninitilize: WsWebRTCView does't init:" + this.hashCode());
            return;
        }

        // Teardown is queued behind any tasks already waiting, so those tasks run before the
        // client and renderer go away.
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (null != mPeriodStatsCheck) {
                    mPeriodStatsCheck.shutdownNow();
                    mPeriodStatsCheck = null;
                }

                // The stats check is dropped in every case, but the image is cleared and the
                // client stopped only if the view was started.
                if (mStarted.compareAndSet(true, false)) {
                    clearImage();
                    if (null != mWsWebRTCClient) {
                        mWsWebRTCClient.stop();
                        mWsWebRTCClient = null;
                    }
                }
                Log.d(TAG, "releae WsWebRTCView");
                // The renderer is released before the EGL base it was initialised with.
                release();
                mEglBase.release();
                // The view's thread ends here; a later initilize makes a new one.
                mExecutor.shutdown();
                // Clearing the flag under the lock and calling notifyAll wakes the caller waiting
                // below.
                synchronized (mLockInited) {
                    mInited = false;
                    mLockInited.notifyAll();
                }
            }
        });

        // Block until the executor has released the renderer
        synchronized (mLockInited) {
            try {
                // Each wait lasts at most 100 ms before the flag is checked again. An interrupt
                // ends the loop, and the method then returns without waiting further.
                while (mInited) {
                    mLockInited.wait(100);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        Log.d(TAG, "releae WsWebRTCView End");
    }

    @Override
    public void onWsWebrtcError(String s, WsWebRTCInnerObserver.ErrInnerCode code) {
        // The stop is queued, but the observer is called at once on the caller's thread. It always
        // receives ERR_CODE_WEBRTC_DISCONN, whatever inner code came in.
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                stop();
            }
        });
        mWsWebrtcObserver.onWsWebrtcError(s, WsWebRTCObserver.ErrCode.ERR_CODE_WEBRTC_DISCONN);
    }

    @Override
    public void start() {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Going from stopped to started builds the client and schedules the check. If the
                // view is already started, the call resumes the existing client instead.
                if (mStarted.compareAndSet(false, true)) {
                    Log.d(TAG, "start WsWebRTCView");
                    mStartTimestampInMs = System.currentTimeMillis();
                    mFirstFrameRendered = false;
                    // stop nulls the client, so each fresh start normally builds a new one from
                    // the current parameters.
                    if (null == mWsWebRTCClient) {
                        mWsWebRTCClient = new WsWebRTCClient(
                                mWsWebRTCParameters,
                                WsWebRTCWsTextureView.this,
                                mEglBase,
                                mWsWebrtcObserver,
                                WsWebRTCWsTextureView.this,
                                mCtx);
                    }
                    mWsWebRTCClient.start();

                    if (null == mPeriodStatsCheck) {
                        // The check gets its own thread, so its long delay never holds up the main
                        // executor.
                        mPeriodStatsCheck = Executors.newScheduledThreadPool(1);
                    }

                    // Report an error if connected but no frame was rendered in time
                    mPeriodStatsCheck.schedule(new Runnable() {
                        @Override
                        public void run() {
                            // This runs on the check's thread, not on mExecutor. It marks a
                            // timeout only when the connection is up but no frame has been drawn;
                            // onWsWebrtcError then queues a stop.
                            WsWebRTCObserver.ConnState cs = mWsWebRTCClient.getConnState();
                            if (cs == WsWebRTCObserver.ConnState.STATE_WEBRTC_CONNECTED && !mFirstFrameRendered) {
                                mWsWebRTCClient.setConnState(WsWebRTCObserver.ConnState.STATE_WEBRTC_TIMEOUT);
                                onWsWebrtcError("no first render state:" + cs, ErrInnerCode.ERR_CODE_WEBRTC_CONN_FAILED);
                            }
                        }
                    }, mWsWebRTCParameters.getConnTimeOutInMs() + 5000, TimeUnit.MILLISECONDS);
                } else if (mStarted.get()) {
                    Log.d(TAG, "resume WsWebRTCView");
                    setFpsReduction(Float.POSITIVE_INFINITY);
                    mWsWebRTCClient.resume();
                }

                setFpsReduction(Float.POSITIVE_INFINITY);
            }
        });
    }

    @Override
    public void stop() {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Does nothing unless started. The check and the client are dropped, so the next
                // start builds new ones.
                if (mStarted.compareAndSet(true, false)) {
                    Log.d(TAG, "stop WsWebRTCView");
                    if (null != mPeriodStatsCheck) {
                        // shutdownNow drops the pending no-first-frame check.
                        mPeriodStatsCheck.shutdownNow();
                        mPeriodStatsCheck = null;
                    }
                    clearImage();
                    if (null != mWsWebRTCClient) {
                        mWsWebRTCClient.stop();
                        mWsWebRTCClient = null;
                    }
                }
            }
        });
    }

    @Override
    public void snapshot(final SnapshotCallback snapshotCb, final float proportion) {
        // The snapshot task is built from the proportion and the callback, then queued like the
        // other calls.
        mExecutor.execute(new i(proportion, snapshotCb));
    }

    @Override
    public void mute(final boolean bMute) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "mute: " + bMute);
                // Once started, the mute goes straight to the client. Before that, it is stored as
                // a default volume of 0 or 1 in the parameters that start hands to the next
                // client.
                if (mStarted.get()) {
                    mWsWebRTCClient.setMuted(bMute);
                } else {
                    mWsWebRTCParameters.setDefaultVolume(bMute ? 0 : 1);
                }
            }
        });
    }

    @Override
    public void setVolume(final double v) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "setVolume: " + v);
                if (mStarted.get()) {
                    mWsWebRTCClient.setVolume(v);
                } else {
                    // When the view is not started, the volume is kept in the parameters that the
                    // next client is built with.
                    mWsWebRTCParameters.setDefaultVolume(v);
                }
            }
        });
    }

    @Override
    public void pause() {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "pause WsWebRTCView");
                if (mStarted.get()) {
                    mWsWebRTCClient.pause();
                }
                // pauseVideo runs whether or not the view is started. The client is paused only
                // when one is running.
                pauseVideo();
            }
        });
    }

    @Override
    public void setScaleType(final int scaleType) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // 0 maps to fit and 1 to fill, using the inherited EglRenderer.ScaleType overload
                // rather than this int method. Any other value is logged and ignored.
                switch (scaleType) {
                    case 0:
                        WsWebRTCWsTextureView.this.setScaleType(EglRenderer.ScaleType.SCALE_FIT);
                        break;
                    case 1:
                        WsWebRTCWsTextureView.this.setScaleType(EglRenderer.ScaleType.SCALE_FILL);
                        break;
                    default:
                        Log.e(TAG, "unkown scale type " + scaleType);
                        break;
                }
            }
        });
    }


    /**
     * The context is kept for the client that start builds.
     */
    public WsWebRTCWsTextureView(Context context) {
        super(context);
        this.mCtx = context;
    }

    public WsWebRTCWsTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mCtx = context;
    }
}
