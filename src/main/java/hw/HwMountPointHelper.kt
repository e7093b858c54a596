package hw

import java.io.File

/** The internal storage partition of the Huawei U8800, which is mounted apart from the SD card. */
object HwMountPointHelper {
    val internalMountPoint: String?
        get() = File("/mnt/emmc").takeIf { it.isDirectory }?.path
}
