package com.obdaro.android

import android.app.Activity
import android.app.Dialog
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.AutoCompleteTextView
import android.widget.CompoundButton
import androidx.media3.ui.PlayerView
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.compose.ui.platform.ViewRootForTest
import androidx.recyclerview.widget.RecyclerView
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import com.google.android.material.tabs.TabLayout
import com.google.android.material.textfield.TextInputLayout
import com.google.gson.JsonParser
import com.obdaro.android.mln.push.DoAppGcmListenerService
import com.obdaro.android.ui.application.AppStateManager
import com.obdaro.android.ui.utils.activity.RouterActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.fakes.RoboMenu
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.contentserver.ContentServer
import java.io.File
import java.io.FileOutputStream
import java.time.Duration

/**
 * The start command (see the README): runs the app from its launcher against the content-server
 * stand-in on a free loopback port, prints the screen (activity, visible texts and a new toast) and writes a
 * screenshot to target/screens after loading and after each step.
 *
 * System properties: `steps` (separated by `;`): `click:<text>`, `click:#<id>`, `longpress:#<id>`,
 * `type:#<id>=<text>`, `link:<url>` (a tap on a link in the visible web page, which Robolectric
 * does not render), `back`, `wait`, `crash` (an exception for the main thread's uncaught-exception
 * handler); `server=down` starts with the stand-in stopped; `app=<id>` starts with that app id
 * saved (as the tester login saves it); `ads=off` starts with the tester's disable-ads setting on. A dialog that is showing is printed and takes the clicks;
 * the POSTs that the stand-in received are printed at the end. Also: `menu:<title>` (the screen's
 * options-menu item), `scroll` (a Compose list down a screen), `notification` (a tap on the newest
 * notification); `click:<text>` clicks Compose rows too. `push=<json>` ({"message": {...},
 * "attrs": {...}}) hands the push receiver one message, as the push host would, once loading has
 * ended; `mln.push.token=<token>` gives the device the push token that FCM would (ShadowPushToken).
 * Its name keeps it out of the test run.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [ShadowPushToken::class, ShadowPlayServices::class],
    instrumentedPackages = ["com.obdaro.android.data.push", "com.obdaro.android.tools.data"])
/**
 * The push and tools packages are instrumented because Robolectric applies shadows only to
 * instrumented classes.
 */
class StartApp {
    /** The activities that are open, the top one last. */
    private val stack = ArrayList<ActivityController<out Activity>>()
    /**
     * Numbers the printed screens and names their screenshot files.
     */
    private var screen = 0
    /**
     * The last toast printed, so a toast that is still the latest is not printed twice.
     */
    private var toast: Toast? = null

    @Test
    fun run() {
        // Frames come with the clock, as on a device: the splash screen holds its first frame
        // back until loading ends, which an unpaused choreographer would retry without end.
        ShadowChoreographer.setPaused(true)
        // Old screenshots are removed first, so the folder holds only this run.
        File("target/screens").deleteRecursively()
        val server = ContentServer.start(0)
        // Set before the app starts, since the content code reads the property once, at class
        // initialization.
        System.setProperty("mln.content.server", server.baseUrl())
        // Stopped after its URL is handed out, so the app meets a closed port.
        if (System.getProperty("server") == "down") server.stop()
        // Saved before the launcher starts, as the tester login would save it.
        System.getProperty("app")?.let { AppStateManager.setAppId(RuntimeEnvironment.getApplication(), it) }
        // As the tester's advanced settings would save it.
        if (System.getProperty("ads") == "off") AppStateManager.getSharedPreferences(RuntimeEnvironment.getApplication())
            .edit().putBoolean("PREFS_TESTER_DISABLE_ADS", true).commit()
        try {
            stack.add(Robolectric.buildActivity(RouterActivity::class.java).setup())
            // Loading ends either complete or on the error screen; either one stops the wait.
            settle { AppStateManager.isLoadingComplete || top()?.javaClass?.simpleName == "AppLoadingErrorActivity" }
            if (AppStateManager.isLoadingComplete) {
                val data = AppStateManager.appData
                println("== loading complete: app ${AppStateManager.appId} \"${data.settings.getSettingForKey("name").orNull()}\", " +
                    "categories ${data.content.categories.map { it.name }}")
            }
            show("loaded")
            // The push arrives only after the loaded screen is printed.
            System.getProperty("push")?.let { deliverPush(it) }
            // Blank steps, such as after a trailing ;, are skipped.
            for (step in System.getProperty("steps", "").split(';').map { it.trim() }.filter { it.isNotEmpty() }) {
                perform(step)
                // A condition that never holds waits until 50 quiet rounds pass or 30 seconds run
                // out.
                settle { false }
                show(step)
            }
            // A last wait lets late work, such as caching the branding images, finish before the
            // summary.
            settle { false }
            if (AppStateManager.isLoadingComplete) AppStateManager.coreImageUtils.let {
                println("== branding images in the cache: tablet logo ${it.hasCachedTablet()}, splash ${it.hasCachedSplash()}")
            }
            for (post in server.posts.postsTo("/")) println("== the stand-in received POST ${post.path} (${post.body.size} bytes)")
        } finally {
            // The server is stopped even when a step throws.
            server.stop()
        }
    }

