/*
 * Supplies the fixed 1.8.21 version that Version.CURRENT is built from.
 */
package app.util.kotlin

internal object VersionDefaults {
    fun create(): Version {
        //default value
        return Version(1, 8, 21)
    }
}
