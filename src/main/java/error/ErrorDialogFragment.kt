/*
 * Builds a dialog from the error_dialog layout: the message resource fills its text view and one
 * generated button per key fills the button row. Each button carries its key as tag, and a click
 * dismisses the dialog before passing the key and the clicked button to the listener's action.
 */
package error

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.weltaren.zuma.R
import listeners.ActionListener

/** Shows [message] with one button per key; a click closes the dialog and hands the key and the button to the listener. */
class ErrorDialogFragment(
    private val message: Int,
    private val keys: List<String>,
    private val listener: ActionListener
) : DialogFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.error_dialog, container, false)
        view.findViewById<TextView>(R.id.errorMessage).setText(message)
        val buttons = view.findViewById<LinearLayout>(R.id.errorButtons)
        for (key in keys) {
            buttons.addView(Button(requireContext()).apply {
                tag = key
                // Only "retry" and "exit" get their own labels; every other key shows the
                // enter-code label.
                setText(
                    when (key) {
                        "retry" -> R.string.retry
                        "exit" -> R.string.exit
                        else -> R.string.enter_code
                    }
                )
                setOnClickListener {
                    dismiss()
                    listener.action(key, it)
                }
            })
        }
        return view
    }
}
