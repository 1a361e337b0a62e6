/*
 * Tests LoadingViewModel and LoadingInitCoroutine against OrcaServer. They cover the version
 * query, and the login followed by six loads, with the progress and failure flags they set. They
 * also cover how an unsubscribed login or a missing content list stops the chain, and how an
 * expired token is refreshed. The chain runs in runBlocking on the test thread, and the main
 * looper is then idled so posted LiveData values are delivered before the assertions.
 */
package loading.callbacks

import android.os.Looper
import com.google.gson.JsonParser
import com.weltaren.app.App
import data.api.ApiResult
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import response.ErrorBody
import stubs.OrcaServer
import version.AppVersionData

@RunWith(RobolectricTestRunner::class)
class LoadingDataTest {
    private val app = RuntimeEnvironment.getApplication() as App
    private lateinit var stub: OrcaServer

    private fun start(dataFile: File = File("stubs/orca-data.json")): LoadingViewModel {
        stub = OrcaServer(dataFile)
        app.prefRepository.serverUrl = stub.start()
        // The view model comes from the app's dependency factory, so it must share the app's
        // service and preferences, as the first test checks.
        return app.dependencyFactory.get() as LoadingViewModel
    }

    @After
    fun stop() = stub.server.shutdown()

    @Test
    fun versionCheckSendsFixedValuesAndPostsTheAnswer() {
        val vm = start()
        assertSame(app.orcaService, vm.orcaService)
        assertSame(app.prefRepository, vm.prefRepository)
        vm.checkAppVersion()
        testing.waitUntil { vm.appVersionResult.value != null }
        val answer = (vm.appVersionResult.value as ApiResult.Success).body
        // The data file's latest version code does not exceed the 7 sent, so the stub answers
        // updateAvailable false.
        assertEquals(AppVersionData(false, "1.0.7"), answer)
        val url = stub.server.takeRequest().requestUrl!!
        assertEquals("7", url.queryParameter("versionCode"))
        assertEquals("1.0.7-AcmeBox", url.queryParameter("versionName"))
        assertEquals(app.prefRepository.getDeviceId(), url.queryParameter("deviceId"))
    }

    @Test
    fun loginThenEveryLoadRaisesProgressTo100() {
        val vm = start()
        stub.markSubscribed("demo")
        runBlocking { LoadingInitCoroutine(vm, "demo", "1234").run() }
        // Values posted from the chain reach LiveData only once the main looper runs.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(100, vm.loadingProgress.value)
        assertEquals(false, vm.loadingFailed.value)
        assertEquals(5, app.liveTvRepository.channels.size)
        assertEquals(listOf("login", "messages", "livetv", "vod", "vod/movies", "vod/series", "audio"),
            (1..7).map { stub.server.takeRequest().requestUrl!!.encodedPath.trim('/') })
    }

    @Test
    fun unsubscribedLoginIsPostedAndNothingLoads() {
        val vm = start()
        runBlocking { LoadingInitCoroutine(vm, "demo", "1234").run() }
        shadowOf(Looper.getMainLooper()).idle()
        // The stub answers 6007 for an account it was not told is subscribed. The chain then posts
        // that error, and progress stays at 0.
        assertEquals(ErrorBody("6007"), (vm.contentResults.value as ApiResult.ServerError).body)
        assertEquals(0, vm.loadingProgress.value)
        // Only the login request is made.
        assertEquals(1, stub.server.requestCount)
    }

    @Test
    fun firstFailedStepStopsTheChain() {
        val data = JsonParser.parseString(File("stubs/orca-data.json").readText()).asJsonObject
        data["content"].asJsonObject.remove("vod/movies")
        val file = File.createTempFile("orca", ".json").apply { writeText(data.toString()) }
        val vm = start(file)
        stub.markSubscribed("demo")
        runBlocking { LoadingInitCoroutine(vm, "demo", "1234").run() }
        shadowOf(Looper.getMainLooper()).idle()
        // Removing vod/movies makes the fifth request fail with 404, so progress stays at the
        // value the first four steps reached.
        assertEquals(65, vm.loadingProgress.value)
        assertEquals(true, vm.loadingFailed.value)
        assertEquals(5, stub.server.requestCount)
    }

    @Test
    fun expiredTokenIsRefreshedWithStoredCredentials() {
        val vm = start()
        stub.markSubscribed("demo")
        app.prefRepository.username = "demo"
        app.prefRepository.password = "1234"
        runBlocking { LoadingInitCoroutine(vm, "demo", "1234").run() }
        val oldToken = app.prefRepository.token
        // Clearing the stub's tokens makes the next content request fail with 4701. load must log
        // in again with the stored username and password and retry, which yields a new token.
        stub.expireTokens()
        assertEquals(data.response.ServiceResponse.Status.SUCCESS, app.liveTvRepository.load().status)
        assertTrue(app.prefRepository.token != oldToken)
    }
}
