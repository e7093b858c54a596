package com.pelsavio.tmmssuite.scan.internal.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import androidx.arch.core.executor.ArchTaskExecutor;
import androidx.arch.core.executor.TaskExecutor;
import androidx.lifecycle.LiveData;
import androidx.room.Room;
import app.db.MdmTrustEntry;
import app.db.PrivacyApprovedEntity;
import app.db.PrivacyEntry;
import app.db.ScanHistoryEntity;
import app.db.VirusEntry;
import app.zenderen.GlobalState;
import com.pelsavio.tmmssuite.scan.internal.database.marsdb.MarsDataBase;
import com.pelsavio.tmmssuite.scan.internal.database.marsdb.privacy.PrivacyDao;
import com.pelsavio.tmmssuite.scan.internal.database.scandb.ScanDataBase;
import com.pelsavio.tmmssuite.scan.internal.database.scandb.history.ScanHistoryDao;
import com.pelsavio.tmmssuite.scan.internal.database.scandb.trust.MdmApprovedListDao;
import com.pelsavio.tmmssuite.scan.internal.database.scandb.trust.PrivacyApprovedDao;
import com.pelsavio.tmmssuite.scan.internal.database.virusdb.VirusDataBase;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The scan databases' rules that the trust, privacy and detection jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class ScanDatabasesTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private static PrivacyApprovedEntity trusted(String id, String pkg, int version, String path, int type) {
        return new PrivacyApprovedEntity(id, pkg, "App", version, "1.0", path, null, 2, null, 0, type, null, null);
    }

    @Test
    public void trustListsMatchByTypeVersionPathAndCertificate() {
        ScanDataBase db = Room.inMemoryDatabaseBuilder(context, ScanDataBase.class).allowMainThreadQueries().build();
        PrivacyApprovedDao trust = db.getTrustDao();
        trust.insert(trusted("a", "com.app", 5, "/data/app/base.apk", 1));
        trust.insert(trusted("f", null, 0, "/sdcard/x.apk", 2));
        assertNotNull(trust.getByPackageVersionAndType("com.app", 5, 1));
        assertNull(trust.getByPackageVersionAndType("com.app", 6, 1));
        assertNull(trust.getByPackageAndType("com.app", 2));
        assertEquals("f", trust.getByFilePath("/sdcard/x.apk").getEntryId());
        trust.deleteByPackageAndType("com.app", 1);
        trust.deleteByFilePath("/sdcard/x.apk");
        assertTrue(trust.getAll().isEmpty());

        MdmApprovedListDao mdm = db.getMdmApprovedDao();
        mdm.insert(new MdmTrustEntry("com.mdm", "ab12", 3));
        assertNotNull(mdm.getByKey("com.mdm", "AB12", 3));
        assertNull(mdm.getByKey("com.mdm", "AB12", 4));
        mdm.deleteByKey("com.mdm", "AB12", 3);
        assertTrue(mdm.getAll().isEmpty());
        db.close();
    }

    private static ScanHistoryEntity history(String id, int level, String virus, int scanType, int purged) {
        return new ScanHistoryEntity(id, "com." + id, id, null, 100L, 1, scanType, null, level, virus, null, 0, purged, null);
    }

    @Test
    public void historyListsThreatsAndRiskyAppsButNotRemovedOrPurgedRows() {
        ArchTaskExecutor.getInstance().setDelegate(new TaskExecutor() {
            @Override public void executeOnDiskIO(Runnable r) { r.run(); }
            @Override public void postToMainThread(Runnable r) { r.run(); }
            @Override public boolean isMainThread() { return true; }
        });
        ScanDataBase db = Room.inMemoryDatabaseBuilder(context, ScanDataBase.class).allowMainThreadQueries().build();
        ScanHistoryDao dao = db.getScanHistoryDao();
        dao.insert(history("virus", 0, "Eicar", 1, 0));
        dao.insert(history("risky", 3, "", 1, 0));
        dao.insert(history("lowrisk", 2, "", 1, 0));
        dao.insert(history("removed", 3, "Eicar", 0, 0));
        dao.insert(history("purged", 3, "Eicar", 1, 1));

        LiveData<List<ScanHistoryEntity>> withPrivacy = dao.queryHistory(1, 3, 0, false);
        withPrivacy.observeForever(list -> { });
        assertEquals(2, withPrivacy.getValue().size());
        LiveData<List<ScanHistoryEntity>> virusOnly = dao.queryHistory(0, 3, 0, false);
        virusOnly.observeForever(list -> { });
        assertEquals("virus", virusOnly.getValue().get(0).getAppName());
        assertEquals(1, virusOnly.getValue().size());
        ArchTaskExecutor.getInstance().setDelegate(null);
        db.close();
    }

    @Test
    public void privacyRecordsAreFoundAndRemovedByPackage() {
        MarsDataBase db = Room.inMemoryDatabaseBuilder(context, MarsDataBase.class).allowMainThreadQueries().build();
        PrivacyDao dao = db.getPrivacyDao();
        dao.insert(new PrivacyEntry("1", "com.b", "B", "/b.apk", 1, 0, "ff", 3, null, null, 0));
        dao.insert(new PrivacyEntry("2", "com.a", "A", "/a.apk", 1, 0, "0f", 1, null, null, 0));
        assertEquals("com.a", dao.getAll().get(0).getPkgName());
        assertEquals(3, dao.getByPkgName("com.b").getPrivacyRiskLevel());
        dao.deleteByPkgName("com.b");
        assertNull(dao.getByPkgName("com.b"));
        assertEquals(1, dao.getCount());
        db.close();
    }

    @Test
    public void scanLogFilePassesTheIdentityCheckWhenReopened() {
        context.deleteDatabase("scanlog-test.db");
        ScanDataBase db = Room.databaseBuilder(context, ScanDataBase.class, "scanlog-test.db").allowMainThreadQueries().build();
        db.getTrustDao().insert(trusted("a", "com.app", 5, null, 1));
        db.close();

        ScanDataBase reopened = Room.databaseBuilder(context, ScanDataBase.class, "scanlog-test.db").allowMainThreadQueries().build();
        assertEquals("a", reopened.getTrustDao().getByPackageAndType("com.app", 1).getEntryId());
        reopened.close();
    }

    /**
     * The detection database is a process-wide singleton that the app's start opens; its own
     * sandbox (another instrumented package) and a plain Application let this test open it first.
     */
    @Test
    @Config(application = android.app.Application.class,
            instrumentedPackages = "com.pelsavio.tmmssuite.scan.internal.database.virusdb")
    public void oldDetectionFileIsMigratedAndAsksForARescan() throws Exception {
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("scanresult.db"), null);
        old.execSQL("CREATE TABLE detected (_id TEXT NOT NULL, malwareInfo TEXT, malwarePackageName TEXT, scanResultType INTEGER NOT NULL, scanResultDetail TEXT, PRIMARY KEY(_id))");
        old.execSQL("INSERT INTO detected VALUES ('id1', 'Eicar', 'com.bad', 1, NULL)");
        old.setVersion(3);
        old.close();
        GlobalState.setContext(context);

        Future<VirusEntry> found = Executors.newSingleThreadExecutor().submit(
                () -> VirusDataBase.Companion.getInstance().virusDao().getByPackageName("com.bad"));

        assertEquals("id1", found.get().getId());
        assertTrue(VirusDataBase.Companion.getRescanRequired());
    }
}
