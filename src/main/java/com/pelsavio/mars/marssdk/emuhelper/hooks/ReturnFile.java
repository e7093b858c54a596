package com.pelsavio.mars.marssdk.emuhelper.hooks;

import com.pelsavio.mars.marssdk.emuhelper.MethodHandler;

import java.io.File;

/** Emulator hook (HookContext "ReturnFile"): the file the hooked call names (args[0]), inside sdkdir. */
public class ReturnFile implements MethodHandler {
    private final String sdkdir;

    public ReturnFile(String sdkdir) {
        this.sdkdir = sdkdir;
    }

    @Override
    public Object handle(String owner, String name, boolean flag, Object... args) {
        return new File(sdkdir, String.valueOf(args[0]));
    }
}
