/*
 * Declares keyed put, get and remove operations, with getValue taking a type hint.
 */
package kvstore

interface ValueAccess {
    fun putValue(key: String, value: Any)
    fun getValue( key: String, valueType: Any? ): Any?
    fun remove(key: String)
}
