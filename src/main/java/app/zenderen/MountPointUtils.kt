package app.zenderen

import android.os.Environment

/**
 * Reads lines of the `mount` command output (device, mount point, type, options) to find a
 * vold-managed secondary storage and the devices behind it and behind primary external storage.
 */
object MountPointUtils {
    const val command = "mount"

    private fun fields(line: String): List<String> = line.trim().split(Regex("\\s+"))

    /** Mount point of a vold-managed volume other than primary external storage, or null. */
    @JvmStatic
    fun parseMountPoint(line: String): String? {
        val f = fields(line)
        if (f.size < 2 || !f[0].contains("vold")) return null
        val path = f[1]
        if (path == Environment.getExternalStorageDirectory().path) return null
        return if (path.startsWith("/mnt/") || path.startsWith("/storage/")) path else null
    }

    /** Device mounted at path on this line, or null. */
    @JvmStatic
    fun getSysfsPath(line: String, path: String?): String? {
        val f = fields(line)
        return if (path != null && f.size >= 2 && f[1] == path) f[0] else null
    }

    /** Device mounted at primary external storage on this line, or null. */
    @JvmStatic
    fun getExternalStorageSysfsPath(line: String): String? =
        getSysfsPath(line, Environment.getExternalStorageDirectory().path)
}
