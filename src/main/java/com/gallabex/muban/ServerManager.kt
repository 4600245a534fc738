package com.gallabex.muban

import android.content.Context
import com.yanzhenjie.andserver.AndServer
import com.yanzhenjie.andserver.Server
import java.util.concurrent.TimeUnit

/**
 * The built-in web server on port 8070; AppConfig gives it the app's assets/json as its website.
 */
class ServerManager(context: Context) {
    private val server: Server = AndServer.webServer(context)
        .port(8070)
        .timeout(10, TimeUnit.SECONDS)
        .build()

    fun startServer() {
        // A second call while the server runs does nothing; only a stopped server is started.
        if (!server.isRunning) server.startup()
    }
}
