/*
 * Talks to a gateway over HTTP and turns its answers into process-wide client state.
 * fetchAppConfig blocks for the raw ini text, and parseServerConfigs can split such text into one
 * AppConfig per section. requestAgentCert and updateAppInfo start RxJava requests on the io
 * scheduler; their results reach onAgentCertUpdated, onAgentCertFailed or handleAppListResponse on
 * the Android main thread. The shared state is static: appListVersion, the ConfigUtils cert maps
 * and retryFlags bit 0, PrefsStore entries, the IpAddressMapper prefix tables, and
 * DomainCache.domainTree guarded by DomainCache.lock. handleAppListResponse calls
 * initPrefixTables, then every insertPrefix, then snapshotPrefixTables, in that order.
 */
package com.pelsavio.ztnpClient;

import android.annotation.SuppressLint;
import android.os.RemoteException;
import android.util.Log;

import com.pelsavio.domaintree4j.Domaintree4j;
import com.pelsavio.tmws.android.agent.ConfigUtils;
import com.pelsavio.tmws.android.agent.model.AgentCertRequest;
import com.pelsavio.tmws.android.agent.model.AgentCertResponse;
import com.pelsavio.tmws.android.agent.model.AppConfigRequest;
import com.pelsavio.tmws.android.agent.model.AppConfigResponse;
import com.pelsavio.tmws.android.agent.model.AppListResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import app.api.AppConfigApi;
import app.api.CertEnrollmentApi;
import app.api.RetrofitFactory;
import app.api.ZtnaRepository;
import app.context.DomainCache;
import app.context.IpAddressMapper;
import app.context.IpConvert;
import app.context.PrefsStore;
import app.ipc.RemoteCallback;

import com.elvishew.xlog.XLog;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import org.ini4j.Ini;
import org.ini4j.Profile;
import org.json.JSONException;

import retrofit2.HttpException;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

/**
 * Has only static members, so appListVersion is one value shared by every caller in the process.
 */
public final class ZtnpClientHelper
{
    public static final String TAG = "ZTSA_" + ZtnpClientHelper.class.getSimpleName();


    /**
     * Version of the last app list that handleAppListResponse fully applied. A response carrying
     * the same version is skipped unless force is set, and this field is written only after the
     * whole rebuild finishes.
     */
    public static String appListVersion = "";

