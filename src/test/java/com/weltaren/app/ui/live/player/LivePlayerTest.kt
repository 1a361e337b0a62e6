package com.weltaren.app.ui.live.player

import android.content.Intent
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import com.google.android.exoplayer2.ui.StyledPlayerView
import com.weltaren.app.App
import com.weltaren.zuma.R
import data.model.login.AuthRequest
import java.io.File
import liveplayer.LivePlayerViewModel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import stubs.OrcaServer

@RunWith(RobolectricTestRunner::class)
class LivePlayerTest {
    private val app = RuntimeEnvironment.getApplication() as App
    private lateinit var stub: OrcaServer
    private lateinit var controller: ActivityController<LivePlayerActivity>
    private lateinit var activity: LivePlayerActivity
    private lateinit var fragment: LivePlayerFragment
    private lateinit var vm: LivePlayerViewModel

    private fun open(categoryId: Int = 1) {
        stub = OrcaServer(File("stubs/orca-data.json"))
        app.prefRepository.serverUrl = stub.start()
        stub.markSubscribed("demo")
        app.authRepository.login(AuthRequest("demo", "1234", null, null, null, null, null, null))
        app.liveTvRepository.load()
        val intent = Intent(app, LivePlayerActivity::class.java).putExtra("categoryId", categoryId)
        controller = Robolectric.buildActivity(LivePlayerActivity::class.java, intent).setup()
        activity = controller.get()
        fragment = activity.supportFragmentManager.findFragmentById(R.id.livePlayerFragment) as LivePlayerFragment
        vm = ViewModelProvider(fragment, fragment.viewModelFactory)[LivePlayerViewModel::class.java]
    }

    @After
    fun stop() = stub.server.shutdown()

    private fun key(code: Int) {
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun <T : View> view(id: Int): T = activity.findViewById(id)

    private fun playing() = view<StyledPlayerView>(R.id.playerView).player?.currentMediaItem?.localConfiguration?.uri.toString()

    @Test
    fun opensTheCategoryAndPlaysItsFirstChannel() {
        open()
        assertEquals(listOf("News One", "News Two", "News Three"), vm.channels.value!!.map { it.name })
        assertEquals(3, fragment.view!!.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.categoriesRecyclerview).adapter!!.itemCount)
        assertEquals("http://localhost/news1.ts", playing())
        val first = view<StyledPlayerView>(R.id.playerView).player!!
        controller.pause().stop()
        assertEquals(0, first.mediaItemCount)
        controller.start().resume()
        assertTrue(first !== view<StyledPlayerView>(R.id.playerView).player)
        assertEquals("http://localhost/news1.ts", playing())
    }
}
