package com.pelsavio.entsecurity.common.service;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import agent.core.AppSettings;
import model.AppCallbacks;

/** The app's own agent, with each call it gets recorded as "name args" before it runs. */
final class RecordingAgent {
    final AppCallbacks real = AppSettings.sUnifiedAgent;
    final List<String> calls = new CopyOnWriteArrayList<>();

    RecordingAgent install() {
        AppSettings.sUnifiedAgent = (AppCallbacks) Proxy.newProxyInstance(AppCallbacks.class.getClassLoader(),
                new Class<?>[]{AppCallbacks.class}, (p, m, a) -> {
                    calls.add(m.getName() + " " + (a == null ? "" : Arrays.toString(a)));
                    try {
                        return m.invoke(real, a);
                    } catch (InvocationTargetException e) {
                        throw e.getCause();
                    }
                });
        return this;
    }

    void restore() {
        AppSettings.sUnifiedAgent = real;
    }

    /** Waits up to 20 s for a call starting with the prefix (the services call from worker threads). */
    boolean await(String prefix) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            for (String c : calls) {
                if (c.startsWith(prefix)) {
                    return true;
                }
            }
            Thread.sleep(100);
        }
        return false;
    }
}
