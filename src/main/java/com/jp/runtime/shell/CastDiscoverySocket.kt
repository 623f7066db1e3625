/*
 * Prepares the two multicast sockets used for discovery: a listener bound to a fixed port that
 * joins a group, and a search socket bound to an ephemeral port. Both set fixed options, run the
 * caller's configure callback before group or interface setup, and close the socket before
 * rethrowing any failure.
 */
package com.jp.runtime.shell

import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.MulticastSocket
import java.net.NetworkInterface
import java.net.SocketException

fun configureCastListenSocket(
    socket: MulticastSocket,
    address: InetAddress,
    ni: NetworkInterface?,
    port: Int = 1900,
    configure: (MulticastSocket) -> Unit
): MulticastSocket {
    try {
        socket.reuseAddress = true
        // The short timeout makes receive calls return often instead of blocking.
        socket.soTimeout = 150
        socket.bind(InetSocketAddress(port))
        configure(socket)
        // Without an interface, the single-argument join leaves the choice of interface to the
        // system.
        if (ni != null) socket.joinGroup(InetSocketAddress(address, port), ni)
        else socket.joinGroup(address)
    } catch (e: Exception) {
        socket.close()
        throw e
    }
    return socket
}

fun configureCastSearchSocket(
    socket: MulticastSocket,
    address: InetAddress?,
    ni: NetworkInterface?,
    errorHandler: (String, Exception) -> Unit = { _, _ -> },
    configure: (MulticastSocket) -> Unit
): MulticastSocket {
    try {
        socket.reuseAddress = true
        socket.broadcast = true
        socket.soTimeout = 150
        try {
            socket.timeToLive = 4
        } catch (e: IOException) {
            // A TTL failure is reported to the error handler but does not stop setup.
            errorHandler("multicast TTL", e)
        }
        try {
            socket.bind(InetSocketAddress(address, 0))
        } catch (e: SocketException) {
            // Rethrows when there is no specific address to fall back from, or when the socket is
            // already bound.
            if (address == null || socket.isBound) throw e
            // Fall back to the wildcard address when the local address cannot be bound
            socket.bind(InetSocketAddress(0))
            errorHandler("local address", e)
        }
        configure(socket)
        if (ni != null) {
            try {
                socket.networkInterface = ni
            } catch (e: SocketException) {
                // An interface failure is reported, and the socket keeps its default interface.
                errorHandler("multicast interface", e)
            }
        }
    } catch (e: Exception) {
        socket.close()
        throw e
    }
    return socket
}
