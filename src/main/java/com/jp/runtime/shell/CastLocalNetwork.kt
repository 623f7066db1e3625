/*
 * Picks the phone's Wi-Fi or Ethernet network and derives its IPv4 address and interface from it,
 * so that cast sockets and HTTP connections can be pinned there. No state is kept, and every call
 * queries ConnectivityManager again. wifiIpv4 and wifiInterface default to wifiNetwork, so they
 * describe the same network unless a caller passes a different one.
 */
package com.jp.runtime.shell

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import java.net.DatagramSocket
import java.net.HttpURLConnection
import java.net.Inet4Address
import java.net.InetAddress
import java.net.NetworkInterface
import java.net.URL

/**
 * 找到手机连着的局域网网络，投屏用的连接和 socket 走它，不走默认出口网络。
 *
 * 有线或 Wi-Fi 都算；都没有时返回 null。只读系统连接服务。
 */
internal object CastLocalNetwork {

    fun wifiNetwork(context: Context): Network? {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: return null
        // 当前活动网络就是局域网，直接用它。
        cm.activeNetwork?.takeIf { isLan(cm, it) }?.let { return it }
        // 否则在其它网络里找局域网。
        return cm.allNetworks.firstOrNull { isLan(cm, it) }
    }

    private fun isLan(cm: ConnectivityManager, network: Network): Boolean {
        // A network with no capabilities, such as one that has already disconnected, counts as not
        // LAN.
        val caps = cm.getNetworkCapabilities(network) ?: return false
        return caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
            caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
    }

    /** 手机在局域网上的 IPv4。 */
    fun wifiIpv4(context: Context, network: Network? = wifiNetwork(context)): InetAddress? {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: return null
        val net = network ?: return null
        // IPv6 and loopback addresses are skipped, and the first IPv4 address in link order is
        // returned; null if there is none.
        return cm.getLinkProperties(net)?.linkAddresses
            ?.map { it.address }
            ?.firstOrNull { it is Inet4Address && !it.isLoopbackAddress }
    }

    /** 和 [wifiIpv4] 读的是同一个网络的链接属性，取其接口。 */
    fun wifiInterface(context: Context, network: Network? = wifiNetwork(context)): NetworkInterface? {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: return null
        val name = cm.getLinkProperties(network ?: return null)?.interfaceName ?: return null
        // A lookup that throws yields null rather than an error.
        return runCatching { NetworkInterface.getByName(name) }.getOrNull()
    }

    /** 是否找得到可用的局域网网络。 */
    fun isLanUsable(context: Context): Boolean = wifiNetwork(context) != null

    /** 把 socket 绑到局域网网络；绑定失败就忽略。 */
    fun bindSocket(context: Context, socket: DatagramSocket) {
        // A missing network or a failed bind leaves the socket on its default route.
        runCatching { wifiNetwork(context)?.bindSocket(socket) }
    }

    /** 开往 [url] 的连接：有局域网就绑它，没有就走默认网络。 */
    fun openConnection(context: Context, url: String): HttpURLConnection {
        val target = URL(url)
        val network = wifiNetwork(context)
        // The result is cast to HttpURLConnection, so the URL is expected to be http or https.
        return (network?.openConnection(target) ?: target.openConnection()) as HttpURLConnection
    }
}
