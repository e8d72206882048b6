package com.evvitec.container

import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.WeakHashMap
import java.util.concurrent.Executors

/**
 * Server proxy HTTP lokal yang meneruskan koneksi ke upstream proxy pengguna
 * — termasuk upstream yang butuh login (username/password).
 *
 * Mendukung upstream HTTP proxy (CONNECT tunnel, auth Basic) dan SOCKS5 (user/pass).
 */
internal class LocalProxyServer(private val upstream: ProxySettings) {

    @Volatile private var running = false
    private var serverSocket: ServerSocket? = null
    private val pool = Executors.newCachedThreadPool { r ->
        Thread(r, "muse-proxy").apply { isDaemon = true }
    }

    /** Mulai server di port bebas. Return port-nya. */
    fun start(): Int {
        val ss = ServerSocket(0, 50, InetAddress.getByName(""))
        serverSocket = ss
        running = true
        pool.execute { acceptLoop(ss) }
        return ss.localPort
    }

    fun stop() {
        running = false
        try { serverSocket?.close() } catch (_: Exception) {}
        pool.shutdownNow()
    }

    private fun acceptLoop(ss: ServerSocket) {
        while (running) {
            val client = try { ss.accept() } catch (_: Exception) { if (!running) return; continue }
            pool.execute { handle(client) }
        }
    }

    private fun handle(client: Socket) {
        var upstreamSocket: Socket? = null
        try {
            client.soTimeout = 30_000
            val clientIn = BufferedInputStream(client.getInputStream())

            val headBytes = readHeader(clientIn) ?: run { client.close(); return }
            val head = String(headBytes, Charsets.ISO_8859_1)
            val lines = head.split("\r\n", "\n").filter { it.isNotEmpty() }
            if (lines.isEmpty()) { client.close(); return }

            val firstLine = lines[0].split(' ')
            if (firstLine.size < 2) { sendError(client, 400); client.close(); return }
            val method = firstLine[0].uppercase()
            val target = firstLine[1]
            val version = if (firstLine.size >= 3) firstLine[2] else "HTTP/1.1"

            // Tentukan host+port tujuan nyata.
            var destHost: String
            var destPort: Int
            var originPath: String // karakter path+query yang dipakai kalau relay non-CONNECT
            val isConnect = method == "CONNECT"
            if (isConnect) {
                // target = host:port
                val hp = parseAuthority(target, 443) ?: run { sendError(client, 400); client.close(); return }
                destHost = hp.first; destPort = hp.second; originPath = "/"
            } else {
                val u = try { java.net.URI(target) } catch (_: Exception) { null }
                if (u == null || u.host.isNullOrEmpty()) { sendError(client, 400); client.close(); return }
                destHost = u.host
                destPort = if (u.port > 0) u.port else if (u.scheme.equals("https", true)) 443 else 80
                originPath = (u.rawPath?.takeIf { it.isNotEmpty() } ?: "/") + (u.rawQuery?.let { "?$it" } ?: "")
            }

            // Connect ke upstream (tergantung tipe) lalu siapkan penerusan ke sini lewat.
            val upSocket = when (upstream.type) {
                ProxyType.HTTP -> openHttpUpstream(client, destHost, destPort, isConnect, lines)
                ProxyType.SOCKS5 -> openSocksUpstream(client, destHost, destPort, isConnect, lines, method, originPath, version)
            } ?: run { client.close(); return } // error balasan sudah dikirim ke client sebelum return null

            upstreamSocket = upSocket
            upSocket.soTimeout = 0 // matikan timeout buat relay
            client.soTimeout = 0
            val upIn = BufferedInputStream(upSocket.getInputStream())

            // Kalau HTTP-upstream CONNECT: BufferedInputStream yang membaca respons 200-nya
            // mungkin sudah menampung byte sesudahnya — pakai instans yang sama itu,
            // jadi nggak ada yang kebuang.
            val upInForRelay = pendingUpstreamInput.remove(upSocket) ?: upIn
            relay(client, clientIn, upSocket, upInForRelay)
        } catch (_: Exception) {
            try { sendError(client, 502) } catch (_: Exception) {}
        } finally {
            try { upstreamSocket?.close() } catch (_: Exception) {}
            try { client.close() } catch (_: Exception) {}
        }
    }

    /** Buka koneksi TCP mentah ke proxy upstream, atur timeout socket umum. */
    private fun connectToUpstream(): Socket {
        val s = Socket()
        s.connect(InetSocketAddress(upstream.host.trim(), upstream.port), 15_000)
        s.soTimeout = 30_000
        s.tcpNoDelay = true
        return s
    }

