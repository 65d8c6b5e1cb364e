/*
 * Holds one foreground flag, false until markResumed, shared by the plugin's lifecycle hooks and
 * detection callbacks.
 */
package com.belnetor.health.native_screenshot;

final class ScreenshotForegroundState {
    private boolean foreground = false;

    void markResumed() {
        foreground = true;
    }

    void markPaused() {
        foreground = false;
    }

    boolean isForeground() {
        return foreground;
    }
}
