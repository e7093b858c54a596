/*
 * Holds the fields of one leak report with empty or zero defaults, apart from limit, which starts
 * at 200; toString prints only the bitmap, privacy risk level and timestamp, leaving out package,
 * process and device data.
 */
package app.model2;

public class MarsLeakReport {
    public int status = 0;
    public int limit = 200;
    public int count = 0;
    public String leakBitmap = "";
    public String leakSource = "";
    public String leakDetail = "";
    public String scanDetail = "";
    public int privacyRiskLevel = 0;
    public int riskScore = 0;
    public long timestamp = 0;
    public String packageName = "";
    public String appName = "";
    public String processName = "";
    public String deviceId = "";
    public int width = 0;
    public int height = 0;

    @Override
    public String toString() {
        return "marsLeakBitmap: " + this.leakBitmap + ", marsPrivacyRiskLevel: " + this.privacyRiskLevel + ", marsTimestamp: " + this.timestamp;
    }
}
