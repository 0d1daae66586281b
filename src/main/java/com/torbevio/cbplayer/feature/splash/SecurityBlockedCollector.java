package com.torbevio.cbplayer.feature.splash;

import app.EmitResult;
import app.FlowCollector;
import app.MutableUiState;
import app.SecurityBlockedEvent;
import app.UiStateHolder;

import kotlin.coroutines.Continuation;

public final class SecurityBlockedCollector implements FlowCollector {
    public final SplashViewModel viewModel;

    public SecurityBlockedCollector(SplashViewModel splashViewModel) {
        this.viewModel = splashViewModel;
    }

    @Override
    public final Object emit(Object obj, Continuation continuation) {
        // Any non-null value of another type throws ClassCastException here.
        SecurityBlockedEvent securityBlockedEvent = (SecurityBlockedEvent) obj;
        // A null event leaves the UI state untouched and still completes normally.
        if (securityBlockedEvent != null) {
            MutableUiState uiState = this.viewModel._uiState;
            SplashUiState.PanelSecurityBlocked blocked = new SplashUiState.PanelSecurityBlocked(securityBlockedEvent.reason);
            UiStateHolder holder = (UiStateHolder) uiState;
            holder.updateState(null, blocked);
        }
        // Returns directly in every case, so this collector never suspends.
        return EmitResult.INSTANCE;
    }
}
