/*
 * Drives MainActivity under Robolectric the way the launcher opens it, then reads its Compose
 * texts and the intents it starts. Each test launches through launch, which settles the looper so
 * the first composition is done, and end finishes whichever controller the test left in activity.
 */
package com.taltelix.overlay

import android.Manifest
import android.content.Intent
import android.provider.Settings
import android.view.View
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.state.ToggleableState
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowSettings

/** Jobs 1, 2, 3 (the start from the screen), 7 (saving) and 8, through MainActivity as the system starts it. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Reassigned by each launch, so the After hook finishes the last screen opened.
     */
    private lateinit var activity: ActivityController<MainActivity>

    /**
     * Defaults to the package's launcher intent; a test can pass its own intent to check extras.
     */
    private fun launch(intent: Intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!): View {
        activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        settle()
        return activity.get().window.decorView
    }

    @After
    fun end() = finish(activity)

    /**
     * The first launch asks only for POST_NOTIFICATIONS. After overlay permission is granted, a
     * pause and resume are enough for the screen to drop the missing-permission text, so it checks
     * the permission again on resume.
     */
    @Test
    fun opensScreenWithBannerUntilOverlayIsGranted() {
        val screen = launch()
        val shown = texts(screen)
        assertTrue(shown.containsAll(listOf(app.getString(R.string.app_name), "悬浮窗未开启", "开启悬浮窗", "未授予悬浮窗权限")))
        assertTrue(shown.containsAll(listOf("快捷操作", "悬浮窗设置", "使用步骤")))
        val asked = shadowOf(activity.get()).lastRequestedPermission.requestedPermissions
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), asked.toList())
        ShadowSettings.setCanDrawOverlays(true)
        activity.pause().resume()
        settle()
        assertFalse("未授予悬浮窗权限" in texts(screen))
    }

    /**
     * Both buttons open the system overlay settings for this package, each taken in turn from
     * nextStartedActivity. No service starts without the permission.
     */
    @Test
    fun withoutOverlayPermissionButtonsOpenSystemScreen() {
        val screen = launch()
        for (label in listOf("去授权", "开启悬浮窗")) {
            click(screen, label)
            val opened = shadowOf(app).nextStartedActivity
            assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, opened.action)
            assertEquals("package:com.taltelix.overlay", opened.dataString)
        }
        assertNull(shadowOf(app).nextStartedService)
    }

    /**
     * With the permission, the button starts OverlayService and the screen stays open. A launch
     * carrying the start_overlay extra starts the service and finishes the activity. The first
     * screen is finished before the second launch so that only one is left for the After hook.
     */
    @Test
    fun withOverlayPermissionStartsServiceFromButtonAndFromLaunchExtra() {
        ShadowSettings.setCanDrawOverlays(true)
        click(launch(), "开启悬浮窗")
        assertEquals(OverlayService::class.java.name, shadowOf(app).nextStartedService.component?.className)
        assertFalse(activity.get().isFinishing)
        finish(activity)
        launch(Intent(app, MainActivity::class.java).putExtra("start_overlay", true))
        assertEquals(OverlayService::class.java.name, shadowOf(app).nextStartedService.component?.className)
        assertTrue(activity.get().isFinishing)
    }

    /**
     * Expanding shows the adb forward command. After collapsing, the looper is given a full second
     * before checking that the text is gone.
     */
    @Test
    fun stepsCardExpandsAndCollapses() {
        val screen = launch()
        click(screen, "展开")
        assertTrue(texts(screen).any { "adb forward tcp:28900 tcp:28900" in it })
        click(screen, "收起")
        settle(1000)
        assertFalse(texts(screen).any { "adb forward" in it })
    }

    /**
     * The first toggleable node is the compact switch, which starts on, and the slider's
     * SetProgress sets size 20. Both values reach the "hud" preferences and are read back by a
     * fresh screen.
     */
    @Test
    fun settingsAreSavedAndReadBackByNewScreen() {
        val screen = launch()
        nodes(screen).first { SemanticsProperties.ToggleableState in it.config }
            .config[SemanticsActions.OnClick].action!!.invoke()
        nodes(screen).first { SemanticsActions.SetProgress in it.config }
            .config[SemanticsActions.SetProgress].action!!.invoke(20f)
        settle()
        val prefs = app.getSharedPreferences("hud", 0)
        assertFalse(prefs.getBoolean("compact", true))
        assertEquals(20, prefs.getInt("size", 0))
        finish(activity)
        val again = launch()
        assertTrue("字号：20" in texts(again))
        val compact = nodes(again).first { SemanticsProperties.ToggleableState in it.config }
        assertEquals(ToggleableState.Off, compact.config[SemanticsProperties.ToggleableState])
    }
}
