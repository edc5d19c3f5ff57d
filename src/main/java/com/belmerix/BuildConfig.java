package com.belmerix;

/** Written by hand: there is no Gradle to generate it. */
public final class BuildConfig {
    public static final boolean IS_CHINA = false;

    private BuildConfig() {
    }
}
