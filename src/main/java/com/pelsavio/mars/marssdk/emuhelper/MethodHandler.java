/*
 * Callback a hook implements; handle may throw any Throwable.
 */
package com.pelsavio.mars.marssdk.emuhelper;

public interface MethodHandler {
    Object handle(String owner, String name, boolean flag, Object... args) throws Throwable;
}
