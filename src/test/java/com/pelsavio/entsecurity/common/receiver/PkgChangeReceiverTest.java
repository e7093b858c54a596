package com.pelsavio.entsecurity.common.receiver;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.pelsavio.unified.event.BaseEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import event.model.PayloadEvent;

/**
 * Installs and uninstalls reach the security tab and trusted-app screens as payload events; the
 * removal half of an app update does not.
 */
@RunWith(RobolectricTestRunner.class)
public class PkgChangeReceiverTest {
    private final List<String> received = new ArrayList<>();

    @Subscribe
    public void onEvent(PayloadEvent event) {
        received.add(event.getType() + " " + event.getPayload());
    }

    @Before
    public void register() {
        EventBus.getDefault().register(this);
    }

    @After
    public void unregister() {
        EventBus.getDefault().unregister(this);
    }

    private static Intent packageIntent(String action, String pkg, boolean replacing) {
        return new Intent(action, Uri.parse("package:" + pkg))
                .putExtra(Intent.EXTRA_REPLACING, replacing);
    }

    @Test
    public void installAndUninstallArePostedButAnUpdateIsNot() {
        Context context = RuntimeEnvironment.getApplication();
        PkgChangeReceiver receiver = new PkgChangeReceiver();

        receiver.onReceive(context, packageIntent(Intent.ACTION_PACKAGE_ADDED, "com.example.a", false));
        receiver.onReceive(context, packageIntent(Intent.ACTION_PACKAGE_REMOVED, "com.example.b", true));
        receiver.onReceive(context, packageIntent(Intent.ACTION_PACKAGE_REMOVED, "com.example.c", false));

        List<String> expected = new ArrayList<>();
        expected.add(BaseEvent.EventType.ACTION_APP_INSTALLED + " com.example.a");
        expected.add(BaseEvent.EventType.ACTION_APP_REMOVED + " com.example.c");
        assertEquals(expected, received);
    }
}
