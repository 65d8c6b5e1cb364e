/*
 * Tests the super player's reporting rules by playing through platform views in the host Engine
 * and reading the stats that its collector server received. Each report is a JSON object with an
 * event_type and a "what_reserve" object, and the helpers flatten these into strings such as
 * "play1". Tests mark the current stats count first, so reports left over from earlier runs are
 * skipped. LogReport and GloabalConfig are singletons, so one test's state can affect the next.
 */
package com.zalsadex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.zalsadex.aliyun.PlayerConfigure;
import com.zalsadex.common.AndroidInfo;
import com.zalsadex.common.GloabalConfig;
import com.zalsadex.common.LogReport;

import host.Engine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.stream.Collectors;

import static com.example.cq_flutter_live_room.LivePlayerTest.conf;

@RunWith(RobolectricTestRunner.class)
public class SuperPlayerRulesTest {
    private final Engine engine = new Engine();

    /**
     * Waits 300 ms after the commands so that queued reports reach the server before the list is
     * read. It returns only the entries past mark.
     */
    private List<JsonObject> statsAfter(int mark, String... lines) throws Exception {
        for (String line : lines) {
            engine.run(line);
        }
        engine.run("wait 300");
        List<JsonObject> all = engine.server.stats;
        return all.subList(mark, all.size());
    }

    /**
     * Values in what_reserve are read as strings, so numbers such as the sequence count must be
     * parsed by the caller.
     */
    private static String what(JsonObject event, String key) {
        return event.getAsJsonObject("what_reserve").get(key).getAsString();
    }

    private static List<String> events(List<JsonObject> stats) {
        // Joins the type and the what_en code, so a "play" report with code 1 becomes "play1".
        return stats.stream().map(e -> e.get("event_type").getAsString() + what(e, "what_en")).collect(Collectors.toList());
    }

    @Test
    public void collectorReceivesEachEventWithSeqCountingUp() throws Exception {
        List<JsonObject> stats = statsAfter(engine.server.stats.size(),
                "view plugins.platform_live_view 1 " + conf(false, "v1001", "h"), "wait 1500",
                "call plugin.wm.live_1 player_pause", "call plugin.wm.live_1 player_resume", "dispose 1");
        List<String> events = events(stats);
        // Only membership is checked here, not order. Sequence order is checked by the loop below.
        for (String event : new String[]{"enter0", "play1", "watch9", "play5", "play6", "quit2"}) {
            assertTrue(event + " in " + events, events.contains(event));
        }
        // Every pair of neighbouring reports must have sequence numbers one apart, for example 7
        // then 8, with no gaps or repeats.
        for (int i = 1; i < stats.size(); i++) {
            assertEquals(Integer.parseInt(what(stats.get(i - 1), "what_seq")) + 1, Integer.parseInt(what(stats.get(i), "what_seq")));
        }
    }

    @Test
    public void stateFollowsPauseResumeAndStop() throws Exception {
        // The observer overrides nothing; only the state the player keeps is checked.
        SuperPlayerImpl player = new SuperPlayerImpl(new SuperPlayerObserver() {
        }, conf(false, "v1001", "h"), engine.activity, new WmCloudVideoView(engine.activity));
        // Gives the player time to start before pause, so that pause moves it out of a playing
        // state.
        engine.run("wait 1500");
        player.pause();
        assertEquals(SuperPlayerDef.PlayerState.PAUSE, player.getPlayerState());
        player.resume();
        assertEquals(SuperPlayerDef.PlayerState.PLAYING, player.getPlayerState());
        player.stop();
        assertEquals(SuperPlayerDef.PlayerState.END, player.getPlayerState());
        player.destroy();
    }

    @Test
    public void classfyPicksItsQualityUrlOrKeepsThePlayUrl() throws Exception {
        // The third argument to conf differs between the two runs, and the first report's
        // where_url shows which stream was chosen. "s" gives the sd variant, while "l" keeps the
        // index play URL.
        List<JsonObject> sd = statsAfter(engine.server.stats.size(),
                "view plugins.platform_live_view 1 " + conf(false, "v1001", "s"), "wait 1500", "dispose 1");
        assertEquals("https://vod.sdkvendor.example/v1001/sd.m3u8",
                sd.get(0).getAsJsonObject("where_reserve").get("where_url").getAsString());
        List<JsonObject> ld = statsAfter(engine.server.stats.size(),
                "view plugins.platform_live_view 2 " + conf(false, "v1001", "l"), "wait 1500", "dispose 2");
        assertEquals("https://vod.sdkvendor.example/v1001/index.m3u8",
                ld.get(0).getAsJsonObject("where_reserve").get("where_url").getAsString());
    }

