/*
 * Copies bitmap pattern files (XML files plus version.txt) from the app's APK into a
 * Library/marsbitmap folder under the data dir. It stores that folder path in patternFolderPath so
 * that other code, such as the pattern parser, can read the files. extract drives the flow: it
 * reads the installed version, asks isNewerVersion whether the APK holds a higher one, and if so
 * deletes the old files and calls extractEntries. Versions are compared as numbers after the dots
 * are removed, and any doubt resolves to replacing the files. The APK zip is opened once for the
 * check and again for the copy, and each handle is closed after use.
 */
package com.pelsavio.tmmssuite.scan.internal.marssdk.bitmap

import com.pelsavio.android.base.util.Log
import app.zenderen.AndroidUtils
import app.zenderen.ApkFileUtils
import app.zenderen.GlobalState
import app.storage.StorageUtils
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.zip.ZipEntry
import java.util.zip.ZipFile

internal object MarsBitmapExtractor {
    /**
     * Stays null until extract runs, so anything that builds file paths from it must run after
     * extract.
     */
    var patternFolderPath: String? = null

    fun extract() {
        val libPath = File(StorageUtils.getDataDirPath(GlobalState.context) + "Library")
        if (!libPath.exists()) {
            libPath.mkdirs()
        }

        val marsBitmapPatternFolder = File(libPath, "marsbitmap")
        patternFolderPath = marsBitmapPatternFolder.absolutePath
        Log.info(TAG, "MarsBitmapPatternFolderPath: $patternFolderPath")
        // A missing folder counts as version 0, so any positive APK version will replace it.
        val currentVersion: Long = if (marsBitmapPatternFolder.exists()) {
            val versionFile = File(marsBitmapPatternFolder, "version.txt")
            val version = readVersion(versionFile)
            Log.debug(TAG, "bitmap patterns exist, currentVersion: $version")
            version
        } else {
            marsBitmapPatternFolder.mkdirs()
            Log.debug(TAG, "bitmap patterns don't exist, create new folder, currentVersion: 0L")
            0L
        }

        // Starts as true, so the replacement branch still runs when the APK zip cannot be opened
        // for the version check.
        var shouldReplacePattern = true

        val zipFile = ApkFileUtils.openApkZipFile()
        if (zipFile != null) {
            shouldReplacePattern = isNewerVersion(currentVersion, zipFile)

            try {
                zipFile.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }

        Log.debug(TAG, "bitmap patterns shouldReplacePattern?: $shouldReplacePattern")

        if (shouldReplacePattern) {
            if (marsBitmapPatternFolder.exists()) {
                // Only direct children are deleted, because File.delete does nothing on a
                // subfolder that is not empty.
                val files = marsBitmapPatternFolder.listFiles()
                if (files != null && files.isNotEmpty()) {
                    for (f in files) {
                        f.delete()
                        Log.warn(TAG, "delete old bitmap pattern: ${f.name}")
                    }
                }
            }

            val zf = ApkFileUtils.openApkZipFile()
            if (zf != null) {
                extractEntries(zf, patternFolderPath)

                try {
                    zf.close()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
        }
    }

    private const val TAG = "MarsBitmapExtractor"

    /**
     * Walks every APK entry and copies each one under the assets marsbitmap prefix that ends in
     * .xml or version.txt into dest. Only the last path segment is kept, so nested folders are
     * flattened into one. Any exception stops the walk and is only printed, and the files copied
     * before it stay in place.
     */
    private fun extractEntries(folder: ZipFile, dest: String?) {
        val entryPrefix = "assets" + File.separator + "PelsaVio" +
            File.separator + "marsbitmap" + File.separator
        try {
            val entries = folder.entries()
            while (entries.hasMoreElements()) {
                val zipEntry = entries.nextElement()
                val name = zipEntry.name
                if (name.startsWith(entryPrefix) && (name.endsWith(".xml") ||
                        name.endsWith("version.txt"))
                ) {
                    val sourceFileName = name.substring(name.lastIndexOf(File.separator) + 1)
                    val inputStream = folder.getInputStream(zipEntry)
                    if (inputStream != null) {
                        val extractedFile = File(dest, sourceFileName)

                        Log.verbose(
                            TAG,
                            "bitmap patterns extract file $name to ${extractedFile.absolutePath}"
                        )
                        val outputStream = FileOutputStream(extractedFile)
                        ApkFileUtils.copyStream(inputStream, outputStream)

                        AndroidUtils.closeQuietly(inputStream)
                        AndroidUtils.closeQuietly(outputStream)
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Reads a dotted version by removing the dots, so "1.2.3" becomes 123. A missing, empty or
     * unparsable file gives 0.
     */
    private fun readVersion(f: File): Long {
        if (f.exists()) {
            val txt = f.readText()

            if (txt.isNotEmpty()) {
                try {
                    return txt.trim().replace(".", "").toLong()
                } catch (e: Throwable) {
                    e.printStackTrace()
                }
            }

            return 0L
        }

        return 0L
    }

    /**
     * Looks for an entry named marsbitmap/version.txt, ignoring case, and compares its
     * dot-stripped number with currentVersion. For example, "2.0.1" gives 201, which beats an
     * installed 123. A missing entry or any error returns true, so the files get refreshed.
     */
    private fun isNewerVersion(currentVersion: Long, folder: ZipFile): Boolean {
        try {
            val entries = folder.entries()

            var newVersionFile: ZipEntry? = null
            while (entries.hasMoreElements()) {
                val next = entries.nextElement()

                if (next.name.equals("marsbitmap/version.txt", true)) {
                    newVersionFile = next
                    break
                }
            }

            if (newVersionFile == null) {
                return true
            }

            val stream = folder.getInputStream(newVersionFile)

            val versionStr = stream.bufferedReader().use { it.readText() }.trim()
            Log.debug(
                TAG,
                "bitmap patterns new version file: ${newVersionFile.name}, with content: $versionStr"
            )
            val newVersion = versionStr.replace(".", "").toLong()

            Log.debug(TAG, "bitmap patterns new version: $newVersion")

            return newVersion > currentVersion
        } catch (e: Throwable) {
            e.printStackTrace()

            return true
        }
    }
}
