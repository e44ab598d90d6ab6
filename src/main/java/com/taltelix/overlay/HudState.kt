/*
 * Holds the HUD's observable connection, phase, metrics and command state, and turns it into
 * display strings. Events arrive through onContact, onStatus and onMetrics. A periodic tick()
 * bumps tickNonce so that time-based text recomposes, and it expires unconfirmed commands. Only
 * one command can be pending at a time: request() sets it, and it clears when a status reply
 * carries the same id or after 90 seconds. connected is computed from elapsed time rather than
 * stored, so it lapses by itself without any event.
 */
package com.taltelix.overlay

import android.os.SystemClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.UUID

class HudState {
    var everConnected by mutableStateOf(false)
        private set
    var lastContact by mutableLongStateOf(0L)
    var phase by mutableStateOf("")
        private set
    var app by mutableStateOf("")
        private set
    var desktopMessage by mutableStateOf("")
        private set
    var lastMetricText by mutableStateOf("等待电脑开始测试")
        private set
    var lastMetricAt by mutableLongStateOf(0L)
        private set
    var pendingCommand by mutableStateOf<PendingCommand?>(null)
        private set
    var pendingAt by mutableLongStateOf(0L)
        private set
    var commandResult by mutableStateOf("")
        private set
    var tickNonce by mutableLongStateOf(0L)
        private set

    /** A connection is trusted only when the phone has recently seen fresh PC state. */
    val connected: Boolean
        get() = lastContact > 0L && SystemClock.elapsedRealtime() - lastContact < 5_000L
    /**
     * "preparing" counts as running, so the start/stop control offers stop during preparation too.
     */
    val running: Boolean get() = phase == "running" || phase == "preparing"

    fun connectionText() = when {
        connected -> "电脑已连接"
        !everConnected -> "等待电脑连接"
        else -> "连接已中断，请检查 USB 或无线连接"
    }

    fun testText(): String {
        if (!connected) return "测试状态待确认"
        val text = when (phase) {
            "running" -> "正在采集"
            "preparing" -> "准备采集"
            else -> "未在采集"
        }
        return if (app.isNotEmpty()) "$text · $app" else text
    }

    fun request(action: String): Boolean {
        // Returns false without changing anything while disconnected or while another command
        // still waits.
        if (!connected || pendingCommand != null) return false
        pendingCommand = PendingCommand(UUID.randomUUID().toString(), action)
        pendingAt = SystemClock.elapsedRealtime()
        commandResult = "等待电脑确认…"
        return true
    }

    fun onContact() {
        lastContact = SystemClock.elapsedRealtime()
        everConnected = true
    }

    fun onDisconnected() {
        lastContact = 0L
    }

    fun onStatus(update: StatusUpdate) {
        phase = update.phase
        app = update.app
        desktopMessage = update.message
        pendingCommand?.let { command ->
            val reply = update.reply
            // A reply with a different id, or no reply, leaves the command pending.
            if (reply != null && reply.id == command.id) {
                pendingCommand = null
                commandResult = reply.message
            }
        }
    }

    fun onMetrics(text: String) {
        lastMetricText = text
        lastMetricAt = SystemClock.elapsedRealtime()
    }

    /** Clears a stale pending command and advances timer-driven text. */
    fun tick() {
        tickNonce += 1
        pendingCommand?.let {
            if (SystemClock.elapsedRealtime() - pendingAt > 90_000L) {
                pendingCommand = null
                commandResult = "操作未确认，请查看电脑端状态"
            }
        }
    }

    fun metricsText(now: Long = SystemClock.elapsedRealtime(), compact: Boolean): String {
        // Age in whole seconds. Example: lastMetricAt 10_000 and now 17_500 give 7. Zero means no
        // metrics have arrived yet.
        val age = if (lastMetricAt == 0L) 0L else (now - lastMetricAt) / 1000
        var text = lastMetricText
        if (!connected) {
            text = if (everConnected) "实时数据已过期" else "等待连接后接收数据"
            if (lastMetricAt > 0L) text += " · 最后更新 $age 秒前"
        } else if (phase == "running" && age > 5L) text = "等待新数据 · 最后更新 $age 秒前\n$text"
        // Compact mode keeps only the first four lines, so a stale prefix uses up one of them.
        return if (compact) text.split("\n").take(4).joinToString("\n") else text
    }

    fun statusLine(): String {
        val line = "${connectionText()} · ${testText()}"
        return if (commandResult.isNotEmpty()) "$line\n$commandResult" else line
    }
}
