package com.example.mygps_rtk2

import android.util.Base64
import kotlinx.coroutines.delay
import java.net.Socket

suspend fun MainActivity.checkNtripServerWithDetailBody(
    host: String, mount: String, port: Int, user: String, pass: String, seconds: Int
): Boolean {
    log("서버 접속: $host (Mount: $mount)")
    var socket: Socket? = null
    return try {
        socket = Socket(host, port)
        socket.soTimeout = 10000
        val out = socket.getOutputStream()
        // This output stream is exposed only while the check runs; finally always clears it.
        ntripOutputStream = out
        val auth = Base64.encodeToString("${user}:${pass}".toByteArray(), Base64.NO_WRAP)
        val request = "GET /${mount} HTTP/1.0\r\nUser-Agent: NTRIP CheckClient\r\nAuthorization: Basic ${auth}\r\nConnection: close\r\n\r\n"
        out.write(request.toByteArray()); out.flush()

        val nIn = socket.getInputStream()
        val bOut = btSocket?.outputStream
        var success = false
        var bytesSum = 0L
        val start = System.currentTimeMillis()
        val buf = ByteArray(2048)

        // Runs until the diagnosis stops or the window ends, e.g. seconds = 20 gives 20000 ms.
        while (isDiagnosisRunning && System.currentTimeMillis() - start < seconds * 1000) {
            // Reads only what is already available, then waits 100 ms, so the loop never blocks on
            // read.
            if (nIn.available() > 0) {
                val r = nIn.read(buf)
                if (r > 0) {
                    val resp = String(buf, 0, r)
                    // The reply's header is not RTCM: only the bytes after it are sent on and counted.
                    var skip = 0
                    // Either an HTTP "200 OK" or an "ICY 200" reply marks success; a source table does not.
                    if (!success && !resp.startsWith("SOURCETABLE") && (resp.contains("200 OK") || resp.contains("ICY 200"))) {
                        success = true
                        skip = resp.indexOf("\r\n\r\n").let { if (it >= 0) it + 4 else resp.indexOf("\r\n") + 2 }
                    }
                    bOut?.write(buf, skip, r - skip)
                    bytesSum += r - skip
                    if (bytesSum % 5 == 0L) log("RTCM 수신: ${r - skip} bytes (누적: ${bytesSum/1024}KB)")
                }
            }
            delay(100)
        }
        // Passes only with both a success reply and some bytes received after its header.
        success && bytesSum > 0
    } catch (e: Exception) {
        log("서버 진단 오류: ${e.message}")
        false
    } finally {
        ntripOutputStream = null
        socket?.close()
    }
}
