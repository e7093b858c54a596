package com.pelsavio.entsecurity.common.scanner;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.tencent.mmkv.MMKV;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.db.MdmTrustEntry;
import app.zenderen.GlobalState;

/** The MDM approved-apps list follows each policy push: new entries added, missing ones removed. */
@RunWith(RobolectricTestRunner.class)
public class ScanManagerTest {

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        GlobalState.setContext(context);
        MMKV.initialize(context);
    }

    @Test
    public void approvedAppsFollowThePolicyPush() throws Exception {
        assertEquals(2, push("{\"data\":["
                + "{\"package_id\":\"com.a\",\"public_key_sha1\":\"AA\",\"ver_code\":1},"
                + "{\"package_id\":\"com.b\",\"public_key_sha1\":\"BB\",\"ver_code\":2}]}", 2).size());

        List<MdmTrustEntry> left = push("{\"data\":["
                + "{\"package_id\":\"com.b\",\"public_key_sha1\":\"BB\",\"ver_code\":2}]}", 1);
        assertEquals(1, left.size());
        assertEquals("com.b", left.get(0).getPackageName());

        assertEquals(0, push("{\"data\":[]}", 0).size());
    }

    /**
     * Pushes the config off the main thread (Room refuses the main thread, as a policy push never
     * runs there) and reads the list back; the writes run on the IO dispatcher, so wait up to 10 s
     * for the expected count on a loaded machine.
     */
    private static List<MdmTrustEntry> push(String config, int expected) throws Exception {
        return BG.submit(() -> {
            ScanManager.updateApprovedApps(new JSONObject(config));
            List<MdmTrustEntry> list = ScanManager.getApprovedApps();
            for (int i = 0; i < 100 && list.size() != expected; i++) {
                Thread.sleep(100);
                list = ScanManager.getApprovedApps();
            }
            return list;
        }).get();
    }

    private static final ExecutorService BG = Executors.newSingleThreadExecutor();
}
