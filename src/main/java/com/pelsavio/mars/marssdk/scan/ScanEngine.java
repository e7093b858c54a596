/*
 * Java front end to the native "marssdk" library: it loads the library once per process and
 * declares native methods for starting and stopping the engine, scanning files, updating patterns,
 * and running scripts and tasks. start passes a ScanCtx and a listener to the native startEngine
 * and records success in a flag, and stop calls stopEngine only while that flag is set. The public
 * constructor also gives the Android Context to PackageParser, SystemUtil and MxDBHelper, while
 * getInstance goes through the private constructor, which only loads the library. Static helpers
 * flatten a File, DocumentFile or EntityFile tree into a collection. The nested ScanTaskInfo and
 * PTaskInfo carry the parameters of each scan request and task.
 */
package com.pelsavio.mars.marssdk.scan;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import androidx.documentfile.provider.DocumentFile;

import com.pelsavio.mars.marssdk.update.UpdateResult;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;

public class ScanEngine
{
	/**
	 * Private and reached only through start, which turns its boolean result into the start flag.
	 */
	private native boolean startEngine(ScanCtx ctx, OnScanEventsListener listener);

	private native boolean stopEngine();

	

	public native void cancelScanJobs();

	public native void cancelUpdate();

	public native boolean enableCollectLog();

	public native int getEngineStatus();

	public native String getEngineVersion();

	public native String getErrorMsg();

	public native String getPatternVersion();

	public native int launchScript(String script, String params);

	public native int runFunc(String script, String func, String params);

	public native String runTask(String task);

	public native boolean scanFile(ScanTaskInfo info, int requestMode, int timeout);

	public native ScanResult scanFileBlocked(ScanTaskInfo info, int requestMode, int timeout);

	public native boolean scanFiles(ScanTaskInfo[] info, int requestMode, int timeout);

	public native void sendEvent(Bundle event);

	public native void stopCollectLog();

	public native PTaskResult triggerPTaskBlocked(PTaskInfo ptaskInfo);

	public native UpdateResult updatePattern();

	public native UpdateResult updatePatternFromAU();
	public static enum X_BEHAVIOR_TYPE
	{
		START_APP
		, INSTALL
		, UNINSTALL
		, FEATCH_ALL_APPS
		, CREATE_FILE
		, DELETE_FILE
		, MOVE_FILE

		, OPEN_URL, ENABLE, DISABLE, DETECT;
	}
	
	public static enum X_OBJ_TYPE
	{
		TYPE, APP, INTERNET, FILE, DETECTION, SYSTEM;
	}
	
	public static enum X_OBJ_ATTR
	{
	    PACKAGE_NAME, URL, SYSTEM_ATTR, FILE_NAME, PORT, 
	    IP, PROXY, HTTP_METHOD, DOMAIN, DETECTION_NAME,
	    URL_SCORE;
	}
	
	public static enum X_BUNDLE_KEY
	{
	    SOURCE,
	    EVENT,
	    TARGET;
	    
	}

	private static final String TAG = "MxSDK";
	public static int gScanType = 0;
	/**
	 * The scan type flags are distinct powers of two, so they can be combined with OR. For
	 * example, LOCAL_SCAN | FULL_SCAN is 17.
	 */
	public static final int LOCAL_SCAN = 1;
	public static final int MARS_SCAN = 2;
	public static final int PREINSTALL_SCAN = 4;
	public static final int BLOCKED_SCAN = 8;
	public static final int FULL_SCAN = 16;
	/**
	 * Set only when startEngine returns true and cleared by stop; isStarted reports it.
	 */
	private boolean start = false;
	public static final int PTASK_TYPE_DOWNLOAD_PTN = 1;
	public static final int PTASK_TYPE_UPLOAD_SAMPLE_BASIC = 2;
	public static final int PTASK_TYPE_UPLOAD_SAMPLE = 3;
	public static final int PTASK_TYPE_QUERY_SAMPLE_CATEGORY = 4;
	public static final int PTASK_TYPE_FORCE_UPLOAD_LOGS = 5;
	public static final int PATRONUS_LOG = 1;
	public static final int PATRONUS_PING = 2;
	public static final int PATRONUS_DDD = 4;
	public static final int PATRONUS_CACHE = 8;
	public static final int PATRONUS_TELEMETRY = 16;
	/**
	 * MANUALSCAN_PRIORITY and DEFAULT_PRIORITY share the value 0, so these constants cannot tell
	 * the two apart.
	 */
	public static final int REALTIME_PRIORITY = 1;
	public static final int MANUALSCAN_PRIORITY = 0;
	public static final int DEFAULT_PRIORITY = 0;

	/**
	 * Static, so it is shared by every instance. Once it is true, later constructors skip
	 * loadLibrary, and start returns false without calling native code while it is still false.
	 */
	private static boolean libLoaded = false;
	private static Object sync = new Object();

