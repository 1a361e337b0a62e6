package base

import android.view.KeyEvent
import androidx.fragment.app.Fragment

/** A fragment that its activity hands the remote's keys to; true means the key was used. */
abstract class BaseFragment : Fragment() {
    open fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean = false

    open fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean = false
}
