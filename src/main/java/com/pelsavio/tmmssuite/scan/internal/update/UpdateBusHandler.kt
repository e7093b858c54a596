/*
 * Declares an empty internal class; UpdatePatternTask posts new instances to Scan.bus.
 */
package com.pelsavio.tmmssuite.scan.internal.update

internal class UpdateBusHandler
