/*
 * Drives an animation value into either an ExoPlayer DefaultTimeBar or an AnimationTarget, chosen
 * by mode. Mode 0 sets the time bar's private scrubber scale through reflection and redraws its
 * seek area. Any other mode passes the value on as an Int.
 */
package ui.animation

import android.animation.ValueAnimator
import android.graphics.Rect
import com.google.android.exoplayer2.ui.DefaultTimeBar
import ui.widget.AnimationTarget

class TimeBarAnimationListener(private val target: Any, private val mode: Int) : ValueAnimator.AnimatorUpdateListener {
    override fun onAnimationUpdate(animator: ValueAnimator) {
        when (mode) {
            0 -> { // DefaultTimeBar
                val timeBar = target as DefaultTimeBar
                // The animator must produce Float values in mode 0 and Int values otherwise, or
                // the cast throws.
                timeBar.scrubberScale = (animator.animatedValue as Float)
                timeBar.invalidate(timeBar.seekBounds)
            }
            else -> {
                val animationTarget = target as AnimationTarget
                animationTarget.setValue((animator.animatedValue as Int))
            }
        }
    }
}

// DefaultTimeBar keeps its scrubber scale and seek bounds private; the fields are looked up once.
private fun timeBarField(name: String) = DefaultTimeBar::class.java.getDeclaredField(name).apply { isAccessible = true }
/**
 * Looked up when this file's top-level properties are initialized, so a field name the time bar
 * lacks throws at that point.
 */
private val scrubberScaleField = timeBarField("scrubberScale")
private val seekBoundsField = timeBarField("seekBounds")
private var DefaultTimeBar.scrubberScale: Float
    get() = scrubberScaleField.getFloat(this)
    set(value) = scrubberScaleField.setFloat(this, value)
private val DefaultTimeBar.seekBounds: Rect get() = seekBoundsField.get(this) as Rect
