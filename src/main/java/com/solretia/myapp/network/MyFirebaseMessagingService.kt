/*
 * Receives Firebase push messages, turning each non-empty data payload into a system notification,
 * and on token refresh registers the device through AppAuthManager. onMessageReceived blocks on
 * showNotification. That method maps payload keys to a channel, accent color, priority and tap
 * intent, may fetch a picture through downloadBitmap, then posts on the main thread. The job field
 * ties launched coroutines to the service so that onDestroy can cancel them.
 */
package com.solretia.myapp.network

import android.app.PendingIntent
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.solretia.myapp.MainActivity
import com.solretia.myapp.R
import com.solretia.myapp.security.SecureStorage
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

/**
 * Firebase Push értesítések fogadására és megjelenítésére (Dinamikus csatornákkal)
 */
class MyFirebaseMessagingService : FirebaseMessagingService() {

    /** Service-hez kötött coroutine scope az onDestroy-kor megfelelően leállítható */
    private val job = SupervisorJob()
    /**
     * With a SupervisorJob, one failing registration coroutine does not cancel the scope or later
     * launches.
     */
    private val scope = CoroutineScope(Dispatchers.IO + job)

    /**
     * Új FCM token generálódáskor küldjük el a szervernek, diszkréten (silently)
     */
    override fun onNewToken(token: String) {
        super.onNewToken(token)
        Log.d("SolretiaFCM", "Új FCM token: $token")
        val secureStorage = SecureStorage(applicationContext)
        // Only the device id and context reach registerDevice; the new token value is logged here
        // but not passed on.
        val deviceId = secureStorage.getOrCreateDeviceId()
        scope.launch {
            AppAuthManager.registerDevice(deviceId, applicationContext)
        }
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)
        Log.d("SolretiaFCM", "Push érkezett: ${remoteMessage.data}")

