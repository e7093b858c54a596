package app.installreferrer;

import android.content.Context;
import android.os.Bundle;
import android.os.RemoteException;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;

/**
 * ReferrerClient over the store's install-referrer library: connects to its service and hands its
 * answer on as ReferrerDetails.
 */
class ReferrerClientImpl extends ReferrerClient {
    private final InstallReferrerClient client;

    ReferrerClientImpl(Context context) {
        client = InstallReferrerClient.newBuilder(context).build();
    }

    @Override
    public void startConnection(StateListener stateListener) {
        client.startConnection(new InstallReferrerStateListener() {
            @Override
            public void onInstallReferrerSetupFinished(int responseCode) {
                stateListener.onInstallReferrerSetupFinished(responseCode);
            }

            @Override
            public void onInstallReferrerServiceDisconnected() {
                stateListener.onInstallReferrerServiceDisconnected();
            }
        });
    }

    @Override
    public ReferrerDetails getReferrerDetails() throws RemoteException {
        Bundle bundle = new Bundle();
        bundle.putString("install_referrer", client.getInstallReferrer().getInstallReferrer());
        bundle.putLong("referrer_click_timestamp_seconds", client.getInstallReferrer().getReferrerClickTimestampSeconds());
        bundle.putLong("install_begin_timestamp_seconds", client.getInstallReferrer().getInstallBeginTimestampSeconds());
        return new ReferrerDetails(bundle);
    }
}
