package extensions

import android.view.View

/** Grows the view while it has focus, keeping the focus listener that it already has. */
fun View.animateOnFocus() {
    val listener = onFocusChangeListener
    setOnFocusChangeListener { v, hasFocus ->
        listener?.onFocusChange(v, hasFocus)
        val scale = if (hasFocus) 1.15f else 1f
        v.animate().scaleX(scale).scaleY(scale).setDuration(150).start()
    }
}
