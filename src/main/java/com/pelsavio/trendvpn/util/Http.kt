/*
 * Builds a complete HTTP/1.1 200 response whose body is a block page taken from the app's assets
 * or from a file path, as the IBlockRecord specifies. Each key of the record's replace map is
 * replaced in the page by its value. getBlockPage reads the body first so the Content-Length
 * header can be computed from it, then copies the header and the body into one array.
 */
package com.pelsavio.trendvpn.util

import android.content.Context
import com.pelsavio.trendvpn.IBlockRecord
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream

object Http {
    private const val TAG = "TrendVpn.Http"

    private fun getBlockPageContent(context: Context, blockRecord: IBlockRecord): ByteArray {
        var result = ""
        var inputStream: InputStream? = null
        try {
            inputStream =
                    if (blockRecord.assetFile) context.assets.open(blockRecord.filePath) else FileInputStream(
                            blockRecord.filePath
                    )
            // available() is taken as the whole file size. If read returns any other count, the
            // body stays empty: available 512 but read 300 gives Content-Length: 0.
            val size = inputStream.available()
            if (size > 0) {
                val content = ByteArray(size)
                if (inputStream.read(content) == size) {
                    result = String(content)
                    blockRecord.replaceMap?.let {
                        if (it.isNotEmpty()) {
                            // Replacements run one key at a time, so text inserted by one value
                            // can be replaced again by a later key.
                            it.keys.forEach { k -> result = result.replace(k, it[k] ?: k) }
                        }
                    }
                }
            }
        } catch (e: IOException) {
            // an unreadable page yields an empty body
        } finally {
            inputStream?.close()
        }
        // The body is encoded back to bytes here, so its length is measured after the
        // replacements.
        return result.toByteArray()
    }

    private fun getResponseHeader(length: Int): ByteArray {
        val contentLength = "Content-Length: $length\r\n"
        val header =
                "HTTP/1.1 200 OK\r\nCache-Control: no-cache\r\nContent-type: text/html\r\n" +
                        contentLength +
                        "Connection: close\r\n\r\n"
        return header.toByteArray()
    }

    fun getBlockPage(context: Context, blockRecord: IBlockRecord): ByteArray {
        val content = getBlockPageContent(context, blockRecord)
        // Content-Length counts the bytes of the body, not the characters of the string.
        val header = getResponseHeader(content.size)
        val result = ByteArray(header.size + content.size)
        System.arraycopy(header, 0, result, 0, header.size)
        System.arraycopy(content, 0, result, header.size, content.size)
        return result
    }
}