	/**
	 * Engine state codes 0 to 8, for comparing with the int returned by getEngineStatus.
	 */
	public static final int STATUS_STOPPED = 0X0;
	public static final int STATUS_STARTED = 0X1;
	public static final int STATUS_UPDATING = 0X2;
	public static final int STATUS_CANCELLING_UPDATE = 0X3;
	public static final int STATUS_SCANNING = 0X4;
	public static final int STATUS_CANCELLING_SCAN = 0X5;
	public static final int STATUS_NO_JOB_TO_SCAN = 0X6;
	public static final int STATUS_STOPPING = 0X7;
	public static final int STATUS_STARTING = 0X8;

	public ScanEngine(Context context)
	{
		if (!libLoaded) {
			synchronized (sync)
			{
				System.loadLibrary("marssdk");
				libLoaded = true;
			}
		}
		// hand the context to the helpers used by the native engine
		PackageParser.setContext(context);
		SystemUtil.setContext(context);
		// Called only for its effect of setting up the helper with the context; the returned
		// object is not kept.
		MxDBHelper.getInstance(context);
	}

	/**
	 * Each call builds a new ScanEngine through the private constructor, so the helpers are not
	 * given a context on this path.
	 */
	public static ScanEngine getInstance()
	{
		ScanEngine engine = new ScanEngine();
		return engine;
	}

	/**
	 * Walks the tree depth first and adds the URI string of every file. Directories are recursed
	 * into, and a null or nonexistent entry, or one that is neither a file nor a directory, adds
	 * nothing. For a folder holding a.apk and sub/b.apk, two URI strings are added in the order
	 * listFiles returns them.
	 */
	public static void listAllDocumentFiles(DocumentFile parent, Collection<? super String> fileList)
	{
		if ((parent == null) || (!parent.exists())) {
			return;
		}
		if (parent.isFile()) {
			fileList.add(parent.getUri().toString());
		} else if (parent.isDirectory()) {
			DocumentFile[] files = parent.listFiles();
			if (files != null)
			{
				for (DocumentFile file : files) {
					listAllDocumentFiles(file, fileList);
				}
			}
		}
	}

	/**
	 * Same walk as listAllDocumentFiles, but it tests isAvailable instead of exists and adds the
	 * EntityFile objects themselves instead of strings.
	 */
	public static void listAllEntityFiles(EntityFile parent, Collection<? super EntityFile> fileList)
	{
		if (parent == null) {
			return;
		}
		if (!parent.isAvailable()) {
			return;
		}
		if (parent.isFile()) {
			fileList.add(parent);
		} else if (parent.isDirectory()) {
			EntityFile[] files = parent.listFiles();
			if (files != null)
			{
				for (EntityFile file : files) {
					listAllEntityFiles(file, fileList);
				}
			}
		}
	}

	/**
	 * Same depth-first walk over java.io.File, adding File objects.
	 */
	public static void listAllFiles(File parent, Collection<? super File> fileList)
	{
		if ((parent == null) || (!parent.exists())) {
			return;
		}
		if (parent.isFile()) {
			fileList.add(parent);
		} else if (parent.isDirectory()) {
			// File.listFiles returns null when the directory cannot be read, which is why the loop
			// below is guarded.
			File[] files = parent.listFiles();
			if (files != null)
			{
				for (File file : files) {
					listAllFiles(file, fileList);
				}
			}
		}
	}

	public boolean isStarted()
	{
		return this.start;
	}

	/**
	 * If the engine is already started and a second startEngine call returns false, this still
	 * returns true, because a failure never clears the flag.
	 */
	public boolean start(ScanCtx ctx, OnScanEventsListener listener)
	{
		if (!libLoaded) {
			return false;
		}
		if (startEngine(ctx, listener)) {
			this.start = true;
		}
		return this.start;
	}

	/**
	 * The result of stopEngine is ignored, and the flag is cleared whether or not the native stop
	 * succeeded.
	 */
	public void stop()
	{
		if (this.start)
		{
			stopEngine();
			this.start = false;
			return;
		}
		Log.i("MxSDK", "Engine is not started, no need to stop");
		return;
	}

	/**
	 * Used by getInstance and loads the library only, without handing a context to any helper.
	 */
	private ScanEngine()
	{
		if (!libLoaded) {
			synchronized (sync)
			{
				System.loadLibrary("marssdk");
				libLoaded = true;
			}
		}
	}

