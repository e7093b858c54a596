package com.pelsavio.dalvavan.internal.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelsavio.simplekv.StorageType;

import kvstore.StorageConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The login answer and tokens that enrollment stores and reads back through KeyValueStore. */
@RunWith(RobolectricTestRunner.class)
public class WFConfigStorageTest {

    @Test
    public void entriesKeepTheirOwnTypedValuesAndReadEmptyWhenUnsetOrReset() {
        StorageConfig.INSTANCE.init(RuntimeEnvironment.getApplication(), StorageType.MMKV);
        // Callers trim() and isEmpty() the strings: unset must read "", not null.
        assertEquals("", WFConfigStorage.WF_JWT_TOKEN.getString());

        WFConfigStorage.WF_JWT_TOKEN.set("jwt-1");
        WFConfigStorage.WF_STATUS_CODE.set(453);
        WFConfigStorage.WF_ALLOW_DPM.set(true);
        assertEquals("jwt-1", WFConfigStorage.WF_JWT_TOKEN.getString());
        assertEquals(453, WFConfigStorage.WF_STATUS_CODE.getInt());
        assertTrue(WFConfigStorage.WF_ALLOW_DPM.getBoolean());
        assertEquals("", WFConfigStorage.WF_MOBILE_CONFIG.getString());

        // Logout resets the tokens; a login answer without a status sets null.
        WFConfigStorage.WF_JWT_TOKEN.reset();
        WFConfigStorage.WF_STATUS_CODE.set(null);
        assertEquals("", WFConfigStorage.WF_JWT_TOKEN.getString());
        assertEquals(0, WFConfigStorage.WF_STATUS_CODE.getInt());
    }
}
