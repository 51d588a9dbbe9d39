package com.zenvato.app

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import com.zenvato.app.ui.AppRoot
import com.zenvato.app.ui.AppTheme

class MainActivity : ComponentActivity() {
    /**
     * Reads the App's state each time, so every screen shares one AppState.
     */
    val state: AppState get() = (application as App).state

    // Android needs the user's OK before any app may run a VPN. If they agree we connect;
    // if they don't, we say so instead of silently doing nothing.
    private val vpnPermission = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { r ->
        if (r.resultCode == RESULT_OK) state.connect()
        else state.notice = "Android needs your permission to start the VPN. Tap connect and choose OK."
    }

    // "Not now" still counts as asked. On Android 12 and under there
    // is no permission at all, so this stays silent.
    private val notificationPermission = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { _ -> /* if they say no, the app still works */ }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Draw behind the status bar and navigation bar so colors reach the screen edges.
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(android.graphics.Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.dark(android.graphics.Color.TRANSPARENT),
        )
        super.onCreate(savedInstanceState)
        // A notice tap that *launched* the app should open the sheet / checkout too.
        // (A tap on an already-open app is handled in onNewIntent below.)
        if (savedInstanceState == null) opened(intent)
        // A launch with a "demo" extra shows that kind of sample data instead of the account.
        intent.getStringExtra("demo")?.let(state::demo)
        setContent { AppTheme { AppRoot(state, onConnect = ::connect, onReady = ::askForNotifications) } }
    }

    // A notice tapped while the app is already open lands here, not in onCreate.
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        opened(intent)
    }

    override fun onStart() { super.onStart(); state.foreground = true }
    /**
     * Foreground is cleared before super.onStop so state sees the change while the activity is
     * still stopping.
     */
    override fun onStop() { state.foreground = false; super.onStop() }

    override fun onResume() {
        super.onResume()
        // Back in front → refresh the state and the notices.
        state.refresh()
        state.loadNotices()
    }

    /** Act on a tap from a push notice — open checkout, the link, or the sheet. */
    private fun opened(intent: Intent?) {
        intent ?: return
        // A missing notice_action means a normal launch, so nothing is acted on and the extra is
        // left alone.
        when (intent.getStringExtra("notice_action") ?: return) {
            "premium" -> state.premiumNeeded = true
            "link" -> {
                val link = intent.getStringExtra("notice_link") ?: ""
                // Only https links go to a browser; any other link falls back to opening the
                // notices sheet.
                if (link.startsWith("https://")) {
                    try {
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
                    } catch (e: Exception) {
                    }
                } else state.openNotices = true
            }
            else -> state.openNotices = true
        }
        // Clearing the extra keeps a later call on the same intent from acting twice.
        intent.removeExtra("notice_action")  // act once — a second tap will come as a new intent
    }

    fun connect() {
        // prepare() returns null only if we already have permission.
        val intent = try { VpnService.prepare(this) } catch (e: Exception) { null }
        // A non-null intent means the user has not yet allowed this app's VPN; connecting waits
        // for the result above.
        if (intent == null) state.connect() else vpnPermission.launch(intent)
    }

    /// Android 13+ only. We ask exactly once; after that Settings is the only way, and we won't nag.
    fun askForNotifications() {
        val prefs = (application as App).prefs
        // POST_NOTIFICATIONS is a runtime permission only from API 33 on.
        if (Build.VERSION.SDK_INT < 33 || prefs.askedNotifications) return
        // Marked as asked before the check, so even when permission is already granted the prompt
        // never shows later.
        prefs.askedNotifications = true
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED
        ) {
            notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }
}
