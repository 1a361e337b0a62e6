/*
 * Labels each category row with its name, or empty text when the name is null.
 */
package liveplayer

import android.view.View
import com.weltaren.app.model.orca.livetv.Category

/** The category bar. */
class CategoryListAdapter(onItemClicked: (Category, View) -> Unit) : RowAdapter<Category>(onItemClicked) {
    override fun label(item: Category, position: Int) = item.name.orEmpty()
}
