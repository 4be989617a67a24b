/*
 * Sets up notifications and a device id, then shows the portal in a WebView once the starting URL
 * is known. onCreate creates the notification channel, schedules the worker, asks for notification
 * permission on Android 13+, and starts restoreSession. restoreSession writes resolvedUrl and then
 * flips urlReady, and both are read by Screen. Until urlReady is true, Screen shows only the
 * splash; after that it builds a single WebView with the floating module menu over it. The webView
 * field is shared by onNewIntent, the retry button and the menu, and each of them loads URLs into
 * it.
 */
package com.solretia.myapp

import android.Manifest
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.lifecycleScope
import com.solretia.myapp.security.SecureStorage
import com.solretia.myapp.ui.FloatingModuleMenu
import com.solretia.myapp.workers.SolretiaNotificationWorker
import kotlinx.coroutines.launch

/**
 * Keys in the app's private preferences: onPageFinished writes last_url and the next launch reads
 * it, while only playIntro's stop sets intro_seen.
 */
private const val PREFS_NAME = "solretia_app"
private const val PREFS_LAST_URL = "last_url"
private const val PREFS_INTRO_SEEN = "intro_seen"

private const val INTRO_MUSIC_URL = "https://portal.example/assets/music/Intro.ogg"

/**
 * The intro is cut off after 22 000 ms (22 s) even if the track is longer or still buffering.
 */
private const val INTRO_MAX_MS = 22_000L

/**
 * The host check is an exact string comparison, so a link to any other host, including a subdomain
 * of this one, leaves the WebView.
 */
private const val SOLRETIA_HOST = "portal.example"

/**
 * APP_URL is internal so that restoreSession can fall back to it.
 */
internal const val APP_URL = "https://portal.example/login.php"

internal const val SESSION_CHECK_URL = "https://portal.example/api/app/session-check.php"

val solretiaGold = Color(0xFFC9A84C)

val SolretiaNavy = Color(0xFF0F2040)

val OSBackground = Color(0xFF050816)

val OSIndigo = Color(0xFF4F46E5)

val OSViolet = Color(0xFF7C3AED)

val OSCyan = Color(0xFF06B6D4)

/**
 * The colours are ARGB, with alpha in the first byte: 0xEB is 235/255, about 92% opaque, while the
 * others are fully opaque.
 */
val PremiumDarkGlass = Color(0xEB232D4B)

/**
 * The start of the app: the splash until the start page is chosen, then the portal in a WebView with
 * the floating module menu over it.
 */
