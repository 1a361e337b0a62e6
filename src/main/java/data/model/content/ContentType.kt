package data.model.content

/** The VOD lists, each under its own path on the server. */
enum class ContentType(val path: String) {
    Movie("vod/movies"),
    Serie("vod/series")
}
