/*
 * Runs the loading screen against the stub server for at most ten seconds, printing each new state
 * of its progress bar and of any dialog its child fragments show. The loop ends when another
 * activity starts, when a dialog appears, or when time runs out, and the stub server is shut down
 * on each of these paths.
 */
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.weltaren.app.App
import com.weltaren.app.ui.loading.LoadingActivity
import com.weltaren.app.ui.loading.LoadingFragment
import com.weltaren.zuma.R
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.OrcaServer

/**
 * The start command (not part of the test run): `mvn -B test -Dtest=StartApp`. Starts the server
 * stand-in with its data file (-Dorca.data), stores the credentials (-Dorca.username,
 * -Dorca.password), starts the launcher activity and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication() as App
        // Each system property falls back to a default, so a bare run uses the stub data file and
        // the demo account.
        val stub = OrcaServer(File(System.getProperty("orca.data", "stubs/orca-data.json")))
        app.prefRepository.serverUrl = stub.start()
        app.prefRepository.username = System.getProperty("orca.username", "demo")
        app.prefRepository.password = System.getProperty("orca.password", "1234")
        // setup() takes the activity through create, start and resume, so the loading fragment is
        // already running when the loop begins.
        val activity = Robolectric.buildActivity(LoadingActivity::class.java).setup().get()
        val fragment = activity.supportFragmentManager.findFragmentById(R.id.navHost)!!
            .childFragmentManager.fragments[0] as LoadingFragment
        var shown = ""
        val end = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < end) {
            testing.waitUntil { true }
            val dialogs = fragment.childFragmentManager.fragments.mapNotNull { it.view }.joinToString(" | ") { texts(it) }
            val screen = "progress ${fragment.progressBar.progress}%" + if (dialogs.isEmpty()) "" else ", dialog: $dialogs"
            // Only a change is printed, so a steady screen yields one line.
            if (screen != shown) println("Loading screen: $screen").also { shown = screen }
            val started = shadowOf(app).nextStartedActivity
            // Robolectric records started activities instead of launching them; the first one
            // found ends the run.
            if (started != null) return println("Opened ${started.component!!.shortClassName}").also { stub.server.shutdown() }
            if (dialogs.isNotEmpty()) break
            Thread.sleep(50)
        }
        stub.server.shutdown()
    }

    /**
     * A dialog with a message and two buttons prints as three bracketed texts, since buttons are
     * TextViews too; other views add nothing.
     */
    private fun texts(view: View): String = when (view) {
        is TextView -> "[${view.text}]"
        is ViewGroup -> (0 until view.childCount).joinToString(" ") { texts(view.getChildAt(it)) }
        else -> ""
    }
}