    // Dengan upstream HTTP, BufferedInputStream yang membaca respons CONNECT dari proxy
    // ("HTTP/1.1 200 ...\r\n\r\n") bisa sudah menampung byte sesudah header itu — kalau
    // nggak disimpan, byte itu hilang dan tunnel rusak.
    // Disimpan sementara di `pendingUpstreamInput` (per-socket, WeakHashMap biar otomatis
    // dibersihkan GC kalau socket dibuang tanpa sempat dipakai), lalu di handle()
    // dipakai untuk relay sebagai instans BufferedInputStream yang sama.
    // Untuk SOCKS5 upstream, handshake dilakukan dulu sampai sepenuhnya selesai (sampai
    // tunnel benar-benar nyambung ke target), baru balasan CONNECT/HTTP dikirim ke client
    // — relay nggak perlu tau bedanya. Gagal tunnel (misal auth ditolak, host nggak
    // kejangkau) = balas 502.
    private val pendingUpstreamInput = java.util.Collections.synchronizedMap(WeakHashMap<Socket, InputStream>())

    /** Return socket upstream siap relay (respons 200 ke client, CONNECT untuk HTTPS
     *  sudah diteruskan juga), atau null kalau gagal — error client sudah dibalas di sini. */
    private fun openHttpUpstream(
        client: Socket, destHost: String, destPort: Int,
        isConnect: Boolean, requestLines: List<String>
    ): Socket? {
        val up = connectToUpstream()
        val upOut = up.getOutputStream()
        if (isConnect) {
            val auth = authorityText(destHost, destPort)
            val req = buildString {
                append("CONNECT $auth HTTP/1.1\r\n")
                append("Host: $auth\r\n")
                append("Proxy-Connection: keep-alive\r\n")
                upstream.basicAuthHeader()?.let { append("Proxy-Authorization: $it\r\n") }
                append("\r\n")
            }
            upOut.write(req.toByteArray(Charsets.ISO_8859_1))
            upOut.flush()
            // Baca respon CONNECT upstream. Simpan instans BufferedInputStream ini (bukan
            // cuma isi byte header-nya) — kalau instans ini ternyata udah nyedot lebih
            // dari header (lihat penjelasan di atas pendingUpstreamInput), byte itu cuma bisa
            // dibaca lewat instans yang sama, bukan instans baru di handle().
            val upIn = BufferedInputStream(up.getInputStream())
            val statusBytes = readHeader(upIn)
            val status = statusBytes?.let { String(it, Charsets.ISO_8859_1) }?.lineSequence()?.firstOrNull()
                ?.split(' ')?.getOrNull(1)?.toIntOrNull()
            if (status == null || status != 200) {
                up.close(); sendError(client, 502); return null
            }
            pendingUpstreamInput[up] = upIn
            client.getOutputStream().write("HTTP/1.1 200 Connection Established\r\n\r\n".toByteArray(Charsets.ISO_8859_1))
            client.getOutputStream().flush()
        } else {
            // Plain HTTP: teruskan request (request-line asli + header) apa adanya
            // ke proxy HTTP upstream, dengan Connection: close — relay cuma menulis ulang
            // request pertama, jadi request berikutnya di koneksi yang sama nggak boleh ada.
            val req = StringBuilder()
            req.append(requestLines[0]).append("\r\n") // request-line asli
            for (i in 1 until requestLines.size) {
                val h = requestLines[i]
                val name = h.substringBefore(':').trim().lowercase()
                if (name in DROPPED_REQUEST_HEADERS) continue
                req.append(h).append("\r\n")
            }
            req.append("Connection: close\r\n")
            upstream.basicAuthHeader()?.let { req.append("Proxy-Authorization: $it\r\n") }
            req.append("\r\n")
            upOut.write(req.toString().toByteArray(Charsets.ISO_8859_1))
            upOut.flush()
        }
        return up
    }

