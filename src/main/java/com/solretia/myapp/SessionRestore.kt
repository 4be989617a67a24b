/*
 * Picks the WebView's first URL and signals when it may be built. On the IO dispatcher it
 * registers and authenticates the device, then checks whether a saved page may be reopened.
 * urlReady is set on the main dispatcher as the last step, so resolvedUrl is final before Screen
 * builds the WebView.
 */
package com.solretia.myapp

import androidx.compose.runtime.MutableState
import com.solretia.myapp.network.AppAuthManager
import com.solretia.myapp.network.SolretiaApiClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONObject

internal suspend fun restoreSession(
    deviceId: String,
    appContext: MainActivity,
    notifUrl: String?,
    lastUrl: String?,
    resolvedUrl: MutableState<String>,
    urlReady: MutableState<Boolean>,
) {
    withContext(Dispatchers.IO) {
        AppAuthManager.registerDevice(deviceId, appContext)
        AppAuthManager.authenticate(deviceId)

        if (notifUrl == null && lastUrl != null) {
            // Reopen the last page only while the server still reports a live session; otherwise fall back to login.
            val target = try {
                val request = Request.Builder()
                    .url(SESSION_CHECK_URL)
                    .get()
                    .addHeader("X-Solretia-Device-Id", deviceId)
                    .build()
                // Any exception here, whether from the network, a missing body or malformed JSON,
                // yields APP_URL.
                SolretiaApiClient.client.newCall(request).execute().use { response ->
                    val json = JSONObject(response.body!!.string())
                    // A missing logged_in field counts as false.
                    if (json.optBoolean("logged_in", false)) lastUrl else APP_URL
                }
            } catch (e: Exception) {
                APP_URL
            }
            resolvedUrl.value = target
        }
        withContext(Dispatchers.Main) { urlReady.value = true }
    }
}
