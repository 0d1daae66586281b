package com.cbplayer.antenadus

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class KidsTest : AppTest() {
    @Test
    fun expandingLoadsTheListsAndAllowedOnesAreSavedPerType() {
        start()
        edit("principal/joao.json") { getJSONArray("channels").put("Novo Canal Kids") }
        click("Modo Kids")
        click("Canais permitidos (TV ao Vivo)")
        waitFor("Novo Canal Kids")
        click("Novo Canal Kids")
        click("Salvar")
        click("Filmes permitidos")
        click("Infantil")
        click("Salvar")
        click("Séries permitidas")
        click("Animação")
        click("Salvar")
        val saved = restarted().uiState.value
        assertEquals(setOf("Novo Canal Kids"), saved.allowedLiveChannels)
        assertEquals(setOf("Infantil"), saved.allowedVodCategories)
        assertEquals(setOf("Animação"), saved.allowedSeriesCategories)
    }

    @Test
    fun kidsPinChangesOnlyAfterTheCurrentOne() {
        val settings = start()
        click("Modo Kids")
        click("Alterar PIN do Modo Kids")
        type("1234")
        compose.onNodeWithText("Confirmar").assertIsNotEnabled()
        type("0000")
        click("Confirmar")
        type("4321")
        click("Salvar")
        assertEquals("4321", settings.uiState.value.kidsPin)
    }

    @Test
    fun exitPinTurnsOnAtOnceAndOffOnlyWithTheKidsPin() {
        val settings = start()
        click("Modo Kids")
        click("Exigir PIN ao sair")
        assertTrue(settings.uiState.value.kidsExitPinRequired)
        click("Exigir PIN ao sair")
        type("0000")
        click("Confirmar")
        assertFalse(settings.uiState.value.kidsExitPinRequired)
    }

    @Test
    fun kidsModeOnClosesSettingsAndOffAsksForThePin() {
        start()
        click("Modo Kids")
        clickLast("Modo Kids")
        until { activity.isFinishing }
        val settings = start()
        click("Modo Kids")
        compose.onAllNodes(isToggleable()).onFirst().assertIsOn()
        click("Exigir PIN ao sair")
        clickLast("Modo Kids")
        settings.disableKidsMode("9999")
        waitFor("PIN incorreto. Tente novamente.")
        type("0000")
        click("Confirmar")
        assertFalse(settings.uiState.value.isKidsMode)
        compose.onNodeWithText("Desativar Modo Kids").assertDoesNotExist()
    }
}
