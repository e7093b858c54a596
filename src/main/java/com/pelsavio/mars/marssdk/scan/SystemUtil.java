/*
 * Static helpers built on one Android Context, which setContext stores together with its
 * PackageManager. Most methods dereference these without a null check, so setContext has to run
 * first. The helpers gather a device description (language, OS release, model, own package and
 * version code, IP addresses, external storage path) and build an id string. They also test
 * connectivity and register or remove one receiver for package changes, held in
 * mAppMonitorReceiver.
 */
package com.pelsavio.mars.marssdk.scan;

import android.app.usage.UsageStats;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.pelsavio.mars.marssdk.xdr.AppMonitorReceiver;
import com.pelsavio.mars.marssdk.xdr.AppUsageCollector;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.conn.ssl.SSLSocketFactory;

public class SystemUtil {
    private static final String TAG = "SystemUtil";

    private static Context mContext = null;
    private static PackageManager mPm;
    private static AppMonitorReceiver mAppMonitorReceiver;

    /**
     * Fetches the daily usage statistics and formats the first-seen, last-seen and last-used
     * timestamps of each entry with the default date-time format.
     */
    public static void collectAppUsageList() {
        List<UsageStats> usageStatsList = AppUsageCollector.getInstance().getUsageStatistics(mContext, AppUsageCollector.StatsUsageInterval.DAILY);
        DateFormat sDateFormat = DateFormat.getDateTimeInstance();
        for (UsageStats u : usageStatsList) {

            String start = sDateFormat.format(new Date(u.getFirstTimeStamp()));
            String end = sDateFormat.format(new Date(u.getLastTimeStamp()));
            String last = sDateFormat.format(new Date(u.getLastTimeUsed()));

        }
    }

    /**
     * Returns an empty string instead of failing when setContext has not been called.
     */
    public static String getAppDataDir() {
        if (mContext != null)
            return mContext.getApplicationInfo().dataDir;
        else
            return "";
    }

