/*
 * Downloads the module list for this device and publishes it into modulesState. Entries from the
 * response's modules array become AppModule values, and ModulesApplyLambda applies them on the
 * main dispatcher. If the request or the parsing fails, the current list is kept.
 */
package com.solretia.myapp.ui

import android.util.Log
import androidx.compose.runtime.MutableState
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

internal class ModulesFetchLambda(
    private val deviceId: String,
    private val modulesState: MutableState<List<AppModule>>
) {
    suspend operator fun invoke() {
        try {
            val client = OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .build()

            val request = Request.Builder()
                .url("https://app.example/api/app/modules.php")
                .addHeader("X-Example-App", "android")
                .addHeader("X-Example-Device-Id", deviceId)
                .addHeader("User-Agent", "ExampleApp/1.0 Android")
                .build()

            // execute() blocks the calling thread, so the caller's dispatcher decides which thread
            // waits on the network. Only the connect timeout is set.
            client.newCall(request).execute().use { response ->
                val body = response.body?.string() ?: return
                // A non-success status, like a missing modules array, returns quietly and leaves
                // the list unchanged.
                if (!response.isSuccessful) return

                val json = JSONObject(body)
                val arr = json.optJSONArray("modules") ?: return
                val modules = mutableListOf<AppModule>()
                for (i in 0 until arr.length()) {
                    // If key, label or url is missing, getString throws, the whole list is dropped
                    // and the catch block logs the error. A missing emoji becomes "?" and a
                    // missing accessible becomes true.
                    val obj = arr.getJSONObject(i)
                    modules.add(
                        AppModule(
                            key        = obj.getString("key"),
                            label      = obj.getString("label"),
                            emoji      = obj.optString("emoji", "?"),
                            url        = obj.getString("url"),
                            accessible = obj.optBoolean("accessible", true)
                        )
                    )
                }
                withContext(Dispatchers.Main) {
                    ModulesApplyLambda(modules, modulesState).invoke()
                }
            }
        } catch (e: Exception) {
            Log.e("FloatingMenu", "Hiba: ${e.message}")
        }
    }
}
