/*
 * Wraps a Bundle and reads the referrer string stored under the "install_referrer" key.
 */
package app.installreferrer;

import android.os.Bundle;

public class ReferrerDetails {

	public final Bundle bundle;

	public ReferrerDetails(Bundle bundle) {
		this.bundle = bundle;
	}

	/**
	 * Returns the referrer string
	 */
	public String getInstallReferrer() {
		return bundle.getString("install_referrer");
	}
}
