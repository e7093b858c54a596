package app.installreferrer;

/**
 * Callbacks raised by a ReferrerClient once startConnection has been called.
 */
public interface StateListener {
	/**
	 * Called when the setup process is complete.
	 *
	 * @param responseCode result
	 */
	void onInstallReferrerSetupFinished(int responseCode);

	/**
	 * Called when Install Referrer service service is disconnected.
	 */
	void onInstallReferrerServiceDisconnected();
}
