package data.auth

/** What a good login gives: the token to send with later calls. */
data class AuthData(val token: String)
