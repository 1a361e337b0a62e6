package com.weltaren.app.model.orca.livetv

/** A live TV channel of a category; isFavourite is the viewer's mark. */
data class Channel(
    val id: Int?,
    val name: String?,
    val url: String?,
    val logo: String?,
    val categoryId: Int?
) {
    var isFavourite: Boolean = false
}
