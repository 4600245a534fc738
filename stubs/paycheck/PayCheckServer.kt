// Stand-in for the pay-check server (www.paycheck.example), which cannot be had here: serves
// /panduanzhifu/guqin1.php and answers {"status":"unpaid"}, or {"status":"payed"} once a test sets payed.
package paycheck

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress

object PayCheckServer {
    @Volatile
    var payed = false
    private var server: HttpServer? = null

    @Synchronized
    fun start(port: Int = 80) {
        if (server != null) return
        server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
            createContext("/panduanzhifu/guqin1.php") { exchange ->
                val body = """{"status":"${if (payed) "payed" else "unpaid"}"}""".toByteArray()
                exchange.sendResponseHeaders(200, body.size.toLong())
                exchange.responseBody.use { it.write(body) }
            }
            start()
        }
    }
}
