package data.model.login

/** What a good login answers: the token for the content calls. */
data class ContentList(val token: String)
