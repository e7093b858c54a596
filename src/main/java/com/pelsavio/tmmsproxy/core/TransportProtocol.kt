/*
 * Lists the transport protocols the proxy core can be set up with.
 */
package com.pelsavio.tmmsproxy.core

enum class TransportProtocol {
    TCP,

    UDT
}
