/*
 * Process-wide singleton holding the current playback session. setConf parses the JSON built by
 * PlayerConfigure.GetConf into fields, then derives the service, log and DNS lookup URLs from the
 * "dev" environment and from live versus recorded mode. Other classes read these values through
 * getters and share runtime flags through it, such as refresh, line switch, background duration
 * and the backup-DNS address. Until setConf succeeds, GetUrl, GetLogUrl and getWsHttpdnsUrl return
 * null, and getHttpdnsUrl returns "".
 */
package com.zalsadex.common;

import android.util.Log;

import org.json.JSONObject;

public class GloabalConfig {

    private String mConfStr;
    private JSONObject mConfObj;
    private String mCentrUrl;
    private String mLogUrl;
    String TAG = "wm:GloabalConfig:";
    /**
     * Defaults to "test" and is replaced by the "dev" key in setConf. It is compared against TEST,
     * STAGE and PRODUCT.
     */
    String mDev = "test";
    public static String TEST = "test";
    public static String STAGE = "stage";
    public static String PRODUCT = "product";
    public static String SdkVersion = "1.2.8";   // sdk版本号

    public static String buildcode = "6";  // 编译版本号


    private String mTestDomain = "https://test-open.sdkvendor.example";
    private String mStageDomain = "https://open.sdkvendor.example";
    private String mProductDomain = "https://open.sdkvendor.example";

    String mmid ="";
    String mappId ="";
    String mclassfy = "";
    boolean mlive;
    String mroomId = "";
    String mcode = "";
    String mvideoId = "";
    String mclasstype = "";
    String mrole = "";
    String mclassId = "";
    String mmthid = "";
    String mchlid = "";
    String mgrpid = "";
    String msectionid = "";
    String mappversion = "";
    String mSign = "";
    String mStartTime = "";
    private String mLogTestDomain = "https://test-data.sdkvendor.example";
    private String mLogStageDomain = "https://data.sdkvendor.example";
    private String mLogProductDomain = "https://data.sdkvendor.example";
    private String mlogUri = "/a.gif?wm-data-name=wmdata&form_type=json";
    private String mliveURI = "%s/api/live/service/room/getLiveStream?roomId=%s&uid=%s&code=%s&appId=%s&version=1.0";
    /**
     * Placeholders in order are domain, roomId, code, uid and appId; setConf supplies mmid as the
     * uid.
     */
    private String mliveURI2 = "%s/api/live/service/room/getLiveStreamV2?roomId=%s&code=%s&uid=%s&appId=%s&vfList=WEBRTC,FLV";
    /**
     * Placeholders in order are domain, videoId, uid and appId.
     */
    private String mvodURI = "%s/api/live/service/video/getVideoPlayUrl?videoId=%s&uid=%s&appId=%s&version=1.0";
    private boolean isRefresh = false;
    private boolean switchLine =  false;
    private boolean initFlag = true;
    private boolean misPlaying =  false;
    //httpdns测试环境 域名解析
    private String mtHttpdnsTestUri = "https://test-open.sdkvendor.example/api/live/service/global/config/client_parameter_sdk";
    //httpdns stage 环境
    private String mHttpdnsStageUri = "https://open.sdkvendor.example/api/live/service/global/config/client_parameter_sdk";
    private String mHttpdnsProductUri = "https://open.sdkvendor.example/api/live/service/global/config/client_parameter_sdk";
    private String mHttpdnsUrl = "";
    private String oaid;
    // 外網灾备线路 地址
    private String wsHttpdnsUri = "https://edge.wshttpdns.com/v1/httpdns/clouddns";
    private String wsHttpdnsUrl;
    // 便于在调用函数中获取使用 外网灾备线路 获取的地址
    private String ipFromWsHttpDns = "";
    // 是否后台时长超过阈值
    private boolean isBackgroundDurationLong = false;
    // 用户是否传了播放起始时间startTime
    private boolean hasStartTime = false;

    private static class Holder {
        static final GloabalConfig instance = new GloabalConfig();
    }

    public static GloabalConfig getInstance() {
        return Holder.instance;
    }

