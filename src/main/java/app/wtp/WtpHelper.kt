/*
 * Keeps the process-wide context, the Listener and identity strings that are later folded into an
 * encrypted header. init stores the application context and listener and sets up preferences. It
 * then starts RepackHelper on a background thread and builds the identity strings from the guid
 * through setTmufInfo. setTmufInfo writes tmufInfo, udidInfo and cidInfo, and buildEncryptedInfo
 * only reads them, so the header holds whatever the last successful setTmufInfo call left.
 * reportEvent posts a BlockEvent built around BlockInfo.getInstance().
 */
package app.wtp

import android.annotation.SuppressLint
import android.content.Context
import android.net.Uri
import android.text.TextUtils
import wtpcore.Listener
import app.crypto2.CryptoUtils
import app.data.RepackHelper
import app.event.BlockEvent
import app.risk.BlockInfo
import app.evdevan.WtpPreferences
import app.zenderen.DigestUtils
import app.zenderen.GlobalState
import com.pelsavio.android.base.util.Log
import java.util.Locale
import java.util.UUID

@SuppressLint("StaticFieldLeak")
object WtpHelper {

    /**
     * All three start empty and change only when setTmufInfo receives a non-empty id.
     */
    private var tmufInfo: String = ""
    private var udidInfo: String = ""
    private var cidInfo: String = ""

    private var appContext: Context? = null
    private var configInterface: Listener? = null

    /**
     * Defaults to enabled when no listener has been set.
     */
    val isEnabled get() = configInterface?.isEnabled() ?: true

    fun getAppContext() = appContext

    /**
     * Gives an empty string when no listener is set or the listener yields null.
     */
    fun getServer2(bUse4Browser: Boolean) = configInterface?.getServer(bUse4Browser) ?: ""

    // <editor-fold defaultstate="collapsed" desc="Initialization">
    fun init(appContext: Context, cfg: Listener?, guid: String?) {
        // Only the application context is kept, so an activity passed in is not retained.
        this.appContext = appContext.applicationContext
        configInterface = cfg

        WtpPreferences.initPreferences(appContext)

        // Runs on a new thread, so RepackHelper may still be initializing while setTmufInfo runs
        // and after init returns.
        initAsync(this.appContext)

        setTmufInfo(guid)
    }

    fun initAsync(context: Context?) {
        Thread { initCore(context) }.start()
    }

    private fun initCore(context: Context?) {
        RepackHelper.init(context)
    }
    // </editor-fold>

    fun reportEvent(pkgName: String?, queryUrl: String?) {
        val event = BlockEvent(
            pkgName!!, queryUrl!!,
            BlockInfo.getInstance(), false
        )
        org.greenrobot.eventbus.EventBus.getDefault().post(event)
    }

    // <editor-fold defaultstate="collapsed" desc="Crypto">
    @Synchronized
    fun setTmufInfo(spnid: String?) {
        Log.debug("WtpHelper", "setTmufInfo")

        // A null or empty id leaves all three strings as they were, including values from an
        // earlier call.
        if (!TextUtils.isEmpty(spnid)) {
            spnid!!.apply {
                // A name-based UUID, so the same id always gives the same UUID string.
                val uid = UUID.nameUUIDFromBytes(toByteArray()).toString()
                tmufInfo = "_TMUF_SPNID=" + Uri.encode(uid)
            }

            val mawsEmail = GlobalState.email
            val mawsDeviceId = GlobalState.deviceId
            // The encrypted fields are added only when both the email and the device id are
            // non-empty.
            val hasMaws = !mawsEmail.isNullOrEmpty() && !mawsDeviceId.isNullOrEmpty()

            if(hasMaws)
            {
                // The key is the first 16 bytes of the SHA-1 digest of the device id
                val key = DigestUtils.digestBytes(mawsDeviceId!!.toByteArray(),"SHA-1")
                // Copies up to 16 bytes and zero-fills the rest. For example, a 20-byte SHA-1
                // digest keeps bytes 0 to 15. A null digest skips every encrypted field.
                val maws_key = key?.let { bytes -> ByteArray(16) { i -> if(i < bytes.size) bytes[i] else 0 } }

                if (maws_key != null) {
                    // The hostname field is added only when it is set and non-empty; the email and
                    // extra info fields follow regardless, in that order.
                    GlobalState.hostName?.let { hostname ->
                        if(hostname.isNotEmpty()){
                            val encHostName = CryptoUtils.encryptAesBase64(hostname,maws_key)
                            tmufInfo += ",_TMUF_ENC_HOSTNAME=" + Uri.encode(encHostName)
                            Log.debug("WtpHelper", "TmufInfo HostName: $hostname, encrypted: $encHostName")
                        }
                    }

                    val encEmail = CryptoUtils.encryptAesBase64(mawsEmail,maws_key)
                    tmufInfo += ",_TMUF_ENC_PRINCIPALNAME=" + Uri.encode(encEmail)
                    Log.debug("WtpHelper", "TmufInfo email: $mawsEmail, encrypted: $encEmail")

                    // A small JSON object carrying the Android release, encrypted with the same
                    // key.
                    val extraInfo = "{\"os\": \"Android ${android.os.Build.VERSION.RELEASE}\"}"
                    val encExtraInfo = CryptoUtils.encryptAesBase64(extraInfo,maws_key)
                    tmufInfo += ",_TMUF_ENC_EXTRAINFO=" + Uri.encode(encExtraInfo)
                    Log.debug("WtpHelper", "TmufInfo extra: $extraInfo, encrypted: $encExtraInfo")
                }
            }

            // Uses the raw id, not the UUID derived from it.
            udidInfo = "udid:$spnid"

            // An empty device id keeps any cidInfo from an earlier call.
            if (!TextUtils.isEmpty(mawsDeviceId)) cidInfo = ";cid:$mawsDeviceId"
        }
    }

    fun buildEncryptedInfo(appInfo: String, url: String?): String {
        // Builds a semicolon-separated list that starts with udidInfo, followed by cid, appinfo
        // and the lowercased query type, each only when present.
        var unencoded = udidInfo

        if (!TextUtils.isEmpty(cidInfo)) {
            unencoded += cidInfo
        }

        if (!TextUtils.isEmpty(appInfo)) {
            unencoded += ";appinfo:$appInfo"
        }

        if (!TextUtils.isEmpty(url)) {
            val lowerCaseTypeString = url?.lowercase(Locale.ROOT)
            unencoded += ";app_querytype:$lowerCaseTypeString"
        }

        // The whole list is URI-encoded as a single COMKEY value after the tmufInfo fields and is
        // then encrypted as one unit.
        unencoded = tmufInfo + ",COMKEY=" + Uri.encode(unencoded)

        Log.debug("WtpHelper", "TmufInfo before encryption")

        // Without the (hidden) DES key there is no header; the caller then sends none.
        val encoded = CryptoUtils.encryptDesBase64(unencoded) ?: return ""

        // Prefixes the length and a slash. For example, a 24-character result becomes "24/"
        // followed by that result.
        return "${encoded.length}/$encoded"
    }
    // </editor-fold>

}
