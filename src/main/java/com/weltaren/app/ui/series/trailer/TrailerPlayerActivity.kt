package com.weltaren.app.ui.series.trailer

import android.app.Activity
import android.os.Bundle
import android.widget.TextView

/** Placeholder: the trailer player is not part of this code; it only shows the trailer's id. */
class TrailerPlayerActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(TextView(this).apply { text = intent.getStringExtra("youtubeId") })
    }
}
