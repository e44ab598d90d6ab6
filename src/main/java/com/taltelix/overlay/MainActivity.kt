/*
 * Shows the control screen for the overlay HUD and starts the overlay service. onCreate requests
 * the notification permission on Android 13 and later, then renders MainScreen. MainScreen
 * recomposes every second, looks up the current OverlayService through serviceProvider and fills
 * its cards from that service's HudState. Start, stop and tag buttons pass actions to
 * service.request(). Settings controls write SharedPreferences directly and then call
 * applySettings on the service if it exists. onOpenHud opens the overlay permission screen, shows
 * an existing HUD, or starts the foreground service. An intent carrying start_overlay makes
 * onResume start the service and close the activity once permission is granted.
 */
package com.taltelix.overlay

import android.Manifest
import android.content.Intent
import android.content.SharedPreferences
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
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import kotlinx.coroutines.delay

class MainActivity : ComponentActivity() {
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the stored intent lets onResume see the start_overlay extra of the newest
        // launch, not only the launch that created the activity.
        setIntent(intent)
    }

    override fun onResume() {
        super.onResume()
        // Start the HUD only after the visible Activity has returned to the
        // foreground.
        if (intent?.getBooleanExtra("start_overlay", false) == true && Settings.canDrawOverlays(this)) {
            // The extra is removed before the start attempt, so a later resume, including one
            // after a failure, does not try again by itself.
            intent.removeExtra("start_overlay")
            try {
                startForegroundService(Intent(this, OverlayService::class.java))
                // The activity closes only after the service start call returned without throwing.
                finish()
            } catch (exception: RuntimeException) {
                // On failure the activity stays open and a toast asks the user to retry with the
                // open-overlay button.
                Log.w("TaltelixOverlay", "Activity service start failed", exception)
                Toast.makeText(this, "悬浮窗未能启动，请点击开启悬浮窗重试", Toast.LENGTH_LONG).show()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so older versions skip the
        // request.
        if (Build.VERSION.SDK_INT >= 33
            && ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1)
        }
        setContent {
            TaltelixTheme {
                // Settings controls read and write the private "hud" preferences file directly.
                val prefs = getSharedPreferences("hud", MODE_PRIVATE)
                MainScreen(
                    prefs = prefs,
                    serviceProvider = { OverlayService.getInstance() },
                    onOpenHud = {
                        if (!Settings.canDrawOverlays(this)) {
                            // Without overlay permission, the system settings page for this
                            // package opens. onResume and the lifecycle observer recheck
                            // permission when the user returns.
                            startActivity(
                                Intent(
                                    Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                    Uri.parse("package:$packageName")
                                )
                            )
                        } else if (OverlayService.getInstance() != null) {
                            // The second lookup uses ?., so this does nothing if the instance
                            // disappeared after the check.
                            OverlayService.getInstance()?.showHud()
                        } else {
                            // Reached only with permission granted and no running instance.
                            startForegroundService(Intent(this, OverlayService::class.java))
                        }
                    }
                )
            }
        }
    }
}

