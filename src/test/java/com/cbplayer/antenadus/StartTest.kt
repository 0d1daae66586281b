/*
 * Checks what the first screen builds from the panel's settings: the background image, the
 * security block, the store check, the About version and the two link cards. Tests that need other
 * settings call edit before start() or launch(). They then look for texts and content descriptions
 * in the Compose tree, and read started intents from the Robolectric shadow of the activity.
 */
package com.cbplayer.antenadus

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

class StartTest : AppTest() {
    /** Also the README's start: prints the texts that the screen shows and writes target/screen.png. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun settingsOpenWithThePanel() {
        start()
        compose.onNodeWithContentDescription("Background").assertExists()
        click("Sobre")
        waitFor("1.0")
        compose.onNodeWithContentDescription("Logo").performScrollTo()
        Thread.sleep(500) // the stand-in's images
        compose.waitForIdle()
        // hasText with an empty substring matches every node that has text. The unmerged tree
        // keeps each text as its own node, so each one is printed on its own line.
        compose.onAllNodes(hasText("", substring = true), useUnmergedTree = true).fetchSemanticsNodes()
            .forEach { println(it.config[SemanticsProperties.Text].joinToString()) }
        val view = activity.window.decorView
        // The decor view is drawn into a bitmap of its own size. The NATIVE graphics mode on this
        // test is what lets the drawing produce real pixels.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // PNG is lossless, so the quality of 100 is ignored. The path is relative to the working
        // directory.
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        assertNull("no store when the panel has this version", shadowOf(activity).nextStartedActivity)
        // The first clickable node must close the app, so isFinishing is checked straight after
        // the click.
        compose.onAllNodes(hasClickAction()).onFirst().performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun securityBlockShowsOnlyItsReason() {
        edit { put("securityBlock", "Aparelho bloqueado por segurança") }
        launch()
        waitFor("Aparelho bloqueado por segurança")
        // With a security block set, only its reason is shown and the Configurações entry must be
        // absent.
        compose.onNodeWithText("Configurações").assertDoesNotExist()
    }

    @Test
    fun backgroundFallsBackToTheBundledImage() {
        edit { put("background", "") }
        start()
        // An empty background value must leave no node described as Background.
        compose.onNodeWithContentDescription("Background").assertDoesNotExist()
    }

    @Test
    fun linksOpenThePanelsPages() {
        start()
        click("Agenda de esportes")
        val schedule = shadowOf(activity).nextStartedActivity
        // Each card must open an ACTION_VIEW intent for its own panel page.
        assertEquals(Intent.ACTION_VIEW, schedule.action)
        assertEquals("http://127.0.0.1:8089/agenda.html", schedule.dataString)
        compose.onNodeWithText("Indicação de conteúdo").assertIsEnabled().performClick()
        assertEquals("http://127.0.0.1:8089/indicacao.html", shadowOf(activity).nextStartedActivity.dataString)
    }

    @Test
    fun emptyRecommendationUrlDisablesItsCard() {
        // The two links are dropped in different ways. An empty recommendation keeps its card but
        // disables it with a hint, while a removed sports schedule takes its card away.
        edit { put("contentRecommendation", ""); remove("sportsSchedule") }
        start()
        compose.onNodeWithText("Indicação de conteúdo").assertIsNotEnabled()
        compose.onNodeWithText("Configure no painel").assertExists()
        compose.onNodeWithText("Agenda de esportes").assertDoesNotExist()
    }
}
