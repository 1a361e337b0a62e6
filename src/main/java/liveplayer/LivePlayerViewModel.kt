package liveplayer

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.weltaren.app.model.orca.livetv.Category
import com.weltaren.app.model.orca.livetv.Channel
import com.weltaren.app.model.orca.livetv.ChannelHistory
import data.repository.livetv.LiveTvRepository
import data.repository.pref.PrefRepository
import epg.EpgInfo

/** The live TV screen's state: the loaded categories and channels, what plays and what is shown. */
class LivePlayerViewModel(
    private val liveTvRepository: LiveTvRepository,
    private val prefRepository: PrefRepository
) : ViewModel() {
    val categories = MutableLiveData(liveTvRepository.categories)
    val channels = MutableLiveData<List<Channel>>()
    val selectedCategory = MutableLiveData<Category>()
    val selectedChannel = MutableLiveData<Channel>()
    val history = MutableLiveData<List<ChannelHistory>>(emptyList())
    val currentEpg = MutableLiveData<EpgInfo>()

    /** The channel list; the fragment's only path to open and close it is [hideSearchInput]. */
    val isSearchVisible = MutableLiveData(false)
    val isHistoryVisible = MutableLiveData(false)
    val isPasswordVisible = MutableLiveData(false)

    private fun categoryChannels() = liveTvRepository.channels.filter { it.categoryId == selectedCategory.value?.id }

    /** Shows the category's channels; the first of them plays when nothing plays yet. */
    fun selectCategory(id: Int) {
        selectedCategory.value = liveTvRepository.categories.firstOrNull { it.id == id }
        channels.value = categoryChannels()
        if (selectedChannel.value == null) channels.value!!.firstOrNull()?.let { playMedia(it) }
    }

    fun playMedia(channel: Channel) {
        selectedChannel.value = channel
        history.value = listOf(ChannelHistory(channel)) + history.value!!.filter { it.channel != channel }
    }

    /** Opens the channel list when it is closed and closes it when it is open. */
    fun hideSearchInput() {
        isSearchVisible.value = !isSearchVisible.value!!
    }

    fun toggleHistory() {
        isHistoryVisible.value = !isHistoryVisible.value!!
    }

    fun search(query: String) {
        channels.value = categoryChannels().filter { it.name?.contains(query, ignoreCase = true) == true }
    }

    fun clearSearch() {
        channels.value = categoryChannels()
    }

    /** Marks or unmarks the channel and keeps the marks in the settings. */
    fun toggleFavorite(channel: Channel) {
        channel.isFavourite = !channel.isFavourite
        val id = channel.id.toString()
        prefRepository.favoriteIds = if (channel.isFavourite) prefRepository.favoriteIds + id else prefRepository.favoriteIds - id
        channels.value = channels.value
    }

    fun loadFavorites() {
        val ids = prefRepository.favoriteIds
        liveTvRepository.channels.forEach { it.isFavourite = it.id.toString() in ids }
    }
}
