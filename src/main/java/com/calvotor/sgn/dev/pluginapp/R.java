package com.calvotor.sgn.dev.pluginapp;

public final class R {
    private R() {
    }

}
