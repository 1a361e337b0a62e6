package ui.widget

/** A view whose animated value TimeBarAnimationListener sets (any mode but 0). */
fun interface AnimationTarget {
    fun setValue(value: Int)
}
