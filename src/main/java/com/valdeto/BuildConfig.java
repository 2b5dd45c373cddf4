package com.valdeto;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
