/*
 * Holds the settings for one scan engine run as plain mutable fields behind getters and setters:
 * query, telemetry and proxy endpoints and credentials, pattern and temp folders, thread counts,
 * timeout, retry count and the script to run. ScanEngine.start hands one instance, together with a
 * listener, to the native startEngine call. Fields start as null except the numeric defaults and
 * the script name. setPath is the only setter that reshapes its input, and the two extra-log
 * getters are the only getters that turn null into an empty string.
 */
package com.pelsavio.mars.marssdk.scan;

public class ScanCtx
{
	private String deviceID;
	private String patronusDomain;
	private String queryDomain;
	private String queryUser;
	private String queryPwd;
	private String queryPath;

	private String UploadTelemetryDomain;
	private String UploadTelemetryPath;
	private String UploadTelemetryAuth;
	private String UserPrincipalName;

	private String domain;
	private String path;
	private String user;
	private String pwd;
	private String patternFolder;
	private String tempFolder;
	/**
	 * Both thread counts start at 1 and are stored as given; no setter checks for zero or negative
	 * values.
	 */
	private int localThreadNum = 1;
	private int cloudThreadNum = 1;
	private int unzipLevel = 3;
	/**
	 * Defaults to ANDROID_SCAN_SCRIPT. That constant is a compile-time static final, so this
	 * initialiser can read it even though it is declared at the end of the class.
	 */
	private String script = ANDROID_SCAN_SCRIPT;
	private String proxy;
	private String proxyUser;
	private String proxyPwd;
	/**
	 * Timeout starts at 3000 and retry at 3; this class does not fix the unit of the timeout.
	 */
	private int timeout = 3000;
	private int retry = 3;
	/**
	 * Starts at 0. ScanEngine's PATRONUS_* constants are distinct powers of two from 1 to 16, so
	 * several of them can be combined into this one int with bitwise OR.
	 */
	private int patronusFeature = 0;
	private String extraLogFile;
	private String extraLogId;
	private String id;

	private int xdrSendingInterval;
	private String auDomain;
	private String auPath;
	private String auPatternId;

	/**
	 * Returns the value stored by setAuDomain. The getter and setter are spelled differently, so
	 * callers must use this exact name.
	 */
	public String getAuDomein()
	{
		return this.auDomain;
	}

	public String getAuPath()
	{
		return this.auPath;
	}

	public String getAuPatternId()
	{
		return this.auPatternId;
	}

	public int getCloudThreadNum()
	{
		return this.cloudThreadNum;
	}

	public String getDeviceID()
	{
		return this.deviceID;
	}

	public String getDomain()
	{
		return this.domain;
	}

	/**
	 * Returns an empty string instead of null when no extra log file was set, so callers can use
	 * the result without a null check.
	 */
	public String getExtraLogFile()
	{
		return this.extraLogFile == null ? "" : this.extraLogFile;
	}

	public String getExtraLogId()
	{
		return this.extraLogId == null ? "" : this.extraLogId;
	}

	public String getId()
	{
		return this.id;
	}

	public int getLocalThreadNum()
	{
		return this.localThreadNum;
	}

	public String getPath()
	{
		return this.path;
	}

	public String getPatronusDomain()
	{
		return this.patronusDomain;
	}

	public int getPatronusFeature()
	{
		return this.patronusFeature;
	}

	public String getPatternFolder()
	{
		return this.patternFolder;
	}

	public String getProxy()
	{
		return this.proxy;
	}

	public String getProxyPwd()
	{
		return this.proxyPwd;
	}

	public String getProxyUser()
	{
		return this.proxyUser;
	}

	public String getPwd()
	{
		return this.pwd;
	}

	public String getQueryDomain()
	{
		return this.queryDomain;
	}

	public String getQueryPath()
	{
		return this.queryPath;
	}

	public String getQueryPwd()
	{
		return this.queryPwd;
	}

	public String getQueryUser()
	{
		return this.queryUser;
	}

	public int getRetry()
	{
		return this.retry;
	}

	public String getScript()
	{
		return this.script;
	}

	public String getTempFolder()
	{
		return this.tempFolder;
	}

