/*
 * Turns each security-blocked event collected from a flow into a blocked-panel UI state on the
 * splash view model, carrying the event's reason.
 */
package com.torbevio.cbplayer.feature.splash;

import app.SecurityBlockedEvent;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlinx.coroutines.flow.FlowCollector;

public final class SecurityBlockedCollector implements FlowCollector {
    public final SplashViewModel viewModel;

    public SecurityBlockedCollector(SplashViewModel splashViewModel) {
        this.viewModel = splashViewModel;
    }

    @Override
    public final Object emit(Object obj, Continuation continuation) {
        SecurityBlockedEvent securityBlockedEvent = (SecurityBlockedEvent) obj;
        // Null emissions are ignored, so the current UI state stays as it was; every path returns
        // Unit without suspending.
        if (securityBlockedEvent != null) {
            this.viewModel._uiState.setValue(new SplashUiState.PanelSecurityBlocked(securityBlockedEvent.reason));
        }
        return Unit.INSTANCE;
    }
}
