/*
 * Reads an on/off flag from a named MMKV store; a missing key counts as off.
 */
package app.symenix

import com.tencent.mmkv.MMKV

object SymeNixStore {

    @JvmField
    val store = MMKV.mmkvWithID("fraud_buster_mmkv")!!

    @JvmStatic
    fun isEnabled(): Boolean {
        return store.getBoolean("fraud_buster_status", false)
    }
}
