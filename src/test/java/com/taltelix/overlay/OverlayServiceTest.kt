/*
 * Tests the running HUD from start to finish. Each test opens the main screen and the service
 * through startHud. The PC side is a Pc socket over loopback, whose send returns the ack and
 * settles the looper. Texts are read from the HUD window's semantics tree and from the main
 * screen's decor view. The After hook finishes both and checks that the service cleared its
 * instance.
 */
package com.taltelix.overlay

import android.content.res.Configuration
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.text.TextLayoutResult
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController

/** Jobs 3 to 7: the HUD started from the main screen, fed by a PC over loopback. */
@RunWith(RobolectricTestRunner::class)
class OverlayServiceTest {
    private lateinit var activity: ActivityController<MainActivity>
    private lateinit var controller: ServiceController<OverlayService>
    /**
     * Read through the controller on each use, so it always gives the service that startHud
     * created.
     */
    private val service get() = controller.get()
    private val screen get() = activity.get().window.decorView

    @Before
    fun start() {
        val (main, running) = startHud()
        activity = main
        controller = running
    }

    @After
    fun stop() {
        finish(activity, controller)
        assertNull(OverlayService.getInstance())
    }

    /**
     * Fails if no single HUD window is present, since hudView returns null then.
     */
    private fun hud() = texts(hudView()!!)

    /**
     * The HUD starts in its waiting texts, the foreground notification carries the app icon, and
     * the main screen shows that the overlay is on.
     */
    @Test
    fun startShowsHudAndPostsNotification() {
        assertTrue(hud().containsAll(listOf("等待电脑连接 · 测试状态待确认", "等待连接后接收数据", "开始", "收起")))
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals(R.drawable.taltelix_icon, notification.smallIcon.resId)
        waitFor { "悬浮窗已开启" in texts(screen) }
        assertTrue("等待电脑连接" in texts(screen))
    }

    /**
     * Metrics text uses ";;" as the line break, so "FPS 60;;CPU 41%" shows as two lines. A status
     * line shows phase and app. Malformed JSON and a line one past MAX_LINE are both acked with ok
     * and leave the metrics as they were. Closing the socket leads the HUD to the disconnected and
     * expired texts.
     */
    @Test
    fun pcLinesReachHudAndEachIsAnswered() {
        Pc().use { pc ->
            assertEquals("""{"ok":true}""", pc.send("FPS 60;;CPU 41%"))
            assertTrue("FPS 60\nCPU 41%" in hud())
            pc.send("""{"type":"status","phase":"running","app":"com.example.game","message":""}""")
            assertTrue("采集中 · game" in hud())
            assertEquals("""{"ok":true}""", pc.send("{not json"))
            assertEquals("""{"ok":true}""", pc.send("x".repeat(Protocol.MAX_LINE + 1)))
            assertTrue("FPS 60\nCPU 41%" in hud())
            waitFor { "电脑已连接" in texts(screen) && "正在采集 · com.example.game" in texts(screen) }
        }
        waitFor { hud().any { it.startsWith("连接已中断") } }
        assertTrue(hud().any { it.startsWith("实时数据已过期") })
    }

    /**
     * Tapping start puts a command in the next ack, and the same command repeats in every ack
     * until a status result carries its id. While it waits, a tag request is refused. After the
     * result, the HUD shows the message after a line break, the button reads stop, and the status
     * text lays out in exactly two lines. A tag tap then rides in the next ack.
     */
    @Test
    fun commandRidesInAcksUntilItsResult() {
        Pc().use { pc ->
            pc.send("""{"type":"status","phase":"idle","app":"","message":""}""")
            click(hudView()!!, "开始")
            val command = JSONObject(pc.send("FPS 60")).getJSONObject("command")
            assertEquals("start", command.getString("action"))
            assertFalse(service.request("tag"))
            assertEquals(command.toString(), JSONObject(pc.send("FPS 61")).getJSONObject("command").toString())
            val id = command.getString("id")
            val ack = pc.send(
                """{"type":"status","phase":"running","app":"","message":"",""" +
                    """"result":{"id":"$id","success":true,"message":"已开始采集"}}"""
            )
            assertEquals("""{"ok":true}""", ack)
            assertTrue(hud().any { it.endsWith("\n已开始采集") } && "停止" in hud())
            val status = nodes(hudView()!!).first { node -> node.texts().any { it.endsWith("\n已开始采集") } }
            val layout = mutableListOf<TextLayoutResult>()
            status.config[SemanticsActions.GetTextLayoutResult].action!!.invoke(layout)
            assertEquals(2, layout[0].lineCount)
            click(hudView()!!, "标记")
            assertEquals("tag", JSONObject(pc.send("FPS 62")).getJSONObject("command").getString("action"))
        }
    }

    /**
     * Collapsing leaves only the metrics text, and a tap expands the HUD again. Hiding empties the
     * window's texts while the window stays. The main screen's show/hide button toggles the HUD
     * both ways, and its "overlay on" card shows it again.
     */
    @Test
    fun hudCollapsesExpandsHidesAndShowsAgain() {
        click(hudView()!!, "收起")
        assertEquals(listOf("等待连接后接收数据"), hud())
        touch(hudView()!!, "等待连接后接收数据")
        assertTrue("收起" in hud())
        click(hudView()!!, "隐藏")
        assertEquals(emptyList<String>(), hud())
        waitFor { "显示/隐藏悬浮窗" in texts(screen) }
        click(screen, "显示/隐藏悬浮窗")
        assertTrue("收起" in hud())
        click(screen, "显示/隐藏悬浮窗")
        assertEquals(emptyList<String>(), hud())
        click(screen, "悬浮窗已开启")
        assertTrue("收起" in hud())
    }

    /**
     * A drag of (120, 200) in four steps must move the window by more than half of each axis. The
     * result is saved under the portrait keys. Landscape has nothing saved, so it shows the start
     * position, and returning to portrait restores the moved one.
     */
    @Test
    fun dragMovesHudAndPositionIsKeptPerOrientation() {
        val (x, y) = hudPosition()
        touch(hudView()!!, "等待连接后接收数据", dx = 120f, dy = 200f)
        val moved = hudPosition()
        assertTrue(moved.first > x + 60 && moved.second > y + 100)
        val prefs = service.getSharedPreferences("hud", 0)
        assertEquals(moved, prefs.getInt("portrait_x", 0) to prefs.getInt("portrait_y", 0))

        RuntimeEnvironment.setQualifiers("+land")
        service.onConfigurationChanged(service.resources.configuration)
        assertEquals(Configuration.ORIENTATION_LANDSCAPE, service.resources.configuration.orientation)
        assertEquals(x to y, hudPosition())
        RuntimeEnvironment.setQualifiers("+port")
        service.onConfigurationChanged(service.resources.configuration)
        assertEquals(moved, hudPosition())
    }

    /**
     * The second toggle on the main screen is the lock. Once it is on, the same drag leaves the
     * running HUD where it was.
     */
    @Test
    fun settingOnMainScreenReachesRunningHud() {
        waitFor { "悬浮窗已开启" in texts(screen) }
        val lock = nodes(screen).filter { SemanticsProperties.ToggleableState in it.config }[1]
        lock.config[SemanticsActions.OnClick].action!!.invoke()
        settle()
        val before = hudPosition()
        touch(hudView()!!, "等待连接后接收数据", dx = 120f, dy = 200f)
        assertEquals(before, hudPosition())
    }
}
