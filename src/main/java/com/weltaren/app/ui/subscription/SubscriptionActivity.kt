package com.weltaren.app.ui.subscription

import android.app.Activity
import android.os.Bundle
import android.widget.TextView

/** Placeholder: the subscription screen is not part of this code; this activity only opens. */
class SubscriptionActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(TextView(this).apply { text = "Subscription" })
    }
}
