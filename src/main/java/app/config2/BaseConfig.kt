/*
 * Abstract configuration contract whose shared instance, from getInstance, is the WtpSdk object;
 * withListener and withPrefix return a BaseConfig, so setup calls can be chained.
 */
package app.config2

import android.content.Context
import app.wtp.WtpSdk
import wtpcore.Dispatcher
import wtpcore.Listener
import wtpcore.Logger
import com.pelsavio.mars.marssdk.scan.Store

abstract class BaseConfig {

    companion object {
        @JvmStatic
        fun getInstance(): BaseConfig = WtpSdk
    }

    abstract fun removeKey(key: String?)

    abstract fun putValue(key: String, value: String)

    abstract val dispatcher: Dispatcher

    abstract val reporter: Logger?

    abstract fun init(context: Context)

    abstract val tracker: Store?

    abstract fun withListener(listener: Listener): BaseConfig

    abstract val isEnabled: Boolean

    abstract fun withPrefix(prefix: String): BaseConfig
}
