/*
 * Robolectric tests for the youzan_webview plugin through the host Engine. They cover initYZSdk,
 * login and logout on the SDK channel, URL loading and back navigation on the per-view controller
 * channel, and the file-chooser round trip through the activity. View id 7 supplies the controller
 * channel's suffix. The YouzanBrowser is read back from engine.views to check its token and
 * chooser directly.
 */
package com.example.cq_youzan_webview;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;

import com.youzan.androidsdkx5.YouzanBrowser;

import host.Engine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CqYouzanWebviewPluginTest {
    private static final String SDK = "plugin.cq.youzan_webview_native_channel";
    private static final String VIEW = "plugin.cq.youzan_webview_controller_channel_7";
    private final Engine engine = new Engine();

    private void run(String... lines) throws Exception {
        for (String line : lines) {
            engine.run(line);
        }
    }

    private void assertOut(String line) {
        assertTrue(line, engine.out.contains(line));
    }

    @Test
    public void initLoginAndLogoutReachTheSdkAndTheOpenViews() throws Exception {
        // Login is tried before any valid init; init is tried with an empty appKey, then with
        // none, and then with a full pair; the second login lacks userId.
        run("view plugins.cq.platform_youzan_webview 7",
                "call " + SDK + " initYZSdk {\"clientId\":\"c\",\"appKey\":\"\"}",
                "call " + SDK + " login {\"userId\":\"u1\"}",
                "call " + SDK + " initYZSdk {\"clientId\":\"c\"}",
                "call " + SDK + " initYZSdk {\"clientId\":\"c\",\"appKey\":\"k\"}",
                "call " + SDK + " login {\"nickName\":\"n\"}");
        assertOut("reply " + SDK + " login: error LOGIN_FAILED Login failed: sdk is not initialised null");
        assertOut("reply " + SDK + " initYZSdk: error INVALID_PARAMS clientId and appKey cannot be null null");
        assertOut("reply " + SDK + " initYZSdk: success null");
        assertOut("reply " + SDK + " login: error INVALID_PARAMS userId cannot be null null");
        YouzanBrowser browser = (YouzanBrowser) engine.views.get(7).getView();
        // None of the refused logins may set a token on the open browser.
        assertNull(browser.getToken());
        run("call " + SDK + " login {\"userId\":\"u1\",\"gender\":1}", "call " + SDK + " logout");
        // Only the login with userId succeeds, and its token on the open browser still holds
        // userId=u1 after the logout that follows.
        assertEquals(1, engine.out.stream().filter(("reply " + SDK + " login: success null")::equals).count());
        assertTrue(browser.getToken().toString().contains("userId=u1"));
        assertOut("reply " + SDK + " logout: success null");
    }

    @Test
    public void controllerLoadsUrlsAndRefusesToGoBackWithoutHistory() throws Exception {
        // An empty URL is refused, a fresh browser cannot go back, and after dispose 7 the
        // controller channel has no handler at all.
        run("view plugins.cq.platform_youzan_webview 7", "call " + VIEW + " loadUrl {\"url\":\"https://shop.example/\"}",
                "call " + VIEW + " loadUrl {\"url\":\"\"}", "call " + VIEW + " canGoBack", "call " + VIEW + " goBack",
                "dispose 7", "call " + VIEW + " canGoBack");
        assertOut("reply " + VIEW + " loadUrl: success null");
        assertOut("reply " + VIEW + " loadUrl: error INVALID_URL URL cannot be null or empty null");
        assertOut("reply " + VIEW + " canGoBack: success false");
        assertOut("reply " + VIEW + " goBack: error CANNOT_GO_BACK Cannot go back null");
        assertOut("reply " + VIEW + " canGoBack: no handler");
    }

    @Test
    public void fileRequestGoesThroughTheActivityAndBackWithItsOwnCode() throws Exception {
        run("view plugins.cq.platform_youzan_webview 7");
        YouzanBrowser browser = (YouzanBrowser) engine.views.get(7).getView();
        Uri[][] files = {null};
        // The chooser must accept the request and start an activity for result with a request code
        // above 50000.
        assertTrue(browser.getWebChromeClient().onShowFileChooser(browser, uris -> files[0] = uris, null));
        int code = shadowOf(engine.activity).getNextStartedActivityForResult().requestCode;
        assertTrue(code > 50000);
        // Results for 49999 and for the issued code plus one are not handled and leave the
        // callback unset; only the issued code delivers the URI.
        run("result 49999 -1 content://media/1", "result " + (code + 1) + " -1 content://media/1");
        assertFalse(engine.out.contains("result 49999 handled"));
        assertFalse(engine.out.contains("result " + (code + 1) + " handled"));
        assertNull(files[0]);
        run("result " + code + " -1 content://media/1");
        assertOut("result " + code + " handled");
        assertArrayEquals(new Uri[]{Uri.parse("content://media/1")}, files[0]);
    }
}
