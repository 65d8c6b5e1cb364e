package com.belnetor.health.native_screenshot;

public final class R {
    private R() {}
}
