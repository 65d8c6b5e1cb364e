/*
 * Holds the pull settings as plain fields. The client reads the stream URL, timeout, report period
 * and default volume, and its setVolume writes the volume back here. Defaults are a 10000 ms
 * timeout, a 1000 ms report period and volume 1.
 */
package com.alberio.libwswebrtc;

/**
 * 拉流参数：拉流地址、连接超时、上报周期、默认音量等
 */
public class WsWebRTCParameters {
    private String streamUrl;
    /**
     * Used as both the connect and the read timeout of the offer POST.
     */
    private int connTimeOutInMs = 10000;
    /**
     * Both the delay before the first portal report and the interval after it; the scheduler needs
     * it above 0.
     */
    private int portalReportPeriodInMs = 1000;
    /**
     * Applied to the audio track when the stream arrives.
     */
    private double defaultVolume = 1;
    private boolean dtlsDisabled;
    private boolean hwEnabled;
    private int audioFormat;
    private int audioJitterBufferMaxPackets;
    private boolean audioJitterBufferFastAccelerate;
    private int loggingLevel;

    public void setStreamUrl(String streamUrl) {
        this.streamUrl = streamUrl;
    }

    public String getStreamUrl() {
        return streamUrl;
    }

    public void setConnTimeOutInMs(int connTimeOutInMs) {
        this.connTimeOutInMs = connTimeOutInMs;
    }

    public int getConnTimeOutInMs() {
        return connTimeOutInMs;
    }

    public void setPortalReportPeriodInMs(int portalReportPeriodInMs) {
        this.portalReportPeriodInMs = portalReportPeriodInMs;
    }

    public int getPortalReportPeriodInMs() {
        return portalReportPeriodInMs;
    }

    public void setDefaultVolume(double defaultVolume) {
        this.defaultVolume = defaultVolume;
    }

    public double getDefaultVolume() {
        return defaultVolume;
    }

    public void disableDTLS(boolean disabled) {
        dtlsDisabled = disabled;
    }

    public void enableHw(boolean enabled) {
        hwEnabled = enabled;
    }

    public void setAudioFormat(int format) {
        audioFormat = format;
    }

    public void setAudioJitterBufferMaxPackets(int packets) {
        audioJitterBufferMaxPackets = packets;
    }

    public void enableAudioJitterBufferFastAccelerate(boolean enabled) {
        audioJitterBufferFastAccelerate = enabled;
    }

    public void setLoggingLevel(int level) {
        loggingLevel = level;
    }
}
