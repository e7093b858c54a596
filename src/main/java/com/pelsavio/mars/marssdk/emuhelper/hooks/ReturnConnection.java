package com.pelsavio.mars.marssdk.emuhelper.hooks;

import com.pelsavio.mars.marssdk.emuhelper.MethodHandler;

import java.net.URL;

/** Emulator hook (HookContext "ReturnConnection"): a connection to the URL the hooked call names (args[0]). */
public class ReturnConnection implements MethodHandler {
    @Override
    public Object handle(String owner, String name, boolean flag, Object... args) throws Throwable {
        return new URL(String.valueOf(args[0])).openConnection();
    }
}
