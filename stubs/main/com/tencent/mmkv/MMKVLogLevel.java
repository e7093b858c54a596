// Stand-in for MMKV's log level enum (MMKV's native library can't load on Linux; see MMKV.java).
package com.tencent.mmkv;

public enum MMKVLogLevel {
    LevelDebug,
    LevelInfo,
    LevelWarning,
    LevelError,
    LevelNone
}
