package dpad

/** Key codes of the remote's custom keys; null leaves a function unmapped. */
class DpadConfig {
    var favorite: Int? = null
    var search: Int? = null
    var settings: Int? = null
    var history: Int? = null
    var info: Int? = null
}
