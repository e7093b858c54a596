/*
 * Carries a scanned file's name and package name, either of which may be null.
 */
package app.event2

data class ScanTrustEvent(val fileName: String?, val pkgName: String?)
