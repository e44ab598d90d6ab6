package com.taltelix.overlay

import org.json.JSONException
import org.json.JSONObject

/**
 * Remote command waiting for desktop confirmation.
 */
data class PendingCommand(val id: String, val action: String) {
    /** Converts the command to the wire JSON shape. */
    @Throws(JSONException::class)
    fun toJson(): JSONObject = JSONObject().put("id", id).put("action", action)
}
