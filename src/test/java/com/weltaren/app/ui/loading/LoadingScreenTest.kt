/*
 * Robolectric tests for the loading screen, run against an OrcaServer that serves the version
 * check, login and content from stubs/orca-data.json. Each test calls launch, which starts the
 * server, stores address and credentials in prefRepository and builds LoadingActivity; the test
 * then drives the main looper until an activity starts or a tagged dialog appears. Two further
 * tests cover the series trailer button and the category list item without launching the loading
 * screen.
 */
package com.weltaren.app.ui.loading

import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.navigation.fragment.NavHostFragment
import com.google.gson.JsonParser
import com.weltaren.app.App
import com.weltaren.app.ui.home.HomeActivity
import com.weltaren.app.ui.series.trailer.TrailerPlayerActivity
import com.weltaren.app.ui.subscription.SubscriptionActivity
import com.weltaren.zuma.R
import adapters.CategoryAdapter
import android.content.Intent
import java.io.File
import listeners.ActionListener
import models.Category
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import series.Serie
import stubs.OrcaServer
import testing.waitUntil

@RunWith(RobolectricTestRunner::class)
class LoadingScreenTest {
    private val app = RuntimeEnvironment.getApplication() as App
    /**
     * Each launch replaces this, so a test that launches more than once must shut the earlier
     * server itself, because stop reaches only the last one.
     */
    private lateinit var stub: OrcaServer
    private lateinit var fragment: LoadingFragment

    /**
     * Reads the data file, lets edit change the parsed JSON, and writes the result to a temp file
     * for a new stub. The stub is started only when no address is given. Otherwise the app is
     * pointed at that address and the stub is left unstarted.
     */
    private fun launch(subscribed: Boolean = true, password: String = "1234", address: String? = null, edit: (com.google.gson.JsonObject) -> Unit = {}) {
        val data = JsonParser.parseString(File("stubs/orca-data.json").readText()).asJsonObject.also(edit)
        stub = OrcaServer(File.createTempFile("orca", ".json").apply { writeText(data.toString()) })
        app.prefRepository.serverUrl = address ?: stub.start()
        app.prefRepository.username = "demo"
        app.prefRepository.password = password
        if (subscribed) stub.markSubscribed("demo")
        val activity = Robolectric.buildActivity(LoadingActivity::class.java).setup().get()
        // The loading fragment is the first child of the nav host, so it is reached through that
        // host's child fragment manager.
        fragment = activity.supportFragmentManager.findFragmentById(R.id.navHost)!!
            .childFragmentManager.fragments[0] as LoadingFragment
    }

    @After
    fun stop() = stub.server.shutdown()

    /**
     * Pops the next recorded start from the shadow application, so each intent is returned once
     * and a later call moves on to the next one.
     */
    private fun nextStarted(): Intent? = shadowOf(app).nextStartedActivity

    private fun awaitStarted(): Intent {
        var intent: Intent? = null
        waitUntil { nextStarted().also { intent = it } != null }
        return intent!!
    }

    private fun dialog(tag: String): DialogFragment {
        waitUntil { fragment.childFragmentManager.findFragmentByTag(tag) != null }
        return fragment.childFragmentManager.findFragmentByTag(tag) as DialogFragment
    }

    private fun DialogFragment.click(key: String) = requireView().findViewWithTag<View>(key).performClick()

    @Test
    fun startChecksVersionLoadsAndOpensHome() {
        launch()
        // The version check must be the first request the server receives.
        assertEquals("/version", stub.server.takeRequest().requestUrl!!.encodedPath)
        assertEquals(HomeActivity::class.java.name, awaitStarted().component!!.className)
        assertEquals(100, fragment.progressBar.progress)
    }

    @Test
    fun updateDialogButtonMarksHandledAndContinues() {
        // With latestVersionCode at 8, the versionCode 7 the app sends (checked in
        // LoadingDataTest) gives 7 < 8, so the stub answers updateAvailable true.
        launch { it.addProperty("latestVersionCode", 8) }
        val update = dialog("Update Fragment")
        assertEquals("Version 1.0.7 is available.", update.requireView().findViewById<TextView>(R.id.updateMessage).text)
        assertEquals("OK", update.requireView().findViewById<TextView>(R.id.updateButton).text)
        // Nothing may start while the update dialog waits for its button.
        assertNull(nextStarted())
        update.requireView().findViewById<View>(R.id.updateButton).performClick()
        assertEquals(true, fragment.viewModel.updateHandled.value)
        assertEquals(HomeActivity::class.java.name, awaitStarted().component!!.className)
        assertTrue(update.isRemoving || update.dialog == null)
    }

