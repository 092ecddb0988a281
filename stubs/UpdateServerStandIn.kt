// Stand-in for the app's update server (UPDATE_MANIFEST_URL), which can't be had in tests.
// Written from AppUpdater's calls alone: a GET returns the file under [root] at the request path,
// whole (200) or, for a "Range: bytes=a-b" header, that slice (206 with Content-Range; 416 past
// the end). It listens where UPDATE_MANIFEST_URL points (port 443 for https); surefire's settings
// map that host name to this machine (jdk.net.hosts.file) and trust its certificate, generated at
// build time into the key store named by the update.server.keystore property.
// It records the Range headers it saw, and with [cutAt] it cuts the one response that reaches
// that file offset there, closing the connection as a network failure would.
package app.zenlato.stubs

import app.zenlato.UPDATE_MANIFEST_URL
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URI
import java.security.KeyStore
import java.util.concurrent.CopyOnWriteArrayList
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

class UpdateServerStandIn(private val root: File, private var cutAt: Long? = null) : AutoCloseable {
    val ranges: MutableList<String> = CopyOnWriteArrayList()
    private val server: HttpsServer

    init {
        val password = System.getProperty("update.server.storepass").toCharArray()
        val keys = KeyStore.getInstance("PKCS12").apply {
            File(System.getProperty("update.server.keystore")).inputStream().use { load(it, password) }
        }
        // The first TLS provider: under Robolectric that is Conscrypt, as for the app's own client
        // (SunJSSE's engine fails to initialise beside it).
        val tls = SSLContext.getInstance("TLS").apply {
            val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
            init(keyManagers.apply { init(keys, password) }.keyManagers, null, null)
        }
        val address = URI(UPDATE_MANIFEST_URL)
        server = HttpsServer.create(InetSocketAddress(address.host, address.port.takeIf { it > 0 } ?: 443), 0)
        server.httpsConfigurator = HttpsConfigurator(tls)
        server.createContext("/") { exchange -> try { serve(exchange) } finally { exchange.close() } }
        server.start()
    }

    private fun serve(exchange: HttpExchange) {
        val file = File(root, exchange.requestURI.path)
        exchange.responseHeaders.add("Connection", "close")
        if (!file.isFile) return exchange.sendResponseHeaders(404, -1)
        val bytes = file.readBytes()
        val range = exchange.requestHeaders.getFirst("Range")?.also(ranges::add)
        val match = range?.let { Regex("""bytes=(\d+)-(\d*)""").matchEntire(it) }
        val start = match?.groupValues?.get(1)?.toInt() ?: 0
        val end = match?.groupValues?.get(2)?.toIntOrNull()?.coerceAtMost(bytes.size - 1) ?: (bytes.size - 1)
        if (start > end) {
            exchange.responseHeaders.add("Content-Range", "bytes */${bytes.size}")
            return exchange.sendResponseHeaders(416, -1)
        }
        if (match != null) exchange.responseHeaders.add("Content-Range", "bytes $start-$end/${bytes.size}")
        exchange.sendResponseHeaders(if (match != null) 206 else 200, (end - start + 1).toLong())
        val cut = cutAt?.takeIf { it in start..end }?.toInt()
        if (cut == null) return exchange.responseBody.write(bytes, start, end - start + 1)
        cutAt = null
        exchange.responseBody.write(bytes, start, cut - start)
        exchange.responseBody.flush()
        // Closing the exchange short of the announced length makes the server drop the connection.
        exchange.close()
    }

    override fun close() = server.stop(0)
}