    public static String getExternalPath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    /**
     * Fills the two caller-owned lists in place. On an exception the stack trace is printed and
     * the lists keep whatever was added before the failure.
     */
    public static void getIPList(List<String> lstv4, List<String> lstv6) {

        try {
            for (Iterator<NetworkInterface> interfaceIterator = Collections.list(NetworkInterface.getNetworkInterfaces()).iterator(); interfaceIterator.hasNext(); ) {
                NetworkInterface intf = interfaceIterator.next();
                Iterator<InetAddress> i = Collections.list(intf.getInetAddresses()).iterator();
                while (i.hasNext()) {
                    InetAddress inetAddress = i.next();
                    if (inetAddress.isLoopbackAddress())
                        continue;

                    String address = inetAddress.getHostAddress();
                    // The textual form decides the family: any colon means IPv6.
                    boolean isIPv4 = address.indexOf(':') < 0;

                    if ( isIPv4 )
                        lstv4.add(address);
                    else{
                        // Strips the scope suffix from IPv6 text, so "fe80::1%wlan0" becomes
                        // "fe80::1".
                        int end = address.indexOf('%');
                        if ( end>=0 )
                            address = address.substring(0, end);
                        lstv6.add(address);
                    }

                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static String getSelfPackageName() {
        return mContext.getPackageName();
    }

    public static SystemSpec getSystemSpec() {

        SystemSpec spec = new SystemSpec();
        spec.setLanguage(Locale.getDefault().getLanguage());
        spec.setOSVersion(Build.VERSION.RELEASE);
        spec.setPhoneModel(Build.MODEL);
        String packageName = getSelfPackageName();
        spec.setProductPackageName(packageName);
        try {
            // If the own package cannot be looked up, the spec records version code 0 and the
            // lookup continues with the IP lists.
            PackageInfo pinfo = mPm.getPackageInfo(packageName, 0);
            spec.setProductVersionCode( pinfo.versionCode );
        } catch (Exception e) {
            spec.setProductVersionCode(0);
            Log.e("SystemUtil", "Runtime issue:", e);

        }

        List<String> ipv4 = new ArrayList<>();
        List<String> ipv6 = new ArrayList<>();
        getIPList(ipv4, ipv6);
        spec.setIPv4List(ipv4);
        spec.setIPv6List(ipv6);

        spec.setExternalStoragePath(getExternalPath());

        return spec;
    }

    /**
     * Builds "androidId-packageName-hash-". If the package lookup or the hash fails, the hash part
     * is left out and the result is "androidId-packageName-".
     */
    @SuppressWarnings("deprecation")
    public static String getUUID() {

        String sandboxid;
        String androidid = Settings.System.getString(mContext.getContentResolver(), Settings.System.ANDROID_ID);
        sandboxid = androidid + "-";
        String packageName = mContext.getPackageName();
        sandboxid = sandboxid + packageName + "-";
        try {
            // Its result is not kept; a NameNotFoundException here skips the hash part.
            mPm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            String hash = PackageParser.getPackageInfo(packageName)
                    .getPubkeySha1();
            sandboxid = sandboxid + hash + "-";
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("SystemUtil", "exception:", e);
        } catch (Exception e) {
            Log.e("SystemUtil", "Runtime issue:", e);
        }

        return sandboxid;
    }

    /**
     * URIs that do not start with "http" count as reachable without any check. A validated active
     * network also returns true at once. Only otherwise is a real connection tried, with a 3000 ms
     * connect and 1000 ms read timeout, and any exception makes the result false.
     */
    public static boolean isNetworkAvailable(String uri) {

        boolean connected = false;
        HttpURLConnection uRLConnection = null;
        try {
            String tmp = uri.toLowerCase();
            if ( !tmp.startsWith("http") ) return true;

            connected = isNetworkConnected();

            if ( connected ) return connected;

            URL fileUrl = new URL(uri);
            uRLConnection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(fileUrl.openConnection());

            // The HTTPS cast depends on the prefix of the uri as given, matched in all lower or
            // all upper case.
            if (uri.startsWith("https") || uri.startsWith("HTTPS")) {
                HttpsURLConnection cur_con = (HttpsURLConnection) uRLConnection;
                cur_con.setHostnameVerifier(SSLSocketFactory.STRICT_HOSTNAME_VERIFIER);
            }

            uRLConnection.setConnectTimeout(3000);
            uRLConnection.setReadTimeout(1000);

            uRLConnection.connect();
            connected = true;

        } catch (Exception e) {
            connected = false;
        } finally {
            // Each stream is closed in its own try, so a failure getting or closing one does not
            // stop the others or the disconnect.
            if (uRLConnection != null) {
                try{
                    InputStream is = uRLConnection.getErrorStream();
                    if ( is!=null ) is.close();
                }catch(Exception e){}

                try{
                    OutputStream os = uRLConnection.getOutputStream();
                    if ( os!=null ) os.close();
                }catch(Exception e){}

                try{
                    InputStream is = uRLConnection.getInputStream();
                    if ( is!=null ) is.close();
                }catch(Exception e){}

                uRLConnection.disconnect();
            }
        }
        return connected;
    }

    /**
     * Counts only a network that Android has marked validated, not just a connected one, and
     * returns false without a Context.
     */
    public static boolean isNetworkConnected() {
        if (mContext != null) {
            ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkCapabilities capabilities = cm.getNetworkCapabilities(cm.getActiveNetwork());
            return capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        }
        return false;
    }

    public static boolean isWifiAvailable() {
        boolean bisConnFlag = false;
        try {
            ConnectivityManager conMan = (ConnectivityManager) mContext
                    .getSystemService(Context.CONNECTIVITY_SERVICE);

            android.net.NetworkInfo info = conMan.getActiveNetworkInfo();
            // Requires an active network that is connected and whose type name is exactly "WIFI".
            bisConnFlag = (info != null && //network is connected
                    info.isConnected() && //wifi/Simcard is connected
                    info.getTypeName().equals("WIFI")); //Wifi is selected

        } catch (Exception e) {
            Log.e("SystemUtil", "Runtime issue:", e);
        }
        return bisConnFlag;

    }

    public static void setContext(Context mContext) {
        SystemUtil.mContext = mContext;
        // Both static fields are replaced, so a later call switches every helper to the new
        // Context.
        mPm = mContext.getPackageManager();
    }

    /**
     * Registers at most once; repeat calls do nothing while a receiver is held. The "package" data
     * scheme is needed because package broadcasts carry a package: URI and would not match the
     * filter without it.
     */
    public static void startAppMonitor() {
        if ( mAppMonitorReceiver == null ) {
            IntentFilter intent = new IntentFilter();
            intent.addAction(Intent.ACTION_PACKAGE_ADDED);
            intent.addAction(Intent.ACTION_PACKAGE_REMOVED);
            intent.addAction(Intent.ACTION_PACKAGE_REPLACED);
            intent.addAction(Intent.ACTION_PACKAGE_CHANGED);
            intent.addDataScheme("package");

            mAppMonitorReceiver = new AppMonitorReceiver();
            mContext.registerReceiver(mAppMonitorReceiver, intent);
        }
    }

    /**
     * Clearing the field after unregistering lets a later startAppMonitor register a fresh
     * receiver.
     */
    public static void stopAppMonitor() {
        if ( mAppMonitorReceiver != null ) {
            mContext.unregisterReceiver(mAppMonitorReceiver);
            mAppMonitorReceiver = null;
        }
    }

}