	public int getTimeout()
	{
		return this.timeout;
	}

	public int getUnzipLevel()
	{
		return this.unzipLevel;
	}

	public String getUploadTelemetryAuth()
	{
		return this.UploadTelemetryAuth;
	}

	public String getUploadTelemetryDomain()
	{
		return this.UploadTelemetryDomain;
	}

	public String getUploadTelemetryPath()
	{
		return this.UploadTelemetryPath;
	}

	public String getUser()
	{
		return this.user;
	}

	public String getUserPrincipalName()
	{
		return this.UserPrincipalName;
	}

	
	public void setAuDomain(String auDomain)
	{
		this.auDomain = auDomain;
	}

	public void setAuPath(String auPath)
	{
		this.auPath = auPath;
	}

	public void setAuPatternId(String auPatternId)
	{
		this.auPatternId = auPatternId;
	}

	public void setCloudThreadNum(int number)
	{
		this.cloudThreadNum = number;
	}

	public void setDeviceID(String deviceID)
	{
		this.deviceID = deviceID;
	}

	public void setDomain(String url)
	{
		this.domain = url;
	}

	public void setExtraLogFile(String extraLogFile)
	{
		this.extraLogFile = extraLogFile;
	}

	public void setExtraLogId(String extraLogId)
	{
		this.extraLogId = extraLogId;
	}

	public void setId(String id)
	{
		this.id = id;
	}

	public void setLocalThreadNum(int localThreadNum)
	{
		this.localThreadNum = localThreadNum;
	}

	/**
	 * Stores the path so that it always starts with a slash. For example, "scan/api" becomes
	 * "/scan/api", "/scan/api" is kept as it is, and an empty string becomes "/". A null argument
	 * throws NullPointerException from startsWith.
	 */
	public void setPath(String path)
	{
		if (path.startsWith("/")) {
			this.path = path;
		} else {
			this.path = String.format("/%s", new Object[]{ path });
		}
	}

	public void setPatronusDomain(String patronusDomain)
	{
		this.patronusDomain = patronusDomain;
	}

	public void setPatronusFeature(int pf)
	{
		this.patronusFeature = pf;
	}

	public void setPatternFolder(String path)
	{
		this.patternFolder = path;
	}

	public void setProxy(String proxy)
	{
		this.proxy = proxy;
	}

	/**
	 * Sets the proxy user and password together; passing nulls clears both.
	 */
	public void setProxyAuth(String proxyUser, String proxyPwd)
	{
		this.proxyUser = proxyUser;
		this.proxyPwd = proxyPwd;
	}

	public void setPwd(String pwd)
	{
		this.pwd = pwd;
	}

	public void setQueryDomain(String queryDomain)
	{
		this.queryDomain = queryDomain;
	}

	public void setQueryPath(String queryPath)
	{
		this.queryPath = queryPath;
	}

	public void setQueryPwd(String queryPwd)
	{
		this.queryPwd = queryPwd;
	}

	public void setQueryUser(String queryUser)
	{
		this.queryUser = queryUser;
	}

	public void setRetry(int retry)
	{
		this.retry = retry;
	}

	public void setScript(String script)
	{
		this.script = script;
	}

	public void setTempFolder(String path)
	{
		this.tempFolder = path;
	}

	public void setTimeout(int timeout)
	{
		this.timeout = timeout;
	}

	public void setUnzipLevel(int unzipLevel)
	{
		this.unzipLevel = unzipLevel;
	}

	public void setUploadTelemetryAuth(String auth)
	{
		this.UploadTelemetryAuth = auth;
	}

	public void setUploadTelemetryDomain(String host)
	{
		this.UploadTelemetryDomain = host;
	}

	public void setUploadTelemetryPath(String path)
	{
		this.UploadTelemetryPath = path;
	}

	public void setUser(String user)
	{
		this.user = user;
	}

	public void setUserPrincipalName(String UserPrincipalNamej)
	{
		this.UserPrincipalName = UserPrincipalNamej;
	}

	private static final String ANDROID_SCAN_SCRIPT = "apkscan.ams";
}
