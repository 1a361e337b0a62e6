package com.weltaren.app.ui.common.passwordview

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView

/** Takes a four-digit PIN one digit at a time, showing a dot for each, and reports the result. */
class PasswordView(context: Context, attrs: AttributeSet?) : TextView(context, attrs) {
    interface OnPasswordEnteredListener {
        fun onPasswordCorrect()
        fun onPasswordWrong()
    }

    /** The PIN that the entered digits must match. */
    var password = "0000"
    private var entered = ""
    private var listener: OnPasswordEnteredListener? = null

    fun setListener(listener: OnPasswordEnteredListener) {
        this.listener = listener
    }

    fun addDigit(digit: String) {
        entered += digit
        text = "●".repeat(entered.length)
        if (entered.length == password.length) {
            if (entered == password) listener?.onPasswordCorrect() else listener?.onPasswordWrong()
            entered = ""
            text = ""
        }
    }
}
