package widget

import android.content.Context
import android.util.AttributeSet
import android.widget.ProgressBar

/** The loading screen's horizontal progress bar, 0 to 100. */
class ProgressBarView(context: Context, attrs: AttributeSet?) :
    ProgressBar(context, attrs, android.R.attr.progressBarStyleHorizontal)