    /**
     * Runs the request on the calling thread through execute() and returns the raw ini text. Every
     * failure path returns the initial empty string: a null body (which Retrofit also gives for a
     * non-2xx status), a null ztnp_client_ini, or an IOException. Callers cannot tell these causes
     * apart from the result.
     */
    public static String fetchAppConfig(String region, ProfileSnapshot scanDao) throws JSONException
    {
        String ztnps_addr = scanDao.gatewayFqdn;
        if (!ztnps_addr.contains("https"))
            ztnps_addr = "https://" + ztnps_addr;
        String ztnps_token = scanDao.accessToken;
        String company_id = scanDao.realmId;
        String user_id = scanDao.profileId;
        
        OkHttpClient client = RetrofitFactory.client;
        


        HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor();
        loggingInterceptor.setLevel(okhttp3.logging.HttpLoggingInterceptor.Level.BASIC);
        // newBuilder derives a separate client that shares the factory client's pools but gets its
        // own timeouts and BASIC logging. BASIC prints request and response lines without headers
        // or bodies, and the shared client keeps its own settings.
        client = client.newBuilder()
                .connectTimeout(25, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .addInterceptor(loggingInterceptor)
                .build();

        // A new Retrofit instance is built on each call because the base URL comes from the
        // profile passed in.
        Retrofit.Builder builder = new Retrofit.Builder()
                .client(client)
                .baseUrl(ztnps_addr)
                .addConverterFactory(GsonConverterFactory.create());
        AppConfigApi appConfigApi = builder.build().create(AppConfigApi.class);
        AppConfigRequest request = new AppConfigRequest(region, ztnps_token, company_id, user_id);
        AppConfigResponse appConfigResponse = null;
        String ztnp_client_ini = "";
        try
        {
            appConfigResponse = appConfigApi.getConfiguration(request).execute().body();
            if (appConfigResponse == null)
            {
                XLog.nt().e("can't get app config response");
                return ztnp_client_ini;
            }

            if (appConfigResponse.ztnp_client_ini != null)
            {
                ztnp_client_ini = appConfigResponse.ztnp_client_ini;
            }
            else
            {
                XLog.nt().st(15).e("get app config fail");
            }
        }
        catch (IOException e)
        {
            // The exception is only printed; the method falls through and still returns the empty
            // string.
            e.printStackTrace();
        }

        // the ini holds server keys and tokens, so only its size is logged
        XLog.i("get app config: " + ztnp_client_ini.length() + " chars");
        return ztnp_client_ini;
    }

    /**
     * Turns every ini section except common into an AppConfig keyed by the section name. The
     * result is a HashMap, so section order is not kept. Each ini value is copied into the builder
     * field on its line below, and that key-to-field pairing is the mapping to keep when editing.
     */
    public static Map<String, AppConfig> parseServerConfigs(Ini ini)
    {
        Map<String, AppConfig> servers = new HashMap<>();

        for (String serverTag : ini.keySet())
        {
            // common is passed over; every other section must carry the keys read below.
            if (serverTag.equals("common"))
            {
                continue;
            }

            Profile.Section section = ini.get(serverTag);

            AppConfig.AppConfigBuilder builder = new AppConfig.AppConfigBuilder();
            builder.teamId = serverTag;
            builder.teamKey = section.get("server_name");
            builder.logSwitch = section.get("sk");
            builder.localIp = section.get("type");
            builder.appId = section.get("ztnps_addr");
            // Integer.valueOf throws NumberFormatException for a missing or non-numeric
            // ztnps_port. That aborts the whole parse rather than skipping the one section.
            builder.maxConcurrent = Integer.valueOf(section.get("ztnps_port"));
            builder.appKey = section.get("ztnps_token");

            servers.put(serverTag, new AppConfig(builder));
        }

        return servers;
    }

    /**
     * Returns at once while the enrollment request runs on the io scheduler. Its result is handed
     * on the main thread to onAgentCertUpdated, or to onAgentCertFailed along with the same
     * callback.
     */
    public static void requestAgentCert(ProfileSnapshot info, String region, RemoteCallback callback)
    {
        String ztnps_addr = info.gatewayFqdn;
        if (!ztnps_addr.contains("http"))
        {
            ztnps_addr = "https://" + ztnps_addr;
        }

        String ztnps_token = info.accessToken;
        String company_id = info.realmId;
        String user_id = info.profileId;
        String device_id = info.deviceId;


        Retrofit retrofit = RetrofitFactory.retrofitFor(ztnps_addr);
        CertEnrollmentApi certEnrollmentApi = retrofit.create(CertEnrollmentApi.class);
        AgentCertRequest agentCertRequest = new AgentCertRequest(ztnps_token, company_id, user_id);
        // The Disposable returned by subscribe is dropped, so the request cannot be cancelled from
        // here. Both handlers declare throws Throwable, which RxJava 3 consumers allow.
        certEnrollmentApi.enrollCertificate(device_id, region, agentCertRequest).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(response -> onAgentCertUpdated(region, response), t -> onAgentCertFailed(callback, t));
    }


    /**
     * Silences the lint warning about the ignored Disposable returned by subscribe.
     */
    @SuppressLint("CheckResult")
    public static void updateAppInfo(ProfileSnapshot info, RemoteCallback callback, boolean force)
    {
        ZtnaRepository ztnaRepository = new ZtnaRepository();
        String ztnps_addr = info.gatewayFqdn;
        String ztnps_token = info.accessToken;
        String company_id = info.realmId;
        String user_id = info.profileId;
        String deviceId = info.deviceId;



        ztnaRepository.fetchAppList(ztnps_addr, ztnps_token, company_id, user_id, deviceId).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(response -> handleAppListResponse(force, callback, response), throwable -> XLog.nt().t().e("can't update app info: " + throwable.getMessage()));
    }

    /**
     * Persists the cert and the server CA under keys formed by appending the region with no
     * separator; for example, region eu gives TM-ZTNP-AGENT-CERTeu. It mirrors both values into
     * the in-memory ConfigUtils maps and then clears the retry bit.
     */
    public static void onAgentCertUpdated(String region, AgentCertResponse response) throws Throwable
    {
        XLog.tag(TAG).i("agent cert updated for region: " + region);

        String agentCert = response.cert;
        XLog.tag(ConfigUtils.TAG).d("crt update: %s", agentCert);
        PrefsStore.getInstance().putString("TM-ZTNP-AGENT-CERT" + region, agentCert);
        ConfigUtils.agentCerts.put(region, agentCert);
        String serverCA = response.serverCA;
        PrefsStore.getInstance().putString("TM-ZTNP-CONNECTER-CA" + region, serverCA);
        ConfigUtils.connecterCAs.put(region, serverCA);
        // bit 0 marks a pending agent cert retry
        ConfigUtils.retryFlags &= ~1;
    }

    /**
     * Logs the failure, adding the HTTP status when the error is an HttpException. It reports
     * state 501 to the callback when one is given, then sets the retry bit that onAgentCertUpdated
     * clears.
     */
    public static void onAgentCertFailed(RemoteCallback callback, Throwable t) throws Throwable
    {

        String error = "retrieve agent cert fail: " + t.getMessage();
        XLog.e(error);

        if (t instanceof HttpException)
        {
            HttpException httpException = (HttpException) t;
            XLog.e("retrieve agent cert fail err code: %d", httpException.code());
        }
        else
        {
            XLog.tag(TAG).e("get agent cert unkown error");
        }

        if (callback != null)
        {
            // If this call throws, the exception leaves the method before retryFlags is touched,
            // so bit 0 stays as it was.
            callback.onStateChange(501);
        }

        ConfigUtils.retryFlags |= 1;
    }



    /**
     * Rebuilds routing state from one app list. domainList holds each domain once in first-seen
     * order, and ipList holds the fixed prefix plus every accepted IP entry as written. domainMap
     * holds each domain's connector group, and the prefix tables get one entry per CIDR block.
     * Listeners receive both lists through the callback, then the domain tree is replaced, and
     * appListVersion is updated last.
     */
    public static void handleAppListResponse(boolean force, RemoteCallback callback, AppListResponse response) throws Throwable
    {
        // A null version is never applied, even with force; force only overrides the equality
        // check.
        if (response.version != null && (!response.version.equals(appListVersion) || force))
        {
            final ArrayList<String> domainList = new ArrayList<>();
            final ArrayList<String> ipList = new ArrayList<>();
            // This fixed prefix is always the first ipList entry, even when no app lists an
            // address.
            ipList.add("100.64.0.0/16");


            final HashMap<String, String> domainMap = new HashMap<>();
            // domainLevel serves as a seen-set; only containsKey is checked, and the stored value
            // is never read.
            HashMap<String, Integer> domainLevel= new HashMap<>();
            // Called before any insertPrefix of this rebuild, and paired with snapshotPrefixTables
            // after all inserts.
            IpAddressMapper.initPrefixTables();
            for (AppListResponse.app app : response.apps)
            {
                XLog.i(String.format("get app name:%s", app.name));
                for (String url : app.domain)
                {
                    if (!domainLevel.containsKey(url))
                    {
                        domainLevel.put(url, 1);
                        domainList.add(url);
                        XLog.i(String.format("get a url:[%s] from app list", url));
                    }
                }
                for (String tcpPort : app.tcpPort)
                {
                    XLog.i(String.format("app access tcp port:%s", tcpPort));
                }

                // Apps with no connector group have already added their domains to domainList
                // above. Beyond that they add nothing to domainMap, the prefix tables or ipList.
                // connectorGroupId must be non-null here, since equals is called on it.
                if (app.connectorGroupId.equals(""))
                {
                    continue;
                }

                for (String url : app.domain)
                {
                    // When several apps list the same domain, the last app's group wins.
                    domainMap.put(url, app.connectorGroupId);
                }

                for (String ip : app.ip)
                {
                    // Three IP forms are accepted: a start-end range, an address/length block, or
                    // a bare address taken as /32.
                    if (ip.contains("-"))
                    {
                        XLog.i("get ip range: " + ip);
                        String[] range = ip.split("-");
                        // Entries that do not split into exactly two parts are skipped before
                        // ipList.add. They therefore reach neither the prefix tables nor the
                        // callback.
                        if (range.length != 2)
                        {
                            continue;
                        }

                        String startIpStr, endIpStr;
                        startIpStr = range[0];
                        endIpStr = range[1];

                        // If the end address converts to a value below the start, the loop below
                        // does not run and no prefix is inserted. The range text is still added to
                        // ipList.
                        long startIp = IpConvert.ipToLong(startIpStr);
                        long endIp = IpConvert.ipToLong(endIpStr);

                        byte pl;
                        ArrayList<String> almostCidrList = new ArrayList<>();

                        // split the address range into CIDR blocks
                        while ( endIp >= startIp)
                        {
                            // Walks maxSize down from 32 while ANDing startIp with
                            // netmasks[maxSize - 1] leaves it unchanged. It stops at the first
                            // entry that clears a bit of startIp, or at 0, and the result bounds
                            // the block length that startIp allows.
                            byte maxSize = 32;
                            while (maxSize > 0)
                            {
                                long mask = IpConvert.netmasks[maxSize - 1];
                                if ((mask & startIp) != startIp)
                                {
                                    break;
                                }
                                maxSize--;
                            }

                            // maxDiff = 32 - floor(log2(addresses left)), the smallest prefix
                            // length whose block still fits the remaining range. For a range of 6
                            // addresses, log2 6 = 2.58, floor gives 2, and maxDiff is 30, a block
                            // of 4.
                            double x = Math.log(endIp - startIp + 1) / Math.log(2);
                            byte maxDiff = (byte)(32 - Math.floor(x));
                            // Taking the larger of the two lengths picks the smaller block, so the
                            // block satisfies both the start limit and the remaining-size limit.
                            if (maxSize < maxDiff)
                            {
                                pl = maxDiff;
                            }
                            else
                            {
                                pl = maxSize;
                            }

                            String cidrStr = IpConvert.intToIp(startIp) + "/" + pl;
                            almostCidrList.add(cidrStr);
                            startIp += (long) Math.pow(2.0, (32 - pl));
                        }

                        // The blocks are kept as text and split back into address and length
                        // before insertion.
                        for (String s : almostCidrList)
                        {
                            String[] tmp = s.split("/");
                            if (tmp.length != 2)
                            {
                                continue;
                            }

                            String ipStr = tmp[0];
                            long ipL = IpConvert.ipToLong(ipStr);
                            String pfLen = tmp[1];
                            // The cast keeps the low 32 bits of the long, so a value of 3232235520
                            // is passed as -1062731776.
                            IpAddressMapper.insertPrefix((int)ipL, (Integer.parseInt(pfLen)), app.connectorGroupId);
                        }
                    }
                    else if (ip.contains("/"))
                    {
                        XLog.i("get ip range: " + ip);
                        String[] tmp = ip.split("/");
                        if (tmp.length != 2)
                        {
                            continue;
                        }
                        long ipL = IpConvert.ipToLong(tmp[0]);
                        String pfLen = tmp[1];
                        IpAddressMapper.insertPrefix((int) ipL, (Integer.parseInt(pfLen)), app.connectorGroupId);
                    }
                    else
                    {
                        long ipL = IpConvert.ipToLong(ip);
                        IpAddressMapper.insertPrefix((int)ipL, (Integer.parseInt("32")), app.connectorGroupId);
                        XLog.i(String.format("get a ssh ip:[%s] from app list", ip));
                    }

                    // The entry goes into ipList as the original text, not as the blocks it was
                    // split into.
                    ipList.add(ip);
                }
            }

            // If onDomainListUpdate throws, onIpListUpdate is skipped; the exception is printed
            // and the rebuild continues.
            if (callback != null)
            {
                try
                {
                    callback.onDomainListUpdate(domainList);
                    callback.onIpListUpdate(ipList);
                }
                catch (RemoteException e)
                {
                    e.printStackTrace();
                }
            }
            XLog.tag("ZTNP_APP_LIST").d(ipList);
            // Called only after every insert of this rebuild.
            IpAddressMapper.snapshotPrefixTables(false);
            // The old tree is swapped for an empty one under the lock. Each add below takes the
            // lock again on its own, so another holder of the lock can see the tree partly filled.
            synchronized (DomainCache.lock)
            {
                DomainCache.domainTree = new Domaintree4j();
            }

            for (Map.Entry<String, String> entry : domainMap.entrySet())
            {

                String key = entry.getKey().toString();
                String value = entry.getValue().toString();

                synchronized (DomainCache.lock)
                {
                    DomainCache.domainTree.add(key, value);
                }

                // The lookup right after the add is only a check; its result is logged and not
                // used otherwise.
                String group = DomainCache.lookupDomain(entry.getKey().toString());

                if (group != null)
                {
                    Log.d(TAG, "domain tree works well " + group);
                }
                else
                {
                    XLog.nt().t().e("domain tree problems");
                }
            }

            // Written last, so if any step above throws, the stored version stays old and the same
            // version is processed again next time.
            appListVersion = response.version;
            XLog.i("app list info update: " + response.toString());
        }
        else
        {
            // Also reached when version is null.
            XLog.d("app list info version not change: " + response.version);
        }
    }
}
