/*
 * Declares an empty internal class with no members or behavior of its own.
 */
package com.pelsavio.tmmssuite.scan.internal.update

internal class UpdateModule
