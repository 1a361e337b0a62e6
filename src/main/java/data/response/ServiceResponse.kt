package data.response

/** Whether a repository's load succeeded. */
class ServiceResponse(val status: Status) {
    enum class Status { SUCCESS, FAILURE }
}
