// The phone's part, played here for the start example and the tests: Robolectric stands in for the
// device, and this installs the stand-ins, launches MainActivity as the launcher would and runs its
// main thread a frame at a time.
package com.solretia.myapp.stubs

import android.content.Context
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.Choreographer
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.test.core.app.ApplicationProvider
import androidx.work.testing.WorkManagerTestInitHelper
import com.solretia.myapp.MainActivity
import java.util.concurrent.TimeUnit
import kotlin.coroutines.ContinuationInterceptor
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
        // Compose's UI dispatcher is one per JVM. Work that reached it after the last test had ended lies
        // in the main looper's queue that Robolectric dropped, and the dispatcher waits for it for ever:
        // run its dispatch once, as the dropped message would have.
        val dispatcher = AndroidUiDispatcher.Main[ContinuationInterceptor]!!
        val dispatch = dispatcher.javaClass.getDeclaredField("dispatchCallback").apply { isAccessible = true }.get(dispatcher)
        (dispatch as Runnable).run()
        Choreographer.getInstance().postFrameCallback(dispatch as Choreographer.FrameCallback)
        launched.clear()
        return PortalBackend.serve()
    }

    private val launched = mutableListOf<ActivityController<MainActivity>>()

    fun launch(intent: Intent = Intent(context, MainActivity::class.java)): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().also { launched += it }

    /** Ends the launched activities, as leaving the app does. */
    fun finish() {
        launched.filterNot { it.get().isDestroyed }.forEach { it.pause().stop().destroy() }
        launched.clear()
    }

    /** Runs the main thread frame by frame, giving the network its time, until done() or count frames. */
    fun frames(count: Int = 300, done: () -> Boolean = { false }) {
        repeat(count) {
            if (done()) return
            Thread.sleep(5)
            // Each frame advances a fixed 16 ms of looper time after 5 ms of real sleep, unlike a
            // device, where frames follow the display's vsync and real time.
            shadowOf(Looper.getMainLooper()).idleFor(16, TimeUnit.MILLISECONDS)
            // A phone lays out the screen as it draws each frame; Robolectric draws nothing.
            launched.filterNot { it.get().isDestroyed }
                .forEach { find(it.get().window.decorView, ViewRootForTest::class.java)?.measureAndLayoutForTest() }
        }
    }

    /** The portal's WebView once the start page is chosen. */
    fun webView(activity: MainActivity): WebView {
        frames(2000) { find(activity.window.decorView, WebView::class.java) != null }
        return find(activity.window.decorView, WebView::class.java)!!
    }

    fun <T> find(view: View, type: Class<T>): T? = when {
        type.isInstance(view) -> type.cast(view)
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), type) }
        else -> null
    }

    /** The screen's Compose nodes, merged as a screen reader sees them. */
    fun nodes(activity: MainActivity): List<SemanticsNode> {
        fun walk(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap { walk(it) }
        val root = find(activity.window.decorView, ViewRootForTest::class.java)!!
        root.measureAndLayoutForTest()
        return walk(root.semanticsOwner.rootSemanticsNode)
    }

    fun texts(node: SemanticsNode): List<String> = node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text }

    fun node(activity: MainActivity, text: String): SemanticsNode? = nodes(activity).firstOrNull { text in texts(it) }

    /** A finger's press, moves and release on the Compose view, from one point through the others. */
    fun touch(activity: MainActivity, points: List<Offset>) {
        val view = find(activity.window.decorView, ViewRootForTest::class.java)!!.view
        val start = SystemClock.uptimeMillis()
        points.forEachIndexed { i, p ->
            val action = if (i == 0) MotionEvent.ACTION_DOWN else MotionEvent.ACTION_MOVE
            // Single-pointer events go straight to the Compose view, each 16 ms after the last,
            // unlike a device, where input reaches the view through the window's input pipeline.
            view.dispatchTouchEvent(MotionEvent.obtain(start, start + i * 16L, action, p.x, p.y, 0))
        }
        val last = points.last()
        view.dispatchTouchEvent(MotionEvent.obtain(start, start + points.size * 16L, MotionEvent.ACTION_UP, last.x, last.y, 0))
        frames(60)
    }

    /** Opens the floating module menu with a tap on its handle. */
    fun openMenu(activity: MainActivity) {
        frames(2000) { node(activity, "‹") != null }
        touch(activity, listOf(node(activity, "‹")!!.boundsInRoot.center))
        frames(2000) { nodes(activity).any { texts(it).size > 1 } }
        frames(120)
    }
}
