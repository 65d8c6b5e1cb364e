/* Stand-in for the Flutter engine (no registry serves it): only what the plugins and their view factories call. */
package io.flutter.plugin.platform;

import android.view.View;

public interface PlatformView {
    View getView();

    void dispose();

    default void onFlutterViewDetached() {
    }
}
