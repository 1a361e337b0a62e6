/*
 * A main-thread loop that, while isRunning is true, reposts itself every second and hands onTick
 * the receive rate in KB/s since the previous tick; clearing isRunning makes the next run return
 * without reposting.
 */
package base

import android.net.TrafficStats
import android.os.Handler
import android.os.Looper
import android.os.SystemClock

/** While running, measures the download speed once a second and hands it to [onTick]. */
class InfoOverlayTimer {
    var onTick: ((String?) -> Unit)? = null
    var isRunning = false
    var lastBytes = 0L
    var lastTime = 0L
    val handler = Handler(Looper.getMainLooper())

    val tickRunnable: Runnable = object : Runnable {
        override fun run() {
            if (!isRunning) return
            val bytes = TrafficStats.getTotalRxBytes()
            val now = SystemClock.elapsedRealtime()
            if (lastTime != 0L && now > lastTime) {
                // E.g. 2,048,000 bytes over 1000 ms gives 2000 KB/s; the first run only records
                // the baseline.
                onTick?.invoke("${(bytes - lastBytes) * 1000 / (now - lastTime) / 1024} KB/s")
            }
            lastBytes = bytes
            lastTime = now
            handler.postDelayed(this, 1000)
        }
    }
}
