/*
 * Names the two storage backends a key-value store can be built on.
 */
package com.pelsavio.simplekv

enum class StorageType {
  MMKV,
  SHARE_PERF,
}