    @Test
    fun failedStepOffersRetryAndExit() {
        // Without audio the stub answers 404 on the last load, and the screen shows the generic
        // error message.
        launch { it["content"].asJsonObject.remove("audio") }
        val error = dialog("Error Fragment")
        assertEquals(app.getString(R.string.wildcard_error), error.requireView().findViewById<TextView>(R.id.errorMessage).text)
        val before = stub.server.requestCount
        error.click("retry")
        // A retry reruns login and the six loads, seven requests in all (the paths are listed in
        // LoadingDataTest).
        waitUntil { stub.server.requestCount >= before + 7 }
        // The retry must raise a new error dialog, and the next line checks that the first one is
        // gone.
        waitUntil { fragment.childFragmentManager.findFragmentByTag("Error Fragment").let { it != null && it !== error } }
        assertEquals(1, fragment.childFragmentManager.fragments.count { it.tag == "Error Fragment" })
        dialog("Error Fragment").click("exit")
        assertTrue(fragment.requireActivity().isFinishing)
    }

    @Test
    fun loginErrors() {
        launch(password = "wrong")
        val error = dialog("Error Fragment")
        assertEquals(app.getString(R.string.auth_err_5004), error.requireView().findViewById<TextView>(R.id.errorMessage).text)
        error.click("enterCode")
        assertEquals(SubscriptionActivity::class.java.name, awaitStarted().component!!.className)
        // Closed here because the next launch replaces stub and stop would shut only the last
        // server.
        stub.server.shutdown()

        launch(subscribed = false)
        assertEquals(SubscriptionActivity::class.java.name, awaitStarted().component!!.className)
        stub.server.shutdown()

        // Starting and then shutting a server gives an address nothing listens on. With that
        // address the test still expects Home to open.
        val closed = OrcaServer(File("stubs/orca-data.json")).run { start().also { server.shutdown() } }
        launch(address = closed)
        assertEquals(HomeActivity::class.java.name, awaitStarted().component!!.className)
        stub.server.shutdown()

        // An address that is not a URL gives an error dialog with no retry control, only exit.
        launch(address = "no address")
        val exitOnly = dialog("Error Fragment")
        assertEquals(app.getString(R.string.activation_err_wildcard), exitOnly.requireView().findViewById<TextView>(R.id.errorMessage).text)
        assertNull(exitOnly.requireView().findViewWithTag<View>("retry"))
        exitOnly.click("exit")
        assertTrue(fragment.requireActivity().isFinishing)
    }

    @Test
    fun trailerControlOpensTheTrailerWithItsYoutubeId() {
        // This stub is never started. It is created so that stop has a server to shut down, since
        // reading the uninitialised lateinit stub would throw there.
        stub = OrcaServer(File("stubs/orca-data.json"))
        val host = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val nav = NavHostFragment.create(R.xml.nav_series, bundleOf("serie" to Serie("A Serie", "abc123")))
        host.supportFragmentManager.beginTransaction().add(android.R.id.content, nav).commitNow()
        nav.childFragmentManager.fragments[0].requireView().findViewById<View>(R.id.trailerButton).performClick()
        val intent = awaitStarted()
        assertEquals("abc123", intent.getStringExtra("youtubeId"))
        val trailer = Robolectric.buildActivity(TrailerPlayerActivity::class.java, intent).setup().get()
        assertEquals("abc123", (trailer.findViewById<FrameLayout>(android.R.id.content).getChildAt(0) as TextView).text)
    }

    @Test
    fun categoryClickTogglesSelection() {
        stub = OrcaServer(File("stubs/orca-data.json"))
        val calls = mutableListOf<Pair<Any?, Any?>>()
        val category = Category("News", false)
        // Each listener call is recorded as the category and its new selection. Clicking the
        // unselected category must report true.
        val adapter = CategoryAdapter(listOf(category), ActionListener({ c, selected -> calls += c to selected }, 1))
        val parent = FrameLayout(app)
        val holder = adapter.onCreateViewHolder(parent, 0).also { adapter.onBindViewHolder(it, 0) }
        holder.itemView.performClick()
        assertEquals(listOf<Pair<Any?, Any?>>(category to true), calls)
    }
}
