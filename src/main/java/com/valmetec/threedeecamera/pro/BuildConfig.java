package com.valmetec.threedeecamera.pro;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
