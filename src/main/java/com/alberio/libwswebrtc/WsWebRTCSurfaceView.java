/*
 * Hosts a WebRTC video player inside a SurfaceViewRenderer and exposes play controls such as
 * start, stop, pause, mute, volume, scaling and snapshots. Setup and teardown go through initilize
 * and uninitilize: initilize builds the EGL context and hooks renderer events, and uninitilize
 * releases them. Every other command is queued on one single-thread executor, so commands run one
 * at a time in the order they were called. The WsWebRTCClient is created on the first start and
 * dropped on stop. Renderer events and client errors come back into this view and are relayed to
 * the caller's observer.
 */
package com.alberio.libwswebrtc;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;

import com.alberio.libwswebrtc.b.WsWebRTCClient;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.webrtc.EglBase;
import org.webrtc.EglRenderer;
import org.webrtc.RendererCommon;
import org.webrtc.SurfaceViewRenderer;

public class WsWebRTCSurfaceView extends SurfaceViewRenderer implements WsWebRTCView, WsWebRTCInnerObserver {
    private static final String TAG = "WsWebRTCView";
    private  int videoWidth;
    private  int videoHeight;

    /**
     * Holds the delayed first-frame timeout check. It is created lazily in start and shut down in
     * stop or uninitilize, which cancels a check that has not run yet.
     */
    private ScheduledExecutorService mPeriodExecutorService;

    /**
     * Wall-clock time of the last start from a stopped state. It is the baseline for the
     * first-frame delay.
     */
    private long mStartTimes = 0;
    private long mFirstFrameRenderDelay = 0;
    private boolean mFirstFrameRendered = false;


    /**
     * WsWebRTCParameters 设置参数
     */
    private WsWebRTCParameters mWsWebRTCParameters;
    private WsWebRTCClient mWsWebRTCClient;
    private WsWebRTCObserverWrapper mWsWebrtcObserver;
    private EglBase mEglBase;
    private Context mCtx;
    /**
     * Guarded by compareAndSet in start, stop and uninitilize, so repeated starts resume instead
     * of reconnecting and repeated stops do nothing.
     */
    private AtomicBoolean mStarted = new AtomicBoolean(false);
    /**
     * Set true only by initilize and false by the release task. uninitilize waits on mLockInited
     * until it turns false.
     */
    private boolean mInited = false;
    private Object mLockInited = new Object();

    /**
     * 本视图的的线程模型
     */
    private ScheduledExecutorService mExecutor;

    public WsWebRTCSurfaceView(Context context) {
        super(context);
        mExecutor = Executors.newSingleThreadScheduledExecutor();
        this.mCtx = context;
    }

    @Override
    public void initilize(WsWebRTCParameters parameters, WsWebRTCObserver wsWebrtcObserver) {
        // A second initilize without an uninitilize in between is ignored, so the EGL context is
        // not created twice.
        if (mInited) {
            Log.w(TAG, "initilize: WsWebRTCSurfaceView has inited:" + this.hashCode());
            return;
        }
        mWsWebrtcObserver = new WsWebRTCObserverWrapper(wsWebrtcObserver);
        this.mWsWebRTCParameters = parameters;
        // uninitilize shuts the executor down, so re-initializing after a release needs a fresh
        // executor before any command is queued.
        if (mExecutor.isShutdown()) mExecutor = Executors.newSingleThreadScheduledExecutor();

        mEglBase = EglBase.create();
        // These callbacks run on the renderer's side, not on mExecutor, so they only read the
        // client reference and guard it against null after a stop.
        init(mEglBase.getEglBaseContext(), new RendererCommon.RendererEvents() {
            @Override
            public void onFirstFrameRendered() {
                Log.d(TAG, "onFirstFrameRendered");
                if (mWsWebRTCClient == null) return;
                mWsWebRTCClient.setConnState(WsWebRTCObserver.ConnState.STATE_FIRST_FRAME_RENDERED);
                mFirstFrameRendered = true;
                mWsWebrtcObserver.onFirstFrameRendered();
                // The delay is measured from the start that created the connection. For example, a
                // start at 1000 ms and a first frame at 1800 ms report 800 ms to the client.
                mFirstFrameRenderDelay = System.currentTimeMillis() - mStartTimes;
                mWsWebRTCClient.setFirstFrameRenderDelay(mFirstFrameRenderDelay);
            }

            @Override
            public void onFrameResolutionChanged(int videoWidth, int videoHeight, int rotation) {
                Log.d(TAG, "onFrameResolutionChanged w:" + videoWidth + "x:" + videoHeight + "r:" + rotation);
                WsWebRTCSurfaceView.this.videoWidth = videoWidth;
                WsWebRTCSurfaceView.this.videoHeight = videoHeight;

                mWsWebrtcObserver.onResolutionRatioChanged(videoWidth, videoHeight);
            }

            @Override
            public void onStats(int fwidth, int fheight, float rendFps, long totalFrames, long droppedFrames) {
                if (mWsWebRTCClient != null) {
                    Log.d(TAG, "dxy onStats: fps " + rendFps + "totalDropped:" + droppedFrames);
                    mWsWebRTCClient.onStats(fwidth, fheight, rendFps, totalFrames, droppedFrames);
                }
            }
        });
        setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
        setEnableHardwareScaler(true);
        setZOrderMediaOverlay(true);

        mInited = true;
    }

