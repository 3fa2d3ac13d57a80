package com.torrelia.location;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
