// Stand-in for Drasalor's backend (the real server can't be had): one loopback socket server that
// answers from what it is given. GET {base}/i18n/{code} serves the pack put in [langpacks];
// POST {base}/rpc/{method} answers {"method", "body"} with the body it got; a WebSocket upgrade on
// any path echoes each text/binary frame and gets what [push] sends; other GETs serve [files] with Range support.
// [token] guards i18n and rpc (401 when the bearer token differs); a file may carry its own token.
package com.drasalor.backend

import java.io.BufferedInputStream
import java.io.DataInputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.MessageDigest
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

class BackendStandIn(var token: String = "token") {
    class Request(val method: String, val path: String, val headers: Map<String, String>, val body: String)
    class Served(val bytes: ByteArray, val token: String?)

    val langpacks = ConcurrentHashMap<String, String>()
    val files = ConcurrentHashMap<String, Served>()
    /** Every request, in arrival order; header names are lower case. */
    val requests = CopyOnWriteArrayList<Request>()
    private lateinit var server: ServerSocket
    private val sockets = CopyOnWriteArrayList<OutputStream>()

    /** Sends [text] as a text frame to every connected WebSocket, as the server pushes an event. */
    fun push(text: String) = sockets.forEach { runCatching { frame(it, 1, text.toByteArray()) } }

    /** http://127.0.0.1:port; WebSockets are ws://127.0.0.1:port/any-path. */
    val base get() = "http://127.0.0.1:${server.localPort}"
    val wsBase get() = "ws://127.0.0.1:${server.localPort}"

    fun serve(path: String, bytes: ByteArray, token: String? = null) {
        files[path] = Served(bytes, token)
    }

    fun start(): BackendStandIn {
        server = ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))
        thread(isDaemon = true, name = "backend-stand-in") {
            while (!server.isClosed) {
                val s = runCatching { server.accept() }.getOrNull() ?: break
                thread(isDaemon = true) { s.use { runCatching { handle(it) } } }
            }
        }
        return this
    }

    fun stop() = server.close()

    private fun handle(s: Socket) {
        val input = DataInputStream(BufferedInputStream(s.getInputStream()))
        val out = s.getOutputStream()
        val (method, path) = line(input).split(" ").let { it[0] to it[1] }
        val headers = HashMap<String, String>()
        while (true) {
            val h = line(input).takeIf { it.isNotEmpty() } ?: break
            headers[h.substringBefore(':').trim().lowercase()] = h.substringAfter(':').trim()
        }
        val body = ByteArray(headers["content-length"]?.toInt() ?: 0).also { input.readFully(it) }
        requests.add(Request(method, path, headers, String(body)))
        val bearer = headers["authorization"]?.removePrefix("Bearer ")
        val key = headers["sec-websocket-key"]
        when {
            key != null -> websocket(key, input, out)
            path.startsWith("/i18n/") || path.startsWith("/rpc/") -> when {
                bearer != token -> respond(out, 401, "Unauthorized", "unauthorized".toByteArray())
                path.startsWith("/rpc/") -> respond(out, 200, "OK", org.json.JSONObject()
                    .put("method", path.removePrefix("/rpc/")).put("body", String(body)).toString().toByteArray())
                else -> langpacks[path.removePrefix("/i18n/")]
                    ?.let { respond(out, 200, "OK", it.toByteArray()) }
                    ?: respond(out, 404, "Not Found", ByteArray(0))
            }
            else -> file(files[path.substringBefore('?')], bearer, headers["range"], out)
        }
    }

    private fun file(f: Served?, bearer: String?, range: String?, out: OutputStream) {
        if (f == null) return respond(out, 404, "Not Found", ByteArray(0))
        if (f.token != null && bearer != f.token) return respond(out, 401, "Unauthorized", ByteArray(0))
        val size = f.bytes.size
        // Only the first bytes=from-to range is used. A suffix range such as bytes=-100, which
        // HTTP allows, does not match, so the whole body comes back with 200.
        val m = range?.let { Regex("bytes=(\\d+)-(\\d*)").find(it) }
            ?: return respond(out, 200, "OK", f.bytes)
        val from = m.groupValues[1].toInt()
        val to = m.groupValues[2].toIntOrNull()?.coerceAtMost(size - 1) ?: (size - 1)
        if (from >= size) return respond(out, 416, "Range Not Satisfiable", ByteArray(0), "Content-Range: bytes */$size")
        respond(out, 206, "Partial Content", f.bytes.copyOfRange(from, to + 1), "Content-Range: bytes $from-$to/$size")
    }

    private fun respond(out: OutputStream, code: Int, reason: String, body: ByteArray, extra: String? = null) {
        // Every reply carries Connection: close, so there is no HTTP keep-alive and each request
        // takes its own connection.
        val head = "HTTP/1.1 $code $reason\r\nContent-Length: ${body.size}\r\nConnection: close\r\n" +
            (extra?.let { "$it\r\n" } ?: "") + "\r\n"
        out.write(head.toByteArray())
        out.write(body)
        out.flush()
    }

    private fun websocket(key: String, input: DataInputStream, out: OutputStream) {
        val accept = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1")
            .digest((key + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").toByteArray()))
        synchronized(out) {
            sockets += out
            out.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n" +
                "Sec-WebSocket-Accept: $accept\r\n\r\n").toByteArray())
            out.flush()
        }
        try { while (true) {
            // The FIN bit is dropped and continuation frames (opcode 0) match no branch, so a
            // WebSocket message sent in fragments is not echoed as one.
            val op = input.readUnsignedByte() and 0x0f
            val b1 = input.readUnsignedByte()
            val len = when (val l = b1 and 0x7f) {
                126 -> input.readUnsignedShort().toLong()
                127 -> input.readLong()
                else -> l.toLong()
            }
            val mask = ByteArray(if (b1 and 0x80 != 0) 4 else 0).also { input.readFully(it) }
            val data = ByteArray(len.toInt()).also { input.readFully(it) }
            if (mask.isNotEmpty()) for (i in data.indices) data[i] = (data[i].toInt() xor mask[i % 4].toInt()).toByte()
            when (op) {
                1, 2 -> frame(out, op, data)
                8 -> return frame(out, 8, data)
                9 -> frame(out, 10, data)
            }
        } } finally { sockets -= out }
    }

    // One unmasked final frame, as a server sends.
    private fun frame(out: OutputStream, op: Int, data: ByteArray) = synchronized(out) {
        out.write(0x80 or op)
        when {
            data.size < 126 -> out.write(data.size)
            data.size < 65536 -> { out.write(126); out.write(data.size shr 8); out.write(data.size and 0xff) }
            else -> { out.write(127); out.write(ByteArray(4)); for (sh in 24 downTo 0 step 8) out.write(data.size shr sh) }
        }
        out.write(data)
        out.flush()
    }

    private fun line(input: DataInputStream): String {
        val sb = StringBuilder()
        while (true) {
            val c = input.read()
            if (c < 0 || c == '\n'.code) return sb.toString().trimEnd('\r')
            sb.append(c.toChar())
        }
    }
}
