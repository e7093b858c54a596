/*
 * Builds and opens a block page for a blocked URL. createOnlineBlockPage turns a BlockInfo into a
 * server URL with query parameters, using getCategoryNames for readable category labels and
 * formatTypeBits for the raw category bytes. show then opens that URL in the app where the block
 * happened. A category value packs up to four category indices, one per byte, and both helpers
 * unpack it. componentCache is filled only after a first launch attempt fails.
 */
package app.blockpage

import android.app.SearchManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri

import com.pelsavio.android.base.util.Log
import com.pelsavio.entsecurity.R
import app.settings2.LocaleMapper

import app.zenderen.PackageUtil

import app.risk.BlockInfo

import browser.BrowserPackages

import agent.core.AppSettings

object BlockPage {
    /**
     * Maps a package name to its launcher component, looked up at most once per package. A null
     * result is stored too, so containsKey prevents a repeat lookup.
     */
    @JvmField
    val componentCache = HashMap<String, ComponentName?>()

    @JvmStatic
    fun getCategoryNames(context: Context, resType: Int): String {
        var nameStr =""
        // Zero has no packed bytes, so index 0 of the name table is used directly.
        if (resType == 0) {
            nameStr = context.getString(TypeNameResources.blockTypeNames[resType])
        } else {
            for (pos in 0..3) {
                // This parses as (resType shl pos*8) shr 24, which moves byte pos, counted from
                // the most significant, into the low bits. The arithmetic shift turns a byte of
                // 128 or more negative. Example: 0x05030000 gives 5, 3, 0, 0.
                val resTypeItem= resType shl pos*8 shr 24

                Log.debug("createMultCategoryWTP resType=$resType, resTypeItem=$resTypeItem")

                // Zero, negative and out-of-range bytes are skipped, so a value with no valid byte
                // yields an empty string.
                if (resTypeItem > 0 && resTypeItem < TypeNameResources.blockTypeNames.size) {
                    nameStr += String.format("%s, ", context.getString(TypeNameResources.blockTypeNames[resTypeItem]))
                }
            }

            // Drops the ", " after the last name, so "A, B, " becomes "A, B".
            if (nameStr.length > 2) {
                nameStr = nameStr.substring(0, nameStr.length - 2)
            }
        }

        return nameStr
    }

    @JvmStatic
    fun formatTypeBits(type: Int): String {
        if (type == 0) return "0"
        val sqlMask = 0xff
        val format = StringBuffer()
        for (pos in 0..3) {
            // Bytes are read from the least significant end, so 0x05030000 gives 0, 0, 3, 5 and
            // the result "3|5", the reverse of getCategoryNames' order. The mask keeps the top
            // byte in 0..255.
            val item = (type shr pos * 8) and sqlMask
            if (item != 0) {
                format.append(item.toString())
                format.append('|')
            }
        }
        // Removes the trailing '|'. Any non-zero type has a non-zero byte, so this branch runs
        // whenever type is not 0.
        if (format.length > 1) {
            format.deleteCharAt(format.length - 1)
            return format.toString()
        }
        return "0"
    }

    @JvmStatic
    fun createOnlineBlockPage(context: Context, blockedUrl: String, wtpEntry: BlockInfo): String {
        val langStringIn = context.resources.configuration.locale.toString()
        val langString = LocaleMapper.mapToSupportedLocale(langStringIn)

        val serverUrl = AppSettings.sPolicyConfig.getServerUrl()
        // The query text is appended to the server URL with no separator added here.
        var result = serverUrl + String.format("LOCALE=%s&Address=%s", langString, Uri.encode(blockedUrl))
        val type = wtpEntry.category
        var rating = wtpEntry.risk
        // A risk index past the name table is reset to 0, so the name lookup and RatingInt below
        // use index 0 instead.
        if (rating >= TypeNameResources.riskTypeNames.size) {
            rating = 0
        }
        // A blockedType other than 0 to 3 leaves only LOCALE and Address in the URL.
        when (wtpEntry.blockedType) {
            // category block, reported as PC
            1 -> {
                result = result +  "&Type=" + Uri.encode(getCategoryNames(context, type)) + "&BlockedType=PC&TypeInt=0&RatingInt=0"
            }

            // category and rating, reported as WRS
            0 -> {
                result += "&Type=" + Uri.encode(getCategoryNames(context, type))
                result += String.format("&Rating=%s", context.getString(
                    TypeNameResources.getRiskTypeName(rating)
                ))
                result += String.format("&TypeInt=%s", formatTypeBits(type))
                result += String.format("&RatingInt=%d", rating)
                result += "&BlockedType=WRS"
            }

            // block list hit, reported as WRS
            2 -> {
                result += String.format("&Type=%s&TypeInt=0&RatingInt=0&BlockedType=WRS", context.getString(R.string.on_black_list))
            }

            // block list hit, reported as PC
            3 -> {
                result += String.format("&Type=%s&TypeInt=0&RatingInt=0&BlockedType=PC", context.getString(R.string.on_black_list))
            }
        }
        Log.info(
            "BlockPage",
            "createOnlineBlockPage onlineBlockPage: $result"
        )
        return result
    }

    @JvmStatic
    fun show(
        context: Context,
        pkgName: String,
        blockedUrl: String,
        wtpEntry: BlockInfo
    ) {
        val onlineUrl = createOnlineBlockPage(context, blockedUrl, wtpEntry)
        val intent = Intent()
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // exclude from recents
        intent.addFlags(0x00800000)
        // With an empty package name no target app is set, and the system picks the handler.
        if (pkgName.isNotEmpty()) {
            intent.putExtra("com.android.browser.application_id", pkgName)
            intent.setPackage(pkgName)
        }
        // open the page through the target app's search action
        if (!BrowserPackages.isBrowser(pkgName) && !BrowserPackages.isSearchEngine(pkgName) ) {
            intent.setAction(Intent.ACTION_SEARCH)
            intent.putExtra(SearchManager.QUERY, onlineUrl)
            intent.putExtra("create_new_tab", false)
        } else {
            // Browsers and search engines receive the URL as intent data instead of as search
            // text.
            intent.setAction(Intent.ACTION_VIEW)
            intent.setData(Uri.parse(onlineUrl))
        }

        try {
            context.startActivity(intent)
        } catch (e: Exception) {
            Log.warn("BlockPage", "Failed to show block page, add component and try again")
            e.printStackTrace()

            // After a failed launch this retries once with the package's launcher component as the
            // explicit target. An empty pkgName skips the lookup, and the map read returns null,
            // so no component is set.
            if (pkgName.isNotEmpty() && !componentCache.containsKey(pkgName)) {
                componentCache[pkgName] = PackageUtil.getLauncherComponent(context, pkgName)
            }
            intent.setComponent(componentCache[pkgName])
            try {
                context.startActivity(intent)
            } catch (e: Exception) {
                // A second failure is only printed, so show does not throw from startActivity.
                e.printStackTrace()
            }
        }
    }
}
