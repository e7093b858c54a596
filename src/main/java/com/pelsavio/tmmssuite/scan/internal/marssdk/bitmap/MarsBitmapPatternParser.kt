/*
 * Loads a localized, encrypted XML pattern file from the folder set by MarsBitmapExtractor,
 * decrypts it, and parses it into three shared lists and a version string. The lists hold
 * vulnerability reports, privacy patterns and behavior patterns. The lists and the version live in
 * the companion object, so every caller sees the same data through the single lazily created
 * instance. reload starts loadData on an IO coroutine, which reads and decrypts the file and hands
 * the plain text to parseXml, and reload returns before parsing finishes.
 * MarsBitmapExtractor.extract has to run first so that patternFolderPath points at the extracted
 * files.
 */
package com.pelsavio.tmmssuite.scan.internal.marssdk.bitmap

import android.util.Xml
import scope.AppScope
import com.pelsavio.android.base.util.Log
import com.pelsavio.tmmssuite.common.utils.LangMapping
import app.crypto.CbcCipher
import java.io.BufferedReader
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileInputStream
import java.io.InputStreamReader
import java.math.BigInteger
import java.util.Collections
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import app.model.Report
import org.xmlpull.v1.XmlPullParser
import pattern.BehaviorPattern
import pattern.PrivacyPattern
import app.zenderen.GlobalState

internal class MarsBitmapPatternParser private constructor() {
    // get privacy list
    val privacyList: MutableList<PrivacyPattern>
        get() = privacyItems

