/*
 * Sets the window's keep-screen-on flag while the player plays and clears it when playback stops;
 * once the fragment has no activity, nothing changes.
 */
package liveplayer

import android.view.WindowManager
import com.google.android.exoplayer2.Player
import com.weltaren.app.ui.live.player.LivePlayerFragment

/** Keeps the screen on while the fragment's player plays. */
class PlayerListener(private val fragment: LivePlayerFragment) : Player.Listener {
    override fun onIsPlayingChanged(isPlaying: Boolean) {
        val window = fragment.activity?.window ?: return
        if (isPlaying) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }
}
