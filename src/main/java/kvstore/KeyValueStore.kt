/*
 * Each default method builds a new proxy around this store through getProxy and forwards the call
 * to it. The one exception is getFileName, which answers directly with the implementing class's
 * simple name.
 */
package kvstore

import java.util.HashSet

interface KeyValueStore {

    /**
     * The proxy is built anew on every call, so no proxy is kept between calls.
     */
    fun set(value: Any?): Unit = getProxy().set(value)
    fun get(): Any = getProxy().get()

    // Wraps this store in a proxy that performs the actual storage calls
    fun getProxy(): KeyValueStore = ProxyBuilder().run {
        setTarget(this@KeyValueStore)
        build() as KeyValueStore
    }

    fun reset(): Unit = getProxy().reset()
    fun getBoolean(): Boolean = getProxy().getBoolean()
    fun getInt(): Int = getProxy().getInt()
    fun getLong(): Long = getProxy().getLong()
    fun getString(): String = getProxy().getString()
    fun getHashSet(): HashSet<Any> = getProxy().getHashSet()
    fun getFileName(): String = this.javaClass.simpleName


    fun increase(): Int = getProxy().increase()
}
