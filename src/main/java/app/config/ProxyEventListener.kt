/*
 * Receives proxy events: client and server requests and responses, the start and end of each
 * numbered request, TLS handshakes on both sides, bytes read from and written to servers, and
 * closed connections. Clients arrive as BaseModel and servers as ServerConfig, while handshake and
 * close events carry bare socket addresses.
 */
package app.config

import io.netty.handler.codec.http.HttpRequest
import io.netty.handler.codec.http.HttpResponse
import java.net.InetSocketAddress
import javax.net.ssl.SSLSession

interface ProxyEventListener {
    fun onClientRequest(client: BaseModel, request: HttpRequest)
    fun onClientResponse(client: BaseModel, response: HttpResponse)
    fun onServerRequest(server: ServerConfig, request: HttpRequest)
    fun onServerResponse(server: ServerConfig, response: HttpResponse)

    fun onRequestStart(client: BaseModel, requestID: Int)
    fun onRequestEnd(client: BaseModel, requestID: Int)

    fun onClientSslHandshake(client: InetSocketAddress, session: SSLSession)
    fun onServerSslHandshake(server: InetSocketAddress, session: SSLSession)

    fun onServerRead(server: ServerConfig, bytesRead: Int)
    fun onServerWrite(server: ServerConfig, bytesWritten: Int)

    fun onConnectionClosed(server: InetSocketAddress)
}
