/*
 * Retrofit callback for the version check; it compares the returned version code with the running
 * one through ForceUpdate.
 */
package com.obdaro.android.ui.update

import android.content.Context
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import timber.log.Timber

/** Shows the update dialog when the service names a newer version than the running one. */
internal class CheckForUpdateCallback(
    private val currentVersionCode: Long,
    private val context: Context
) : Callback<VersionResponse> {

    override fun onResponse(call: Call<VersionResponse>, response: Response<VersionResponse>) {
        // A response without a body, for example an error status, shows nothing.
        val result = response.body() ?: return
        if (ForceUpdate.isNewVersionAvailable(currentVersionCode, result.latestVersionCode)) {
            ForceUpdate.showUpdateDialog(context, result)
        }
    }

    override fun onFailure(call: Call<VersionResponse>, t: Throwable) {
        // A failed check is only logged, and no dialog appears.
        Timber.w(t, "Update check failed")
    }
}
