package request

/**
 * Asks the scan bus to scan the file at path.
 */
class FileScanRequest(val path: String?, val size: Long)
