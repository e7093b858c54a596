package com.pelsavio.mars.marssdk.emuhelper.hooks;

import com.pelsavio.mars.marssdk.emuhelper.MethodHandler;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Emulator hook (HookContext "ReturnFOS"): an output stream on the file the hooked call names
 * (args[0]) inside sdkdir; flag appends.
 */
public class ReturnFileOutputStream implements MethodHandler {
    private final String sdkdir;

    public ReturnFileOutputStream(String sdkdir) {
        this.sdkdir = sdkdir;
    }

    @Override
    public Object handle(String owner, String name, boolean flag, Object... args) throws Throwable {
        return new FileOutputStream(new File(sdkdir, String.valueOf(args[0])), flag);
    }
}
