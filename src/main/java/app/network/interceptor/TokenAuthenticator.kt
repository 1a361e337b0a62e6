package app.network.interceptor

import data.auth.AuthData
import data.error.AppError
import data.result.AuthResult
import kotlinx.coroutines.runBlocking
import okhttp3.Authenticator
import okhttp3.Request
import okhttp3.Response
import okhttp3.Route

/**
 * Retries a failed request after refreshing the token, giving up after repeated failures.
 */
class TokenAuthenticator(
    private val tokenProvider: suspend () -> AuthResult<AppError, AuthData>,
    private val tokenStore: () -> String
) : Authenticator {

    override fun authenticate(route: Route?, response: Response): Request? {
        // Count this response together with the attempts that led to it
        var responseCount = 1
        var r: Response? = response

        while (r?.priorResponse != null) {
            responseCount++
            r = r.priorResponse
        }

        // A first retry counts 2 and a third failed response counts 3 and stops, so there are at
        // most two retries.
        if (responseCount >= 3) {
            return null
        }

        // Blocks the calling thread until the refresh finishes.
        val result = runBlocking { tokenProvider.invoke() }

        return if (result is AuthResult.Success) {
            val token = tokenStore.invoke()
            // Retries the same request, with its method, body and headers, with the stored token
            // added as the auth query parameter.
            response.request.url.newBuilder()
                .addQueryParameter("auth", token)
                .build().let {
                    response.request.newBuilder().url(it).build()
                }
        } else {
            null
        }
    }
}