    /** Sama bentuk kembaliannya dengan openHttpUpstream — lihat penjelasan di sana. Buka
     *  TCP ke proxy SOCKS, selesaikan handshake + username/password kalau dibutuhkan,
     *  lalu minta proxy tersambung ke host tujuan asli. Setelah selesai, protokol dari
     *  titik ini adalah TLS/HTTP mentah di tunnel yang sama — relay nggak perlu tau. */
    private fun openSocksUpstream(
        client: Socket, destHost: String, destPort: Int,
        isConnect: Boolean, requestLines: List<String>,
        method: String, originPath: String, version: String
    ): Socket? {
        val up = connectToUpstream()
        try {
            socksHandshake(up, destHost, destPort)
        } catch (_: Exception) {
            up.close(); sendError(client, 502); return null
        }
        if (isConnect) {
            client.getOutputStream().write("HTTP/1.1 200 Connection Established\r\n\r\n".toByteArray(Charsets.ISO_8859_1))
            client.getOutputStream().flush()
        } else {
            // Relay langsung request HTTP yang sama — origin-form (path) yang dipakai,
            // bukan absolute-form, karena koneksinya udah langsung ke server tujuan.
            // Host header harus ada: ditambahkan manual kalau request asli nggak punya
            // (misal HTTP/1.0). Connection: close, sama seperti di openHttpUpstream.
            val req = StringBuilder()
            req.append("$method $originPath $version\r\n")
            var hasHostHeader = false
            for (i in 1 until requestLines.size) {
                val h = requestLines[i]
                val name = h.substringBefore(':').trim().lowercase()
                if (name in DROPPED_REQUEST_HEADERS) continue
                if (name == "host") hasHostHeader = true
                req.append(h).append("\r\n")
            }
            if (!hasHostHeader) {
                req.append("Host: ${authorityText(destHost, destPort)}\r\n")
            }
            req.append("Connection: close\r\n")
            req.append("\r\n")
            val upOut = up.getOutputStream()
            upOut.write(req.toString().toByteArray(Charsets.ISO_8859_1))
            upOut.flush()
        }
        return up
    }

    /** Handshake SOCKS5 sisi client (auth username/password + CONNECT). Lempar exception
     *  kalau satupun langkah ditolak/tidak sesuai — pemanggil tangani dengan membalas
     *  502 lalu menutup koneksi. */
    private fun socksHandshake(up: Socket, destHost: String, destPort: Int) {
        val upOut = up.getOutputStream()
        val upIn = up.getInputStream()

        // Greeting: 0x05 (versi), 1 metode, 0x02 = username/password.
        if (upstream.username.isNotEmpty()) {
            upOut.write(byteArrayOf(0x05, 0x01, 0x02))
        } else {
            // Tanpa username: tawarkan metode 0x00 (tanpa autentikasi).
            upOut.write(byteArrayOf(0x05, 0x01, 0x00))
        }
        upOut.flush()
        val greetResp = readExact(upIn, 2)
        if (greetResp[0].toInt() != 0x05) throw java.io.IOException("SOCKS5: bad greeting")
        when (greetResp[1].toInt() and 0xff) {
            0x00 -> Unit // proxy setuju tanpa autentikasi
            0x02 -> {
                // RFC 1929 sub-negotiation.
                val u = upstream.username.toByteArray(Charsets.UTF_8)
                val p = upstream.password.toByteArray(Charsets.UTF_8)
                if (u.size > 255 || p.size > 255) throw java.io.IOException("SOCKS5: username/password too long")
                upOut.write(byteArrayOf(0x01, u.size.toByte()))
                upOut.write(u)
                upOut.write(byteArrayOf(p.size.toByte()))
                upOut.write(p)
                upOut.flush()
                val authResp = readExact(upIn, 2)
                if ((authResp[1].toInt() and 0xff) != 0x00) throw java.io.IOException("SOCKS5: username/password ditolak proxy")
            }
            else -> throw java.io.IOException("SOCKS5: metode login tidak didukung proxy")
        }

        // Request CONNECT (cmd=0x01).
        val reqAddr = ByteArrayOutputStream()
        reqAddr.write(0x05) // ver
        reqAddr.write(0x01) // cmd CONNECT
        reqAddr.write(0x00) // rsv
        val ipv4 = destHost.split('.')
        if (ipv4.size == 4 && ipv4.all { it.toIntOrNull()?.let { n -> n in 0..255 } == true }) {
            reqAddr.write(0x01) // ATYP IPv4
            for (part in ipv4) reqAddr.write(part.toInt())
        } else if (destHost.contains(':')) {
            reqAddr.write(0x04) // ATYP IPv6
            reqAddr.write(InetAddress.getByName(destHost).address)
        } else {
            val hostBytes = destHost.toByteArray(Charsets.UTF_8)
            if (hostBytes.size > 255) throw java.io.IOException("SOCKS5: hostname too long")
            reqAddr.write(0x03) // ATYP hostname (proxy yang DNS-in, bukan kita)
            reqAddr.write(hostBytes.size)
            reqAddr.write(hostBytes)
        }
        reqAddr.write((destPort shr 8) and 0xff)
        reqAddr.write(destPort and 0xff)
        upOut.write(reqAddr.toByteArray())
        upOut.flush()

        // Reply: VER REP RSV ATYP BND.ADDR BND.PORT.
        val head = readExact(upIn, 4)
        if (head[0].toInt() != 0x05) throw java.io.IOException("SOCKS5: bad reply")
        val rep = head[1].toInt() and 0xff
        if (rep != 0x00) throw java.io.IOException("SOCKS5: proxy menolak koneksi (kode $rep)")
        val atyp = head[3].toInt() and 0xff
        val addrLen = when (atyp) {
            0x01 -> 4
            0x04 -> 16
            0x03 -> readExact(upIn, 1)[0].toInt() and 0xff
            else -> throw java.io.IOException("SOCKS5: bad bound address")
        }
        readExact(upIn, addrLen + 2) // BND.ADDR + BND.PORT, dibuang — nggak dipakai
    }

