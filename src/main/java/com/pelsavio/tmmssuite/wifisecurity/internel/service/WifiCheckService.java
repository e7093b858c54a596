/*
 * Runs one Wi-Fi safety check per start command as a chain of bus events. startDetection probes
 * internet access and encryption on a background thread, and each DetectionEvent or AccessEvent
 * that arrives through TmBus2 then starts the next detector: SSL strip, certificate pin, Karma and
 * ARP. Results are posted on both TmBus2 and TmBus, but the service subscribes only through
 * TmBus2, scoped to busJob. Findings build up in the public fields, which resetState clears at the
 * start of each run. In MDM mode, findings are recorded with recordIssue and the certificate and
 * Karma steps hand off to postWifiStatus; in other cases a finding or the last step calls
 * showWifiAlert.
 */
package com.pelsavio.tmmssuite.wifisecurity.internel.service;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.pelsavio.android.base.bus.TmBus;
import com.pelsavio.android.base.bus.TmBus2;
import com.pelsavio.android.base.util.Log;
import com.pelsavio.tmmssuite.wifisecurity.WifiCheckManager;

import app.arp.ArpDetector;
import callback.WifiCheckCallback;
import detect.AccessEvent;
import app.event.DetectionEvent;
import wifievent.WifiEvent;
import org.greenrobot.eventbus.EventBus;
import app.support.BackgroundExecutor;
import app.network.tls.CertificatePinChecker;
import app.network.tls.CustomTrustManager;
import app.zenderen.ConnectionChecker;
import app.zenderen.DeviceIdGenerator;
import app.zenderen.DeviceInfo;
import lanvelio.LanveLioChecker;
import app.wifi.NetworkUtils;
import app.wifi.WifiCheckPrefs;

import java.lang.reflect.Method;

import kotlin.Unit;

import kotlinx.coroutines.Job;

public class WifiCheckService extends Service {

