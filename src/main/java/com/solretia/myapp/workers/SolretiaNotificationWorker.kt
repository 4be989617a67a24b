/*
 * Polls a backend for pending notifications and shows them as Android notifications sorted into
 * four categories. `schedule` queues a single network-bound periodic job, and
 * `createNotificationChannel` sets up the channels that the notifications on Android O and later
 * post into. Each run of `doWork` first re-registers the Firebase token if it changed. It then
 * fetches the notification list with device headers, posts one notification per item, and adds a
 * summary for each category that received two or more. The server's `group` string chooses the
 * channel, accent color and group key, and any unknown value falls back to the system category.
 */
package com.solretia.myapp.workers

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.google.firebase.messaging.FirebaseMessaging
import com.solretia.myapp.MainActivity
import com.solretia.myapp.R
import com.solretia.myapp.network.SolretiaApiClient
import com.solretia.myapp.security.SecureStorage
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Runs on WorkManager's schedule; the backend URLs and device identity come from the companion
 * constants and SecureStorage.
 */
class SolretiaNotificationWorker(
    context: Context,
    params: WorkerParameters
) : CoroutineWorker(context, params) {

    companion object {
        /**
         * Unique-work key, so repeated `schedule` calls refer to the same single periodic job.
         */
        const val WORK_NAME = "solretia_notification_poll"
        const val NOTIF_URL = "https://app-backend.example/api/app/notifications.php"
        const val REG_URL   = "https://app-backend.example/api/app/register-device.php"

        // ── Értesítési kategóriák ─────────────────────────────
        const val CHANNEL_CHAT     = "solretia_chat"
        const val CHANNEL_TASK     = "solretia_task"
        const val CHANNEL_REMINDER = "solretia_reminder"
        const val CHANNEL_SYSTEM   = "solretia_system"

        /**
         * Holds the last token the registration endpoint accepted, not merely the last token seen.
         */
        private const val PREFS_FCM_TOKEN = "fcm_token_sent"
        private const val PREFS_NAME      = "solretia_app"

        /**
         * Safe to call on every start: with KEEP, an existing job keeps its schedule and the new
         * request is dropped.
         */
        fun schedule(context: Context) {
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()

            // Fifteen minutes is WorkManager's minimum periodic interval, so polling cannot run
            // more often through this request.
            val request = PeriodicWorkRequestBuilder<SolretiaNotificationWorker>(
                15, TimeUnit.MINUTES
            )
                .setConstraints(constraints)
                .build()

            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                WORK_NAME,
                ExistingPeriodicWorkPolicy.KEEP,
                request
            )
        }

        fun createNotificationChannel(context: Context) {
            // Notification channels exist only from API 26; on older devices this is a no-op and
            // the builders' priority and defaults apply instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val manager = context.getSystemService(Context.NOTIFICATION_SERVICE)
                        as NotificationManager

                // ── Beszélgetés / Chat — magas prioritás ─────
                val chat = NotificationChannel(
                    CHANNEL_CHAT,
                    "Solretia Chat",
                    NotificationManager.IMPORTANCE_HIGH
                ).apply {
                    description = "Üzenetek és említések"
                    enableLights(true);  lightColor = Color.parseColor("#C9A84C")
                    enableVibration(true)
                }

                // ── Feladat / Projekt — magas prioritás ──────
                val task = NotificationChannel(
                    CHANNEL_TASK,
                    "Solretia Feladatok",
                    NotificationManager.IMPORTANCE_HIGH
                ).apply {
                    description = "Feladat és projekt értesítések"
                    enableLights(true);  lightColor = Color.parseColor("#C9A84C")
                    enableVibration(true)
                }

                // ── Emlékeztető / Határidő ────────────────────
                val reminder = NotificationChannel(
                    CHANNEL_REMINDER,
                    "Solretia Emlékeztetők",
                    NotificationManager.IMPORTANCE_DEFAULT
                ).apply {
                    description = "Határidők és emlékeztetők"
                    enableLights(true);  lightColor = Color.parseColor("#C9A84C")
                    enableVibration(true)
                }

                // ── Rendszer / Egyebek ───────────────────────
                val system = NotificationChannel(
                    CHANNEL_SYSTEM,
                    "Solretia Rendszer",
                    NotificationManager.IMPORTANCE_DEFAULT
                ).apply {
                    // The system channel turns on lights but never calls `enableVibration`, unlike
                    // the other three.
                    description = "Általános rendszerüzenetek"
                    enableLights(true);  lightColor = Color.parseColor("#C9A84C")
                }

                // Creating a channel whose ID already exists updates its name and description but
                // not its importance, so changing the importance here has no effect on existing
                // installs.
                manager.createNotificationChannels(listOf(chat, task, reminder, system))
            }
        }
    }

    /**
     * Runs on the IO dispatcher because OkHttp's `execute` and the token registration block the
     * thread.
     */
    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        val storage  = SecureStorage(applicationContext)
        // The same device ID is sent as a header on both the registration and the polling request.
        val deviceId = storage.getOrCreateDeviceId()

        // ── FCM token regisztrálás (ha még nem történt meg) ──
        syncFcmToken(deviceId)

        // ── Értesítések lekérése ─────────────────────────────
        val req = Request.Builder()
            .url(NOTIF_URL)
            .get()
            .addHeader("X-Solretia-App",       "android")
            .addHeader("X-Solretia-Device-Id", deviceId)
            .build()

        // Outcomes: a non-2xx status means retry, a missing body means success, and any exception
        // (network, malformed JSON, missing required fields) means retry.
        return@withContext try {
            SolretiaApiClient.client.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) return@withContext Result.retry()
                val body  = resp.body?.string() ?: return@withContext Result.success()
                val json  = JSONObject(body)
                // `count` acts as a gate: with count 0 the array is ignored even if it holds
                // items, and a missing array also shows nothing.
                val count = json.optInt("count", 0)
                val notifications = json.optJSONArray("notifications")

                if (count > 0 && notifications != null) {
                    val parsed = mutableListOf<NotifItem>()
                    // `id`, `title` and `message` use `getString`, so a missing one throws, ends
                    // the loop and turns the run into a retry. Items before it have already been
                    // posted.
                    for (i in 0 until notifications.length()) {
                        val n    = notifications.getJSONObject(i)
                        val item = NotifItem(
                            id        = n.getString("id"),
                            title     = n.getString("title"),
                            message   = n.getString("message"),
                            url       = n.optString("url", ""),
                            type      = n.optString("type", "system"),
                            group     = n.optString("group", "system"),
                            priority  = n.optString("priority", "normal"),
                            sentAt    = n.optString("sent_at", "")
                        )
                        parsed.add(item)
                        // Each item is posted as soon as it is parsed. Its ID hash makes a
                        // repeated server ID replace the earlier notification rather than add a
                        // new one.
                        showNotification(item)
                    }

                    // ── Összesítő értesítés ha több érkezett ──
                    if (parsed.size >= 2) showSummaries(parsed)
                }

                Result.success()
            }
        } catch (e: Exception) {
            Result.retry()
        }
    }

    // ── FCM token szinkronizálás ─────────────────────────────
    private suspend fun syncFcmToken(deviceId: String): Unit = try {
        // Any failure in here, including a failed Firebase token task, is swallowed so polling
        // still proceeds.
        val prefs  = applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val saved  = prefs.getString(PREFS_FCM_TOKEN, null)
        // `await` suspends until Firebase delivers the current registration token.
        val token  = FirebaseMessaging.getInstance().token.await()

        // On first run `saved` is null, so the token is always sent once; afterwards only a
        // changed token triggers a request.
        if (token != saved) {
            val body = JSONObject().apply {
                put("device_id",  deviceId)
                put("fcm_token",  token)
            }.toString()

            val req = Request.Builder()
                .url(REG_URL)
                .post(body.toRequestBody("application/json".toMediaType()))
                .addHeader("X-Solretia-App",       "android")
                .addHeader("X-Solretia-Device-Id", deviceId)
                .build()

            SolretiaApiClient.client.newCall(req).execute().use { resp ->
                if (resp.isSuccessful) {
                    // Saved only on success, so a rejected or failed registration is attempted
                    // again on the next run.
                    prefs.edit().putString(PREFS_FCM_TOKEN, token).apply()
                }
            }
        } else Unit
    } catch (_: Exception) { /* Token sync failures are ignored */ }

    // ── Egyedi értesítés megjelenítése ───────────────────────
    private fun showNotification(notif: NotifItem) {
        // Matching is exact and case-sensitive: "Chat" or an empty group lands in the system
        // channel.
        val channelId = when (notif.group) {
            "chat"     -> CHANNEL_CHAT
            "task"     -> CHANNEL_TASK
            "reminder" -> CHANNEL_REMINDER
            else       -> CHANNEL_SYSTEM
        }

        val accentColor = when (notif.group) {
            "chat"     -> Color.parseColor("#4F46E5")
            "task"     -> Color.parseColor("#06B6D4")
            "reminder" -> Color.parseColor("#F59E0B")
            else       -> Color.parseColor("#C9A84C")
        }

        // Only the exact string "high" raises priority; every other value, including a missing
        // one, stays default.
        val priority = if (notif.priority == "high")
            NotificationCompat.PRIORITY_HIGH
        else
            NotificationCompat.PRIORITY_DEFAULT

        val intent = Intent(applicationContext, MainActivity::class.java).apply {
            // CLEAR_TOP brings an existing MainActivity forward instead of stacking another copy
            // on top of it.
            flags =
                Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            // The relative `url` is appended to the backend host; the default empty url yields the
            // bare host.
            putExtra("notif_url", "https://app-backend.example" + notif.url)
        }

        // The request code comes from the notification ID, so different notifications keep
        // separate PendingIntents. UPDATE_CURRENT refreshes the extras when the same ID reappears.
        val pi = PendingIntent.getActivity(
            applicationContext,
            Math.abs(notif.id.hashCode()),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // On API 26+ the channel's importance and sound settings override `setPriority` and
        // `setDefaults` below.
        val b = NotificationCompat.Builder(applicationContext, channelId)
            .setSmallIcon(R.drawable.splash_logo)
            .setColor(accentColor)
            .setContentTitle(notif.title)
            .setContentText(notif.message)
            .setStyle(NotificationCompat.BigTextStyle().bigText(notif.message))
            .setPriority(priority)
            .setAutoCancel(true)
            .setGroup("solretia_${notif.group}")  // Kategória szerinti csoportosítás
            .setContentIntent(pi)
            .setDefaults(if (notif.priority == "high")
                NotificationCompat.DEFAULT_ALL
            else
                NotificationCompat.DEFAULT_VIBRATE)

        val nm = NotificationManagerCompat.from(applicationContext)
        // A SecurityException, such as when notification permission is not granted, is swallowed
        // so one item cannot fail the whole run.
        try { nm.notify(Math.abs(notif.id.hashCode()), b.build()) }
        catch (_: SecurityException) { }
    }

    // ── Kategória összesítők ─────────────────────────────────
    private fun showSummaries(notifications: List<NotifItem>) {
        val nm    = NotificationManagerCompat.from(applicationContext)
        // Items are grouped by their raw `group` string, the same key used in `setGroup` on the
        // individual notifications.
        val groups = notifications.groupBy { it.group }

        groups.forEach { (group, items) ->
            if (items.size < 2) return@forEach
            val channelId = when (group) {
                "chat"     -> CHANNEL_CHAT
                "task"     -> CHANNEL_TASK
                "reminder" -> CHANNEL_REMINDER
                else       -> CHANNEL_SYSTEM
            }
            val label = when (group) {
                "chat"     -> "💬 Solretia Chat"
                "task"     -> "✅ Solretia Feladatok"
                "reminder" -> "⏰ Solretia Emlékeztetők"
                else       -> "🔔 Solretia"
            }
            val summary = NotificationCompat.Builder(applicationContext, channelId)
                .setSmallIcon(R.drawable.splash_logo)
                .setColor(Color.parseColor("#C9A84C"))
                .setContentTitle(label)
                .setContentText("${items.size} új értesítés")
                .setStyle(
                    NotificationCompat.InboxStyle()
                        .setBigContentTitle(label)
                        .setSummaryText("${items.size} új értesítés")
                        .also { s -> items.take(5).forEach { s.addLine(it.title) } }
                )
                .setGroup("solretia_${group}")
                .setGroupSummary(true)
                .setAutoCancel(true)
                .build()
            // The ID depends only on the group name, so each poll replaces that group's previous
            // summary instead of adding another.
            try { nm.notify("summary_${group}".hashCode(), summary) }
            catch (_: SecurityException) { }
        }
    }
}
