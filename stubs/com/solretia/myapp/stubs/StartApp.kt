// The start example (README's start command): plays the phone's part for MainActivity under
// Robolectric, against the backend stand-in, then prints what the app shows and saves a screenshot.
package com.solretia.myapp.stubs

import android.app.NotificationManager
import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import org.json.JSONArray
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val backend = AppHost.prepare()
        backend.modules = JSONArray()
            .put(PortalBackend.module("tasks", "Feladatok", "✅", true))
            .put(PortalBackend.module("chat", "Chat", "💬", true))
            .put(PortalBackend.module("finance", "Pénzügy", "💰", false))

        val activity = AppHost.launch().get()
        val webView = AppHost.webView(activity)
        val page = shadowOf(webView).lastLoadedUrl
        // The WebView's part: the page has loaded.
        shadowOf(webView).webViewClient.onPageFinished(webView, page)
        AppHost.openMenu(activity)

        println("Page shown: $page")
        println("Modules in the menu: " + AppHost.nodes(activity).map { AppHost.texts(it) }.filter { it.size > 1 }.distinct())
        val channels = activity.getSystemService(NotificationManager::class.java)!!.notificationChannels
        println("Channels: " + channels.map { it.id })
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File("target/start.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${file.absolutePath}")
    }
}
