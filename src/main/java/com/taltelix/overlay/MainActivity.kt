package com.taltelix.overlay

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

class MainActivity : ComponentActivity() {
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the stored intent lets onResume see the start_overlay extra from a relaunch of
        // an existing Activity.
        setIntent(intent)
    }

    override fun onResume() {
        super.onResume()
        // Start the HUD only after the visible Activity has returned to the
        // foreground.
        if (intent?.getBooleanExtra("start_overlay", false) == true && Settings.canDrawOverlays(this)) {
            intent.removeExtra("start_overlay")
            // startForegroundService can throw when the app is not allowed to start it; the
            // Activity then stays open so the user can retry by hand.
            try {
                startForegroundService(Intent(this, OverlayService::class.java))
                finish()
            } catch (exception: RuntimeException) {
                Log.w("TaltelixOverlay", "Activity service start failed", exception)
                Toast.makeText(this, "悬浮窗未能启动，请点击开启悬浮窗重试", Toast.LENGTH_LONG).show()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // Notification permission is a runtime permission only from API 33; the foreground service
        // notification needs it there.
        if (Build.VERSION.SDK_INT >= 33
            && ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1)
        }
        setContent {
            TaltelixTheme {
                val prefs = getSharedPreferences("hud", MODE_PRIVATE)
                MainScreen(
                    prefs = prefs,
                    getService = { OverlayService.getInstance() },
                    onEnableOverlay = {
                        if (!Settings.canDrawOverlays(this)) {
                            startActivity(
                                Intent(
                                    Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                    Uri.parse("package:$packageName")
                                )
                            )
                        } else if (OverlayService.getInstance() != null) {
                            OverlayService.getInstance()?.showHud()
                        } else {
                            startForegroundService(Intent(this, OverlayService::class.java))
                        }
                    }
                )
            }
        }
    }
}
