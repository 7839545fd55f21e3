/*
 * Declares the single GET call that fetches the force-update configuration as a VersionResponse.
 */
package com.obdaro.android.ui.update

import retrofit2.Call
import retrofit2.http.GET

interface UpdateApi {
    @GET("/prod/getForceUpdateConfig?appId=YOUR_APP_ID&platform=android")
    fun getAppVersion(): Call<VersionResponse>
}
