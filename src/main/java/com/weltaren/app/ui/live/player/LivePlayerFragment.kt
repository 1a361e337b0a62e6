/*
 * Runs a live-TV screen for D-pad remotes: an ExoPlayer, channel, category and history grids, a
 * search box, a password view, a typed channel number and a timed info overlay.
 * LivePlayerViewModel LiveData flows through observers into the adapters and into playMedia, which
 * runs only when the selected channel's URL differs from the loaded item. Key presses come through
 * the onKeyDown and onKeyUp overrides, which choose an action from remapped keys, which overlays
 * are visible and whether an on-screen keypad button has focus. The player is built in onStart on
 * API above 23, or in onResume otherwise, and released in the matching onStop or onPause. binding
 * is only valid between onCreateView and onDestroyView.
 */
package com.weltaren.app.ui.live.player

import android.app.ActivityManager
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.util.Pair
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.LinearLayout
import androidx.activity.OnBackPressedCallback
import androidx.core.os.ConfigurationCompat
import androidx.leanback.widget.BaseGridView
import androidx.leanback.widget.HorizontalGridView
import androidx.leanback.widget.VerticalGridView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import base.BaseFragment
import base.InfoOverlayTimer
import com.bumptech.glide.Glide
import com.google.android.exoplayer2.DefaultLoadControl
import com.google.android.exoplayer2.DefaultRenderersFactory
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.mediacodec.MediaCodecRenderer.DecoderInitializationException
import com.google.android.exoplayer2.mediacodec.MediaCodecUtil
import com.google.android.exoplayer2.ui.StyledPlayerView
import com.google.android.exoplayer2.upstream.DefaultAllocator
import com.google.android.exoplayer2.util.ErrorMessageProvider
import com.google.android.exoplayer2.util.Util
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.weltaren.app.model.orca.livetv.Category
import com.weltaren.app.model.orca.livetv.Channel
import com.weltaren.app.model.orca.livetv.ChannelHistory
import com.weltaren.app.ui.common.passwordview.PasswordView
import com.weltaren.zuma.R
import data.repository.pref.PrefRepository
import databinding.LivePlayerFragmentBinding
import dpad.DpadConfig
import epg.EpgInfo
import extensions.animateOnFocus
import java.text.SimpleDateFormat
import java.util.Date
import javax.inject.Inject
import liveplayer.CategoryListAdapter
import liveplayer.ChannelListAdapter
import liveplayer.HistoryAdapter
import liveplayer.LivePlayerViewModel
import liveplayer.PlayerListener

/**
 * Implements OnFocusChangeListener only to track which of the digit buttons text0 to text9 or btnD
 * has focus, stored in focusedView.
 */
class LivePlayerFragment : BaseFragment(), View.OnFocusChangeListener {
    /**
     * Set in onCreateView; it receives each new player that initializePlayer builds.
     */
    private var playerView: StyledPlayerView? = null
    private var controlsRoot: LinearLayout? = null
    /**
     * Null whenever released; initializePlayer builds a new one only in that state, so a second
     * call does not create a second player.
     */
    private var player: ExoPlayer? = null
    private lateinit var listView: VerticalGridView
    private lateinit var categoriesRecyclerView: HorizontalGridView
    private lateinit var historyRecyclerView: RecyclerView

    /**
     * Drives the speed text in the info overlay: showChannelInfo starts its ticking, and hideInfo
     * and onStop stop it and clear its pending callbacks.
     */
    private val infoOverlay = InfoOverlayTimer()

    /**
     * Read from the player just before release and applied to the next player that
     * initializePlayer builds; onResume still calls play afterwards.
     */
    private var playWhenReady: Boolean = true

    private var isInitialized: Boolean = false

    /**
     * Lazy, so it must first be read after onAttach has injected viewModelFactory; the adapter
     * lambdas below only touch it when an item event fires.
     */
    private val viewModel: LivePlayerViewModel by lazy {
        ViewModelProvider(
            this, viewModelFactory
        )[LivePlayerViewModel::class.java]
    }


    @Inject
    lateinit var prefRepository: PrefRepository

    @Inject
    lateinit var viewModelFactory: ViewModelProvider.Factory

    /**
     * Digits typed so far while the channel list is hidden, or null when none are pending; it
     * never holds more than four characters.
     */
    private var channelNumberInput: String? = null

    /**
     * Parsed once from the stored JSON map of function name to key code. A missing preference or a
     * missing name leaves that field null, and a null field never equals a real key code in
     * onKeyDown. Needs prefRepository, so first access must come after injection.
     */
    private val dpadConfig: DpadConfig by lazy {
        val config = DpadConfig()
        val dpadConfigString = prefRepository.getDpadConfig()
        if (dpadConfigString.isNotEmpty()) {
            Log.d("DPAD_CONFIG", dpadConfigString)
            val keyMap: Map<String?, Int?> = Gson().fromJson<Map<String?, Int?>>(
                dpadConfigString, object : TypeToken<Map<String?, Int?>?>() {}.type
            )
            config.favorite = keyMap["favorite"]
            config.search = keyMap["search"]
            config.settings = keyMap["settings"]
            config.favorite = keyMap["favorite"]
            config.history = keyMap["history"]
            config.info = keyMap["info"]
        }

        config
    }
    /**
     * Picking a history entry plays it, then toggles history, which closes it because the list was
     * open.
     */
    private val historyAdapter: HistoryAdapter = HistoryAdapter(
        onItemClicked = { channel, _ ->
            viewModel.playMedia(channel)
            viewModel.toggleHistory()
        }
    )

