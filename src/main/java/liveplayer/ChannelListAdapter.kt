/*
 * Builds on RowAdapter's rows with channel labels and state colours, and stores the long-click and
 * focus callbacks; plain clicks stay with the base class.
 */
package liveplayer

import android.graphics.Color
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.weltaren.app.model.orca.livetv.Channel

/** The channel list: numbered rows, a star on favourites, the playing row green, the marked row amber. */
class ChannelListAdapter(
    onItemClicked: (Channel, View) -> Unit,
    private val onItemLongClick: (Channel, View) -> Unit,
    private val onItemFocused: (Channel, View) -> Unit
) : RowAdapter<Channel>(onItemClicked) {
    var markedPosition: Int? = null
    var playingChannel: Channel? = null
    /**
     * Looked up on each read, so it follows list changes; a playing channel outside the current
     * list gives null instead of -1.
     */
    val playingPosition: Int? get() = items.indexOf(playingChannel).takeIf { it >= 0 }

    override fun label(item: Channel, position: Int) = "${position + 1}. ${item.name}" + if (item.isFavourite) " ★" else ""

    /**
     * The marked check comes first, so a row that is both marked and playing shows the marked
     * colour.
     */
    override fun background(position: Int) = when (position) {
        markedPosition -> Color.rgb(0xF9, 0xA8, 0x25)
        playingPosition -> Color.rgb(0x2E, 0x7D, 0x32)
        else -> super.background(position)
    }

    override fun onFocused(item: Channel, view: View) = onItemFocused(item, view)

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        super.onBindViewHolder(holder, position)
        holder.itemView.setOnLongClickListener { onItemLongClick(items[holder.bindingAdapterPosition], it); true }
    }
}
