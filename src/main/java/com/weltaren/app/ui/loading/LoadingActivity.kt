package com.weltaren.app.ui.loading

import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import com.weltaren.zuma.R

/** The launcher: hosts the loading screen's nav graph. */
class LoadingActivity : FragmentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.loading_activity)
    }
}
