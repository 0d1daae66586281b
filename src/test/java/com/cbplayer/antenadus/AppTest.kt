package com.cbplayer.antenadus

import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import com.sun.net.httpserver.HttpServer
import com.torbevio.cbplayer.feature.settings.SettingsViewModel
import java.io.File
import java.nio.file.Files
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import panel.PanelServer

/** Starts the panel stand-in on a copy of stubs/panel/data, then MainActivity, and uses it as a person would. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    val data: File = Files.createTempDirectory("panel").toFile()
    var server: HttpServer? = null
    lateinit var activity: MainActivity
    private var scenario: ActivityScenario<MainActivity>? = null

    @Before
    fun startPanel() {
        // AndroidViewModelFactory keeps the first Application it saw; each test has an Application of its own.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
        File("stubs/panel/data").copyRecursively(data)
        server = PanelServer.start(8089, data.toPath())
    }

    @After
    fun stopPanel() {
        scenario?.close() // disposes its composition, which would keep later tests busy
        server?.stop(0)
        data.deleteRecursively()
    }

    /** Changes [file] of the stand-in's data, a JSON object. */
    fun edit(file: String = "panel.json", change: JSONObject.() -> Unit) {
        val json = File(data, file)
        json.writeText(JSONObject(json.readText()).apply(change).toString())
    }

    /** Starts the app, after closing what a former start left. */
    fun launch() {
        scenario?.close()
        scenario = ActivityScenario.launch(MainActivity::class.java).onActivity { activity = it }
    }

    /** Launches the app and waits for its settings with the panel's content. */
    fun start(): SettingsViewModel {
        launch()
        waitFor("Configurações")
        val viewModel = ViewModelProvider(activity)[SettingsViewModel::class.java]
        until { viewModel.uiState.value.liveCategories.isNotEmpty() }
        return viewModel
    }

    /** What a new start of the app would read. */
    fun restarted() = SettingsViewModel(activity.application)

    fun waitFor(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    fun until(condition: () -> Boolean) = compose.waitUntil(10_000, condition)

    /** Scrolls to the node with [text] where it can be scrolled to, as a person would, and clicks it. */
    fun click(text: String) = compose.onNodeWithText(text).scrolledTo().performClick()

    /** The last node with [text]: under an expanded section, the item rather than the section's title. */
    fun clickLast(text: String) = compose.onAllNodesWithText(text).onLast().scrolledTo().performClick()

    private fun SemanticsNodeInteraction.scrolledTo() = apply {
        if (hasAnyAncestor(hasScrollAction()).matches(fetchSemanticsNode())) performScrollTo()
    }

    fun type(text: String) = compose.onNode(hasSetTextAction()).performTextReplacement(text)
}
