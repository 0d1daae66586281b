package com.cbplayer.antenadus

import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.shadows.ShadowToast

class AccountTest : AppTest() {
    @Test
    fun switchingLoadsTheOtherAccountsContent() {
        val settings = start()
        click("Conta")
        waitFor("joao")
        click("Trocar conta")
        click("maria")
        until { !settings.uiState.value.showSwitchAccountDialog }
        assertEquals(listOf("Filmes", "Novelas"), settings.uiState.value.liveCategories)
        waitFor("maria")
        assertEquals("maria", restarted().uiState.value.currentAccount)
    }

    @Test
    fun anAccountTheServerRefusesLeavesTheCurrentOne() {
        val settings = start()
        settings.addAccount("pedro")
        click("Conta")
        click("Trocar conta")
        click("pedro")
        until { ShadowToast.getTextOfLatestToast() == "O servidor recusou a conta pedro: HTTP 404" }
        assertEquals("joao", settings.uiState.value.currentAccount)
    }

    @Test
    fun logoutLeaves() {
        start()
        click("Conta")
        click("Sair")
        until { activity.isFinishing }
    }
}
