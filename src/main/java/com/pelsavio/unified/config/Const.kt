/*
 * Holds shared constants: a nested enum with two product code values.
 */
package com.pelsavio.unified.config

class Const {
    enum class ProductCode {
        SAAS,
        DALVAVAN
    }
}
