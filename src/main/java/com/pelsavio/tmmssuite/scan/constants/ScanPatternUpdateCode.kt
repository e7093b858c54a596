/*
 * Result codes for a scan pattern update. Declaration order does not follow the numeric values, so
 * compare by value, not ordinal.
 */
package com.pelsavio.tmmssuite.scan.constants

enum class ScanPatternUpdateCode(val value: Int) {
	SUCCESS(10),
	CANCELED(21),
	NO_UPDATE_NEEDED(20),
	AUTO_UPDATE_DISABLED(22),
	NETWORK_NOT_SUITABLE(23),
	ANOTHER_UPDATE_RUNNING(26),
	INSUFFICIENT_MEMORY(27),
	NON_FATAL_RESULT(25),
	NETWORK_ERROR(30),
	INTERNAL_ERROR(31),
}
