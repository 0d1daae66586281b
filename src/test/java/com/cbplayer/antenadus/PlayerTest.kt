/*
 * Picks English for subtitles and saves, then picks Spanish for audio and cancels. After a
 * restart, only the subtitle choice holds and audio stays Automatic.
 */
package com.cbplayer.antenadus

import app.settings.ui.AppLanguage
import org.junit.Assert.assertEquals
import org.junit.Test

class PlayerTest : AppTest() {
    @Test
    fun subtitleLanguageIsSavedAndShownAndCancelChangesNothing() {
        start()
        click("Player")
        click("Idioma padrão da legenda")
        click("Inglês")
        click("Salvar")
        waitFor("Inglês")
        click("Idioma padrão do áudio")
        click("Espanhol")
        click("Cancelar")
        val saved = restarted().uiState.value
        assertEquals(AppLanguage.English, saved.preferredSubtitleLanguage)
        assertEquals(AppLanguage.Automatic, saved.preferredAudioLanguage)
    }
}
