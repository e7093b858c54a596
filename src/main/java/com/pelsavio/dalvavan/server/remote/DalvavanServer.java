/*
 * Acts as a device-management client that keeps a server configuration bundle and an enroll flag
 * in the "MDMServer" preference store, and exchanges XML-serialized bundles with a check-in URL
 * and a server URL. Enrollment sends an Authenticate check-in, and on HTTP 200 sends a TokenUpdate
 * whose success marks the device enrolled; CheckOut clears the flag. The inherited onResponse
 * parses a server reply into a command bundle and sends it as an ordered broadcast.
 * ServerCommandReplyReceiver turns the final result code and extras of that broadcast into a reply
 * that goes back to the server URL. A "NotNow" reply schedules an alarm that later polls with
 * "Idle", and HTTP 401 or 412 from the server starts a full local unenrollment.
 */
package com.pelsavio.dalvavan.server.remote;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import codec.PayloadDecoder;

import com.pelsavio.android.base.util.Log;
import com.pelsavio.unified.helpers.FcmHelper;
import com.pelsavio.unified.helpers.FirebaseTracker;
import com.pelsavio.unified.helpers.NotificationCanceller;
import com.pelsavio.unified.helpers.PreferenceStore;
import com.pelsavio.unified.helpers.UrlQueryParser;
import com.pelsavio.dalvavan.internal.storage.WFConfigStorage;
import com.pelsavio.dalvavan.server.foundation.BundleSerializer;
import com.pelsavio.dalvavan.server.mdm.DeviceInfoManager;

import app.upload.DeviceSettings;

import app.support.BackgroundExecutor;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;

import protection.ProtectionModules;

import okhttp3.OkHttpClient;

import profile.ProfileParser;

import app.manager.ProfileManager;

import app.zenderen.AndroidUtils;
import app.zenderen.GlobalState;
import app.zenderen.PackageUtil;

import webservice.AbstractWebService;
import webservice.ResponseCallback;

/**
 * Process-wide singleton reached through getInstance. The static receivers and the service below
 * all go through that one instance, so they share its preference store, HTTP client, handler
 * thread and polling flag.
 */
public class DalvavanServer extends AbstractWebService {
    private static final String TAG = "DalvavanServer";
    /**
     * Created lazily by getHandler on the "MDMBroadcast" thread. broadcastCommand passes it as the
     * scheduler for the ordered-broadcast result, so ServerCommandReplyReceiver runs there and not
     * on the main thread.
     */
    public Handler handler;
    public HandlerThread handlerThread;
    /**
     * Held weakly. getContext2 throws once it is cleared, and every method that needs a context
     * catches that exception and logs it.
     */
    public final WeakReference<Context> contextRef;
    public static volatile DalvavanServer instance;
    /**
     * Backing store for the "Configuration" bundle and the "EnrollState" boolean. It is a
     * different class from the imported unified PreferenceStore, which supplies the device id and
     * the FCM token.
     */
    public final com.pelsavio.dalvavan.server.foundation.PreferenceStore storage;
    /**
     * Built on the first createClient call and reused for every request afterwards.
     */
    public OkHttpClient httpClient = null;
    /**
     * Makes poll single-flight. While one Idle poll is being sent, another poll request is dropped
     * and not queued.
     */
    public final AtomicBoolean pollingFlag = new AtomicBoolean(false);

    public DalvavanServer(@NonNull Context context) {
        this.contextRef = new WeakReference<>(context);
        this.storage = new com.pelsavio.dalvavan.server.foundation.PreferenceStore(context, "MDMServer");
        handler = null;
        handlerThread = null;
    }

