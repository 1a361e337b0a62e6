package data.api

import java.io.IOException
import response.ErrorBody

/** Outcome of a server call: its body, the server's error, a network failure, or anything else. */
sealed class ApiResult<out T, out E : ErrorBody> {
    class Success<out T>(@JvmField val body: T) : ApiResult<T, Nothing>()
    class ServerError<out E : ErrorBody>(@JvmField val body: E?, @JvmField val code: Int) : ApiResult<Nothing, E>()
    class NetworkError(@JvmField val error: IOException) : ApiResult<Nothing, Nothing>()
    class Other(@JvmField val error: Throwable) : ApiResult<Nothing, Nothing>()
}
