/*
 * Exception subclass that carries only a message string and adds no fields.
 */
package com.pelsavio.android.base.util

class Base64DecoderException(s: String) : Exception(s) {
    companion object {
        private const val serialVersionUID = 1L
    }

}
