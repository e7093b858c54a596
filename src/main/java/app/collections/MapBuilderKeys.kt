/*
 * Presents a MapBuilder's keys as a mutable set view, with lookups, iteration, clearing and
 * removal going through the builder, so removing a key removes its entry.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.collections

import kotlin.collections.builders.MapBuilder

internal class MapBuilderKeys<E>(private val backing: MapBuilder<E, *>) : AbstractMutableSet<E>() {
  override val size: Int
    get() = backing.size

  override fun isEmpty(): Boolean = backing.isEmpty()

  override fun contains(element: E): Boolean = backing.containsKey(element)

  override fun iterator(): MutableIterator<E> = backing.keysIterator()

  override fun clear(): Unit = backing.clear()

  /**
   * A key alone carries no value to store, so adding throws.
   */
  override fun add(element: E): Boolean = throw UnsupportedOperationException()

  override fun addAll(elements: Collection<E>): Boolean = throw UnsupportedOperationException()

  /**
   * Any non-negative result from removeKey counts as a removal; a negative one means the key was
   * absent.
   */
  override fun remove(element: E): Boolean = backing.removeKey(element) >= 0

  override fun removeAll(elements: Collection<E>): Boolean {
    // Fails up front on a read-only builder, even if nothing would be removed.
    backing.checkIsMutable()
    return super.removeAll(elements)
  }

  override fun retainAll(elements: Collection<E>): Boolean {
    backing.checkIsMutable()
    return super.retainAll(elements)
  }
}
