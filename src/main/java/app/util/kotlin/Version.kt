/*
 * Represents a three-part version whose ordering, equality and hash all come from one packed
 * integer built at construction; CURRENT comes from VersionDefaults.
 */
package app.util.kotlin

public class Version(public val major: Int, public val minor: Int, val patch: Int) : Comparable<Version> {
    private val code: Int = versionCode(major, minor, patch)

    /**
     * Subtraction cannot overflow because codes lie in 0 to 16777215; 1.8.21 packs to 65536 + 2048
     * + 21 = 67605.
     */
    override fun compareTo(other: Version): Int = code - other.code

    public fun isAtLeast(major: Int, minor: Int, patch: Int): Boolean =
        this.major > major
                || this.major == major && this.minor > minor
                || this.major == major && this.minor == minor && this.patch >= patch

    // 每个分量占 8 位，合成一个可比较的版本号
    private fun versionCode(major: Int, minor: Int, patch: Int): Int {
        // Runs during construction, so a component outside 0..255 makes creating the Version throw
        // IllegalArgumentException.
        require(major in 0..255 && minor in 0..255 && patch in 0..255) {
            "Version components are out of range: $major.$minor.$patch"
        }
        return (major shl 16) + (minor shl 8) + patch
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        val otherVersion = other as? Version ?: return false
        return code == otherVersion.code
    }

    override fun hashCode(): Int = code

    public companion object {
        public val CURRENT: Version = VersionDefaults.create()

    }

    override fun toString() = "$major.$minor.$patch"
}
