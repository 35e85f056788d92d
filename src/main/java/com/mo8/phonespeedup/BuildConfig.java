package com.mo8.phonespeedup;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
