package scan;

import app.db.PrivacyEntry;
import app.db.VirusEntry;
import app.scan2.ScanSettings;

/**
 * One malware-group row of the Security tab, read from the scan databases: a detected threat
 * (detected), a privacy risk (mars_record) or a repacked app (repackApps). Type 1 is an installed
 * app, type 2 an APK file on storage. Its risk level is the privacy rating that
 * ScanManager.getPrivacyLabel reads (0 for threat and repack rows).
 */
public class ScanItem extends ScanSettings {
    private String appName;
    private String packageName;
    private String filePath;
    private int type;
    private String threatName;
    private String leakBits;

    public ScanItem() {
        this(0);
    }

    public ScanItem(int riskLevel) {
        super(riskLevel);
    }

    /**
     * The threat log writes malwareInfo as "virusName | appName" and keys installed apps by
     * package name, files by path (scanResultType 2).
     */
    public static ScanItem fromVirusEntry(VirusEntry entry) {
        ScanItem item = new ScanItem();
        String info = entry.getMalwareInfo();
        item.threatName = info;
        if (info != null) {
            int sep = info.indexOf(" | ");
            if (sep >= 0) {
                item.threatName = info.substring(0, sep);
                item.appName = info.substring(sep + 3);
            }
        }
        item.type = entry.getScanResultType();
        if (item.type == 2) {
            item.filePath = entry.getMalwarePackageName();
        } else {
            item.packageName = entry.getMalwarePackageName();
        }
        return item;
    }

    public static ScanItem fromPrivacyEntry(PrivacyEntry entry) {
        ScanItem item = new ScanItem(entry.getPrivacyRiskLevel());
        item.appName = entry.getAppName();
        item.packageName = entry.getPkgName();
        item.filePath = entry.getFilePath();
        item.type = entry.getInstallType() == 1 ? 1 : 2;
        item.threatName = entry.getVirusName();
        item.leakBits = entry.getMarsLeak();
        return item;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setAppFileType(int appFileType) {
        this.type = appFileType;
    }

    public String getName() {
        return appName;
    }

    public int getType() {
        return type;
    }

    public String getFilePath() {
        return filePath;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getThreatName() {
        return threatName;
    }

    public int getPrivacyLevel() {
        return getRiskLevel();
    }

    public String getLeakBits() {
        return leakBits;
    }
}
