/*
 * Configures the protection SDK through BaseConfig. withListener and withPrefix store a listener
 * and a guid, and init must come after withListener or it throws. init records the context in
 * GlobalState, initializes MMKV and hands the context, listener and guid to WtpHelper. The
 * reporter, dispatcher and tracker hooks are the BwListManager, UrlChecker and HistoryStore
 * singletons.
 */
package app.wtp

import android.annotation.SuppressLint
import android.content.Context
import wtpcore.Dispatcher
import wtpcore.Listener
import wtpcore.Logger
import com.pelsavio.mars.marssdk.scan.Store
import app.config2.BaseConfig
import app.zenderen.GlobalState
import com.tencent.mmkv.MMKV

@SuppressLint("StaticFieldLeak")
object WtpSdk : BaseConfig() {

    override val isEnabled get() = WtpHelper.isEnabled
    override val reporter: Logger get() = BwListManager
    override val dispatcher: Dispatcher get() = UrlChecker
    override val tracker: Store get() = HistoryStore

    private var guid: String? = null
    /**
     * Read when the object is first touched, so GlobalState.context must already be set or the !!
     * throws.
     */
    private var appContext: Context = GlobalState.context!!
    private var config: Listener? = null
    private var whitelistPackages: List<String>? = null

    fun getAppContext() = appContext

    override fun withListener(wtpConfig: Listener): BaseConfig {
        this.config = wtpConfig
        return this
    }

    override fun withPrefix(guid: String): BaseConfig = this.apply {
        this.guid = guid
    }

    override fun init(context: Context) {
        appContext = context

        config?.let { cfgInterface ->
            GlobalState.context = context
            GlobalState.appKey = context.packageName
            MMKV.initialize(context)
            WtpHelper.init(context, cfgInterface, guid)
        } ?: throw RuntimeException("Wtp Config is missing, please config it with api 'withWtpConfig'")
    }

    override fun removeKey(tmufInfo: String?) {
        // Rebuilds the identity strings from the given value; a null or empty value leaves them
        // unchanged.
        WtpHelper.setTmufInfo(tmufInfo)
    }

    override fun putValue(pkgName: String, url: String) {
        WtpHelper.reportEvent(pkgName, url)
    }

    fun isWhitelisted(pkgName: String): Boolean {
        return whitelistPackages?.contains(pkgName) ?: false
    }

}
