package events

/**
 * A scan of the package failed with an exception.
 */
class ScanExceptionEvent(val pkgName: String?, val versionCode: Int)
