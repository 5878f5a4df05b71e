package com.torletor.detector;

public final class R {
    private R() {
    }
}
