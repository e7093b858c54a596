package app.installreferrer;

import android.content.Context;
import android.os.RemoteException;

/**
 * Client for reading the install referrer.
 *
 * To use this class, follow these steps:
 *
 * <ol>
 * <li>Create a new instance through {@link #builder(Context)}.</li>
 * <li>Call startConnection with a {@link StateListener} instance.</li>
 * <li>In your {@link StateListener#onSetupFinished(int)} implementation, read the details by
 * calling getReferrerDetails from the ReferrerClient.</li>
 * <li>In your {@link StateListener#onServiceDisconnected()} implementation, perform appropriate
 * cleanup.</li>
 * </ol>
 */
public abstract class ReferrerClient {

	/**
	 * Builder for a {@link ReferrerClient}.
	 */
	public static final class Builder {
		/**
		 * Never checked here; a null context only fails when build() is called.
		 */
		public final Context context;

		public Builder(Context context) {
			this.context = context;
		}

		/**
		 * Builds an {@link ReferrerClient}.
		 */
		public ReferrerClient build() {
			if (context == null) {
				throw new IllegalArgumentException("Please provide a valid Context.");
			}

			// Every client is built as ReferrerClientImpl; this builder has no other options.
			return new ReferrerClientImpl(context);
		}
	}

	/**
	 * Used to create an ReferrerClient builder.
	 *
	 * @param context application context.
	 */
	public static Builder builder(Context context) {
		// The context is stored as given; a null value is rejected later by build().
		return new Builder(context);
	}

	/**
	 * Connects to the service within the client.
	 *
	 * @param stateListener Listener to get notified about finish of connection.
	 */
	public abstract void startConnection(StateListener stateListener);

	/**
	 * Returns the details of the install referrer in a ReferrerDetails object
	 *
	 * @return instance of ReferrerDetails.
	 * @throws RemoteException exception
	 */
	public abstract ReferrerDetails getReferrerDetails() throws RemoteException;
}
