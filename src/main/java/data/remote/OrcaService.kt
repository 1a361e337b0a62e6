/*
 * Wraps the server's HTTP calls. Each method builds an OkHttp request from the base URL in
 * prefRepository.serverUrl and passes it through call. call runs it synchronously on the caller's
 * thread and turns the answer or the failure into an ApiResult. load serves the repositories' list
 * calls, handing the JSON to a callback and reducing the result to SUCCESS or FAILURE.
 */
package data.remote

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import data.api.ApiResult
import data.model.error.ApiError
import data.model.login.AuthRequest
import data.model.login.ContentList
import data.model.update.UpdateInfo
import data.repository.pref.PrefRepository
import data.response.ServiceResponse
import java.io.IOException
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** The server's calls, at the address that PrefRepository keeps. */
class OrcaService(private val client: OkHttpClient, private val prefRepository: PrefRepository) {
    private val gson = Gson()

    fun getVersionInfo(
        versionName: String,
        versionCode: Int?,
        model: String?,
        brand: String?,
        manufacturer: String?,
        osVersion: String?,
        osBuild: String?,
        deviceId: String,
        userAgent: String
    ): ApiResult<UpdateInfo, ApiError> = call(UpdateInfo::class.java) { url ->
        val query = url.newBuilder("version")!!
        // A null value is added as a bare name without =, so every parameter appears in the query.
        listOf(
            "versionName" to versionName, "versionCode" to versionCode?.toString(), "model" to model,
            "brand" to brand, "manufacturer" to manufacturer, "osVersion" to osVersion,
            "osBuild" to osBuild, "deviceId" to deviceId
        ).forEach { (name, value) -> query.addQueryParameter(name, value) }
        Request.Builder().url(query.build()).header("User-Agent", userAgent).build()
    }

    fun login(body: AuthRequest): ApiResult<ContentList, ApiError> = call(ContentList::class.java) { url ->
        Request.Builder().url(url.resolve("login")!!)
            .post(gson.toJson(body).toRequestBody("application/json".toMediaType())).build()
    }

    /** Fetches a content list and hands its JSON to [keep]; anything but an answer is a failure. */
    fun load(path: String, keep: (JsonObject) -> Unit): ServiceResponse {
        val result = call(JsonObject::class.java) { url -> Request.Builder().url(url.resolve(path)!!).build() }
        if (result !is ApiResult.Success) return ServiceResponse(ServiceResponse.Status.FAILURE)
        // keep runs outside call's try, so an exception it throws reaches the caller.
        keep(result.body)
        return ServiceResponse(ServiceResponse.Status.SUCCESS)
    }

    private fun <T> call(type: Class<T>, request: (HttpUrl) -> Request): ApiResult<T, ApiError> = try {
        // The body is parsed as a JSON object for both outcomes; a missing body or non-object JSON
        // throws a RuntimeException that ends as Other, and use closes the response.
        client.newCall(request(prefRepository.serverUrl.toHttpUrl())).execute().use { response ->
            val json = JsonParser.parseString(response.body!!.string()).asJsonObject
            if (response.isSuccessful) {
                ApiResult.Success(gson.fromJson(json, type))
            } else {
                // For a non-2xx answer, the "error" member, if present, becomes the ApiError body,
                // and code is the HTTP status.
                ApiResult.ServerError(json.getAsJsonObject("error")?.let { gson.fromJson(it, ApiError::class.java) }, response.code)
            }
        }
    } catch (e: IOException) {
        ApiResult.NetworkError(e)
    } catch (e: RuntimeException) {
        ApiResult.Other(e)
    }
}
