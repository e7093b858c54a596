/*
 * Keeps a table of named MethodHandler hooks and hands them out by id. instance builds a fresh
 * table with four handlers, three of which receive the SDK directory. getHook returns null for an
 * unknown id, and because Hashtable rejects null keys, a null id throws NullPointerException.
 */
package com.pelsavio.mars.marssdk.emuhelper;

import com.pelsavio.mars.marssdk.emuhelper.hooks.GetDecryptBuffer;
import com.pelsavio.mars.marssdk.emuhelper.hooks.ReturnConnection;
import com.pelsavio.mars.marssdk.emuhelper.hooks.ReturnFile;
import com.pelsavio.mars.marssdk.emuhelper.hooks.ReturnFileOutputStream;

import java.util.Hashtable;

public class HookContext {
    protected Hashtable<String, MethodHandler> mHookMap = new Hashtable<>();

    public static HookContext instance(String sdkdir) {
        MethodHandler returnFile = new ReturnFile(sdkdir);
        MethodHandler returnFOS = new ReturnFileOutputStream(sdkdir);
        MethodHandler returnConn = new ReturnConnection();
        MethodHandler getDecryptBuffer = new GetDecryptBuffer(sdkdir);
        HookContext context = new HookContext();
        context.mHookMap.put("ReturnFile", returnFile);
        context.mHookMap.put("ReturnFOS", returnFOS);
        context.mHookMap.put("ReturnConnection", returnConn);
        context.mHookMap.put("GetDecryptBuffer", getDecryptBuffer);
        return context;
    }

    /**
     * Only prints a greeting and never touches the hook table.
     */
    public static void main(String[] args) {
        System.out.println("Hello emu-helper");
    }

    public MethodHandler getHook(String id) {
        return this.mHookMap.get(id);
    }
}
