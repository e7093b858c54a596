package app.event

/**
 * A URL rated by the rating server, with the app that opened it.
 */
class UrlServerRatingEvent(
    val url: String?,
    val appName: String?,
    val packageName: String?,
    val type: Int,
    val score: Int,
    val udid: String?,
    val source: Int
) {
    override fun toString(): String {
        return "url: $url, appName: $appName, packageName: $packageName, type: $type, score: $score, udid: $udid, source: $source"
    }
}
