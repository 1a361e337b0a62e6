package data.model.login

/** Login body: the credentials and the device fields. */
data class AuthRequest(
    val username: String,
    val password: String,
    val version: String?,
    val model: String?,
    val brand: String?,
    val manufacturer: String?,
    val osVersion: String?,
    val osBuild: String?
)
