/*
 * Shows each category's name in a RecyclerView row and gives each bound row a new ClickHandler
 * built from the adapter, the category and the constant 2.
 */
package adapters

import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import listeners.ActionListener
import loading.callbacks.ClickHandler
import models.Category

/** Lists categories; a click hands the category and its toggled selection to the listener. */
class CategoryAdapter(private val categories: List<Category>, @JvmField val listener: ActionListener) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Rows are TextViews made in code with no layout inflated; focusable lets key navigation reach
     * them.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        object : RecyclerView.ViewHolder(TextView(parent.context).apply { isFocusable = true }) {}

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val category = categories[position]
        (holder.itemView as TextView).text = category.name
        holder.itemView.setOnClickListener(ClickHandler(this, category, 2))
    }

    override fun getItemCount() = categories.size
}
