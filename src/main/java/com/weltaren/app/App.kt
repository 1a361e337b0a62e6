/*
 * Builds the app's services lazily from one PrefRepository: an OkHttp client, OrcaService over it,
 * and repositories over that service. DependencyFactory receives Providers, so it only builds a
 * repository when it asks for one. The client's authenticator logs in again through
 * authRepository, which stores the new token in prefRepository, and the client's token lambdas
 * read that store on each request.
 */
package com.weltaren.app

import android.app.Application
import app.network.interceptor.ApiInterceptor
import app.network.interceptor.TokenAuthenticator
import data.api.ApiResult
import data.auth.AuthData
import data.error.AppError
import data.model.login.AuthRequest
import data.remote.OrcaService
import data.repository.audio.AudioRepository
import data.repository.auth.AuthRepository
import data.repository.livetv.LiveTvRepository
import data.repository.message.MessageRepository
import data.repository.pref.PrefRepository
import data.repository.vod.VodRepository
import data.result.AuthResult
import javax.inject.Provider
import loading.callbacks.DependencyFactory
import okhttp3.OkHttpClient
import token.TokenSupplier

/** The app graph: each part is made once, on first use. */
class App : Application() {
    val prefRepository by lazy { PrefRepository(this) }

    // A network interceptor, so that the 401 it makes of errorCode 4701 reaches the authenticator.
    val okHttpClient by lazy {
        // login() needs authRepository, which needs orcaService and so this client; the cycle
        // resolves only because the lambdas run on a request, after the lazy client exists.
        OkHttpClient.Builder()
            .addNetworkInterceptor(ApiInterceptor(TokenSupplier { prefRepository.token }))
            .authenticator(TokenAuthenticator({ login() }, { prefRepository.token }))
            .build()
    }
    val orcaService by lazy { OrcaService(okHttpClient, prefRepository) }
    val authRepository by lazy { AuthRepository(orcaService, prefRepository) }
    val liveTvRepository by lazy { LiveTvRepository(orcaService) }
    val vodRepository by lazy { VodRepository(orcaService) }
    val messageRepository by lazy { MessageRepository(orcaService) }
    val audioRepository by lazy { AudioRepository(orcaService) }
    val dependencyFactory by lazy {
        DependencyFactory(
            Provider { orcaService }, Provider { authRepository }, Provider { liveTvRepository },
            Provider { vodRepository }, Provider { messageRepository }, Provider { audioRepository },
            Provider { prefRepository }
        )
    }

    /** Logs in again with the stored credentials; the repository keeps the new token. */
    private fun login(): AuthResult<AppError, AuthData> {
        // The six device fields are sent as null; a server error maps its body's code, and a
        // network or other failure gives AppError(null).
        val request = AuthRequest(prefRepository.username, prefRepository.password, null, null, null, null, null, null)
        return when (val result = authRepository.login(request)) {
            is ApiResult.Success -> AuthResult.Success(AuthData(result.body.token))
            is ApiResult.ServerError -> AuthResult.Failure(AppError(result.body?.code))
            else -> AuthResult.Failure(AppError(null))
        }
    }
}
