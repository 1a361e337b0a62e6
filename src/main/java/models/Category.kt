package models

/** A category that CategoryAdapter lists; selected says whether it is picked. */
class Category(val name: String?, @JvmField var selected: Boolean? = false)
