package mars

/** Holds the app's threat-id listener (set by ScanInitializer). */
object ThreatIdUtils {
    @Volatile
    private var listener: ThreatIdListener? = null

    @JvmStatic
    fun setListener(l: ThreatIdListener) {
        listener = l
    }
}
