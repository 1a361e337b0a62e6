package data.error

/** Why a token refresh failed: the server's error code, or null when no answer came. */
data class AppError(val code: String?)
