// Stand-in for the app's server (which can't be had): HTTPS API, signalling socket and portal page
// on 127.0.0.1, with a certificate it makes at start and a truststore holding its CA.
package stubserver

import java.io.File
import java.net.InetAddress
import java.security.KeyStore
import java.util.concurrent.CountDownLatch
import mockwebserver3.MockWebServer
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate

/** The only address the server listens on; its certificate also names localhost. */
const val HOST = "127.0.0.1"

class StubServer(users: File, private val truststore: File, private val password: String) {
    val store = Store(users)
    private val server = MockWebServer()

    /** Starts on `port` (0 = any) and returns the port; the CA is in the truststore by then. */
    fun start(port: Int = 0): Int {
        val ca = HeldCertificate.Builder().certificateAuthority(0).commonName("stub server CA").build()
        val cert = HeldCertificate.Builder().commonName(HOST).signedBy(ca)
            .addSubjectAlternativeName(HOST).addSubjectAlternativeName("localhost").build()
        // Servers started with one truststore add their CAs to it, so a phone can trust several.
        val ks = KeyStore.getInstance("PKCS12").apply {
            if (truststore.exists()) truststore.inputStream().use { load(it, password.toCharArray()) } else load(null, null)
        }
        ks.setCertificateEntry("stub-ca-${System.nanoTime()}", ca.certificate)
        truststore.absoluteFile.parentFile.mkdirs()
        truststore.outputStream().use { ks.store(it, password.toCharArray()) }
        server.useHttps(HandshakeCertificates.Builder().heldCertificate(cert, ca.certificate).build().sslSocketFactory())
        server.dispatcher = Http(store)
        server.start(InetAddress.getByName(HOST), port)
        synchronized(store) { store.host = "$HOST:${server.port}" }
        return server.port
    }

    fun close() {
        synchronized(store) { store.conns.forEach { it.ws.close(1001, "Server stopping") } }
        // Lets the sockets finish their closing handshake before the server drops the connections.
        val until = System.currentTimeMillis() + 2000
        while (synchronized(store) { store.conns.isNotEmpty() } && System.currentTimeMillis() < until) Thread.sleep(20)
        server.close()
    }
}

fun main(args: Array<String>) {
    val opt = args.toList().chunked(2).associate { it[0] to it.getOrElse(1) { "" } }
    val stub = StubServer(File(opt["--users"] ?: "stubs/server/users.json"),
        File(opt["--truststore"] ?: error("--truststore PATH is needed")), opt["--password"] ?: "changeit")
    opt["--auth"]?.let { stub.store.server.put("auth", it) }
    val port = stub.start(opt["--port"]?.toInt() ?: 0)
    println("stub server listening on https://$HOST:$port")
    CountDownLatch(1).await()
}
