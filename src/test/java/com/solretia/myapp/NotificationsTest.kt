/*
 * Checks the two routes by which notifications reach the user: a push handled by
 * MyFirebaseMessagingService and the periodic poll run by SolretiaNotificationWorker. push()
 * delivers a message on a background thread and returns the single notification posted. poll()
 * runs one worker pass against the backend's queue for this device. The tests then read each
 * posted notification's channel, colour, priority, style and tap intent.
 */
package com.solretia.myapp

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.graphics.Color
import androidx.work.ListenableWorker.Result
import androidx.work.NetworkType
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import com.google.firebase.messaging.RemoteMessage
import com.solretia.myapp.network.MyFirebaseMessagingService
import com.solretia.myapp.security.SecureStorage
import com.solretia.myapp.stubs.AppHost
import com.solretia.myapp.stubs.PortalBackend
import com.solretia.myapp.workers.SolretiaNotificationWorker
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NotificationsTest {
    private val context = AppHost.context
    private val manager = context.getSystemService(NotificationManager::class.java)!!
    private lateinit var backend: PortalBackend
    private lateinit var deviceId: String

    @Before
    fun setUp() {
        backend = AppHost.prepare()
        deviceId = SecureStorage(context).getOrCreateDeviceId()
    }

    private fun service() = Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get()

    /** Delivers a push as the host does, off the main thread, and gives back what it posted. */
    private fun push(vararg data: Pair<String, String>): Notification {
        // Clears earlier notifications so that single() sees only this push's.
        manager.cancelAll()
        val service = service()
        val delivery = thread { service.onMessageReceived(RemoteMessage.Builder("portal@fcm.googleapis.com").setData(mapOf(*data)).build()) }
        // Keeps the main looper running until the delivery thread ends, for at most 2000 frames,
        // so that any work it hands to the main thread can finish.
        AppHost.frames(2000) { !delivery.isAlive }
        return shadowOf(manager).allNotifications.single()
    }

    /**
     * The style class name, which shows whether big picture or big text was used.
     */
    private fun template(n: Notification) = n.extras.getString(Notification.EXTRA_TEMPLATE)

    @Test
    fun pushIsPostedOnItsGroupsChannelAndOpensTheAppWithItsPage() {
        val n = push("title" to "Új üzenet", "message" to "Szia!", "group" to "chat", "priority" to "high",
            "url" to "/chat.php?id=3", "image" to "https://app.example/images/photo.png")
        assertEquals("solretia_chat", n.channelId)
        assertEquals(Color.parseColor("#4F46E5"), n.color)
        assertEquals(Notification.PRIORITY_HIGH, n.priority)
        assertEquals("Új üzenet", n.extras.getString(Notification.EXTRA_TITLE))
        // The image loaded, so big picture style is used.
        assertEquals("android.app.Notification\$BigPictureStyle", template(n))
        val intent = shadowOf(n.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, intent.component!!.className)
        assertEquals("https://app.example/chat.php?id=3", intent.getStringExtra("notif_url"))
    }

    @Test
    fun pushBranchesExternalLinkAccentColourDefaultTitleAndMissingImage() {
        // target external makes a tap open the URL through ACTION_VIEW instead of the app. A valid
        // accent_color sets the colour, a missing title becomes Solretia and a missing priority
        // gives the default.
        val external = push("message" to "Határidő", "group" to "reminder", "accent_color" to "#123456",
            "target" to "external", "url" to "https://docs.example.org/a.pdf")
        assertEquals(Color.parseColor("#123456"), external.color)
        assertEquals("Solretia", external.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(Notification.PRIORITY_DEFAULT, external.priority)
        // No image was given, so big text style is used.
        assertEquals("android.app.Notification\$BigTextStyle", template(external))
        val intent = shadowOf(external.contentIntent).savedIntent
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://docs.example.org/a.pdf", intent.dataString)

        // The image answers 404, yet the notification is still posted in big text style, and the
        // invalid accent_color falls back to the task group's #06B6D4.
        backend.failing["/images/gone.png"] = 404
        val fallback = push("title" to "Feladat", "group" to "task", "accent_color" to "nope", "image" to "https://app.example/images/gone.png")
        assertEquals("solretia_task", fallback.channelId)
        assertEquals(Color.parseColor("#06B6D4"), fallback.color)
        assertEquals("android.app.Notification\$BigTextStyle", template(fallback))
    }

    @Test
    fun newTokenRegistersTheDeviceAgain() {
        service().onNewToken("token-2")
        // Registration after a new token completes asynchronously, so the test waits until the
        // backend holds the device's key.
        AppHost.frames(2000) { backend.publicKeys.containsKey(deviceId) }
        assertTrue(backend.publicKeys.containsKey(deviceId))
    }

    @Test
    fun pollIsScheduledOnceEveryFifteenMinutesWithNetwork() {
        SolretiaNotificationWorker.schedule(context)
        // Scheduling twice still leaves a single unique work, so repeated calls do not stack
        // polls.
        SolretiaNotificationWorker.schedule(context)
        val work = WorkManager.getInstance(context).getWorkInfosForUniqueWork(SolretiaNotificationWorker.WORK_NAME).get().single()
        // 15 minutes, the shortest interval WorkManager allows for periodic work.
        assertEquals(15 * 60 * 1000L, work.periodicityInfo!!.repeatIntervalMillis)
        assertEquals(NetworkType.CONNECTED, work.constraints.requiredNetworkType)
    }

    private fun notification(id: String, group: String) =
        JSONObject().put("id", id).put("title", "Cím $id").put("message", "Szöveg $id").put("group", group).put("url", "/n.php?id=$id")

    /**
     * Builds the worker directly and awaits doWork, without going through the schedule.
     */
    private fun poll() = runBlocking { TestListenableWorkerBuilder<SolretiaNotificationWorker>(context).build().doWork() }

    @Test
    fun pollPostsTheQueuedNotificationsWithOneSummaryPerGroup() {
        // Two chat notifications and one task notification are queued for this device.
        listOf("1" to "chat", "2" to "chat", "3" to "task").forEach { (id, group) -> backend.queue(deviceId, notification(id, group)) }
        assertEquals(Result.success(), poll())

        val posted = shadowOf(manager).allNotifications
        // Three notifications plus one summary: only chat has more than one entry, so only it gets
        // a summary, which reads "2 új értesítés".
        assertEquals(4, posted.size)
        val summary = posted.single { it.flags and Notification.FLAG_GROUP_SUMMARY != 0 }
        assertEquals("solretia_chat", summary.channelId)
        assertEquals("2 új értesítés", summary.extras.getString(Notification.EXTRA_TEXT))
        val task = posted.single { it.channelId == "solretia_task" }
        assertEquals("https://app-backend.example/n.php?id=3", shadowOf(task.contentIntent).savedIntent.getStringExtra("notif_url"))
    }

    @Test
    fun pollRetriesOnAnErrorAnswerOrANotificationWithoutTitle() {
        backend.failing["/api/app/notifications.php"] = 500
        // A 500 from the notifications endpoint makes the worker ask for a retry.
        assertEquals(Result.retry(), poll())

        backend.failing.clear()
        // A queued notification without a title also gives retry, unlike a push, where a missing
        // title becomes Solretia.
        backend.queue(deviceId, notification("4", "system").apply { remove("title") })
        assertEquals(Result.retry(), poll())
    }
}
