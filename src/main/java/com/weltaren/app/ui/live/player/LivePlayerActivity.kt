/*
 * Shows R.layout.live_player_activity and passes each key down and key up first to the fragment at
 * R.id.livePlayerFragment. The activity handles the key itself when that fragment is absent or
 * returns false. Its lazily made component gives a LivePlayerFragment the app's PrefRepository and
 * a factory for its LivePlayerViewModel.
 */
package com.weltaren.app.ui.live.player

import android.os.Bundle
import android.view.KeyEvent
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import base.BaseFragment
import com.weltaren.app.App
import com.weltaren.zuma.R
import liveplayer.LivePlayerViewModel

/** The live TV screen; hands the remote's keys to its fragment. Takes the intent extra categoryId. */
class LivePlayerActivity : FragmentActivity() {
    val livePlayerComponent by lazy { LivePlayerComponent(application as App) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.live_player_activity)
    }

    /**
     * Looked up on every key event, so it follows fragment replacements, and is null while no
     * fragment holds that id.
     */
    private val fragment get() = supportFragmentManager.findFragmentById(R.id.livePlayerFragment) as BaseFragment?

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean =
        fragment?.onKeyDown(keyCode, event) == true || super.onKeyDown(keyCode, event)

    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean =
        fragment?.onKeyUp(keyCode, event) == true || super.onKeyUp(keyCode, event)

    /** Hands the app's parts to the fragment. */
    class LivePlayerComponent(private val app: App) {
        fun inject(fragment: LivePlayerFragment) {
            fragment.prefRepository = app.prefRepository
            fragment.viewModelFactory = viewModelFactory {
                initializer { LivePlayerViewModel(app.liveTvRepository, app.prefRepository) }
            }
        }
    }
}
