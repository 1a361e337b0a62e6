package com.weltaren.app.ui.home

import android.app.Activity
import android.os.Bundle
import android.widget.TextView

/** Placeholder: the home screen is not part of this code; this activity only opens. */
class HomeActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(TextView(this).apply { text = "Home" })
    }
}
