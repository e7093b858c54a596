/*
 * Declares an empty class with no members, state or behavior.
 */
package com.pelsavio.tmmssuite.scan.internal.core

class ScanCorePlaceholder
