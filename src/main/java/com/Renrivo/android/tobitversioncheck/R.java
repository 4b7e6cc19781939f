package com.renrivo.android.tobitversioncheck;

public final class R {
    private R() {}
}
