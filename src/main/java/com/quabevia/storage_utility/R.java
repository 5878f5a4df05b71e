package com.quabevia.storage_utility;

public final class R {
    private R() {
    }
}
