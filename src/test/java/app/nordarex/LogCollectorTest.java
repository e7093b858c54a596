package app.nordarex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import support.LogCollectionController;
import support.TestProvider;
import zenvoria.LogManager;

/** Debug log collection: device info into the collect folder, zipped by LogManager. */
@RunWith(RobolectricTestRunner.class)
public class LogCollectorTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        LogCollectionController.provider = new TestProvider(tmp.newFolder("logs"));
        LogManager.setEnabled(true);
    }

    @Test
    public void collectThenSaveZipsDeviceInfoAndClearsCollectFolder() throws Exception {
        LogCollector collector = new LogCollector();
        collector.setContext(app);
        collector.setCollecting(false);
        collector.start2();

        File info = new File(new LogManager(app).getCollectDir(), "device_info.txt");
        String text = new String(Files.readAllBytes(info.toPath()));
        assertTrue(text.contains("PID = MXDR\r\n"));
        assertTrue(text.contains("User = user@test.example\r\n"));

        collector.saveToLocal(100);

        File[] zips = new LogManager(app).listZipFiles(false);
        assertNotNull(zips);
        assertEquals(1, zips.length);
        assertTrue(zips[0].getName().startsWith("TMMS_general_"));
        List<String> names = new ArrayList<>();
        try (ZipFile zf = new ZipFile(zips[0])) {
            for (ZipEntry e : java.util.Collections.list(zf.entries())) names.add(new File(e.getName()).getName());
        }
        assertTrue(names.toString(), names.contains("device_info.txt"));
        assertFalse("collect folder removed after zipping", info.exists());
    }

    @Test
    public void backupFolderKeepsTheFiveNewestZips() throws Exception {
        LogManager manager = new LogManager(app);
        File bak = new File(manager.getBackupDir());
        for (int i = 1; i <= 7; i++) {
            File f = new File(bak, "log" + i + ".zip");
            Files.write(f.toPath(), new byte[]{1});
            f.setLastModified(1_000_000L * i);
        }

        manager.setMaxFiles(5);

        String[] left = bak.list();
        Arrays.sort(left);
        assertArrayEquals(new String[]{"log3.zip", "log4.zip", "log5.zip", "log6.zip", "log7.zip"}, left);
    }
}
