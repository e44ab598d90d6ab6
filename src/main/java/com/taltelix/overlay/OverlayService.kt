/*
 * Runs a foreground service that keeps a Compose HUD in an overlay window and feeds it from a TCP
 * link to the PC. A daemon thread accepts one socket at a time and reads newline-ended lines. It
 * hands each line to the main thread inside a FutureTask, which updates the shared HudState and
 * builds the ack that the thread then writes back. The main looper also ticks the state once a
 * second. The window position is read from HudSettings for each orientation and saved back only
 * when a drag ends.
 */
package com.taltelix.overlay

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.res.Configuration
import android.graphics.PixelFormat
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log
import android.view.Gravity
import android.view.WindowManager
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.ComposeView
import androidx.lifecycle.setViewTreeLifecycleOwner
import androidx.savedstate.setViewTreeSavedStateRegistryOwner
import java.io.IOException
import java.io.Reader
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.FutureTask
import kotlin.concurrent.thread
import kotlin.math.roundToInt

/**
 * Foreground service that shows the floating HUD and serves the PC test controller on
 * [Protocol.PORT]: each line it sends updates [state] and is answered with [Protocol.buildAck].
 */
class OverlayService : Service() {
    /**
     * Set in onCreate and cleared in onDestroy, so getInstance gives null before the first create
     * and after destroy.
     */
    companion object {
        private var instance: OverlayService? = null

        /** The running service, or null when none is running. */
        fun getInstance(): OverlayService? = instance
    }

    /**
     * Changed only on the main thread, since both the ticker and each link line reach it through
     * handler.
     */
    val state = HudState()
    private lateinit var settings: HudSettings
    /**
     * Compose state, so changing hidden or collapsed makes the HudPanel set up in showHud
     * recompose.
     */
    private var hidden by mutableStateOf(false)
    private var collapsed by mutableStateOf(false)
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Reposts itself every second on the main looper until onDestroy removes it.
     */
    private val ticker = object : Runnable {
        override fun run() {
            state.tick()
            handler.postDelayed(this, 1000L)
        }
    }
    private val windowManager by lazy { getSystemService(WINDOW_SERVICE) as WindowManager }
    private val owner = OverlayViewOwner()
    private var view: ComposeView? = null
    /**
     * FLAG_NOT_FOCUSABLE leaves key input to whatever is below. TOP or START gravity makes x and y
     * offsets from the top-left corner, which place and dragBy write.
     */
    private val params = WindowManager.LayoutParams(
        WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT,
    ).apply { gravity = Gravity.TOP or Gravity.START }

