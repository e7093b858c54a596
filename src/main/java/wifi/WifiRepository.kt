/*
 * Keeps one shared repository built from a context, a DAO and a background executor. getRepository
 * creates the instance on its first call and returns that same instance on every later call.
 */
package wifi

import android.content.Context
import com.pelsavio.android.base.util.Log
import app.support.BackgroundExecutor

class WifiRepository private constructor(
    context: Context,
    private val wifiDao: WifiDao,
    private val executors: BackgroundExecutor
){
    private val context: Context

    companion object{
        private val LOCK = Any()
        private val LOG_TAG = WifiRepository::class.java.simpleName

        @Volatile
        private var sInstance : WifiRepository?= null

        @Synchronized
        fun getRepository(context: Context, wifiDao: WifiDao, executors: BackgroundExecutor): WifiRepository? {
            Log.debug(LOG_TAG,"Getting the repository")
            if (sInstance != null)
                return sInstance
            synchronized(LOCK) {
                sInstance = WifiRepository(context,wifiDao,executors)
                Log.debug(LOG_TAG, "Made new repository")
            }
            return sInstance
        }
    }

    init {
        this.context = context
    }
}