// ===== 主界面 =====

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MainScreen(
    prefs: SharedPreferences,
    serviceProvider: () -> OverlayService?,
    onOpenHud: () -> Unit,
) {
    // 每秒刷新一次状态显示；服务未绑定时 state 为 null，界面恢复默认文案
    var tick by remember { mutableIntStateOf(0) }
    // The loop runs until MainScreen leaves composition, which cancels the effect.
    LaunchedEffect(Unit) { while (true) { delay(1000); tick++ } }
    // 读取 tick，使界面每秒重组一次
    tick
    // 悬浮窗授权状态用 State，回到前台时刷新，取消授权后横幅会即时出现
    val context = LocalContext.current
    // Holds the permission state at first composition. Afterwards it changes only from the
    // ON_RESUME observer below.
    var overlayGranted by remember { mutableStateOf(Settings.canDrawOverlays(context)) }
    val lifecycleOwner = LocalLifecycleOwner.current
    LaunchedEffect(lifecycleOwner) {
        // Returning from the system permission page triggers ON_RESUME, so the banner appears or
        // disappears without restarting the screen.
        lifecycleOwner.lifecycle.addObserver(LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                overlayGranted = Settings.canDrawOverlays(context)
            }
        })
    }
    // Looked up again on every recomposition. A null service gives a null state, and the cards
    // fall back to their default text.
    val service = serviceProvider()
    val state = service?.state

    // safeDrawing = statusBars ∪ displayCutout ∪ ...：顶部顺带避让刘海/状态栏
    Scaffold(
        topBar = { TopAppBar(title = { Text(stringResource(R.string.app_name)) }) },
        contentWindowInsets = WindowInsets.safeDrawing
    ) { padding ->
        BoxWithConstraints(
            Modifier.fillMaxSize().padding(padding),
            contentAlignment = Alignment.TopCenter
        ) {
            Column(
                Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                if (!overlayGranted) {
                    // The banner's button reuses onOpenHud, which opens the permission page while
                    // permission is missing.
                    PermissionBanner(onOpenHud)
                }
                StatusCard(state)
                ActionsCard(service, state, onOpenHud)
                SettingsCard(prefs, service)
                StepsCard()
            }
        }
    }
}

@Composable
private fun PermissionBanner(onOpenHud: () -> Unit) {
    Card(colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.errorContainer)) {
        Row(
            Modifier.fillMaxWidth().padding(16.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(Modifier.weight(1f)) {
                Text("未授予悬浮窗权限", fontWeight = FontWeight.SemiBold)
                Text("没有权限无法在游戏上显示指标", style = MaterialTheme.typography.bodySmall)
            }
            Spacer(Modifier.width(8.dp))
            Button(onClick = onOpenHud) { Text("去授权") }
        }
    }
}

@Composable
private fun StatusCard(state: HudState?) {
    Card {
        Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text("连接状态", style = MaterialTheme.typography.titleSmall)
            // The primary color is used only when state exists and connected is true.
            Text(
                state?.connectionText() ?: "悬浮窗未开启",
                color = if (state?.connected == true) MaterialTheme.colorScheme.primary
                else MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyLarge
            )
            if (state != null) {
                Text(
                    state.testText(),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium
                )
                // commandResult holds either the waiting text or the desktop's reply message, and
                // stays until replaced.
                if (state.commandResult.isNotEmpty()) {
                    Text(
                        state.commandResult,
                        color = MaterialTheme.colorScheme.tertiary,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
        }
    }
}

@Composable
private fun ActionsCard(service: OverlayService?, state: HudState?, onOpenHud: () -> Unit) {
    Card {
        Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text("快捷操作", style = MaterialTheme.typography.titleSmall)
            FilledTonalButton(onClick = onOpenHud, modifier = Modifier.fillMaxWidth()) {
                Text(if (service == null) "开启悬浮窗" else "悬浮窗已开启")
            }
            // Same conditions HudState.request checks, so the buttons are disabled exactly when a
            // request would be refused.
            val canAct = state?.connected == true && state.pendingCommand == null
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(
                    onClick = { service?.request(if (state?.running == true) "stop" else "start") },
                    modifier = Modifier.weight(1f),
                    enabled = canAct
                ) {
                    Text(if (state?.running == true) "停止" else "开始")
                }
                OutlinedButton(
                    onClick = { service?.request("tag") },
                    modifier = Modifier.weight(1f),
                    enabled = canAct && state?.phase == "running"
                ) {
                    Text("打标记")
                }
            }
            // Hiding and showing needs a live service, so the button is absent otherwise.
            if (service != null) {
                TextButton(onClick = { service.toggleHidden() }, modifier = Modifier.fillMaxWidth()) {
                    Text("显示/隐藏悬浮窗")
                }
            }
        }
    }
}

