/*
 * Runs the live player activity under Robolectric against the stub server and drives it with key
 * events. It checks the view model, the channel list adapter, view visibilities and the player's
 * media URI. Every test calls open() first, which starts the server, writes a key mapping into the
 * settings, logs in, loads the channel data and builds the activity for a category, in that order.
 * Timed behaviour such as number entry, the info panel and the speed readout is stepped with the
 * main looper's idleFor, so delays are exact rather than real.
 */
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
import androidx.leanback.widget.HorizontalGridView
import androidx.leanback.widget.VerticalGridView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.Format
import com.google.android.exoplayer2.mediacodec.MediaCodecInfo
import com.google.android.exoplayer2.mediacodec.MediaCodecRenderer.DecoderInitializationException
import com.google.android.exoplayer2.mediacodec.MediaCodecUtil.DecoderQueryException
import epg.EpgInfo
import java.time.Duration
import java.util.GregorianCalendar
import liveplayer.ChannelListAdapter
import liveplayer.LivePlayerViewModel
import liveplayer.PlayerListener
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
        app.getSharedPreferences("settings", 0).edit()
            .putString("dpad_config", """{"favorite":$RED,"search":${KeyEvent.KEYCODE_SEARCH},"history":$GREEN,"info":$INFO}""").commit()
        app.authRepository.login(AuthRequest("demo", "1234", null, null, null, null, null, null))
        // Loaded before the activity is built, because the view model copies the repository's
        // categories when it is created.
        app.liveTvRepository.load()
        val intent = Intent(app, LivePlayerActivity::class.java).putExtra("categoryId", categoryId)
        controller = Robolectric.buildActivity(LivePlayerActivity::class.java, intent).setup()
        activity = controller.get()
        fragment = activity.supportFragmentManager.findFragmentById(R.id.livePlayerFragment) as LivePlayerFragment
        // The fragment's own owner and factory return the same view model instance the fragment
        // uses.
        vm = ViewModelProvider(fragment, fragment.viewModelFactory)[LivePlayerViewModel::class.java]
    }

    private fun grid() = view<VerticalGridView>(R.id.channelsRecyclerView)

    private fun row(position: Int) = grid().findViewHolderForAdapterPosition(position)!!.itemView as TextView

    private fun adapter() = grid().adapter as ChannelListAdapter

    @After
    fun stop() = stub.server.shutdown()

    private val directions = mapOf(
        KeyEvent.KEYCODE_DPAD_LEFT to View.FOCUS_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT to View.FOCUS_RIGHT,
        KeyEvent.KEYCODE_DPAD_UP to View.FOCUS_UP, KeyEvent.KEYCODE_DPAD_DOWN to View.FOCUS_DOWN,
    )

    /** Presses and releases [code]; an arrow that the activity does not take moves the focus, as the window does. */
    private fun key(code: Int) {
        val taken = activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
        val direction = directions[code]
        // When the activity does not consume an arrow, focus moves as window navigation would move
        // it.
        if (!taken && direction != null) focused()?.focusSearch(direction)?.requestFocus(direction)
        // The 20 ms between press and release let work posted during the press, such as a focus
        // request, run first.
        idle(20)
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
        idle(0)
    }

    private fun focused() = activity.window.decorView.findFocus()

    private fun <T : View> view(id: Int): T = activity.findViewById(id)

    /**
     * With no player or no media item the result is the string "null".
     */
    private fun playing() = view<StyledPlayerView>(R.id.playerView).player?.currentMediaItem?.localConfiguration?.uri.toString()

    @Test
    fun opensTheCategoryAndPlaysItsFirstChannel() {
        open()
        assertEquals(listOf("News One", "News Two", "News Three"), vm.channels.value!!.map { it.name })
        assertEquals(3, view<RecyclerView>(R.id.categoriesRecyclerview).adapter!!.itemCount)
        // Nothing played before, so selecting category 1 plays its first channel.
        assertEquals("http://localhost/news1.ts", playing())
        val first = view<StyledPlayerView>(R.id.playerView).player!!
        controller.pause().stop()
        // Stopping the activity empties the player's items; the restart must build a new player
        // and play the same channel again.
        assertEquals(0, first.mediaItemCount)
        controller.start().resume()
        assertTrue(first !== view<StyledPlayerView>(R.id.playerView).player)
        assertEquals("http://localhost/news1.ts", playing())
    }

    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test
    fun hiddenListKeysZapAndTypeTheChannelNumber() {
        open()
        key(KeyEvent.KEYCODE_DPAD_UP)
        key(KeyEvent.KEYCODE_DPAD_UP)
        // With the list hidden, UP steps forward from News One through News Two to News Three, the
        // next UP wraps to News One, and DOWN wraps back.
        assertEquals("http://localhost/news3.ts", playing())
        key(KeyEvent.KEYCODE_DPAD_UP)
        assertEquals("News One", vm.selectedChannel.value!!.name)
        key(KeyEvent.KEYCODE_DPAD_DOWN)
        assertEquals("News Three", vm.selectedChannel.value!!.name)

        val number = view<TextView>(R.id.dpadNumber)
        key(KeyEvent.KEYCODE_0)
        // A leading 0 starts no number.
        assertEquals(View.GONE, number.visibility)
        listOf(KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_3, KeyEvent.KEYCODE_4).forEach { key(it) }
        assertEquals("1234", number.text.toString())
        key(KeyEvent.KEYCODE_5)
        // At most four digits are kept; a fifth starts a new number.
        assertEquals("5", number.text.toString())
        idle(1400)
        assertEquals(View.VISIBLE, number.visibility)
        idle(200)
        // The number stays up between 1400 and 1600 ms, and channel 5 of a three-channel list
        // changes nothing.
        assertEquals(View.GONE, number.visibility)
        assertEquals("News Three", vm.selectedChannel.value!!.name)
        key(KeyEvent.KEYCODE_2)
        idle(1500)
        assertEquals("http://localhost/news2.ts", playing())
        key(KeyEvent.KEYCODE_1)
        key(KeyEvent.KEYCODE_BACK)
        idle(1500)
        // BACK drops the pending "1", so News Two keeps playing.
        assertEquals("News Two", vm.selectedChannel.value!!.name)
        key(KeyEvent.KEYCODE_3)
        controller.pause().stop().destroy()
        // A digit still pending when the activity is destroyed must not fail the run once its time
        // passes.
        idle(1500)
    }

    @Test
    fun channelListOpensWrapsPlaysMarksAndCloses() {
        open()
        key(KeyEvent.KEYCODE_DPAD_CENTER)
        assertEquals(View.VISIBLE, view<View>(R.id.channelsMenuOverlay).visibility)
        // The center press opens the list with the first row focused.
        assertTrue(row(0).hasFocus())
        key(KeyEvent.KEYCODE_DPAD_UP)
        // UP on the first of three rows wraps to row 2, and DOWN wraps back.
        assertTrue(row(2).hasFocus())
        key(KeyEvent.KEYCODE_DPAD_DOWN)
        assertTrue(row(0).hasFocus())
        key(KeyEvent.KEYCODE_0)
        assertEquals(0, adapter().markedPosition)
        key(KeyEvent.KEYCODE_0)
        // 0 marks the focused row and a second 0 unmarks it.
        assertEquals(null, adapter().markedPosition)
        row(1).requestFocus()
        key(KeyEvent.KEYCODE_DPAD_CENTER)
        assertEquals("http://localhost/news2.ts", playing())
        // Center on a row that is not playing plays it and leaves the list open; the click on the
        // now-playing row then closes it.
        assertEquals(View.VISIBLE, view<View>(R.id.channelsMenuOverlay).visibility)
        row(1).performClick()
        assertEquals(View.GONE, view<View>(R.id.channelsMenuOverlay).visibility)
    }

    @Test
    fun leftRightMoveThroughCategoriesWithWrap() {
        open(categoryId = 2)
        key(KeyEvent.KEYCODE_DPAD_CENTER)
        val categories = view<HorizontalGridView>(R.id.categoriesRecyclerview)
        val label = view<TextView>(R.id.currentCategoryContainer)
        key(KeyEvent.KEYCODE_DPAD_RIGHT)
        assertEquals(View.VISIBLE, view<View>(R.id.channelCategoriesContainer).visibility)
        // Starting in category 2, the first RIGHT only opens the category bar with Sports focused;
        // later presses move to 3, wrap to 1, wrap back to 3 and return to 2.
        assertEquals(2 to "Sports", vm.selectedCategory.value!!.id to label.text)
        assertEquals("Sports", (focused() as TextView).text)
        key(KeyEvent.KEYCODE_DPAD_RIGHT)
        assertEquals(listOf("Cinema One"), vm.channels.value!!.map { it.name })
        assertEquals("Movies", label.text)
        key(KeyEvent.KEYCODE_DPAD_RIGHT)
        assertEquals(1, vm.selectedCategory.value!!.id)
        key(KeyEvent.KEYCODE_DPAD_LEFT)
        assertEquals(3, vm.selectedCategory.value!!.id)
        key(KeyEvent.KEYCODE_DPAD_LEFT)
        assertEquals("Sports", label.text)
    }

    @Test
    fun downDoesNothingWhenThePlayingChannelIsNotInTheList() {
        open()
        val c = KeyEvent.KEYCODE_DPAD_CENTER
        key(c)
        key(KeyEvent.KEYCODE_DPAD_RIGHT)
        key(KeyEvent.KEYCODE_DPAD_RIGHT)
        row(0).requestFocus()
        listOf(c, c, GREEN).forEach { key(it) }
        // After these presses the list holds only Sport One, while the history's second entry is
        // News One.
        assertEquals(listOf("Sport One"), vm.channels.value!!.map { it.name })
        view<RecyclerView>(R.id.navigationHistoryGrid).findViewHolderForAdapterPosition(1)!!.itemView.requestFocus()
        key(c)
        assertEquals("News One", vm.selectedChannel.value!!.name)
        key(KeyEvent.KEYCODE_DPAD_DOWN)
        // News One is not in the shown list, so DOWN has no neighbour and playback stays on news1.
        assertEquals("http://localhost/news1.ts", playing())
    }

    @Test
    fun searchFiltersAndTheSearchActionFocusesTheFirstRow() {
        open()
        val input = view<android.widget.EditText>(R.id.searchInput)
        key(KeyEvent.KEYCODE_DPAD_CENTER)
        view<View>(R.id.searchBtn).performClick()
        // The search button shows the input, and typing "thr" leaves only News Three.
        assertEquals(View.VISIBLE, input.visibility)
        input.setText("thr")
        idle(0)
        assertEquals(listOf("News Three"), vm.channels.value!!.map { it.name })
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        idle(0)
        assertEquals(View.INVISIBLE, input.visibility)
        // The keyboard's search action hides the input and focuses the first filtered row.
        assertTrue(row(0).hasFocus())
        key(KeyEvent.KEYCODE_SEARCH)
        assertEquals(View.VISIBLE, input.visibility)
        // The search key shows the input again and restores all three channels; pressing it once
        // more hides the input.
        assertEquals(3, vm.channels.value!!.size)
        key(KeyEvent.KEYCODE_SEARCH)
        assertEquals(View.INVISIBLE, input.visibility)
        row(2).requestFocus()
        view<View>(R.id.playerView).requestFocus()
        input.setText("thr")
        idle(0)
        key(KeyEvent.KEYCODE_DPAD_CENTER)
        // Center with the player focused plays the single channel that the filter leaves.
        assertEquals("http://localhost/news3.ts", playing())
    }

    @Test
    fun favouritesToggleAndComeBackAfterARestart() {
        open()
        key(KeyEvent.KEYCODE_DPAD_CENTER)
        row(1).performLongClick()
        idle(0)
        // A long click marks row 1, and its label becomes "2. News Two ★".
        assertEquals("2. News Two ★", row(1).text)
        key(RED)
        assertTrue(vm.selectedChannel.value!!.isFavourite)
        // RED toggles the playing News One on and then off again.
        key(RED)
        controller.pause().stop().destroy()
        app.liveTvRepository.load()
        controller = Robolectric.buildActivity(LivePlayerActivity::class.java, activity.intent).setup()
        activity = controller.get()
        // After the reload and restart only News Two must be a favourite again, as restored from
        // the stored ids.
        assertEquals(listOf(false, true, false), app.liveTvRepository.channels.take(3).map { it.isFavourite })
    }

    @Test
    fun historyKeyShowsThePlayedChannelsAndPlaysTheChosenOne() {
        open()
        key(KeyEvent.KEYCODE_DPAD_UP)
        key(GREEN)
        val history = view<RecyclerView>(R.id.navigationHistoryGrid)
        assertEquals(View.VISIBLE, history.visibility)
        assertEquals(5, (history.layoutManager as GridLayoutManager).spanCount)
        // UP played News Two, so the history holds News Two then News One, in a five-column grid.
        assertEquals(2, history.adapter!!.itemCount)
        history.findViewHolderForAdapterPosition(1)!!.itemView.requestFocus()
        key(KeyEvent.KEYCODE_DPAD_CENTER)
        assertEquals("News One", vm.selectedChannel.value!!.name)
        // Choosing an entry plays it and hides the history; the history button shows it again.
        assertEquals(View.GONE, history.visibility)
        view<View>(R.id.historyBtn).performClick()
        assertEquals(View.VISIBLE, history.visibility)
    }

    @Test
    fun infoKeyShowsTheChannelForFiveSeconds() {
        open()
        org.robolectric.shadows.ShadowTrafficStats.setTotalRxBytes(0)
        key(INFO)
        val menu = view<View>(R.id.bottomMenu)
        assertEquals(View.VISIBLE, menu.visibility)
        assertEquals("News One", view<TextView>(R.id.bottomMenuChannelName).text)
        // News One is no favourite, so the star is hidden.
        assertEquals("1.", view<TextView>(R.id.bottomMenuChannelRank).text)
        assertEquals(View.GONE, view<View>(R.id.isFavourite).visibility)
        assertTrue(view<android.widget.ImageView>(R.id.bottomMenuChannelLogo).drawable != null)
        org.robolectric.shadows.ShadowTrafficStats.setTotalRxBytes(10240)
        idle(1000)
        // 10240 received bytes over one second read as 10 KB/s.
        assertEquals("10 KB/s", view<TextView>(R.id.internetSpeed).text)
        idle(3000)
        key(INFO)
        idle(4000)
        // The second INFO at 4000 ms restarts the five-second timer: the panel is still up 4000 ms
        // later and gone at 5100 ms.
        assertEquals(View.VISIBLE, menu.visibility)
        idle(1100)
        assertEquals(View.GONE, menu.visibility)
        controller.pause().stop().start().resume()
        key(INFO)
        org.robolectric.shadows.ShadowTrafficStats.setTotalRxBytes(30720)
        idle(1000)
        // The stop and restart keep the last sample, so 30720 - 10240 = 20480 bytes in one second
        // read as 20 KB/s.
        assertEquals("20 KB/s", view<TextView>(R.id.internetSpeed).text)
    }

    @Test
    fun backClosesOneLayerAtATimeThenFinishes() {
        open()
        key(INFO)
        key(KeyEvent.KEYCODE_7)
        view<View>(R.id.controlsRoot).visibility = View.VISIBLE
        val layers = listOf(R.id.controlsRoot, R.id.dpadNumber, R.id.bottomMenu).map { view<View>(it) }
        for (i in layers.indices) {
            key(KeyEvent.KEYCODE_BACK)
            // Each BACK hides the next layer in the order controls, number, bottom menu; for i = 0
            // the expected list is GONE, VISIBLE, VISIBLE.
            assertEquals(listOf(View.GONE) * (i + 1) + listOf(View.VISIBLE) * (2 - i), layers.map { it.visibility })
        }
        assertTrue(!activity.isFinishing)
        key(KeyEvent.KEYCODE_BACK)
        // With every layer hidden, BACK finishes the activity.
        assertTrue(activity.isFinishing)
    }

    /**
     * Repeats the list n times; n = 0 gives an empty list.
     */
    private operator fun <T> List<T>.times(n: Int) = (1..n).flatMap { this }

    @Test
    fun passwordDigitsGoToThePasswordView() {
        open()
        key(KeyEvent.KEYCODE_DPAD_CENTER)
        vm.isPasswordVisible.value = true
        val password = view<com.weltaren.app.ui.common.passwordview.PasswordView>(R.id.passwordView)
        assertEquals(View.VISIBLE, password.visibility)
        val frozen = LivePlayerFragment::class.java.getDeclaredField("isFrozen").apply { isAccessible = true }
        // isFrozen is private, so reflection sets it to check that four digits end the frozen
        // state.
        frozen.set(fragment, true)
        key(KeyEvent.KEYCODE_0)
        key(KeyEvent.KEYCODE_0)
        // Digits go to the password view, which shows one dot per digit.
        assertEquals("●●", password.text.toString())
        key(KeyEvent.KEYCODE_0)
        key(KeyEvent.KEYCODE_0)
        assertEquals(false, frozen.get(fragment))
    }

    @Test
    fun errorMessagesPlayerEventsAndEpgTimes() {
        open()
        val provider = fragment.PlayerErrorMessageProvider()
        val format = Format.Builder().setSampleMimeType("video/avc").build()
        fun message(cause: Throwable?) = provider.getErrorMessage(PlaybackException("x", cause, PlaybackException.ERROR_CODE_DECODER_INIT_FAILED)).second
        assertEquals("Playback failed.", message(null))
        // DecoderQueryException's constructor is not public, so reflection builds one as the
        // cause.
        assertEquals("Unable to query device decoders.", message(DecoderInitializationException(format, DecoderQueryException::class.java.getDeclaredConstructor(Throwable::class.java).apply { isAccessible = true }.newInstance(null), false, 0)))
        assertEquals("This device does not have a secure decoder for video/avc.", message(DecoderInitializationException(format, null, true, 0)))
        assertEquals("This device does not have a decoder for video/avc.", message(DecoderInitializationException(format, null, false, 0)))
        val codec = MediaCodecInfo.newInstance("c2.avc", "video/avc", "video/avc", null, true, false, true, false, false)
        // A cause that names its codec gives the instantiate message with that codec's name.
        assertEquals("Unable to instantiate decoder c2.avc.", message(DecoderInitializationException(format, null, false, codec)))

        PlayerListener(fragment).onIsPlayingChanged(true)
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        PlayerListener(fragment).onIsPlayingChanged(false)
        assertEquals(0, activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        val epg = EpgInfo(GregorianCalendar(2026, 0, 1, 21, 0).time, GregorianCalendar(2026, 0, 1, 22, 30).time)
        // A 21:00 to 22:30 programme shows its start without AM or PM and its end with PM.
        assertEquals("09:00 - 10:30 PM", fragment.formatEpgTime(epg))
    }

    /**
     * Key codes bound in the key mapping that open() writes.
     */
    companion object {
        const val RED = KeyEvent.KEYCODE_PROG_RED
        const val GREEN = KeyEvent.KEYCODE_PROG_GREEN
        const val INFO = KeyEvent.KEYCODE_INFO
    }
}
