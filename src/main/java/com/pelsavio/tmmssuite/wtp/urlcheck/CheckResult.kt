/*
 * Three-way outcome of a URL check, including an unknown case.
 */
package com.pelsavio.tmmssuite.wtp.urlcheck

enum class CheckResult {
    RESULT_TRUE,
    RESULT_FALSE,
    RESULT_UNKNOW
}
