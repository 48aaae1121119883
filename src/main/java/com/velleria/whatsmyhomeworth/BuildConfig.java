package com.velleria.whatsmyhomeworth;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
