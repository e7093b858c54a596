/*
 * Chooses and builds the tree of scan hosts for a manual scan: a test folder alone, installed
 * packages alone, or installed packages plus each distinct storage root found. rootHost builds the
 * tree lazily on the first scan call. While it builds, deviceIds and addedPaths record each
 * storage root's used size and path, and addDir checks both so one volume is not walked twice
 * under a second path or as a child of a root already added.
 */
package com.pelsavio.tmmssuite.scan.internal.core.host

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.os.Environment
import android.text.TextUtils
import com.pelsavio.android.base.util.Log
import com.pelsavio.tmmssuite.scan.internal.ScanSettings
import com.pelsavio.tmmssuite.scan.internal.core.ScanAgent2
import hw.HwMountPointHelper
import app.zenderen.GlobalState
import app.zenderen.MountPointUtils
import app.storage.StorageUtils
import storagepaths.ExtraStoragePaths
import java.io.BufferedReader
import java.io.File
import java.io.IOException
import java.io.InputStreamReader

class ScanHostTask(val isApkOnly: Boolean, val testFolder: String?) {
    /**
     * Used sizes of storage already added; two paths with the same used size are treated as the
     * same volume.
     */
    val deviceIds = ArrayList<Long>()
    val addedPaths = ArrayList<String>()

    inner class MountPointInfo {
        var path: String? = null
        var isSubfolder = false

        override fun toString(): String {
            return "$path, is subfolder: $isSubfolder"
        }
    }

    /**
     * Reads command output lines until both a mount point path and the default storage's sysfs
     * path are found; the first line that yields a path wins. The result is null when that mount
     * sits on the same sysfs device as the default storage, when no path is found, or when the
     * folder lists no files. A path under the default storage is kept but marked as a subfolder.
     * If the command throws, the lazy value stays unset and is tried again on the next access.
     */
    val externalStorageMountPoint: MountPointInfo? by lazy {
        val mountPoint = MountPointInfo()
        val fs = Environment.getExternalStorageDirectory()
        val sdMountPath = fs.toString()
        var sdMountSysfsPath: String? = null
        var mountPointSysfsPath: String? = null
        var bufferedReader: BufferedReader? = null
        var process: Process? = null
        try {
            val runtime = Runtime.getRuntime()
            process = runtime.exec(MountPointUtils.command)
            val `is` = process.inputStream
            bufferedReader = BufferedReader(InputStreamReader(`is`))
            var line = bufferedReader.readLine()
            while (line != null && (mountPoint.path == null || sdMountSysfsPath == null)) {
                if (mountPoint.path == null) {
                    val mount = MountPointUtils.parseMountPoint(line)
                    mountPoint.path = mount
                    mountPointSysfsPath = MountPointUtils.getSysfsPath(line, mountPoint.path)
                }
                if (sdMountSysfsPath == null) {
                    sdMountSysfsPath = MountPointUtils.getExternalStorageSysfsPath(line)
                }
                line = bufferedReader.readLine()
            }
            Log.debug(String.format("mountpoint : %s", mountPoint.path))
            Log.debug(String.format("mountpoint sysfspath : %s", mountPointSysfsPath))
            Log.debug(String.format("external storage sysfspath : %s", sdMountSysfsPath))
            if (mountPointSysfsPath != null && mountPointSysfsPath == sdMountSysfsPath) {
                Log.debug(String.format("mountpoint[%s] has same physical device with external storage, return null", mountPoint.path))
                mountPoint.path = null
            } else if (mountPoint.path != null && mountPoint.path!!.startsWith("$sdMountPath/")) {
                Log.debug(String.format("mountpoint[%s] is a child folder in external storage[%s]", mountPoint.path, sdMountPath))
                mountPoint.isSubfolder = true
            }
        } finally {
            bufferedReader?.close()
            process?.destroy()
        }
        val filepath = mountPoint.path
        if (filepath == null) return@lazy null
        val folder = File(filepath)
        val files = folder.listFiles()
        if (files == null || files.isEmpty()) {
            Log.error("$filepath has no files")
            return@lazy null
        }
        mountPoint
    }

    /**
     * Built once. A non-empty testFolder gives a single folder host that scans APK files only,
     * whatever isApkOnly says; otherwise the result is installed packages, extended with storage
     * folders when SD card scanning is on.
     */
    val rootHost: ScanHost by lazy {
        Log.info("ScanSettings.isSdCardScan: ${ScanSettings.isSdCardScan}, testFolder: $testFolder")

        if (testFolder.isNullOrEmpty()) {
            val selectedApkHost = ScanInstalledApkHost()
            if (ScanSettings.isSdCardScan) {
                buildHost(selectedApkHost)
            } else {
                selectedApkHost
            }
        } else {
            FolderScanHost(testFolder, true)
        }
    }