    /**
     * Clicking the channel that is already selected only hides the search input in the view model
     * instead of restarting it; long press toggles favourite; focusing any row shows the timeshift
     * container, which needs a live binding.
     */
    private val channelAdapter: ChannelListAdapter = ChannelListAdapter(
        onItemClicked = { channel, _ ->
            if (channel == viewModel.selectedChannel.value) {
                viewModel.hideSearchInput()
            } else {
                viewModel.playMedia(channel)
            }
        },
        onItemLongClick = { channel, _ ->
            viewModel.toggleFavorite(channel)
        },
        onItemFocused = { channel, _ ->
            binding!!.playTimeshift.setOnClickListener { v: View? -> }
            binding!!.timeshiftContainer.visibility = View.VISIBLE
        }
    )

    /**
     * Category ids must be non-null here; the click selects by id.
     */
    private val categoryAdapter: CategoryListAdapter = CategoryListAdapter(
        onItemClicked = { category, _ ->
            viewModel.selectCategory(category.id!!)
        }
    )

    /**
     * Posted 5 s after showChannelInfo; showChannelInfo removes it before posting again, so
     * repeated info presses restart the 5 s window.
     */
    private var hideInfoRunnable = Runnable {
        hideInfo()
    }

    /**
     * Posted with a 1.5 s delay after each digit. It plays the channel with the typed number in
     * the current list, if there is one, then clears the number and hides it.
     */
    private var hideNumberRunnable = Runnable { // Called when the channel number delay completes
        // The number is 1-based: "12" looks up index 11. getOrNull returns null for a number past
        // the end of the list, so nothing plays, but the number is still cleared and hidden.
        channelNumberInput?.toIntOrNull()?.let { viewModel.channels.value?.getOrNull(it - 1) }?.let { viewModel.playMedia(it) }
        channelNumberInput = null
        binding!!.dpadNumber.visibility = View.GONE
    }

    /**
     * Main-looper handler, so the posted runnables can write to views; onDestroyView removes the
     * number runnable before binding is cleared.
     */
    private var mainHandler = Handler(Looper.getMainLooper())

    /**
     * Non-null only from onCreateView to onDestroyView; each binding!! in listeners and runnables
     * relies on that window.
     */
    private var binding: LivePlayerFragmentBinding? = null

