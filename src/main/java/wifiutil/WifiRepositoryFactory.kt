package wifiutil

import android.content.Context
import app.support.BackgroundExecutor
import com.pelsavio.tmmssuite.wifisecurity.internel.database.WifiDataBase
import wifi.WifiRepository

/**
 * Builds the shared WifiRepository over wifi.db's DAO and the app's background executor.
 */
object WifiRepositoryFactory {
    @JvmStatic
    fun create(context: Context): WifiRepository =
        WifiRepository.getRepository(context, WifiDataBase.getDatabase(context).getWifiDao(),
            BackgroundExecutor.getInstance())!!
}
