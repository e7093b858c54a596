/*
 * Builds on the suppression platform hooks to choose the default random source. On SDK 34 and
 * above, or when no SDK level can be read, it returns a ThreadLocalRandomProvider; otherwise it
 * uses the inherited choice.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.random2

import app.random.ThreadLocalRandomProvider
import app.suppress.PlatformSuppression
import kotlin.random.Random

open class PlatformRandom : PlatformSuppression() {

    override fun defaultPlatformRandom(): Random {
        return if (isSdkAtLeast(34)) {
            ThreadLocalRandomProvider()
        } else {
            super.defaultPlatformRandom()
        }
    }

    private fun isSdkAtLeast(needed: Int): Boolean {
        // A null level counts as new enough, so a plain JVM also gets the thread-local provider.
        // For example, SDK 33 gives false and falls back to super.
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
