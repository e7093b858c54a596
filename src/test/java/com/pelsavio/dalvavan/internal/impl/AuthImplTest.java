package com.pelsavio.dalvavan.internal.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pelsavio.dalvavan.internal.storage.WFConfigStorage;
import com.pelsavio.simplekv.StorageType;
import com.pelsavio.unified.data.auth.LoginRequest;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kvstore.StorageConfig;
import mdmstub.StandInMdmServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import protection.ProtectionModules;

/** The login stays refused while the login server refuses: no token, no profile is kept. */
@RunWith(RobolectricTestRunner.class)
public class AuthImplTest {

    @Test
    public void refusedLoginStoresNoTokenOrProfile() throws Exception {
        StorageConfig.INSTANCE.init(RuntimeEnvironment.getApplication(), StorageType.MMKV);
        try (StandInMdmServer login = new StandInMdmServer()) {
            login.answer(200, "{\"code\":20001,\"message\":\"licence refused\",\"data\":null}");
            LoginRequest request = new LoginRequest(login.url("/"), "https://auth.invalid/verify", "device-1", "code-1");

            boolean ok = BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE,
                    (scope, cont) -> ProtectionModules.INSTANCE.getAuthService().login(request, cont));

            assertFalse(ok);
            StandInMdmServer.Request sent = login.next();
            assertTrue(sent.uri.endsWith("/ui/ms/wf/auth"));
            assertTrue(sent.body, sent.body.contains("\"device_id\":\"device-1\"") && sent.body.contains("\"pscd\":\"code-1\""));
            assertEquals("", WFConfigStorage.WF_JWT_TOKEN.getString());
            assertEquals("", WFConfigStorage.WF_MOBILE_CONFIG.getString());
            assertEquals("licence refused", WFConfigStorage.TMMS_MESSAGE.getString());
        } finally {
            // The preference stand-in outlives the test.
            WFConfigStorage.TMMS_MESSAGE.reset();
            WFConfigStorage.TMMS_ERROR_CODE.reset();
            WFConfigStorage.TMMS_AUTH_REGION_ADDRESS.reset();
        }
    }
}
