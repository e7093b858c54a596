package pattern

import java.math.BigInteger

/** One <behavior> item of the bitmap pattern: the behaviour bit mask and its label. */
data class BehaviorPattern(
    var number: BigInteger? = null,
    var label: String? = null
)