        val data = remoteMessage.data
        // A message with no data payload produces no notification.
        if (data.isNotEmpty()) {
            // runBlocking keeps the callback from returning until the notification is posted,
            // which can include the image download.
            runBlocking {
                showNotification(data)
            }
        }
    }

    /**
     * Dinamikus értesítés megjelenítése
     */
    private suspend fun showNotification(data: Map<String, String>) {
        val title = data["title"] ?: "Solretia"
        // Text comes from "message", else "body", else stays empty.
        val body = data["message"] ?: data["body"] ?: ""
        val url = data["url"] ?: ""
        val group = data["group"] ?: "system"
        val priority = data["priority"] ?: "normal"
        // Any value other than "external" opens the app rather than a browser.
        val target = data["target"] ?: "in_app"
        val imageUrl = data["image"]
        val customColorStr = data["accent_color"]

        // 1. Csatorna dinamikus választása a backend csoport alapján
        val channelId = when (group) {
            "chat" -> "solretia_chat"
            "task" -> "solretia_task"
            "reminder" -> "solretia_reminder"
            else -> "solretia_system"
        }

        // 2. Szín paraméter elemzése (fallback az alapértelmezett Solretia Gold/színekre)
        val itemColor = when {
            group == "reminder" -> Color.parseColor("#F59E0B") // Borostyán
            group == "chat" -> Color.parseColor("#4F46E5") // Indigo
            group == "task" -> Color.parseColor("#06B6D4") // Cyan
            else -> Color.parseColor("#C9A84C") // Solretia Gold alapértelmezett
        }
        // A valid custom color wins over the group color. An unparsable value such as "goldish"
        // makes parseColor throw, so the group color is used.
        val finalColor = if (!customColorStr.isNullOrBlank()) {
            try {
                Color.parseColor(customColorStr)
            } catch (e: Exception) {
                Log.e("SolretiaFCM", "Szin parse hiba: $customColorStr")
                itemColor
            }
        } else {
            itemColor
        }

        // 3. Kategória fontosságának leképezése (Prioritás)
        val androidPriority = if (priority == "high") {
            NotificationCompat.PRIORITY_HIGH
        } else {
            NotificationCompat.PRIORITY_DEFAULT
        }

        // 4. Absolút URL generálása a navigáláshoz (Dinamikus Deep Linking)
        val absoluteUrl = if (url.startsWith("http")) url else "https://app.example$url"

        // 5. Navigációs PendingIntent létrehozása (In-App vagy Külső böngésző)
        val intent = if (target == "external") {
            Intent(Intent.ACTION_VIEW, Uri.parse(absoluteUrl)).apply {
                // NEW_TASK is required because the activity is started from a service context.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
            }
        } else {
            // CLEAR_TOP brings an existing MainActivity forward, which receives the target URL in
            // the "notif_url" extra.
            Intent(applicationContext, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                putExtra("notif_url", absoluteUrl)
            }
        }

        // The time is truncated to its low 32 bits, so each notification usually gets its own
        // request code. FLAG_UPDATE_CURRENT then does not overwrite the extras of an earlier
        // pending tap intent.
        val requestCode = Math.abs(System.currentTimeMillis().toInt())
        val pendingIntent = PendingIntent.getActivity(
            applicationContext,
            requestCode,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // 6. Értesítési Builder összeállítása
        val builder = NotificationCompat.Builder(applicationContext, channelId)
            .setSmallIcon(R.drawable.splash_logo)
            .setColor(finalColor)
            .setContentTitle(title)
            .setContentText(body)
            .setPriority(androidPriority)
            .setAutoCancel(true)
            .setGroup("solretia_$group") // Értesítések csoportosítása
            .setContentIntent(pendingIntent)
            .setDefaults(if (priority == "high") NotificationCompat.DEFAULT_ALL else NotificationCompat.DEFAULT_VIBRATE)

        // 7. Vizuális Stílus (Kép letöltése coroutine segítségével)
        if (imageUrl.isNullOrBlank()) {
            builder.setStyle(NotificationCompat.BigTextStyle().bigText(body))
        } else {
            // Each of the connect and read steps may wait up to 5000 ms. A null result falls back
            // to the text style.
            val bitmap = downloadBitmap(imageUrl)
            if (bitmap != null) {
                builder.setStyle(
                    NotificationCompat.BigPictureStyle()
                        .bigPicture(bitmap)
                        .setSummaryText(body)
                )
            } else {
                builder.setStyle(NotificationCompat.BigTextStyle().bigText(body))
            }
        }

        // 8. Értesítés megerősítése a rendszernek
        withContext(Dispatchers.Main) {
            val notificationManager = NotificationManagerCompat.from(applicationContext)
            try {
                // The id comes from the current time, so separate messages add new notifications
                // instead of replacing earlier ones.
                notificationManager.notify(Math.abs(System.currentTimeMillis().toInt()), builder.build())
            } catch (e: SecurityException) {
                // A refused post is only logged, and the message is then lost.
                Log.e("SolretiaFCM", "Értesítés megjelenítési hiba: ${e.message}")
            }
        }
    }

    /**
     * Háttérben lévő bitmap letöltése URL alapján
     */
    private suspend fun downloadBitmap(url: String): Bitmap? {
        return withContext(Dispatchers.IO) {
            try {
                // Any failure here, whether a malformed URL, a timeout or an I/O error, is caught
                // below and returns null.
                val connection = URL(url).openConnection()
                connection.doInput = true
                connection.connectTimeout = 5000
                connection.readTimeout = 5000
                connection.connect()
                // decodeStream returns null for data it cannot decode, which leads to the
                // text-only style. The stream is closed either way, releasing the connection.
                connection.inputStream.use { input -> BitmapFactory.decodeStream(input) }
            } catch (e: Exception) {
                Log.e("SolretiaFCM", "Kép letöltési hiba: ${e.message}")
                null
            }
        }
    }

    override fun onDestroy() {
        // Cancelling before super.onDestroy stops unfinished device registrations tied to this
        // service instance.
        job.cancel()
        super.onDestroy()
    }
}
