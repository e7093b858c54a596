/*
 * Walks a directory tree depth first from one root folder and submits each regular file it meets
 * as a storage scan target. The explicit stack holds the path from the root to the current entry,
 * so its size doubles as the depth limit. scan seeds the stack with the root, and any exception
 * ends the whole walk with only a warning.
 */
package com.pelsavio.tmmssuite.scan.internal.core.host

import android.text.TextUtils
import com.pelsavio.android.base.util.Log
import com.pelsavio.tmmssuite.scan.internal.core.ScanAgent2
import feature.FeatureFlags
import model.ScanTarget
import java.io.File
import java.util.Locale
import java.util.Stack

class FolderScanHost @JvmOverloads constructor(folder: String, val apkOnly: Boolean, val usedSize: Long = 0) : ScanHost() {
    /**
     * Directories are listed only while the stack holds fewer than this many entries; the root
     * counts as one, so a directory at stack size 100 is not descended.
     */
    val maxDepth = 100
    val folder = File(folder)

    override fun scan(scanAgentInterface: ScanAgent2) {
        val stack = Stack<File>()
        stack.push(folder)
        try {
            traversalDir(scanAgentInterface, stack)
        } catch (e: Exception) {
            Log.warn("Failed to traversalDir:$e")
        }
    }

    /**
     * Handles the entry on top of the stack, pushing each child and recursing on it in turn, then
     * pops its own entry at the end so the caller's entry is back on top.
     */
    fun traversalDir(scanAgent: ScanAgent2, stack: Stack<File>) {
        val folder = stack.peek()

        @Suppress("IfThenToSafeAccess")
        if (!FeatureFlags.isExcluded(folder)) {
            if (folder.isFile) {
                val filePath = folder.absolutePath
                // Empty paths and paths containing .thumbdata are skipped.
                if (TextUtils.isEmpty(filePath) ||
                        filePath.contains(".thumbdata")) {
                } else {

                    scanTarget(scanAgent, ScanTarget().apply {
                        trigger = "ManualScan"
                        size = folder.length()
                        // With apkOnly, names are compared in lower case, so APP.APK matches;
                        // other files leave file null and scanTarget drops them.
                        if (apkOnly) {
                            val fileName = folder.name.lowercase(Locale.ENGLISH)
                            if (fileName.endsWith(".apk")) {
                                file = folder
                                priority = 2
                                source = "Storage"
                            }
                        } else {
                            file = folder
                            priority = 2
                            source = "Storage"
                        }
                    })
                }
            } else if (stack.size < maxDepth && folder.canRead()) {
                if (folder.isDirectory) {
                    val files = folder.listFiles()
                    if (files != null) {
                        for (tempFile in files) {
                            stack.push(tempFile)
                            traversalDir(scanAgent, stack)
                        }
                    }
                }
            }
        }
        stack.pop()
    }
}
