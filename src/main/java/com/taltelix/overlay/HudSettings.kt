/*
 * Mirrors the HUD preferences into Compose state and stores a separate overlay position for each
 * orientation in SharedPreferences. The four observable settings change only through refresh(),
 * which rereads them using the same defaults the fields start with. Position reads and writes go
 * straight to prefs.
 */
package com.taltelix.overlay

import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class HudSettings(private val prefs: SharedPreferences) {
    var compact by mutableStateOf(true)
        private set
    var locked by mutableStateOf(false)
        private set
    var fontSize by mutableIntStateOf(12)
        private set
    var opacity by mutableIntStateOf(75)
        private set

    fun refresh() {
        compact = prefs.getBoolean("compact", true)
        locked = prefs.getBoolean("locked", false)
        // The stored key is "size", not "fontSize", which matches the key the settings slider
        // writes.
        fontSize = prefs.getInt("size", 12)
        opacity = prefs.getInt("opacity", 75)
    }

    /**
     * Example: portrait true gives the keys "portrait_x" and "portrait_y", so each orientation
     * keeps its own position.
     */
    fun positionKey(portrait: Boolean) = if (portrait) "portrait_" else "landscape_"
    fun loadX(portrait: Boolean, fallback: Int) = prefs.getInt(positionKey(portrait) + "x", fallback)
    fun loadY(portrait: Boolean, fallback: Int) = prefs.getInt(positionKey(portrait) + "y", fallback)
    fun savePosition(portrait: Boolean, x: Int, y: Int) {
        prefs.edit().putInt(positionKey(portrait) + "x", x).putInt(positionKey(portrait) + "y", y).apply()
    }
}