    /**
     * Injection must happen here, before the lazy viewModel or dpadConfig is read. The cast
     * requires the host activity to be LivePlayerActivity.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        (activity as LivePlayerActivity).livePlayerComponent.inject(this)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        val rootView: View = inflater.inflate(R.layout.live_player_fragment, container, false)
        binding = LivePlayerFragmentBinding.bind(rootView)

        playerView = binding!!.playerView
        playerView!!.setErrorMessageProvider(PlayerErrorMessageProvider())
        controlsRoot = binding!!.controlsRoot
        listView = binding!!.channelsRecyclerView
        categoriesRecyclerView = binding!!.categoriesRecyclerview
        categoriesRecyclerView.setItemViewCacheSize(20)
        // Starts with FOCUS_SCROLL_ITEM; onKeyDown switches it to FOCUS_SCROLL_ALIGNED on the
        // first left or right press.
        categoriesRecyclerView.setFocusScrollStrategy(BaseGridView.FOCUS_SCROLL_ITEM)
        categoriesRecyclerView.setDrawingCacheEnabled(true)
        categoriesRecyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH)
        historyRecyclerView = binding!!.navigationHistoryGrid
        categoriesRecyclerView.setAdapter(categoryAdapter)
        // When a category scroll settles, the category at the grid's selected position is
        // committed to the view model. onKeyUp does the same for key releases while the grid is
        // idle, so a release during a scroll is handled here. Categories must already be loaded.
        categoriesRecyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    // Scrolling has stopped — check the selected item
                    val categories: List<Category> = viewModel.categories.value!!
                    val selectedCategory: Category = categories[categoriesRecyclerView.selectedPosition]
                    // Comparing ids stops a scroll that ends on the already selected category from
                    // calling selectCategory again.
                    if (selectedCategory.id != viewModel.selectedCategory.value!!.id) {
                        viewModel.selectCategory(selectedCategory.id!!)
                    }
                }
            }
        })


        listView.setAdapter(channelAdapter)
        listView.setItemViewCacheSize(20)
        // Left as FOCUS_SCROLL_ITEM until the first up or down press in the channel menu switches
        // it to aligned scrolling.
        listView.setFocusScrollStrategy(BaseGridView.FOCUS_SCROLL_ITEM)
        listView.setDrawingCacheEnabled(true)
        listView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH)

        historyRecyclerView.setAdapter(historyAdapter)
        // History entries are laid out five per row.
        historyRecyclerView.setLayoutManager(GridLayoutManager(requireContext(), 5))

        // The intent's "categoryId", default 0, is only used when the view model has no channels
        // yet, so a recreated view keeps the current list.
        if (viewModel.channels.value == null || viewModel.channels.value!!.isEmpty()) {
            val categoryId = requireActivity().intent.getIntExtra("categoryId", 0)
            viewModel.selectCategory(categoryId)
        }

        binding!!.searchBtn.setOnClickListener { v: View? -> toggleSearch() }
        binding!!.historyBtn.setOnClickListener { v: View? -> viewModel.toggleHistory() }
        // Each edit searches right away; deleting the last character sends an empty query, which
        // calls clearSearch and restores the full list.
        binding!!.searchInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                val query: String = s.toString()
                if (query.isEmpty()) {
                    viewModel.clearSearch()
                } else {
                    viewModel.search(query)
                }
            }

            override fun afterTextChanged(s: Editable?) {
            }
        })
        // The screen starts with the category strip hidden and the current category label and logo
        // shown; showChannelMenu reverses this.
        hideChannelMenu()
        // Only the IME search action is handled; returning false for other actions leaves them to
        // the default handling.
        binding!!.searchInput.setOnEditorActionListener { _, actionId: Int, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                hideSearchInput()
                // Move focus to the first channel in the list
                val target = listView.layoutManager?.findViewByPosition(0)
                target?.requestFocus()

                return@setOnEditorActionListener true
            }
            false
        }

        viewModel.loadFavorites()

        viewModel.channels.observe(viewLifecycleOwner) { channelAdapter.submitList(it) }
        viewModel.isPasswordVisible.observe(viewLifecycleOwner) {
            binding!!.passwordView.visibility = if (it) View.VISIBLE else View.GONE
        }
        // The history list is resubmitted on every toggle, so it shows the latest entries;
        // history.value must be non-null when this fires.
        viewModel.isHistoryVisible.observe(viewLifecycleOwner) {
            historyAdapter.submitList(viewModel.history.value!!)
            historyRecyclerView.visibility = if (it) View.VISIBLE else View.GONE
            if (it) historyAdapter.moveFocusTo(0)
        }
        viewModel.categories.observe(viewLifecycleOwner) { categoryAdapter.submitList(it) }
        // indexOf relies on Category equality; a category not in the list sets the grid position
        // to -1.
        viewModel.selectedCategory.observe(viewLifecycleOwner) {
            binding!!.currentCategoryContainer.text = it?.name
            categoriesRecyclerView.selectedPosition = viewModel.categories.value!!.indexOf(it)
        }
        viewModel.selectedChannel.observe(viewLifecycleOwner) {
            // A full rebind is used because both the old and the new playing rows must change
            // their highlight.
            channelAdapter.playingChannel = it
            channelAdapter.notifyDataSetChanged()
            // initializePlayer has already loaded the selected channel when the screen starts.
            if (player?.currentMediaItem?.localConfiguration?.uri?.toString() != it.url) playMedia(MediaItem.fromUri(it.url!!))
        }
        // Opening the list puts focus on the playing row, or row 0 when nothing in the list is
        // playing.
        viewModel.isSearchVisible.observe(viewLifecycleOwner) {
            binding!!.channelsMenuOverlay.visibility = if (it) View.VISIBLE else View.GONE
            if (it) channelAdapter.moveFocusTo(channelAdapter.playingPosition ?: 0)
        }
        viewModel.currentEpg.observe(viewLifecycleOwner) { }

        binding!!.currentCategoryContainer.setOnClickListener { v: View? -> }
        binding!!.root.setOnClickListener { v: View? -> }
        binding!!.channelsMenuOverlay.setOnClickListener(null)

        // Tied to viewLifecycleOwner, so it is removed with the view. Each press hides the
        // password view, then closes only the first visible layer in order: controls, typed
        // number, info bar. Clearing the number leaves hideNumberRunnable pending; it later finds
        // null, plays nothing and only hides the view. Only with no layer open, and a focusable
        // root, does it finish the activity.
        activity?.onBackPressedDispatcher?.addCallback(
            viewLifecycleOwner,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    binding!!.passwordView.setVisibility(View.GONE)
                    if (controlsRoot!!.visibility == View.VISIBLE) {   // means the controls are up
                        controlsRoot!!.visibility = View.GONE
                        playerView!!.useController = false
                    } else if (binding!!.dpadNumber.visibility == View.VISIBLE) {
                        channelNumberInput = null
                        binding!!.dpadNumber.visibility = View.GONE
                    } else if (binding!!.bottomMenu.visibility == View.VISIBLE) {
                        binding!!.bottomMenu.visibility = View.GONE
                    } else {
                        val rootView: View? = view
                        if (rootView !== null && rootView.isFocusable()) {
                            // Last fallback, finish activity
                            requireActivity().finish()
                        }
                    }
                }
            })
        // A correct password only resets isFrozen; a wrong one does nothing here.
        binding!!.passwordView.setListener(object : PasswordView.OnPasswordEnteredListener {
            override fun onPasswordCorrect() {
                isFrozen = false
            }

            override fun onPasswordWrong() {
            }
        })

        // Each keypad button reports focus to onFocusChange so focusedView follows it; the same
        // pattern repeats for text1 to text9 and btnD.
        binding!!.text0.setOnClickListener { v: View? -> }
        binding!!.text0.setOnFocusChangeListener(this)
        binding!!.text0.animateOnFocus()
        binding!!.text1.setOnClickListener { v: View? -> }
        binding!!.text1.setOnFocusChangeListener(this)
        binding!!.text1.animateOnFocus()
        binding!!.text2.setOnClickListener { v: View? -> }
        binding!!.text2.setOnFocusChangeListener(this)
        binding!!.text2.animateOnFocus()
        binding!!.text3.setOnClickListener { v: View? -> }
        binding!!.text3.setOnFocusChangeListener(this)
        binding!!.text3.animateOnFocus()
        binding!!.text4.setOnClickListener { v: View? -> }
        binding!!.text4.setOnFocusChangeListener(this)
        binding!!.text4.animateOnFocus()
        binding!!.text5.setOnClickListener { v: View? -> }
        binding!!.text5.setOnFocusChangeListener(this)
        binding!!.text5.animateOnFocus()
        binding!!.text6.setOnClickListener { v: View? -> }
        binding!!.text6.setOnFocusChangeListener(this)
        binding!!.text6.animateOnFocus()
        binding!!.text7.setOnClickListener { v: View? -> }
        binding!!.text7.setOnFocusChangeListener(this)
        binding!!.text7.animateOnFocus()
        binding!!.text8.setOnClickListener { v: View? -> }
        binding!!.text8.setOnFocusChangeListener(this)
        binding!!.text8.animateOnFocus()
        binding!!.text9.setOnClickListener { v: View? -> }
        binding!!.text9.setOnFocusChangeListener(this)
        binding!!.text9.animateOnFocus()
        binding!!.btnD.setOnClickListener { v: View? -> }
        binding!!.btnD.setOnFocusChangeListener(this)
        binding!!.btnD.animateOnFocus()

        // A null speed text clears the label; hideInfo and showChannelInfo call it with null to
        // reset it.
        infoOverlay.onTick = { speedText: String? ->
            binding!!.internetSpeed.text = speedText
        }

        return binding!!.root
    }


    override fun onPause() {
        super.onPause()
        // API 23 and below release on pause, matching creation in onResume. Above 23 the player
        // lives from onStart to onStop.
        if (Util.SDK_INT <= 23) {
            releasePlayer()
        }
        Log.i("exoplayer", "onPause")
    }

    override fun onResume() {
        super.onResume()
        // Above API 23 the player already exists from onStart, so this only resumes playback; the
        // null check also rebuilds it if it is missing.
        if (Util.SDK_INT <= 23 || player == null) {
            initializePlayer()
        }
        player?.play()
        Log.i("exoplayer", "onResume")
    }

    override fun onStart() {
        super.onStart()
        if (Util.SDK_INT > 23) {
            initializePlayer()
        }
        Log.i("exoplayer", "onStart")
    }

    override fun onStop() {
        super.onStop()
        if (Util.SDK_INT > 23) {
            releasePlayer()
        }
        Log.i("exoplayer", "onStop")
        // Ticking is stopped while the fragment is not visible.
        infoOverlay.isRunning = false
        // A null token removes every pending tick on the overlay handler, not just one runnable.
        infoOverlay.handler.removeCallbacksAndMessages(null)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Must run before binding is cleared, because hideInfo, the tick callback and the
        // pending channel number hide write to binding.
        hideInfo()
        infoOverlay.onTick = null
        mainHandler.removeCallbacks(hideNumberRunnable)
        binding = null
    }

    /**
     * Maps key codes to the digit they type; used for channel number entry and password digits.
     */
    private var digitKeyMap: Map<Int, Int> =
        mapOf(
            KeyEvent.KEYCODE_1 to 1,
            KeyEvent.KEYCODE_2 to 2,
            KeyEvent.KEYCODE_3 to 3,
            KeyEvent.KEYCODE_4 to 4,
            KeyEvent.KEYCODE_5 to 5,
            KeyEvent.KEYCODE_6 to 6,
            KeyEvent.KEYCODE_7 to 7,
            KeyEvent.KEYCODE_8 to 8,
            KeyEvent.KEYCODE_9 to 9,
            KeyEvent.KEYCODE_0 to 0
        )

