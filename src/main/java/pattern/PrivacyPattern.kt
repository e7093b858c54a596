package pattern

import java.math.BigInteger

/** One <privacy> item of the bitmap pattern: the leak bit mask, its name, text, OS and level (1 low .. 3 high). */
data class PrivacyPattern(
    var number: BigInteger? = null,
    var name: String? = null,
    var description: String? = null,
    var os: String? = null,
    var securityLevel: Int = 0
)
