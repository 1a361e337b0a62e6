package liveplayer

import android.view.View
import com.weltaren.app.model.orca.livetv.Channel
import com.weltaren.app.model.orca.livetv.ChannelHistory

/** The grid of the channels played; a click hands on the entry's channel. */
class HistoryAdapter(onItemClicked: (Channel, View) -> Unit) :
    RowAdapter<ChannelHistory>({ entry, view -> onItemClicked(entry.channel!!, view) }) {
    override fun label(item: ChannelHistory, position: Int) = item.channel?.name.orEmpty()
}
