package support;

import android.content.Context;

/**
 * The SystemInfoProvider interface exposes callbacks to get device and app information
 */
public interface SystemInfoProvider {

	/**
	 * Inquiry if the app is available
	 *
	 * @param context
	 * @return boolean
	 */
	boolean isAvailable(Context context);

	/**
	 * Get version number
	 *
	 * @param context
	 * @return String
	 */
	String getVersion(Context context);

	/**
	 * Get device name
	 *
	 * @param context
	 * @return String
	 */
	String getDeviceName(Context context);

	/**
	 * Get serial
	 *
	 * @param context
	 * @return String
	 */
	String getSerial(Context context);

	/**
	 * Get region
	 *
	 * @param context
	 * @return String
	 */
	String getRegion(Context context);

	/**
	 * Get Locale
	 *
	 * @param context
	 * @return String
	 */
	String getLocale(Context context);

	/**
	 * Get model
	 *
	 * @param context
	 * @return String
	 */
	String getModel(Context context);

	/**
	 * Get brand
	 *
	 * @param context
	 * @return String
	 */
	String getBrand(Context context);

	/**
	 * Get network type
	 *
	 * @param context
	 * @return String
	 */
	String getNetworkType(Context context);

	/**
	 * Get country code
	 *
	 * @param context
	 * @return String
	 */
	String getCountryCode(Context context);

	/**
	 * Get subscriber id
	 *
	 * @param context
	 * @return String
	 */
	String getSubscriberId(Context context);

	/**
	 * Get phone number
	 *
	 * @param context
	 * @return String
	 */
	String getPhoneNumber(Context context);

	/**
	 * Get line 1 number
	 *
	 * @param context
	 * @return String
	 */
	String getLine1Number(Context context);

	/**
	 * Get carrier name
	 *
	 * @param context
	 * @return String
	 */
	String getCarrierName(Context context);

	/**
	 * Get operator name
	 *
	 * @param context
	 * @return String
	 */
	String getOperatorName(Context context);

	/**
	 * Get signal level
	 *
	 * @param context
	 * @return int
	 */
	int getSignalLevel(Context context);

	/**
	 * Get timestamp
	 *
	 * @return long
	 */
	long getTimestamp();

	/**
	 * Get SIM serial
	 *
	 * @param context
	 * @return String
	 */
	String getSimSerial(Context context);

	/**
	 * Reset state
	 */
	void resetState(Context context);

	/**
	 * Flush state
	 */
	void flush();

	/**
	 * Refresh state
	 */
	void refreshState(Context context);

	/**
	 * Only member without a doc comment; it takes a format string and returns a String built from
	 * it.
	 */
	String formatValue(Context context, String format);
}
