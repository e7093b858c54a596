package com.pelsavio.mars.marssdk.emuhelper.hooks;

import com.pelsavio.mars.marssdk.emuhelper.MethodHandler;

/**
 * Emulator hook (HookContext "GetDecryptBuffer"): the engine decrypts its own data with a key that
 * is not in the tree, so this hook refuses.
 */
public class GetDecryptBuffer implements MethodHandler {
    private final String sdkdir;

    public GetDecryptBuffer(String sdkdir) {
        this.sdkdir = sdkdir;
    }

    @Override
    public Object handle(String owner, String name, boolean flag, Object... args) {
        throw new UnsupportedOperationException("engine buffer key not available (" + sdkdir + ")");
    }
}
