/*
 * Unchecked exception whose message names the transport protocol that a caller could not handle,
 * formatted through its enum name.
 */
package com.pelsavio.tmmsproxy.core

class UnknownTransportProtocolException(protocol: TransportProtocol) : RuntimeException(String.format("Unknown TransportProtocol: %1\$s", protocol)) {

    companion object {
        /**
         * `serialVersionUID` of the class instances.
         */
        private const val serialVersionUID: Long = 1
    }
}
