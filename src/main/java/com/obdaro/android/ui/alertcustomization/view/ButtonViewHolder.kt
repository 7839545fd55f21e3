package com.obdaro.android.ui.alertcustomization.view

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.recyclerview.widget.RecyclerView
import com.obdaro.android.mln.R
import com.obdaro.android.ui.alertcustomization.data.ButtonData

/**
 * A row of the alert settings lists that holds one button; a press is reported to the hosting
 * activity, which must be a [ButtonActivity].
 */
class ButtonViewHolder(view: View) : RecyclerView.ViewHolder(view) {

    interface ButtonActivity {
        fun onButtonPressed(purpose: ButtonData.Purpose)
    }

    private val button: Button = view.findViewById(R.id.alert_button)

    fun bind(data: ButtonData) {
        button.text = data.text
        // If the view's context is not a ButtonActivity, the press does nothing. Each bind
        // replaces the listener, so a reused row reports its current purpose.
        button.setOnClickListener { v -> (v.context as? ButtonActivity)?.onButtonPressed(data.purpose) }
    }

    companion object {
        @JvmStatic
        fun create(parent: ViewGroup): ButtonViewHolder =
            ButtonViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.view_alert_button, parent, false))
    }
}
