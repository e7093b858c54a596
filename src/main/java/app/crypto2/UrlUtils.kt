/*
 * Stateless string helpers that normalize URLs: add a scheme chosen by port, take the host, drop
 * trailing slashes, cut a path to some segments, and fill a UrlInfo with host, port and
 * scheme-free forms through java.net.URL. When parsing fails, parseUrlInfo falls back to the raw
 * input. hasReservedOctet separately tests the four bytes of a packed IPv4 address against
 * NetworkConstants.CATEGORY_CODES.
 */
package app.crypto2

import app.risk.NetworkConstants
import app.risk.UrlInfo
import com.pelsavio.android.base.util.Log
import java.net.MalformedURLException
import java.net.URL
import java.util.Locale

object UrlUtils {
    fun addProtocolForUrl(url: String, port: Int): String {
        var url = url
        if (!url.startsWith("http")) {
            if (port == 80) {
                url = "http://$url"
            } else if (port == 443) {
                url = "https://$url"
            } else if (port == 8080) {
                url = "http://$url"
            }
        }
        Log.debug("addProtocolForUrl, url = $url")
        return url
    }

    fun getHostFromUrl(url: String): String? {
        val trimmedUrl = url.trim { it <= ' ' }
        if (trimmedUrl.length == 0) {
            return null
        }
        val parts = trimmedUrl.split("/").toTypedArray()
        // "scheme://host/...": the host follows the scheme (the URL bar's https:// or http://)
        if (parts.size > 2 && parts[0].endsWith(":") && parts[1].isEmpty()) {
            return parts[2]
        }
        return if (parts.size > 0) {
            parts[0]
        } else null
    }

    fun parseUrlInfo(url: String): UrlInfo {
        val info = UrlInfo()
        info.url = url
        info.fullUrl = url
        info.host = url
        try {
            // URL throws MalformedURLException for input with no known scheme, such as "a.com";
            // url, fullUrl and host then all stay the raw input.
            val parsedUrl = URL(url)
            info.host = parsedUrl.host
            if (containsIgnoreCase(info.fullUrl, "http://")) {
                info.fullUrl = info.fullUrl.substring("http://".length)
            } else if (containsIgnoreCase(info.fullUrl, "https://")) {
                info.fullUrl = info.fullUrl.substring("https://".length)
            }
            info.port = parsedUrl.port
            if (info.port == -1) {
                info.port = parsedUrl.defaultPort
                // Reached only when the scheme has no default port; 443 is then assumed for https
                // input and 80 otherwise.
                if (info.port == -1) {
                    if (containsIgnoreCase(url, "https://")) {
                        info.port = 443
                    } else {
                        info.port = 80
                    }
                }
                info.specifiedPort = false
            } else {
                info.url = parsedUrl.host + parsedUrl.path
                info.specifiedPort = true
            }
            if (containsIgnoreCase(info.url, "http://")) {
                info.url = info.url.substring("http://".length)
            } else if (containsIgnoreCase(info.url, "https://")) {
                info.url = info.url.substring("https://".length)
            }
        } catch (e: MalformedURLException) {
            e.printStackTrace()
        }
        return info
    }

    private fun containsIgnoreCase(str: String, searchStr: String): Boolean {
        return str.lowercase(Locale.ENGLISH)
            .startsWith(searchStr.lowercase(Locale.getDefault()))
    }

    fun removeTrailingSlash(url: String): String? {
        val trimmedUrl = url.trim { it <= ' ' }
        if (trimmedUrl.length == 0) {
            return null
        }
        return try {
            var remove: String = trimmedUrl
            // Every trailing slash is removed, so "a.com///" becomes "a.com" and "/" becomes an
            // empty string rather than null.
            while (remove.endsWith("/")) {
                remove = remove.substring(0, remove.length - 1)
            }
            remove
        } catch (e: Exception) {
            e.printStackTrace()
            Log.error("WtpUrlUtils", "remove last separator failed")
            null
        }
    }

    fun trimToSegments(url: String, segments: Int): String {
        val trimmedUrl = url.trim { it <= ' ' }
        if (trimmedUrl.length == 0) {
            return ""
        }
        var str = trimmedUrl.trim { it <= ' ' }
        if (segments == -1) {
            return str
        }
        val parts = str.split("/").toTypedArray()
        if (parts.size > 1 && parts.size > segments) {
            val result = StringBuilder()
            var i = 0
            while (segments >= 0 && i <= segments) {
                if (i > 0) {
                    result.append("/")
                }
                result.append(parts[i])
                i++
            }
            str = result.toString()
        }
        return str
    }

    /**
     * Checks if any octet in an IPv4 address is reserved.
     *
     * @param ipv4 The IPv4 address as an integer
     * @return true if any octet is reserved, false otherwise
     */
    fun hasReservedOctet(ipv4: Int): Boolean {
        // Extract octets from the IPv4 address
        val octets = IntArray(4)
        for (i in 0..3) {
            // Get each octet from most significant to least significant
            octets[i] = (ipv4 shl i * 8) ushr 24
        }

        // Check if any octet is reserved
        for (octet in octets) {
            for (reservedValue in NetworkConstants.CATEGORY_CODES) {
                if (octet == reservedValue) {
                    return true
                }
            }
        }
        return false
    }
}
