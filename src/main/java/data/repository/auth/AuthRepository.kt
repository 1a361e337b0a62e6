package data.repository.auth

import data.api.ApiResult
import data.model.error.ApiError
import data.model.login.AuthRequest
import data.model.login.ContentList
import data.remote.OrcaService
import data.repository.pref.PrefRepository

/** Logs in and keeps the token that the content calls send. */
class AuthRepository(private val orcaService: OrcaService, private val prefRepository: PrefRepository) {
    fun login(body: AuthRequest): ApiResult<ContentList, ApiError> = orcaService.login(body).also {
        if (it is ApiResult.Success) prefRepository.token = it.body.token
    }
}
