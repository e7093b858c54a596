package com.pelsavio.tmmssuite.database;

import static org.junit.Assert.assertEquals;

import org.robolectric.RuntimeEnvironment;
import app.zenderen.GlobalState;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Without the packaged key database every key loads empty: none is made up. */
@RunWith(RobolectricTestRunner.class)
public class EncryptKeyRepositoryTest {
    @Test
    public void missingAssetLeavesEveryKeyEmpty() {
        GlobalState.setContext(RuntimeEnvironment.getApplication());
        EncryptKeyRepository.getInstance().loadKeys();
        assertEquals("", EncryptKeyRepository.getTmmsAesEncryptionKey());
        assertEquals(0, EncryptKeyRepository.getWtpTmufDesKey().length);
        assertEquals(0, EncryptKeyRepository.getWtpTmufAesKey().length);
    }
}
