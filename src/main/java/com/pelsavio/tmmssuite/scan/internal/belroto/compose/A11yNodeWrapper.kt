/*
 * Carries a nullable accessibility node, a nullable node list and an isList flag.
 */
package com.pelsavio.tmmssuite.scan.internal.belroto.compose

import android.view.accessibility.AccessibilityNodeInfo

data class A11yNodeWrapper(val isList: Boolean, val node: AccessibilityNodeInfo?, val list: ArrayList<AccessibilityNodeInfo>?)
