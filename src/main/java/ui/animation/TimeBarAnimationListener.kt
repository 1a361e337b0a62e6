package ui.animation

import android.animation.ValueAnimator
import com.google.android.exoplayer2.ui.DefaultTimeBar
import ui.widget.AnimationTarget

/**
 * Mode 0 needs a DefaultTimeBar and a Float animator, any other mode an AnimationTarget and an Int
 * animator.
 */
class TimeBarAnimationListener(private val target: Any, private val mode: Int) : ValueAnimator.AnimatorUpdateListener {
    override fun onAnimationUpdate(animator: ValueAnimator) {
        when (mode) {
            0 -> { // DefaultTimeBar
                val timeBar = target as DefaultTimeBar
                timeBar.K = (animator.animatedValue as Float)
                timeBar.invalidate(timeBar.f)
            }
            else -> {
                val exoBar = target as AnimationTarget
                exoBar.setValue((animator.animatedValue as Int))
            }
        }
    }
}
