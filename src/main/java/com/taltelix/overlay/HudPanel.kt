/*
 * Draws the overlay HUD as Compose UI from a HudState snapshot and HudSettings, reporting every
 * user action through the callback parameters and keeping no state of its own. The hidden flag
 * suppresses everything, the collapsed flag chooses a one-line strip, and otherwise a header, a
 * metrics block and a button row are stacked. One gesture modifier serves as the drag handle, so
 * whichever surface the user grabs forwards the same drag and tap events. Action buttons are gated
 * on the connection and on any pending command.
 */
package com.taltelix.overlay

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The floating HUD panel. Draws nothing while hidden; when collapsed it shows a single
 * status strip, otherwise the status line, the live metrics and the control buttons.
 */
@Composable
fun HudPanel(
    state: HudState,
    settings: HudSettings,
    hidden: Boolean,
    collapsed: Boolean,
    onStartStop: () -> Unit,
    onTag: () -> Unit,
    onCollapse: () -> Unit,
    onHide: () -> Unit,
    onDragBy: (dx: Float, dy: Float) -> Unit,
    onDragEnd: () -> Unit,
    onTap: () -> Unit,
) {
    // Returning before anything is emitted means a hidden panel has no layout and no gesture
    // handlers at all.
    if (hidden) return
    // read the nonce so this composable recomposes whenever the tick callback fires
    @Suppress("UNUSED_VARIABLE") val _t = state.tickNonce

    // Wrapping in this scheme is what makes onSurface and the button colours below resolve to the
    // HUD palette rather than the host theme.
    MaterialTheme(colorScheme = hudPanelColors) {
        // Rounded bubble capped at 280dp wide; the opacity setting (a percentage) drives the
        // alpha of the base backdrop.
        Surface(
            modifier = Modifier.widthIn(max = 280.dp),
            shape = RoundedCornerShape(10.dp),
            color = hudPanelBase.copy(alpha = settings.opacity / 100f),
            tonalElevation = 0.dp,
            shadowElevation = 8.dp,
        ) {
            // Drag-to-move handle, also forwarding taps to onTap. It is applied to the header
            // row and the metrics text; buttons consume their own clicks.
            val body = Modifier
                .pointerInput(Unit) { detectTapGestures(onTap = { onTap() }) }
                .pointerInput(Unit) {
                    // Tap and drag detection sit in separate pointerInput blocks keyed on Unit, so
                    // each detector coroutine is started once and keeps running across
                    // recompositions.
                    detectDragGestures(
                        onDragEnd = { onDragEnd() },
                    ) { change, drag ->
                        change.consume()
                        // The deltas are per-event pixel offsets, not totals, so the receiver must
                        // accumulate them, and consuming the change keeps the tap detector and
                        // parents from reacting to the same movement.
                        onDragBy(drag.x, drag.y)
                    }
                }

            // Loss of connection takes precedence over running, so connected=false with
            // running=true still shows the disconnected colour.
            val inactive = !state.connected
            val dotColor = when {
                inactive -> hudDisconnected
                state.running -> hudRecording
                else -> hudConnected
            }

            // Here the whole strip carries the body modifier, so the entire collapsed bubble can
            // be dragged or tapped.
            if (collapsed) {
                // collapsed: status dot plus the first line of the compact metrics
                Row(
                    body.padding(horizontal = 10.dp, vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Box(Modifier.size(7.dp).clip(CircleShape).background(dotColor))
                    Spacer(Modifier.width(6.dp))
                    // substringBefore returns the full text when there is no newline, so "A\nB"
                    // shows "A" and a single-line "A" shows unchanged.
                    Text(
                        state.metricsText(compact = true).substringBefore('\n'),
                        color = MaterialTheme.colorScheme.onSurface,
                        fontSize = settings.fontSize.sp, fontFamily = FontFamily.Monospace,
                        maxLines = 1, overflow = TextOverflow.Ellipsis,
                    )
                }
            } else {
                // The column itself has no gesture modifier, so padding gaps and the button row do
                // not start drags.
                Column(
                    modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    // status line
                    val recording = state.connected && state.phase == "running" &&
                        state.commandResult.isEmpty()
                    // The recording label is chosen from the phase string and an empty
                    // commandResult, not from running. While a command result is set, statusLine()
                    // is shown even if the dot shows recording.
                    Row(
                        body.padding(vertical = 1.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Box(Modifier.size(7.dp).clip(CircleShape).background(dotColor))
                        Spacer(Modifier.width(6.dp))
                        // Only the text after the last dot of the app name is kept, so "a.b.game"
                        // shows "game", and an empty name drops the separator entirely.
                        Text(
                            if (recording) {
                                "采集中" + if (state.app.isEmpty()) "" else
                                    " · " + state.app.substringAfterLast('.')
                            } else state.statusLine(),
                            modifier = Modifier.widthIn(max = 250.dp),
                            color = if (state.connected) hudConnected else hudDisconnected,
                            fontSize = 10.sp, lineHeight = 13.sp,
                            maxLines = 2, overflow = TextOverflow.Ellipsis,
                        )
                    }

                    // metrics, in the panel's font size
                    Text(
                        state.metricsText(compact = settings.compact),
                        body.widthIn(max = 250.dp).padding(top = 2.dp),
                        color = MaterialTheme.colorScheme.onSurface, fontSize = settings.fontSize.sp,
                        lineHeight = (settings.fontSize * 1.35f).sp, fontFamily = FontFamily.Monospace,
                    )

                    // buttons
                    Row(Modifier.padding(top = 4.dp), horizontalArrangement = Arrangement.spacedBy(0.dp),
                        verticalAlignment = Alignment.Top) {
                        // Start/stop and tag are disabled while disconnected or while a command is
                        // still pending, but collapse and hide always stay usable.
                        val canAct = !inactive && state.pendingCommand == null
                        // The label flips on state.running, and the click goes straight to
                        // onStartStop, which decides the direction.
                        FilledTonalButton(
                            onClick = onStartStop, modifier = Modifier.heightIn(min = 26.dp).height(28.dp),
                            enabled = canAct,
                            contentPadding = PaddingValues(horizontal = 10.dp, vertical = 0.dp),
                        ) { Text(if (state.running) "停止" else "开始", fontSize = 11.sp) }
                        // Tagging additionally needs the phase to be exactly "running".
                        HudTextButton("标记", enabled = canAct && state.phase == "running", onClick = onTag)
                        HudTextButton("收起", onClick = onCollapse)
                        HudTextButton("隐藏", onClick = onHide)
                    }
                }
            }
        }
    }
}

/**
 * Gives the text buttons the same fixed 28dp height as the tonal button with tighter horizontal
 * padding, so the button row lines up.
 */
@Composable
private fun HudTextButton(label: String, enabled: Boolean = true, onClick: () -> Unit) {
    TextButton(
        onClick = onClick, modifier = Modifier.heightIn(min = 26.dp).height(28.dp),
        enabled = enabled,
        contentPadding = PaddingValues(horizontal = 7.dp, vertical = 0.dp),
    ) { Text(label, fontSize = 11.sp) }
}
