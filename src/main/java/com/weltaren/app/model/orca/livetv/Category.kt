package com.weltaren.app.model.orca.livetv

/** A live TV category. */
data class Category(val id: Int?, val name: String?)