    public WsWebRTCSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mExecutor = Executors.newSingleThreadScheduledExecutor();
        this.mCtx = context;
    }

    @Override
    public void mute(boolean muted) {
        // If the view is not started yet, the choice is stored in the parameters as default volume
        // 0 or 1, and the client is built with those parameters on the next start.
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "mute: " + muted);
                if (mStarted.get()) {
                    mWsWebRTCClient.setMuted(muted);
                } else {
                    mWsWebRTCParameters.setDefaultVolume(muted ? 0 : 1);
                }
            }
        });
    }

    @Override
    public void onWsWebrtcError(String msg, WsWebRTCInnerObserver.ErrInnerCode code) {


        // Stopping is queued behind any pending commands. The observer is told at once on the
        // calling thread, always with ERR_CODE_WEBRTC_DISCONN, whatever inner code was passed.
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                stop();
            }
        });

        mWsWebrtcObserver.onWsWebrtcError(msg, WsWebRTCObserver.ErrCode.ERR_CODE_WEBRTC_DISCONN);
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

                // Rendering is paused even when no client is running. start later lifts this by
                // resetting the FPS reduction.
                pauseVideo();

            }
        });
    }

    @Override
    public void setScaleType(int type) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Only 0 (fit) and 1 (fill) are mapped to the EglRenderer.ScaleType overload. Any
                // other value is logged and leaves the current scaling unchanged.
                switch (type) {
                    case 0: // 等比适配
                        WsWebRTCSurfaceView.this.setScaleType(EglRenderer.ScaleType.SCALE_FIT);
                        break;
                    case 1: // 填充
                        WsWebRTCSurfaceView.this.setScaleType(EglRenderer.ScaleType.SCALE_FILL);
                        break;
                    default:
                        Log.e(TAG, "invalid scale type " + type + ", ignore");
                        break;
                }
            }
        });
    }

    @Override
    public void setVolume(double volume) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "setVolume: " + volume);
                if (mStarted.get()) {
                    mWsWebRTCClient.setVolume(volume);
                } else {
                    mWsWebRTCParameters.setDefaultVolume(volume);
                }
            }
        });
    }

    @Override
    public void snapshot(SnapshotCallback callback, float s) {
        Log.d(TAG, "snapshot scale " + s);
        // The snapshot runs on the view's executor, so it sees the state left by all commands
        // queued before it.
        mExecutor.execute(new SnapshotTask(this, callback, s));
    }

    @Override
    public void start() {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "start WsWebRTCView 1 " + hashCode());
                // Only a transition from stopped to started opens a connection. If the view is
                // already started, the else branch resumes it.
                if (mStarted.compareAndSet(false, true)) {
                    Log.d(TAG, "start WsWebRTCView 2 " + hashCode());
                    mStartTimes = System.currentTimeMillis();
                    mFirstFrameRendered = false;
                    if (mWsWebRTCClient == null) {
                        // The client gets this view both as the render target and as the inner
                        // observer, so its errors come back through onWsWebrtcError.
                        mWsWebRTCClient = new WsWebRTCClient(mWsWebRTCParameters, WsWebRTCSurfaceView.this, mEglBase, mWsWebrtcObserver, WsWebRTCSurfaceView.this, mCtx);
                    }
                    mWsWebRTCClient.start();

                    // The check fires 5 seconds after the configured connection timeout. For
                    // example, a 10000 ms timeout schedules it at 15000 ms, and it reports an
                    // error only if the state is still CONNECTED with no frame rendered.
                    if (mPeriodExecutorService == null)
                        mPeriodExecutorService = Executors.newScheduledThreadPool(1);
                    // 连接超时检测：已连接但首帧仍未渲染时按连接失败处理
                    mPeriodExecutorService.schedule(new Runnable() {
                        @Override
                        public void run() {
                            // Reads the client field when the check runs. stop shuts this executor
                            // down and clears the field, which cancels a pending check.
                            WsWebRTCObserver.ConnState state = mWsWebRTCClient.getConnState();
                            if (state == WsWebRTCObserver.ConnState.STATE_WEBRTC_CONNECTED && !mFirstFrameRendered) {
                                mWsWebRTCClient.setConnState(WsWebRTCObserver.ConnState.STATE_WEBRTC_TIMEOUT);
                                onWsWebrtcError("state:" + state, ErrInnerCode.ERR_CODE_WEBRTC_CONN_FAILED);
                            }

                        }
                    }, mWsWebRTCParameters.getConnTimeOutInMs() + 5 * 1000, TimeUnit.MILLISECONDS);


                } else if (mStarted.get()) {
                    Log.d(TAG, "resume WsWebRTCView 3");
                    setFpsReduction(Float.POSITIVE_INFINITY);
                    mWsWebRTCClient.resume();
                }
                // An infinite FPS reduction removes the frame limit that pauseVideo set, so a
                // start after pause renders again.
                setFpsReduction(Float.POSITIVE_INFINITY);
                Log.d(TAG, "start WsWebRTCView END " + hashCode());
            }
        });
    }

    @Override
    public void stop() {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // The cleanup runs only when the view was started. The timeout executor is
                // cancelled first so its check cannot run against a client that is being torn
                // down.
                if (mStarted.compareAndSet(true, false)) {
                    if (mPeriodExecutorService != null) {
                        mPeriodExecutorService.shutdownNow();
                        mPeriodExecutorService = null;
                    }

                    Log.d(TAG, "stop WsWebRTCView");
                    clearImage();
                    if (mWsWebRTCClient != null) {
                        mWsWebRTCClient.stop();
                        mWsWebRTCClient = null;
                    }
                    Log.d(TAG, "stop WsWebRTCView End");
                }
            }
        });
    }

    @Override
    public void uninitilize() {
        // Without a prior initilize there is no EGL context or renderer to release, so the call
        // only logs.
        if (!mInited) {
            Log.w(TAG, "uninitilize: WsWebRTCSurfaceView does't init:" + this.hashCode());
            return;
        }

        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "uninitilize");
                if (mPeriodExecutorService != null) {
                    mPeriodExecutorService.shutdownNow();
                    mPeriodExecutorService = null;
                }

                // Same teardown as stop, run inline because the executor shuts down at the end of
                // this task and cannot run a queued stop afterwards.
                if (mStarted.compareAndSet(true, false)) {
                    clearImage();
                    if (mWsWebRTCClient != null) {
                        mWsWebRTCClient.stop();
                        mWsWebRTCClient = null;
                    }
                }
                Log.d(TAG, "releae WsWebRTCView");
                release();
                // The renderer is released before the EGL base whose context it was initialized
                // with.
                mEglBase.release();
                // The view's thread ends here; a later initilize makes a new one.
                mExecutor.shutdown();
                // The flag is written again under the lock so the waiting caller is woken by
                // notifyAll.
                mInited = false;
                synchronized (mLockInited) {
                    mInited = false;
                    mLockInited.notifyAll();
                }
            }
        });

        // 等待执行线程完成释放
        synchronized (mLockInited) {
            try {
                while (mInited) {
                    // The wait is bounded to 100 ms and the flag is re-checked each time, so a
                    // missed notify only delays the caller briefly.
                    mLockInited.wait(100);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }


}