    /**
     * Decides in order: a remapped key runs its function; any key but D-pad center then acts by
     * state, with the channel list hidden changing or typing channels and with it shown feeding
     * the password, wrapping list focus, moving categories or marking the row on key 0; center
     * clicks, plays or closes depending on search and history. True is returned only where this
     * code moves focus itself.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        val customKeyFunction: String?
        customKeyFunction = when (keyCode) {
            dpadConfig.favorite -> "favorite"
            dpadConfig.search -> "search"
            dpadConfig.settings -> "settings"
            dpadConfig.history -> "history"
            dpadConfig.info -> "info"
            else -> null
        }
        // A key mapped to "settings" has no branch below and reaches the return false with no
        // action.
        if (customKeyFunction != null) {
            when (customKeyFunction) {
                "favorite" -> {
                    val channel: Channel? = viewModel.selectedChannel.value
                    if (channel != null) {
                        viewModel.toggleFavorite(channel)
                    }
                    return false
                }

                "history" -> {
                    viewModel.toggleHistory()
                    return false
                }

                "info" -> {
                    showChannelInfo()
                    return false
                }

                "search" -> {
                    toggleSearch()
                    return false
                }
            }
            return false
        }

        if (keyCode != KeyEvent.KEYCODE_DPAD_CENTER) {
            // isSearchVisible and isHistoryVisible must already hold values; their values are
            // forced with !!.
            if (!viewModel.isSearchVisible.value!!) {
                // Channel number entry while the channel list is hidden
                if (isDigitKey(keyCode)) {
                    // When no number is pending, the null is concatenated as text: "null" plus "1"
                    // is five characters, so the length check resets it to "1". Later digits
                    // append, "1" then "12"; a fifth digit after "1234" starts over at "5".
                    var number = channelNumberInput + digitKeyMap[keyCode].toString()
                    if (number.length > 4) {
                        number = digitKeyMap[keyCode].toString()
                    }
                    channelNumberInput = number
                    // A lone leading 0 is dropped, so "0" is never shown; "10" is kept because
                    // only the exact string "0" is rejected.
                    if (number != "0") {
                        binding!!.dpadNumber.visibility = View.VISIBLE
                        binding!!.dpadNumber.text = channelNumberInput
                        // Every digit restarts the 1.5 s delay, so the channel changes 1.5 s after
                        // the last digit.
                        mainHandler.removeCallbacks(hideNumberRunnable)
                        mainHandler.postDelayed(hideNumberRunnable, 1500L)
                    } else {
                        channelNumberInput = null
                    }
                }

                if (!viewModel.isHistoryVisible.value!!) {
                    // Normal mode: arrow keys change channels, wrapping around the list
                    if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                        val channels = viewModel.channels.value
                        // UP moves to the next index and wraps from last to first. A selected
                        // channel missing from the list gives -1, so it goes to channels[0]; with
                        // five channels, index 4 also goes to index 0. channels must be non-null
                        // here.
                        val currentIndex: Int? = channels?.indexOf(viewModel.selectedChannel.value)
                        val lastIndex = viewModel.channels.value!!.size - 1
                        var nextChannel: Channel? = null
                        if (currentIndex == null || currentIndex != lastIndex) {
                            if (currentIndex != null) {
                                nextChannel = viewModel.channels.value!![currentIndex + 1]
                            }
                        } else {
                            nextChannel = viewModel.channels.value!![0]
                        }
                        if (nextChannel != null) {
                            viewModel.playMedia(nextChannel)
                        }
                    } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                        val channels = viewModel.channels.value
                        // DOWN moves to the previous index. takeIf turns a missing channel's -1
                        // into null, so nothing plays. With five channels, index 0 wraps to index
                        // 4, and index 3 goes to 2.
                        val currentIndex: Int? = channels?.indexOf(viewModel.selectedChannel.value)?.takeIf { i -> i >= 0 }
                        var previousChannel: Channel? = null
                        if (currentIndex == null || currentIndex != 0) {
                            if (currentIndex != null) {
                                previousChannel = viewModel.channels.value!![currentIndex - 1]
                            }
                        } else {
                            previousChannel = viewModel.channels.value!![viewModel.channels.value!!.size - 1]
                        }
                        if (previousChannel != null) {
                            viewModel.playMedia(previousChannel)
                        }
                    }
                }
                return false
            }

            // With the channel list shown, digits go to the password view while it is visible,
            // ahead of list navigation.
            if (viewModel.isPasswordVisible.value!! && isDigitKey(keyCode)) {
                binding!!.passwordView.addDigit(digitKeyMap[keyCode].toString())
                return false
            }

            // Key 0 skips this when and reaches the row mark toggle below; every other key returns
            // inside the when.
            if (keyCode != KeyEvent.KEYCODE_0) {
                when (keyCode) {
                    KeyEvent.KEYCODE_DPAD_UP -> {
                        // Switched once, on the first up or down press, from the FOCUS_SCROLL_ITEM
                        // set in onCreateView.
                        if (listView.focusScrollStrategy != BaseGridView.FOCUS_SCROLL_ALIGNED) {
                            listView.focusScrollStrategy = BaseGridView.FOCUS_SCROLL_ALIGNED
                        }
                        val focusedPosition = channelAdapter.focusedPosition
                        if (focusedPosition != null && focusedPosition == 0) {
                            // Wrap from the first channel to the last one
                            val lastPosition = channelAdapter.itemCount - 1
                            listView.selectedPosition = lastPosition
                            listView.scrollToPosition(lastPosition)
                            channelAdapter.moveFocusTo(channelAdapter.itemCount - 1)
                            return true
                        }
                        return false
                    }

                    KeyEvent.KEYCODE_DPAD_DOWN -> {
                        if (listView.focusScrollStrategy != BaseGridView.FOCUS_SCROLL_ALIGNED) {
                            listView.focusScrollStrategy = BaseGridView.FOCUS_SCROLL_ALIGNED
                        }
                        val focusedPosition = channelAdapter.focusedPosition
                        if (focusedPosition != null) {
                            val lastPosition = channelAdapter.itemCount - 1
                            if (focusedPosition == lastPosition) {
                                // Wrap from the last channel to the first one
                                listView.selectedPosition = 0
                                listView.scrollToPosition(0)
                                channelAdapter.moveFocusTo(0)
                                return true
                            }
                        }
                        return false
                    }

                    // Only acts when no keypad button has focus; otherwise returning false leaves
                    // left to normal focus movement.
                    KeyEvent.KEYCODE_DPAD_LEFT -> {
                        if (focusedView == null) {
                            if (categoriesRecyclerView.focusScrollStrategy != BaseGridView.FOCUS_SCROLL_ALIGNED) {
                                categoriesRecyclerView.focusScrollStrategy = BaseGridView.FOCUS_SCROLL_ALIGNED
                            }
                            showChannelMenu()
                            val categories: List<Category> = viewModel.categories.value!!
                            val currentCategory = viewModel.categories.value?.firstOrNull {
                                it.id == viewModel.selectedCategory.value?.id
                            }
                            // With six categories and the grid at position 0, currentIndex becomes
                            // 6 and previousIndex 5, which equals lastIndex, so the grid jumps to
                            // the last category. At position 3 previousIndex is 2, so false is
                            // returned and the grid moves itself.
                            var currentIndex = categories.indexOf(currentCategory)
                            if (categoriesRecyclerView.selectedPosition != -1) {
                                currentIndex = categoriesRecyclerView.selectedPosition
                            }
                            if (currentIndex == 0) {
                                currentIndex = viewModel.categories.value!!.size
                            }
                            val previousIndex = currentIndex - 1
                            val selectedPosition = categoriesRecyclerView.selectedPosition
                            val lastIndex = viewModel.categories.value!!.size - 1
                            // The first press only gives the category grid focus. Jumping to the
                            // last category happens only at the left edge; both take the key so the
                            // window does not move the focus again. Other moves are left to the
                            // grid and committed on key-up or when the scroll stops.
                            if (categoriesRecyclerView.focusedChild == null) {
                                categoriesRecyclerView.requestFocus()
                                return true
                            } else if (selectedPosition == 0 && previousIndex == lastIndex) {
                                categoriesRecyclerView.selectedPosition = previousIndex
                                val category: Category = viewModel.categories.value!![previousIndex]
                                viewModel.selectCategory(category.id!!)
                                return true
                            }
                        }
                        return false
                    }

                    KeyEvent.KEYCODE_DPAD_RIGHT -> {
                        if (focusedView == null) {
                            if (categoriesRecyclerView.focusScrollStrategy != BaseGridView.FOCUS_SCROLL_ALIGNED) {
                                categoriesRecyclerView.focusScrollStrategy = BaseGridView.FOCUS_SCROLL_ALIGNED
                            }
                            showChannelMenu()
                            val categories: List<Category> = viewModel.categories.value!!
                            val currentCategory = viewModel.categories.value?.firstOrNull {
                                it.id == viewModel.selectedCategory.value?.id
                            }
                            var currentIndex = categories.indexOf(currentCategory)
                            if (categoriesRecyclerView.selectedPosition != -1) {
                                currentIndex = categoriesRecyclerView.selectedPosition
                            }
                            // Mirrors the left case: with six categories and the grid at position
                            // 5, nextIndex wraps to 0 and the grid jumps to the first category;
                            // other positions return false.
                            val nextIndex = if (currentIndex == viewModel.categories.value!!.size - 1) {
                                0
                            } else {
                                currentIndex + 1
                            }
                            val selectedPosition = categoriesRecyclerView.selectedPosition
                            val lastIndex = viewModel.categories.value!!.size - 1
                            if (categoriesRecyclerView.focusedChild == null) {
                                categoriesRecyclerView.requestFocus()
                                return true
                            } else if (selectedPosition == lastIndex && nextIndex == 0) {
                                categoriesRecyclerView.selectedPosition = nextIndex
                                val category: Category = viewModel.categories.value!![nextIndex]
                                viewModel.selectCategory(category.id!!)
                                return true
                            }
                        }
                        return false
                    }

                    else -> return false
                }
            }

            // Key 0 in the channel list toggles the mark on the focused channel
            val focusedPosition = channelAdapter.focusedPosition
            if (focusedPosition != null) {
                val position: Int = focusedPosition
                val markedPosition = channelAdapter.markedPosition
                // At most one row is marked. Pressing 0 on row 3 while row 1 is marked redraws row
                // 1, marks row 3 and redraws it; pressing 0 on row 3 again clears the mark.
                if (markedPosition == null || markedPosition != position) {
                    val previousMarked = channelAdapter.markedPosition
                    if (previousMarked != null) {
                        channelAdapter.notifyItemChanged(previousMarked)
                    }
                    channelAdapter.markedPosition = position
                } else {
                    channelAdapter.markedPosition = null
                }
                channelAdapter.notifyItemChanged(position)
            }
            return false
        }

        // Center with the search list open: a focused keypad button is clicked; otherwise a
        // focused row other than the playing one starts playing, and pressing center on the
        // playing row closes the search input.
        if (viewModel.isSearchVisible.value == true) {
            val focused = focusedView
            if (focused == null) {
                if (channelAdapter.playingPosition != channelAdapter.focusedPosition) {
                    val focusedPosition = channelAdapter.focusedPosition
                    if (focusedPosition != null) {
                        val channels: List<Channel>? = viewModel.channels.value
                        if (channels != null && channels.isNotEmpty()) {
                            // Clamps a stale focus position to the list: focused row 12 with 10
                            // channels plays index 9.
                            val index = Math.min(focusedPosition, viewModel.channels.value!!.size - 1)
                            val channel: Channel? = viewModel.channels.value?.get(index)
                            if (channel != null) {
                                viewModel.playMedia(channel)
                                return false
                            }
                            return false
                        }
                    }
                    return false
                }
                viewModel.hideSearchInput()
                return false
            }
            focused.performClick()
            return false
        }

        // With search and history both closed, center only tells the view model to hide the search
        // input.
        if (!viewModel.isHistoryVisible.value!!) {
            viewModel.hideSearchInput()
            return false
        }
        // With history open, a focused channel row takes the click first; otherwise the focused
        // history entry plays and history closes.
        val adapterFocusedView = channelAdapter.focusedView
        if (adapterFocusedView != null) {
            adapterFocusedView.performClick()
            return false
        }
        val historyPosition = historyAdapter.focusedPosition ?: return false
        val historyList: List<ChannelHistory>? = viewModel.history.value
        if (historyList == null || historyList.isEmpty()) {
            return false
        }
        val history: ChannelHistory = viewModel.history.value?.get(historyPosition) ?: return false
        viewModel.playMedia(history.channel!!)
        viewModel.toggleHistory()
        return false
    }

    /**
     * Commits a left or right category move on key release when the grid has stopped; during a
     * scroll the scroll listener commits instead. Always returns false.
     */
    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        if (binding!!.channelCategoriesContainer.visibility == View.VISIBLE
            && (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT)
        ) {
            if (categoriesRecyclerView.scrollState == RecyclerView.SCROLL_STATE_IDLE) {
                val categories: List<Category> = viewModel.categories.value!!
                val selectedCategory: Category = categories[categoriesRecyclerView.selectedPosition]
                if (selectedCategory.id != viewModel.selectedCategory.value!!.id) {
                    viewModel.selectCategory(selectedCategory.id!!)
                }
            }
        }

