/*
 * Tests TimeBarAnimationListener, which maps animator updates either to the DefaultTimeBar
 * scrubber scale (mode 0) or to an AnimationTarget's int value (other modes).
 */
package ui.animation

import android.animation.ValueAnimator
import org.robolectric.RuntimeEnvironment
import com.google.android.exoplayer2.ui.DefaultTimeBar
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TimeBarAnimationListenerTest {
    @Test
    fun modeZeroScalesTheScrubber() {
        val timeBar = DefaultTimeBar(RuntimeEnvironment.getApplication())
        // A null interpolator makes the animator linear, so fraction 0.25 of 0 to 2 gives 0.5.
        val animator = ValueAnimator.ofFloat(0f, 2f).apply { interpolator = null; addUpdateListener(TimeBarAnimationListener(timeBar, 0)) }
        animator.setCurrentFraction(0.25f)
        // scrubberScale is private, so the test reads it by reflection.
        val scale = DefaultTimeBar::class.java.getDeclaredField("scrubberScale").apply { isAccessible = true }
        assertEquals(0.5f, scale.getFloat(timeBar), 0.001f)
    }

    @Test
    fun otherModesHandTheIntToTheTarget() {
        val values = mutableListOf<Int>()
        // Linear from 0 to 100, fraction 0.4 gives 40, delivered once.
        val animator = ValueAnimator.ofInt(0, 100).apply { interpolator = null; addUpdateListener(TimeBarAnimationListener(ui.widget.AnimationTarget { values += it }, 1)) }
        animator.setCurrentFraction(0.4f)
        assertEquals(listOf(40), values)
    }
}
