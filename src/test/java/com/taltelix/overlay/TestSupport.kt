package com.taltelix.overlay

import android.content.Context
import android.os.Looper.getMainLooper
import android.os.SystemClock
import android.provider.Settings
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import java.io.Closeable
import java.net.ConnectException
import java.net.Socket
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl

/** Runs the main looper for [ms] of its clock, so that Compose takes state changes and draws frames. */
fun settle(ms: Long = 100) = repeat((ms / 20).toInt()) { shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20)) }

/** Settles in real time until [condition] holds (MainScreen's ticker runs on real time). */
fun waitFor(condition: () -> Boolean) {
    // Fails after five seconds of real time.
    val end = System.currentTimeMillis() + 5000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "condition not reached" }
        // Both the looper clock and real time advance, since the link thread and the ticker depend
        // on each.
        settle(20)
        Thread.sleep(20)
    }
}

/** The semantics nodes of the Compose roots under [view], in the unmerged tree. */
fun nodes(view: View): List<SemanticsNode> = when (view) {
    is RootForTest -> flatten(view.semanticsOwner.unmergedRootSemanticsNode)
    is ViewGroup -> (0 until view.childCount).flatMap { nodes(view.getChildAt(it)) }
    else -> emptyList()
}

private fun flatten(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap(::flatten)

fun SemanticsNode.texts() = config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text }

/** The texts shown under [view], as a person reads them. */
fun texts(view: View) = nodes(view).flatMap { it.texts() }

/** Clicks the control that holds [text], as a tap on it would. */
fun click(view: View, text: String) {
    var node: SemanticsNode? = nodes(view).first { text in it.texts() }
    // The text node itself may not be clickable, so the nearest ancestor with OnClick is used.
    while (node != null && SemanticsActions.OnClick !in node.config) node = node.parent
    // Invokes the action directly; no touch events are sent.
    checkNotNull(node!!.config[SemanticsActions.OnClick].action).invoke()
    settle()
}

/** A finger put down on the node showing [text] under [view], moved by (dx, dy) in steps, and lifted. */
fun touch(view: View, text: String, dx: Float = 0f, dy: Float = 0f) {
    val center = nodes(view).first { text in it.texts() }.boundsInRoot.center
    val start = SystemClock.uptimeMillis()
    fun send(action: Int, step: Int) {
        // Step k is k/4 of the way, 20 ms apart: a dx of 120 gives moves at 30, 60, 90 and 120.
        val event = MotionEvent.obtain(
            start, start + step * 20L, action, center.x + dx * step / 4, center.y + dy * step / 4, 0
        )
        view.dispatchTouchEvent(event)
        event.recycle()
        settle(20)
    }
    send(MotionEvent.ACTION_DOWN, 0)
    if (dx != 0f || dy != 0f) (1..4).forEach { send(MotionEvent.ACTION_MOVE, it) }
    // A drag lifts at its end point. A plain touch lifts 20 ms after going down, as a tap.
    send(MotionEvent.ACTION_UP, if (dx != 0f || dy != 0f) 4 else 1)
    settle()
}

/** The HUD window that OverlayService added, or null. */
fun hudView(): ComposeView? {
    val windowManager = RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE)
    // Null as well when more than one ComposeView window exists.
    return Shadow.extract<ShadowWindowManagerImpl>(windowManager).views.filterIsInstance<ComposeView>().singleOrNull()
}

/** Where the HUD window stands, as (x, y). */
fun hudPosition() = (hudView()!!.layoutParams as WindowManager.LayoutParams).let { it.x to it.y }

/**
 * Opens MainActivity with overlay permission granted, taps "开启悬浮窗" and runs the OverlayService
 * that this starts, as the system would.
 */
fun startHud(): Pair<ActivityController<MainActivity>, ServiceController<OverlayService>> {
    // Granted before the activity is created, so the screen starts with it.
    ShadowSettings.setCanDrawOverlays(true)
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup()
    settle()
    click(activity.get().window.decorView, "开启悬浮窗")
    val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService
    // Robolectric only records the started service, so it is built from that intent and run here.
    val service = Robolectric.buildService(OverlayService::class.java, intent).create().startCommand(0, 1)
    settle()
    return activity to service
}

/**
 * Ends the activity and the service, and runs what that posts: Compose's dispatcher would stay
 * stuck in the next test on a post that the looper's reset between tests drops.
 */
fun finish(activity: ActivityController<MainActivity>, service: ServiceController<OverlayService>? = null) {
    // The service is destroyed before the activity.
    service?.destroy()
    activity.pause().stop().destroy()
    settle()
}

/** The PC test controller's side of the link, over loopback: sends a line and returns its ack. */
class Pc : Closeable {
    private val socket = connect()
    private val input = socket.getInputStream().bufferedReader()
    private val output = socket.getOutputStream().bufferedWriter()

    private fun connect(): Socket {
        // Retries for about two seconds while the link thread binds the port.
        repeat(100) {
            try {
                return Socket("127.0.0.1", Protocol.PORT)
            } catch (exception: ConnectException) {
                Thread.sleep(20)
            }
        }
        error("OverlayService does not listen")
    }

    fun send(line: String): String {
        output.write(line + "\n")
        output.flush()
        // The ack is built on the main looper, so it is settled until data arrives; a plain
        // readLine would block with the looper stopped.
        waitFor { input.ready() }
        // Lets Compose pick up the change before the caller checks the HUD.
        return input.readLine().also { settle() }
    }

    override fun close() {
        socket.close()
        // Runs the disconnect the link thread posts after the close.
        settle()
    }
}
