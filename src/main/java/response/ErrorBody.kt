package response

import com.google.gson.annotations.SerializedName

/** The `error` object of a server answer. */
data class ErrorBody(@SerializedName("errorCode") val code: String?)
