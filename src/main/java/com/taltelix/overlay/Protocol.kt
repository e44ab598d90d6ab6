package com.taltelix.overlay

import org.json.JSONObject

/**
 * Wire-protocol parsing kept free of Android types so it stays JVM
 * unit-testable.
 */
object Protocol {
    /** Single-line JSON protocol port. */
    const val PORT = 28900

    /** Generous cap for a single (coalesced) JSON line. */
    const val MAX_LINE = 32768

    /** True when a line should be parsed as a status event, else a metrics line. */
    fun isStatusJson(line: String): Boolean = line.startsWith("{")

    /** Metrics arrive with ";;" as the line break; renders as plain text. */
    fun decodeMetrics(line: String): String = line.replace(";;", "\n")

    /**
     * Parse a status JSON line. Returns null (drop, keep going) for any
     * malformed or non-status line.
     */
    fun parseStatus(line: String): StatusUpdate? {
        // A constructor failure on bad JSON becomes null, so one corrupt line never stops the read
        // loop.
        val json = runCatching { JSONObject(line) }.getOrNull() ?: return null
        // optString yields an empty string when "type" is absent, so untyped objects are dropped
        // too.
        if (json.optString("type") != "status") return null
        val resultJson = json.optJSONObject("result")
        val result =
            resultJson?.let {
                // Missing reply fields default to empty strings and false rather than failing the
                // whole update.
                CommandReply(
                    it.optString("id"),
                    it.optBoolean("success"),
                    it.optString("message"),
                )
            }
        return StatusUpdate(
            phase = json.optString("phase"),
            app = json.optString("app"),
            message = json.optString("message"),
            reply = result,
        )
    }

    /**
     * The reply the host awaits: `{"ok":true}` plus the claimed command when
     * there is one.
     */
    fun buildAck(pending: PendingCommand?): String {
        // The ack is always sent, even with nothing pending, so the host is never left waiting.
        val json = JSONObject().put("ok", true)
        if (pending != null) {
            json.put("command", pending.toJson())
        }
        return json.toString()
    }
}