    public void setConf(String conf){
        try {
            mConfStr = conf;
            // getString and getBoolean throw JSONException on a missing key. The catch below then
            // leaves fields assigned before that key with new values and later fields with the
            // previous session's values.
            mConfObj = new JSONObject(conf);

            Log.d("request conf","urlStr conf:"+conf);

            mlive = mConfObj.getBoolean("live");
            mroomId = mConfObj.getString("roomId");
            if (!mlive) {
                mvideoId = mConfObj.getString("videoId");
            }
            mmid = mConfObj.getString("mid");
            mappId = mConfObj.getString("appId");
            mclassfy = mConfObj.getString("classfy");
            mcode = mConfObj.getString("code");
            mDev = mConfObj.getString("dev");
            mclasstype = mConfObj.getString("classtype");

            mrole = mConfObj.getString("role");
            mclassId = mConfObj.getString("classId");
            mmthid = mConfObj.getString("mthid");
            mchlid = mConfObj.getString("childid");
            mgrpid = mConfObj.getString("grpid");
            mappversion = mConfObj.getString("appversion");
            // sign is optional; if it is absent, an earlier sign is cleared to "".
            if(mConfObj.has("sign")){
               mSign = mConfObj.getString("sign");
            }else{
                mSign = "";
            }
            // startTime is optional; without it hasStartTime becomes false and mStartTime becomes
            // "0".
            if(mConfObj.has("startTime")){
                hasStartTime = true;
                mStartTime = mConfObj.getString("startTime");
            }else{
                hasStartTime = false;
                mStartTime = "0";
            }

            // The live branch sets all four URLs. The recorded branch sets only the service and
            // log URLs, so the DNS lookup URLs keep earlier values. A dev value outside the three
            // known ones sets no URL at all.
            if(true == mlive){
                if(true == mDev.equals(TEST)){
                    // For dev "test", roomId "r1", code "c", mid "u" and appId "a", this gives the
                    // test domain followed by
                    // "/api/live/service/room/getLiveStreamV2?roomId=r1&code=c&uid=u&appId=a&vfList=WEBRTC,FLV".
                    mCentrUrl = String.format(mliveURI2, mTestDomain, mroomId, mcode, mmid, mappId);
                    mLogUrl = mLogTestDomain + mlogUri;

                    // As built here, the query ends with ws_ret_type= and no value.
                    wsHttpdnsUrl = wsHttpdnsUri + "?ws_domain=test-ws-live-play.sdkvendor.example&ws_ret_type=";
                    mHttpdnsUrl = mtHttpdnsTestUri;
                }
                else if(true == mDev.equals(STAGE))
                {
                    mCentrUrl = String.format(mliveURI2, mStageDomain, mroomId, mcode, mmid, mappId);
                    mLogUrl = mLogStageDomain + mlogUri;

                    wsHttpdnsUrl = wsHttpdnsUri + "?ws_domain=ws-live-play.sdkvendor.example&ws_ret_type=";
                    mHttpdnsUrl = mHttpdnsStageUri;
                }
                else if(mDev.equals(PRODUCT))// 正式环境
                {
                    mCentrUrl = String.format(mliveURI2, mProductDomain, mroomId, mcode, mmid, mappId);
                    mLogUrl = mLogProductDomain + mlogUri;

                    wsHttpdnsUrl = wsHttpdnsUri + "?ws_domain=ws-live-play.sdkvendor.example&ws_ret_type=";
                    mHttpdnsUrl = mHttpdnsProductUri;
                }
            }
            else{
                if(true == mDev.equals(TEST)){
                    mLogUrl = mLogTestDomain + mlogUri;
                    mCentrUrl = String.format(mvodURI, mTestDomain, mvideoId, mmid, mappId);
                }
                else if(true == mDev.equals(STAGE))
                {
                    mCentrUrl = String.format(mvodURI, mStageDomain, mvideoId, mmid, mappId);
                    mLogUrl = mLogStageDomain + mlogUri;
                }
                else if(mDev.equals(PRODUCT))
                {
                    mCentrUrl = String.format(mvodURI, mProductDomain, mvideoId, mmid, mappId);
                    mLogUrl = mLogProductDomain + mlogUri;
                }
            }
        } catch (Exception e) {
            // Failures are reported through LogReport as well as logged, with the raw
            // configuration text included.
            LogReport.getInstance().ReportLogError("error: " + e.toString() + "func setConf:"+conf);
            Log.e(TAG, "GloabalConfig:"  + e.toString());
        }
    }

    public String GetUrl(){
        return  mCentrUrl;
    }

    /**
     * Replaces the URL derived by setConf until the next setConf call rebuilds it.
     */
    public void setCentrUrl(String centrUrl){
        mCentrUrl = centrUrl;
    }

    public String GetLogUrl(){
        return  mLogUrl;
    }

    public String getmid(){ return mmid; };

    public String getappId(){ return mappId; };

    public String getclassfy(){return  mclassfy;};

    public String getcode(){return  mcode;};

    public boolean getlive(){ return mlive;};

    public String getDev(){return  mDev;};

    public String getclasstype(){return  mclasstype;};
    public String getrole(){return  mrole;};
    public String getclassId(){return  mclassId;};
    public String getmthid(){return  mmthid;};
    public String getchlid(){return  mchlid;};
    public String getgrpid(){return  mgrpid;};
    public String getsectionid(){return  msectionid;};
    public String getroomId(){return  mroomId;};
    public String getappversion(){return  mappversion;};
    public String getvideoId(){return  mvideoId;};

    /**
     * Changes only the stored roomId; mCentrUrl keeps the roomId it was built with.
     */
    public void setroomId(String roomId){mroomId = roomId;} ;
    /**
     * The section id is set only here; setConf never reads or resets it.
     */
    public void setsectionid(String sectionid){msectionid = sectionid;} ;
    public String getmSign(){return mSign;};
    public void setmSign(String sign){ mSign = sign;} ;

    public boolean getRefresh() {
        return isRefresh;
    }
    public void setRefresh( boolean refresh) {
        this.isRefresh =  refresh;
    }
    public boolean getSwitchLine() {
        return switchLine;
    }
    public void setSwitchLine( boolean switchRtmp) {
        this.switchLine =  switchRtmp;
    }
    public String getOaid() {
        return oaid;
    }
    public void setOaid(String oaid){
        this.oaid =  oaid;
    }
    public String getWsHttpdnsUrl(){
        return this.wsHttpdnsUrl;
    }

    public String getIpFromWsHttpDns() {
        return ipFromWsHttpDns;
    }

    public void setIpFromWsHttpDns(String ipFromWsHttpDns) {
        this.ipFromWsHttpDns = ipFromWsHttpDns;
    }

    public boolean isBackgroundDurationLong() {
        return isBackgroundDurationLong;
    }

    /**
     * Written by the BackgroundTimer thread, which resets it to false on start and sets it to true
     * when a gap exceeds the threshold.
     */
    public void setBackgroundDurationLong(boolean backgroundDurationLong) {
        isBackgroundDurationLong = backgroundDurationLong;
    }

    public String getmStartTime() {
        return mStartTime;
    }

    /**
     * True only when the most recent setConf found a startTime key.
     */
    public boolean isHasStartTime() {
        return hasStartTime;
    }

    public String getHttpdnsUrl(){
        return mHttpdnsUrl;
    }
}