class MainActivity : ComponentActivity() {
    // This is set in the WebView factory and is null until urlReady is true, so earlier loadUrl
    // calls through it do nothing.
    private var webView: WebView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        SolretiaNotificationWorker.createNotificationChannel(this)
        SolretiaNotificationWorker.schedule(this)
        // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU), so older devices
        // are not asked.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1)
        }

        val deviceId = SecureStorage(this).getOrCreateDeviceId()
        val prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
        // A notification URL wins: it is the initial resolvedUrl, and restoreSession skips the
        // session check when it is present.
        val notifUrl = intent.getStringExtra("notif_url")
        val lastUrl = prefs.getString(PREFS_LAST_URL, null)
        // These states are created outside composition but read inside setContent, so writes from
        // restoreSession recompose Screen. Example: with no notif_url and a saved last_url,
        // resolvedUrl starts as APP_URL, may become last_url, and then urlReady turns true.
        val resolvedUrl = mutableStateOf(notifUrl ?: APP_URL)
        val urlReady = mutableStateOf(false)
        lifecycleScope.launch { restoreSession(deviceId, this@MainActivity, notifUrl, lastUrl, resolvedUrl, urlReady) }
        // The intro is started without waiting on it, so it plays alongside session restore and
        // the splash.
        if (!prefs.getBoolean(PREFS_INTRO_SEEN, false)) playIntro(prefs)

        setContent { Screen(deviceId, prefs, resolvedUrl.value, urlReady.value) }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        // A URL arriving in a later intent goes straight into the existing WebView, and it is
        // dropped if that WebView has not been created yet.
        intent.getStringExtra("notif_url")?.let { webView?.loadUrl(it) }
    }

    @Composable
    private fun Screen(deviceId: String, prefs: SharedPreferences, url: String, ready: Boolean) {
        // While this is non-null, a retry overlay covers the WebView.
        var failedUrl by remember { mutableStateOf<String?>(null) }
        Box(Modifier.fillMaxSize().background(OSBackground)) {
            if (ready) {
                // The factory runs only when the view is created and there is no update block, so
                // later changes to url do not reload the page.
                AndroidView(modifier = Modifier.fillMaxSize(), factory = { context ->
                    WebView(context).apply {
                        settings.javaScriptEnabled = true
                        // Pages in this WebView can call the bridge as window.SolretiaApp.
                        addJavascriptInterface(SolretiaAppBridge(deviceId), "SolretiaApp")
                        webViewClient = object : WebViewClient() {
                            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                                // Returning false lets the WebView load portal links itself, while
                                // every other host is opened by an external ACTION_VIEW handler.
                                if (request.url.host == SOLRETIA_HOST) return false
                                startActivity(Intent(Intent.ACTION_VIEW, request.url))
                                return true
                            }

                            override fun onPageFinished(view: WebView, url: String) {
                                // Only pages on the portal host are saved, so last_url never
                                // points to another site.
                                if (Uri.parse(url).host == SOLRETIA_HOST) prefs.edit().putString(PREFS_LAST_URL, url).apply()
                            }

                            override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                                // Errors on subresources are ignored, and only a failed main-frame
                                // load shows the retry button.
                                if (request.isForMainFrame) failedUrl = request.url.toString()
                            }
                        }
                        loadUrl(url)
                        webView = this
                    }
                })
                failedUrl?.let { failed ->
                    Box(Modifier.fillMaxSize().background(OSBackground), contentAlignment = Alignment.Center) {
                        Button(
                            onClick = { failedUrl = null; webView?.loadUrl(failed) },
                            colors = ButtonDefaults.buttonColors(containerColor = solretiaGold, contentColor = SolretiaNavy),
                            content = `ComposableSingletons$MainActivityKt`.retryLabel,
                        )
                    }
                }
                FloatingModuleMenu(deviceId) { url -> webView?.loadUrl(url) }
            }
            Column(
                Modifier.align(Alignment.Center).padding(48.dp),
                verticalArrangement = Arrangement.spacedBy(32.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The splash animates out when urlReady flips to true.
                AnimatedVisibility(!ready, content = `ComposableSingletons$MainActivityKt`.splashLogo)
                AnimatedVisibility(!ready, content = `ComposableSingletons$MainActivityKt`.splashProgress)
            }
        }
    }

    /** Plays the intro until it completes or INTRO_MAX_MS has passed, then remembers that it was heard. */
    private fun playIntro(prefs: SharedPreferences) {
        val player = MediaPlayer()
        // The timeout is posted on the main looper, the same thread that runs the player's
        // callbacks.
        val handler = Handler(Looper.getMainLooper())
        // Completion and timeout can both fire, so this guard makes stop run once and release the
        // player only once.
        var stopped = false
        val stop = {
            if (!stopped) {
                stopped = true
                // This removes the pending timeout when completion happens first.
                handler.removeCallbacksAndMessages(null)
                if (player.isPlaying) player.stop()
                player.release()
                // intro_seen is written only here, so the intro counts as heard only after a
                // completed or timed-out play.
                prefs.edit().putBoolean(PREFS_INTRO_SEEN, true).apply()
            }
        }
        try {
            player.setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build()
            )
            player.setDataSource(INTRO_MUSIC_URL)
            player.setOnPreparedListener { it.start() }
            player.setOnCompletionListener { stop() }
            // Preparation streams the URL asynchronously and playback starts in onPrepared; if
            // preparing never finishes, the timeout still stops and releases the player.
            player.prepareAsync()
            handler.postDelayed({ stop() }, INTRO_MAX_MS)
        } catch (e: Exception) {
            Log.w("SolretiaIntro", "Intro failed: ${e.message}")
            // This path releases the player without calling stop, so intro_seen stays false and
            // the intro is tried again on the next launch.
            player.release()
        }
    }
}
