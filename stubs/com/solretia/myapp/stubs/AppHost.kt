// The phone's part, played here for the start example and the tests: Robolectric stands in for the
// device, and this installs the stand-ins, launches MainActivity as the launcher would and runs its
// main thread a frame at a time.
package com.solretia.myapp.stubs

import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.test.core.app.ApplicationProvider
import androidx.work.testing.WorkManagerTestInitHelper
import com.solretia.myapp.MainActivity
import java.util.concurrent.TimeUnit
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

object AppHost {
    const val INTRO_MUSIC_URL = "https://portal.example/assets/music/Intro.ogg"

    val context: Context get() = ApplicationProvider.getApplicationContext()

    /** Installs the stand-ins and serves a fresh backend; call before any of the app's code runs. */
    fun prepare(): PortalBackend {
        AndroidKeyStoreStandIn.install()
        // Robolectric runs no manifest providers: WorkManager starts as the startup provider would start it.
        WorkManagerTestInitHelper.initializeTestWorkManager(context)
        // What the phone would fetch: the intro's stream, a minute long.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(INTRO_MUSIC_URL), ShadowMediaPlayer.MediaInfo(60_000, 0))
        // Compose's endless animations always want another frame: frames run only as time is advanced.
        ShadowChoreographer.setPaused(true)
        return PortalBackend.serve()
    }

    fun launch(intent: Intent = Intent(context, MainActivity::class.java)): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup()

    /** Runs the main thread frame by frame, giving the network its time, until done() or count frames. */
    fun frames(count: Int = 300, done: () -> Boolean = { false }) {
        repeat(count) {
            if (done()) return
            Thread.sleep(5)
            shadowOf(Looper.getMainLooper()).idleFor(16, TimeUnit.MILLISECONDS)
        }
    }

    /** The portal's WebView once the start page is chosen. */
    fun webView(activity: MainActivity): WebView {
        frames { find(activity.window.decorView, WebView::class.java) != null }
        return find(activity.window.decorView, WebView::class.java)!!
    }

    fun <T> find(view: View, type: Class<T>): T? = when {
        type.isInstance(view) -> type.cast(view)
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), type) }
        else -> null
    }
}
