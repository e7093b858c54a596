package com.pelsavio.tmmssuite.common.utils

import java.util.Locale

/** Normalises a locale string such as "zh_tw" or "en-US" to the form a pattern file name uses. */
object LangMapping {
    enum class LangMapFormat { LOWER_UPPER }

    /** "zh_tw" with "_" and LOWER_UPPER gives "zh_TW"; a bare language stays lower case. */
    @JvmStatic
    fun convert(locale: String, separator: String, format: LangMapFormat): String {
        val parts = locale.split('_', '-').filter { it.isNotEmpty() }
        if (parts.isEmpty()) return ""
        return when (format) {
            LangMapFormat.LOWER_UPPER -> {
                val lang = parts[0].lowercase(Locale.ENGLISH)
                if (parts.size > 1) lang + separator + parts[1].uppercase(Locale.ENGLISH) else lang
            }
        }
    }
}
