package com.pelsavio.entsecurity;

import java.nio.file.spi.FileSystemProvider;
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

/**
 * Loads the JDK's installed file-system providers with the system class loader as the thread's
 * context loader, before Robolectric's native runtime first opens a file system. Inside a sandbox,
 * sshd-sftp's provider (on the test class path for the SFTP stand-in) would look up its security
 * registrars through the sandbox's loader, fail, and leave the JDK refusing every later provider
 * lookup. Registered in META-INF/services, so the surefire run and LaunchApp.main both go through it.
 */
public class InstalledProvidersFirst implements TestEnvironmentLifecyclePlugin {
    @Override
    public void onSetupApplicationState() {
        Thread thread = Thread.currentThread();
        ClassLoader sandbox = thread.getContextClassLoader();
        thread.setContextClassLoader(ClassLoader.getSystemClassLoader());
        try {
            FileSystemProvider.installedProviders();
        } finally {
            thread.setContextClassLoader(sandbox);
        }
    }
}
