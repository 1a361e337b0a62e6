/*
 * Exercises ApiInterceptor in its token, session and cookie modes, JsonErrorInterceptor and
 * TokenAuthenticator through real OkHttp calls against a MockWebServer. Each test checks what the
 * client receives and what the server recorded. Answers are enqueued in order and requests are
 * taken back in the same order, so the counts must line up.
 */
package app.network.interceptor

import org.robolectric.RuntimeEnvironment
import data.auth.AuthData
import data.error.AppError
import data.repository.pref.PrefRepository
import data.result.AuthResult
import java.util.zip.GZIPOutputStream
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import session.SessionManager
import token.TokenSupplier

@RunWith(RobolectricTestRunner::class)
class InterceptorsTest {
    private val server = MockWebServer()

    @After
    fun stop() = server.shutdown()

    private fun get(client: OkHttpClient, path: String = "/a") =
        client.newCall(Request.Builder().url(server.url(path)).build()).execute()

    @Test
    fun tokenModeAddsAuthAndMapsErrorObjects() {
        val client = OkHttpClient.Builder().addInterceptor(ApiInterceptor(TokenSupplier { "tok" })).build()
        // Both answers are 200s carrying an error object; the client must see them as 401 for code
        // 4701 and as 400 for the string code "5004".
        server.enqueue(MockResponse().setBody("""{"error":{"errorCode":4701}}"""))
        server.enqueue(MockResponse().setBody("""{"error":{"errorCode":"5004"}}"""))
        server.enqueue(MockResponse().setResponseCode(201).setBody("""{ "a" : 1 }"""))
        assertEquals(401, get(client).code)
        // Only the first recorded request is checked for the auth query parameter from the
        // supplier.
        assertEquals("tok", server.takeRequest().requestUrl!!.queryParameter("auth"))
        assertEquals(400, get(client).code)
        get(client).use {
            assertEquals(201, it.code)
            // A success keeps its own status, and its body is expected back re-serialized without
            // the spaces.
            assertEquals("""{"a":1}""", it.body!!.string())
        }
    }

    @Test
    fun sessionModeSendsBearerUnlessNotAuthorizableOrEmpty() {
        val prefs = PrefRepository(RuntimeEnvironment.getApplication())
        val client = OkHttpClient.Builder().addInterceptor(ApiInterceptor(SessionManager(prefs))).build()
        repeat(3) { server.enqueue(MockResponse()) }
        prefs.token = "abc"
        get(client).close()
        assertEquals("Bearer abc", server.takeRequest().getHeader("Authorization"))
        // An isAuthorizable: false header drops Authorization even though a token is stored.
        client.newCall(Request.Builder().url(server.url("/")).header("isAuthorizable", "false").build()).execute().close()
        assertNull(server.takeRequest().getHeader("Authorization"))
        // An empty token sends no Authorization header either.
        prefs.token = ""
        get(client).close()
        assertNull(server.takeRequest().getHeader("Authorization"))
    }