    private static final String TAG = "WifiCheckService";
    /**
     * Set only when startKarmaDetect launches KarmaDetectService, so onDestroy stops that service
     * only if it was started.
     */
    public Intent karmaIntent;
    /**
     * Created by startArpCheck; onDestroy stops it if it exists.
     */
    public ArpDetector arpDetector;
    /**
     * Set by handleAccessEvent from the event name, not the URL: ping_google comes from pingGoogle
     * and ping_bing comes from startDetection.
     */
    public boolean pingGoogleOk;
    public boolean pingBingOk;
    public boolean lanveLioChecked;
    /**
     * Written on the background thread of startDetection when the captive-portal, probe or Wi-Fi
     * internet test fails; it also skips the ARP step and is passed to the SSL-strip check.
     */
    public boolean internetBlocked = false;
    /**
     * startDetection overwrites this in every run with NetworkUtils.isWifiSecure, instead of
     * resetState clearing it; the encrypt_detect step reports an issue when it is false.
     */
    public boolean encrypted = false;
    public boolean weakPassword = false;
    public boolean passwordProtected = false;
    /**
     * Set true when the SSL-strip step starts; cleared when both pings have arrived and the latest
     * one failed, or when internet is blocked while connected. Both result events report it.
     */
    public boolean encryptIssue;
    /**
     * Names the step that produced the finding, using that step's event type string; empty after
     * resetState.
     */
    public String alertSource;
    public String certIssue;
    /**
     * Recomputed in every resetState from the A/B flag; on the non-MDM path it decides whether the
     * certificate step runs and whether its result raises an alert.
     */
    public boolean shouldCheckCertificate;
    /**
     * Per-run findings for the MDM path, set by recordIssue and the step branches, and reported
     * together by postWifiStatus.
     */
    public boolean wifiIssueFound;
    public boolean lanveLioFound;
    public boolean certPinFound;
    public boolean karmaFound;
    /**
     * Created in the constructor so it exists before onCreate subscribes with it; cancelling it in
     * onDestroy removes both subscriptions.
     */
    public final Job busJob;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Started-only service; binding returns no binder.
        return null;
    }

    public WifiCheckService() {
        super();
        busJob = TmBus2.createJob();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.info(TAG, "onCreate");
        // Subscriptions are made once per service instance, while startDetection may run many
        // times against the same listeners.
        registerBusListeners();
    }

    @Override
    public void onDestroy() {
        Log.debug(TAG, "onDestroy");
        super.onDestroy();
        // Each helper is stopped only if it was created, since a run can end before reaching the
        // Karma or ARP step.
        if (karmaIntent != null) {
            stopService(karmaIntent);
        }
        if (arpDetector != null) {
            arpDetector.stop();
    }
        TmBus2.cancelJob(busJob);
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        Log.info(TAG, "onStartCommand: " + startId);
        // Every start command restarts the chain from resetState, discarding the previous run's
        // state.
        startDetection();
        // START_NOT_STICKY: if the system kills the process, the service is not recreated until it
        // is started again.
        return START_NOT_STICKY;
    }

    public final void registerBusListeners() {
        // Both handlers return Unit because the subscriber callbacks are Kotlin lambdas.
        TmBus2.getInstance().subscribe(busJob, AccessEvent.class, (accessEvent) -> handleAccessEvent(accessEvent));
        TmBus2.getInstance().subscribe(busJob, DetectionEvent.class, (wifiCheckEvent) -> handleWifiCheckEvent(wifiCheckEvent));
    }

    /**
     * Receives the two reachability results. The first reachable one starts the SSL-strip step;
     * results after that only update the ping flags.
     */
    private Unit handleAccessEvent(AccessEvent event) {
        Log.info(TAG, "onInterAccessEvent: " + event.getName() + " result:" + event.isReachable() + ";wifiName:" + NetworkUtils.getConnectedWifiName(this));
        boolean result = event.isReachable();
        String name = event.getName();

        // The first reachable result starts the SSL-strip step, and only once per run, because
        // lanveLioChecked is cleared only by resetState. Every later result falls into the else
        // branch.
        if (result && !lanveLioChecked) {
            lanveLioChecked = true;
            encryptIssue = true;
            TmBus2.getInstance().post(new DetectionEvent("ssl_strip_detect", "wifi_safe"));
            TmBus.getDefault().post(new DetectionEvent("ssl_strip_detect", "wifi_safe"));
        } else {
            if (name.equals("ping_google")) {
                pingGoogleOk = true;
            } else if (name.equals("ping_bing")) {
                pingBingOk = true;
            }

            // Both flags must be set and the latest result must have failed. Example: ping_bing
            // false then ping_google false sets pingBingOk, then pingGoogleOk, and the second
            // event posts encrypt_detect. A reachable result taken by the first branch sets
            // neither flag.
            if (pingBingOk && pingGoogleOk && !result) {
                // disable encrypt issue
                encryptIssue = false;
                TmBus2.getInstance().post(new DetectionEvent("encrypt_detect", "wifi_safe"));
                TmBus.getDefault().post(new DetectionEvent("encrypt_detect", "wifi_safe"));
            }
        }
        return Unit.INSTANCE;
    }

    /**
     * Dispatches on the event type. Each branch either starts the next detector, whose result
     * comes back as another DetectionEvent, or ends the run.
     */
    private Unit handleWifiCheckEvent(DetectionEvent event) {
        Log.info(TAG, "WifiCheckEvent: " + event.getValue() + ";" + event.getType() + ";wifiName:" + NetworkUtils.getConnectedWifiName(this));
        String value = event.getValue();
        String type = event.getType();

        // internet_access is posted by startDetection and starts the second reachability test.
        if (type.equals("internet_access")) {
            pingGoogle();
        } else if (type.equals("ssl_strip_detect")) {
            // In MDM mode the LanveLio check runs only when its preference is on; otherwise a safe
            // ssl_strip_result is posted so the chain still moves on to the certificate step.
            if (WifiCheckPrefs.isMdmCheckEnabled()) {
                if (WifiCheckPrefs.isLanveLioCheckEnabled()) {
                    runLanveLioDetect();
                } else {
                    TmBus2.getInstance().post(new DetectionEvent("ssl_strip_result", "wifi_safe"));
                    TmBus.getDefault().post(new DetectionEvent("ssl_strip_result", "wifi_safe"));
                }
            } else {
                runLanveLioDetect();
            }
        } else if (type.equals("ssl_strip_result")) {
            // The value of ssl_strip_result is not read; the outcome comes from the MITM
            // preference, which resetState clears at the start of each run.
            if (WifiCheckPrefs.isMdmCheckEnabled()) {
                if (WifiCheckPrefs.isMitmCheckEnabled()) {
                    lanveLioFound = true;
                    recordIssue("ssl_strip_detect");
                }
                if (WifiCheckPrefs.isCertCheckEnabled()) {
                    checkMalwareCertificate();
                } else {
                    TmBus2.getInstance().post(new DetectionEvent("cert_detect", "wifi_safe"));
                    TmBus.getDefault().post(new DetectionEvent("cert_detect", "wifi_safe"));
                }
            } else {
                // check lanvelio
                if (WifiCheckPrefs.isMitmCheckEnabled()) {
                    // Outside MDM mode a set MITM flag ends the run at once with an alert from
                    // this step, and the certificate and Karma steps are skipped.
                    alertSource = "ssl_strip_detect";
                    showWifiAlert(true);
                    return Unit.INSTANCE;
                }

                // With the A/B flag off, the certificate step is skipped and Karma runs next.
                if (shouldCheckCertificate) {
                    checkMalwareCertificate();
                } else {
                    startKarmaDetect();
                }
            }
        } else if (type.equals("cert_detect")) {
            if (WifiCheckPrefs.isMdmCheckEnabled()) {
                // An empty value or wifi_safe means the pinned certificate matched; any other
                // value is kept in certIssue as the finding.
                if (TextUtils.isEmpty(value) || value.equals("wifi_safe")) {
                } else {
                    Log.info(TAG, "certificate pin detect found issue");
                    certIssue = value;
                    certPinFound = true;
                    recordIssue("cert_detect");
                }
                if (WifiCheckPrefs.isKarmaCheckEnabled()) {
                    startKarmaDetect();
                } else {
                    postWifiStatus();
                }
            } else {
                // Outside MDM mode either result leads to another step or an alert only when
                // shouldCheckCertificate is set; a changed certificate is stored in certIssue in
                // both cases.
                if (TextUtils.isEmpty(value) || value.equals("wifi_safe")) {
                    // certificate is not changed
                    if (shouldCheckCertificate) {
                        startKarmaDetect();
                    }
                } else {
                    // certificate is changed
                    Log.info(TAG, "certificate pin detect found issue");
                    certIssue = value;
                    if (shouldCheckCertificate) {
                        alertSource = "cert_detect";
                        showCertAlert();
                    }
                }
            }
        } else if (type.equals("karma_detect")) {
            if (WifiCheckPrefs.isMdmCheckEnabled()) {
                // Only the exact value wifi_unsafe counts as a Karma finding; any other value,
                // including empty, is treated as safe.
                if (!TextUtils.isEmpty(value) && value.equals("wifi_unsafe")) {
                    Log.info(TAG, "karma detect found issue");
                    karmaFound = true;
                    recordIssue("karma_detect");
                }
                postWifiStatus();
            } else {
                if (TextUtils.isEmpty(value) || !value.equals("wifi_unsafe")) {
                    // check arp when karma detect is OK
                    if (!internetBlocked && !DeviceIdGenerator.isChromebook()) {
                        Log.debug(TAG, "checkArp");
                        startArpCheck();
                    } else {
                        showWifiAlert(true);
                    }
                } else {
                    Log.info(TAG, "karma detect found issue");
                    alertSource = "karma_detect";
                    showCertAlert();
                }
            }
        } else if (type.equals("arp_detect")) {
            // An unsafe ARP result is stored in the MITM preference before the alert. A safe
            // result still ends the run with showWifiAlert(true) and leaves alertSource unchanged.
            if (!TextUtils.isEmpty(value) && value.equals("wifi_unsafe")) {
                alertSource = "arp_detect";
                WifiCheckPrefs.setMitmCheckEnabled(true);
            }
            showWifiAlert(true);
        } else if (type.equals("encrypt_detect")) {
            // The alert flag is the inverse of the encryption result, so an open network reports
            // an issue.
            if (!encrypted) {
                showWifiAlert(true);
            } else {
                showWifiAlert(false);
            }
        }
        return Unit.INSTANCE;
    }

    public final void startArpCheck() {
        // Each call replaces the earlier reference, so onDestroy stops only the latest detector.
        arpDetector = new ArpDetector();
        arpDetector.start(this);
    }

    public final void checkMalwareCertificate() {
        Log.debug(TAG, "check malware certificate");
        // handleWifiCheckEvent continues when a cert_detect event arrives.
        CertificatePinChecker.checkCertificatePin(this);
    }

    public final void runLanveLioDetect() {
        // Receives internetBlocked as computed by startDetection; handleWifiCheckEvent continues
        // on ssl_strip_result.
        LanveLioChecker.checkLanveLioAsync(this, internetBlocked);
    }

    /**
     * Must run before a run's first event. It restores the preference defaults (no MITM,
     * encrypted, no weak password, zero connection count) and clears the per-run findings so an
     * earlier run's results are not reported again.
     */
    public final void resetState() {
        WifiCheckPrefs.setMitmCheckEnabled(false);
        WifiCheckPrefs.setEncryptCheckEnabled(true);
        WifiCheckPrefs.setWeakPasswordEnabled(false);
        WifiCheckPrefs.setWifiConnectionNum(0);
        pingGoogleOk = false;
        pingBingOk = false;
        lanveLioChecked = false;
        internetBlocked = false;
        encryptIssue = false;
        alertSource = "";
        certIssue = "";
        shouldCheckCertificate = shouldCheckCertificateFlag();
        wifiIssueFound = false;
        lanveLioFound = false;
        certPinFound = false;
        karmaFound = false;

        // Certificate details sit in static fields of CustomTrustManager and postWifiStatus reads
        // them, so they are cleared here too.
        CustomTrustManager.resetCertificateInfo();
    }

    /**
     * MDM-path result, used in place of showWifiAlert. It reports the collected flags plus the
     * certificate details gathered during the run, and does not mark the service as stopped.
     */
    public final void postWifiStatus() {
        EventBus.getDefault().post(new WifiEvent(wifiIssueFound, alertSource,
                internetBlocked, encrypted, encryptIssue,
                certIssue, lanveLioFound, certPinFound, karmaFound,
                CustomTrustManager.issuerName,
                CustomTrustManager.subjectName,
                CustomTrustManager.expiryTime,
                CustomTrustManager.certificateId));
    }

    /**
     * Looks up the A/B class and its shouldCheckCertificate method by reflection at call time, so
     * the service still works when that class is absent.
     */
    public final boolean shouldCheckCertificateFlag() {
        try {
            Class<?> cls = Class.forName("com.pelsavio.tmmssuite.tracker.ABTest");
            Method method = cls.getDeclaredMethod("shouldCheckCertificate");
            if (method != null) {
                boolean flag = (boolean) method.invoke(cls);
                Log.debug(TAG, "should cerficate pin:" + flag);
                return flag;
            }
        } catch (Exception e) {
            // fall back to the default below
    }

        // Reached when the lookup or call throws (missing class or method, or a result that is not
        // a boolean); certificate checking then stays on.
        return true;
    }

    /**
     * Ends a run: publishes the caller's flag and the current fields on both buses, then tells
     * WifiCheckManager the check is no longer running.
     */
    public final void showWifiAlert(boolean wifiIssueDetected) {
        Log.debug(TAG, "showWifiAlertInfo; " + WifiCheckPrefs.isMitmCheckEnabled());
        TmBus2.getInstance().post(new WifiCheckCallback(wifiIssueDetected, alertSource, certIssue, internetBlocked, encryptIssue,
                encrypted));
        TmBus.getDefault().post(new WifiCheckCallback(wifiIssueDetected, alertSource, certIssue, internetBlocked, encryptIssue,
                encrypted));
        WifiCheckManager.setServiceRunning(false);
    }

    public final void showCertAlert() {
        // Sets the MITM preference before alerting, so the stored preference reflects the
        // certificate or Karma finding.
        WifiCheckPrefs.setMitmCheckEnabled(true);
        showWifiAlert(true);
    }

    public final void recordIssue(String source) {
        // Called only from MDM branches. It records the finding without ending the run, so later
        // steps still run and the last caller's source wins; an SSL-strip finding followed by a
        // Karma finding leaves alertSource as karma_detect.
        wifiIssueFound = true;
        WifiCheckPrefs.setMitmCheckEnabled(true);
        alertSource = source;
    }

    public final void pingGoogle() {
        // Runs on the shared background executor so the network call does not block the bus
        // handler's thread.
        BackgroundExecutor.getInstance().getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                // Reaches the URL stored under wifi_check_bing_url (Bing by default) and reports
                // it as ping_google; handleAccessEvent looks only at the name.
                boolean result = NetworkUtils.canReachUrl(WifiCheckService.this, WifiCheckPrefs.getServer("wifi_check_bing_url", "https://www.bing.com"));
                TmBus2.getInstance().post(new AccessEvent("ping_google", result));
                TmBus.getDefault().post(new AccessEvent("ping_google", result));
    }
        });
    }

    /**
     * Karma detect service
     */
    @TargetApi(Build.VERSION_CODES.O)
    public final void startKarmaDetect() {
        Log.debug(TAG, "Karma detect service start.");

        // Every exit that cannot start the Karma service posts a safe karma_detect itself, so the
        // chain keeps moving without it.
        if (!DeviceInfo.hasPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
            Log.debug(TAG, "No ACCESS_COARSE_LOCATION Permission, ignore check Karma");
            TmBus2.getInstance().post(new DetectionEvent("karma_detect", "wifi_safe"));
            TmBus.getDefault().post(new DetectionEvent("karma_detect", "wifi_safe"));
            return;
        }

        if (DeviceInfo.isLocationEnabled(this)) {
            try {
                karmaIntent = new Intent(this, KarmaDetectService.class);
                startService(karmaIntent);
            } catch (IllegalStateException e) {
                Log.error(TAG, "Not allowed to start karma service Intent");
                TmBus2.getInstance().post(new DetectionEvent("karma_detect", "wifi_safe"));
                TmBus.getDefault().post(new DetectionEvent("karma_detect", "wifi_safe"));
            }

            Log.debug(TAG, "Karma detect service start successfully.");
        } else {
            Log.debug(TAG, "Karma detect service start failure.");
            TmBus2.getInstance().post(new DetectionEvent("karma_detect", "wifi_safe"));
            TmBus.getDefault().post(new DetectionEvent("karma_detect", "wifi_safe"));
        }
    }

    public final void startDetection() {
        // Clears the previous run's state on the calling thread before the background probe
        // starts.
        resetState();

        BackgroundExecutor.getInstance().getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                // Internet counts as blocked if there is a captive portal, the probe URL cannot be
                // reached, or Wi-Fi has no internet; || stops at the first failing test.
                if (NetworkUtils.isCaptivePortal() || !NetworkUtils.canReachUrl(WifiCheckService.this, WifiCheckPrefs.getServer("wifi_check_probe_url", "https://probe.example")) ||
                        !NetworkUtils.hasWifiInternet(WifiCheckService.this)) {
                    internetBlocked = true;
                }
                encrypted = NetworkUtils.isWifiSecure(WifiCheckService.this);
                weakPassword = NetworkUtils.isWifiWeak(WifiCheckService.this);
                passwordProtected = NetworkUtils.isWifiMixedMode(WifiCheckService.this);

                Log.debug(TAG, "isEncrypt:" + encrypted);
                Log.debug(TAG, "isWeakPassword:" + weakPassword);
                // Saves this run's Wi-Fi properties, replacing the defaults set by resetState.
                WifiCheckPrefs.setEncryptCheckEnabled(encrypted);
                WifiCheckPrefs.setWeakPasswordEnabled(weakPassword);
                WifiCheckPrefs.setWifiEncryptMixedMode(passwordProtected);
                WifiCheckPrefs.setCurrentWifiName(NetworkUtils.getConnectedWifiName(WifiCheckService.this));

                ConnectionChecker connectionChecker = new ConnectionChecker(getBaseContext());
                boolean connected = connectionChecker.isConnected();

                // check encrypt
                if (internetBlocked && connected) {
                    encryptIssue = false;
                    TmBus2.getInstance().post(new DetectionEvent("encrypt_detect", "wifi_safe"));
                    TmBus.getDefault().post(new DetectionEvent("encrypt_detect", "wifi_safe"));
                } else {
                    // check internet access
                    TmBus2.getInstance().post(new DetectionEvent("internet_access", "wifi_safe"));
                    TmBus.getDefault().post(new DetectionEvent("internet_access", "wifi_safe"));
                    // The wifi_check_google_url result is reported as ping_bing.
                    boolean result = NetworkUtils.canReachUrl(WifiCheckService.this, WifiCheckPrefs.getServer("wifi_check_google_url", "https://www.google.com"));
                    TmBus2.getInstance().post(new AccessEvent("ping_bing", result));
                    TmBus.getDefault().post(new AccessEvent("ping_bing", result));
                }
            }
        });
    }
}
