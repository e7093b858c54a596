package webcache

/**
 * Options of one URL check, passed down the checker chain.
 * clientId is a second spelling of the URL (before IDN conversion) that the lists also match.
 */
class CheckParam(
    val isCacheEnabled: Boolean,
    val clientId: String?,
    val httpTimeout: Int,
    val isUsingServer2: Boolean,
    val filterList: Boolean,
    val isUntested: Boolean,
    val source: Int,
    val isForceUpdate: Boolean
)
