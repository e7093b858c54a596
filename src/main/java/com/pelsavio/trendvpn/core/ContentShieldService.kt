package com.pelsavio.trendvpn.core

private const val DNS_OVER_TLS_PORT = 853
private const val CHECK_TIME_THRESHOLD = 16 * 1000

/**
 * Well-known public resolver addresses.
 */
internal val PUBLIC_HTTP_DNS = listOf("8.8.8.8", "8.8.4.4", "9.9.9.9", "1.1.1.1", "4.2.2.1", "4.2.2.2")
