/*
 * Chooses whether an SD card scan covers all files or APKs only.
 */
package com.pelsavio.tmmssuite.scan.constants

enum class SdCardScanOption(val value: Int) {
	ALL_FILES(1),
	ONLY_APKS(2)
}
