package com.obdaro.android.ui.components.utils

import com.google.android.material.snackbar.Snackbar

/** Shows texts in one snackbar, replacing the one on screen. */
class SnackbarManager(private val snackbar: Snackbar) {

    /**
     * Reuses the one snackbar, so a new text replaces the old one instead of queueing a second.
     */
    fun show(text: String) {
        snackbar.setText(text).show()
    }

    fun dismiss() {
        snackbar.dismiss()
    }
}
