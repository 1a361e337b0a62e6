package token

/** Gives the token that ApiInterceptor adds as the `auth` query parameter. */
fun interface TokenSupplier {
    fun get(): String
}
