// Stand-in for the photo guide API server (not reachable here): serves GET /guides, the guide list
// (ApiGuide JSON), from a data file, on this machine's loopback address.
package kr.co.ixbetor.guideserver

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress

class GuideServer(private val dataFile: File = File("stubs/guideserver/guides.json"), port: Int = 0) {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    /** The base URL to hand to the guide API setting, ending in "/". */
    val url: String get() = "http://127.0.0.1:${server.address.port}/"

    init {
        server.createContext("/guides") { exchange ->
            val body = if (exchange.requestMethod == "GET" && exchange.requestURI.path == "/guides") dataFile.readBytes() else null
            exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
            exchange.sendResponseHeaders(if (body != null) 200 else 404, body?.size?.toLong() ?: -1)
            body?.let { exchange.responseBody.write(it) }
            exchange.close()
        }
        server.start()
    }

    fun stop() = server.stop(0)
}
