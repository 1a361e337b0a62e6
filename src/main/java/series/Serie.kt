package series

import java.io.Serializable

/** A serie of the VOD content, with the id of its trailer. */
data class Serie(val name: String?, val youtubeId: String?) : Serializable
