/*
 * Subclasses Kotlin's internal platform hooks, which the suppressed visibility errors allow.
 * Adding a suppressed exception calls Throwable.addSuppressed directly on SDK 19 and above, or
 * when no Android SDK level is found. Otherwise it uses the inherited behavior.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS")

package app.suppress

import kotlin.internal.PlatformImplementations

open class PlatformSuppression : PlatformImplementations() {

    override fun addSuppressed(cause: Throwable, exception: Throwable) {
        if (sdkAtLeast(19)) {
            cause.addSuppressed(exception)
        } else {
            super.addSuppressed(cause, exception)
        }
    }

    fun sdkAtLeast(needed: Int): Boolean {
        // A missing level returns true, so a plain JVM takes the direct path, while SDK 18 gives
        // false.
        val sdk = SdkIntHolder.intOrNull ?: return true
        return sdk >= needed
    }

    // Android SDK level read by reflection; null off Android or when not positive.
    object SdkIntHolder {
        val intOrNull: Int? = run {
            try {
                val ver = "android.os.Build\$VERSION"
                val cls = Class.forName(ver)
                val fld = cls.getField("SDK_INT")
                val v = fld.get(null)
                (v as? Int)
            } catch (_: Throwable) {
                null
            }
        }?.takeIf { it > 0 }
    }

}
