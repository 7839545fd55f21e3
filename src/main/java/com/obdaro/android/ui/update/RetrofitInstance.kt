package com.obdaro.android.ui.update

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object RetrofitInstance {
    /** The update service's address: the system property mln.update.server, as mln.content.server is for the content server. */
    private val BASE_URL = System.getProperty("mln.update.server", "https://update-api.example")

    /**
     * Built on first use, then shared by all callers.
     */
    val api: UpdateApi by lazy {
        Retrofit.Builder()
            .baseUrl(BASE_URL)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(UpdateApi::class.java)
    }
}
