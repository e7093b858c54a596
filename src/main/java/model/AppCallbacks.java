package model;

import android.app.Activity;
import android.content.Context;

import com.pelsavio.unified.config.Const;
import com.pelsavio.unified.event.BaseEvent;

/**
 * The product agent (AppSettings.sUnifiedAgent): SaaSAppImpl or DalvavanAppImpl, chosen by
 * XdrApp.setUnifiedAgent from the stored product code.
 */
public interface AppCallbacks {
    Const.ProductCode getProductCode();

    void init();

    void onAppStart();

    void onReferrerSaved();

    void onUpgrade(int oldVersion, int newVersion);

    void onEvent(BaseEvent event);

    void onJobRun(int jobId, int jobSubId);

    /** Called when MainService starts and stops. */
    void start();

    void stop();

    /** The product's legacy agent that MainActivity offers to remove; empty when none. */
    String getPackageName();

    /** Settings "Uninstall". */
    void uninstall(Activity activity);

    /** Settings "Policy". */
    void openPolicy(Context context);
}
