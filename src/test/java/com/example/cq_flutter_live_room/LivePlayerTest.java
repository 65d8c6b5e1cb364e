/*
 * Robolectric tests for the live-room player plugin, driven through the host Engine. Each test
 * creates a platform view whose creation parameters come from conf, waits for the stub server,
 * sends calls on the view's channel, and checks the events sent to Dart and the replies. The cases
 * are an on-demand video, a TENCENT_CLOUD room, an ALBERIO room that switches lines, refused and
 * unknown streams, missing lines, a line with no player, and keyboard hiding on the main channel.
 */
package com.example.cq_flutter_live_room;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;

import com.google.gson.JsonParser;

import host.Engine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class LivePlayerTest {
    private final Engine engine = new Engine();

    /** Creation params as PlayerConfigure.GetConf builds them, for a video or a room. */
    public static String conf(boolean live, String id, String classfy) {
        // live decides whether id also fills roomId; a video leaves roomId empty, so conf(false,
        // "v1001", "h") gives roomId "" and videoId "v1001".
        return "{\"dev\":\"test\",\"appId\":\"app-1\",\"classfy\":\"" + classfy + "\",\"mid\":\"m-1\",\"live\":" + live
                + ",\"roomId\":\"" + (live ? id : "") + "\",\"videoId\":\"" + id + "\",\"code\":\"c-1\",\"classtype\":\"live\","
                + "\"role\":\"student\",\"classId\":\"class-1\",\"mthid\":\"1\",\"childid\":\"2\",\"grpid\":\"3\",\"appversion\":\"1.0.0\"}";
    }

    private void run(String... lines) throws Exception {
        for (String line : lines) {
            engine.run(line);
        }
    }

    /**
     * Events sent to Dart for one view with the channel prefix stripped, so "dart plugin.wm.live_1
     * onPlayBegin {}" becomes "onPlayBegin {}".
     */
    private List<String> dart(int view) {
        return engine.out.stream().filter(l -> l.startsWith("dart plugin.wm.live_" + view + " "))
                .map(l -> l.substring(("dart plugin.wm.live_" + view + " ").length())).collect(Collectors.toList());
    }

    private void assertOut(String line) {
        assertTrue(line, engine.out.contains(line));
    }

    @Test
    public void vodVideoPlaysAndAnswersItsCommands() throws Exception {
        // The seek and time-dot calls go out after the 1.5 s wait; onInit must come first and
        // onPlayBegin second.
        run("view plugins.platform_live_view 1 " + conf(false, "v1001", "h"), "wait 1500",
                "call plugin.wm.live_1 player_seek {\"seek\":60}", "call plugin.wm.live_1 player_get_play_time_dot");
        List<String> events = dart(1);
        assertEquals("onInit {msg=success, success=true}", events.get(0));
        assertEquals("onPlayBegin {}", events.get(1));
        assertTrue(events.contains("onSeek {position=60}"));
        // The reply is JSON with start and end as strings, matching the values the stub holds for
        // v1001.
        assertOut("reply plugin.wm.live_1 player_get_play_time_dot: success {\"start\":\"120\",\"end\":\"3480\"}");
    }

    @Test
    public void liveRoomPlaysOnTheTencentLine() throws Exception {
        run("view plugins.platform_live_view 2 " + conf(true, "room-tx", "h"), "wait 1500",
                "call plugin.wm.live_2 player_get_live_line_list", "call plugin.wm.live_2 player_get_live_current_line");
        // A TENCENT_CLOUD room gives exactly three events, init, begin and load end; the line list
        // names both lines with the definition "h" in the order shown.
        assertEquals(List.of("onInit {msg=success, success=true}", "onPlayBegin {}", "onPlayLoadEnd {}"), dart(2));
        assertOut("reply plugin.wm.live_2 player_get_live_line_list: success "
                + "[{\"definitions\":[\"h\"],\"key\":\"TENCENT_CLOUD\"},{\"definitions\":[\"h\"],\"key\":\"ALBERIO\"}]");
        assertOut("reply plugin.wm.live_2 player_get_live_current_line: success TENCENT_CLOUD");
    }

    @Test
    public void alberioRoomPlaysAndSwitchesLinesThroughHttpDns() throws Exception {
        // Switching to TENCENT_CLOUD and then back to ALBERIO must begin playback each time, which
        // makes three onPlayBegin events in all.
        run("view plugins.platform_live_view 4 " + conf(true, "room-ws", "h"), "wait 1500",
                "call plugin.wm.live_4 player_get_live_current_line",
                "call plugin.wm.live_4 player_switch_live_line {\"line\":\"TENCENT_CLOUD\"}", "wait 1500",
                "call plugin.wm.live_4 player_switch_live_line {\"line\":\"ALBERIO\"}", "wait 1500");
        assertEquals(List.of("onInit {msg=success, success=true}", "onPlayBegin {}", "onPlayLoadEnd {}"), dart(4).subList(0, 3));
        assertOut("reply plugin.wm.live_4 player_get_live_current_line: success ALBERIO");
        assertEquals(3, dart(4).stream().filter("onPlayBegin {}"::equals).count());
        // The ALBERIO offer must go to the local HTTP DNS address with the edge host kept in the
        // path, and some stats report must carry a 1920x1080 size.
        assertTrue(engine.server.offers.contains("http://127.0.0.1/ws-live-play.sdkvendor.example/live/room-ws"));
        assertTrue(engine.server.stats.stream().anyMatch(e -> e.getAsJsonObject("what_reserve").get("what_width").getAsString()
                .equals("1920") && e.getAsJsonObject("what_reserve").get("what_height").getAsString().equals("1080")));
    }

    @Test
    public void alberioStreamTheEdgeRefusesEndsInError50001() throws Exception {
        run("view plugins.platform_live_view 5 " + conf(true, "room-lost", "h"), "wait 1500");
        List<String> events = dart(5);
        // The refused stream arrives as code 50001 with the server's text, and onPlayStop follows
        // it directly.
        assertTrue(events.get(1), events.get(1).matches("onError \\{msg=stream refused 404.*, code=50001}"));
        assertEquals("onPlayStop {}", events.get(2));
    }

    @Test
    public void unknownVideoFailsInitWithTheServersMessage() throws Exception {
        run("view plugins.platform_live_view 3 " + conf(false, "v404", "h"), "wait 1500");
        // An unknown video makes init itself fail, and the server's message is embedded in the
        // onInit text.
        assertTrue(dart(3).get(0), dart(3).get(0).matches("onInit \\{msg=.*video not found: v404.*, success=false}"));
    }

    @Test
    public void lineMissingFromTheRoomIsReportedAsError60001() throws Exception {
        run("view plugins.platform_live_view 6 " + conf(true, "room-tx", "h"), "wait 1500",
                "call plugin.wm.live_6 player_switch_live_line {\"line\":\"ALIYUN\"}", "wait 1500",
                "call plugin.wm.live_6 player_switch_live_line {\"line\":\" \"}");
        assertTrue(dart(6).contains("onError {msg=cannot find line:ALIYUN, code=60001}"));
        assertEquals("onInit {msg=failed:get playurl error., success=false}", dart(6).get(dart(6).size() - 1));
        assertOut("reply plugin.wm.live_6 player_switch_live_line: error -1 line is null or blank null");
    }

    @Test
    public void lineWithNoPlayerFailsInitAndLeavesSwitchingOpen() throws Exception {
        // Adds a room whose lines are OTHER, ALIYUN and TENCENT_CLOUD with orders 0, 1 and 2.
        engine.server.catalog.getAsJsonObject("rooms").add("room-ali", JsonParser.parseString("{\"sectionId\": \"sec-ali\","
                + "\"playUrls\": [{\"vf\": \"WEBRTC\", \"vendor\": \"OTHER\", \"order\": 0, \"url\": \"webrtc://o.example/live/a\"},"
                + "{\"vf\": \"WEBRTC\", \"vendor\": \"ALIYUN\", \"order\": 1, \"url\": \"webrtc://a.example/live/a\"},"
                + "{\"vf\": \"WEBRTC\", \"vendor\": \"TENCENT_CLOUD\", \"order\": 2, \"url\": \"webrtc://live.sdkvendor.example/live/a\"}]}"));
        run("view plugins.platform_live_view 7 " + conf(true, "room-ali", "h"), "wait 1500",
                "call plugin.wm.live_7 player_switch_live_line {\"line\":\"ALIYUN\"}", "wait 1500",
                "call plugin.wm.live_7 player_switch_live_line {\"line\":\"TENCENT_CLOUD\"}", "wait 1500");
        // Neither OTHER nor ALIYUN yields a player, so the first init and the ALIYUN switch both
        // fail, yet switching stays possible and TENCENT_CLOUD then starts.
        assertEquals(List.of("onInit {msg=init player failed, success=false}", "onInit {msg=init player failed, success=false}",
                "onInit {msg=success, success=true}", "onPlayBegin {}"), dart(7).subList(0, 4));
    }

    @Test
    public void keyboardHidingRepliesMinusOne() throws Exception {
        run("call live_main_channel hide_keyboard");
        // The reply must be -1, and the soft keyboard must not be shown on the engine's activity
        // afterwards.
        assertOut("reply live_main_channel hide_keyboard: success -1");
        assertFalse(shadowOf((InputMethodManager) engine.activity.getSystemService(Context.INPUT_METHOD_SERVICE)).isSoftInputVisible());
    }
}
