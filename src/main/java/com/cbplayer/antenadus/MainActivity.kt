package com.cbplayer.antenadus

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.lifecycle.ViewModelProvider
import app.settings.ui.AccentColor
import app.settings.ui.BackgroundColor
import app.settings.ui.SettingsScreen
import com.torbevio.cbplayer.feature.settings.SettingsViewModel
import com.torbevio.cbplayer.feature.splash.SplashUiState
import com.torbevio.cbplayer.feature.splash.SplashViewModel

/** The start: the splash while the panel loads, then its security block or the settings. */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val splashViewModel = ViewModelProvider(this)[SplashViewModel::class.java]
        val settingsViewModel by lazy { ViewModelProvider(this)[SettingsViewModel::class.java] }
        setContent {
            MaterialTheme(colorScheme = darkColorScheme(primary = AccentColor)) {
                when (val state = splashViewModel.uiState.collectAsState().value) {
                    SplashUiState.Ready -> SettingsScreen(
                        onBack = ::finish,
                        onLogout = ::finish,
                        onOpenLink = ::openLink,
                        onOpenSportsSchedule = { openLink(settingsViewModel.uiState.value.sportsScheduleUrl) },
                        onRefreshContent = settingsViewModel::refreshContent,
                        onRestartApp = {
                            // A new activity, not recreate(): that would keep the old view models.
                            startActivity(Intent(this, MainActivity::class.java))
                            finish()
                        },
                        onExit = ::finishAffinity,
                        settingsViewModel = settingsViewModel,
                    )
                    else -> Box(
                        modifier = Modifier.fillMaxSize().background(BackgroundColor),
                        contentAlignment = Alignment.Center,
                    ) {
                        val text = (state as? SplashUiState.PanelSecurityBlocked)?.reason ?: "Carregando..."
                        Text(text = text, color = Color.White)
                    }
                }
            }
        }
    }

    private fun openLink(url: String) = startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
}
