/*
 * Registers this device with the backend and then proves its identity through a challenge and
 * response exchange. registerDevice posts device details, the public key from DeviceKeyManager and
 * an optional FCM token, and stores that token in shared preferences once the server accepts the
 * registration. authenticate fetches a nonce, has DeviceKeyManager sign it together with the
 * device ID and a Unix-seconds timestamp, then posts the signature back and maps the reply to an
 * AuthResult. Both run blocking OkHttp calls on the IO dispatcher through the shared
 * SolretiaApiClient.client and turn caught exceptions into false or an Error result.
 */
package com.solretia.myapp.network

import android.content.Context
import android.os.Build
import android.provider.Settings
import android.util.Base64
import android.util.Log
import com.google.firebase.messaging.FirebaseMessaging
import com.solretia.myapp.security.DeviceKeyManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

object AppAuthManager {

    /**
     * Media type for both POST bodies sent by this object.
     */
    private val JSON_TYPE = "application/json; charset=utf-8".toMediaType()
    private const val PREFS_NAME = "solretia_app"
    /**
     * Preference key that holds the FCM token from the last registration the server accepted.
     */
    private const val PREFS_FCM_TOKEN = "fcm_token_sent"

    // ── Regisztráció ───────────────────────────────────────────────────────────
    suspend fun registerDevice(deviceId: String, context: Context? = null): Boolean =
        withContext(Dispatchers.IO) {
            // A failed token fetch does not abort registration; the request body then simply
            // leaves out fcm_token.
            val fcmToken = try {
                FirebaseMessaging.getInstance().token.await()
            } catch (e: Exception) {
                Log.w("SolretiaFCM", "FCM token lekérés sikertelen: ${e.message}")
                null
            }
            try {
                val body = JSONObject().apply {
                    put("device_id",     deviceId)
                    put("android_id",    Settings.Secure.getString(context?.contentResolver, Settings.Secure.ANDROID_ID))
                    put("public_key",    DeviceKeyManager.getPublicKeyPem())
                    put("platform",      "android")
                    put("app_version",   "1.0")
                    put("device_model",  Build.MODEL)
                    put("os_version",    Build.VERSION.RELEASE)
                    if (fcmToken != null) put("fcm_token", fcmToken)
                }.toString()

                // Logs only the first 30 characters of the token, or NULL when the fetch failed.
                Log.d("SolretiaFCM", "registerDevice: fcm_token=${fcmToken?.take(30) ?: "NULL"}")

                val request = Request.Builder()
                    .url("https://backend.example/api/app/register-device.php")
                    .post(body.toRequestBody(JSON_TYPE))
                    .addHeader("X-Solretia-App",       "android")
                    .addHeader("X-Solretia-Device-Id", deviceId)
                    .addHeader("User-Agent",         buildUserAgent())
                    .build()

                SolretiaApiClient.client.newCall(request).execute().use { response ->
                    // a 409-es válasz is sikeresnek számít
                    if ((response.isSuccessful || response.code == 409) && fcmToken != null && context != null) {
                        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                            ?.edit()?.putString(PREFS_FCM_TOKEN, fcmToken)?.apply()
                    }
                    // Returns true for any 2xx code or 409, false for every other code, matching
                    // the condition used for saving above.
                    response.isSuccessful || response.code == 409
                }
            } catch (e: Exception) {
                Log.e("SolretiaFCM", "registerDevice hiba: ${e.message}")
                // Network and JSON errors are reported as false instead of being thrown to the
                // caller.
                false
            }
        }

    // ── Authentikáció ──────────────────────────────────────────────────────────
    suspend fun authenticate(deviceId: String): AuthResult =
        withContext(Dispatchers.IO) {
            try {
                // 1. Challenge lekérés
                val challengeRequest = Request.Builder()
                    .url("https://backend.example/api/app/challenge.php")
                    .get()
                    .addHeader("X-Solretia-App",       "android")
                    .addHeader("X-Solretia-Device-Id", deviceId)
                    .addHeader("User-Agent",         buildUserAgent())
                    .build()

                val challengeJson = SolretiaApiClient.client
                    .newCall(challengeRequest).execute().use { response ->
                        if (!response.isSuccessful)
                            // A non-2xx challenge ends authenticate at once, for example with
                            // challenge_failed_500, and skips signing; use still closes the
                            // response on this early return.
                            return@withContext AuthResult.Error("challenge_failed_${response.code}")
                        JSONObject(response.body!!.string())
                    }

                val nonceId    = challengeJson.getString("nonce_id")
                // The nonce arrives as unwrapped base64 and is decoded to raw bytes before
                // signing.
                val nonceBytes = Base64.decode(challengeJson.getString("nonce"), Base64.NO_WRAP)
                // Milliseconds become whole seconds, e.g. 1700000000123 gives 1700000000; this
                // same value is signed and sent, so both sides see one timestamp.
                val timestamp  = System.currentTimeMillis() / 1000L

                // 2. Challenge aláírása
                val signature = DeviceKeyManager.signChallenge(nonceBytes, deviceId, timestamp)

                // 3. Authentikáció
                val body = JSONObject().apply {
                    put("device_id", deviceId)
                    put("nonce_id",  nonceId)
                    put("signature", signature)
                    put("timestamp", timestamp)
                }.toString()

                val authRequest = Request.Builder()
                    .url("https://backend.example/api/app/authenticate.php")
                    .post(body.toRequestBody(JSON_TYPE))
                    .addHeader("X-Solretia-App",       "android")
                    .addHeader("X-Solretia-Device-Id", deviceId)
                    .addHeader("User-Agent",         buildUserAgent())
                    .build()

                SolretiaApiClient.client.newCall(authRequest).execute().use { response ->
                    if (!response.isSuccessful)
                        // A rejected signature or other non-2xx reply yields a reason such as
                        // auth_failed_401.
                        return@withContext AuthResult.Error("auth_failed_${response.code}")
                    val json = JSONObject(response.body!!.string())
                    // authenticated=true wins over action; any other action, or neither field,
                    // gives Error("unknown").
                    when {
                        json.optBoolean("authenticated") -> AuthResult.Success
                        json.optString("action") == "login_required" -> AuthResult.LoginRequired
                        else -> AuthResult.Error("unknown")
                    }
                }
            } catch (e: Exception) {
                // Covers failures such as a missing nonce_id, where getString throws; the message
                // becomes the reason, or "exception" when it has none.
                AuthResult.Error(e.message ?: "exception")
            }
        }

    /**
     * Browser-style user agent with an app suffix, rebuilt on each call from the device's Build
     * values.
     */
    private fun buildUserAgent(): String =
        "Mozilla/5.0 (Linux; Android ${Build.VERSION.RELEASE}; ${Build.MODEL}) " +
        "AppleWebKit/537.36 (KHTML, like Gecko) Chrome/116.0.0.0 Mobile Safari/537.36 SolretiaApp/1.0 Android"
}
