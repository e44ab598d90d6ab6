package com.taltelix.overlay

/** One decoded `{"type":"status",...}` line from the host controller. */
data class StatusUpdate(
    val phase: String,
    val app: String,
    val message: String,
    val reply: CommandReply?,
)