    /**
     * A failed write is logged and swallowed, so the previously stored configuration stays in
     * place.
     */
    public void setConfiguration(@NonNull Bundle config) {
        try {
            Log.debug(TAG, "setConfiguration: " + config);
            this.storage.putBundle("Configuration", config);
        } catch (Exception e) {
            Log.warn(TAG, "setConfiguration/e: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * getAccessRights, getCheckInUrl, getServerUrl and getTopic dereference this result directly,
     * so they need a stored configuration. updateToken is the only caller here that checks for
     * null or empty first.
     */
    public Bundle getConfiguration() {
        return this.storage.getBundle("Configuration");
    }

    /**
     * Storing null under the key is how the configuration is removed. Errors are logged and not
     * rethrown.
     */
    public void removeConfiguration() {
        try {
            this.storage.putBundle("Configuration", null);
        } catch (Exception e) {
            Log.warn(TAG, "removeConfiguration/e: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Set to true by TokenUpdateCallback on 200 and by checkInForLicenseMerge. Set to false by
     * CheckOutCallback for any status and by mergeLicense.
     */
    public void setEnrollState(boolean enrollState) {
        this.storage.putBoolean("EnrollState", enrollState);
    }

    /**
     * checkIn returns early when this is true, and checkOut does nothing when it is false, so this
     * flag decides which check-in messages can be sent at all.
     */
    public boolean isEnrolled() {
        return this.storage.getBoolean("EnrollState");
    }

    /**
     * Double-checked locking on the volatile field builds the instance once. It stores the
     * application context, so the context of whichever caller comes first does not matter.
     */
    public static DalvavanServer getInstance(@NonNull Context context) {
        if (DalvavanServer.instance == null) {
            synchronized (DalvavanServer.class) {
                if (DalvavanServer.instance == null) {
                    DalvavanServer.instance = new DalvavanServer(context.getApplicationContext());
                }
            }
        }
        return DalvavanServer.instance;
    }

    public int getAccessRights() {
        Bundle config = this.getConfiguration();
        return config.getInt("AccessRights");
    }

    /**
     * Every requested bit must be set in the stored mask. Example: stored 6 (binary 110) and
     * request 2 gives 6&2=2, so true; request 3 gives 6&3=2≠3, so false. A request of 0 is always
     * true.
     */
    public boolean hasAccessRight(int accessRights) {
        int customerAccessRights = this.getAccessRights();
        return (customerAccessRights & accessRights) == accessRights;
    }

    /**
     * Throws a checked exception rather than returning null, so callers fail into their catch
     * blocks once the weakly held context is gone.
     */
    public final Context getContext2() throws Exception {
        Context context = (Context)this.contextRef.get();
        if (context == null) {
            throw new Exception("context is null");
        } else {
            return context;
        }
    }

    /**
     * The thread is started and the handler bound to its looper only on the first call. Later
     * calls return the same handler.
     */
    public final Handler getHandler() {
        if (this.handler == null) {
            HandlerThread handlerThread = new HandlerThread("MDMBroadcast");
            this.handlerThread = handlerThread;
            handlerThread.start();
            this.handler = new Handler(this.handlerThread.getLooper());
        }

        return this.handler;
    }

    /**
     * Compares the URL's "token" query value with the stored JWT. On a missing or different value,
     * each "token=" becomes "oldToken=" and the current token is appended URL-encoded. Example:
     * "/p?a=1&token=old" with stored "new" becomes "/p?a=1&oldToken=old&token=new". A matching
     * token leaves the URL unchanged.
     */
    public static String appendTokenToUrl(String url) {
        try {
            String token = extractTokenFromUrl(url);
            if (token == null || !token.equals(WFConfigStorage.WF_JWT_TOKEN.getString())) {
                String tokenStr = WFConfigStorage.WF_JWT_TOKEN.getString();
                Log.verbose(TAG, "replace token in url");
                url = url.replace("token=", "oldToken=");
                url = url + "&token=" + URLEncoder.encode(tokenStr, "UTF-8");
            }
        } catch (Exception e) {
            // On an exception the URL is returned as it stood at that point, without a fresh token
            // appended.
            e.printStackTrace();
        }

        return url;
    }

    /**
     * The token is re-checked on every call, so a new WF_JWT_TOKEN takes effect on the very next
     * request without rewriting the stored configuration.
     */
    public String getCheckInUrl() {
        return appendTokenToUrl(this.getConfiguration().getString("CheckInURLnoCert"));
    }

    public String getServerUrl() {
        return appendTokenToUrl(this.getConfiguration().getString("ServerURLnoCert"));
    }

    public String getTopic() {
        return this.getConfiguration().getString("Topic");
    }

    /**
     * Common header for the check-in messages: message type, the configured topic and the unified
     * device id as UDID. It throws if there is no configuration, because getTopic reads it
     * directly.
     */
    public final Bundle buildBundle(@NonNull String messageType) throws Exception {
        Bundle authBundle = new Bundle();
        authBundle.putString("MessageType", messageType);
        authBundle.putString("Topic", getTopic());
        authBundle.putString("UDID", PreferenceStore.getOrCreateXdrDeviceId());
        return authBundle;
    }

    /**
     * The token goes out as US-ASCII bytes, and getTokenOrDummy guarantees it is never empty.
     * PushMagic and UnlockToken come from DeviceInfoManager, so a cleared context makes the whole
     * bundle throw.
     */
    public final Bundle tokenUpdateBundle() throws Exception {
        Bundle tokenUpdateBundle = buildBundle("TokenUpdate");
        String deviceToken = getTokenOrDummy();
        Log.debug(TAG, "generateUpdateTokenBundle/token length: " + deviceToken.length());
        tokenUpdateBundle.putByteArray("Token", deviceToken.getBytes(StandardCharsets.US_ASCII));
        tokenUpdateBundle.putString("PushMagic", DeviceInfoManager.get(getContext2()).getPushMagic());
        tokenUpdateBundle.putString("UnlockToken", DeviceInfoManager.get(getContext2()).getUnlockToken());
        return tokenUpdateBundle;
    }

    public final Bundle authenticateBundle() throws Exception {
        return buildBundle("Authenticate");
    }

    public final Bundle checkOutBundle() throws Exception {
        return buildBundle("CheckOut");
    }

    /**
     * Returns the placeholder "dummy" when the FCM token is null or empty, so a TokenUpdate can
     * still be sent before FCM has issued a token.
     */
    @NonNull
    public static String getTokenOrDummy() {
        String token = PreferenceStore.getFcmToken();
        return TextUtils.isEmpty(token) ? "dummy" : token;
    }

    /**
     * Failures while building or queuing the request reach the listener as -3. Results of the
     * request itself go through CheckInAuthenticateCallback.
     */
    public final void putCheckInUrlAuthenticate(@Nullable ResponseCallback listener) {
        try {
            Bundle bundle = this.authenticateBundle();
            this.putCheckInUrl(bundle, new CheckInAuthenticateCallback(this, listener));
        } catch (Exception e) {
            Log.warn(TAG, "putCheckInUrlAuthenticate/e: " + e.getMessage());
            e.printStackTrace();
            if (listener != null) {
                listener.onPostExecute(-3, null);
            }
        }
    }

    /**
     * A failure while building or queuing reaches the listener as -4, except for the one message
     * checked below.
     */
    public final void putCheckInUrlTokenUpdate(@Nullable ResponseCallback listener) {
        try {
            final Bundle bundle = this.tokenUpdateBundle();
            this.putCheckInUrl(bundle, new TokenUpdateCallback(this, listener));
        } catch (Exception e) {
            Log.warn(TAG, "putCheckInUrlTokenUpdate/e: " + e.getMessage());
            e.printStackTrace();
            if (listener != null) {
                // An exception with exactly this message is reported as 200, so the caller carries
                // on as if the token update had succeeded.
                if (e.getMessage().equals("Token is empty, retry new token")) {
                    listener.onPostExecute(200, null);
                } else {
                    listener.onPostExecute(-4, null);
                }
            }
        }
    }

    /**
     * Fire-and-forget send to the server URL with no listener.
     */
    public final void sendBundle(@NonNull Bundle bundle) throws Exception {
        this.putXmlAsync(this.getServerUrl(), BundleSerializer.toXml(bundle), null);
    }

    /**
     * Same as sendBundle but the listener gets the HTTP result. replyWithCallback and
     * updateDeviceInfoWithBundle use it.
     */
    public final void sendBundleWithCallback(@NonNull Bundle bundle, @NonNull ResponseCallback listener) throws Exception {
        this.putXmlAsync(this.getServerUrl(), BundleSerializer.toXml(bundle), listener);
    }

    /**
     * Check-in messages go to the check-in URL with the check-in content type through putAsync.
     * Server replies instead go to the server URL through putXmlAsync.
     */
    public final void putCheckInUrl(@NonNull Bundle bundle, @NonNull ResponseCallback listener) throws IOException {
        Log.debug(TAG, "putCheckInUrl, bundle: " + bundle);
        String xmlString = BundleSerializer.toXml(bundle);
        this.putAsync(this.getCheckInUrl(), "application/x-apple-aspen-mdm-checkin", xmlString, listener);
    }

    @Override
    public synchronized OkHttpClient createClient() throws Exception {
        if (this.httpClient == null) {
            OkHttpClient.Builder mBuilder = new OkHttpClient.Builder();
            mBuilder.retryOnConnectionFailure(true).connectTimeout(60L, TimeUnit.SECONDS).readTimeout(60L, TimeUnit.SECONDS).writeTimeout(60L, TimeUnit.SECONDS);
            this.httpClient = mBuilder.build();
        }

        return this.httpClient;
    }

    /**
     * Moves the poll off the caller's thread. PollReceiver and checkInForLicenseMerge both start
     * polling this way.
     */
    public void pollAsync() {
        this.runInBackground(() -> this.poll());
    }

    private void poll() {
        // getAndSet returns the old value, so only the caller that switches the flag from false to
        // true sends. reply catches its own exceptions, so the reset below still runs after a
        // failed send.
        if (!this.pollingFlag.getAndSet(true)) {
            Log.info(TAG, "poll");
            // An Idle status with no command UUID and no payload asks the server for its next
            // command.
            this.reply("Idle", null, null);
            this.pollingFlag.set(false);
        }
    }

    /**
     * Checks out first. Only inside the check-out callback, which runs for any status, is local
     * state torn down. If the device is not marked enrolled, checkOut returns without calling back
     * and none of this cleanup runs.
     */
    public void unenroll() {
        this.checkOut(new ResponseCallback() {
            @Override
            public void onPostExecute(int statusCode, byte[] reply) {
                try {
                    Log.debug(TAG, "unenrollCommand/checkOut/onPostExecute");
                    Context context = getContext2();
                    FirebaseTracker.logAction(FirebaseTracker.Action.EV_Unenroll);
                    // The continuation has an empty context and ignores resumeWith, so disableAll
                    // is started without waiting for its result, and the steps below run straight
                    // away.
                    ProtectionModules.Companion.getInstance().disableAll(new Continuation<Boolean>() {
                        @Override
                        @NonNull
                        public CoroutineContext getContext() {
                            return EmptyCoroutineContext.INSTANCE;
                        }

                        @Override
                        public void resumeWith(@NonNull Object o) {
                        }
                    });
                    // Teardown order: remove device admin, unregister FCM, wipe stored data,
                    // cancel notifications, then announce the unenrollment. Any exception stops
                    // the remaining steps and is only logged.
                    deactivateDeviceAdmin(context);
                    unregisterFcm(context);
                    clearAllData(context);
                    clearNotifications(context);
                    sendUnenrollBroadcast(context);
                } catch (Exception e) {
                    Log.warn(TAG, "unenrollCommand/checkOut/e: " + e.getMessage());
                    e.printStackTrace();
                }
            }

            public final void unregisterFcm(@NonNull Context context) {
                // Unregisters only when FCM reports a registration, so repeated unenrollment does
                // not call unregister again.
                if (FcmHelper.isRegistered(context)) {
                    FcmHelper.unregister();
                }
                Log.info(TAG, "unenrollCommand/checkOut/unregisterFCM/end");
            }

            public final void clearAllData(@NonNull Context context) {
                // Clears the server preference store class, the parsed profile and the unified
                // preference store, which removes the configuration, the enroll flag and the
                // device data those stores hold.
                com.pelsavio.dalvavan.server.foundation.PreferenceStore.clearAll(context);
                ProfileParser.get(context).clear();
                PreferenceStore.clearAll();
                Log.info(TAG, "unenrollCommand/checkOut/clearAllData/end");
            }

            public final void clearNotifications(@NonNull Context context) {
                NotificationCanceller.cancelAllNotifications(context);
                Log.info(TAG, "unenrollCommand/checkOut/clearNotification/end");
            }

            public final void deactivateDeviceAdmin(@NonNull Context context) {
                // Device admin is removed only if it is still active.
                if (ProfileManager.getInstance(context).isDeviceAdminActive()) {
                    ProfileManager.getInstance(context).removeDeviceAdmin();
                }

                Log.info(TAG, "unenrollCommand/checkOut/deactivateDevAdmin/end");
            }

            public final void sendUnenrollBroadcast(@NonNull Context context) {
                Intent unenrollIntent = new Intent();
                // Package and category are both set to this app's own package name, and the intent
                // goes out as a local broadcast, so only listeners inside this app receive the
                // UNENROLL action.
                unenrollIntent.addCategory(context.getPackageName());
                unenrollIntent.setPackage(context.getPackageName());
                unenrollIntent.setAction("com.pelsavio.tmmssuite.UNENROLL");
                AndroidUtils.sendLocalBroadcast(context, unenrollIntent);
                Log.info(TAG, "unenrollCommand/checkOut/sendUnenrollBroadcast/end");
            }
        });
    }

    /**
     * An already enrolled device gets -100 without any network call. checkInForLicenseMerge counts
     * -100 as success. Otherwise an Authenticate is sent, which chains into the token update on
     * 200.
     */
    public void checkIn(@Nullable ResponseCallback listener) {
        Log.info(TAG, "checkIn");
        boolean enrolled = this.isEnrolled();
        if (enrolled) {
            Log.debug(TAG, "checkIn/getEnrollStat: true, return");
            if (listener != null) {
                listener.onPostExecute(-100, null);
            }

        } else {
            this.putCheckInUrlAuthenticate(listener);
        }
    }

    public final void checkOutWithoutCallback() {
        // Check-out with no caller callback. CheckOutCallback still clears the enroll flag when
        // the server answers.
        this.checkOut(null);
    }

    /**
     * Sends CheckOut only for an enrolled device. Otherwise it logs and returns, and the listener
     * is never called.
     */
    public void checkOut(@Nullable ResponseCallback listener) {
        Log.warn(TAG, "checkOut");
        boolean enrolled = this.isEnrolled();
        if (!enrolled) {
            Log.debug(TAG, "checkOut/EnrollState is false, return");
        } else {
            this.putCheckInUrlCheckOut(listener);
        }
    }

    public void updateDeviceInfo(boolean hasPatternVersionPermission) {
        this.updateDeviceInfoWithBundle(hasPatternVersionPermission, null);
    }

    /**
     * Builds an "InformationUpdate" report. PatternVersion is added only with permission,
     * PhoneNumber only when it is non-empty, and Permissions only when the bundle has at least one
     * entry.
     */
    public void updateDeviceInfoWithBundle(boolean hasPatternVersionPermission, Bundle permissionBundle) {
        try {
            Log.info(TAG, "updateDeviceInfo");
            Bundle updateInfoBundle = new Bundle();
            Context context = this.getContext2();
            updateInfoBundle.putString("UDID", PreferenceStore.getOrCreateXdrDeviceId());
            updateInfoBundle.putString("Status", "InformationUpdate");
            Bundle deviceInfoBundle = new Bundle();
            deviceInfoBundle.putString("AgentVersion", ProtectionModules.ScanEngine2.getAgentVersion());
            deviceInfoBundle.putString("ModelName", DeviceInfoManager.get(context).getModelName());
            deviceInfoBundle.putString("DeviceName", DeviceInfoManager.get(context).getDeviceName());
            if (hasPatternVersionPermission) {
                deviceInfoBundle.putString("PatternVersion", ProtectionModules.ScanEngine2.getPatternVersion());
            }

            String phoneNumber = DeviceInfoManager.get(context).getPhoneNumber();
            if (!TextUtils.isEmpty(phoneNumber)) {
                deviceInfoBundle.putString("PhoneNumber", phoneNumber);
            }

            if (permissionBundle != null && permissionBundle.size() > 0) {
                deviceInfoBundle.putBundle("Permissions", permissionBundle);
            }

            updateInfoBundle.putBundle("DeviceInformation", deviceInfoBundle);
            Log.debug(TAG, "updateDeviceInfo/cmdBundle: " + updateInfoBundle);
            // The result is only logged by onUpdateDeviceInfoResult. A failed update is not
            // retried here.
            this.sendBundleWithCallback(updateInfoBundle, (status, responseBody) -> onUpdateDeviceInfoResult(status, responseBody));
        } catch (Exception e) {
            Log.warn(TAG, "updateDeviceInfo/e: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Only HTTP 200 counts as success. Every other status, including negative local codes, is
     * logged as a failure.
     */
    public static void onUpdateDeviceInfoResult(int status, byte[] responseBody) {
        if (status == 200) {
            Log.info(TAG, "updateDeviceInfo/put/onPostExecute/successfully");
        } else {
            Log.warn(TAG, "updateDeviceInfo/put/onPostExecute/failed, statusCode: " + status);
        }
    }

    /**
     * Synchronized on the instance, so overlapping token updates are started one at a time.
     * Without a stored configuration the listener gets -4, the same code used for a generic
     * token-update failure.
     */
    public final synchronized void updateToken(ResponseCallback listener) {
        Log.info(TAG, "updateToken");
        boolean noConfiguration = this.getConfiguration() == null || this.getConfiguration().isEmpty();
        if (noConfiguration) {
            Log.warn(TAG, "updateToken/no configuration, return");
            if (listener != null) {
                listener.onPostExecute(-4, null);
            }

        } else {
            this.putCheckInUrlTokenUpdate(listener);
        }
    }

    /**
     * Returns the value of the first "token" query parameter. Example: "/p?x=1&token=abc" gives
     * "abc". No token, no query or a URI parse error gives null, which appendTokenToUrl treats as
     * a mismatch.
     */
    public static String extractTokenFromUrl(String url) {
        try {
            List<UrlQueryParser.QueryParam> nvp = UrlQueryParser.parse(new URI(url), "UTF-8");
            if (nvp != null && nvp.size() > 0) {
                Iterator<UrlQueryParser.QueryParam> pairIterator = nvp.iterator();

                while(pairIterator.hasNext()) {
                    UrlQueryParser.QueryParam pair = pairIterator.next();
                    if (pair.getName().equals("token")) {
                        return pair.getValue();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Renders each entry as "{key:value}", joined by ", " and ending in a newline. Example:
     * MessageType=CheckOut and Topic=t give "{MessageType:CheckOut}, {Topic:t}" plus newline, in
     * keySet order. An empty bundle gives "empty bundle".
     */
    public static String bundleToString(@NonNull Bundle bundle) {
        int pairCount = bundle.keySet().size();
        if (pairCount <= 0) {
            return "empty bundle";
        } else {
            StringBuilder builder = new StringBuilder();
            Iterator<String> keyIterator = bundle.keySet().iterator();

            while(keyIterator.hasNext()) {
                String key = keyIterator.next();
                if (builder.length() > 0) {
                    builder.append(", ");
                }

                Object value = bundle.get(key);
                builder.append(String.format("{%s:%s}", key, value));
            }

            builder.append("\n");
            return builder.toString();
        }
    }

    /**
     * Sends the command as an ordered broadcast limited to this package, action, category and
     * receiver permission. The initial result code is 1, which ResultCodeMapper maps to
     * "Acknowledged" if no receiver changes it. A new ServerCommandReplyReceiver gets the final
     * result on the handler thread.
     */
    public final void broadcastCommand(@NonNull Context context, @NonNull Bundle reqBundle) {
        Intent intent = new Intent();
        intent.setPackage(context.getPackageName());
        intent.setAction("com.pelsavio.dalvavan.action.RECEIVE");
        intent.addCategory("com.pelsavio.dalvavan.category.PUSH_COMMAND_RECEIVER");
        intent.putExtra("CommandUUID", reqBundle.getString("CommandUUID"));
        intent.putExtra("Command", reqBundle.getBundle("Command"));
        Handler handler = this.getHandler();
        String permission = "com.pelsavio.entsecurity.dalvavan.permission.PUSH_COMMAND_RECEIVER";
        context.sendOrderedBroadcast(intent, permission, new ServerCommandReplyReceiver(), handler, 1, null, null);
        Log.error(TAG, "broadcastCommand: " + reqBundle);
    }

    /**
     * Same shape as putCheckInUrl, but it logs a readable form of the bundle and wraps the
     * listener in CheckOutCallback. Errors before the request is queued reach the listener as -3.
     */
    public final void putCheckInUrlCheckOut(@Nullable ResponseCallback listener) {
        try {
            final Bundle bundle = this.checkOutBundle();
            Log.debug(TAG, "putCheckInUrlCheckOut/checkOutBundleStr: " + bundleToString(bundle));
            String xmlString = BundleSerializer.toXml(bundle);
            ResponseCallback callback = new CheckOutCallback(this, listener);
            this.putAsync(this.getCheckInUrl(), "application/x-apple-aspen-mdm-checkin", xmlString, callback);
        } catch (Exception e) {
            Log.warn(TAG, "putCheckInUrlCheckOut/e: " + e.getMessage());
            e.printStackTrace();
            if (listener != null) {
                listener.onPostExecute(-3, null);
            }
        }

    }

    /**
     * A "NotNow" status first schedules a poll 10 seconds out, so the server is asked again later.
     * Then the result payload is sent to the server URL without a callback.
     */
    public final void reply(@NonNull String status, @Nullable String commandUUID, @Nullable Bundle responseValue) {
        try {
            Log.info(TAG, "reply/status:" + status + ", commandUUID:" + commandUUID);
            if (status.equals("NotNow")) {
                this.schedulePollingCommand();
            }

            Bundle responseBundle = this.getResultPayload(status, commandUUID, responseValue);
            this.sendBundle(responseBundle);
        } catch (Exception e) {
            Log.warn(TAG, "reply/e: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Same flow as reply but hands the HTTP result to the callback. ServerCommandReplyReceiver
     * uses it to run follow-up work after the server has the reply.
     */
    public final void replyWithCallback(@NonNull String status, @NonNull String commandUUID, @NonNull Bundle responseValue, @NonNull ResponseCallback callback) {
        try {
            Log.info(TAG, "reply/status:" + status + ", commandUUID:" + commandUUID);
            if (status.equals("NotNow")) {
                this.schedulePollingCommand();
            }

            Bundle responseBundle = this.getResultPayload(status, commandUUID, responseValue);
            this.sendBundleWithCallback(responseBundle, callback);
        } catch (Exception e) {
            Log.warn(TAG, "reply/e: " + e.getMessage());
            e.printStackTrace();
        }

    }

    /**
     * Status, UDID and an optional CommandUUID are put first. putAll then copies the response
     * value, so a key of the same name in it overwrites those. If building fails, an empty bundle
     * is returned and still sent by the callers.
     */
    public final Bundle getResultPayload(@NonNull String status, @Nullable String commandUUID, @Nullable Bundle tempResValue) {
        try {
            Bundle responseBundle = new Bundle();
            responseBundle.putString("Status", status);
            responseBundle.putString("UDID", PreferenceStore.getOrCreateXdrDeviceId());
            if (commandUUID != null) {
                responseBundle.putString("CommandUUID", commandUUID);
            }
            if (tempResValue != null) {
                responseBundle.putAll(tempResValue);
            }

            return responseBundle;
        } catch (Exception e) {
            Log.warn(TAG, "getResultPayload/e: " + e.getMessage());
            return new Bundle();
        }
    }

    /**
     * One-shot alarm 10 seconds from now that fires PollReceiver. The fixed request code and
     * intent make repeated calls reuse one PendingIntent, so a later set replaces the pending
     * alarm rather than adding another.
     */
    public final void schedulePollingCommand() {
        try {
            Context context = this.getContext2();
            AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.MILLISECOND, 10000);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 176283, new Intent(context, PollReceiver.class), 201326592);
            alarmManager.set(0, calendar.getTimeInMillis(), pendingIntent);
        } catch (Exception e) {
            Log.warn(TAG, "schedulePollingServerCommand/e: " + e.getMessage());
            e.printStackTrace();
        }

    }

    /**
     * HTTP 412 and 401 start unenrollment. Any other status with a non-empty body is parsed from
     * XML into a bundle and broadcast as a command, and a null or empty body does nothing.
     */
    @Override
    public void onResponse(int statusCode, byte[] replyPayload) {
        try {
            Log.info(TAG, "onPostExecute/statusCode: " + statusCode);
            if (statusCode != 412 && statusCode != 401) {
                if (replyPayload != null) {
                    // Decoded with the platform default charset before XML parsing.
                    final String responseStr = new String(replyPayload);
                    Log.warn(TAG, "onPostExecute/str:\n" + responseStr);
                    if (TextUtils.isEmpty(responseStr)) {
                        return;
                    }
                    Bundle bundle = BundleSerializer.fromXml(Bundle.class, responseStr);
                    if (bundle != null) {
                        this.broadcastCommand(this.getContext2(), bundle);
                    }
                }

            } else {
                Log.debug(TAG, "onPostExecute/Expire begin unenroll");
                this.unenroll();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Alarm target for schedulePollingCommand. It polls through the singleton, so the
     * single-flight polling flag still applies.
     */
    public static class PollReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.info("DalvavanServer", "PollReceiver/onReceive");
            getInstance(context).pollAsync();
        }
    }

    /**
     * Wraps the caller's callback for TokenUpdate. A 200 marks the device enrolled, and the
     * original status and body are then passed on.
     */
    public static class TokenUpdateCallback implements ResponseCallback {
        @NonNull
        public final DalvavanServer server;
        @Nullable
        public final ResponseCallback callback;

        public TokenUpdateCallback(@NonNull DalvavanServer server, @Nullable ResponseCallback callback) {
            this.server = server;
            this.callback = callback;
        }

        @Override
        public void onPostExecute(int statusCode, byte[] content) {
            // On an exception the callback gets -4 only, otherwise the original status
            boolean failed = false;
            try {
                if (statusCode == 200) {
                    Log.info("DalvavanServer", "TokenUpdateCallback/onPostExecute/succeed");
                    this.server.setEnrollState(true);
                } else {
                    Log.warn("DalvavanServer", "TokenUpdateCallback/onPostExecute/failed, status code: " + statusCode);
                }
            } catch (Exception e) {
                Log.warn("DalvavanServer", "TokenUpdateCallback/e: " + e.getMessage());
                e.printStackTrace();
                failed = true;
            } finally {
                if (!failed && this.callback != null) {
                    this.callback.onPostExecute(statusCode, content);
                }

            }

            if (failed && this.callback != null) {
                this.callback.onPostExecute(-4, null);
            }

        }
    }

    /**
     * Clears the enroll flag whatever the status, then forwards the status. A rejected check-out
     * still leaves the device locally unenrolled, and unenroll's teardown still runs.
     */
    public static class CheckOutCallback implements ResponseCallback {
        @NonNull
        public final DalvavanServer server;
        @Nullable
        public final ResponseCallback callback;

        public CheckOutCallback(@NonNull DalvavanServer server, @Nullable ResponseCallback callback) {
            this.server = server;
            this.callback = callback;
        }

        @Override
        public void onPostExecute(int statusCode, byte[] content) {
            if (statusCode == 200) {
                Log.info("DalvavanServer", "CheckOutCallback/onPostExecute/succeed");
            } else {
                Log.info("DalvavanServer", "CheckOutCallback/onPostExecute/failed, statusCode: " + statusCode);
            }

            this.server.setEnrollState(false);
            if (this.callback != null) {
                this.callback.onPostExecute(statusCode, content);
            }

        }
    }

    /**
     * On 200 it chains straight into updateToken with the same caller callback, so the caller
     * hears only the token-update outcome. A failed Authenticate is forwarded unchanged.
     */
    public static class CheckInAuthenticateCallback implements ResponseCallback {
        @NonNull
        public final DalvavanServer server;
        @Nullable
        public final ResponseCallback callback;

        public CheckInAuthenticateCallback(@NonNull DalvavanServer server, @Nullable ResponseCallback callback) {
            this.server = server;
            this.callback = callback;
        }

        @Override
        public void onPostExecute(int statusCode, byte[] content) {
            if (statusCode == 200) {
                Log.info("DalvavanServer", "CheckInAuthenticateCallback/onPostExecute/succeed");
                this.server.updateToken(this.callback);
            } else {
                Log.warn("DalvavanServer", "CheckInAuthenticateCallback/onPostExecute/failed, statusCode: " + statusCode);
                if (this.callback != null) {
                    this.callback.onPostExecute(statusCode, content);
                }
            }

        }
    }

    /**
     * Maps broadcast result codes to reply status strings. Code 11 maps to null, which
     * ServerCommandReplyReceiver takes as "send no reply". Any unlisted code is logged and becomes
     * "Error".
     */
    public static class ResultCodeMapper {

        public static String toResultString(int resultCode) {
            switch(resultCode) {
                case 1:
                    return "Acknowledged";
                case 2:
                    return "Error";
                case 3:
                    return "CommandFormatError";
                case 4:
                    return "Idle";
                case 5:
                    return "NotNow";
                case 11:
                    return null;
                default:
                    Log.warn("DalvavanServer", "Invalid Result Code! Treating as ERROR");
                    return "Error";
            }
        }
    }

    /**
     * Started service through which results can be delivered asynchronously. An intent with the
     * REPLY action is turned into a server reply, and other actions are ignored.
     */
    public static class ReplyService extends Service {

        @Override
        public IBinder onBind(Intent intent) {
            return null;
        }

        @Override
        public void onCreate() {
            Log.info("DalvavanServer", "ReplyService/onCreate");
        }

        @Override
        public void onDestroy() {
            Log.info("DalvavanServer", "onDestroy");
        }

        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
            DalvavanServer server = getInstance(this);
            if (intent == null) {
                return 2;
            } else {
                if (intent.getAction() != null && intent.getAction().equals("com.pelsavio.dalvavan.action.ReplyService.REPLY")) {
                    // A missing "status" extra falls back to 2, which maps to "Error".
                    int resultCodeInt = intent.getIntExtra("status", 2);
                    String resultCode = ResultCodeMapper.toResultString(resultCodeInt);
                    // Unlike the broadcast path, the null mapping for code 11 is sent here as an
                    // empty status string instead of being skipped.
                    if (resultCode == null) {
                        Log.error("DalvavanServer", "ReplyService/onStartCommand/Asynchronous responses returned an invalid status code: " + resultCodeInt);
                        resultCode = "";
                    }

                    String commandUUID = intent.getStringExtra("command_uuid");
                    server.reply(resultCode, commandUUID, intent.getBundleExtra("result"));
                }

                return 1;
            }
        }
    }

    /**
     * Final receiver of the ordered command broadcast. It reads the result code and extras that
     * the command handlers left behind and turns them into the server reply, choosing a special
     * flow when the extras carry a ResponseType.
     */
    public static class ServerCommandReplyReceiver extends BroadcastReceiver {
        public ServerCommandReplyReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) {
                this.logWarning("onReceive", "action is null, return");
            } else {
                this.logError("onReceive", "action: " + action);
                if (action.equals("com.pelsavio.dalvavan.action.RECEIVE")) {
                    // With no handler changing the code, the initial 1 becomes "Acknowledged". A
                    // handler that sets 11 gets a null status and no reply at all.
                    String resultCodeStatus = ResultCodeMapper.toResultString(this.getResultCode());
                    // Passing true creates an empty extras bundle when no handler set one, so the
                    // plain reply path sends just Status, UDID and CommandUUID.
                    Bundle responseBundle = this.getResultExtras(true);
                    this.logReceivedResult(resultCodeStatus, responseBundle);
                    if (resultCodeStatus != null) {
                        String responseType = responseBundle != null ? responseBundle.getString("ResponseType") : null;
                        String requestUUID = intent.getStringExtra("CommandUUID");
                        if (responseType != null) {
                            this.logInfo("onReceive", "resType: " + responseType);
                            this.replyServerByCommandResponseType(context, responseType, resultCodeStatus, requestUUID, responseBundle);
                        } else {
                            // Without a ResponseType the whole extras bundle is merged into the
                            // reply as is.
                            DalvavanServer.getInstance(context).reply(resultCodeStatus, requestUUID, responseBundle);
                        }

                    }
                }
            }
        }

        /**
         * Only these four response types send anything. Any other ResponseType falls through the
         * switch, so no reply is sent for that command.
         */
        public void replyServerByCommandResponseType(@NonNull Context context, @NonNull String responseType, @NonNull String resultCodeStatus, @NonNull String requestUUID, @NonNull Bundle responseBundle) {
            Log.debug("DalvavanServer", "replyServerByCommandResponseType, responseType: " + responseType + ", resultCodeStatus: " + resultCodeStatus + ", requestUUID: " + requestUUID + ", responseBundle: " + responseBundle);
            switch(responseType) {
                case "ReEnroll":
                    this.replyReEnroll(context, responseBundle, resultCodeStatus, requestUUID);
                    break;
                case "MoveDomain":
                    this.replyMoveDomain(context, responseBundle, resultCodeStatus, requestUUID);
                    break;
                case "EraseDevice":
                    this.replyEraseDevice(context, responseBundle, resultCodeStatus, requestUUID);
                    break;
                case "LicenseMerge":
                    this.replyLicenseMerge(context, responseBundle, resultCodeStatus, requestUUID);
            }

        }

        /**
         * The nested ResponseValue is kept in a local before clear, so it survives for the
         * callback, while the server gets only Status, UDID and CommandUUID. A missing value is
         * replaced by an empty bundle.
         */
        public final void replyReEnroll(@NonNull Context context, @NonNull Bundle responseBundle, @NonNull String resultCodeStatus, @NonNull String requestUUID) {
            Bundle tempResValue = responseBundle.getBundle("ResponseValue");
            if (tempResValue == null) {
                this.logWarning("replyServerCommandReenroll", "tempResValue is null");
                tempResValue = new Bundle();
            }

            responseBundle.clear();
            this.logInfo("replyServerCommandReenroll", "ReEnroll reply to server");
            Bundle resValue = tempResValue;
            DalvavanServer.getInstance(context).replyWithCallback(resultCodeStatus, requestUUID, responseBundle, (status, responseBody) -> this.replyReenrollResult(context, resValue, status, responseBody));
        }

        /**
         * MoveDomain and LicenseMerge differ only in the name passed for logging.
         */
        public final void replyMoveDomain(@NonNull Context context, @NonNull Bundle responseBundle, @NonNull String resultCodeStatus, @NonNull String requestUUID) {
            this.logInfo("replyServerCommandMoveDomain", "MoveDomain reply to server");
            this.replyMdmServerAndMergeLicense("replyServerCommandMoveDomain", context, responseBundle, resultCodeStatus, requestUUID);
        }

        public final void replyLicenseMerge(@NonNull Context context, @NonNull Bundle responseBundle, @NonNull String resultCodeStatus, @NonNull String requestUUID) {
            this.logInfo("replyServerCommandLicenseMerge", "LicenseMerge reply to server");
            this.replyMdmServerAndMergeLicense("replyServerCommandLicenseMerge", context, responseBundle, resultCodeStatus, requestUUID);
        }

        /**
         * The whole extras bundle goes to the server, and the device is erased once the server
         * call returns, whatever its status.
         */
        public final void replyEraseDevice(@NonNull Context context, @NonNull Bundle responseBundle, @NonNull String resultCodeStatus, @NonNull String requestUUID) {
            this.logInfo("replyServerCommandEraseDevice", "EraseDevice reply to server");
            DalvavanServer.getInstance(context).replyWithCallback(resultCodeStatus, requestUUID, responseBundle, (status, responseBody) -> this.replyEraseDeviceResult(context, status, responseBody));
        }

        /**
         * Pulls ResponseValue out and clears the bundle before replying, so the license payload is
         * not echoed to the server. The license is merged only after the server answers 200.
         */
        public final void replyMdmServerAndMergeLicense(@NonNull String eventName, @NonNull Context context, @NonNull Bundle responseBundle, @NonNull String resultCodeStatus, @NonNull String requestUUID) {
            DalvavanServer server = DalvavanServer.getInstance(context);
            Bundle tempResValue = responseBundle.getBundle("ResponseValue");
            if (tempResValue == null) {
                this.logWarning("replyMDMServerAndMergeLicense", "caller: " + eventName + ", tempResValue is null");
                tempResValue = new Bundle();
            }

            responseBundle.clear();
            Bundle resValue = tempResValue;
            server.replyWithCallback(resultCodeStatus, requestUUID, responseBundle, (status, responseBody) -> this.replyMdmAndMergeLicenseResult(eventName, context, resValue, status, responseBody));
        }

        /**
         * Erases the device even when the reply failed, so the wipe does not depend on the server
         * acknowledging it.
         */
        private void replyEraseDeviceResult(Context context, int statusCode, byte[] reply) {
            this.logInfo("replyServerCommandEraseDevice", "mdmServer.reply/onPostExecute/statusCode: " + statusCode);
            DalvavanServer.eraseDevice(context);
        }

        private void replyReenrollResult(Context context, Bundle tempResValue, int statusCode, byte[] reply) {
            this.logInfo("replyServerCommandReenroll", "mdmServer.reply/onPostExecute/statusCode: " + statusCode);
            // Only a 200 answer to the reply goes on to merge the new license.
            if (statusCode == 200) {
                this.mergeLicense(context, tempResValue);
            }

        }

        private void replyMdmAndMergeLicenseResult(String eventName, Context context, Bundle tempResValue, int statusCode, @Nullable byte[] reply) {
            this.logInfo("replyMDMServerAndMergeLicense", "mdmServer.reply/onPostExecute/caller: " + eventName + ", statusCode: " + statusCode);
            if (statusCode == 200) {
                this.mergeLicense(context, tempResValue);
            }

        }

        /**
         * Decodes the Payload bytes into profile text, checks out of the current server, loads and
         * installs that profile, clears the enroll flag and adopts any token from the stored
         * server URL. A background check-in loop then re-enrolls. Throwable is caught, so failures
         * at any step are only logged.
         */
        public final void mergeLicense(@NonNull Context context, @NonNull Bundle tempResValue) {
            try {
                this.logInfo("mergeLicense", "in, commandValue: " + tempResValue);
                byte[] payload = tempResValue.getByteArray("Payload");
                // Without a payload nothing is changed: no check-out, no profile load and no
                // re-enrollment.
                if (payload == null) {
                    this.logWarning("mergeLicense", "profile  is null, return");
                    return;
                }

                byte[] decoded = PayloadDecoder.decode(payload);
                String enrollPayloadStr = new String(decoded);
                this.logInfo("mergeLicense", "enrollPayloadStr: " + enrollPayloadStr);
                DalvavanServer server = getInstance(context);
                // The check-out is asynchronous, and its callback later also clears the enroll
                // flag.
                server.checkOutWithoutCallback();
                ProfileParser profileManager = ProfileParser.get(context);
                profileManager.load(enrollPayloadStr, false);
                String profileID = profileManager.getProfileId();
                ProfileManager policyManager = ProfileManager.getInstance(GlobalState.getContext());
                policyManager.installProfileById(profileID);
                // Clearing the flag here lets checkIn send a new Authenticate instead of returning
                // -100 straight away.
                server.setEnrollState(false);
                // The token is read from the stored configuration after the profile install, and
                // WF_JWT_TOKEN is updated only when it is non-empty.
                String newToken = DalvavanServer.extractTokenFromUrl(server.getConfiguration().getString("ServerURLnoCert"));
                this.logInfo("mergeLicense", "newToken: " + (TextUtils.isEmpty(newToken) ? "empty" : "received"));
                if (!TextUtils.isEmpty(newToken)) {
                    WFConfigStorage.WF_JWT_TOKEN.set(newToken);
                }

                // Runs the retry loop on the background executor so this broadcast callback
                // returns without waiting for re-enrollment.
                BackgroundExecutor.getInstance().getExecutor().execute(() -> this.checkInForLicenseMerge(server));
            } catch (Throwable e) {
                this.logWarning("mergeLicense", "e: " + e.getMessage());
                e.printStackTrace();
            }

        }

        /**
         * getAndDecrement tests the old value, so starting at 12 allows at most 12 checkIn calls.
         * The loop ends early once the device is enrolled or a success callback sets the counter
         * to 0.
         */
        private void checkInForLicenseMerge(DalvavanServer server) {
            int maxRetryCount = 12;
            AtomicInteger remainRetryTimes = new AtomicInteger(maxRetryCount);

            while(remainRetryTimes.getAndDecrement() > 0 && !server.isEnrolled()) {
                this.logWarning("mergeLicense", "check in for LicenseMerge ...");
                server.checkIn((statusCode, replyPayload) -> {
                    // checkIn reports 200 through the Authenticate and TokenUpdate chain, and -100
                    // when already enrolled. Both count as success. Any other code sleeps 5
                    // seconds on the callback's thread.
                    if (statusCode != 200 && statusCode != -100) {
                        this.logWarning("mergeLicense", "failed to enroll, retry 5 seconds later, retry left: " + remainRetryTimes.get());
                        AndroidUtils.sleep(5000);
                    } else {
                        remainRetryTimes.set(0);
                        server.setEnrollState(true);
                        this.logWarning("mergeLicense", "setEnrollState: true");
                        this.logInfo("mergeLicense", "begin poll");
                        // On success the enroll flag is set directly and a poll is started, so the
                        // server can send its next command.
                        server.pollAsync();
                    }

                });
            }

        }

        /**
         * Both arguments are optional; null is logged as the text "null". An XML serialization
         * error is logged and does not affect the reply.
         */
        public final void logReceivedResult(@Nullable String resultCodeStatus, @Nullable Bundle responseBundle) {
            if (resultCodeStatus == null) {
                resultCodeStatus = "null";
            }

            try {
                String resBundleXmlStr = responseBundle != null ? BundleSerializer.toXml(responseBundle) : "null";
                Log.debug("DalvavanServer", "BroadcastResultReceiver/tryToLogReceivedResult/\nretCodeStatus: " + resultCodeStatus + ",\nresBundleXmlStr:\n" + resBundleXmlStr);
            } catch (Exception e) {
                Log.warn("DalvavanServer", "BroadcastResultReceiver/tryToLogReceivedResult/e: " + e.getMessage());
                e.printStackTrace();
            }

        }

        /**
         * Each helper prefixes the message with the receiver name and method. logInfo writes at
         * debug level.
         */
        public final void logError(@NonNull String method, @NonNull String msg) {
            Log.error("DalvavanServer", String.format("ServerCommandReplyBroadcastReceiver/%s/%s", method, msg));
        }

        public final void logInfo(@NonNull String method, @NonNull String msg) {
            Log.debug("DalvavanServer", String.format("ServerCommandReplyBroadcastReceiver/%s/%s", method, msg));
        }

        public final void logWarning(@NonNull String method, @NonNull String msg) {
            Log.warn("DalvavanServer", String.format("ServerCommandReplyBroadcastReceiver/%s/%s", method, msg));
        }
    }

    /**
     * Shows a short toast and then calls DeviceSettings.wipe.
     */
    public static void eraseDevice(@NonNull Context context) {
        Log.warn(TAG, "eraseDevice");
        Toast.makeText(context, "Begin wipe", Toast.LENGTH_SHORT).show();
        DeviceSettings.wipe();
    }

    /**
     * Acts only when the legacy agent package is installed. It starts that package's reply service
     * with a "Migration" status carrying this agent's device id. Any exception, such as a refused
     * startService, is swallowed.
     */
    public static void sendLegacyMigrationRequest(Context context) {
        try {
            String legacyPackageAgent = "com.pelsavio.tmmssuite.dalvavan";
            boolean isLegacyInstalled = PackageUtil.isPackageInstalled(context, legacyPackageAgent);
            if (isLegacyInstalled) {
                Intent intent = new Intent("com.pelsavio.hmdm.MDMServer.ReplyService.intent.REPLY");
                intent.addCategory("com.pelsavio.hmdm.MDMServer.ReplyService");
                intent.setPackage(legacyPackageAgent);
                Bundle resBundle = new Bundle();
                resBundle.putString("Status", "Migration");
                resBundle.putString("UnifiedAgentDeviceId", PreferenceStore.getOrCreateXdrDeviceId());
                intent.putExtra("result", resBundle);
                Log.info(TAG, "sendLegacyAgentMigrationRequest: " + resBundle);
                context.startService(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
