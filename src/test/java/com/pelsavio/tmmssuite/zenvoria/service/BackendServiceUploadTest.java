package com.pelsavio.tmmssuite.zenvoria.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import app.logdb.LogHistoryStore;
import standin.support.SftpServerStandIn;
import standin.support.SoapServerStandIn;
import support.LogCollectionController;
import support.TestProvider;
import zenvoria.LogManager;
import zenvoria.SoapClient;

/** Support upload: SOAP token, SFTP put into /<token>, completion, token into the history. */
@RunWith(RobolectricTestRunner.class)
public class BackendServiceUploadTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private Application app;
    private SoapServerStandIn soap;
    private SftpServerStandIn sftp;
    private File sftpRoot;
    private File zip;
    private SSLSocketFactory savedFactory;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        LogHistoryStore.instance = null;
        TestProvider provider = new TestProvider(tmp.newFolder("logs"));
        sftpRoot = tmp.newFolder("sftp");
        sftp = new SftpServerStandIn(sftpRoot.toPath(), TestProvider.SFTP_USER, TestProvider.SFTP_PASSWORD);
        provider.sftpPort = sftp.port();
        soap = new SoapServerStandIn();
        SoapClient.port = soap.port();
        savedFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        HttpsURLConnection.setDefaultSSLSocketFactory(SoapServerStandIn.trustingSocketFactory());
        LogCollectionController.registerReceivers(app, provider);

        zip = new File(new LogManager(app).getZipDir(), "TMMS_general_20260101_000000.zip");
        try (FileOutputStream out = new FileOutputStream(zip)) {
            out.write("zip-bytes".getBytes());
        }
    }

    @After
    public void tearDown() throws Exception {
        HttpsURLConnection.setDefaultSSLSocketFactory(savedFactory);
        SoapClient.port = 443;
        soap.close();
        sftp.close();
    }

    private void sendToCtis() {
        Intent intent = new Intent("com.pelsavio.tmmssuite.zenvoria.ACTION_SEND_FILE_TO_CTIS");
        Robolectric.buildService(BackendService.class, intent).create().startCommand(0, 1);
    }

    private void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int historyRows(String token) {
        try (Cursor c = LogCollectionController.getLogCursor(app)) {
            int n = 0;
            while (c.moveToNext()) {
                if (token.equals(LogCollectionController.getToken(c))) n++;
            }
            return n;
        }
    }

    @Test
    public void uploadPutsZipUnderTokenAndStoresIdInHistory() throws Exception {
        soap.results.put("GetSupportTokenWithoutGuid", "4711,tok-abc");
        soap.results.put("ProductLogToStartWithoutGuid", "99");
        soap.results.put("ProductLogToCompleteWithoutGuid", "true");

        sendToCtis();
        await(() -> historyRows("4711") > 0);

        File uploaded = new File(sftpRoot, "tok-abc/" + zip.getName());
        assertTrue("zip on the SFTP server under /<token>", uploaded.isFile());
        assertEquals("zip-bytes", new String(java.nio.file.Files.readAllBytes(uploaded.toPath())));
        // LocalBroadcastManager outlives a test, so earlier tests' callback receivers may store it too.
        assertTrue("support id in the upload history", historyRows("4711") > 0);
        assertTrue("sent zip moved to the backup folder",
                new File(new LogManager(app).getBackupDir(), zip.getName()).isFile());
        assertEquals(1, soap.calls("ProductLogToCompleteWithoutGuid"));
    }

    @Test
    public void failedTokenRequestIsTriedFourTimesThenGivenUp() throws Exception {
        soap.results.put("GetSupportTokenWithoutGuid", "");
        File backup = new File(new LogManager(app).getBackupDir(), zip.getName());

        sendToCtis();
        await(backup::isFile);

        assertTrue("zip moved to backup after the last retry", backup.isFile());
        assertEquals("first attempt + 3 retries", 4, soap.calls("GetSupportTokenWithoutGuid"));
        assertEquals(0, soap.calls("ProductLogToStartWithoutGuid"));
        assertFalse(new File(sftpRoot, "tok-abc").exists());
    }
}
