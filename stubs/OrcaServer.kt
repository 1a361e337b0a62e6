/*
 * Stand-in for the app's server (OrcaService's calls), which can't be had here: a MockWebServer
 * with a dispatcher that serves the version check, the login and the content lists from a JSON
 * data file (see orca-data.json beside this file). Subscriptions stay in force: every account
 * is answered as not subscribed (errorCode 6007) unless a test's own call marks it subscribed.
 */
package stubs

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import java.util.UUID
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

class OrcaServer(dataFile: File) : Dispatcher() {
    private val data: JsonObject = JsonParser.parseString(dataFile.readText()).asJsonObject
    private val subscribed = mutableSetOf<String>()
    private val tokens = mutableMapOf<String, String>()
    val server = MockWebServer().also { it.dispatcher = this }

    fun start(): String {
        server.start()
        return server.url("/").toString()
    }

    /** A test's own call: the account may see the content. */
    fun markSubscribed(username: String) {
        subscribed += username
    }

    /** Every token issued so far stops working. */
    fun expireTokens() = tokens.clear()

    @Synchronized
    override fun dispatch(request: RecordedRequest): MockResponse {
        val url = request.requestUrl!!
        val path = url.encodedPath.trim('/')
        return when (path) {
            "version" -> {
                val sent = url.queryParameter("versionCode")?.toIntOrNull() ?: 0
                val latest = data["latestVersionCode"].asInt
                answer("""{"updateAvailable":${sent < latest},"latestVersion":"${data["latestVersionName"].asString}"}""")
            }
            "login" -> {
                val body = JsonParser.parseString(request.body.readUtf8()).asJsonObject
                val username = body["username"]?.asString
                val account = data["accounts"].asJsonArray.map { it.asJsonObject }
                    .firstOrNull { it["username"].asString == username && it["password"].asString == body["password"]?.asString }
                when {
                    account == null -> error(5004)
                    username !in subscribed -> error(6007)
                    else -> UUID.randomUUID().toString().let { token ->
                        tokens[token] = username!!
                        answer("""{"token":"$token"}""")
                    }
                }
            }
            else -> {
                val content = data["content"].asJsonObject[path] ?: return MockResponse().setResponseCode(404)
                // The last auth value counts: a retried request carries the new token after the old one.
                if (url.queryParameterValues("auth").lastOrNull() !in tokens) error(4701) else answer(content.toString())
            }
        }
    }

    private fun answer(json: String) = MockResponse().setHeader("Content-Type", "application/json").setBody(json)

    private fun error(code: Int) = answer("""{"error":{"errorCode":$code}}""")
}
