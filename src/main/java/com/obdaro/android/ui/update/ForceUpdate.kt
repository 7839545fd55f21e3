/*
 * Checks the backend for a required app update and shows a blocking dialog for it. checkForUpdate
 * enqueues the version request with a fixed current version code and leaves the response to
 * CheckForUpdateCallback. showUpdateDialog builds the dialog from the server's texts, and the
 * isDialogVisible flag keeps it from stacking a second dialog while one is showing.
 */
package com.obdaro.android.ui.update

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.Uri

object ForceUpdate {

    /**
     * Set after show and cleared by the dismiss listener; it is shared by every caller because
     * this is a singleton object.
     */
    private var isDialogVisible = false

    fun checkForUpdate(context: Context) {
        val currentVersionCode = 4908077L
        RetrofitInstance.api.getAppVersion()
            .enqueue(CheckForUpdateCallback(currentVersionCode, context))
    }

    internal fun showUpdateDialog(context: Context, result: VersionResponse) {
        if (!isDialogVisible) {
            val headlineText = result.headlineText
            val descriptionText = result.descriptionText
            val updateBtnText = result.updateBtnText
            val closeBtnText = result.closeBtnText
            // Each empty server text falls back to a default, for example an empty closeBtnText
            // gives Exit.
            val updateTitle = if (headlineText.isEmpty()) "New Update available" else headlineText
            val updateMessage =
                if (descriptionText.isEmpty()) "Please update your app before using it !" else descriptionText
            val updateButtonText = if (updateBtnText.isEmpty()) "Update" else updateBtnText
            val cancelButtonText = if (closeBtnText.isEmpty()) "Exit" else closeBtnText
            // Not cancelable, so back presses and outside taps do nothing; Update opens the store
            // listing, and the other button finishes the whole task only when the context is an
            // Activity.
            val alertDialogBuilder = AlertDialog.Builder(context)
                .setTitle(updateTitle)
                .setMessage(updateMessage)
                .setCancelable(false)
                .setPositiveButton(updateButtonText) { _, _ ->
                    redirectToPlayStore(context)
                }
                .setNegativeButton(cancelButtonText) { _, _ ->
                    if (context is Activity)
                        context.finishAffinity()
                }
            val alertDialog = alertDialogBuilder.create()
            alertDialog.setOnDismissListener {
                isDialogVisible = false
            }
            alertDialog.show()
            isDialogVisible = true
        }
    }

    private fun redirectToPlayStore(context: Context) {
        // The market scheme targets the store app; if starting it throws, the https page is tried
        // instead, with no further catch.
        try {
            context.startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=YOUR_APP_ID")
                )
            )
        } catch (e: Exception) {
            context.startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=YOUR_APP_ID")
                )
            )
        }
    }

    internal fun isNewVersionAvailable(
        currentVersion: Long,
        latestVersion: Long
    ): Boolean {
        return currentVersion < latestVersion
    }
}
