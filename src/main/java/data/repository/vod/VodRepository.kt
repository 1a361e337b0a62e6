package data.repository.vod

import com.google.gson.JsonObject
import data.model.content.ContentType
import data.remote.OrcaService
import data.response.ServiceResponse

/** The VOD list and the movies and series, as last loaded. */
class VodRepository(private val orcaService: OrcaService) {
    var vodList: JsonObject? = null
        private set
    val content = mutableMapOf<ContentType, JsonObject>()

    fun loadVodList(): ServiceResponse = orcaService.load("vod") { vodList = it }

    fun loadContent(type: ContentType): ServiceResponse = orcaService.load(type.path) { content[type] = it }
}
