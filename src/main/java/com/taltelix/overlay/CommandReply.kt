package com.taltelix.overlay

/**
 * Command acknowledgement sent back to the phone.
 */
data class CommandReply(
    val id: String,
    val success: Boolean,
    val message: String,
)