    // Created here, bound on the link thread, so that onDestroy can always close it.
    private val server = ServerSocket()
    /**
     * Written by the link thread and read by onDestroy on the main thread. Closing it there ends a
     * blocked read in serve.
     */
    @Volatile private var client: Socket? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        instance = this
        // Settings must exist before onStartCommand, because showHud and place read them.
        settings = HudSettings(getSharedPreferences("hud", MODE_PRIVATE)).apply { refresh() }
        handler.postDelayed(ticker, 1000L)
        thread(isDaemon = true, name = "TaltelixLink") { listen() }
    }

    /**
     * Every start posts the foreground notification and calls showHud, so a start while the HUD is
     * hidden shows it again.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        startForeground(1, notification())
        showHud()
        return START_STICKY
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        if (view != null) place(newConfig)
    }

    /**
     * The owner is detached only after its view has left the window manager. Closing server makes
     * the blocked accept throw, which ends listen; closing client ends a read in progress.
     */
    override fun onDestroy() {
        handler.removeCallbacks(ticker)
        view?.let {
            windowManager.removeView(it)
            owner.detach()
        }
        view = null
        runCatching { server.close() }
        runCatching { client?.close() }
        instance = null
        super.onDestroy()
    }

    /** Shows the HUD, adding its window the first time, at the position saved for this orientation. */
    fun showHud() {
        hidden = false
        // place runs even when the window already exists, so showing the HUD again puts it back at
        // the saved position for the current orientation.
        place()
        if (view != null) return
        // The ComposeView needs lifecycle and saved-state owners in its view tree to compose
        // outside an activity, so the owner is attached before the view is made and added.
        owner.attach()
        view = ComposeView(this).apply {
            setViewTreeLifecycleOwner(owner)
            setViewTreeSavedStateRegistryOwner(owner)
            setContent {
                // Drags move only params; the position is saved once, when the drag ends.
                HudPanel(
                    state, settings, hidden, collapsed,
                    onStartStop = { request(if (state.running) "stop" else "start") },
                    onTag = { request("tag") },
                    onCollapse = { collapsed = true },
                    onHide = { hidden = true },
                    onDragBy = ::dragBy,
                    onDragEnd = { settings.savePosition(isPortrait(), params.x, params.y) },
                    onTap = { collapsed = false },
                )
            }
        }
        windowManager.addView(view, params)
    }

    fun toggleHidden() {
        if (hidden) showHud() else hidden = true
    }

    fun applySettings() = settings.refresh()

    /**
     * Returns whether HudState took the command; per the tests it refuses while unconnected or
     * while another command waits.
     */
    fun request(action: String) = state.request(action)

    /**
     * Every orientation other than landscape counts as portrait, including an undefined one.
     */
    private fun isPortrait(config: Configuration = resources.configuration) =
        config.orientation != Configuration.ORIENTATION_LANDSCAPE

    private fun place(config: Configuration = resources.configuration) {
        params.x = settings.loadX(isPortrait(config), 24)
        params.y = settings.loadY(isPortrait(config), 160)
        view?.let { windowManager.updateViewLayout(it, params) }
    }

    /**
     * Each delta is rounded on its own, so 2.6 moves 3 pixels and 0.4 moves none. A locked HUD
     * ignores the drag.
     */
    private fun dragBy(dx: Float, dy: Float) {
        if (settings.locked) return
        params.x += dx.roundToInt()
        params.y += dy.roundToInt()
        view?.let { windowManager.updateViewLayout(it, params) }
    }

    /**
     * Creating a channel whose id already exists leaves it in place, so calling this on each start
     * is harmless.
     */
    private fun notification(): Notification {
        val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        manager.createNotificationChannel(
            NotificationChannel("hud", getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW)
        )
        val open = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE
        )
        return Notification.Builder(this, "hud")
            .setSmallIcon(R.drawable.taltelix_icon)
            .setContentTitle(getString(R.string.app_name))
            .setContentIntent(open)
            .setOngoing(true)
            .build()
    }

    /** Accepts one PC at a time on all interfaces, until onDestroy closes the server socket. */
    private fun listen() {
        try {
            // Binds the wildcard address. A failed bind throws IOException, which the outer catch
            // logs before the thread ends.
            server.bind(InetSocketAddress(Protocol.PORT))
            while (true) {
                // The next accept comes only after serve returns, so a second PC waits until the
                // first disconnects; use closes the socket either way.
                server.accept().use { socket ->
                    client = socket
                    try {
                        serve(socket)
                    } catch (exception: IOException) {
                        Log.w("TaltelixOverlay", "PC link failed", exception)
                    } finally {
                        // Runs in finally so the state hears of the disconnect whether the stream
                        // ended or failed.
                        handler.post { state.onDisconnected() }
                    }
                }
            }
        } catch (exception: IOException) {
            Log.i("TaltelixOverlay", "PC listener stopped", exception)
        }
    }

    private fun serve(socket: Socket) {
        val input = socket.getInputStream().bufferedReader()
        val output = socket.getOutputStream().bufferedWriter()
        while (true) {
            val line = readLine(input) ?: return
            // The state is changed on the main thread; the ack is written after the change.
            val ack = FutureTask {
                // An oversized line is dropped but still acked. With MAX_LINE of N, a line of N +
                // 10 characters comes from readLine as N + 1, fails this check, and only the ack
                // goes out.
                if (line.length <= Protocol.MAX_LINE) handle(line)
                Protocol.buildAck(state.pendingCommand)
            }
            // get blocks the link thread until the main thread has run the task, so each line is
            // applied before the next one is read.
            handler.post(ack)
            output.write(ack.get() + "\n")
            output.flush()
        }
    }

    private fun handle(line: String) {
        // Every line counts as contact, even one that later fails to parse.
        state.onContact()
        if (Protocol.isStatusJson(line)) {
            // A line that isStatusJson accepts but parseStatus rejects changes nothing beyond the
            // contact.
            Protocol.parseStatus(line)?.let { state.onStatus(it) }
        } else {
            state.onMetrics(Protocol.decodeMetrics(line))
        }
    }

    /** One line without its end, cut after [Protocol.MAX_LINE] + 1 characters; null at the end of the stream. */
    private fun readLine(input: Reader): String? {
        val line = StringBuilder()
        while (true) {
            val c = input.read()
            // Text left without a final newline is still returned; null comes only when nothing
            // was read.
            if (c < 0) return if (line.isEmpty()) null else line.toString()
            if (c == '\n'.code) return line.toString()
            // Stops keeping characters at MAX_LINE + 1 but reads on to the newline, so the next
            // call starts at a line boundary.
            if (line.length <= Protocol.MAX_LINE) line.append(c.toChar())
        }
    }
}
