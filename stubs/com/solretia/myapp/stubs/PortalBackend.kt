// Stand-in for the portal's backend, which can't be had here: one okhttp mockwebserver dispatcher doing
// the work of each endpoint the app calls, for every host the app names. It serves as an HTTPS tunnel
// proxy, and serve() points the JVM's default proxy selector and trust store at it, so the app's fixed
// https URLs reach it unchanged. Used by the tests and the start example only.
package com.solretia.myapp.stubs

import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ProxySelector
import java.net.SocketAddress
import java.net.URI
import java.security.KeyFactory
import java.security.KeyStore
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.awt.image.BufferedImage
import javax.imageio.ImageIO
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject

class PortalBackend : Dispatcher() {
    /** Registered devices: device id to the public key PEM it sent. */
    val publicKeys = ConcurrentHashMap<String, String>()
    val fcmTokens = ConcurrentHashMap<String, String>()
    private val nonces = ConcurrentHashMap<String, Pair<String, ByteArray>>()
    private val signedIn = ConcurrentHashMap.newKeySet<String>()
    private val queued = ConcurrentHashMap<String, MutableList<JSONObject>>()

    /** What modules.php lists. */
    @Volatile var modules = JSONArray()

    /** Paths that answer with the given error status instead of their work. */
    val failing = ConcurrentHashMap<String, Int>()

    /** Paths that answer only once their latch is opened, or after half a minute. */
    val held = ConcurrentHashMap<String, CountDownLatch>()

    fun queue(deviceId: String, notification: JSONObject) {
        queued.getOrPut(deviceId) { mutableListOf() }.add(notification)
    }

    // Every connection starts with a CONNECT to the tunnel, which then turns to TLS.
    override fun peek() = MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END)

    override fun dispatch(request: RecordedRequest): MockResponse {
        if (request.method == "CONNECT") return peek()
        val path = request.path!!.substringBefore('?')
        failing[path]?.let { return MockResponse().setResponseCode(it) }
        val device = request.getHeader("X-Solretia-Device-Id") ?: ""
        held[path]?.await(30, TimeUnit.SECONDS)
        return when (path) {
            "/api/app/register-device.php" -> register(JSONObject(request.body.readUtf8()))
            "/api/app/challenge.php" -> challenge(device)
            "/api/app/authenticate.php" -> authenticate(JSONObject(request.body.readUtf8()))
            "/api/app/session-check.php" -> json(JSONObject().put("logged_in", device in signedIn))
            "/api/app/modules.php" -> json(JSONObject().put("modules", modules))
            "/api/app/notifications.php" -> {
                val items = queued.remove(device).orEmpty()
                json(JSONObject().put("count", items.size).put("notifications", JSONArray(items)))
            }
            else -> if (path.endsWith(".png")) MockResponse().setHeader("Content-Type", "image/png").setBody(Buffer().write(png()))
            else MockResponse().setHeader("Content-Type", "text/html").setBody("<html><body><h1>Portal</h1></body></html>")
        }
    }

    private fun register(body: JSONObject): MockResponse {
        val device = body.getString("device_id")
        if (body.has("fcm_token")) fcmTokens[device] = body.getString("fcm_token")
        val known = publicKeys.containsKey(device)
        if (!known && body.has("public_key")) publicKeys[device] = body.getString("public_key")
        return if (known) MockResponse().setResponseCode(409) else json(JSONObject().put("registered", true))
    }

    private fun challenge(device: String): MockResponse {
        val nonce = ByteArray(32).also { SecureRandom().nextBytes(it) }
        val nonceId = UUID.randomUUID().toString()
        nonces[nonceId] = device to nonce
        return json(JSONObject().put("nonce", Base64.getEncoder().encodeToString(nonce)).put("nonce_id", nonceId))
    }

    private fun authenticate(body: JSONObject): MockResponse {
        val device = body.getString("device_id")
        val pem = publicKeys[device] ?: return json(JSONObject().put("action", "login_required"))
        val issued = nonces.remove(body.getString("nonce_id"))
        if (issued == null || issued.first != device) return MockResponse().setResponseCode(401)
        // The signed bytes: the nonce, the device id, the timestamp's digits.
        val verifier = Signature.getInstance("SHA256withECDSA").apply {
            initVerify(publicKey(pem))
            update(issued.second)
            update(device.toByteArray())
            update(body.getLong("timestamp").toString().toByteArray())
        }
        val valid = try { verifier.verify(Base64.getDecoder().decode(body.getString("signature"))) } catch (e: Exception) { false }
        if (!valid) return MockResponse().setResponseCode(401)
        signedIn.add(device)
        return json(JSONObject().put("authenticated", true))
    }

    private fun publicKey(pem: String): PublicKey {
        val der = Base64.getMimeDecoder().decode(pem.lines().filterNot { it.startsWith("-----") }.joinToString(""))
        return KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(der))
    }

    private fun json(body: JSONObject) = MockResponse().setHeader("Content-Type", "application/json").setBody(body.toString())

    private fun png() = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()

    companion object {
        /** The hosts the app's URLs name. */
        val HOSTS = listOf("portal.example", "backend.example", "app-backend.example", "app.example", "modules.example")

        private val server: MockWebServer by lazy {
            val root = HeldCertificate.Builder().certificateAuthority(0).build()
            val site = HeldCertificate.Builder().apply { HOSTS.forEach { addSubjectAlternativeName(it) } }.signedBy(root).build()
            val trustStore = File.createTempFile("portal-root", ".p12").apply { deleteOnExit() }
            KeyStore.getInstance("PKCS12").apply {
                load(null)
                setCertificateEntry("portal-root", root.certificate)
                trustStore.outputStream().use { store(it, "changeit".toCharArray()) }
            }
            System.setProperty("javax.net.ssl.trustStore", trustStore.path)
            System.setProperty("javax.net.ssl.trustStorePassword", "changeit")
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
            val server = MockWebServer()
            server.useHttps(HandshakeCertificates.Builder().heldCertificate(site, root.certificate).build().sslSocketFactory(), true)
            server.start(InetAddress.getLoopbackAddress(), 0)
            val tunnel = Proxy(Proxy.Type.HTTP, InetSocketAddress(InetAddress.getLoopbackAddress(), server.port))
            ProxySelector.setDefault(object : ProxySelector() {
                override fun select(uri: URI) = listOf(if (uri.host in HOSTS) tunnel else Proxy.NO_PROXY)
                override fun connectFailed(uri: URI, sa: SocketAddress, ioe: java.io.IOException) {}
            })
            server
        }

        /** A module as modules.php lists it, opening its page on the portal. */
        fun module(key: String, label: String, emoji: String, accessible: Boolean): JSONObject = JSONObject()
            .put("key", key).put("label", label).put("emoji", emoji).put("url", "https://portal.example/$key.php").put("accessible", accessible)

        /** A fresh backend with no devices, now answering for every host the app calls. */
        fun serve(): PortalBackend = PortalBackend().also { server.dispatcher = it }
    }
}
