/*
 * Loads the "audio" list through OrcaService.load and keeps its JSON in audio, which is left
 * unchanged when the load fails.
 */
package data.repository.audio

import com.google.gson.JsonObject
import data.remote.OrcaService
import data.response.ServiceResponse

/** The audio list, as last loaded. */
class AudioRepository(private val orcaService: OrcaService) {
    var audio: JsonObject? = null
        private set

    fun load(): ServiceResponse = orcaService.load("audio") { audio = it }
}
