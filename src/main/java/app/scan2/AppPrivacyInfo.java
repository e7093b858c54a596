/*
 * Collects one scanned app's details on top of the base scan-file record: identity, package info,
 * certificate and hash, and the results of the privacy, repack and vulnerability checks. It also
 * holds text fields describing the scan. toString prints the base fields plus only the identity,
 * package info and the three results.
 */
package app.scan2;

import android.content.pm.PackageInfo;

import app.model2.MarsLeakReport;
import app.scanresult.RepackResultInfo;
import app.scanresult.VulResultInfo;

import com.pelsavio.tmmssuite.scan.internal.core.ScanFileInfo;

public class AppPrivacyInfo extends ScanFileInfo
{
    public String appName = null;
    public String pkgName = null;
    public String version = "";
    public PackageInfo pkgInfo = null;
    public MarsLeakReport marsResult = null;
    public RepackResultInfo repack = null;
    public VulResultInfo vul = null;
    /**
     * Not read by ThreatClassifier.describeRisk, which decides "Fake" from a different flag.
     */
    public boolean fake = false;
    public String certificate = null;
    public String packageHash = null;
    /** What the scan recorded about where and how it scanned this file (PostScanTask). */
    public String rawMarsKey = null;
    public String scanSource = null;
    public String scanMethod = null;
    public String scanType = null;
    public String scanCategory = null;
    public String scanSubCategory = null;

    @Override
    public String toString()
    {
        // Leaves out fake, certificate, hash and the scan description fields.
        return super.toString() + ", appName: " + appName + ", pkgName: " + pkgName + ", version: " + version +
                ", pkgInfo: " + pkgInfo + ", marsResult: " + marsResult + ", repack: " + repack + ", vul: " + vul;
    }

}
