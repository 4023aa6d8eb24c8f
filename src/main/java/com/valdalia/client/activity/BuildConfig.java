package com.valdalia.client.activity;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
