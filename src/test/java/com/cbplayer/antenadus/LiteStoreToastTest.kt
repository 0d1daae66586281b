/*
 * Drives the settings screen through the Lite mode switch, the update store prompt and the refresh
 * toast, and checks the results through Robolectric shadows of the activity and of Toast. Each
 * test calls start() and then clicks on visible texts. The Lite test calls start() a second time
 * to check the switch on a fresh screen. Reads of nextStartedActivity take one started intent
 * each, so a second read that gives null proves nothing else was started.
 */
package com.cbplayer.antenadus

import android.app.Activity
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onFirst
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class LiteStoreToastTest : AppTest() {
    @Test
    fun liteModeClearsTheCacheAndRestarts() {
        start()
        val cached = File(activity.cacheDir, "poster.jpg").apply { writeText("x") }
        click("Atualizar conteúdo")
        click("Modo LITE")
        waitFor("Ativar Modo LITE")
        click("Confirmar")
        // Confirming should finish the activity, so the cache file and the restart intent are
        // checked only once isFinishing is true.
        until { activity.isFinishing }
        assertFalse(cached.exists())
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        start()
        click("Atualizar conteúdo")
        // After the restart, the first toggleable node must be on, so the Lite choice was kept.
        compose.onAllNodes(isToggleable()).onFirst().assertIsOn()
    }

    @Test
    fun liteModeCancelChangesNothing() {
        val settings = start()
        click("Atualizar conteúdo")
        click("Modo LITE")
        click("Cancelar")
        assertFalse(settings.uiState.value.isLiteMode)
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun aNewerVersionOpensTheStoreOnceThenExits() {
        // The test treats a panel latestVersion of 2 as newer than the app, so start() should open
        // the store without a click.
        edit { put("latestVersion", 2) }
        start()
        val store = shadowOf(activity).nextStartedActivity
        assertEquals("market://details?id=com.cbplayer.antenadus", store.dataString)
        assertNull(shadowOf(activity).nextStartedActivity)
        // Coming back from the store with RESULT_CANCELED must make the app exit.
        shadowOf(activity).receiveResult(store, Activity.RESULT_CANCELED, null)
        until { activity.isFinishing }
    }

    @Test
    fun eachMessageShowsOnce() {
        start()
        click("Atualizar conteúdo")
        clickLast("Atualizar conteúdo")
        until { ShadowToast.shownToastCount() == 1 }
        clickLast("Atualizar conteúdo")
        until { ShadowToast.shownToastCount() == 2 }
        // The count is checked again after idle, so a late repeated toast would give 3 here.
        compose.waitForIdle()
        assertEquals(2, ShadowToast.shownToastCount())
        assertEquals("Conteúdo atualizado", ShadowToast.getTextOfLatestToast())
    }
}
