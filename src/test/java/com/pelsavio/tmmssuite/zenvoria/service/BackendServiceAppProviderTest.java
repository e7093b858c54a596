package com.pelsavio.tmmssuite.zenvoria.service;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import support.LogCollectionController;
import support2.SupportConfig;

/**
 * The log service starts with the support settings the app's start registers (SupportConfig);
 * the upload credential they keep hidden stays hidden: decrypting it is refused on the JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class BackendServiceAppProviderTest {

    @Test
    public void logServiceStartsWithTheAppsSupportSettingsAndTheHiddenCredentialIsRefused() {
        assertTrue(LogCollectionController.getProvider() instanceof SupportConfig);
        BackendService service = Robolectric.buildService(BackendService.class).create().get();
        assertNull(service.uploadInfo.getToken());
    }
}
