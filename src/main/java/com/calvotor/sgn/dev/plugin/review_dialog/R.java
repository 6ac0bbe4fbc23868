package com.calvotor.sgn.dev.plugin.review_dialog;

public final class R {
    private R() {
    }

}
