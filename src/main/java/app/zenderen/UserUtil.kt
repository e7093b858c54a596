package app.zenderen

import android.os.Process

object UserUtil {
    private const val PER_USER_RANGE = 100000

    /** Android user id of this process: 0 for the owner, above 0 for secondary users and work profiles. */
    @JvmStatic
    fun getUserId(): Int = Process.myUid() / PER_USER_RANGE
}