    private fun top(): Activity? = stack.lastOrNull()?.get()

    /**
     * Only a dialog that is still showing counts; a dismissed latest dialog is ignored.
     */
    private fun dialog(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    private fun perform(step: String) {
        val activity = top() ?: error("no activity is open")
        val root = activity.window.decorView
        // A dialog that is showing takes the clicks.
        val composeRoot = dialog()?.window?.decorView ?: root
        when {
            step == "back" -> activity.onBackPressed()
            step == "wait" -> Unit
            // A crash on the main thread, handed to its uncaught-exception handler (the crash reporter's).
            step == "crash" -> Looper.getMainLooper().thread.let {
                it.uncaughtExceptionHandler?.uncaughtException(it, IllegalStateException("Crash from the start command"))
            }
            // The newest notification is the last one; with none, last() throws and the step
            // fails.
            step == "notification" -> notifications().last().contentIntent.send()
            // Scrolls the first scrollable node by the root view's height, which is one screen
            // down.
            step == "scroll" -> composeNodes(composeRoot).first { SemanticsActions.ScrollBy in it.config }
                .config[SemanticsActions.ScrollBy].action!!.invoke(0f, root.height.toFloat())
            // A fresh menu is built and filled for each step; the title must match exactly.
            step.startsWith("menu:") -> RoboMenu(activity).let { menu ->
                activity.onCreateOptionsMenu(menu)
                val title = step.removePrefix("menu:")
                activity.onOptionsItemSelected((0 until menu.size()).map(menu::getItem).first { it.title == title })
            }
            // Compose nodes are tried first; the step falls back to views only when no Compose
            // node shows the text.
            step.startsWith("click:") && composeNode(composeRoot, step.removePrefix("click:")) != null ->
                composeNode(composeRoot, step.removePrefix("click:"))!!.config[SemanticsActions.OnClick].action!!.invoke()
            // The view showing the text may not listen itself, so the nearest listening parent is
            // clicked.
            step.startsWith("click:") -> clickable(find(root, step.removePrefix("click:"))!!).performClick()
            step.startsWith("longpress:") -> find(root, step.removePrefix("longpress:"))!!.performLongClick()
            step.startsWith("link:") -> (visible(root).first { it is WebView } as WebView).let {
                shadowOf(it).webViewClient.shouldOverrideUrlLoading(it, step.removePrefix("link:"))
            }
            step.startsWith("type:") -> {
                // Splits at the first =, so the typed text may itself contain =.
                val (target, text) = step.removePrefix("type:").split('=', limit = 2)
                // The target may be a TextInputLayout, whose inner field takes the text.
                val field = find(root, target).let { (it as? TextInputLayout)?.editText ?: it as EditText }
                field.setText(text)
                // A drop-down field takes the text as a tap on the row that shows it.
                (field as? AutoCompleteTextView)?.let { f -> (0 until f.adapter.count).firstOrNull { f.adapter.getItem(it).toString() == text }
                    ?.let { f.onItemClickListener?.onItemClick(null, null, it, it.toLong()) } }
            }
            // swipe:<target> drags across the list row that holds the view.
            step.startsWith("swipe:") -> swipe(find(root, step.removePrefix("swipe:"))!!)
            // The field's Done key (as the soft keyboard sends it).
            step.startsWith("enter:") -> (find(root, step.removePrefix("enter:")) as TextView).onEditorAction(EditorInfo.IME_ACTION_DONE)
            else -> error("unknown step: $step")
        }
    }

    /** A finger drawn from left to right across the list row that holds the view. */
    private fun swipe(view: View) {
        // The nearest RecyclerView above the view; a view outside any list fails the step.
        val list = generateSequence(view.parent) { it.parent }.filterIsInstance<RecyclerView>().first()
        val row = list.findContainingItemView(view)!!
        // The finger stays on the row's middle line.
        val y = row.top + row.height / 2f
        val down = SystemClock.uptimeMillis()
        // Every event shares the down time, so the list reads them as one gesture.
        fun send(action: Int, x: Float, time: Long) =
            MotionEvent.obtain(down, down + time, action, x, y, 0).let { list.dispatchTouchEvent(it); it.recycle() }
        send(MotionEvent.ACTION_DOWN, 10f, 0)
        // Ten moves 16 ms apart, each a tenth of the width further; the up follows 16 ms after the
        // last, at 176 ms.
        for (i in 1..10) send(MotionEvent.ACTION_MOVE, 10f + i * list.width / 10f, i * 16L)
        send(MotionEvent.ACTION_UP, list.width.toFloat(), 176)
    }

    /** The view with the id `#name`, or else the first visible one that shows the text. */
    private fun find(activityRoot: View, target: String): View? {
        // A dialog that is showing takes the clicks.
        val root = dialog()?.window?.decorView ?: activityRoot
        if (target.startsWith("#")) {
            // The id is looked up by name in the app's package; an unknown name matches no view
            // and fails the step.
            val id = root.resources.getIdentifier(target.substring(1), "id", root.context.packageName)
            return root.findViewById<View>(id) ?: error("no view $target")
        }
        // The first match in depth-first order, a parent before its children; the text or content
        // description must match exactly.
        return visible(root).firstOrNull { (it as? TextView)?.text?.toString() == target || it.contentDescription == target }
            ?: error("no view shows \"$target\"")
    }

    /** The Compose node (of a visible Compose view) that shows the text and takes clicks, if any. */
    private fun composeNode(root: View, text: String): SemanticsNode? =
        composeNodes(root).firstOrNull { text in texts(it) }?.let { shown ->
            // The node itself or an ancestor takes the click, or a control beside the text (a radio button).
            generateSequence(shown) { it.parent }.firstNotNullOfOrNull { node ->
                node.takeIf { SemanticsActions.OnClick in it.config }
                    ?: node.children.firstOrNull { SemanticsActions.OnClick in it.config }
            }
        }

    /**
     * Each Compose root among the visible views is walked through its unmerged tree, so a text
     * sits on its own node.
     */
    private fun composeNodes(root: View): List<SemanticsNode> = visible(root).filterIsInstance<ViewRootForTest>().flatMap {
        fun all(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap(::all)
        all(it.semanticsOwner.unmergedRootSemanticsNode)
    }

    /**
     * A node without text gives an empty list.
     */
    private fun texts(node: SemanticsNode): List<String> =
        node.config.getOrElseNullable(SemanticsProperties.Text) { null }?.map { it.text }.orEmpty()

    private fun notifications() = shadowOf(RuntimeEnvironment.getApplication()
        .getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications

    /** Hands the push receiver the message as GCM data (the message and attrs JSON as strings) and prints the notification. */
    private fun deliverPush(json: String) {
        val push = JsonParser.parseString(json).asJsonObject
        val data = Bundle().apply {
            // toString gives the JSON text, since the data carries only strings; a missing key
            // becomes the text null.
            putString("message", push["message"].toString())
            putString("attrs", push["attrs"].toString())
        }
        // The service is created but not started; only onMessageReceived runs, with push-host as
        // the sender.
        Robolectric.buildService(DoAppGcmListenerService::class.java).create().get().onMessageReceived("push-host", data)
        // Prints every notification posted so far, not only the new one.
        notifications().forEach { println("== notification: ${it.extras.getCharSequence("android.title")} / ${it.extras.getCharSequence("android.text")}") }
    }

    /** The view, or the nearest of its parents, that listens for clicks (a tile around its title). */
    private fun clickable(view: View): View =
        if (view.hasOnClickListeners() || view is TabLayout.TabView || view is CompoundButton) view else (view.parent as? View)?.let { clickable(it) } ?: view

    /**
     * A view that is not visible hides its whole subtree.
     */
    private fun visible(view: View): List<View> = if (view.visibility != View.VISIBLE) emptyList()
    else listOf(view) + ((view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { visible(g.getChildAt(it)) } } ?: emptyList())

    /**
     * Runs the main looper (the loaders work on io threads) and follows the activities that the
     * app starts and finishes, until the condition holds or nothing changes for a while.
     */
    private fun settle(done: () -> Boolean) {
        // At most 30 seconds of wall time, whatever the condition says.
        val end = System.currentTimeMillis() + 30_000
        var quiet = 0
        // Once the condition holds, six quiet rounds must still pass; 50 quiet rounds end the wait
        // regardless.
        while (System.currentTimeMillis() < end && !(done() && quiet > 5) && quiet < 50) {
            // Advances the paused main looper by 20 ms, which also delivers the frames due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            val before = top()
            val changed = follow()
            if (top() !== before && top() != null) show("opened")
            quiet = if (changed) 0 else quiet + 1
            // Real time for the io threads to work between rounds.
            Thread.sleep(20)
        }
    }

    private fun follow(): Boolean {
        var changed = false
        // Activities are started from activities and from the application (a stack at a time).
        // Robolectric hands back the latest start first, so a stack started at once is reversed.
        val started = generateSequence { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity }.toList()
        for (next in started.reversed()) {
            // An intent without a component opens nothing here and is only printed.
            if (next.component == null) {
                println("   (opens outside the app: ${next.action} ${next.dataString})")
                continue
            }
            val type = Class.forName(next.component!!.className).asSubclass(Activity::class.java)
            // The screen below is paused before the new one starts, unless it is already
            // finishing.
            stack.lastOrNull()?.let { if (!it.get().isFinishing) it.pause() }
            val opened = Robolectric.buildActivity(type, next)
            // Back closes a screen that is not the task's root (the root moves the task back).
            shadowOf(opened.get()).setIsTaskRoot(stack.none { !it.get().isFinishing })
            stack.add(opened.setup())
            changed = true
        }
        // Iterates a copy because finished controllers are removed from the stack.
        for (controller in stack.toList()) {
            val activity = controller.get()
            if (activity.isFinishing) {
                val wasTop = activity === top()
                // The finished activity goes through pause, stop and destroy; only a finished top
                // hands resume to the new top.
                controller.pause().stop().destroy()
                stack.remove(controller)
                if (wasTop) stack.lastOrNull()?.let { if (!it.get().isFinishing) it.resume() }
                changed = true
            }
        }
        return changed
    }

    private fun show(label: String) {
        screen++
        val activity = top()
        println("== [$screen] $label -> ${activity?.javaClass?.name ?: "(no activity: the app has closed)"}")
        if (activity == null) return
        // Shows that back on the task root has moved the app to the background.
        if (shadowOf(activity).isTaskMovedToBack) println("   (the app has moved to the background)")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)) // lays the new screen out
        // An identity check, so the same toast is not printed again.
        ShadowToast.getLatestToast()?.takeIf { it !== toast }?.let {
            toast = it
            println("   (toast) ${ShadowToast.getTextOfLatestToast()}")
        }
        val root = activity.window.decorView
        for (view in visible(root)) {
            val text = (view as? TextView)?.text?.toString().orEmpty()
            val state = (view as? CompoundButton)?.let { if (it.isChecked) " (on)" else " (off)" }.orEmpty()
            (view as? WebView)?.let { shadowOf(it).lastLoadDataWithBaseURL?.data }
                ?.let { Regex("<title>(.*?)</title>").find(it)?.groupValues?.get(1) }?.let { println("   [web page] $it") }
            // Any clickable view with text is printed as a button; a compound button also shows on
            // or off.
            if (text.isNotBlank()) println("   ${if (view is EditText) "[field] " else if (view.isClickable) "[button] " else ""}$text$state")
            else if (view is CompoundButton) println("   [switch #${view.resources.getResourceEntryName(view.id)}]$state")
            (view as? PlayerView)?.player?.let { player ->
                val media = player.currentMediaItem?.localConfiguration?.uri ?: "no media"
                println("   [player] $media (${if (player.playWhenReady) "playing" else "paused"}, volume ${player.volume})")
            }
        }
        composeNodes(root).forEach { node ->
            texts(node).filter { it.isNotBlank() }.forEach { println("   ${if (SemanticsActions.OnClick in node.config) "[button] " else ""}$it") }
        }
        dialog()?.window?.decorView?.let { dialogRoot ->
            println("   dialog:")
            for (view in visible(dialogRoot)) {
                val text = (view as? TextView)?.text?.toString().orEmpty()
                (view as? WebView)?.let { shadowOf(it).lastLoadDataWithBaseURL?.data }
                ?.let { Regex("<title>(.*?)</title>").find(it)?.groupValues?.get(1) }?.let { println("   [web page] $it") }
            if (text.isNotBlank()) println("     ${if (view.isClickable) "[button] " else ""}$text")
            }
            composeNodes(dialogRoot).forEach { node ->
                texts(node).filter { it.isNotBlank() }.forEach { println("     ${if (SemanticsActions.OnClick in node.config) "[button] " else ""}$it") }
            }
        }
        // A screen that has not been laid out has no size and gets no screenshot.
        if (root.width > 0 && root.height > 0) {
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            val file = File("target/screens/$screen-${activity.javaClass.simpleName}.png")
            // Needed because the folder was deleted at the start of the run.
            file.parentFile.mkdirs()
            // PNG is lossless, so the quality of 100 has no effect.
            FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("   screenshot: ${file.path}")
        }
    }
}
