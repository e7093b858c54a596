/*
 * Pairs a possibly null accessibility node with an integer index.
 */
package com.pelsavio.android.base.accessibility

import android.view.accessibility.AccessibilityNodeInfo

class NodeRecord(
  val node: AccessibilityNodeInfo?,
  val index: Int
)