    @Test
    public void clockIsCorrectedOnlyBeyondTenMinutes() throws Exception {
        // The settings object is shared with the server, so the finally block puts the offset back
        // to zero for the tests that follow.
        JsonObject settings = engine.server.catalog.getAsJsonObject("settings");
        try {
            settings.addProperty("clockOffsetMs", 20 * 60 * 1000);
            engine.run("view plugins.platform_live_view 1 " + conf(false, "v1001", "h"));
            engine.run("wait 1000");
            // A 20-minute offset is above the ten-minute limit, so it is applied, with one minute
            // of slack for timing.
            assertTrue(Math.abs(LogReport.getInstance().getTimeDiff() - 20 * 60 * 1000) < 60 * 1000);
            settings.addProperty("clockOffsetMs", 5 * 60 * 1000);
            engine.run("view plugins.platform_live_view 2 " + conf(false, "v1001", "h"));
            engine.run("wait 1000");
            // A 5-minute offset is under the limit, so the time difference is reset to zero.
            assertEquals(0, LogReport.getInstance().getTimeDiff());
        } finally {
            settings.addProperty("clockOffsetMs", 0);
        }
    }

    @Test
    public void loadingIsReportedOnlyWhenLongerThanASecond() throws Exception {
        // The observer's reports need the Android context set on AndroidInfo first.
        AndroidInfo.getInstance().setContext(engine.activity);
        SuperPlayerObserverInner inner = new SuperPlayerObserverInner(null);
        int mark = engine.server.stats.size();
        // This first loading span ends at once, well under a second, so it must produce no load
        // report.
        inner.onPlayLoading();
        inner.onPlayLoadEnd();
        inner.onPlayLoading();
        // The second span lasts at least 1100 ms, so it is reported, and its loadtime is at least
        // 1100.
        Thread.sleep(1100);
        inner.onPlayLoadEnd();
        List<JsonObject> loads = statsAfter(mark).stream().filter(e -> e.get("event_type").getAsString().equals("load"))
                .collect(Collectors.toList());
        assertEquals(1, loads.size());
        assertTrue(Long.parseLong(what(loads.get(0), "what_loadtime")) >= 1100);
    }

    @Test
    public void watchTraceStartsOnceAndEndsOnce() throws Exception {
        // Ends any watch session left open by an earlier test and waits for that report to arrive,
        // so the mark below leaves it out.
        LogReport.getInstance().EndWatchTime();
        engine.run("wait 300");
        int mark = engine.server.stats.size();
        LogReport.getInstance().StartWatchTime();
        LogReport.getInstance().EndWatchTime();
        LogReport.getInstance().EndWatchTime();
        List<JsonObject> watch = statsAfter(mark);
        // The start and the first end each send a watch9 report. The second end adds nothing,
        // because no session is open.
        assertEquals(List.of("watch9", "watch9"), events(watch));
        assertEquals(watch.get(0).get("trace_id"), watch.get(1).get("trace_id"));
        // The two reports share one trace id, and the start report's interval is "0".
        assertEquals("0", what(watch.get(0), "what_interval"));
    }

    @Test
    public void confFromPlayerConfigureReadsBackIntoGlobalConfig() {
        // The arguments are positional. The getter checks below show, for example, that the fourth
        // is the code, the eighth the environment and the tenth the classfy value.
        String conf = new PlayerConfigure().GetConf(true, "m-9", "room-9", "c-9", "v-9", "15", "type-9", "test",
                "app-9", "s", "teacher", "class-9", "mth-9", "child-9", "grp-9", "2.0");
        GloabalConfig config = GloabalConfig.getInstance();
        config.setConf(conf);
        // The "test" environment selects the test host, and uid takes the member id "m-9".
        assertEquals("https://test-open.sdkvendor.example/api/live/service/room/getLiveStreamV2?roomId=room-9"
                + "&code=c-9&uid=m-9&appId=app-9&vfList=WEBRTC,FLV", config.GetUrl());
        // The start time "15" is kept as a string, and its presence also sets isHasStartTime to
        // true.
        assertEquals(List.of(true, "m-9", "room-9", "c-9", "app-9", "s", "type-9", "teacher", "class-9", "mth-9",
                        "child-9", "grp-9", "2.0", "15", true),
                List.of(config.getlive(), config.getmid(), config.getroomId(), config.getcode(), config.getappId(),
                        config.getclassfy(), config.getclasstype(), config.getrole(), config.getclassId(),
                        config.getmthid(), config.getchlid(), config.getgrpid(), config.getappversion(),
                        config.getmStartTime(), config.isHasStartTime()));
    }
}
