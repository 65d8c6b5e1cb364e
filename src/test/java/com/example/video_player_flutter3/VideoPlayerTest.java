/*
 * Tests the Tencent video player plugin under Robolectric by driving a host Engine with text
 * commands and checking the lines it records in its output. Lines that begin with "dart " are
 * calls the plugin sent toward Dart, and "reply" lines answer channel calls. Each test gets its
 * own Engine, so output, textures and channels do not carry over from one test to the next.
 */
package com.example.video_player_flutter3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.os.Looper;

import com.tencent.rtmp.TXVodPlayer;

import host.Engine;

import io.flutter.plugin.common.MethodChannel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerTest {
    private final Engine engine = new Engine();

    /**
     * Runs the command lines in order through the shared engine, so each line sees the effects of
     * the ones before it.
     */
    private void run(String... lines) throws Exception {
        for (String line : lines) {
            engine.run(line);
        }
    }

    /**
     * Keeps only the calls sent to Dart, in the order they were sent, so tests can index them by
     * position.
     */
    private List<String> dart() {
        return engine.out.stream().filter(l -> l.startsWith("dart ")).collect(Collectors.toList());
    }

    /** A player as the plugin's create() makes it, on a texture of the host's registry. */
    private String createPlayer() {
        // The player's texture is the second one created, and the test takes its id to be one past
        // the first, so the channel name below matches the one the plugin would pick.
        long id = engine.textures.createSurfaceTexture().id() + 1;
        new VideoPlayer(engine.activity, engine.textures.createSurfaceTexture(),
                new MethodChannel(engine.messenger, "wm.io/videoPlayer/tencent" + id));
        return "wm.io/videoPlayer/tencent" + id;
    }

    @Test
    public void initializeIsRefusedWhileTheLicenceServerRefuses() throws Exception {
        // The stub licence server posts its refusal to the main looper after setLicence returns,
        // so the wait lets that callback run before initialize is called.
        run("call wm.io/videoPlayer/tencent setLicence {\"licenceUrl\":\"https://l.example/a\",\"licenceKey\":\"k\"}",
                "wait 100", "call wm.io/videoPlayer/tencent initialize");
        assertTrue(engine.out.contains(
                "reply wm.io/videoPlayer/tencent initialize: error LICENSE_INIT_FAILED License initialization failed -1"));
    }

    @Test
    public void playerPlaysSeeksAndDisposes() throws Exception {
        String ch = createPlayer();
        run("call " + ch + " setStartTime {\"arg\":2500}", "call " + ch + " play {\"arg\":\"http://v.example/a.mp4\"}");
        List<String> events = dart();
        // A Dart line reads "dart <channel> <method> ...", so index 2 is the method name.
        assertEquals(List.of("onPrepared", "onFirstFrame", "onPlayBegin", "onPlayProgress"),
                events.stream().map(l -> l.split(" ")[2]).collect(Collectors.toList()));
        // The start time set before play shows up as the first progress position, 2500.
        assertTrue(events.get(3).contains("position=2500"));
        run("call " + ch + " seek {\"arg\":2500}");
        // The seek adds a fifth Dart call, which reports progress at the new position.
        assertTrue(dart().get(4).contains("onPlayProgress") && dart().get(4).contains("position=2500"));
        // Dispose releases the texture and removes the channel handler, so the pause after it gets
        // "no handler".
        run("call " + ch + " dispose {\"arg\":1}", "call " + ch + " pause");
        assertTrue(engine.out.contains("texture 1 released"));
        assertTrue(engine.out.contains("reply " + ch + " pause: no handler"));
    }

    @Test
    public void progressOnlyWhilePlayingAndEndStopsThePlayer() {
        MethodChannel channel = new MethodChannel(engine.messenger, "c");
        VideoPlayer.ITXVodPlayListenerImpl listener = new VideoPlayer.ITXVodPlayListenerImpl(channel);
        TXVodPlayer player = new TXVodPlayer(engine.activity);
        // Progress 2005 arrives before any play has started, so nothing should be forwarded for
        // it.
        listener.onPlayEvent(player, 2005, new Bundle());
        player.startVodPlay("http://v.example/a.mp4");
        // Drains the events the start posted to the main looper, so clearing the output afterwards
        // leaves only what the end event produces.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        engine.out.clear();
        listener.onPlayEvent(player, 2006, new Bundle());
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("dart c onPlayEnd {}"), dart());
        assertFalse(player.isPlaying());
    }
}
