package com.torbevio.cbplayer.feature.splash

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.SecurityBlockedEvent
import com.torbevio.cbplayer.Panel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.launch

sealed class SplashUiState {
    object Loading : SplashUiState()
    object Ready : SplashUiState()
    data class PanelSecurityBlocked(val reason: String) : SplashUiState()
}

/** Loads the panel at start: a security block from it becomes PanelSecurityBlocked, else the app is Ready. */
class SplashViewModel(application: Application) : AndroidViewModel(application) {
    @JvmField
    val _uiState = MutableStateFlow<SplashUiState>(SplashUiState.Loading)
    val uiState: StateFlow<SplashUiState> = _uiState

    init {
        viewModelScope.launch(Dispatchers.IO) {
            flow {
                // A panel that can't be read blocks nothing: settings open with what is saved.
                val reason = runCatching { Panel.load(application).optString("securityBlock") }.getOrDefault("")
                if (reason.isEmpty()) _uiState.value = SplashUiState.Ready else emit(SecurityBlockedEvent(reason))
            }.collect(SecurityBlockedCollector(this@SplashViewModel))
        }
    }
}