    @SuppressLint("SdCardPath")
    fun buildHost(selectedApkHost: ScanInstalledApkHost): ScanHost {
        deviceIds.clear()
        addedPaths.clear()

        val compositeHost = CompositeScanHost().apply { addHost(selectedApkHost) }
        val sdCardPaths = Environment.getExternalStorageDirectory().toString()
        Log.debug("default sd card: $sdCardPaths")
        var usedSize: Long
        var extraStorageMountPoint: MountPointInfo? = null
        try {
            extraStorageMountPoint = externalStorageMountPoint
            Log.debug("extraStorageMountPoint: $extraStorageMountPoint")
        } catch (e: IOException) {
            e.printStackTrace()
        }
        // Fallback for one device model, used only when no extra mount point was found.
        if (extraStorageMountPoint == null && Build.MODEL == "u8800") {
            val HWInternalMountPoint = HwMountPointHelper.internalMountPoint
            if (HWInternalMountPoint != null) {
                Log.debug("HWInternalMountPoint: $HWInternalMountPoint")
                usedSize = StorageUtils.getSdCardUsedSize(HWInternalMountPoint)
                deviceIds.add(usedSize)
                addedPaths.add(HWInternalMountPoint)
                Log.info("Add Dir: $HWInternalMountPoint")
                compositeHost.addHost(FolderScanHost(HWInternalMountPoint, isApkOnly))
            }
        }
        if (extraStorageMountPoint != null && !extraStorageMountPoint.isSubfolder) {
            val extraSdpath = extraStorageMountPoint.path
            usedSize = StorageUtils.getSdCardUsedSize(extraSdpath)
            deviceIds.add(usedSize)
            if (extraSdpath != null) {
                addedPaths.add(extraSdpath)
            }
            Log.info("Add Dir: ${extraSdpath!!}")
            compositeHost.addHost(FolderScanHost(extraSdpath, isApkOnly))
        }
        // The default storage host gets the mount point's used size only when that mount lies
        // inside it. In that case the mount gets no host of its own, since its folder is walked as
        // part of the default storage, but its size is still recorded.
        usedSize = 0
        if (extraStorageMountPoint != null && extraStorageMountPoint.isSubfolder) {
            usedSize = StorageUtils.getSdCardUsedSize(extraStorageMountPoint.path)
            deviceIds.add(usedSize)
        }
        deviceIds.add(StorageUtils.getSdCardUsedSize(sdCardPaths))
        addedPaths.add(sdCardPaths)
        Log.info("Add Dir: $sdCardPaths")
        compositeHost.addHost(FolderScanHost(sdCardPaths, isApkOnly, usedSize))
        for (dirPaths in ExtraStoragePaths.paths) {
            if (addDir(dirPaths)) {
                Log.info("Add Dir: $dirPaths")
                compositeHost.addHost(FolderScanHost(dirPaths, isApkOnly))
            }
        }
        val externalFilesDir = (GlobalState.context as Context).getExternalFilesDirs(null)
        for (file in externalFilesDir) {
            if (file == null || TextUtils.isEmpty(file!!.path)) continue
            val folder = file!!.path

            @Suppress("LocalVariableName")
            val Android_data = "/Android/data"
            // Keeps the part before /Android/data, so /storage/emulated/0/Android/data/pkg/files
            // gives /storage/emulated/0, which addDir then rejects if that is already the default
            // storage path.
            val tmp = folder.split(Android_data.toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            val sdCards = tmp[0]
            if (addDir(sdCards)) {
                Log.debug("Add ExternalFilesDir: $sdCards")
                compositeHost.addHost(FolderScanHost(sdCards, isApkOnly))
            }
        }
        return compositeHost
    }

    /**
     * Accepts a path only if it is non-null, has a nonzero used size not seen before, was not
     * added already and does not lie under an added path; accepted paths are recorded. The slash
     * in the prefix test means an added /mnt/sd rejects /mnt/sd/x but not /mnt/sd2.
     */
    fun addDir(dirPaths: String?): Boolean {
        if (null == dirPaths) {
            return false
        }
        val usedSize = StorageUtils.getSdCardUsedSize(dirPaths)
        if (usedSize == 0L || deviceIds.contains(usedSize) || addedPaths.contains(dirPaths)) {
            Log.error("$dirPaths has already been added, usedSize: $usedSize")
            return false
        }

        for (sdpath in addedPaths) {
            if (dirPaths.startsWith("$sdpath/")) {
                Log.error("$dirPaths has already been added.$sdpath sdpath:$dirPaths")
                return false
            }
        }

        deviceIds.add(usedSize)
        addedPaths.add(dirPaths)
        return true
    }

    /**
     * The first call builds the host tree through rootHost.
     */
    fun scan(scanAgent: ScanAgent2) {
        rootHost.scan(scanAgent)
    }
}
