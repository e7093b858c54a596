/*
 * Collects device, storage, telephony, battery and agent details and returns each one from its own
 * getter, with most of them reading from Android system services. A single shared instance is
 * built once from the application context and reached through get. It registers a battery receiver
 * in the constructor that keeps batteryLevel current. Every telephony getter that can't reach the
 * context, the service or a required permission returns null or a fallback instead of throwing.
 * Some identifiers are created once and then stored through other components, such as the push
 * magic and unlock token.
 */
package com.pelsavio.dalvavan.server.mdm;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import app.zenderen.DeviceIdGenerator;
import app.zenderen.GlobalState;
import app.upload.DeviceSettings;

import protection.ProtectionModules;

import com.pelsavio.android.base.util.Log;
import com.pelsavio.unified.helpers.PreferenceStore;

import app.settings2.DeviceAdminComponents;

import java.lang.ref.WeakReference;
import java.util.UUID;

public class DeviceInfoManager {
  /**
   * Written inside the synchronized block and read outside it, so volatile makes the
   * double-checked locking in get publish a fully built instance.
   */
  private static volatile DeviceInfoManager Instance;
  private static final String LOG_TAG = "Dalvavan.DeviceInfoManager";
  /**
   * Weak reference to the application context that get passes in; every getter that needs it first
   * checks whether the reference has been cleared.
   */
  private final WeakReference<Context> appContextWeakReference;
  /**
   * Fraction from 0 to 1 once a battery broadcast arrives; until then it stays at -1, which
   * getBatteryLevel returns unchanged.
   */
  private float batteryLevel = -1;
  private final BroadcastReceiver batteryLevelReceiver =
      new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
          int level = intent.getIntExtra("level", -1);
          int scale = intent.getIntExtra("scale", -1);
          // Broadcasts missing either extra, or with a non-positive scale, would give a negative
          // or undefined fraction, so they leave the last value in place.
          if (level < 0 || scale <= 0) {
            return;
          }
          // Level is divided by scale as floats, so level 45 with scale 100 stores 0.45.
          setBatteryLevel(DeviceInfoManager.this, (float) level / scale);
        }
      };

  private DeviceInfoManager(@NonNull Context context) {
    // The receiver is registered before the context is stored, and finalize is the only place that
    // unregisters it.
    context.registerReceiver(
        batteryLevelReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    appContextWeakReference = new WeakReference<>(context);
  }

  public static DeviceInfoManager get(@NonNull Context context) {
    // The first check skips locking once the instance exists; the second check inside the lock
    // stops two racing threads from each building one.
    if (Instance == null) {
      synchronized (DeviceInfoManager.class) {
        if (Instance == null) {
          // Keeps the application context rather than the caller's context, so a passed Activity
          // is not held by the singleton.
          Instance = new DeviceInfoManager(context.getApplicationContext());
        }
      }
    }
    return Instance;
  }

  /**
   * Static setter that takes the target instance explicitly; the anonymous receiver passes its
   * enclosing DeviceInfoManager.this.
   */
  public static void setBatteryLevel(DeviceInfoManager manager, float batteryLevel) {
    manager.batteryLevel = batteryLevel;
  }

  @SuppressLint("HardwareIds")
  @Nullable
  public String getBluetoothMAC() {
    try {
      Context context = appContextWeakReference.get();
      if (context == null) {
        return null;
      }
      if (ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH)
          != PackageManager.PERMISSION_GRANTED) {
        return null;
      }
      BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
      if (adapter == null) {
        return null;
      }
      String address = null;
      if (adapter.isEnabled()) {
        address = adapter.getAddress();
      }
      // When the adapter reports this fixed placeholder address, the value stored in the secure
      // setting "bluetooth_address" is returned instead.
      if (!address.equals("02:00:00:00:00:00")) {
        return address;
      } else {
        return Settings.Secure.getString(context.getContentResolver(), "bluetooth_address");
      }
    } catch (Exception unused) {
    }
    return null;
  }

  @SuppressLint({"HardwareIds", "MissingPermission"})
  @Nullable
  public String getICCID() {
    String sIMSerialNumber = null;
    try {
      Context context = appContextWeakReference.get();
      if (context == null) {
        return null;
      }
      if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE)
          != PackageManager.PERMISSION_GRANTED) {
        return null;
      }
      TelephonyManager telephonyManager =
          (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
      if (telephonyManager == null) {
        return null;
      }
      // Any exception here is swallowed, leaving the null set before the try.
      sIMSerialNumber = telephonyManager.getSimSerialNumber();
    } catch (Exception unused) {
    }
    return sIMSerialNumber;
  }

  public Float getBatteryLevel() {
    return this.batteryLevel;
  }

  public String getAgentVersion() {
    return ProtectionModules.instance.getAgentVersion();
  }

  public Float getAvailableDeviceCapacity() {
    StatFs statFs = new StatFs(Environment.getDataDirectory().getPath());
    // Available blocks times block size gives bytes, and dividing by 2^30 gives GiB, so 262144
    // free blocks of 4096 bytes return 1.0.
    return (float) (statFs.getAvailableBlocksLong() * statFs.getBlockSizeLong())
        / 1073741824.0f;
  }

  public String getBuildVersion() {
    return Build.DISPLAY;
  }

  @Nullable
  public String getCarrierSettingsVersion() {
    return null;
  }

  /**
   * Maps the phone type to a code: 1 for GSM, 2 for CDMA, and 0 for no radio, SIP, an unknown
   * type, a missing context or service, or an exception.
   */
  public Integer getCellularTechnology() {
    Context context = appContextWeakReference.get();
    if (context == null) {
      return 0;
    }
    TelephonyManager telephonyManager =
        (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    if (telephonyManager == null) {
      return 0;
    }

    try {
      int phoneType = telephonyManager.getPhoneType();
      if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
        /// No cellular radio
        return 0;
      } else if (phoneType == TelephonyManager.PHONE_TYPE_GSM) {
        return 1;
      } else if (phoneType == TelephonyManager.PHONE_TYPE_CDMA) {
        return 2;
      } else if (phoneType == TelephonyManager.PHONE_TYPE_SIP) {
        /// SIP phones
        return 0;
      } else {
        Log.warn("DeviceInfoManager", "Unknown Phone Type");
        return 0;
      }
    } catch (Exception unused) {
      unused.printStackTrace();
      return 0;
    }
  }

  @Nullable
  public String getCurrentCarrierNetwork() {
    Context context = appContextWeakReference.get();
    if (context == null) {
      return null;
    }
    try {
      TelephonyManager telephonyManager =
          (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
      if (telephonyManager == null) {
        return null;
      }
      return telephonyManager.getNetworkOperatorName();
    } catch (Exception unused) {
      unused.printStackTrace();
      return null;
    }
  }

  @Nullable
  public String getCurrentMCC() {
    try {
      Context context = appContextWeakReference.get();
      if (context == null) {
        return null;
      }
      TelephonyManager telephonyManager =
          (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
      if (telephonyManager == null) {
        return null;
      }
      // The network operator string holds the MCC in its first three digits; parsing through
      // Integer drops leading zeros, and a string shorter than three characters throws and yields
      // null.
      return Integer.toString(
          Integer.parseInt(telephonyManager.getNetworkOperator().substring(0, 3)));
    } catch (Exception unused) {
    }
    return null;
  }

  @Nullable
  public String getCurrentMNC() {
    try {
      Context context = appContextWeakReference.get();
      if (context == null) {
        return null;
      }
      TelephonyManager telephonyManager =
          (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
      if (telephonyManager == null) {
        return null;
      }
      // Takes everything after the MCC as the MNC, so an operator of "23401" gives "1", because
      // the parse drops the leading zero.
      return Integer.toString(
          Integer.parseInt(telephonyManager.getNetworkOperator().substring(3)));
    } catch (Exception unused) {
    }
    return null;
  }

  @Nullable
  public Boolean getDataRoamingEnabled() {
    return null;
  }

  /**
   * Total rather than available blocks, converted to GiB the same way as
   * getAvailableDeviceCapacity.
   */
  public Float getDeviceCapacity() {
    StatFs statFs = new StatFs(Environment.getDataDirectory().getPath());
    return (float) (statFs.getBlockCountLong() * statFs.getBlockSizeLong())
        / 1073741824.0f;
  }

  @NonNull
  public String getDeviceName() {
    // Uses the stored email as the device name and returns "--" when it is null or empty.
    String name = DeviceSettings.getEmail();
    if (!TextUtils.isEmpty(name)) {
      final int maxLength = 192;
      if (name.length() > maxLength) {
        // Keeps 191 characters and adds one ellipsis character, so a 200-character email becomes
        // exactly 192 characters.
        name = name.substring(0, maxLength - 1) + "\u2026";
        Log.warn(LOG_TAG, "email is too long, keep the chars: " + name);
      }
      return name;
    } else {
      return "--";
    }
  }

  @Nullable
  public String getEngineVersion() {
    Context context = appContextWeakReference.get();
    if (context == null) {
      return null;
    }
    CharSequence version = ProtectionModules.instance.getEngineVersion();
    return version == null ? "unknown" : version.toString();
  }

  public Float getExternalAvailableDeviceCapacity() {
    // Reports 0 when external storage is not mounted, and never builds a StatFs for it in that
    // case.
    if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
      return 0.0f;
    }
    StatFs statFs = new StatFs(Environment.getExternalStorageDirectory().getPath());
    return (float) (statFs.getAvailableBlocksLong() * statFs.getBlockSizeLong())
        / 1073741824.0f;
  }

  public Float getExternalDeviceCapacity() {
    if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
      return 0.0f;
    }
    StatFs statFs = new StatFs(Environment.getExternalStorageDirectory().getPath());
    return (float) (statFs.getBlockCountLong() * statFs.getBlockSizeLong())
        / 1073741824.0f;
  }

  @SuppressLint({"HardwareIds", "MissingPermission"})
  @Nullable
  public String getIMEI() {
    // the stored IMEI is returned whenever the device one cannot be read
    String imeiFromStore = PreferenceStore.getMdmImei();

    try {
      Context context = appContextWeakReference.get();
      if (context == null) {
        return imeiFromStore;
      }
      if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE)
          != PackageManager.PERMISSION_GRANTED) {
        return imeiFromStore;
      }
      TelephonyManager telephonyManager =
          (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
      if (telephonyManager == null) {
        return imeiFromStore;
      }
      // Only GSM phones are read from the device; any other phone type returns the stored value.
      if (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_GSM) {
        return imeiFromStore;
      }
      String imeiResult;
      // From API 26 the IMEI comes from getImei, and on older releases from getDeviceId.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        imeiResult = telephonyManager.getImei();
        Log.debug(LOG_TAG, "getIMEI/over Android9, imei: " + imeiResult);
      } else {
        imeiResult = telephonyManager.getDeviceId();
        Log.debug(LOG_TAG, "getIMEI/less than Android9, imei: " + imeiResult);
      }
      return imeiResult;
    } catch (Exception e) {
      Log.warn(LOG_TAG, "getIMEI/Cannot get IMEI");
      return imeiFromStore;
    }
  }

  @SuppressLint({"HardwareIds", "MissingPermission"})
  @Nullable
  public String getMEID() {
    Context context = appContextWeakReference.get();
    if (context == null) {
      return null;
    }
    if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE)
        != PackageManager.PERMISSION_GRANTED) {
      return null;
    }
    try {
      TelephonyManager telephonyManager =
          (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
      if (telephonyManager == null) {
        return null;
      }
      // Only CDMA phones report an MEID, which getDeviceId returns for that phone type.
      if (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) {
        return null;
      }
      return telephonyManager.getDeviceId();
    } catch (Exception unused) {
      unused.printStackTrace();
    }
    return null;
  }

  @NonNull
  public String getModel() {
    return Build.FINGERPRINT;
  }

  @NonNull
  public String getModelName() {
    // Limit on the combined length of the device name and the model string; getModelName reserves
    // part of it for the device name.
    final int FULL_MODEL_NAME_MAX_LEN = 240;

    // The device name is at least two characters, so leftLength is at most 238.
    int leftLength = FULL_MODEL_NAME_MAX_LEN - getDeviceName().length();
    String name_global = "";
    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
        name_global = Settings.Global.getString(
            GlobalState.getContext().getContentResolver(), Settings.Global.DEVICE_NAME);
      }
    } catch (Exception unused) {
    }
    String fullModelName = "";

    // use Global.DEVICE_NAME first
    if (!TextUtils.isEmpty(name_global) && !name_global.equals(Build.MODEL)) {
      // The user-set name is kept only if it leaves 30 characters of room, for example up to 208
      // characters when the device name is "--".
      if (name_global.length() <= leftLength - 30) {
        fullModelName = name_global + ", ";
      }
    }

    // skip the device and product names for some manufacturers
    if (DeviceIdGenerator.isManufacturer("samsung") || DeviceIdGenerator.isManufacturer("Xiaomi")) {
      // nothing to add for these manufacturers
    } else if (!TextUtils.isEmpty(Build.DEVICE) && !fullModelName.contains(Build.DEVICE)) {
      fullModelName += Build.DEVICE + ", ";
    } else if (!TextUtils.isEmpty(Build.PRODUCT)
        && !fullModelName.contains(Build.PRODUCT)) {
      fullModelName += Build.PRODUCT + ", ";
    }

    // The brand is prefixed only if it is not already in the string, so global name "Den tab",
    // device "gx" and brand "brandx" with model "X1" give "Den tab, gx, brandx X1".
    fullModelName += (!fullModelName.contains(Build.BRAND)) ? Build.BRAND + " " + Build.MODEL
                                                            : Build.MODEL;

    Log.debug(LOG_TAG, "Global.DEVICE_NAME: " + name_global);
    Log.debug(LOG_TAG, "Build.BRAND:        " + Build.BRAND);
    Log.debug(LOG_TAG, "Build.DEVICE:       " + Build.DEVICE);
    Log.debug(LOG_TAG, "Build.PRODUCT:      " + Build.PRODUCT);
    Log.debug(LOG_TAG, "FullModel:          " + fullModelName);

    return fullModelName;
  }

  public String getModemFirmwareVersion() {
    return Build.getRadioVersion();
  }

  @NonNull
  public String getOSVersion() {
    return Build.VERSION.RELEASE;
  }

  public String getPatternVersion() {
    CharSequence version = ProtectionModules.instance.getPatternVersion();
    return version == null ? "unknown" : version.toString();
  }

  @SuppressLint("HardwareIds")
  @Nullable
  public String getPhoneNumber() {
    try {
      Context context = appContextWeakReference.get();
      if (context == null) {
        return null;
      }

      boolean checkReadSmsPermission =
          (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_SMS)
              == PackageManager.PERMISSION_GRANTED);
      boolean checkReadPhoneNumbersPermission =
          ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
              && (ContextCompat.checkSelfPermission(
                      context, Manifest.permission.READ_PHONE_NUMBERS)
                  == PackageManager.PERMISSION_GRANTED));
      boolean checkReadPhoneStatePermission =
          (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE)
              == PackageManager.PERMISSION_GRANTED);

      // Any one of the three permissions is enough to try reading the line number;
      // READ_PHONE_NUMBERS is only checked on API 26 and later.
      if (!checkReadSmsPermission && !checkReadPhoneNumbersPermission
          && !checkReadPhoneStatePermission) {
        return null;
      }

      TelephonyManager telephonyManager =
          (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
      if (telephonyManager == null) {
        return null;
      }
      return telephonyManager.getLine1Number();
    } catch (Exception unused) {
    }
    return null;
  }

  @NonNull
  public String getPreviousVersion() {
    return ProtectionModules.instance.getPreviousVersion();
  }

  public String getProductName() {
    return Build.DEVICE;
  }

  @NonNull
  public String getPushMagic() {
    String pushMagic = DeviceAdminComponents.getPushMagic();
    // When no push magic exists yet, a random UUID is created and saved through
    // DeviceAdminComponents.setPushMagic before it is returned.
    if (TextUtils.isEmpty(pushMagic)) {
      pushMagic = UUID.randomUUID().toString();
      DeviceAdminComponents.setPushMagic(pushMagic);
    }
    Log.info(LOG_TAG, "retrievePushMagic/pushMagic: " + pushMagic);
    return pushMagic;
  }

  @Nullable
  public String getSIMCarrierNetwork() {
    return getSubscriberCarrierNetwork();
  }

  @Nullable
  public String getSIMMCC() {
    return getSubscriberMCC();
  }

  @Nullable
  public String getSIMMNC() {
    return getSubscriberMNC();
  }

  @SuppressWarnings("deprecation")
  @SuppressLint("HardwareIds")
  @Nullable
  public String getSerialNumber() {
    try {
      // From API 28 the serial comes from Build.getSerial, which can throw SecurityException; that
      // case and the literal "unknown" both give null.
      String serial = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) ? Build.getSerial()
                                                                       : Build.SERIAL;
      return !serial.equals("unknown") ? serial : null;
    } catch (SecurityException ignored) {
    }
    return null;
  }

  @Nullable
  public String getSubscriberCarrierNetwork() {
    try {
      // The context is used without a null check, so a cleared reference throws and the catch
      // returns null.
      TelephonyManager telephonyManager = (TelephonyManager) appContextWeakReference.get()
                                              .getSystemService(Context.TELEPHONY_SERVICE);
      if (telephonyManager == null) {
        return null;
      }
      return telephonyManager.getSimOperatorName();
    } catch (Exception unused) {
      unused.printStackTrace();
      return null;
    }
  }

  @Nullable
  public String getSubscriberMCC() {
    try {
      Context context = appContextWeakReference.get();
      if (context == null) {
        return null;
      }
      TelephonyManager telephonyManager =
          (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
      if (telephonyManager == null) {
        return null;
      }
      // Same three-digit split as getCurrentMCC, applied to the SIM operator rather than the
      // network operator.
      return Integer.toString(
          Integer.parseInt(telephonyManager.getSimOperator().substring(0, 3)));
    } catch (Exception unused) {
    }
    return null;
  }

  @Nullable
  public String getSubscriberMNC() {
    try {
      Context context = appContextWeakReference.get();
      if (context == null) {
        return null;
      }
      TelephonyManager telephonyManager =
          (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
      if (telephonyManager == null) {
        return null;
      }
      // Everything after the first three digits of the SIM operator, with leading zeros dropped by
      // the integer parse.
      return Integer.toString(
          Integer.parseInt(telephonyManager.getSimOperator().substring(3)));
    } catch (Exception unused) {
    }
    return null;
  }

  @NonNull
  public String getUnlockToken() {
    String token = DeviceAdminComponents.getUnlockToken();
    // Generated and saved only when no token is stored; unlike the push magic, the token value
    // itself is not logged.
    if (TextUtils.isEmpty(token)) {
      token = UUID.randomUUID().toString();
      DeviceAdminComponents.setUnlockToken(token);
    }
    Log.info(LOG_TAG, "retrieveUnlockToken/unlockToken retrieved");
    return token;
  }

  @Nullable
  public Boolean getVoiceRoamingEnabled() {
    return null;
  }

  @Nullable
  public String getWiFiMAC() {
    Context context = appContextWeakReference.get();
    if (context == null) {
      return null;
    }
    return DeviceIdGenerator.getWifiMac(context);
  }

  /**
   * Returns a boxed Boolean so that a missing context, a missing service or an exception gives
   * null rather than false.
   */
  @Nullable
  public Boolean getisRoaming() {
    try {
      Context context = appContextWeakReference.get();
      if (context == null) {
        return null;
      }
      TelephonyManager telephonyManager =
          (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
      if (telephonyManager == null) {
        return null;
      }
      return telephonyManager.isNetworkRoaming();
    } catch (Exception ignored) {
    }
    return null;
  }

  @Override
  public void finalize() throws Throwable {
    try {
      Log.info(LOG_TAG, "finalize");
      // The receiver can only be unregistered while the context is still reachable; super.finalize
      // runs in every case through the finally block.
      Context context = appContextWeakReference.get();
      if (context == null) {
        return;
      }
      context.unregisterReceiver(batteryLevelReceiver);
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      super.finalize();
    }
  }
}
