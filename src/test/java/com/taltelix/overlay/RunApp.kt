package com.taltelix.overlay

import android.os.Looper.getMainLooper
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The start: runs the app in its host, Robolectric, apart from the tests, for -Dseconds (60 by
 * default) of real time: `mvn -B test -Dtest=RunApp -Dseconds=120`. MainActivity opens with the
 * overlay permission granted, its "开启悬浮窗" starts OverlayService, which listens on port 28900
 * as on a phone, and each change of the texts that the HUD window shows is printed.
 */
@RunWith(RobolectricTestRunner::class)
class RunApp {
    @Test
    fun run() {
        val (activity, service) = startHud()
        // -Dseconds is read in whole seconds; 60 when unset.
        val end = System.currentTimeMillis() + 1000L * (System.getProperty("seconds") ?: "60").toLong()
        var last = System.currentTimeMillis()
        var shown = ""
        println("HUD running, listening on port ${Protocol.PORT}")
        while (last < end) {
            Thread.sleep(50)
            val now = System.currentTimeMillis()
            // Advances the looper by the real time elapsed, so the ticker and Compose keep pace
            // with the wall clock.
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(now - last))
            last = now
            val texts = texts(hudView()!!).joinToString(" | ").replace("\n", " / ")
            // Prints only when the shown texts change.
            if (texts != shown) println("HUD: $texts")
            shown = texts
        }
        finish(activity, service)
    }
}