    private fun authorityText(host: String, port: Int): String =
        if (host.contains(':')) "[$host]:$port" else "$host:$port"

    /** Baca sampai akhir header (CRLF CRLF atau LF LF). Return null kalau stream tertutup
     *  sebelum ada byte terbaca atau header terlalu besar; kalau tertutup di tengah,
     *  kembalikan yang sudah terbaca. */
    private fun readHeader(input: InputStream): ByteArray? {
        val buf = ByteArrayOutputStream()
        var matched = 0
        val pattern = byteArrayOf(0x0D, 0x0A, 0x0D, 0x0A)
        while (true) {
            // batasi ukuran header biar nggak nyangkut ke request raksasa
            if (buf.size() >= 64 * 1024) return null
            val b = input.read()
            if (b < 0) return if (buf.size() > 0) buf.toByteArray() else null
            buf.write(b)
            // posisi pattern yang cocok sejauh ini
            if (b.toByte() == pattern[matched]) matched++
            else {
                matched = if (b == 0x0D) 1 else 0
            }
            if (matched == 4) return buf.toByteArray()
            // Toleransi: kalau sudah berakhir dengan \n\n, cukup.
            val arr = buf.toByteArray()
            if (arr.size >= 2 && arr[arr.size - 2] == 0x0A.toByte() && arr[arr.size - 1] == 0x0A.toByte()) return arr
        }
    }

    private fun readExact(input: InputStream, count: Int): ByteArray {
        val buf = ByteArray(count)
        var off = 0
        while (off < count) {
            val n = input.read(buf, off, count - off)
            if (n < 0) throw java.io.IOException("Koneksi proxy terputus")
            off += n
        }
        return buf
    }

    /** Relay dua arah antara client dan socket upstream sampai keduanya habis. */
    private fun relay(client: Socket, clientIn: InputStream, upstreamSocket: Socket, upstreamIn: InputStream) {
        // upstream -> client di thread terpisah; ditunggu selesai sebelum socket ditutup handle()
        val upstreamToClient = pool.submit {
            try {
                copy(upstreamIn, client.getOutputStream())
            } catch (_: Exception) {
            }
            try { client.shutdownOutput() } catch (_: Exception) {}
        }
        try {
            copy(clientIn, upstreamSocket.getOutputStream())
        } catch (_: Exception) {
        }
        try { upstreamSocket.shutdownOutput() } catch (_: Exception) {}
        try { upstreamToClient.get() } catch (_: Exception) {}
    }

    private fun copy(input: InputStream, output: java.io.OutputStream) {
        val buf = ByteArray(16 * 1024)
        while (true) {
            val n = input.read(buf)
            if (n < 0) return
            output.write(buf, 0, n)
            output.flush()
        }
    }

    private fun sendError(client: Socket, code: Int) {
        val msg = if (code == 400) "Bad Request" else "Bad Gateway"
        val body = "Proxy bawaan Muse Switcher: koneksi lewat proxy gagal. " +
                "Periksa pengaturan proxy, lalu coba lagi. Koneksi langsung tidak dipakai."
        val bytes = body.toByteArray(Charsets.UTF_8)
        val resp = buildString {
            append("HTTP/1.1 $code $msg\r\n")
            append("Content-Type: text/plain; charset=utf-8\r\n")
            append("Content-Length: ${bytes.size}\r\n")
            append("Connection: close\r\n\r\n")
            append(body)
        }
        client.getOutputStream().write(resp.toByteArray(Charsets.UTF_8))
        client.getOutputStream().flush()
    }
}

/** Request headers that the relay drops: the login is its own, and every request closes its connection. */
private val DROPPED_REQUEST_HEADERS = setOf("proxy-authorization", "proxy-connection", "connection")
