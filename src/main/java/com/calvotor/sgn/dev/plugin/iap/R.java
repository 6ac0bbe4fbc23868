package com.calvotor.sgn.dev.plugin.iap;

public final class R
{
    private R()
    {
    }
}
