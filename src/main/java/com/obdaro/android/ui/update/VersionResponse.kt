package com.obdaro.android.ui.update

/**
 * The update service's answer: the latest version code and the texts of the update dialog (an
 * empty text falls back to the dialog's own wording).
 */
data class VersionResponse(
    val latestVersionCode: Long = 0,
    val headlineText: String = "",
    val descriptionText: String = "",
    val updateBtnText: String = "",
    val closeBtnText: String = ""
)
