/*
 * Decides whether a block entry came from a listed social app: isSocialUrl needs the package in
 * socialPackages, the entry's score to equal the fixed value in isSecureFlag, and some byte of its
 * category to be listed. mBlocked is shared mutable state; while it is null, one built-in byte
 * value is used instead.
 */
package app.url.utils

import app.risk.BlockInfo

object WtpUrlFilter {

    val socialPackages = listOf(
            "com.google.android.gm",
            "com.twitter.android",
            "com.facebook.lite",
            "com.instagram.android",
            "com.snapchat.android",
            "jp.naver.line.android"
    )

    var mBlocked: Array<Int>? = null




    fun isSocialPackage(pkg: String?): Boolean {
        return if (pkg==null || pkg.isEmpty()) false else socialPackages.contains(pkg)
    }

    fun isSecureFlag(i: Int): Boolean {
        return i == 71
    }

    fun containsBlockedByte(i: Int): Boolean {
        val iArr = mBlocked
        for (i2 in 0..3) {
            // Takes byte i2 counting from the most significant, so 0x0A0B0C0D is checked as 0x0A,
            // 0x0B, 0x0C, then 0x0D.
            var i3 = i shl (i2 * 8) ushr 24
            if (iArr == null) {
                if (93 == i3) {
                    return true
                }
            } else {
                for (i4 in iArr.indices) {
                    if (iArr[i4] == i3) {
                        return true
                    }
                }
                continue
            }
        }
        return false
    }

    fun isSocialUrl(str: String?, wtpUrlEntry: BlockInfo): Boolean {
        return isSocialPackage(str) && isSecureFlag(wtpUrlEntry.score) && containsBlockedByte(wtpUrlEntry.category)
    }
}
