package com.obdaro.android.ui.weather.view

import android.content.Context
import android.util.AttributeSet
import android.view.KeyEvent
import androidx.appcompat.widget.AppCompatAutoCompleteTextView

/**
 * The weather location search field. Back pressed while it has the keyboard goes to the
 * OnBackListener first, which may consume it (to collapse the search).
 */
class WeatherSearchCompleteView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = androidx.appcompat.R.attr.autoCompleteTextViewStyle
) : AppCompatAutoCompleteTextView(context, attrs, defStyleAttr) {

    interface OnBackListener {
        fun onBackPressed(): Boolean
    }

    private var onBackListener: OnBackListener? = null

    fun setOnBackListener(listener: OnBackListener?) {
        onBackListener = listener
    }

    override fun onKeyPreIme(keyCode: Int, event: KeyEvent): Boolean {
        // Back arrives here before the keyboard handles it. Only ACTION_UP is offered, so the
        // listener is asked once per press, and the key goes on to default handling when there is
        // no listener or it returns false.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP
            && onBackListener?.onBackPressed() == true) {
            return true
        }
        return super.onKeyPreIme(keyCode, event)
    }
}