    @Test
    fun cookieModeBridgesHeadersCookiesAndGzip() {
        val stored = mutableListOf<Pair<HttpUrl, Cookie>>()
        val jar = object : CookieJar {
            override fun loadForRequest(url: HttpUrl) =
                listOf(Cookie.parse(url, "a=1")!!, Cookie.parse(url, "b=2")!!)

            override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
                cookies.forEach { stored += url to it }
            }
        }
        val client = OkHttpClient.Builder().addInterceptor(ApiInterceptor(jar)).build()
        val zipped = Buffer().also { GZIPOutputStream(it.outputStream()).use { z -> z.write("hello".toByteArray()) } }
        server.enqueue(MockResponse().setHeader("Content-Encoding", "gzip").setHeader("Set-Cookie", "s=9").setBody(zipped))
        val request = Request.Builder().url(server.url("/c")).post("xy".toRequestBody("text/plain".toMediaType())).build()
        client.newCall(request).execute().use {
            // The client must get the text unzipped with Content-Encoding removed, and the
            // response's request equals the built one, so headers added on the way stay out of it.
            assertEquals("hello", it.body!!.string())
            assertNull(it.header("Content-Encoding"))
            assertEquals(request, it.request)
        }
        val sent = server.takeRequest()
        // On the wire the jar's two cookies are joined with "; ", and the bridging headers for
        // gzip, user agent, length, type and host are filled in.
        assertEquals("a=1; b=2", sent.getHeader("Cookie"))
        assertEquals("gzip", sent.getHeader("Accept-Encoding"))
        assertEquals("okhttp/4.7.2", sent.getHeader("User-Agent"))
        assertEquals("2", sent.getHeader("Content-Length"))
        assertEquals("text/plain; charset=utf-8", sent.getHeader("Content-Type"))
        assertEquals("${server.hostName}:${server.port}", sent.getHeader("Host"))
        // The Set-Cookie answer is saved once, against the request's URL.
        assertEquals(listOf(request.url to "s"), stored.map { it.first to it.second.name })

        server.enqueue(MockResponse().setBody("raw"))
        // A Range request must not ask for gzip, since byte offsets into a compressed stream would
        // not match those of the resource.
        client.newCall(Request.Builder().url(server.url("/r")).header("Range", "bytes=0-1").build()).execute().close()
        assertNull(server.takeRequest().getHeader("Accept-Encoding"))
    }

    @Test
    fun jsonErrorInterceptorMakesAnyErrorA401() {
        val client = OkHttpClient.Builder().addInterceptor(JsonErrorInterceptor()).build()
        server.enqueue(MockResponse().setBody("""{"error":{"errorCode":5004}}"""))
        server.enqueue(MockResponse().setBody("""{"ok":true}"""))
        // Any error object turns into 401; a plain body stays 200.
        assertEquals(401, get(client).code)
        assertEquals(200, get(client).code)
    }

    @Test
    fun authenticatorRetriesWithStoredTokenAndGivesUp() {
        var refreshes = 0
        var result: AuthResult<AppError, AuthData> = AuthResult.Success(AuthData("new"))
        val client = OkHttpClient.Builder()
            .authenticator(TokenAuthenticator({ refreshes++; result }, { "new" })).build()
        server.enqueue(MockResponse().setResponseCode(401))
        server.enqueue(MockResponse())
        assertEquals(200, get(client, "/x?q=1").code)
        server.takeRequest()
        // The retry keeps the path and query and appends auth=new.
        assertEquals("/x?q=1&auth=new", server.takeRequest().path)

        repeat(3) { server.enqueue(MockResponse().setResponseCode(401)) }
        // Three 401s in a row: request 3 fails, retries 4 and 5 fail too, and the call gives up
        // without a sixth, so 2 + 3 = 5 requests and 1 + 2 = 3 refreshes.
        assertEquals(401, get(client).code)
        assertEquals(5, server.requestCount)
        assertEquals(3, refreshes)

        result = AuthResult.Failure(AppError("5004"))
        server.enqueue(MockResponse().setResponseCode(401))
        assertEquals(401, get(client).code)
        // A failed refresh ends the call at once, with only one more request, making 6.
        assertEquals(6, server.requestCount)

        result = AuthResult.Success(AuthData("new"))
        server.enqueue(MockResponse().setResponseCode(401))
        server.enqueue(MockResponse())
        client.newCall(Request.Builder().url(server.url("/p")).header("X-Id", "7").post("b".toRequestBody()).build()).execute().close()
        // Requests 1 and 2 were taken earlier, so this skips 3 to 7 and the next one is the POST's
        // retry, which must keep its method, body and header.
        repeat(5) { server.takeRequest() }
        val retried = server.takeRequest()
        assertEquals(listOf("POST", "b", "7"), listOf(retried.method, retried.body.readUtf8(), retried.getHeader("X-Id")))
    }
}
