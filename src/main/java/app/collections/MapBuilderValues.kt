/*
 * Presents a MapBuilder's values as a mutable collection view. Lookups, iteration, clearing and
 * removal all go through the builder, so dropping a value drops the entry that holds it.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.collections

import kotlin.collections.builders.MapBuilder

internal class MapBuilderValues<V>(private val backing: MapBuilder<*, V>) : AbstractMutableCollection<V>() {

  override val size: Int
    get() = backing.size

  override fun isEmpty(): Boolean = backing.isEmpty()

  override fun contains(element: V): Boolean = backing.containsValue(element)

  override fun clear(): Unit = backing.clear()

  /**
   * A value alone has no key to store under, so adding throws.
   */
  override fun add(element: V): Boolean = throw UnsupportedOperationException()

  override fun addAll(elements: Collection<V>): Boolean = throw UnsupportedOperationException()

  override fun iterator(): MutableIterator<V> = backing.valuesIterator()

  override fun remove(element: V): Boolean = backing.removeValue(element)

  override fun removeAll(elements: Collection<V>): Boolean {
    // Fails up front on a read-only builder, even if nothing would be removed.
    backing.checkIsMutable()
    return super.removeAll(elements)
  }

  override fun retainAll(elements: Collection<V>): Boolean {
    backing.checkIsMutable()
    return super.retainAll(elements)
  }
}
