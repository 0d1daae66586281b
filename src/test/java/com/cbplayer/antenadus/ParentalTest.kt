/*
 * Covers parental control: turning it on, turning it off with the PIN, changing the PIN, blocking
 * categories for each content type, and seeing new server categories after a refresh. parentalOn()
 * opens the entry with click, switches it on with clickLast, and returns what start() returned so
 * tests can read uiState. restarted() gives a new uiState, which proves that values were saved and
 * not just held in memory. The tests enter 0000 as the current PIN, so they depend on that being
 * the PIN before any change.
 */
package com.cbplayer.antenadus

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.onNodeWithText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToast

class ParentalTest : AppTest() {
    private fun parentalOn() = start().also {
        click("Controle parental")
        clickLast("Controle parental")
    }

    @Test
    fun switchOnIsKeptAfterARestart() {
        val settings = parentalOn()
        assertTrue(settings.uiState.value.parentalEnabled)
        assertTrue(restarted().uiState.value.parentalEnabled)
    }

    @Test
    fun switchOffTakesOnlyTheRightPin() {
        val settings = parentalOn()
        clickLast("Controle parental")
        // With 1111 typed, Confirmar must stay disabled. Only after 0000 does confirming turn
        // parental control off.
        type("1111")
        compose.onNodeWithText("Confirmar").assertIsNotEnabled()
        type("0000")
        click("Confirmar")
        assertFalse(settings.uiState.value.parentalEnabled)
    }

    @Test
    fun changePinTakesTheCurrentThenFourDigits() {
        val settings = parentalOn()
        clickLast("Alterar PIN")
        type("0000")
        click("Confirmar")
        // This checks the input filter. From 1,2,a,3,4,5 the letter is dropped and four digits are
        // kept, so the field shows four dots and 1234 is saved.
        type("12a345")
        compose.onNode(hasSetTextAction()).assertTextEquals("••••")
        click("Salvar")
        assertEquals("1234", settings.uiState.value.parentalPin)
        assertEquals("1234", restarted().uiState.value.parentalPin)
    }

    @Test
    fun blockedCategoriesAreSavedPerType() {
        parentalOn()
        click("Categorias bloqueadas (TV)")
        click("Abertos")
        click("Esportes")
        click("Salvar")
        click("Categorias bloqueadas (Séries)")
        click("Drama")
        click("Salvar")
        val saved = restarted().uiState.value
        assertEquals(setOf("Abertos", "Esportes"), saved.blockedLiveCategories)
        // VOD categories were never opened, so an empty set shows that each type saves its choices
        // separately.
        assertEquals(emptySet<String>(), saved.blockedVodCategories)
        assertEquals(setOf("Drama"), saved.blockedSeriesCategories)
    }

    @Test
    fun refreshShowsWhatChangedOnTheServer() {
        parentalOn()
        // Adds a live category to the account's data on the server, so the name can appear later
        // only if the refresh fetches it again.
        edit("principal/joao.json") { getJSONArray("live").put("Documentários") }
        click("Atualizar conteúdo")
        clickLast("Atualizar conteúdo")
        until { ShadowToast.getTextOfLatestToast() == "Conteúdo atualizado" }
        click("Controle parental")
        click("Categorias bloqueadas (TV)")
        waitFor("Documentários")
    }
}