        return false
    }


    /**
     * Builds the player only when none exists, but always reloads the selected channel, so each
     * start or resume restarts the current stream.
     */
    private fun initializePlayer() {
        if (player == null) {
            // Hook into Android memory management
            val context: Context = activity?.applicationContext!!
            val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val memoryInfo = ActivityManager.MemoryInfo()
            activityManager.getMemoryInfo(memoryInfo)

            // totalMem is in bytes, so the target is a byte count. A 4 GiB device gives
            // 4294967296 / 18 = 238609294 bytes, about 238 MB, as the buffer size target. toInt()
            // truncates the Long, and a negative result falls back to a fixed 196,000,000 bytes.
            var targetBufferBytes = (memoryInfo.totalMem / 18).toInt()
            if (targetBufferBytes < 0) {
                targetBufferBytes = 196 * 1000 * 1000
            }

            // Set custom Buffers based on devices performance
            val allocator = DefaultAllocator(
                true,
                65536
            )
            // Buffer at least 30 s and at most 36,000,000 ms (10 h); start after 500 ms, or 3 s
            // after a rebuffer. With size over time, reaching targetBufferBytes stops loading even
            // below the 30 s minimum.
            val loadControl = DefaultLoadControl.Builder()
                .setAllocator(allocator)
                .setBufferDurationsMs(
                    30 * 1000,
                    36000000,
                    500,
                    3000
                )
                .setTargetBufferBytes(targetBufferBytes)
                .setPrioritizeTimeOverSizeThresholds(false)
                .build()

            // Prefer extension renderers over the platform ones
            val renderersFactory = DefaultRenderersFactory(activity?.applicationContext!!)
            renderersFactory.setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER)

            // Build a player
            player = ExoPlayer.Builder(activity?.applicationContext!!, renderersFactory).setLoadControl(loadControl)
                .build()
            playerView?.setPlayer(player)
            // PlayerListener gets this fragment and receives the player's events.
            player!!.addListener(PlayerListener(this))
            player!!.setPlayWhenReady(playWhenReady)
        }

        // With no selected channel yet the player stays empty; the selectedChannel observer loads
        // it once the value arrives.
        val channel: Channel? = viewModel.selectedChannel.value
        if (channel != null) {
            val mediaItem = MediaItem.fromUri(channel.url!!)
            playMedia(mediaItem)
        }
    }

    /**
     * Does nothing while the player is released. setMediaItem replaces whatever was loaded, so
     * each call switches to the new stream and starts it.
     */
    fun playMedia(source: MediaItem) {
        val player: ExoPlayer? = player
        if (player != null) {
            player.setMediaItem(source)
            player.prepare()
            player.play()
        }
    }

    /**
     * playWhenReady is read before release so the next player starts in the same play state;
     * player is set to null so initializePlayer builds a new one.
     */
    private fun releasePlayer() {
        if (player != null) {
            player!!.stop()
            player!!.clearMediaItems()
            playWhenReady = player!!.playWhenReady
            player!!.release()
        }
        player = null
    }


    /**
     * Uses the first configured locale in 12-hour form, with the AM/PM marker only on the end
     * time, for example "08:00 - 09:30 PM".
     */
    fun formatEpgTime(epgInfo: EpgInfo): String {
        val displayFormat = SimpleDateFormat("hh:mm", ConfigurationCompat.getLocales(resources.configuration)[0])
        val displayFormat2 =
            SimpleDateFormat("hh:mm a", ConfigurationCompat.getLocales(resources.configuration)[0])

        return (displayFormat.format(epgInfo.start)
                + " - " + displayFormat2.format(epgInfo.end))
    }


    /**
     * Opposite of showChannelMenu: the category strip is hidden and the current category label and
     * logo return.
     */
    private fun hideChannelMenu() {
        binding!!.channelCategoriesContainer.visibility = View.GONE
        binding!!.currentCategoryContainer.visibility = View.VISIBLE
        binding!!.logo.visibility = View.VISIBLE
    }

    /**
     * INVISIBLE keeps the field's layout space. Only the view and keyboard change here; view model
     * state is untouched.
     */
    fun hideSearchInput() {
        binding!!.searchInput.visibility = View.INVISIBLE
        val input: EditText = binding!!.searchInput
        val imm = requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(input.getWindowToken(), 0)
    }

    private fun isDigitKey(keyCode: Int): Boolean {
        return (keyCode == KeyEvent.KEYCODE_0 || keyCode == KeyEvent.KEYCODE_1
                || keyCode == KeyEvent.KEYCODE_2 || keyCode == KeyEvent.KEYCODE_3
                || keyCode == KeyEvent.KEYCODE_4 || keyCode == KeyEvent.KEYCODE_5
                || keyCode == KeyEvent.KEYCODE_6 || keyCode == KeyEvent.KEYCODE_7
                || keyCode == KeyEvent.KEYCODE_8 || keyCode == KeyEvent.KEYCODE_9)
    }

    /**
     * Decoder setup failures get a specific message: decoder query failure, no secure decoder or
     * no decoder for the MIME type, or a decoder that could not be created by name. Any other
     * error gets the generic string. The Int in the pair is always 0.
     */
    inner class PlayerErrorMessageProvider : ErrorMessageProvider<PlaybackException> {
        override fun getErrorMessage(e: PlaybackException): Pair<Int, String> {
            var errorString = requireContext().getString(R.string.error_generic)
            val cause = e.cause
            if (cause is DecoderInitializationException) {
                if (cause.codecInfo == null) {
                    if (cause.cause is MediaCodecUtil.DecoderQueryException) {
                        errorString = requireContext().getString(R.string.error_querying_decoders)
                    } else if (cause.secureDecoderRequired) {
                        errorString = requireContext().getString(
                            R.string.error_no_secure_decoder, cause.mimeType
                        )
                    } else {
                        errorString = requireContext().getString(
                            R.string.error_no_decoder, cause.mimeType
                        )
                    }
                } else {
                    errorString = requireContext().getString(
                        R.string.error_instantiating_decoder,
                        cause.codecInfo!!.name
                    )
                }
            }
            return Pair.create(0, errorString)
        }
    }

    companion object {
        private val EPG_TIME_FORMAT = SimpleDateFormat("yy-MM-dd:HH-mm")
    }


    /**
     * Fills the bottom bar from the selected channel: logo, name, 1-based rank and favourite mark.
     * The third channel shows "3."; a channel not in the list gives indexOf -1 and shows "0.".
     * Speed counters are reset to zero before ticking restarts, and the bar hides itself after 5
     * s.
     */
    private fun showChannelInfo() {
        mainHandler.removeCallbacks(hideInfoRunnable)
        binding!!.bottomMenu.visibility = View.VISIBLE
        val channel: Channel? = viewModel.selectedChannel.value
        if (channel != null) {
            val context = context
            if (context != null) {
                Glide.with(context).load(channel.logo).placeholder(R.drawable.logo)
                    .error(R.drawable.logo).into(binding!!.bottomMenuChannelLogo)
            }
            binding!!.bottomMenuChannelName.text = channel.name
            val chList: List<Channel>? = viewModel.channels.value
            if (chList != null) {
                binding!!.bottomMenuChannelRank.text = (chList.indexOf(channel) + 1).toString() + "."
            } else {
                binding!!.bottomMenuChannelRank.text = ""
            }
            binding!!.isFavourite.visibility = if (channel.isFavourite) View.VISIBLE else View.GONE
        }

        // Both formats use the device default locale, unlike formatEpgTime.
        binding!!.time.text = SimpleDateFormat("hh:mm a").format(Date())
        binding!!.date.text = SimpleDateFormat("EEE dd MMM yyyy").format(Date())
        infoOverlay.isRunning = true
        infoOverlay.lastBytes = 0L
        infoOverlay.lastTime = 0L
        infoOverlay.handler.removeCallbacksAndMessages(null)
        infoOverlay.onTick?.invoke(null)
        infoOverlay.handler.post(infoOverlay.tickRunnable)
        mainHandler.postDelayed(hideInfoRunnable, 5000)
    }

    /**
     * Removes the pending auto-hide and zeroes the speed counters so the next showChannelInfo
     * starts fresh; onDestroyView also calls it while binding is still set.
     */
    fun hideInfo() {
        mainHandler.removeCallbacks(hideInfoRunnable) // Remove any pending hide
        binding!!.bottomMenu.setVisibility(View.GONE) // Hide overlay

        infoOverlay.isRunning = false
        infoOverlay.lastBytes = 0L
        infoOverlay.lastTime = 0L
        infoOverlay.handler.removeCallbacksAndMessages(null)
        infoOverlay.onTick?.invoke(null)
    }

    /**
     * Opening clears the field; if it held text, the watcher then sees an empty query and calls
     * clearSearch. Closing hides the field and keyboard and clears the search.
     */
    fun toggleSearch() {
        if (binding!!.searchInput.getVisibility() == View.VISIBLE) {
            hideSearchInput()
            viewModel.clearSearch()
        } else {
            binding!!.searchInput.setVisibility(View.VISIBLE)
            binding!!.searchInput.requestFocus()
            binding!!.searchInput.setText("")
            val imm =
                requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
            if (imm != null) {
                imm.showSoftInput(binding!!.searchInput, InputMethodManager.SHOW_IMPLICIT)
            }
        }
    }

    private var isFrozen: Boolean = false
    /**
     * Only keypad buttons change focusedView; focus changes on any other view leave it as it is.
     */
    override fun onFocusChange(v: View?, hasFocus: Boolean) {
        if (v === binding!!.text0 || v === binding!!.text1 || v === binding!!.text2 || v === binding!!.text3 || v === binding!!.text4 || v === binding!!.text5 || v === binding!!.text6 || v === binding!!.text7 || v === binding!!.text8 || v === binding!!.text9 || v === binding!!.btnD) {
            // Check if focus is entering or exiting
            focusedView = if (hasFocus) {
                v
            } else {
                null // Focus exited
            }
        }
    }

    /**
     * Non-null while a keypad button has focus; onKeyDown then lets left and right move focus
     * normally and clicks this view on center while the search list is open.
     */
    private var focusedView: View? = null

    /**
     * Shows the category strip and hides the current category label and logo; called on each left
     * or right press with no keypad focus.
     */
    private fun showChannelMenu() {
        binding!!.channelCategoriesContainer.visibility = View.VISIBLE
        binding!!.currentCategoryContainer.visibility = View.GONE
        binding!!.logo.visibility = View.GONE
    }
}
