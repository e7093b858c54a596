package com.pelsavio.mars.marssdk.task;

import android.os.Bundle;

/** Engine-side task scheduler of the native marssdk library: runs an engine script with its parameters. */
public class Scheduler {
    static {
        System.loadLibrary("marssdk");
    }

    /** Returns the engine's code for the scheduled script; 100 means accepted. */
    public static native int scheduleTask(String script, int delay, int repeat, Bundle params);
}
