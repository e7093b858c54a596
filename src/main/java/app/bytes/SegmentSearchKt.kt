/*
 * Maps a byte position to the segment holding it by binary search over the directory of a
 * SegmentedByteString, which okio reads through internal members.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.bytes

import okio.SegmentedByteString

internal fun segmentIndexFor(string: SegmentedByteString, pos: Int): Int {
  val index = binarySearchInts(string.directory, pos + 1, 0, string.segments.size)
  // A miss returns -(insertion + 1), so inv() yields the insertion point: with entries 3 and 7,
  // pos 3 searches 4, gets -2, and returns segment 1.
  return if (index >= 0) index else index.inv()
}

internal fun binarySearchInts(array: IntArray, value: Int, fromIndex: Int, toIndex: Int): Int {
  var low = fromIndex
  var high = toIndex - 1

  while (low <= high) {
    val mid = (low + high).ushr(1)
    val midVal = array[mid]
    when {
      midVal < value -> low = mid + 1
      midVal > value -> high = mid - 1
      else -> return mid // key found
    }
  }
  return -(low + 1)  // key not found
}
