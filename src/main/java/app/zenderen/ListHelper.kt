/*
 * Copies a nullable list into a new mutable list; null yields an empty one.
 */
package app.zenderen

object ListHelper {
    @JvmStatic
    fun <E> toListOrEmpty(list: List<E>?): List<E> {
        return list?.toMutableList() ?: emptyList<E>().toMutableList()
    }
}
