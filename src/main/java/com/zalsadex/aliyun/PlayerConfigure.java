/*
 * Builds the JSON configuration text for one playback session. GetConf copies a few identifiers
 * into fields and puts every argument, plus the sign currently held by GloabalConfig, into a
 * JSONObject. It returns the JSON text, or an empty string if building it throws. The keys are the
 * ones GloabalConfig.setConf reads back, so the two methods must stay in step when a key is added
 * or renamed.
 */
package com.zalsadex.aliyun;

import android.util.Log;

import com.zalsadex.common.GloabalConfig;

import org.json.JSONObject;

public class PlayerConfigure {
    private final String TAG = "wm:playerConfigure";
    private boolean mlive;
    private String btype;
    private String roomid;
    private String code;
    private String mid;
    private String videoId;

    public PlayerConfigure() {
    }

    public String GetConf(final boolean live, final String mid, final String roomid, final String code, final String videoId,
                          final String startTime, final String btype, final String dev, final String
                                  appId, final String classfy,
                          String role, String classId, String mthid, String childid, String grpid, String appversion) {
        mlive = live;
        this.videoId = videoId;
        this.mid = mid;
        this.roomid = roomid;
        this.code = code;
        this.btype = btype;
        String ret;
        try {
            JSONObject json = new JSONObject();
            json.put("dev", dev);
            json.put("appId", appId);
            json.put("classfy", classfy);

            json.put("mid", mid);
            json.put("live", live);
            json.put("roomId", roomid);

            // The videoId key is written only for recorded playback, and setConf reads it only
            // when live is false. A live session never carries a videoId.
            if (!live) {
                json.put("videoId", videoId);
            }

            json.put("code", code);
            json.put("classtype", this.btype);

            // With org.json, a null value passed to put removes the key rather than storing it. A
            // null role, classId or other key that setConf reads with getString then makes setConf
            // fail.
            json.put("role", role);
            json.put("classId", classId);

            json.put("mthid", mthid);
            json.put("childid", childid);
            json.put("grpid", grpid);
            json.put("appversion", appversion);
            // The sign is not a parameter; it echoes whatever GloabalConfig holds at this moment,
            // from an earlier setmSign or setConf.
            json.put("sign", GloabalConfig.getInstance().getmSign());
            // A null startTime leaves the key out, and setConf then records that no start time was
            // given and uses "0".
            json.put("startTime", startTime);
            ret = json.toString();
        } catch (Exception e) {
            // An empty result is not valid JSON, so passing it on to setConf ends in that method's
            // error path.
            ret = "";
            Log.e(TAG, "onCreate:" + e.toString());
        }
        return ret;
    }
}
