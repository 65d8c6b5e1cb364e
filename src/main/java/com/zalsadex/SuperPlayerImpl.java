/*
 * Implements SuperPlayer by fetching a play-URL description from the configured center URL,
 * parsing it into a stream URL, a vendor line and optional h/s/l definition URLs, then building a
 * video surface and a concrete IPlayer for that line. The constructor stores the conf in
 * GloabalConfig and decides live versus VOD. SuperPlayerImplInit records device details for
 * LogReport and sends an asynchronous GET. HttpGetUrl handles the reply on the main looper: it
 * checks "code", runs PraseJson, then initView and initialize, and init creates tcLbLive,
 * WSYPlayer or TcVod and reports the outcome through callObserverOnInit. Playback calls forward to
 * mIPlayer only while it is non-null; replay and switchLiveLine tear the player down and refetch,
 * guarded by GloabalConfig refresh and switch-line flags that callObserverOnInit clears.
 */
package com.zalsadex;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.SurfaceView;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.google.gson.Gson;
import com.tencent.rtmp.ui.TXCloudVideoView;
import com.alberio.libwswebrtc.WsWebRTCSurfaceView;
import com.zalsadex.common.AndroidInfo;
import com.zalsadex.common.BackgroundTimer;
import com.zalsadex.common.GloabalConfig;
import com.zalsadex.common.HttpURLClient;
import com.zalsadex.common.LogReport;
import com.zalsadex.tclbLive.tcLbLive;
import com.zalsadex.tcvod.TcVod;
import com.zalsadex.utils.NetUtil;
import com.zalsadex.alberio.WSYPlayer;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SuperPlayerImpl implements SuperPlayer {
    private static final String TAG = "wm:SuperPlayerImpl:";

    private Context mActivityContext;
    private static final int SUPPORT_MAJOR_VERSION = 8;
    private static final int SUPPORT_MINOR_VERSION = 2;

    private static final int SUPERPLAYER_MODE = 1;

    /**
     * Read once from GloabalConfig in the constructor. It selects the live parser and players or
     * the VOD ones in every later step.
     */
    private boolean mlive;

    private TXCloudVideoView mTXCloudVideoView;
    private WmCloudVideoView wmCloudVideoView;

    private SuperPlayerDef.PlayerType mCurrentPlayType  = SuperPlayerDef.PlayerType.VOD;
    private SuperPlayerDef.PlayerMode mCurrentPlayMode  = SuperPlayerDef.PlayerMode.WINDOW;
    /**
     * Starts as PLAYING, but getPlayerState reports END whenever mIPlayer is null, so this value
     * only matters once a player exists.
     */
    private SuperPlayerDef.PlayerState mCurrentPlayState = SuperPlayerDef.PlayerState.PLAYING;

    SuperPlayerObserver mObserver;
    /**
     * Wraps mObserver. Init results, line errors and pause, resume and stop events are all sent
     * through this wrapper rather than directly.
     */
    SuperPlayerObserverInner minnerObserver;
    /**
     * Points back at this instance; HttpGetUrl and switchLiveLine call PraseJson, initialize and
     * destroy through it.
     */
    SuperPlayerImpl mSuperPlayerImpl;

    /**
     * Filled by either parser from "sectionId" and copied into GloabalConfig again by init.
     */
    private String msectionid = "";
    /**
     * Set by replay when no URL is known yet, so that HttpGetUrl starts playback itself once the
     * refetch has finished initialising.
     */
    private boolean mbisreplay = false;
    /**
     * Each definition URL holds the "url" of the first entry of hdPlayUrls, sdPlayUrls or
     * ldPlayUrls. An empty string means none was sent, and init and switchClassfy then leave mUrl
     * unchanged.
     */
    private String mhdPlayUrls = "";
    private String msdPlayUrls = "";
    private String mldPlayUrls = "";
    /**
     * mUrl is the stream URL handed to the player. mvendor is the vendor string parsed with it,
     * and init compares it case-sensitively with "TENCENT_CLOUD" and "ALBERIO".
     */
    private String mUrl,mvendor;
    /**
     * JSON text built by setLiveLineList and returned unchanged by getLiveLineList; it stays null
     * until a live response has been parsed.
     */
    private String liveLineList;
    /**
     * Holds a plain SurfaceView for ALIYUN or a WsWebRTCSurfaceView for ALBERIO. init hands it to
     * any player whose vendor is not TENCENT_CLOUD.
     */
    private SurfaceView mSurfaceView;
    /**
     * One callback instance serves every center-URL request, including the refetches started by
     * replay and switchLiveLine.
     */
    private HttpGetUrl mHttpGetUrl = new HttpGetUrl();
    private String mCenterUrl;

    /**
     * Line name that initView, ParseLiveJson and replay compare case-insensitively. For live, the
     * order-0 WEBRTC entry can overwrite it until a switch sets switchLine.
     */
    private String currentLine = "TENCENT_CLOUD";
    /**
     * Map with "start" and "end" string values. setDotMarks replaces it on every
     * SuperPlayerImplInit, and getPlayDot serialises it.
     */
    private HashMap dotMarkerJson;
    /**
     * Changed only by switchClassfy and read back by getVodCurrentDefinition.
     */
    private String curVodDefinition = "h";
    private String vodDefinitionList;
    private IPlayer mIPlayer;

    /**
     * Stays null if the conf string is not valid JSON; players receive the raw mConfStr instead.
     */
    private JSONObject mConfObj;
    private String mConfStr;
    /**
     * Once true, setLiveLineList stops letting the order-0 entry pick the line, so a line chosen
     * by replay or switchLiveLine survives the refetch.
     */
    private boolean switchLine = false;

    public SuperPlayerImpl(SuperPlayerObserver Observer, String conf, Context context, WmCloudVideoView view) {
        AndroidInfo.getInstance().setContext(context);
        mObserver = Observer;
        minnerObserver = new SuperPlayerObserverInner(mObserver);
        mSuperPlayerImpl = this;
        this.mActivityContext = context;
        mConfStr = conf;
        wmCloudVideoView = view;
        switchLine = false;
        // Invalid conf JSON is only logged. Construction continues, and GloabalConfig.setConf is
        // skipped because the JSONObject constructor throws first.
        try {
            mConfObj = new JSONObject(mConfStr);
            GloabalConfig.getInstance().setConf(mConfStr);
        } catch (Exception e) {
            LogReport.getInstance().ReportLogError(e.toString());
            Log.e(TAG, "SuperPlayerImpl:" + e.toString());
        }

        // Read after setConf so the live flag reflects the conf just stored, when it parsed.
        mlive = GloabalConfig.getInstance().getlive();
        if (mlive == true) {
            mCurrentPlayType = SuperPlayerDef.PlayerType.LIVE;
            // LogReport receives "0" for live and "1" for VOD.
            LogReport.getInstance().setmlive("0");
        } else {
            mCurrentPlayType = SuperPlayerDef.PlayerType.VOD;
            // VOD always reports the TENCENT_CLOUD line, whatever vendor the response later names.
            currentLine = "TENCENT_CLOUD";
            LogReport.getInstance().setmlive("1");
            LogReport.getInstance().setCurrentLiveLine(currentLine);
        }

        mCenterUrl = GloabalConfig.getInstance().GetUrl();
        Log.d(TAG, String.format("centerurl:%s",mCenterUrl));

        // Only starts the asynchronous request. No player exists when the constructor returns, so
        // control calls before the init callback are ignored.
        SuperPlayerImplInit();
    }

    private void SuperPlayerImplInit() {
        // Device resolution, memory and network type go to LogReport before the request, so later
        // reports carry them. The same steps repeat on every refetch.
        String resolution = NetUtil.getDeviceSolution(mActivityContext);
            //上报 设备分辨率信息
        LogReport.getInstance().setContext(mActivityContext);
        LogReport.getInstance().setResolution(resolution);
        //上报 设备总内存信息
        String TotalMemorySize = NetUtil.getRAMTotalMemorySize(mActivityContext);
        LogReport.getInstance().setDeviceMen(TotalMemorySize);

        // 上报网络信息
        String mNetStr = NetUtil.GetNetStateStr(mActivityContext);
        LogReport.getInstance().setNetType(mNetStr);

        setOAID();
        // Resets the dot marks to two empty strings, so getPlayDot returns a map with empty values
        // until a VOD response supplies marks.
        setDotMarks("", "");

        // Asynchronous GET; the reply or error arrives in mHttpGetUrl, which moves the work onto
        // the main looper.
        HttpURLClient.getInstance().get(mCenterUrl, mHttpGetUrl);
    }

    /**
     * Reuses the id stored under "oaid" in the private "wmsp" preferences. On first run it builds
     * "BRAND-MODEL-<current millis>" from Build and the clock and stores it with a synchronous
     * commit. Both branches publish the id to GloabalConfig.
     */
    private void setOAID() {
        SharedPreferences sp = mActivityContext.getSharedPreferences("wmsp", Context.MODE_PRIVATE);
        String value = sp.getString("oaid", "");
        if (value.equalsIgnoreCase("")) {
            value = Build.BRAND+"-"+Build.MODEL+"-"+System.currentTimeMillis();
            SharedPreferences.Editor editor = sp.edit();
            editor.putString("oaid",value);
            editor.commit();
            GloabalConfig.getInstance().setOaid(value);
        } else {
            GloabalConfig.getInstance().setOaid(value);
        }
    }

    /**
     * Replaces the container's children with a fresh surface for currentLine: TXCloudVideoView for
     * TENCENT_CLOUD, SurfaceView for ALIYUN and WsWebRTCSurfaceView for ALBERIO, compared ignoring
     * case. Any other line leaves the container and both view fields as they were.
     */
    private void initView(WmCloudVideoView view) {
        if (currentLine.equalsIgnoreCase("TENCENT_CLOUD")) {
            mTXCloudVideoView = new TXCloudVideoView(mActivityContext);
            view.removeAllViews();
            view.removeView(mTXCloudVideoView);
            view.addView(mTXCloudVideoView);
        }
        else if (currentLine.equalsIgnoreCase("ALIYUN")) {
            mSurfaceView = new SurfaceView(mActivityContext);
            view.removeAllViews();
            view.removeView(mSurfaceView);
            view.addView(mSurfaceView);
        }
        else if (currentLine.equalsIgnoreCase("ALBERIO")) {
            mSurfaceView = new WsWebRTCSurfaceView(mActivityContext);
            view.removeAllViews();
            view.removeView(mSurfaceView);
            view.addView(mSurfaceView);
        }
    }

    /**
     * Requires mActivityContext to be an Activity and mTXCloudVideoView to exist. The params take
     * the display height as width and the width as height, so on a 1080x2340 display the view is
     * laid out 2340 wide and 1080 tall, centred in its parent.
     */
    private void AdjustLayoutSize() {
        WindowManager windowManager = ((Activity) mActivityContext).getWindowManager();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);
        int width = displayMetrics.widthPixels;
        int height = displayMetrics.heightPixels;

        RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(height, width);
        param.addRule(RelativeLayout.CENTER_IN_PARENT);

        mTXCloudVideoView.setLayoutParams(param);
    }

    /**
     * Called by HttpGetUrl only after initView, so the surface fields that init passes to the
     * player have already been created.
     */
    public void initialize() {
        init(mConfStr, mActivityContext, mTXCloudVideoView);
    }

    /**
     * SDK 版本号
     */
    public static String getVersion() {
        return GloabalConfig.SdkVersion;
    }

    public static String getBuildCode() {
        return GloabalConfig.buildcode;
    }

    /**
     * 初始化播放器
     *
     * @param conf 播放器配置
     */
    public boolean init(String conf, Context context, TXCloudVideoView layout) {
        // Picks the definition URL that matches GloabalConfig's classfy. If classfy is not h, s or
        // l, or the matching URL is empty, mUrl keeps the value parsed from playUrls.
        String resource = "";

        if(GloabalConfig.getInstance().getclassfy().equals("h")){
            if (!mhdPlayUrls.isEmpty()) {
                resource = mhdPlayUrls;
                mUrl = resource;
            }
        }
        if(GloabalConfig.getInstance().getclassfy().equals("s")){
            if (!msdPlayUrls.isEmpty()) {
                resource = msdPlayUrls;
                mUrl = resource;
            }
        }
        if(GloabalConfig.getInstance().getclassfy().equals("l")){
            if (!mldPlayUrls.isEmpty()) {
                resource = mldPlayUrls;
                mUrl = resource;
            }

        }
        LogReport.getInstance().setCurrPlayUrl(mUrl);
        GloabalConfig.getInstance().setsectionid(msectionid);

        LogReport.getInstance().ReportLogEnter();

        // The previous player is destroyed before a new one is built, so a refetch after replay or
        // a line switch never leaves two players running.
        if(mIPlayer!=null) {
            mIPlayer.destroy();
        }

        GloabalConfig.getInstance().setCentrUrl(mUrl);

        // For live, the vendor selects the player class. VOD always uses TcVod, whatever vendor
        // the response named.
        if (true == mlive) {
            if (mvendor != null && mvendor.equals("TENCENT_CLOUD")) {
                mIPlayer = new tcLbLive(mObserver, minnerObserver);
            } else if (mvendor != null && mvendor.equals("ALBERIO")) {
                mUrl = handlePlayUrl(mUrl);
                GloabalConfig.getInstance().setCentrUrl(mUrl);
                LogReport.getInstance().setCurrPlayUrl(mUrl);
                mIPlayer = new WSYPlayer(mObserver, minnerObserver);
            } else {
                GloabalConfig.getInstance().setCentrUrl(mUrl);
                LogReport.getInstance().setCurrPlayUrl(mUrl);
                // No player serves this line (ALIYUN or unknown), so init fails.
                callObserverOnInit(false, "init player failed");
                return true;
            }
        } else {
            Log.d(TAG, "use TcVod");
            mIPlayer = new TcVod(mObserver, minnerObserver);
        }

        // The URL is set before init so the player has it when it initialises.
        mIPlayer.setPlayURL(mUrl);

        // A TENCENT_CLOUD vendor gets the TXCloudVideoView and every other vendor gets
        // mSurfaceView. The method returns true on every path, so success or failure reaches the
        // caller only through callObserverOnInit.
        if (mvendor != null && mvendor.equals("TENCENT_CLOUD")) {
            if(mIPlayer.init(mConfStr, context, mTXCloudVideoView)) {
                callObserverOnInit(true, "success");
            } else {
                callObserverOnInit(false, "init player failed");
            }
        } else {
            if(mIPlayer.init(mConfStr, context, mSurfaceView)) {
                callObserverOnInit(true, "success");
            } else {
                callObserverOnInit(false, "init player failed");
            }
        }

        return true;
    }

    private String handlePlayUrl(String url) {
        try {
            if(!GloabalConfig.getInstance().getIpFromWsHttpDns().equalsIgnoreCase("")) {
                String[] playUrl = url.split("https://");
                url = "http://"+GloabalConfig.getInstance().getIpFromWsHttpDns() + "/" + playUrl[1];
            }
            GloabalConfig.getInstance().setIpFromWsHttpDns("");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return url;
    }

    /**
     * Dispatches on mlive to the live or VOD parser. Both store their results directly into the
     * fields that init reads.
     */
    private boolean PraseJson(String result) {
        boolean iret = true;

        if (true == mlive) {
            iret = ParseLiveJson(result);
        }
        else {
            iret = ParseVodJson(result);
        }

        if(!iret) {
            // The failure is posted rather than called directly. When PraseJson runs inside
            // HttpGetUrl's runnable, the init callback therefore fires after that runnable
            // returns, which skips initView and initialize.
            Handler handler = new Handler(this.mActivityContext.getApplicationContext().getMainLooper());
            handler.post(new Runnable() {
                public void run() {

                    callObserverOnInit(false, "failed:get playurl error.");
                }
            });
            LogReport.getInstance().ReportLogError("get playeurll failed." + result);
        }
        return iret;
    }

    /**
     * Clears the refresh and switch-line flags after every init outcome, success or failure. This
     * re-enables the guards in replay and switchLiveLine; without it, every later switch would be
     * refused.
     */
    public void callObserverOnInit (boolean bsuccess, String msessage) {
        if (minnerObserver != null) {
            minnerObserver.onInit (bsuccess, msessage);
        }

        GloabalConfig.getInstance().setRefresh(false);
        GloabalConfig.getInstance().setSwitchLine(false);
    }

    /**
     * Builds a JSON array of WEBRTC lines only. For example, two such entries give
     * [{"key":"TENCENT_CLOUD","definitions":["h"]},{"key":"ALBERIO","definitions":["h"]}]. With no
     * WEBRTC entries the result is "[]". A JSONException partway through leaves liveLineList at
     * its previous value, which is null before the first success.
     */
    private void setLiveLineList(JSONArray values) {
        String lineList = "[";
        HashMap item;
        JSONObject jsonObject;
        int len = values.length();
        try {
            for (int i = 0; i < len; i++) {
                jsonObject = values.getJSONObject(i);
                if (jsonObject.get("vf").equals("WEBRTC")) {
                    // Only while switchLine is false does the order-0 WEBRTC entry set the default
                    // live line.
                    if(((int)jsonObject.get("order") == 0) && !switchLine) {
                        setCurrentLine(jsonObject.get("vendor").toString());   //设置直播默认线路
                        LogReport.getInstance().setCurrentLiveLine(jsonObject.get("vendor").toString());
                        Log.i(TAG, "直播首次进入房间使用默认线路：" + jsonObject.get("vendor").toString());
                    }
                    item = new HashMap();
                    item.put("key", jsonObject.get("vendor"));
                    // Every listed line is advertised with the single definition "h".
                    String definition[] = {"h"};
                    item.put("definitions", definition);
                    String mm = new Gson().toJson(item);
                    lineList += mm + ",";
                }
            }
            // Removes the trailing comma. With no WEBRTC entries no comma was added, so nothing is
            // removed.
            int index = lineList.lastIndexOf(',');
            if (index != -1) {
                lineList = lineList.substring(0, index);
            }
            lineList += "]";
            liveLineList = lineList;
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * A successful parse needs data, data.sectionId and a non-empty playUrls array that contains a
     * WEBRTC entry for currentLine. Any exception, such as a missing "url" or "vendor", yields
     * false without an error report.
     */
    private boolean ParseLiveJson(String result)
    {
        boolean iret = true;
        try {
            JSONObject json = new JSONObject(result);


            if (json.has("data")) {                                                 //获取json数据
                JSONObject data = json.getJSONObject("data");
                if (data.has("sectionId")) {
                    msectionid = data.getString("sectionId");
                    GloabalConfig.getInstance().setsectionid(msectionid);
                } else {
                    LogReport.getInstance().ReportLogError("result has no sectionId " + result);
                    return false;
                }
                //获取服务器时间之前，本地时钟校准
                clockFixed(data);

                //以下适用于 云下线路列表配置
                if (data.has("playUrls")) {
                    JSONArray playUrls = data.getJSONArray("playUrls");
                    int len = playUrls.length();
                    if (len > 0) {
                        // Runs before the match loop so that the order-0 entry can change
                        // currentLine first.
                        setLiveLineList(playUrls);
                        // The first WEBRTC entry whose vendor equals currentLine, ignoring case,
                        // wins. For example, with [FLV TENCENT_CLOUD, WEBRTC ALBERIO] and
                        // currentLine ALBERIO, index 0 fails and index 1 sets mUrl. mvendor is
                        // left as the vendor of the matched entry.
                        for (int i=0; i < len; i++) {
                            JSONObject playurl = playUrls.getJSONObject(i);
                            mvendor = playurl.getString("vendor");
                            if (playurl.get("vf").equals("WEBRTC") && mvendor.equalsIgnoreCase(currentLine)) {
                                mUrl = playurl.getString("url");
                                break;
                            }
                            // Reached only when the last entry also fails to match. Error 60001
                            // goes to the observer and the parse returns false.
                            if (i == len -1) {
                                LogReport.getInstance().ReportLogError("result has no currentLine " + currentLine + " result:" +result);
                                if (minnerObserver != null) {
                                    minnerObserver.onError(60001, "cannot find line:" + currentLine);
                                }
                                return false;
                            }
                        }

                    } else {
                        LogReport.getInstance().ReportLogError("playUrls length is 0" + result);
                        return false;
                    }

                } else {
                    LogReport.getInstance().ReportLogError("result has no playUrls " + result);
                    return false;
                }

                // Optional definition URLs: only the first entry's url is taken, and a missing or
                // empty array keeps the previous value.
                if (data.has("hdPlayUrls")) {
                    JSONArray hdPlayUrls = data.getJSONArray("hdPlayUrls");
                    if (hdPlayUrls.length() != 0) {
                        mhdPlayUrls = hdPlayUrls.getJSONObject(0).getString("url");
                    }
                }
                if (data.has("sdPlayUrls")) {
                    JSONArray sdPlayUrls = data.getJSONArray("sdPlayUrls");
                    if (sdPlayUrls.length() != 0) {
                        msdPlayUrls = sdPlayUrls.getJSONObject(0).getString("url");
                    }
                }
                if (data.has("ldPlayUrls")) {
                    JSONArray ldPlayUrls = data.getJSONArray("ldPlayUrls");
                    if (ldPlayUrls.length() != 0) {
                        mldPlayUrls = ldPlayUrls.getJSONObject(0).getString("url");
                    }
                }
            } else {
                LogReport.getInstance().ReportLogError("result has no data " + result);
                iret = false;
            }
        } catch (Exception e) {
            iret = false;
        }

        return iret;
    }

    /**
     * A successful parse needs data, roomId, sectionId and a non-empty playUrls array. The first
     * playUrls entry supplies mUrl and mvendor with no check on vf or vendor.
     */
    private boolean ParseVodJson(String result)
    {
        boolean iret = true;

        try {
            JSONObject json = new JSONObject(result);

            if (json.has("data")) {

                JSONObject data = json.getJSONObject("data");

                if (data.has("roomId")) {
                    String roomid = data.getString("roomId");
                    GloabalConfig.getInstance().setroomId(roomid);
                } else {
                    LogReport.getInstance().ReportLogError("result has no roomId " + result);
                    return false;
                }

                if (data.has("sectionId")) {
                    msectionid = data.getString("sectionId");
                    GloabalConfig.getInstance().setsectionid(msectionid);
                } else {
                    LogReport.getInstance().ReportLogError("result has no sectionId " + result);
                    return false;
                }

                //校准本地时钟
                clockFixed(data);

                if (data.has("playUrls")) {
                    JSONArray playUrls = data.getJSONArray("playUrls");
                    if (playUrls.length() != 0) {
                        mUrl = playUrls.getJSONObject(0).getString("url");
                        mvendor = playUrls.getJSONObject(0).getString("vendor");
                    } else {
                        LogReport.getInstance().ReportLogError("playUrls has no urls " + result);
                        return false;
                    }
                } else {
                    LogReport.getInstance().ReportLogError("result has no playUrls " + result);
                    return false;
                }

                if (data.has("hdPlayUrls")) {
                    JSONArray hdPlayUrls = data.getJSONArray("hdPlayUrls");
                    if (hdPlayUrls.length() != 0) {
                        mhdPlayUrls = hdPlayUrls.getJSONObject(0).getString("url");
                    }
                }
                if (data.has("sdPlayUrls")) {
                    JSONArray sdPlayUrls = data.getJSONArray("sdPlayUrls");
                    if (sdPlayUrls.length() != 0) {
                        msdPlayUrls = sdPlayUrls.getJSONObject(0).getString("url");
                    }
                }
                if (data.has("ldPlayUrls")) {
                    JSONArray ldPlayUrls = data.getJSONArray("ldPlayUrls");
                    if (ldPlayUrls.length() != 0) {
                        mldPlayUrls = ldPlayUrls.getJSONObject(0).getString("url");
                    }
                }

                // 解析服务器下发的打点
                if (data.has("videoMarks")) {
                    handleDotMarks(data.getJSONArray("videoMarks"));
                }

            } else {
                LogReport.getInstance().ReportLogError("result has no data " + result);
                iret = false;
            }
        } catch (Exception e) {
            iret = false;
            LogReport.getInstance().ReportLogError("ParseVodJson parse failed:" + e.toString());
        }

        return iret;

    }

    /**
     * diff is the server's "timestamp" field minus the device clock, so a positive diff means the
     * device clock is behind.
     */
    private void clockFixed(JSONObject data) {
		try {
            if (data.has("timestamp")) {
                long local_timestamp  = System.currentTimeMillis();
                long server_timestamp =  Long.parseLong(data.getString("timestamp"));

                long diff = server_timestamp - local_timestamp;
                Log.i(TAG, "系统时间" + server_timestamp + " local:" +  local_timestamp + " diff:" + diff);

                //大于10分钟校准本地时钟
                if (Math.abs(diff) > 10 * 60 * 1000) {
                    LogReport.getInstance().setTimeDiff(diff);
                } else {            //小于10分钟不需要校准本地时钟
                    LogReport.getInstance().setTimeDiff(0);
                }
            } else {
                LogReport.getInstance().setTimeDiff(0);

            }
        } catch (NumberFormatException e) {
            LogReport.getInstance().setTimeDiff(0);
        } catch (JSONException e) {
            LogReport.getInstance().setTimeDiff(0);
        }
    }

    /**
     * 播放视频
     */
    @Override
    public void play() {
        if (minnerObserver != null) {
            // Every control call first clears the observer's loading start.
            minnerObserver.ClearLoadingStart();
        }

        Log.i(TAG, mIPlayer + " play ");
        // The play report is sent even without a player. The state changes to PLAYING only when a
        // player exists.
        LogReport.getInstance().ReportLogPlay();

        if(mIPlayer!=null) {
            // The connection start time is marked before the player starts, so the measurement
            // includes the start call.
            LogReport.getInstance().ConnStartTime();
            mIPlayer.play();
            mCurrentPlayState = SuperPlayerDef.PlayerState.PLAYING;
        }
        Log.d(TAG, String.format("mUrl:%s",mUrl));

    }

    private String getPlayName() {
        return currentLine;
    }

    /**
     * 暂停播放
     */
    @Override
    public void pause() {
        if (minnerObserver != null) {
            minnerObserver.ClearLoadingStart();
        }
        Log.i(TAG, mIPlayer + " pause ");
        LogReport.getInstance().ReportLogPaused();
        // Watch time ends even when no player exists.
        LogReport.getInstance().EndWatchTime();

        if(mIPlayer!=null) {
            if (minnerObserver != null) {
                minnerObserver.OnPause();
            }
            mIPlayer.pause();
            mCurrentPlayState = SuperPlayerDef.PlayerState.PAUSE;
            // The background timer starts only after a real pause; resume, stop and destroy stop
            // it.
            BackgroundTimer.getInstance().startTimer();
        }
    }

    /**
     * 恢复播放
     */
    @Override
    public void resume() {
        if (minnerObserver != null) {
            minnerObserver.ClearLoadingStart();
        }
        Log.i(TAG, mIPlayer + " resume ");
        LogReport.getInstance().ReportLogPlayResumed();
        LogReport.getInstance().StartWatchTime();

        // The timer is stopped before the player check, so it stops even when no player exists.
        BackgroundTimer.getInstance().stopTimer();

        if(mIPlayer!=null) {
            if (minnerObserver != null) {
                minnerObserver.OnResume();
            }
            mIPlayer.resume();
            mCurrentPlayState = SuperPlayerDef.PlayerState.PLAYING;
        }
    }
    /**
     * 停止播放
     */
    @Override
    public void stop() {
        if (minnerObserver != null) {
            minnerObserver.ClearLoadingStart();
        }
        Log.i(TAG, mIPlayer + " stop ");
        LogReport.getInstance().ReportLogPlayStop();
        LogReport.getInstance().EndWatchTime();

        BackgroundTimer.getInstance().stopTimer();

        if(mIPlayer!=null) {
            if(minnerObserver != null) {
                minnerObserver.onPlayStop();
            }
            mIPlayer.stop();
            // END is stored here; getPlayerState returns it while the player still exists.
            mCurrentPlayState = SuperPlayerDef.PlayerState.END;
        }

    }

    /**
     * 销毁播放器
     */
    @Override
    public void destroy() {
        // Stop and quit are reported even without a player, and in that case the method returns
        // before notifying the observer.
        if (minnerObserver != null) {
            minnerObserver.ClearLoadingStart();
        }
        Log.i(TAG, mIPlayer + " start destroy ");
        LogReport.getInstance().ReportLogPlayStop();
        LogReport.getInstance().ReportLogQuit();
        LogReport.getInstance().EndWatchTime();

        BackgroundTimer.getInstance().stopTimer();

        if(mIPlayer==null) {
            return;
        }

        if(minnerObserver != null) {
            minnerObserver.onPlayStop();
        }
        mIPlayer.destroy();

        Log.i(TAG, mIPlayer + " end destroy ");

        // Clearing the reference turns the forwarding calls into no-ops and makes getPlayerState
        // return END until the next init.
        mIPlayer=null;
    }


    /**
     * Receives the center-URL reply and moves all handling onto the main looper, so initView
     * creates views on the main thread.
     */
    class HttpGetUrl implements HttpURLClient.OnHttpCallback {
        @Override
        public void onSuccess(String result) {
            Handler handler = new Handler(mActivityContext.getApplicationContext().getMainLooper());
            handler.post(new Runnable(){
                public void run() {
                    try {
                        Log.d(TAG, "geturlresult:"+result);
                        JSONObject json = new JSONObject(result);

                        // A reply without "code", or with a nonzero code, reports an init failure
                        // and stops; the parser is never reached.
                        if (!json.has("code")) {
                            String msg = String.format("no code key.centerurl:%s res:%s",mCenterUrl,result);
                            Log.e(TAG, "run: " + msg);
                            callObserverOnInit(false, msg);
                            LogReport.getInstance().ReportLogError(msg);
                            return;
                        }

                        int code = json.getInt("code");
                        if (code != 0) {
                            String msg = String.format("failed.reqcenterurlcode:%d centerurl:%s res:%s",code,mCenterUrl,result);
                            Log.e(TAG, "run: " + msg);
                            callObserverOnInit(false, msg);
                            LogReport.getInstance().ReportLogError(msg);
                            return;
                        }
                    } catch(Exception e) {
                        String msg = String.format("failed.reqcenterurl e:%s res:%s",e.toString(),result);
                        LogReport.getInstance().ReportLogError(msg);
                        Log.e(TAG, "run: " + msg);
                    }

                    if (true == mSuperPlayerImpl.PraseJson(result)) {

                        // The view is built before initialize because init passes
                        // mTXCloudVideoView or mSurfaceView to the new player.
                        initView(wmCloudVideoView);

                        mSuperPlayerImpl.initialize();
                        // A pending replay starts playback here only on the TENCENT_CLOUD line; on
                        // other lines mbisreplay stays true.
                        if (mbisreplay) {
                            if (currentLine.equalsIgnoreCase("TENCENT_CLOUD")) {
                                mIPlayer.setPlayURL(mUrl);
                                mIPlayer.play();
                                mbisreplay = false;
                            }
                        }
                    }

                }
            });

        }
        @Override
        public void onError(String error) {
            Handler handler = new Handler(mActivityContext.getApplicationContext().getMainLooper());
            handler.post(new Runnable(){
                public void run() {
                    Log.e(TAG, "geturlerror:"+error);
                    // Request failures are also reported on the main thread, and this clears the
                    // switch flags.
                    callObserverOnInit(false, "reqplayurlerror" + error);
                }
            });
        }
    }

    /**
     * 重开播放
     */
    @Override
    public void replay() {

        if (minnerObserver != null) {
            minnerObserver.ClearLoadingStart();
        }

        Log.i(TAG, mIPlayer + " replay ");

        // With no URL yet, replay becomes a full refetch, and mbisreplay makes HttpGetUrl start
        // playback afterwards.
        if (mUrl == null || mUrl.isEmpty()) {
            mbisreplay = true;
            SuperPlayerImplInit();
        } else if (!mlive){
            if(mIPlayer==null) {
                return;
            }

            // VOD restarts inside the existing player using whatever URL it currently holds, such
            // as one set by switchClassfy.
            mIPlayer.rePlay();
        } else {
            Log.i(TAG, mIPlayer + " replay " + getLiveCurrentLine() + " RefreshFlag:" + (!GloabalConfig.getInstance().getRefresh() && !GloabalConfig.getInstance().getSwitchLine()));

            try {
                // Live replay tears down and refetches. It proceeds only when neither the refresh
                // flag nor the switch flag is set, and callObserverOnInit clears both after the
                // refetch, so repeated calls during a refetch are ignored.
                if (!GloabalConfig.getInstance().getRefresh() && !GloabalConfig.getInstance().getSwitchLine()) {
                    GloabalConfig.getInstance().setRefresh(true);
                    GloabalConfig.getInstance().setSwitchLine(true);
                    // Keeps the current line from being overwritten by the order-0 entry during
                    // the refetch.
                    switchLine = true;
                    destroy();
                    LogReport.getInstance().setcsip("-");  //切线时，csip 上报-
                    LogReport.getInstance().setCurrentLiveLine(getLiveCurrentLine());
                    if (getLiveCurrentLine().equalsIgnoreCase("ALBERIO")) {
                        // For ALBERIO, an HTTP DNS lookup is started and the calling thread blocks
                        // for 500 ms before the refetch. handlePlayUrl later rewrites the URL only
                        // if an IP has been stored by then.
                        handleHttpDns(GloabalConfig.getInstance().getHttpdnsUrl());
                        Thread.sleep(500);
                    }

                    SuperPlayerImplInit();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    public void handleHttpDns(String httpdnsUrl) {
        // Clears any earlier IP first, so an old lookup result cannot reach handlePlayUrl.
        GloabalConfig.getInstance().setIpFromWsHttpDns("");
        HttpURLClient.getInstance().requestHttpDns(httpdnsUrl, new HttpURLClient.OnHttpCallback() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    if (!jsonObject.has("data")) {
                        return;
                    }
                    // The "data" value is itself a JSON string. Only when its openHttpDNS field is
                    // "1" is the second lookup requested; errors are ignored, leaving the IP empty
                    // and the URL unrewritten.
                    String data = jsonObject.getString("data");
                    JSONObject httpdns = new JSONObject(data);
                    if (httpdns.has("openHttpDNS") && httpdns.getString("openHttpDNS").equals("1")) {
                        HttpURLClient.getInstance().requestWSHttpDns(GloabalConfig.getInstance().getWsHttpdnsUrl());
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(String error) {
            }
        });
    }

    /**
     * 切换点播清晰度
     */
    @Override
    public void switchClassfy(String classfy) {
        Log.i(TAG, mIPlayer + " switchClassfy " + classfy);

        // Without a player the call is ignored, and even the current definition is not recorded.
        if(mIPlayer==null) {
            return;
        }
        // The definition is recorded even if no URL exists for it; an unknown value changes
        // nothing but still triggers replay.
        setCurVodDefinitions(classfy);

        if(classfy.equals("h")){
            if (!mhdPlayUrls.isEmpty()) {
                mUrl = mhdPlayUrls;
                mIPlayer.setPlayURL(mUrl);
                LogReport.getInstance().setDefinition("h");
            }
        }
        if(classfy.equals("s")){
            if (!msdPlayUrls.isEmpty()) {
                mUrl = msdPlayUrls;
                mIPlayer.setPlayURL(mUrl);
                LogReport.getInstance().setDefinition("s");
            }
        }
        if(classfy.equals("l")){
            if (!mldPlayUrls.isEmpty()) {
                mUrl = mldPlayUrls;
                mIPlayer.setPlayURL(mUrl);
                LogReport.getInstance().setDefinition("l");
            }
        }

        LogReport.getInstance().setCurrPlayUrl(mUrl);

        // For VOD this restarts the player on the new URL. For live it starts a full refetch,
        // whose URL init picks from GloabalConfig's classfy rather than from this argument.
        replay();
    }

    /**
     * 修改播放器模式 （全屏或者窗口）
     *
     * @param playMode 窗口模式｜全屏模式 | 悬浮窗
     */

    @Override
    public void switchPlayMode(SuperPlayerDef.PlayerMode playMode) {
        // Only stores the mode; nothing here resizes or reattaches views.
        if (mCurrentPlayMode == playMode) {
            return;
        }
        mCurrentPlayMode = playMode;
    }

    @Override
    public void setPlayerView(TXCloudVideoView view) {
        // Like seek, snapshot, setRate and setMute, ignored until a player exists.
        if(mIPlayer==null) {
            return;
        }

        mIPlayer.setPlayerView(view);
    }

    /**
     * 视频跳转
     */
    @Override
    public void seek(int position) {

        Log.i(TAG, mIPlayer + " seek " + position);

        if(mIPlayer==null) {
            return;
        }

        mIPlayer.seek(position);
    }

    /**
     * 快照
     */
    @Override
    public void  snapshot() {

        Log.i(TAG, mIPlayer + " snapshot");

        if(mIPlayer==null) {
            return;
        }
        mIPlayer.snapshot();

    }

    @Override
    public void setRate(float speedLevel) {
        Log.i(TAG, mIPlayer + " setRate:" + speedLevel);

        if(mIPlayer==null) {
            return;
        }
        mIPlayer.setRate(speedLevel);
    }

    /**
     * 设置静音
     *
     * @param isMute true：静音；false：不静音；
     */
    @Override
    public void setMute(boolean isMute) {
        Log.i(TAG, mIPlayer + " setMute:" + isMute);

        if(mIPlayer==null) {
            return;
        }
        mIPlayer.setMute(isMute);

    }

    @Override
    public String getPlayURL() {
        return mUrl;
    }

    /**
     * 设置窗口模式
     *
     * @param playMode 窗口模式
     */
    @Override
    public SuperPlayerDef.PlayerMode setPlayerMode(SuperPlayerDef.PlayerMode playMode) {
        // Stores the mode unconditionally and echoes the argument back.
        mCurrentPlayMode = playMode;
        return playMode;
    }

    @Override
    public SuperPlayerDef.PlayerMode getPlayerMode() {
        return mCurrentPlayMode;
    }

    @Override
    public SuperPlayerDef.PlayerState getPlayerState() {

        if(mIPlayer==null) {
            return SuperPlayerDef.PlayerState.END;
        }

        return mCurrentPlayState;
    }

    @Override
    public SuperPlayerDef.PlayerType getPlayerType() {
        return mCurrentPlayType;
    }

    @Override
    public void setObserver(SuperPlayerObserver observer) {
        // The inner wrapper forwards to the new observer too.
        mObserver = observer;
        minnerObserver.setObserver(observer);
    }

    @Override
    public void ReportMsgLog(String logstr) {
        LogReport.getInstance().ReportMsgLog(logstr);
        // Sending a message log also restarts the watch-time count.
        LogReport.getInstance().StartWatchTime();
    }

    /**
     * 获取当前直播线路列表
     */
    @Override
    public String getLiveLineList() {
            return liveLineList;
    }


    /**
     * 切换直播线路
     */
    @Override
    public void switchLiveLine (String vendor) {
        // Uses the same guard flags as live replay, so a switch requested while a refetch is
        // pending is ignored.
        Log.i(TAG, mIPlayer + " switchLiveLine " + vendor + " switchLiveLineFlag:" + (!GloabalConfig.getInstance().getRefresh() && !GloabalConfig.getInstance().getSwitchLine()));
        try {
            if (!GloabalConfig.getInstance().getSwitchLine() && !GloabalConfig.getInstance().getRefresh()) {
                GloabalConfig.getInstance().setRefresh(true);
                GloabalConfig.getInstance().setSwitchLine(true);
                // The old player is destroyed before the line changes, so its stop is reported
                // under the old line.
                mSuperPlayerImpl.destroy();     //destory 执行后进入OnStop方法

                // Set before the new line so that setLiveLineList keeps the chosen vendor. The
                // vendor is not checked; a name with no WEBRTC entry ends in error 60001 from
                // ParseLiveJson.
                switchLine = true;
                setCurrentLine(vendor);         //当前线路修改

                LogReport.getInstance().setcsip("-");
                LogReport.getInstance().setCurrentLiveLine(getLiveCurrentLine());
                if (getLiveCurrentLine().equalsIgnoreCase("ALBERIO")) {
                    handleHttpDns(GloabalConfig.getInstance().getHttpdnsUrl());
                    Thread.sleep(500);
                }

                SuperPlayerImplInit();              //重新获取流地址并开始播放
            }

         } catch (Exception e) {
                e.printStackTrace();
        }
    }

    @Override
    public String getLiveCurrentLine() {
        return currentLine;
    }

    public void setCurrentLine(String vendor){
        // Changes only the stored name; nothing is refetched until replay or a new init.
        currentLine = vendor;
    }

    public void setCurVodDefinitions(String definition) {
        curVodDefinition = definition;
    }

    @Override
    public String getVodCurrentDefinition() {
        return curVodDefinition;
    }

    public void setVodDefinitionList(String definition) {
        vodDefinitionList = definition;
    }

    @Override
    public String getVodDefinitionList() {
        // Always the fixed list h, s, l, whatever was stored or which definition URLs actually
        // arrived.
        return "[\"h\",\"s\",\"l\"]";
    }

    /*
        打点信息
     */
    @Override
    public String getPlayDot() {
        // Gson writes the map, for example start "12" and end "98", in the HashMap's own key
        // order.
        return new Gson().toJson(dotMarkerJson);
    }

    /*
        处理打点信息
     */
    private void handleDotMarks(JSONArray videoMarks) {
        // The last status-1 offset becomes start and the last status-2 offset becomes end; entries
        // with another or missing status are skipped. For example, [{status 1, offset 12}, {status
        // 2, offset 98}] yields start "12" and end "98".
        long status, offset;
        String dotStart = "", dotEnd = "";
        if (videoMarks == null) {
            return;
        }
        int len = videoMarks.length();

        try {
            for (int i = 0; i < len; i++) {
                JSONObject item = videoMarks.getJSONObject(i);
                if (item.has("status")) {
                    status = item.getInt("status");
                } else {
                    status = -1;
                }
                if (item.has("offset")) {
                    offset = item.getInt("offset");
                } else {
                    offset = -1;
                }
                if (1 == status) {
                    dotStart = "" + offset;
                } else if (2 == status) {
                    dotEnd = "" + offset;
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            // Runs even after a JSONException, publishing whatever offsets were collected up to
            // the failing entry.
            setDotMarks(dotStart, dotEnd);
            LogReport.getInstance().setDotMarker(dotStart, dotEnd);
            Log.i(TAG, "打点信息" + getPlayDot());
        }
    }

    private void setDotMarks(String dotStart, String dotEnd) {
        try {
            // A fresh map is built each time rather than updating the old one.
            dotMarkerJson = new HashMap();
            dotMarkerJson.put("start", dotStart);
            dotMarkerJson.put("end", dotEnd);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