    /**
     * Picks the file from the mapped device locale. Any value containing "en" uses the default
     * English file; otherwise the mapped value is appended to the name after an underscore. A
     * missing localized file falls back to the default. Errors while reading, decrypting or
     * parsing are only printed, which leaves the lists unchanged, or partly filled if parsing had
     * already started.
     */
    private fun loadData() {
        AppScope.scope().launch(Dispatchers.IO) {
            // xml file lan
            val lan = GlobalState.context!!.resources
                .configuration.locale.toString()
            val mappingLan = LangMapping.convert(
                lan, "_", LangMapping.LangMapFormat.LOWER_UPPER
            )
            Log.debug(TAG, "lan: $mappingLan")
            val defaultCodeFilePath = MarsBitmapExtractor.patternFolderPath +
                "/mars_vul_privacy_pattern.xml"
            val codeFilePath: String = if (mappingLan.contains("en")) {
                // default using english
                defaultCodeFilePath
            } else {
                MarsBitmapExtractor.patternFolderPath +
                    "/mars_vul_privacy_pattern" + "_" + mappingLan + ".xml"
            }
            Log.debug(TAG, "mars pattern file: \n$codeFilePath")
            try {
                // Each line is joined back with a newline, and the whole text is decrypted at
                // once.
                val sb = StringBuffer("")
                var line: String?

                var codeFile = File(codeFilePath)
                if (!codeFile.exists()) codeFile = File(defaultCodeFilePath)
                val fis = FileInputStream(codeFile)

                val isr = InputStreamReader(fis, "UTF-8")
                val br = BufferedReader(isr)
                line = br.readLine()
                while (line != null) {
                    sb.append(line).append("\n")
                    line = br.readLine()
                }
                val xmlResult = sb.toString()
                // The ciphertext is the whole file as text, and its decrypted result is the XML
                // that parseXml reads.
                val decryptStr = CbcCipher.decryptString("<pattern-key>", xmlResult)
                val inputStream = ByteArrayInputStream(
                    decryptStr.toByteArray(
                        charset = Charsets.UTF_8
                    )
                )

                fis.close()

                this@MarsBitmapPatternParser.parseXml(inputStream)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Makes a single pass over the pull parser's events. An opening vul, privacy or behavior tag
     * starts a fresh item, and child tags fill whichever item is open, checked in the order vul,
     * privacy, behavior. The matching closing tag adds the item unless an equal one is already in
     * the list. One child tag sets different fields per kind: for a vul item, name goes to title,
     * description to owner, os to tag and securityLevel to count.
     */
    private fun parseXml(inputStream: ByteArrayInputStream) {
        val parser = Xml.newPullParser()
        parser.setInput(inputStream, "UTF-8")

        var type = parser.eventType
        var leakItem = 0
        var privacyItem = 0
        var behaviorItem = 0

        var vulTemp: Report? = null
        var privacyTemp: PrivacyPattern? = null
        var behaviorTemp: BehaviorPattern? = null

        while (type != XmlPullParser.END_DOCUMENT) {
            // Read before the when, because nextText moves the parser to the element's end tag and
            // the loop's next() then steps past it without handling it.
            val name = parser.name

            when (type) {
                XmlPullParser.START_DOCUMENT -> {
                    // Vulnerability, privacy and behavior lists are cleared at document start.
                    vulItems.clear()
                    privacyItems.clear()
                    behaviorItems.clear()
                }

                // The VERSION text is kept both in the companion and in GlobalState.cache under
                // the key MarsBitmap.
                XmlPullParser.START_TAG -> if (PATTERN_VERSION == name) {
                    version = parser.nextText()
                    GlobalState.cache.put("MarsBitmap", version)
                    Log.debug(
                        TAG,
                        "MarsPatternVersion: " + version
                    )
                } else if ("vul" == name) {
                    vulTemp = Report()
                } else if ("privacy" == name) {
                    privacyTemp = PrivacyPattern()
                } else if ("behavior" == name) {
                    behaviorTemp = BehaviorPattern()
                } else if ("id" == name) {
                    // Values that start with 0x are read as hex and all others as binary, so
                    // "0x1F" gives 31 and "101" gives 5.
                    val number = parser.nextText()
                    val filter = number.trim { it <= ' ' }.lowercase(Locale.ENGLISH)
                    try {
                        val bi = if (filter.startsWith("0x")) {
                            val in16Tmp = filter.replace("0x", "")
                            BigInteger(in16Tmp, 16)
                        } else {
                            BigInteger(filter, 2)
                        }

                        if (vulTemp != null) {
                            vulTemp.number = bi
                        } else if (privacyTemp != null) {
                            privacyTemp.number = bi
                        } else if (behaviorTemp != null) {
                            behaviorTemp.number = bi
                        }
                    } catch (e: NumberFormatException) {
                        // An unparsable id drops the open item, so its closing tag adds nothing.
                        if (vulTemp != null) {
                            vulTemp = null
                        } else if (privacyTemp != null) {
                            privacyTemp = null
                        } else if (behaviorTemp != null) {
                            behaviorTemp = null
                        }
                    }
                } else if ("name" == name) {
                    val tempName = parser.nextText()
                    if (vulTemp != null) {
                        vulTemp.title = tempName
                    } else if (privacyTemp != null) {
                        privacyTemp.name = tempName
                    }
                } else if ("description" == name) {
                    if (vulTemp != null) {
                        vulTemp.owner = parser.nextText()
                    } else if (privacyTemp != null) {
                        privacyTemp.description = parser.nextText()
                    }
                } else if ("os" == name) {
                    if (vulTemp != null) {
                        vulTemp.tag = parser.nextText()
                    } else if (privacyTemp != null) {
                        privacyTemp.os = parser.nextText()
                    }
                } else if ("securityLevel" == name) {
                    // toInt throws on text that is not a number. Nothing here catches it, so
                    // parsing stops and loadData prints the error.
                    if (vulTemp != null) {
                        val count: String = parser.nextText()
                        vulTemp.count = count.toInt()
                    } else if (privacyTemp != null) {
                        val securityLevel: String = parser.nextText()
                        privacyTemp.securityLevel = securityLevel.toInt()
                    }
                } else if ("label" == name) {
                    if (behaviorTemp != null) {
                        behaviorTemp.label = parser.nextText()
                    }
                }

                XmlPullParser.END_TAG -> if ("vul" == name) {
                    if (vulTemp != null) {
                        if (!vulItems.contains(vulTemp)) {
                            ++leakItem
                            vulItems.add(vulTemp)
                        }
                        vulTemp = null
                    }
                } else if ("privacy" == name) {
                    if (privacyTemp != null) {
                        if (!privacyItems.contains(privacyTemp)) {
                            ++privacyItem
                            privacyItems.add(privacyTemp)
                        }
                        privacyTemp = null
                    }
                } else if ("behavior" == name && behaviorTemp != null) {
                    if (!behaviorItems.contains(behaviorTemp)) {
                        ++behaviorItem
                        behaviorItems.add(behaviorTemp)
                    }
                    behaviorTemp = null
                }
            }

            type = parser.next()
        }

        Log.debug(
            TAG,
            "parse vul-item:$leakItem , privacy-item:$privacyItem, behavior-item:$behaviorItem"
        )
    }

    fun reload() {
        Log.debug(TAG, "reload data for mars pattern")
        loadData()
    }

    companion object {
        private const val TAG = "MarsBitmapPatternParser"

        private const val PATTERN_VERSION = "VERSION"

        /**
         * These synchronized lists are shared by all callers. parseXml clears and refills them on
         * an IO thread, so readers can see them empty or partly filled while a reload runs.
         */
        val vulItems: MutableList<Report> = Collections.synchronizedList(ArrayList())
        val privacyItems: MutableList<PrivacyPattern> = Collections.synchronizedList(ArrayList())
        val behaviorItems: MutableList<BehaviorPattern> = Collections.synchronizedList(ArrayList())
        var version = ""

        /**
         * Built on first use; the constructor is private, so the instance comes only from here.
         */
        private val INSTANCE by lazy {
            MarsBitmapPatternParser()
        }

        val instance: MarsBitmapPatternParser
            get() = INSTANCE
    }
}
