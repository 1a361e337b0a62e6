/*
 * Loads the "livetv" JSON through OrcaService.load and parses its categories and channels arrays
 * with Gson into the two lists, which stay as before on failure.
 */
package data.repository.livetv

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.weltaren.app.model.orca.livetv.Category
import com.weltaren.app.model.orca.livetv.Channel
import data.remote.OrcaService
import data.response.ServiceResponse

/** The live TV categories and channels, as last loaded. */
class LiveTvRepository(private val orcaService: OrcaService) {
    var categories: List<Category> = emptyList()
        private set
    var channels: List<Channel> = emptyList()
        private set

    fun load(): ServiceResponse = orcaService.load("livetv") {
        val gson = Gson()
        // Categories are assigned first, so a parse error on channels leaves new categories beside
        // old channels, and the error propagates.
        categories = gson.fromJson(it["categories"], object : TypeToken<List<Category>>() {}.type)
        channels = gson.fromJson(it["channels"], object : TypeToken<List<Channel>>() {}.type)
    }
}
