package com.pelsavio.tmmssuite.scan.internal.marssdk

import app.zenderen.AndroidUtils
import app.zenderen.GlobalState
import java.io.File

internal object PatternFolderConst {
    /**
     * Resolved once on first access; if the data dir is null or empty the value stays "" for the
     * process lifetime and callers must treat "" as no folder.
     */
    val patternFolder: String by lazy {
        val dataDir = AndroidUtils.getAppDataDir(GlobalState.context!!)
        if (dataDir.isNullOrEmpty()) {
            ""
        } else {
            File(dataDir, "Library/pattern").absolutePath
        }
    }

    /**
     * Temporary folder of the mars sdk, inside the external cache dir or else the internal cache dir
     */
    val patternTempFolder: String by lazy {
        // Prefers external cache, falls back to internal cache, and yields "" only when there is
        // no context or neither dir is available.
        val externalCacheDir = GlobalState.context?.externalCacheDir
        val marsTmpFolder = externalCacheDir ?: GlobalState.context?.cacheDir

        if (marsTmpFolder != null) {
            File(marsTmpFolder.absolutePath, "mars_sdk").absolutePath
        } else {
            ""
        }
    }
}
