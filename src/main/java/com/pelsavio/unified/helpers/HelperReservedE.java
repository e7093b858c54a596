/*
 * Declares an empty final class with no fields or methods.
 */
package com.pelsavio.unified.helpers;

public final class HelperReservedE {
}