	/**
	 * Describes one file or package to scan and is passed to scanFile, scanFileBlocked or
	 * scanFiles. Extra values go into a string map, with PROPERTY_KEY_FF11 and PROPERTY_KEY_FF12
	 * as named keys.
	 */
	public static class ScanTaskInfo
	{
		public static final String PROPERTY_KEY_FF11 = "ff11";
		public static final String PROPERTY_KEY_FF12 = "ff12";
		private String path;
		private String pkgName;
		private HashMap<String, String> mapProperty = new HashMap<String, String>();
		private boolean installed;
		/**
		 * The submit value is "GooglePlay" unless setSubmit changes it; the constructor does not
		 * touch it.
		 */
		private String submit = "GooglePlay";
		private boolean feedback;
		private String key;
		private String localVirusName;
		private String sPreInstallAppName = null;
		private String sPreInstallDevName = null;
		private String sDeviceLocale = null;
		
		public String getsPreInstallAppName() {
			return sPreInstallAppName;
		}

		public void setsPreInstallAppName(String sPreInstallAppName) {
			this.sPreInstallAppName = sPreInstallAppName;
		}

		public String getsPreInstallDevName() {
			return sPreInstallDevName;
		}

		public void setsPreInstallDevName(String sPreInstallDevName) {
			this.sPreInstallDevName = sPreInstallDevName;
		}

		public String getsDeviceLocale() {
			return sDeviceLocale;
		}

		public void setsDeviceLocale(String sDeviceLocale) {
			this.sDeviceLocale = sDeviceLocale;
		}


		public ScanTaskInfo(String path, String pkgName, boolean installed, String key, boolean feedback, String localVirusName)
		{
			this.path = path;
			this.pkgName = pkgName;
			this.installed = installed;
			this.key = key;
			this.feedback = feedback;
			this.localVirusName = localVirusName;
		}

		public String getKey()
		{
			return this.key;
		}

		public String getLocalVirusName()
		{
			return this.localVirusName;
		}

		public String getPath()
		{
			return this.path;
		}

		public String getPkgName()
		{
			return this.pkgName;
		}

		/**
		 * Returns null when no property was set for the key.
		 */
		public String getProperty(String key)
		{
			return (String)this.mapProperty.get(key);
		}

		public String getSubmit()
		{
			return this.submit;
		}

		public boolean isFeedback()
		{
			return this.feedback;
		}

		public boolean isInstalled()
		{
			return this.installed;
		}

		public void setFeedback(boolean feedback)
		{
			this.feedback = feedback;
		}

		public void setInstalled(boolean installed)
		{
			this.installed = installed;
		}

		public void setKey(String key)
		{
			this.key = key;
		}

		public void setLocalVirusName(String localVirusName)
		{
			this.localVirusName = localVirusName;
		}

		public void setPath(String path)
		{
			this.path = path;
		}

		public void setPkgName(String pkgName)
		{
			this.pkgName = pkgName;
		}

		/**
		 * A second call with the same key replaces the earlier value.
		 */
		public void setProperty(String key, String value)
		{
			this.mapProperty.put(key, value);
		}

		public void setSubmit(String submit)
		{
			this.submit = submit;
		}
	}

	/**
	 * Describes a task for triggerPTaskBlocked: a type string, such as one of the TYPE_* script
	 * names, plus string parameters keyed by the PARAM_* names.
	 */
	public static class PTaskInfo
	{
		public static final String TYPE_DOWNLOAD_OTHER_PATTERN = "downloadPattern.ams";
		public static final String TYPE_QUERY_CATEGORY = "queryCategory.ams";
		public static final String TYPE_LOG_UPLOAD = "uploadLog.ams";
		public static final String PARAM_TAG = "tag";
		public static final String PARAM_URL = "url";
		public static final String PARAM_PATH = "path";
		public static final String PARAM_SAVE_PATTERN_PATH = "save_pattern_path";
		public static final String PARAM_PATTERN_ID = "pattern_id";
		public static final String PARAM_ENGINE_VERSION = "engine_version";
		public static final String PARAM_PATTERN_VERSION = "pattern_version";
		public static final String PARAM_PACKAGE_NAME = "packageName";
		public static final String PARAM_OTHER = "param_others";
		private HashMap<String, String> mapParam = new HashMap<String, String>();
		private String type;

		/**
		 * Leaves the type null until setType is called.
		 */
		public PTaskInfo() {}

		public PTaskInfo(String type)
		{
			this.type = type;
		}

		public String getParamByKey(String key)
		{
			return (String)this.mapParam.get(key);
		}

		public String getType()
		{
			return this.type;
		}

		/**
		 * Stores the number as a decimal string, so setIntParam("tag", 5) makes
		 * getParamByKey("tag") return "5".
		 */
		public void setIntParam(String key, int value)
		{
			this.mapParam.put(key, Integer.toString(value));
		}

		public void setStringParam(String key, String value)
		{
			this.mapParam.put(key, value);
		}

		public void setType(String type)
		{
			this.type = type;
		}
	}
}
