/*
 * States of a scan: initial, finished, or stopped by an error.
 */
package com.pelsavio.tmmssuite.scan.constants

enum class ScanStatus {
	INIT,
	FINISHED,
	ERROR_STOPPED
}
