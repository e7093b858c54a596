/*
 * Copies a bundled pattern file from the APK's assets into the engine's pattern folder when that
 * folder holds no usable pattern. deployInitialPattern first asks hasExistingPattern, which
 * creates a missing folder and wipes the folder when one named file has an unexpected size. Only
 * when nothing qualifies does it list the asset names and pass matching ones to deployPattern.
 * deployPattern streams the zip entry into a newly created file and deletes that file on any
 * failure, so a partial copy is never later taken for a valid pattern. Both
 * PatternFolderConst.patternFolder and GlobalState.context must be set beforehand.
 */
package app.model

import app.zenderen.ApkFileUtils
import app.zenderen.GlobalState
import fileutil.FileUtils
import com.pelsavio.android.base.util.Log
import com.pelsavio.tmmssuite.scan.internal.marssdk.PatternFolderConst
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.Locale

object PatternLoader {
    /**
     * Deploy initial pattern. Check if a new pattern already exists or not.
     * Return false if cannot deploy new pattern.
     * @return true if pattern file is ready, otherwise false.
     */
    @JvmStatic
    fun deployInitialPattern(): Boolean {
        Log.debug("MarsPatternManager", "try to deploy initial pattern")
        // A null folder returns false without touching assets.
        val folder = PatternFolderConst.patternFolder
        if (folder == null) {
            Log.error("MarsPatternManager", "pattern folder is null")
            return false
        }
        val fo = File(folder)
        // This check may create the folder or wipe it as a side effect.
        var patternExist = hasExistingPattern(fo)
        Log.verbose("MarsPatternManager", "deployInitialPattern patternExist: $patternExist")
        if (patternExist) {
            return true
        }
        // A null context throws here, and this method does not catch it.
        val context = GlobalState.context!!
        val am = context.assets
        if (am != null) {
            val pattens: Array<String>?
            try {
                // Lists entry names in one asset subfolder; an IOException makes the whole deploy
                // return false.
                pattens = am.list("PelsaVio")
            } catch (e: IOException) {
                Log.error("MarsPatternManager", "Can't list assets path, $e")
                return false
            }
            if (pattens != null) {
                // Stops after the first successful deploy, while failed deploys move on to the
                // next match. With names a.txt, msdkaos.ptn and msdkaosl.100: a.txt is skipped,
                // msdkaos.ptn deploys and returns true, and the loop breaks before msdkaosl.100.
                for (pattern in pattens) {
                    if (patternExist) {
                        break
                    }
                    if (pattern.contains("msdkaos.ptn") || pattern.contains("msdkaosl")) {
                        // The asset name is reused unchanged as the destination file name.
                        patternExist = deployPattern(pattern, folder, pattern)
                    }
                }
            }
        }
        if (!patternExist) {
            Log.error("MarsPatternManager", "Deploy pattern file error, patternExist: $patternExist")
        }
        return patternExist
    }

    /**
     * Check if a pattern file exists in the pattern folder. If the msdkaosl.100
     * file has an unexpected size, the folder is cleared.
     * @param folder:  pattern folder
     * @return true if a pattern file exists, false if not exists
     */
    private fun hasExistingPattern(folder: File): Boolean {
        // create a pattern file folder as requested if not exists
        if (!folder.exists()) {
            // A folder that has just been created is reported as holding no pattern.
            folder.mkdirs()
            return false
        }
        // check if pattern file exiest
        val childs = folder.listFiles()
        // Null (not a directory or an I/O error) and an empty listing are both treated as no
        // pattern.
        if (childs == null || childs.size <= 0) {
            return false
        }
        var hasPattern = false
        for (file in childs) {
            val isFile: Boolean = file.isFile()
            if (isFile) {
                val name = file.getName().lowercase(Locale.ENGLISH)
                // Only a length of exactly 259071 bytes passes. Any other length deletes the whole
                // folder, including other pattern files, recreates it empty and returns false at
                // once, even if a pattern was already counted.
                if (file.name.lowercase(Locale.ENGLISH) == "msdkaosl.100") {
                    if (file.length() != 259071L) {
                        Log.error("MarsPatternManager", "msdkaos 100 check fail, clear folder.")
                        try {
                            FileUtils.delete(folder)
                            folder.mkdirs()
                        } catch (e: IOException) {
                            e.printStackTrace()
                        }
                        return false
                    }
                    Log.verbose("MarsPatternManager", "msdkaos 100 check pass.")
                }
                // Any regular file whose lowercased name contains "msdkaos" counts, for example
                // MSDKAOS.PTN; directories never count.
                if (name.contains("msdkaos") || name.contains("msdkaosl")) {
                    hasPattern = true
                }
            }
        }
        return hasPattern
    }

    /**
     * Close both streams.
     * @return false if closing either stream failed, otherwise true
     */
    private fun closeStreams(`in`: InputStream?, out: FileOutputStream?): Boolean {
        // Both closes are attempted even if the first one fails, and either failure turns the
        // result false.
        var closed = true
        if (`in` != null) {
            try {
                `in`.close()
            } catch (e: IOException) {
                Log.error("MarsPatternManager", "Close input file error, $e")
                closed = false
            }
        }
        if (out != null) {
            try {
                out.close()
            } catch (e: IOException) {
                Log.error("MarsPatternManager", "Close output file error, $e")
                closed = false
            }
        }
        return closed
    }

    /**
     * Deploy pattern from assets to specific folder
     * @return deploy result, true if deploy success, false if error occurs
     */
    private fun deployPattern(
        fileName: String, patternFolder: String,
        newFileName: String
    ): Boolean {
        // This one flag drives both the return value and the cleanup in finally.
        var result = false
        var `in`: InputStream? = null
        var out: FileOutputStream? = null
        var createdFile: File? = null
        // The APK zip is opened once per call and closed after the try block; a close failure
        // there is only printed and does not change the result.
        val zip = ApkFileUtils.openApkZipFile()
        if (zip == null) {
            Log.error("MarsPatternManager", "Deploy pattern file error: zip is null")
            return false
        }
        try {
            `in` = ApkFileUtils.openZipEntryStream(
                zip,
                "assets" + File.separator + "PelsaVio" + File.separator + fileName
            )
            if (`in` != null) {
                val destFile = File(patternFolder, newFileName)
                // createNewFile returns false when the file already exists, so an existing file is
                // never overwritten and the call returns false.
                if (destFile.createNewFile()) {
                    // Only a file this call created is recorded, so cleanup never deletes a
                    // pre-existing file.
                    createdFile = destFile
                    Log.info("MarsPatternManager", "Deploy pattern: ${destFile.absolutePath}")
                    out = FileOutputStream(destFile)

                    ApkFileUtils.copyStream(`in`, out)
                    // Set only after copyStream returns without an IOException.
                    result = true
                } else {
                    Log.error("MarsPatternManager", "Deploy pattern file error: in is null")
                }
            }
        } catch (e: IOException) {
            Log.error("MarsPatternManager", "Deploy pattern file error, $e")
        } finally {
            // A close failure also undoes success: if the copy succeeds but out.close fails, the
            // result becomes false and the new file is deleted.
            if (!closeStreams(`in`, out)) {
                result = false
            }
            if (!result) {
                createdFile?.delete()
            }
        }

        try {
            zip.close()
        } catch (e: IOException) {
            e.printStackTrace()
        }

        return result
    }
}
