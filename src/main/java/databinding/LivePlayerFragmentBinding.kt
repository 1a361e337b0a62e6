/*
 * Holds typed references to the views of the live player layout, each looked up once by id when
 * bind wraps the layout's root. A property's declared type is the type its view must have. The
 * lookups run in declaration order as the constructor runs, so a view of the wrong type makes bind
 * throw ClassCastException before the binding exists.
 */
package databinding

import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.leanback.widget.HorizontalGridView
import androidx.leanback.widget.VerticalGridView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.exoplayer2.ui.StyledPlayerView
import com.weltaren.app.ui.common.passwordview.PasswordView
import com.weltaren.zuma.R

/** The views of R.layout.live_player_fragment, written by hand as no binding generator runs here. */
class LivePlayerFragmentBinding private constructor(val root: FrameLayout) {
    /**
     * findViewById searches the root and all its descendants, so these views may sit at any depth
     * of the layout.
     */
    val playerView: StyledPlayerView = root.findViewById(R.id.playerView)
    val controlsRoot: LinearLayout = root.findViewById(R.id.controlsRoot)
    val channelsMenuOverlay: View = root.findViewById(R.id.channelsMenuOverlay)
    val logo: View = root.findViewById(R.id.logo)
    val currentCategoryContainer: TextView = root.findViewById(R.id.currentCategoryContainer)
    val channelCategoriesContainer: View = root.findViewById(R.id.channelCategoriesContainer)
    val categoriesRecyclerview: HorizontalGridView = root.findViewById(R.id.categoriesRecyclerview)
    val searchBtn: View = root.findViewById(R.id.searchBtn)
    val historyBtn: View = root.findViewById(R.id.historyBtn)
    val searchInput: EditText = root.findViewById(R.id.searchInput)
    val channelsRecyclerView: VerticalGridView = root.findViewById(R.id.channelsRecyclerView)
    val navigationHistoryGrid: RecyclerView = root.findViewById(R.id.navigationHistoryGrid)
    val timeshiftContainer: View = root.findViewById(R.id.timeshiftContainer)
    val playTimeshift: View = root.findViewById(R.id.playTimeshift)
    val dpadNumber: TextView = root.findViewById(R.id.dpadNumber)
    /**
     * Typed as PasswordView, so callers can use its password, setListener and addDigit directly.
     */
    val passwordView: PasswordView = root.findViewById(R.id.passwordView)
    val bottomMenu: View = root.findViewById(R.id.bottomMenu)
    val bottomMenuChannelLogo: ImageView = root.findViewById(R.id.bottomMenuChannelLogo)
    val bottomMenuChannelRank: TextView = root.findViewById(R.id.bottomMenuChannelRank)
    val bottomMenuChannelName: TextView = root.findViewById(R.id.bottomMenuChannelName)
    val isFavourite: View = root.findViewById(R.id.isFavourite)
    val time: TextView = root.findViewById(R.id.time)
    val date: TextView = root.findViewById(R.id.date)
    val internetSpeed: TextView = root.findViewById(R.id.internetSpeed)
    /**
     * Typed only as View, so text0 to text9 and btnD need a cast for anything beyond View's own
     * methods.
     */
    val text0: View = root.findViewById(R.id.text0)
    val text1: View = root.findViewById(R.id.text1)
    val text2: View = root.findViewById(R.id.text2)
    val text3: View = root.findViewById(R.id.text3)
    val text4: View = root.findViewById(R.id.text4)
    val text5: View = root.findViewById(R.id.text5)
    val text6: View = root.findViewById(R.id.text6)
    val text7: View = root.findViewById(R.id.text7)
    val text8: View = root.findViewById(R.id.text8)
    val text9: View = root.findViewById(R.id.text9)
    val btnD: View = root.findViewById(R.id.btnD)

    companion object {
        // The private constructor makes bind the only way in; @JvmStatic lets Java call
        // LivePlayerFragmentBinding.bind(view), and a root that is not a FrameLayout throws
        // ClassCastException.
        @JvmStatic
        fun bind(view: View) = LivePlayerFragmentBinding(view as FrameLayout)
    }
}
