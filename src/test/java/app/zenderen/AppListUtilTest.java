package app.zenderen;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import org.robolectric.RuntimeEnvironment;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Installed-app lists leave system apps out unless asked for them. */
@RunWith(RobolectricTestRunner.class)
public class AppListUtilTest {
    private static void install(Context context, String pkg, int flags) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.flags = flags;
        shadowOf(context.getPackageManager()).installPackage(info);
    }

    @Test
    public void systemAppsAreListedOnlyWhenIncluded() {
        Context context = RuntimeEnvironment.getApplication();
        install(context, "com.example.system", ApplicationInfo.FLAG_SYSTEM);
        install(context, "com.example.user", 0);

        List<String> userOnly = AppListUtil.getInstalledPackages(context, false);
        assertTrue(userOnly.contains("com.example.user"));
        assertFalse(userOnly.contains("com.example.system"));

        List<String> all = AppListUtil.getInstalledPackages(context, true);
        assertTrue(all.contains("com.example.user"));
        assertTrue(all.contains("com.example.system"));
    }
}
