/*
 * Helpers that normalise and classify URL strings with plain string searches instead of a full
 * parser: converting the host to ASCII, fixing the scheme, following one redirect, reading the
 * scheme, deciding whether a URL belongs to the app's own domains and recognising browser
 * packages. Most return null, the input or a fixed fallback instead of throwing, and hostOf is the
 * host extractor that isInternalUrl relies on.
 */
package app.url.utils

import android.text.TextUtils
import com.pelsavio.android.base.util.Log
import java.net.HttpURLConnection
import java.net.IDN
import java.net.URL
import java.util.Locale

object UrlUtils {

    fun toAsciiUrl(url: String?): String? {
        val result: String? = null
        if (TextUtils.isEmpty(url)) {
            return result
        }
        try {
            var header:String =""
            var remain:String = url.orEmpty()
            val index = url.orEmpty().indexOf("://")
            if (index > 0) {
                header = url.orEmpty().substring(0, index + 3)
                remain = url.orEmpty().substring(index + 3)
            }
            var suffix:String = ""
            val index2 = remain.indexOf("/")
            if (index2 > 0) {
                suffix = remain.substring(index2)
                remain = remain.substring(0, index2)
            }
            return header + IDN.toASCII(remain) + suffix
        } catch (e: Exception) {
            e.printStackTrace()
            Log.warn("Failed to convert IDN: $url")
            return result
        }
    }

    fun normalizeScheme(url: String?): String? {
        var url = url
        if (url == null) {
            return null
        }
        url = url.trim()
        if (url.isBlank()) {
            return url
        }
        val lcase = url.lowercase(Locale.ENGLISH)
        val index = lcase.indexOf("://")
        return if (index <=0 || index >5) {
            //default
            "http://" + url
        } else {
            val scheme = lcase.substring(0, index)
            val remain = url.substring(index)
            scheme + remain
        }
    }

    /**
     * Makes one blocking request with redirects off and returns its Location header; a missing
     * header throws into the catch, so it, any I/O error or an empty value leaves the original
     * url.
     */
    fun expandShortUrl(url:String): String {
        var str = url
        try {
            val connection = URL(str).openConnection() as HttpURLConnection
            connection.instanceFollowRedirects = false
            val header: String = connection.getHeaderField("Location")
            try {
                connection.disconnect()
            } catch (disconnectError: Exception) {
                disconnectError.printStackTrace()
            }
            str = header
        } catch (e: Exception) {
            e.printStackTrace()
        }
        if (TextUtils.isEmpty(str)) {
            str = url;
        }
        Log.info("OriUrl: $url, Expanded: $str")
        return str
    }

    /**
     * Case-insensitive prefix check on the trimmed url; null, blank or any other scheme gives
     * "default".
     */
    fun getScheme(url: String?): String? {
        var url = url
        if (url == null) {
            return "default"
        } else {
            url = url.trim()
            if (url.isBlank()) {
                return "default"
            }
            val lcase = url.lowercase(Locale.ENGLISH)
            if (lcase.startsWith("https://")) {
                return "https"
            }
            if (lcase.startsWith("http://")) {
                return "http"
            }
            return "default"
        }
    }

    fun isInternalUrl(url: String?): Boolean {
        if (TextUtils.isEmpty(url)) {
            return false
        }
        val matching = url.orEmpty()
        var start = 0
        var end = matching.length - 1
        var startFound = false
        // Trims characters with code 32 or below: start first advances to the first visible
        // character, then end moves back; an all-blank string leaves start past end and an empty
        // result.
        while (start <= end) {
            val valAtHead =matching[if (!startFound) start else end].code <= 32
            if(!startFound){
                if(!valAtHead){
                    startFound = true
                    continue
                }else{
                    start++
                    continue
                }
            }
            if(valAtHead) end--
            else break
        }
        val trimmedUrl = matching.subSequence(start, end + 1).toString()
        
        // 排除 FeatureDemo URL
        if (trimmedUrl.contains("vendor.example/app-c/FeatureDemo")) {
            return false
        }
        // The domain checks look only at the host part, not at the path or query.
        val host = hostOf(trimmedUrl)
        return trimmedUrl.startsWith("file://") || host.endsWith(".vendor.example") || host == "addme.example" || host.endsWith(".addme.example")
    }

    /** The host of a URL, with or without a scheme: no user, port, path, query or fragment. */
    fun hostOf(url: String): String {
        var rest = url
        val index = rest.indexOf("://")
        if (index >= 0) rest = rest.substring(index + 3)
        val end = rest.indexOfFirst { it == '/' || it == '\\' || it == '?' || it == '#' }
        if (end >= 0) rest = rest.substring(0, end)
        val at = rest.lastIndexOf('@')
        if (at >= 0) rest = rest.substring(at + 1)
        val colon = rest.indexOf(':')
        if (colon >= 0) rest = rest.substring(0, colon)
        return rest.lowercase(Locale.ENGLISH)
    }

    fun isChromeBrowser(pkgName: String): Boolean {
        if (pkgName.contains(".chrome")) {
            return true
        }
        if (pkgName.equals("com.android.browser", true)) {
            return true
        }
        return false
    }

    fun isSamsungBrowser(pkgName: String): Boolean {
        if (pkgName.contains("com.sec.android.app.sbrowser")) {
            return true
        }
        return false
    }

    fun isWebUrl(url: String?): Boolean {
        if (url.isNullOrBlank()) {
            return false
        } else {
            val str = url.lowercase(Locale.ENGLISH).trim()
            return !url.contains("://") || str.startsWith("http://") || str.startsWith("https://")
        }
    }
}
