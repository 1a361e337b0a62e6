package json

import com.google.gson.JsonElement
import com.google.gson.JsonParser

/** Parses response bodies for the interceptors. */
class JsonHelper {
    fun parse(json: String?): JsonElement = JsonParser.parseString(json)
}
