/*
 * Presents a MapBuilder's entries as a mutable set view whose reads and removals go straight to
 * the builder, so changes show in both. The file-level suppression lets it call the builder's
 * internal members, and AbstractEntrySet routes contains and remove into the two hooks below.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.collections

import kotlin.collections.MutableMap.MutableEntry
import kotlin.collections.builders.MapBuilder

internal class MapBuilderEntries<K, V>(private val backing: MapBuilder<K, V>) :
  AbstractEntrySet<MutableEntry<K, V>, K, V>() {

  /**
   * Every entry lookup made through the inherited contains lands here.
   */
  override fun containsEntryImpl(element: Map.Entry<K, V>): Boolean = backing.containsEntry(element)

  override fun removeEntryImpl(element: Map.Entry<*, *>): Boolean = backing.removeEntry(element)

  override val size: Int
    get() = backing.size

  override fun isEmpty(): Boolean = backing.isEmpty()

  override fun containsAll(elements: Collection<MutableEntry<K, V>>): Boolean =
    backing.containsAllEntries(elements)

  override fun iterator(): MutableIterator<MutableEntry<K, V>> = backing.entriesIterator()

  override fun clear() = backing.clear()

  /**
   * A view cannot insert entries, so both add methods throw.
   */
  override fun add(element: MutableEntry<K, V>): Boolean = throw UnsupportedOperationException()

  override fun addAll(elements: Collection<MutableEntry<K, V>>): Boolean = throw UnsupportedOperationException()

  override fun removeAll(elements: Collection<MutableEntry<K, V>>): Boolean {
    // Checking first makes a read-only builder fail even when no entry would match and the
    // inherited loop would remove nothing.
    backing.checkIsMutable()
    return super.removeAll(elements)
  }


  override fun retainAll(elements: Collection<MutableEntry<K, V>>): Boolean {
    backing.checkIsMutable()
    return super.retainAll(elements)
  }
}
