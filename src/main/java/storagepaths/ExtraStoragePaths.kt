package storagepaths

import java.io.File

/** Removable-storage roots some devices mount outside the primary external storage. */
object ExtraStoragePaths {
    private val candidates = listOf(
        "/storage/sdcard1",
        "/storage/extSdCard",
        "/mnt/extSdCard",
        "/mnt/external_sd",
        "/mnt/sdcard/external_sd",
        "/mnt/sdcard-ext"
    )

    /** The candidates that exist as folders on this device. */
    val paths: List<String>
        get() = candidates.filter { File(it).isDirectory }
}
