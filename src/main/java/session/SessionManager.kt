package session

import data.repository.pref.PrefRepository

/** The signed-in session: its token is the one that the last login stored. */
class SessionManager(private val prefRepository: PrefRepository) {
    fun getAccessToken(): String = prefRepository.token
}
