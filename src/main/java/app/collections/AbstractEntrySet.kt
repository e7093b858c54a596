package app.collections

// Entry set base that routes membership checks and removal through entry-specific hooks.
internal abstract class AbstractEntrySet<E : Map.Entry<K, V>, K, V> : AbstractMutableSet<E>() {

    /**
     * This is final, so subclasses change membership only through containsEntryImpl.
     */
    final override fun contains(element: E): Boolean {
        return containsEntry(element)
    }

    final override fun remove(element: E): Boolean {
        return removeEntryImpl(element)
    }

    abstract fun containsEntryImpl(entry: Map.Entry<K, V>): Boolean

    /**
     * Takes Map.Entry<*, *>, so removal accepts entries of any type arguments.
     */
    abstract fun removeEntryImpl(entry: Map.Entry<*, *>): Boolean

    fun containsEntry(element: E): Boolean = containsEntryImpl(element)
}
