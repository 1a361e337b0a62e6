/*
 * Syncs the "messages" JSON through OrcaService.load and keeps it in messages; a failed sync
 * leaves the previous value.
 */
package data.repository.message

import com.google.gson.JsonObject
import data.remote.OrcaService
import data.response.ServiceResponse

/** The account's messages, as last synced. */
class MessageRepository(private val orcaService: OrcaService) {
    var messages: JsonObject? = null
        private set

    fun sync(): ServiceResponse = orcaService.load("messages") { messages = it }
}
