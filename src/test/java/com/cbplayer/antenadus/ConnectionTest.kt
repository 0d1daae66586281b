package com.cbplayer.antenadus

import java.nio.file.Path
import androidx.compose.ui.test.onNodeWithText
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import panel.PanelServer

class ConnectionTest : AppTest() {
    @Test
    fun theChosenServerServesTheNextFetch() {
        val settings = start()
        click("Conexão")
        clickLast("Conexão")
        waitFor("Principal")
        click("Reserva")
        click("Atualizar conteúdo")
        clickLast("Atualizar conteúdo")
        until { "Abertos (reserva)" in settings.uiState.value.liveCategories }
    }

    @Test
    fun speedTestResultShowsUnderConnection() {
        val settings = start()
        click("Conexão")
        click("Teste de velocidade")
        waitFor("OK")
        click("OK")
        assertFalse(settings.uiState.value.showSpeedTestDialog)
        assertTrue(restarted().uiState.value.lastDownloadSpeed!! > 0)
        compose.onNodeWithText("Qualidade:", substring = true).assertExists()
    }

    @Test
    fun speedTestErrorThenRetry() {
        start()
        server?.stop(0)
        click("Conexão")
        click("Teste de velocidade")
        waitFor("Tentar novamente")
        server = PanelServer.start(8089, Path.of(data.path))
        click("Tentar novamente")
        waitFor("OK")
    }

    @Test
    fun speedIndicatorThresholds() {
        val settings = start()
        click("Conexão")
        mapOf(10.0 to "Lenta", 15.0 to "Regular", 30.0 to "Boa", 75.0 to "Excelente").forEach { (speed, label) ->
            settings.onSpeedTestResult(speed)
            waitFor("Qualidade: $label")
        }
    }
}
