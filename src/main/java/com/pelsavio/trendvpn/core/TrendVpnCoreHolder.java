/*
 * Declares an empty final class with no fields or methods.
 */
package com.pelsavio.trendvpn.core;

public final class TrendVpnCoreHolder {
}
