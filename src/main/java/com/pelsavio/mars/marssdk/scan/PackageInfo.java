package com.pelsavio.mars.marssdk.scan;

/**
 * This class defines a contract for receiving packageinfo collection results
 */
public class PackageInfo {
    /**
     * Plain holder. Fields keep these defaults (null, 0, false) until a setter runs, so string
     * getters may return null.
     */
    private String pkgName = null;
    private int versionCode = 0;
    private String versionName = null;
    private long size = 0;
    /**
     * Digests are stored exactly as given, with no format or length check.
     */
    private String pubkeySha1 = null;
    private String dexSha1 = null;
    private String appLabel = null;
    private String pkgInstaller = null;
    /**
     * The V1 and V2 signing flags are independent, so both, either or neither may be set.
     */
    private boolean bV2Sign = false;
    private boolean bV1Sign = false;

    /**
     * Return package name
     */
    public String getPkgName() {
        return pkgName;
    }

    /**
     * Set package name
     */
    public void setPkgName(String pkgName) {
        this.pkgName = pkgName;
    }

    /**
     * Return package version code
     */
    public int getVersionCode() {
        return versionCode;
    }

    /**
     * Set package version code
     */
    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    /**
     * Return package version name
     */
    public String getVersionName() {
        return versionName;
    }

    /**
     * Set package version name
     */
    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    /**
     * Return package size
     */
    public long getSize() {
        return size;
    }

    /**
     * Set package size
     */
    public void setSize(long size) {
        this.size = size;
    }

    /**
     * Return package public key sha1
     */
    public String getPubkeySha1() {
        return pubkeySha1;
    }

    /**
     * Set package public key sha1
     */
    public void setPubkeySha1(String pubkeySha1) {
        this.pubkeySha1 = pubkeySha1;
    }

    /**
     * Return package dex sha1
     */
    public String getDexSha1() {
        return dexSha1;
    }

    /**
     * Set package dex sha1
     */
    public void setDexSha1(String dexSha1) {
        this.dexSha1 = dexSha1;
    }

    /**
     * Return package app label
     */
    public String getAppLabel() {
        return appLabel;
    }

    /**
     * Set package app label
     */
    public void setAppLabel(String appLabel) {
        this.appLabel = appLabel;
    }

    /**
     * Return package installer
     */
    public String getPkgInstaller() {
        return pkgInstaller;
    }

    /**
     * Set package installer
     */
    public void setPkgInstaller(String pkgInstaller) {
        this.pkgInstaller = pkgInstaller;
    }

    /**
     * Return package v2 signature status
     */
    public boolean hasV2Sign() {
        return bV2Sign;
    }

    /**
     * Set package v2 signature status
     */
    public void setV2Sign(boolean bV2Sign) {
        this.bV2Sign = bV2Sign;
    }

    /**
     * Return package v1 signature status
     */
    public boolean hasV1Sign() {
        return bV1Sign;
    }

    /**
     * Set package v1 signature status
     */
    public void setV1Sign(boolean bV1Sign) {
        this.bV1Sign = bV1Sign;
    }
}
