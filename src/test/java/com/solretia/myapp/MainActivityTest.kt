/*
 * Launches MainActivity under Robolectric against a fresh backend and checks the start flow. That
 * covers the splash, the choice of start page (login, saved page or notification URL), the intro
 * music and the notification channels. It also covers the WebView's bridge and client and the
 * retry screen after a load error. start() launches and waits for the WebView, and request()
 * builds the main-frame GET that the client callbacks take.
 */
package com.solretia.myapp

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.solretia.myapp.security.SecureStorage
import com.solretia.myapp.stubs.AppHost
import com.solretia.myapp.stubs.PortalBackend
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val login = "https://portal.example/login.php"
    private lateinit var backend: PortalBackend

    @Before
    fun setUp() {
        backend = AppHost.prepare()
    }

    /**
     * The preferences file where the activity keeps last_url; tests seed it or read it directly.
     */
    private fun prefs() = AppHost.context.getSharedPreferences("solretia_app", Context.MODE_PRIVATE)

    private fun start(intent: Intent = Intent(AppHost.context, MainActivity::class.java)): Pair<MainActivity, WebView> {
        val activity = AppHost.launch(intent).get()
        return activity to AppHost.webView(activity)
    }

    /**
     * A minimal user-initiated main-frame GET with no headers, which is enough for the client's
     * URL checks.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun firstStartShowsTheSplashThenTheLoginPageWithTheIntroOnceAndTheChannels() {
        val players = mutableListOf<ShadowMediaPlayer>()
        // Collects every MediaPlayer the app creates, so the test can check that there is exactly
        // one.
        ShadowMediaPlayer.setCreateListener { _, shadow -> players += shadow }
        val registration = CountDownLatch(1)
        // Holds the registration request so the splash can be checked before start-up goes on.
        backend.held["/api/app/register-device.php"] = registration
        val activity = AppHost.launch().get()
        // One 16 ms frame is enough to compose the splash, whose logo is found by its content
        // description.
        shadowOf(Looper.getMainLooper()).idleFor(16, TimeUnit.MILLISECONDS)
        assertTrue(AppHost.nodes(activity).any { it.config.getOrNull(SemanticsProperties.ContentDescription) == listOf("Solretia Logo") })

        registration.countDown()
        // Once registration is released, the first start lands on the login page.
        assertEquals(login, shadowOf(AppHost.webView(activity)).lastLoadedUrl)
        assertEquals(ShadowMediaPlayer.State.STARTED, players.single().state)
        val channels = activity.getSystemService(NotificationManager::class.java)!!.notificationChannels.associate { it.id to it.importance }
        // Chat and task channels get importance 4 (high), reminder and system get 3 (default).
        assertEquals(
            mapOf("solretia_chat" to 4, "solretia_task" to 4, "solretia_reminder" to 3, "solretia_system" to 3),
            channels,
        )

        AppHost.finish()
        // After the activity ends and 22 seconds of looper time pass, the player must be released
        // (END). The new start below must not create a second player, so the intro plays only
        // once.
        shadowOf(Looper.getMainLooper()).idleFor(22, TimeUnit.SECONDS)
        assertEquals(ShadowMediaPlayer.State.END, players.single().state)
        start()
        assertEquals(1, players.size)
    }

    @Test
    fun savedPageOpensOnlyWhileTheSessionIsLive() {
        prefs().edit().putString("last_url", "https://portal.example/tasks.php").commit()
        // With a saved page and a live session, the saved page opens instead of login.
        assertEquals("https://portal.example/tasks.php", shadowOf(start().second).lastLoadedUrl)

        AppHost.finish()
        // This backend answers 401 to authenticate, so the saved page is ignored and login opens.
        backend = PortalBackend.serve()
        backend.failing["/api/app/authenticate.php"] = 401
        assertEquals(login, shadowOf(start().second).lastLoadedUrl)
    }

    @Test
    fun notificationUrlOpensAtTheStartAndInTheRunningActivity() {
        prefs().edit().putString("last_url", "https://portal.example/tasks.php").commit()
        val intent = Intent(AppHost.context, MainActivity::class.java).putExtra("notif_url", "https://portal.example/chat.php")
        val controller = AppHost.launch(intent)
        val webView = AppHost.webView(controller.get())
        // The notification URL takes precedence over the saved page at launch.
        assertEquals("https://portal.example/chat.php", shadowOf(webView).lastLoadedUrl)

        // A new intent to the running activity reloads its existing WebView with the new URL.
        controller.newIntent(Intent(AppHost.context, MainActivity::class.java).putExtra("notif_url", "https://portal.example/task.php?id=7"))
        assertEquals("https://portal.example/task.php?id=7", shadowOf(webView).lastLoadedUrl)
    }

    @Test
    fun webViewCarriesTheBridgeKeepsPortalLinksAndRemembersPortalPages() {
        val (activity, webView) = start()
        // Page scripts reach the bridge under the name SolretiaApp, and it reports the same id as
        // SecureStorage.
        val bridge = shadowOf(webView).getJavascriptInterface("SolretiaApp") as SolretiaAppBridge
        assertEquals(SecureStorage(activity).getOrCreateDeviceId(), bridge.getDeviceId())
        assertEquals("android", bridge.getPlatform())

        val client = shadowOf(webView).webViewClient
        // false lets the WebView load portal URLs itself, while another host returns true and is
        // handed to an ACTION_VIEW intent instead.
        assertFalse(client.shouldOverrideUrlLoading(webView, request("https://portal.example/tasks.php")))
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://docs.example.org/a.pdf")))
        val outside = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, outside.action)
        assertEquals("https://docs.example.org/a.pdf", outside.dataString)

        // Only portal pages are stored as last_url, so an outside page leaves it unset.
        client.onPageFinished(webView, "https://docs.example.org/a.pdf")
        assertNull(prefs().getString("last_url", null))
        client.onPageFinished(webView, "https://portal.example/tasks.php")
        assertEquals("https://portal.example/tasks.php", prefs().getString("last_url", null))
    }

    @Test
    fun loadErrorShowsRetryWhichLoadsThePageAgain() {
        val (activity, webView) = start()
        val error = object : WebResourceError() {
            override fun getErrorCode() = android.webkit.WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "offline"
        }
        // A host-lookup failure on the main frame brings up the retry screen.
        shadowOf(webView).webViewClient.onReceivedError(webView, request("https://portal.example/tasks.php"), error)
        AppHost.frames(10)
        // Loads some other URL so that the check after the retry proves the failed page was
        // requested again.
        webView.loadUrl("about:blank")

        AppHost.node(activity, "Újrapróbálkozás")!!.config[SemanticsActions.OnClick].action!!.invoke()
        AppHost.frames(10)
        assertEquals("https://portal.example/tasks.php", shadowOf(webView).lastLoadedUrl)
        // Retrying also closes the retry screen.
        assertNull(AppHost.node(activity, "Újrapróbálkozás"))
    }
}
