/*
 * Checks HudState's command and link timing under Robolectric, moving the system clock by hand
 * with ShadowSystemClock so that each limit is tested to the millisecond. Compose frames are
 * paused so that only advance moves time.
 */
package com.taltelix.overlay

import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowSystemClock

@RunWith(RobolectricTestRunner::class)
class HudStateTest {
    private val state = HudState()

    /** Keeps Compose's frames, which the state's writes post, from moving the clock on by themselves. */
    @Before
    fun pauseFrames() = ShadowChoreographer.setPaused(true)

    /** Runs what those writes posted, which would leave Compose's dispatcher stuck for a later test. */
    @After
    fun drain() = settle()

    /**
     * Moves the uptime clock that HudState measures ages against. It does not run ticks, so tests
     * call tick themselves.
     */
    private fun advance(ms: Long) = ShadowSystemClock.advanceBy(Duration.ofMillis(ms))

    /**
     * A request is refused before contact and accepted once. A second request is refused while the
     * first waits. A reply with another id leaves it pending, and only its own id clears it and
     * sets commandResult.
     */
    @Test
    fun oneCommandAtATimeOnlyWhileConnectedClearedByItsOwnReply() {
        assertFalse(state.request("start"))
        state.onContact()
        assertTrue(state.request("start"))
        assertFalse(state.request("tag"))
        val id = state.pendingCommand!!.id
        state.onStatus(StatusUpdate("running", "", "", CommandReply("other", true, "别的命令")))
        assertEquals(id, state.pendingCommand?.id)
        state.onStatus(StatusUpdate("running", "", "", CommandReply(id, true, "已开始采集")))
        assertNull(state.pendingCommand)
        assertEquals("已开始采集", state.commandResult)
    }

    /**
     * At exactly 90 000 ms the command still waits; 1 ms later the tick drops it, so expiry is
     * strictly after 90 seconds.
     */
    @Test
    fun unconfirmedCommandExpiresAfter90Seconds() {
        state.onContact()
        state.request("start")
        advance(90_000)
        state.tick()
        assertEquals("start", state.pendingCommand?.action)
        advance(1)
        state.tick()
        assertNull(state.pendingCommand)
        assertEquals("操作未确认，请查看电脑端状态", state.commandResult)
    }

    /**
     * Compact keeps four of five lines. The link is connected at 4 999 ms and stale at 5 000.
     * While stale, the compact text is the header alone. After new contact, the age still counts
     * from the metrics (5 000 + 1 000 gives 6 seconds), and the header plus three lines keeps
     * four.
     */
    @Test
    fun linkGoesStaleAfter5SecondsAndCompactKeepsFourLines() {
        state.onContact()
        state.onStatus(StatusUpdate("running", "", "", null))
        state.onMetrics("a\nb\nc\nd\ne")
        assertEquals("a\nb\nc\nd", state.metricsText(compact = true))
        assertEquals("a\nb\nc\nd\ne", state.metricsText(compact = false))
        advance(4_999)
        assertTrue(state.connected)
        advance(1)
        assertFalse(state.connected)
        assertEquals("连接已中断，请检查 USB 或无线连接", state.connectionText())
        assertEquals("实时数据已过期 · 最后更新 5 秒前", state.metricsText(compact = true))
        state.onContact()
        advance(1_000)
        assertEquals("等待新数据 · 最后更新 6 秒前\na\nb\nc", state.metricsText(compact = true))
    }
}
