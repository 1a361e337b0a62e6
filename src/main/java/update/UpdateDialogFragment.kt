/*
 * Inflates the update_dialog layout and fills its message from the update_available string with
 * the latest version from the version check. The button's clicks go straight to the given
 * listener, and the dialog adds no dismiss of its own.
 */
package update

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.weltaren.zuma.R
import version.AppVersionData

/** Offers the update that the version check found; its button runs [onUpdate]. */
class UpdateDialogFragment(private val versionData: AppVersionData, private val onUpdate: View.OnClickListener) :
    DialogFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.update_dialog, container, false)
        view.findViewById<TextView>(R.id.updateMessage).text = getString(R.string.update_available, versionData.latestVersion)
        view.findViewById<View>(R.id.updateButton).setOnClickListener(onUpdate)
        return view
    }
}