/**
 * 悬浮窗设置：独立于悬浮窗是否已启动——设置直接写 SharedPreferences（保存即持久化），
 * 悬浮窗在用就立刻应用。
 */
@Composable
private fun SettingsCard(prefs: SharedPreferences, service: OverlayService?) {
    Card {
        Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text("悬浮窗设置", style = MaterialTheme.typography.titleSmall)
            // These keys and defaults match HudSettings.refresh. Example: with nothing stored,
            // both sides read size 12 and opacity 75.
            SettingSwitch(prefs, service, "精简模式（最多四行指标）", "compact", true)
            SettingSwitch(prefs, service, "锁定悬浮窗位置", "locked", false)
            // Font size is limited to 10..24 and opacity to 25..95. Stored values outside these
            // ranges can still come from elsewhere.
            SettingSlider(prefs, service, "字号", "size", 10f..24f, 12f)
            SettingSlider(prefs, service, "背景不透明度", "opacity", 25f..95f, 75f)
        }
    }
}

@Composable
private fun SettingSwitch(
    prefs: SharedPreferences, service: OverlayService?,
    label: String, key: String, default: Boolean
) {
    // Read once per composition of this switch. Preference changes made elsewhere are not
    // reflected until it is recomposed from scratch.
    var on by remember { mutableStateOf(prefs.getBoolean(key, default)) }
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(label, modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
        // The local state changes first so the switch moves at once. apply() updates the in-memory
        // prefs before the asynchronous disk write, so applySettings already reads the new value.
        Switch(checked = on, onCheckedChange = {
            on = it
            prefs.edit().putBoolean(key, it).apply()
            service?.applySettings()
        })
    }
}

@Composable
private fun SettingSlider(
    prefs: SharedPreferences, service: OverlayService?,
    label: String, key: String, range: ClosedFloatingPointRange<Float>, default: Float
) {
    // Stored as Int, shown as Float for the Slider. Example: a stored 12 becomes 12.0.
    var value by remember { mutableStateOf(prefs.getInt(key, default.toInt()).toFloat()) }
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text("$label：${value.toInt()}", style = MaterialTheme.typography.bodyMedium)
        // Every drag step stores the truncated value (12.7 becomes 12) and calls applySettings, so
        // the HUD changes while dragging.
        Slider(value = value, onValueChange = {
            value = it
            prefs.edit().putInt(key, it.toInt()).apply()
            service?.applySettings()
        }, valueRange = range)
    }
}

@Composable
private fun StepsCard() {
    // Not persisted, so the steps collapse again whenever the card is recreated.
    var expanded by remember { mutableStateOf(false) }
    Card {
        Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text("使用步骤", modifier = Modifier.weight(1f), style = MaterialTheme.typography.titleSmall)
                TextButton(onClick = { expanded = !expanded }) {
                    Text(if (expanded) "收起" else "展开")
                }
            }
            // The steps text is hidden until expanded, and toggling animates it in and out.
            AnimatedVisibility(visible = expanded) {
                Text(
                    "1. 点击“开启悬浮窗”，按提示在系统设置中允许本应用显示在其他应用上层。\n" +
                        "2. 回到本应用，再点“开启悬浮窗”，悬浮窗会显示在游戏上方。\n" +
                        "3. 连接电脑端测试程序：USB 连接时在电脑上执行 adb forward tcp:28900 tcp:28900；" +
                        "无线连接时手机与电脑在同一 Wi-Fi，电脑连接手机 IP 的 28900 端口。\n" +
                        "4. 连接后在悬浮窗或本页点击“开始”/“停止”控制采集，采集中可点“标记”/“打标记”。\n" +
                        "5. 悬浮窗可“收起”为一行（轻点展开）或“隐藏”（本页“显示/隐藏悬浮窗”恢复），拖动可移动位置。\n" +
                        "6. 在“悬浮窗设置”中调整精简模式、位置锁定、字号和背景不透明度，立即生效。",
                    style = MaterialTheme.typography.bodyMedium
                )
            }
        }
    }
}
