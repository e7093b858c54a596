/*
 * Protection levels with numeric codes, where 1 is the highest and 3 the lowest.
 */
package com.pelsavio.tmmssuite.scan.constants

enum class ProtectionLevel(val value: Int) {
	HIGH(1),
	MEDIUM(2),
	LOW(3);

}
