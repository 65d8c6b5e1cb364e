/*
 * Collects playback telemetry for a video player and sends each event as one JSON document to a
 * statistics endpoint chosen at construction by the configured environment. A single instance,
 * created lazily through Holder, also runs as a background thread that sends a "watch" heartbeat
 * roughly every 30 seconds while playback is flagged as playing. Every Report* method first calls
 * InitLog to rebuild the shared JSON objects from GloabalConfig, device data and the values stored
 * by the setters, then overwrites the timestamps, event code, sequence number and event type
 * before posting. All timestamps are the local clock plus timeDiff. Watch reports follow
 * StartWatchTime, heartbeats, then EndWatchTime, which share the trace id, the start time and the
 * interval bookkeeping.
 */
package com.zalsadex.common;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;

import com.zalsadex.SuperPlayerImpl;

import java.text.DecimalFormat;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class LogReport extends Thread
{
	private static final String TAG = "wm:LogReport:";
	/**
	 * States of the watch-report cycle: START opens a session with a new trace id, ING marks
	 * heartbeats, END closes it; ReportWatchTime branches on them.
	 */
	private static final int REPORT_WATCH_START = 1;
	private static final int REPORT_WATCH_ING = 2;
    private static final int REPORT_WATCH_END = 3;
	private String mReqUrl;
	/**
	 * Self reference used by run to send heartbeats; it is set in the constructor before the
	 * thread is started.
	 */
	private LogReport mLogReport = null;
	/**
	 * Top-level event document and its nested sections; they are created once and refilled by
	 * InitLog on every report, so keys persist between reports unless InitLog overwrites them.
	 */
	private JSONObject mJsobj;
	private JSONObject mwhere_reserve;
	private JSONObject mwhen_reserve;
	private JSONObject mbusiness_message;
	private JSONObject mwhat_reserve;
	private String mAppName;
	private String mPackageName;
    private Context mContext = null;
	/**
	 * Defaults below are sent as-is until the matching setter replaces them; "-" is the
	 * placeholder this class uses for unknown values.
	 */
	private String mDefinition = "h";
    private String mlive = "0";
	private String mDuration = "0";
	private String mCurrPlayTime = "0";
	private String mCurrPlayUrl = "-";
	private String mNetType = "-";
	private String mDeviceMen = "-";
	private String mResolution = "";
	private String currentLiveLine = "TENCENT_CLOUD";
	/**
	 * Offset in milliseconds added to System.currentTimeMillis for every timestamp; e.g. a local
	 * 1000 with timeDiff 250 is reported as 1250.
	 */
	private long timeDiff = 0;
	private long mServerTime = 0;
	/**
	 * Corrected time of the previous watch report; ReportWatchTime subtracts it from the current
	 * time to get what_interval.
	 */
	private long lastReportTime = 0;
	/**
	 * Playback positions bounding the course, set by setDotMarker and compared in getCourseStatus;
	 * an endMarker of 0 disables the "after end" check.
	 */
	private long startMarker = 0;
	private long endMarker = 0;
	private String mvolume = "-";
	private String mwidth = "-";
	private String mhight = "-";
	private String mcntime = "-";
	private String mnetpower = "-";
	private String mseiclock = "-";
	private String mcsip = "-";
	private String mcpu_ur = "-";
	private String mmem_ur = "-";
    /**
     * Clock value taken from the stream by setseiclock; while it is 0, ReportMsgLog uses the
     * corrected local time instead.
     */
    private long mSeiTime  = 0;
    private long mCurTime = 0;
	/**
	 * Starts at END, so EndWatchTime does nothing and no session is open until StartWatchTime
	 * runs.
	 */
	private int watchReportState = REPORT_WATCH_END;
    /**
     * Loop condition of run; setting it to false through setRunState lets the loop exit at its
     * next check, after which run returns.
     */
    private boolean mbIsRun = true;
    private boolean misPlaying = false;
	/**
	 * Number of 3-second sleeps since the last heartbeat check; run compares it with
	 * REPORT_DELAY_SECOND.
	 */
	private int mCount = 0;
	/**
	 * Separate lock for misPlaying so that run can read the flag without taking this object's
	 * monitor.
	 */
	private final Object lockmisPlaying = new Object();
	/**
	 * Sequence number sent as what_seq; each report that reaches its post step increments it
	 * first, and the shown code never resets it.
	 */
	private int men = 0;
	/**
	 * Trace id shared by all watch reports of one session; other events send "-" because InitLog
	 * overwrites trace_id on each call.
	 */
	private String mTraceId = "";
	/**
	 * Start time of the current watch session as a decimal string, reused as start_time in every
	 * heartbeat and in the closing report.
	 */
	private String mlast_start_time;
	/**
	 * Heartbeat period in units of the 3-second sleep in run, so 10 gives about 30 seconds between
	 * heartbeats.
	 */
	private final int REPORT_DELAY_SECOND = 10;
    /**
     * A watch interval above this many seconds (60 000 ms) makes ReportWatchTime skip sending.
     */
    private final int REPORT_TIMEOUT_SECOND = 60;

	/**
	 * Corrected time at which a connection attempt began; 0 means ConnStartTime has not been
	 * called.
	 */
	private long mConnStartTime = 0;

	/**
	 * Lazy holder: the JVM creates the instance, and so starts the reporting thread, on the first
	 * getInstance call, and class initialization makes that creation happen once.
	 */
	private static class Holder
	{
		private static LogReport instance = new LogReport();
	}

	/**
	 * Records the start of a connection attempt for SuccessTimeEnd; it uses the same corrected
	 * clock so the difference is consistent.
	 */
	public synchronized void ConnStartTime()
	{
		mConnStartTime = System.currentTimeMillis()+timeDiff;
	}

	/**
	 * Stores the connect duration in mcntime, which InitLog sends as what_cntime; e.g. a start of
	 * 5000 and a call at 5320 give "320". Without a prior ConnStartTime the value is "-".
	 */
	public synchronized void SuccessTimeEnd()
	{
	    if(0 == mConnStartTime)
        {
            mcntime = "-";
            return;
        }

        long t = System.currentTimeMillis()+timeDiff;
        long diff = t - mConnStartTime;
	    mcntime = String.format("%d", diff);
	}

	/**
	 * Returns the current music-stream volume; with no context set it returns 1 without asking the
	 * system.
	 */
	public synchronized int getaudiovolume()
	{
		if(null == mContext) {
			return 1;
		}
		AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
		return audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
	}

	/**
	 * Returns the Wi-Fi RSSI of the current connection in dBm as reported by WifiManager; it needs
	 * setContext to have been called.
	 */
	public synchronized int getwifipower()
	{
		WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        int rssi = wifiManager.getConnectionInfo().getRssi();
        return rssi;
	}

	/**
	 * Context used for the audio and Wi-Fi queries above.
	 */
	public synchronized void setContext(Context context)
	{
		mContext = context;
	}

    /**
     * Accepts only strings made entirely of ASCII digits, so signs, spaces and decimal points are
     * rejected; e.g. "1234" passes and "-5" or "1.5" does not.
     */
    public boolean isNumeric(String str)
    {
        Pattern pattern = Pattern.compile("[0-9]*");
        Matcher isNum = pattern.matcher(str);
        if( !isNum.matches() )
        {
            return false;
        }
        return true;
    }

	/**
	 * The plain setters below only store strings; the values are sent with the next report, when
	 * InitLog copies them into the JSON.
	 */
	public void setDuration(String dr)
	{
		mDuration = dr;
	}

    public void setmlive(String strlive)
    {
        mlive = strlive;
    }

	public void setvolume(String str)
	{
		mvolume = str;
	}

	public void setwidth(String str)
	{
		mwidth = str;
	}

	public void sethight(String str)
	{
		mhight = str;
	}

    public void setcntime(String str)
	{
		mcntime = str;
	}

	public void setwifipower(String str)
	{
		mnetpower = str;
	}

    /**
     * Stores the stream clock and the corrected local time at which it arrived; input that
     * isNumeric rejects is ignored and leaves both values unchanged.
     */
    public synchronized void setseiclock(String seiclock)
    {
	    if(false == isNumeric(seiclock))
        {
            return;
        }

        mSeiTime = Long.parseLong(seiclock);
        mCurTime = System.currentTimeMillis()+timeDiff;
    }

	public synchronized void setcsip(String str)
	{
		mcsip = str;
	}

	/**
	 * Formats CPU usage with four decimals, e.g. 0.25 becomes "0.2500", and caches the string in
	 * mcpu_ur as well as returning it.
	 */
	public synchronized String getcpuur()
	{
		float val = AndroidInfo.getInstance().getCpuUsed();
		DecimalFormat format = new DecimalFormat("0.0000");
		String s_ur = format.format(val);
		return mcpu_ur = s_ur;
	}

	/**
	 * Same formatting as getcpuur for memory usage; InitLog calls this on every report, so the
	 * value is sampled fresh each time.
	 */
	public synchronized String getmemur()
	{
		float val = AndroidInfo.getInstance().getmem_use_ur();
		DecimalFormat format = new DecimalFormat("0.0000");
		String s_ur = format.format(val);
		return mmem_ur = s_ur;
	}

	/**
	 * Returns the single shared reporter; the first call also starts its heartbeat thread.
	 */
	public static LogReport getInstance()
	{
		return Holder.instance;
	}

	/**
	 * Picks the report URL from the environment: "test" gets a separate test host, while "stage"
	 * and every other value use the same production host. It then allocates the JSON holders and
	 * starts the thread, so run can already read them.
	 */
	private LogReport()
	{
		mLogReport = this;

		String dev = GloabalConfig.getInstance().getDev();
		if(dev.equals("test"))
        {
            mReqUrl = "https://test-data.stats-collector.example/a.gif?wm-data-name=wmdata&form_type=json";
        }
        else if(dev.equals("stage"))
        {
            mReqUrl = "https://data.stats-collector.example/a.gif?wm-data-name=wmdata&form_type=json";
        }
        else
        {
			mReqUrl = "https://data.stats-collector.example/a.gif?wm-data-name=wmdata&form_type=json";
        }

		mJsobj = new JSONObject();
		mwhere_reserve = new JSONObject();
		mwhen_reserve = new JSONObject();
		mbusiness_message = new JSONObject();
		mwhat_reserve = new JSONObject();
		start();
	}

	/**
	 * Refills every common field of the event: identity from GloabalConfig, device and OS from
	 * Build, playback state from the setters, and placeholders for data not collected. Callers
	 * overwrite the time fields, what_en, what_seq and event_type afterwards. Any exception is
	 * logged and leaves the document partly updated.
	 */
	public synchronized void InitLog()
	{
		try
		{
			// Times set here are provisional; each Report* method replaces event_time, start_time
			// and end_time right after this call.
			long ltime = System.currentTimeMillis()+timeDiff;;
			mJsobj.put("event_time", String.format("%d", ltime));
			mJsobj.put("start_time", String.format("-"));
            mJsobj.put("end_time", String.format("-"));
			mJsobj.put("application_type", "app");

			// when_reserve, where_reserve and what_reserve are re-put each time, but they are the
			// same objects, so values set by earlier reports and not reset here remain.
			mwhen_reserve.put("when_vlt", mDuration);		//视频时常
			mJsobj.put("when_reserve", mwhen_reserve);

			String ssmid = GloabalConfig.getInstance().getmid();
			mJsobj.put("mid", ssmid);

            //uid -- 数据暂无
            mJsobj.put("uid", "-");

            //ssid
            mJsobj.put("ssid", "-");

            //process_id -- 数据暂无
            mJsobj.put("process_id", "-");

            //trace_id -- 数据暂无
            mJsobj.put("trace_id", "-");

            //设备信息
            String bd = Build.BRAND;
            mJsobj.put("device_name", bd);
            String md = Build.MODEL;
            mJsobj.put("device_type", md);
            mJsobj.put("device_resolution", mResolution);
            mJsobj.put("platform_type", "mobile");
			mJsobj.put("device_mem", mDeviceMen);
			mJsobj.put("net_status", mNetType);

            //turist_id -- 数据暂无
            mJsobj.put("turist_id", "-");

            //who_reserve -- 数据暂无
            mJsobj.put("who_reserve", "-");

            String os = "android";
            mJsobj.put("os", os);

            String os_version = Build.VERSION.RELEASE;
            mJsobj.put("os_version", os_version);

            //env_type -- 数据暂无
            mJsobj.put("env_type", "-");

            //env_version -- 数据暂无
            mJsobj.put("env_version", "-");

            //url--
            mJsobj.put("url", "-");

            //sdk--
            String sdkversion = GloabalConfig.SdkVersion;
            mJsobj.put("sdk", sdkversion);

            //where_reserve
            mwhere_reserve.put("where_url", mCurrPlayUrl);
            mwhere_reserve.put("where_vr", mDefinition);
            // mlive "0" selects the webrtc label and, below, the room id as content; any other
            // value selects hls and the video id.
            if(true == mlive.equals("0"))
            {
                mwhere_reserve.put("where_vf", "webrtc");
            }
            else
            {
                mwhere_reserve.put("where_vf", "hls");
            }
            mwhere_reserve.put("where_to_sip","-");
            mJsobj.put("where_reserve", mwhere_reserve);

            //application_version
            String appversion = GloabalConfig.getInstance().getappversion();
            mJsobj.put("application_version", appversion);

            //product_type
            String product_type = GloabalConfig.getInstance().getclasstype();
            mJsobj.put("product_type", product_type);

            //business_type
			String app_name = "zb";
			mJsobj.put("business_type", app_name);

			//cur_page_info
			mJsobj.put("cur_page_info", "zbj-md-ed");

			//content
			if(true == mlive.equals("0"))
            {
                mJsobj.put("content", GloabalConfig.getInstance().getroomId());
            }
            else
            {
                mJsobj.put("content", GloabalConfig.getInstance().getvideoId());
            }

			//pre_page_info
			mJsobj.put("pre_page_info", "-");

			//business_message
			mbusiness_message.put("zb_to_mid", "-");

			String userrle = GloabalConfig.getInstance().getrole();
            mbusiness_message.put("zb_role_type", userrle);

            // org.json keeps the nested object itself, so mthid, childid and grpid added after
            // this line still appear when mJsobj is serialized.
            mJsobj.put("business_message", mbusiness_message);

			//business_message
            mbusiness_message.put("mthid", GloabalConfig.getInstance().getmthid());

            mbusiness_message.put("childid", GloabalConfig.getInstance().getchlid());

            mbusiness_message.put("grpid", GloabalConfig.getInstance().getgrpid());

			//project_no
			String project_no = "10001-dk-zb-app-zbj";
			mJsobj.put("project_no", project_no);

			//what
			mwhat_reserve.put("what_app_id", "id_androidplayer");
			mwhat_reserve.put("what_room_id", GloabalConfig.getInstance().getroomId());
			mwhat_reserve.put("what_cid", GloabalConfig.getInstance().getclassId());
			mwhat_reserve.put("what_code", GloabalConfig.getInstance().getcode());
			mwhat_reserve.put("what_useragent", "-");
			mwhat_reserve.put("what_reason", "-");
			mwhat_reserve.put("what_live", mlive);
			mwhat_reserve.put("what_seq", "0");
            mwhat_reserve.put("what_en", "0");
            mwhat_reserve.put("what_co", "-");
			mwhat_reserve.put("what_desc", "-");
			mwhat_reserve.put("what_to_pass", currentLiveLine);

			//sectionid
			String sectionid = GloabalConfig.getInstance().getsectionid();
			mwhat_reserve.put("what_sectionid", sectionid);
			//音量
			mwhat_reserve.put("what_volume", mvolume);
			//帧宽
			mwhat_reserve.put("what_width", mwidth);
			//帧高
			mwhat_reserve.put("what_height", mhight);
			//首帧加载消耗的时间
			mwhat_reserve.put("what_cntime", mcntime);
			//无线网络强度
			mwhat_reserve.put("what_netpower", mnetpower);
			//连接的CS服务器IP
			mwhat_reserve.put("what_csip", mcsip);

			mwhat_reserve.put("what_loadtime", "-");
			//cpu-ur
			mcpu_ur = "-";
			// CPU usage is always sent as "-" here, while memory usage is measured fresh through
			// getmemur.
			mwhat_reserve.put("what_cpu_ur", mcpu_ur);
			//mem-ur
			mmem_ur = getmemur();
			mwhat_reserve.put("what_mem_ur", mmem_ur);

		   //buildcode
		   String buildcode = SuperPlayerImpl.getBuildCode();
		   mwhat_reserve.put("what_buildcode", buildcode);

		   mwhat_reserve.put("what_headers_happid", GloabalConfig.getInstance().getappId());
		   mwhat_reserve.put("what_headers_xwmvsign", GloabalConfig.getInstance().getmSign());
		   String strua = "id_androidplayer," + GloabalConfig.SdkVersion;
		   mwhat_reserve.put("what_headers_xwmvua", strua);

			//what_request_centerurl
			String centerurl = GloabalConfig.getInstance().GetUrl();
			// Device identifier from GloabalConfig.getOaid is sent under what_device_imei.
			mwhat_reserve.put("what_request_centerurl", centerurl);
			String imei = GloabalConfig.getInstance().getOaid();
			mwhat_reserve.put("what_device_imei", imei);
			mwhat_reserve.put("what_view_duration", mCurrPlayTime);

			mwhat_reserve.put("what_course_status", "-");
			//what_client_time
			String ctime = (Math.abs(timeDiff) > 0) ? ""+(System.currentTimeMillis()) : "-";
			// ctime above holds the raw, uncorrected local clock only when an offset is set; with
			// timeDiff 0 it is "-", since event_time would already equal it.
			mwhat_reserve.put("what_client_time", ctime);
			// Reset to 0 for every event; only ReportWatchTime writes a real interval afterwards.
			mwhat_reserve.put("what_interval", "0");

            // Defaults to an "enter" event; each Report* method sets its own event_type after
            // this.
            mJsobj.put("what_reserve", mwhat_reserve);

			// how
            String event_type = "enter";
            mJsobj.put("event_type", event_type);
            mJsobj.put("how_reserve", "-");
		}
		catch(Exception e)
		{
			Log.d(TAG, String.format("InitLog:%s", e.toString()));
		}
	}

	/**
	 * Builds a positive decimal id from a Random seeded with the corrected time; e.g. a draw of
	 * -42 becomes "42". Two calls in the same millisecond with the same offset produce the same
	 * id.
	 */
	public String Resettrace_id()
    {
        String trace_id = "";
        try
        {
            long ltime = System.currentTimeMillis()+timeDiff;;
            Random random = new Random(ltime);
            long rr = random.nextLong();
            if(rr < 0)
            {
                rr = rr * (-1);
            }
            trace_id = String.format("%d", rr);
            return trace_id;
        }
        catch (Exception e)
        {
            Log.d(TAG, String.format("InitLog:%s", e.toString()));
        }

        return trace_id;
    }

	/**
	 * Template shared by the Report* methods: rebuild via InitLog, stamp event_time, start_time
	 * and end_time with one corrected time, set the event code what_en, increment men into
	 * what_seq, set event_type, serialize and post. The callbacks ignore the result, so a failed
	 * post is not retried.
	 */
	public synchronized void ReportLogEnter()
	{
		InitLog();
		String strJson = "";

		try
		{
			long ltime = System.currentTimeMillis()+timeDiff;;
			String sltime = String.format("%d", ltime);
			mJsobj.put("event_time", sltime);
			mJsobj.put("start_time", sltime);
			mJsobj.put("end_time", sltime);

			mwhat_reserve.put("what_en", "0");
			// men is incremented before it is written, so the first report of the process carries
			// what_seq "1".
			men++;
			mwhat_reserve.put("what_seq", String.format("%d", men));

			mJsobj.put("event_type", "enter");

			strJson = mJsobj.toString();
		}
		catch(Exception e)
		{
			Log.d(TAG, String.format("ReportLogEnter:%s", e.toString()));
		}

        // If building the JSON threw, strJson is still the empty string from above and that is
        // what gets posted.
        HttpURLClient.getInstance().postJson(mReqUrl, strJson, new HttpURLClient.OnHttpCallback() {
            @Override
            public void onSuccess(String result) {

            }

            @Override
            public void onError(String error) {

            }
        });
	}

	/**
	 * Sends a "load" event with what_en "17" and the caller's elapsed milliseconds in
	 * what_loadtime; InitLog resets what_loadtime to "-" for every other event.
	 */
	public synchronized void ReportLoadTime(long diff) // 耗时(毫秒)
    {
        InitLog();
        String strJson = "";

        try
        {
            long ltime = System.currentTimeMillis()+timeDiff;
            String sltime = String.format("%d", ltime);
            mJsobj.put("event_time", sltime);
            mJsobj.put("start_time", sltime);
            mJsobj.put("end_time", sltime);

            mwhat_reserve.put("what_en", "17");
            men++;
            mwhat_reserve.put("what_seq", String.format("%d", men));

            mwhat_reserve.put("what_loadtime", String.format("%d", diff));

            mJsobj.put("event_type", "load");
            strJson = mJsobj.toString();
        }
        catch(Exception e)
        {
            Log.d(TAG, String.format("ReportLogEnter:%s", e.toString()));
        }

        HttpURLClient.getInstance().postJson(mReqUrl, strJson, new HttpURLClient.OnHttpCallback() {
            @Override
            public void onSuccess(String result) {

            }

            @Override
            public void onError(String error) {

            }
        });
    }

	/**
	 * Sends a "quit" event with what_en "2".
	 */
	public synchronized void ReportLogQuit()
	{
		InitLog();
		String strJson = "";

		try
		{
			long ltime = System.currentTimeMillis()+timeDiff;;
			String sltime = String.format("%d", ltime);
			mJsobj.put("event_time", sltime);
			mJsobj.put("start_time", sltime);
			mJsobj.put("end_time", sltime);

			mwhat_reserve.put("what_en",	"2");
			men++;
			mwhat_reserve.put("what_seq", String.format("%d", men));

			mJsobj.put("event_type", "quit");

			strJson = mJsobj.toString();
		}
		catch(Exception e)
		{
			Log.d(TAG, String.format("ReportLogQuit:%s", e.toString()));
		}

        HttpURLClient.getInstance().postJson(mReqUrl, strJson, new HttpURLClient.OnHttpCallback() {
            @Override
            public void onSuccess(String result) {

            }

            @Override
            public void onError(String error) {

            }
        });
	}

	/**
	 * Sends a "play" event with what_en "1".
	 */
	public synchronized void ReportLogPlay()
	{
		InitLog();
		String strJson = "";

		try
		{
			long ltime = System.currentTimeMillis()+timeDiff;;
			String sltime = String.format("%d", ltime);
			mJsobj.put("event_time", sltime);
			mJsobj.put("start_time", sltime);
			mJsobj.put("end_time", sltime);

			mwhat_reserve.put("what_en", "1");
            men++;
            mwhat_reserve.put("what_seq", String.format("%d", men));

			mJsobj.put("event_type", "play");

			strJson = mJsobj.toString();
		}
		catch(Exception e)
		{
			Log.d(TAG, String.format("ReportLogPlay:%s", e.toString()));
		}

        HttpURLClient.getInstance().postJson(mReqUrl, strJson, new HttpURLClient.OnHttpCallback() {
            @Override
            public void onSuccess(String result) {

            }

            @Override
            public void onError(String error) {

            }
        });
	}

	/**
	 * Sends what_en "5" under the event type "play".
	 */
	public synchronized void ReportLogPaused()
	{
		InitLog();
		String strJson = "";

		try
		{
			long ltime = System.currentTimeMillis()+timeDiff;;
			String sltime = String.format("%d", ltime);
			mJsobj.put("event_time", sltime);
			mJsobj.put("start_time", sltime);
			mJsobj.put("end_time", sltime);

			mwhat_reserve.put("what_en", "5");
            men++;
            mwhat_reserve.put("what_seq", String.format("%d", men));

			mJsobj.put("event_type", "play");

			strJson = mJsobj.toString();
		}
		catch(Exception e)
		{
			Log.d(TAG, String.format("ReportLogPaused:%s", e.toString()));
		}

        HttpURLClient.getInstance().postJson(mReqUrl, strJson, new HttpURLClient.OnHttpCallback() {
            @Override
            public void onSuccess(String result) {

            }

            @Override
            public void onError(String error) {

            }
        });
	}

	/**
	 * Sends a "connect" event with what_en "15" and the connect duration measured by ConnStartTime
	 * and SuccessTimeEnd.
	 */
	public synchronized void ReportLogConnectedSuccess()
	{
		InitLog();
		String strJson = "";

		try
		{
			long ltime = System.currentTimeMillis()+timeDiff;
			String sltime = String.format("%d", ltime);
			mJsobj.put("event_time", sltime);
			mJsobj.put("start_time", sltime);
			mJsobj.put("end_time", sltime);

			mwhat_reserve.put("what_en", "15");
            men++;
            mwhat_reserve.put("what_seq", String.format("%d", men));

            mwhat_reserve.put("what_seq", String.format("%d", men));

			// Re-puts what_cntime from mcntime, the same value InitLog just wrote.
			mwhat_reserve.put("what_cntime", mcntime);

			mJsobj.put("event_type", "connect");

			strJson = mJsobj.toString();
		}
		catch(Exception e)
		{
			Log.d(TAG, String.format("ReportLogPlaySuccess:%s", e.toString()));
		}

        HttpURLClient.getInstance().postJson(mReqUrl, strJson, new HttpURLClient.OnHttpCallback() {
            @Override
            public void onSuccess(String result) {

            }

            @Override
            public void onError(String error) {

            }
        });
	}

	/**
	 * Sends a "connect" event with what_en "16"; what_cntime holds whatever mcntime last stored,
	 * "-" if SuccessTimeEnd found no start time.
	 */
	public synchronized void ReportLogConnectedFailed()
	{
		InitLog();
		String strJson = "";

		try
		{
			long ltime = System.currentTimeMillis()+timeDiff;
			String sltime = String.format("%d", ltime);
			mJsobj.put("event_time", sltime);
			mJsobj.put("start_time", sltime);
			mJsobj.put("end_time", sltime);

			mwhat_reserve.put("what_en", "16");
            men++;
            mwhat_reserve.put("what_seq", String.format("%d", men));

			mwhat_reserve.put("what_cntime", mcntime);

			mJsobj.put("event_type", "connect");

			strJson = mJsobj.toString();
		}
		catch(Exception e)
		{
			Log.d(TAG, String.format("ReportLogPlaySuccess:%s", e.toString()));
		}

        HttpURLClient.getInstance().postJson(mReqUrl, strJson, new HttpURLClient.OnHttpCallback() {
            @Override
            public void onSuccess(String result) {

            }

            @Override
            public void onError(String error) {

            }
        });
	}
	
	/**
	 * Sends what_en "4" under the event type "play".
	 */
	public synchronized void ReportLogPlaySuccess()
	{
		InitLog();
		String strJson = "";

		try
		{
			long ltime = System.currentTimeMillis()+timeDiff;
			String sltime = String.format("%d", ltime);
			mJsobj.put("event_time", sltime);
			mJsobj.put("start_time", sltime);
			mJsobj.put("end_time", sltime);

			mwhat_reserve.put("what_en", "4");
            men++;
            mwhat_reserve.put("what_seq", String.format("%d", men));

			mJsobj.put("event_type", "play");

			strJson = mJsobj.toString();
		}
		catch(Exception e)
		{
			Log.d(TAG, String.format("ReportLogPlaySuccess:%s", e.toString()));
		}

        HttpURLClient.getInstance().postJson(mReqUrl, strJson, new HttpURLClient.OnHttpCallback() {
            @Override
            public void onSuccess(String result) {

            }

            @Override
            public void onError(String error) {

            }
        });
	}
	
	/**
	 * Sends what_en "3" under the event type "play".
	 */
	public synchronized void ReportLogPlayFailed()
	{
		InitLog();
		String strJson = "";

		try
		{
			long ltime = System.currentTimeMillis()+timeDiff;
			String sltime = String.format("%d", ltime);
			mJsobj.put("event_time", sltime);
			mJsobj.put("start_time", sltime);
			mJsobj.put("end_time", sltime);

			mwhat_reserve.put("what_en", "3");
            men++;
            mwhat_reserve.put("what_seq", String.format("%d", men));

			mJsobj.put("event_type", "play");

			strJson = mJsobj.toString();
		}
		catch(Exception e)
		{
			Log.d(TAG, String.format("ReportLogPlayFailed:%s", e.toString()));
		}

        HttpURLClient.getInstance().postJson(mReqUrl, strJson, new HttpURLClient.OnHttpCallback() {
            @Override
            public void onSuccess(String result) {

            }

            @Override
            public void onError(String error) {

            }
        });
	}
	
	/**
	 * Sends what_en "6" under the event type "play".
	 */
	public synchronized void ReportLogPlayResumed()
	{
		InitLog();
		String strJson = "";

		try
		{
			long ltime = System.currentTimeMillis()+timeDiff;
			String sltime = String.format("%d", ltime);
			mJsobj.put("event_time", sltime);
			mJsobj.put("start_time", sltime);
			mJsobj.put("end_time", sltime);

			mwhat_reserve.put("what_en", "6");
            men++;
            mwhat_reserve.put("what_seq", String.format("%d", men));

			mJsobj.put("event_type", "play");

			strJson = mJsobj.toString();
		}
		catch(Exception e)
		{
			Log.d(TAG, String.format("ReportLogPlayResumed:%s", e.toString()));
		}

        HttpURLClient.getInstance().postJson(mReqUrl, strJson, new HttpURLClient.OnHttpCallback() {
            @Override
            public void onSuccess(String result) {

            }

            @Override
            public void onError(String error) {

            }
        });
	}
	
	/**
	 * Sends a "stop" event with what_en "14".
	 */
	public synchronized void ReportLogPlayStop()
	{
		InitLog();
		String strJson = "";

		try
		{
			long ltime = System.currentTimeMillis()+timeDiff;
			String sltime = String.format("%d", ltime);
			mJsobj.put("event_time", sltime);
			mJsobj.put("start_time", sltime);
			mJsobj.put("end_time", sltime);

			mwhat_reserve.put("what_en", "14");
            men++;
            mwhat_reserve.put("what_seq", String.format("%d", men));

			mJsobj.put("event_type", "stop");

			strJson = mJsobj.toString();
		}
		catch(Exception e)
		{
			Log.d(TAG, String.format("ReportLogPlayStop:%s", e.toString()));
		}

        HttpURLClient.getInstance().postJson(mReqUrl, strJson, new HttpURLClient.OnHttpCallback() {
            @Override
            public void onSuccess(String result) {

            }

            @Override
            public void onError(String error) {

            }
        });
	}

	/**
	 * Sends an "error" event with what_en "12"; the message goes in what_reason, which InitLog
	 * resets to "-" for the next event.
	 */
	public synchronized void ReportLogError(String errmsg)
	{
		InitLog();
		String strJson = "";

		try {
			long ltime = System.currentTimeMillis()+timeDiff;
			String sltime = String.format("%d", ltime);
			mJsobj.put("event_time", sltime);
			mJsobj.put("start_time", sltime);
			mJsobj.put("end_time", sltime);

			mwhat_reserve.put("what_en", "12");
            men++;
            mwhat_reserve.put("what_seq", String.format("%d", men));

			// A null errmsg is formatted as the text "null".
			mwhat_reserve.put("what_reason", String.format("%s", errmsg));

			mJsobj.put("event_type", "error");

			strJson = mJsobj.toString();
		}
		catch (Exception e) {
			Log.d(TAG, String.format("ReportLogPlayResumed:%s", e.toString()));
		}

        HttpURLClient.getInstance().postJson(mReqUrl, strJson, new HttpURLClient.OnHttpCallback() {
            @Override
            public void onSuccess(String result) {

            }

            @Override
            public void onError(String error) {

            }
        });
	}

	/**
	 * Sends a "debug" event with what_en "13" and no extra fields.
	 */
	public synchronized void ReportLogDebug()
	{
		InitLog();
		String strJson = "";

		try
		{
			long ltime = System.currentTimeMillis()+timeDiff;;
			String sltime = String.format("%d", ltime);
			mJsobj.put("event_time", sltime);
			mJsobj.put("start_time", sltime);
			mJsobj.put("end_time", sltime);

			mwhat_reserve.put("what_en", "13");
            men++;
            mwhat_reserve.put("what_seq", String.format("%d", men));

			mJsobj.put("event_type", "debug");

			strJson = mJsobj.toString();
		}
		catch(Exception e)
		{
			Log.d(TAG, String.format("ReportLogDebug:%s", e.toString()));
		}

        HttpURLClient.getInstance().postJson(mReqUrl, strJson, new HttpURLClient.OnHttpCallback() {
            @Override
            public void onSuccess(String result) {

            }

            @Override
            public void onError(String error) {

            }
        });
	}

	/**
	 * Sends a "message" event with what_en "10" carrying the caller's text in what_co and the
	 * stream clock in what_seiclock.
	 */
	public synchronized void ReportMsgLog(String msgLog)
	{
		InitLog();
		String strJson = "";

		try
		{
			long ltime = System.currentTimeMillis()+timeDiff;;
			String sltime = String.format("%d", ltime);
			mJsobj.put("event_time", sltime);
			mJsobj.put("start_time", sltime);
			mJsobj.put("end_time", sltime);

			mwhat_reserve.put("what_en", "10");
            men++;
            mwhat_reserve.put("what_seq", String.format("%d", men));

			// what_co is reset to "-" by InitLog on the next report, but what_seiclock is not, so
			// it stays in later payloads.
			mwhat_reserve.put("what_co", String.format("%s", msgLog));

			// The stream's clock once setseiclock has stored one, else the corrected local time.
			String seiClock = String.format("%d", mSeiTime != 0 ? mSeiTime : System.currentTimeMillis()+timeDiff);
            mwhat_reserve.put("what_seiclock", seiClock);

			mJsobj.put("event_type", "message");

			strJson = mJsobj.toString();
		}
		catch(Exception e)
		{
			Log.d(TAG, String.format("ReportLogDebug:%s", e.toString()));
		}

        HttpURLClient.getInstance().postJson(mReqUrl, strJson, new HttpURLClient.OnHttpCallback() {
            @Override
            public void onSuccess(String result) {

            }

            @Override
            public void onError(String error) {

            }
        });
	}
	 // watch
	public synchronized void ReportWatchTime()
	{
		// Sends a "watch" event with what_en "9". In START state it opens a session with a new
		// trace id and interval 0; in ING or END it reports the time since the previous watch
		// report as what_interval and keeps the session start as start_time.
		InitLog();
		String strJson = "";

		try
		{
			// A new trace id is drawn only when a session opens; heartbeats and the closing report
			// reuse mTraceId.
			if(REPORT_WATCH_START == watchReportState)
			{
				mTraceId = Resettrace_id();
                mwhat_reserve.put("what_interval", "0");
			}

			mJsobj.put("trace_id", mTraceId);

			long ltime =  System.currentTimeMillis()+timeDiff;

			String sltime = String.format("%d", ltime);
			mJsobj.put("event_time", sltime);
			mJsobj.put("end_time", sltime);

			// Opening report: start and end are the same instant, and both the session start and
			// the interval baseline are set to it.
			if(REPORT_WATCH_START == watchReportState) {
				mlast_start_time = sltime;
                lastReportTime = Long.parseLong(sltime);
				mJsobj.put("start_time", sltime);
				mJsobj.put("end_time", sltime);
			}

			// Example: a session opened at 100000 and a heartbeat at 130000 give start_time
			// "100000", end_time "130000" and what_interval "30000".
			if(REPORT_WATCH_ING == watchReportState || REPORT_WATCH_END == watchReportState) {
				mJsobj.put("start_time", mlast_start_time);
				mJsobj.put("end_time", sltime);

				// lastReportTime moves to the current time even when the timeout below skips
				// sending, so the next heartbeat measures from this one.
				long current = Long.parseLong(sltime);
				long diff = current - lastReportTime;
                lastReportTime = Long.parseLong(sltime);

				// A gap of more than 60 000 ms, e.g. after the thread was paused, returns before
				// men is incremented, so nothing is posted and what_seq is not used.
				if(diff > 1000*REPORT_TIMEOUT_SECOND)
				{
					Log.d(TAG, "ReportWatchTime:heartTime timeout");
					return;
				}

				mwhat_reserve.put("what_interval", ""+diff);
			}

			mwhat_reserve.put("what_en", "9");
            men++;
            mwhat_reserve.put("what_seq", String.format("%d", men));

			// Adds the live-course position status; for mlive "0" it is "-".
			String course_status = getCourseStatus();
			mwhat_reserve.put("what_course_status",course_status);

			mJsobj.put("event_type", "watch");

			strJson = mJsobj.toString();
			Log.d(TAG, "ReportWatchTime:" + strJson);
		}
		catch(Exception e)
		{
			Log.d(TAG, String.format("ReportLogDebug:%s", e.toString()));
		}

        // Unlike the other reports, these callbacks log the outcome, but a failure still is not
        // retried.
        HttpURLClient.getInstance().postJson(mReqUrl, strJson, new HttpURLClient.OnHttpCallback() {
            @Override
            public void onSuccess(String result) {
            	Log.d(TAG, "ReportWatchTime:onSuccess");
            }

            @Override
            public void onError(String error) {
				Log.d(TAG, "ReportWatchTime:onError");
            }
        });
	}

	/**
	 * Clearing the flag ends the heartbeat loop in run after its current sleep.
	 */
	public void setRunState(boolean state)
	{
		mbIsRun = state;
	}

	/**
	 * Playback flag read by run to decide whether to send a heartbeat; StartWatchTime sets it and
	 * EndWatchTime clears it.
	 */
	public boolean isPlaying()
	{
		synchronized (lockmisPlaying)
		{
			return misPlaying;
		}
	}

	public void setisPlaying(boolean blplaying)
	{
		synchronized (lockmisPlaying)
		{
			misPlaying = blplaying;
		}
	}

	/**
	 * Heartbeat loop: sleeps 3 seconds per pass and, once mCount reaches 10 (about 30 seconds),
	 * sends a watch report if playback is flagged, then restarts the count. An
	 * InterruptedException or other error is logged and the loop carries on.
	 */
	@Override
	public void run()
	{
		while (true == mbIsRun)
		{
			try
			{
				if(REPORT_DELAY_SECOND == mCount)
				{
					// misPlaying is read under its own lock, which is let go before ReportWatchTime
					// takes this object's monitor; StartWatchTime takes them the other way round.
					boolean playing = isPlaying();
					Log.d(TAG, this + " ReportWatchTime:isplaying:" + playing);
					if(playing)
					{
						mLogReport.ReportWatchTime();
					}

					// The count restarts whether or not a report was sent, so the first heartbeat
					// after StartWatchTime arrives up to about 30 seconds later.
					mCount = 0;
				}

				Thread.sleep(3000);
			    mCount++;
			}
			catch (Exception e)
			{
				Log.e(TAG, "run:" + e.toString());
			}
		}
	}

	public void ResetCount()
	{
	}

	/**
	 * Opens a watch session: sends the START report, switches to ING for heartbeats, then raises
	 * the playing flag. Being synchronized, it cannot run while a heartbeat is sending.
	 */
	public synchronized void StartWatchTime()
	{
		watchReportState = REPORT_WATCH_START;
		Log.d(TAG, "1111:StartWatchTime: ");
		ReportWatchTime();
		watchReportState = REPORT_WATCH_ING;
        ResetCount();
		// The flag is raised after the opening report, so run cannot send a heartbeat in START
		// state.
		setisPlaying(true);
	}
	
	/**
	 * Closes a session with a final END report; it does nothing unless a session is open, which
	 * stops a repeated call from sending a second closing report.
	 */
	public synchronized void EndWatchTime()
	{
		Log.d(TAG, "1111:EndWatchTime: ");
		if(REPORT_WATCH_ING != watchReportState)
		{
			return;
		}
		// The flag is cleared before the final report, so run sends no further heartbeats after
		// this call.
		setisPlaying(false);
		watchReportState = REPORT_WATCH_END;
		ReportWatchTime();
	}

	/**
	 * Sends a small JSON record of a log action to a fixed log endpoint, separate from the event
	 * documents; the app name and package name are added only if setAppName and setPackageName
	 * stored them. On a JSONException it posts whatever string jsondata holds.
	 */
	public synchronized void uploadLogs(String action, long usedtime, int fileid) {
		JSONObject json = null;
		String jsondata = "";
		try {
			json = new JSONObject();
			json.put("action", action);
			json.put("fileid", fileid);
			json.put("type", "log");
			json.put("bussiness", "superplayer");
			json.put("usedtime", usedtime);
			json.put("platform", "android");

			if(mAppName!=null){
				json.put("appname", mAppName);
			}
			if (mPackageName!=null){
				json.put("appidentifier", mPackageName);
			}
			jsondata = json.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}

		HttpURLClient.getInstance().postJson("https://ilivelog.qcloud.com", jsondata, new HttpURLClient.OnHttpCallback() {
			@Override
			public void onSuccess(String result) {

			}

			@Override
			public void onError(String error) {

			}
		});
	}

	/**
	 * Stores the app label: the string resource when labelRes is set, otherwise the non-localized
	 * label from ApplicationInfo. A null context leaves mAppName unchanged.
	 */
	public void setAppName(Context context)
	{
		if(context == null)
		{
			return;
		}
		ApplicationInfo applicationInfo = context.getApplicationInfo();
		int stringId = applicationInfo.labelRes;
		String appName = stringId == 0? applicationInfo.nonLocalizedLabel.toString():context.getString(stringId);
		
		mAppName = appName;
	}
	
	/**
	 * Stores the package name read back through PackageManager; on any exception the stack trace
	 * is printed and the previous value is kept.
	 */
	public void setPackageName(Context context)
	{
		if(context == null)
		{
			return;
		}
		try {
			mPackageName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).packageName;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * Current playback position as a decimal string; InitLog sends it as what_view_duration and
	 * getCourseStatus parses it as a long.
	 */
	public void setCurrPlayTime(String curTime){
		mCurrPlayTime = curTime;
	}

	public void setDefinition(String definition){
		mDefinition = definition;
	}

	public void setCurrPlayUrl(String currPlayUrl){
		mCurrPlayUrl = currPlayUrl;
	}

	public void setNetType(String netType){
		mNetType = netType;
	}

	public void setDeviceMen(String DeviceMen){
		mDeviceMen = DeviceMen;
	}

	public void setResolution(String Resolution){
		mResolution = Resolution;
	}
	
	public void setCurrentLiveLine(String currentLiveLine){
		this.currentLiveLine = currentLiveLine;
	}
	
	/**
	 * Offset applied to every reported timestamp; see timeDiff.
	 */
	public long getTimeDiff() {
		return timeDiff;
	}

	public void setTimeDiff(long timeDiff) {
		this.timeDiff = timeDiff;
	}

	public void setmServerTime(long mServerTime) {
		this.mServerTime = mServerTime;
	}

	/**
	 * Parses the course start and end positions, treating an empty string as "0"; e.g. ("", "600")
	 * stores 0 and 600.
	 */
	public void setDotMarker(String startMarker, String endMarker) {
		if(startMarker.equals("")) {
			startMarker = startMarker+"0";
		}
		if(endMarker.equals("")) {
			endMarker = endMarker+"0";
		}
		this.startMarker = Long.parseLong(startMarker);
		this.endMarker = Long.parseLong(endMarker);
		Log.i(TAG, this.startMarker +"--打点信息:"+this.endMarker);
	}

	/**
	 * Classifies the playback position against the markers: "-" for mlive "0", "1" before
	 * startMarker, "2" after a positive endMarker, otherwise "0". E.g. with markers 60 and 600,
	 * positions 30, 300 and 700 give "1", "0" and "2".
	 */
	private String getCourseStatus(){
		if(mlive.equals("0")) {
			return "-";
		}
		String status = "0";
		long timePlay = Long.parseLong(mCurrPlayTime);
		if(timePlay < startMarker) {
			status = "1";
		}else if(endMarker > 0 && timePlay > endMarker){
			status = "2";
		}
		return status;
	}
}
