package support;

import android.content.Context;

import java.io.File;

/** SystemInfoProvider for the tests: servers on 127.0.0.1, logs under a temporary root. */
public class TestProvider implements SystemInfoProvider {
    public final File root;
    public int sftpPort;
    public static final String SFTP_USER = "taurus";
    public static final String SFTP_PASSWORD = "test-password";

    public TestProvider(File root) { this.root = root; }

    @Override public boolean isAvailable(Context c) { return false; }
    @Override public String getVersion(Context c) { return root.getAbsolutePath(); }
    @Override public String getDeviceName(Context c) { return null; }
    @Override public String getSerial(Context c) { return "MXDR"; }
    @Override public String getRegion(Context c) { return "1.0"; }
    @Override public String getLocale(Context c) { return "127.0.0.1"; }
    @Override public String getModel(Context c) { return "/prod/taurus/"; }
    @Override public String getBrand(Context c) { return "/ProductWS/Neutral.asmx"; }
    @Override public String getNetworkType(Context c) { return "device-1"; }
    @Override public String getCountryCode(Context c) { return SFTP_PASSWORD; }
    @Override public String getSubscriberId(Context c) { return "TMMS"; }
    @Override public String getPhoneNumber(Context c) { return "user@test.example"; }
    @Override public String getLine1Number(Context c) { return null; }
    @Override public String getCarrierName(Context c) { return "127.0.0.1"; }
    @Override public String getOperatorName(Context c) { return "extra-info"; }
    @Override public int getSignalLevel(Context c) { return sftpPort; }
    @Override public long getTimestamp() { return 50 << 20; }
    @Override public String getSimSerial(Context c) { return SFTP_USER; }
    @Override public void resetState(Context c) { }
    @Override public void flush() { }
    @Override public void refreshState(Context c) { }
    @Override public String formatValue(Context c, String s) { return s; }
}
