/*
 * Drives the floating module menu on a launched MainActivity. setUp serves three modules, one of
 * them locked, and each test opens the menu through its handle, then taps or drags. Results are
 * read from the semantics tree and from the WebView's last loaded URL. The last test calls the
 * module fetch directly to check that a malformed list keeps the previous one.
 */
package com.solretia.myapp

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.getOrNull
import com.solretia.myapp.stubs.AppHost
import com.solretia.myapp.stubs.PortalBackend
import com.solretia.myapp.ui.AppModule
import com.solretia.myapp.ui.ModulesFetchLambda
import kotlin.math.abs
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FloatingModuleMenuTest {
    private lateinit var backend: PortalBackend
    private lateinit var activity: MainActivity

    @Before
    fun setUp() {
        backend = AppHost.prepare()
        backend.modules = JSONArray()
            .put(module("tasks", "Feladatok", true))
            .put(module("finance", "Pénzügy", false))
            .put(module("chat", "Chat", true))
    }

    /**
     * Every module gets the same emoji "*", so a card's texts read as emoji and label, plus a lock
     * sign when it is locked.
     */
    private fun module(key: String, label: String, accessible: Boolean) = PortalBackend.module(key, label, "*", accessible)

    private fun openMenu() {
        activity = AppHost.launch().get()
        AppHost.webView(activity)
        AppHost.openMenu(activity)
    }

    private fun tap(label: String) {
        // Invokes the node's click action instead of sending a touch, then runs 60 frames so the
        // menu's closing and any page load take effect.
        AppHost.node(activity, label)!!.config[SemanticsActions.OnClick].action!!.invoke()
        AppHost.frames(60)
    }

    private fun lastLoadedUrl() = shadowOf(AppHost.webView(activity)).lastLoadedUrl

    @Test
    fun handleShowsTheServedModulesAndAnAccessibleOneOpensInTheWebView() {
        openMenu()
        // An accessible module shows emoji and label, while a locked one adds the lock as a third
        // text.
        assertEquals(listOf("*", "Feladatok"), AppHost.texts(AppHost.node(activity, "Feladatok")!!))
        assertEquals(listOf("*", "Pénzügy", "🔒"), AppHost.texts(AppHost.node(activity, "Pénzügy")!!))

        tap("Chat")
        assertEquals("https://portal.example/chat.php", lastLoadedUrl())
        // The menu closes after the tap, so the label is gone from the tree.
        assertNull(AppHost.node(activity, "Chat"))
    }

    @Test
    fun lockedModuleOnlyClosesTheMenu() {
        openMenu()
        tap("Pénzügy")
        // Tapping the locked module loads nothing new: the WebView still shows the login page it
        // started on.
        assertEquals("https://portal.example/login.php", lastLoadedUrl())
        assertNull(AppHost.node(activity, "Pénzügy"))
    }

    @Test
    fun verticalDragMovesTheCentreModule() {
        openMenu()
        // The first node walked is the root, so its bounds span the whole screen.
        val screen = AppHost.nodes(activity).first().boundsInRoot
        // Picks the clickable module card (more than one text) nearest the screen's vertical
        // middle; adding x breaks ties toward the leftmost card.
        fun centre() = AppHost.nodes(activity)
            .filter { it.config.getOrNull(SemanticsActions.OnClick) != null && AppHost.texts(it).size > 1 }
            .minBy { abs(it.boundsInRoot.center.y - screen.center.y) + it.boundsInRoot.center.x }
            .let { AppHost.texts(it)[1] }
        assertEquals("Feladatok", centre())

        // A downward drag at x=80 from the screen's middle, seven points 20 px apart, 120 px in
        // all, which moves the next module, Pénzügy, into the centre.
        AppHost.touch(activity, (0..6).map { Offset(80f, screen.center.y + it * 20f) })
        assertEquals("Pénzügy", centre())
    }

    @Test
    fun listWithAnEntryWithoutUrlLeavesThePreviousOne() = runBlocking {
        val previous = listOf(AppModule("tasks", "Feladatok", "*", "https://portal.example/tasks.php", true))
        val modules = mutableStateOf(previous)
        // Removing url from the only entry makes the list invalid, and the state must keep the
        // previous list rather than become empty or partial.
        backend.modules = JSONArray().put(module("chat", "Chat", true).apply { remove("url") })
        // Called directly with a device id, outside any activity.
        ModulesFetchLambda("device", modules)()
        assertEquals(previous, modules.value)
    }
}
