package data.result

/** Outcome of a token refresh: the new data, or the error that stopped it. */
sealed class AuthResult<out E, out T> {
    data class Success<out T>(val data: T) : AuthResult<Nothing, T>()
    data class Failure<out E>(val error: E) : AuthResult<E, Nothing>()
}
