/*
 * Turns each item into a focusable, padded TextView whose text comes from label and whose colours
 * come from background. Focus changes record the row's position and view, call onFocused and
 * repaint the row, so background sees the current focus. submitList replaces the whole list and
 * rebinds every row; moveFocusTo only records the position until the adapter is attached to a
 * RecyclerView.
 */
package liveplayer

import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

/** A focusable text row per item; clicks hand the item and the row to [onItemClicked]. */
abstract class RowAdapter<T>(private val onItemClicked: (T, View) -> Unit) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    var items: List<T> = emptyList()
        private set
    var focusedPosition: Int? = null
    var focusedView: View? = null
    private var recyclerView: RecyclerView? = null

    fun submitList(list: List<T>) {
        items = list
        notifyDataSetChanged()
    }

    /** Focuses the row at [position] once it is laid out. */
    fun moveFocusTo(position: Int) {
        focusedPosition = position
        // Posting lets the pending layout run first; a row with no view holder yet gets no focus
        // request.
        recyclerView?.post { recyclerView?.findViewHolderForAdapterPosition(position)?.itemView?.requestFocus() }
    }

    abstract fun label(item: T, position: Int): String

    /** The row's background for its state; focus shows as light grey. */
    open fun background(position: Int): Int = if (position == focusedPosition && focusedView != null) Color.LTGRAY else Color.TRANSPARENT

    open fun onFocused(item: T, view: View) {}

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        this.recyclerView = recyclerView
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = object : RecyclerView.ViewHolder(
        TextView(parent.context).apply {
            isFocusable = true
            setPadding(24, 12, 24, 12)
        }) {}

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val row = holder.itemView as TextView
        row.text = label(items[position], position)
        paint(row, position)
        row.setOnClickListener { onItemClicked(items[holder.bindingAdapterPosition], it) }
        row.setOnFocusChangeListener { view, hasFocus ->
            val at = holder.bindingAdapterPosition
            if (hasFocus) {
                focusedPosition = at
                focusedView = view
                onFocused(items[at], view)
            } else if (focusedView === view) {
                focusedView = null
            }
            if (at != RecyclerView.NO_POSITION) paint(row, at)
        }
    }

    private fun paint(row: TextView, position: Int) {
        val color = background(position)
        row.setBackgroundColor(color)
        // Only a transparent row gets white text; any coloured background, such as the grey focus,
        // gets black.
        row.setTextColor(if (color == Color.TRANSPARENT) Color.WHITE else Color.BLACK)
    }

    override fun getItemCount() = items.size
}
