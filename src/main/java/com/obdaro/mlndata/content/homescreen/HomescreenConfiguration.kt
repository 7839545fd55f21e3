package com.obdaro.mlndata.content.homescreen

import com.obdaro.mlndata.network.OkNetwork
import com.obdaro.mlndata.network.util.OkUtil
import okhttp3.HttpUrl.Companion.toHttpUrl
import rx.Single

/**
 * The home screen (feature page) configuration of an app, read from the app's feature page
 * host. A configuration that could not be loaded carries its error instead.
 */
class HomescreenConfiguration(val error: Throwable? = null) {

    val isErrorConfig: Boolean
        get() = error != null

    companion object {
        @JvmStatic
        fun create(network: OkNetwork, url: String): Single<HomescreenConfiguration> {
            // Load, parse and empty-response failures become an error configuration, so the Single
            // does not fail for them.
            return network.getUrl(url)
                    .compose(OkUtil.responseAsType(HomescreenConfiguration::class.java))
                    .toSingle()
                    .onErrorReturn(::createErrorConfiguration)
        }

        @JvmStatic
        fun create(network: OkNetwork, host: String, appId: String): Single<HomescreenConfiguration> {
            val httpUrl = "https://$host".toHttpUrl().newBuilder()
                    .addPathSegments("feature_page/v1")
                    .addPathSegment(appId + ".json")
                    .build()
            return create(network, httpUrl.toString())
        }

        @JvmStatic
        fun createErrorConfiguration(error: Throwable) = HomescreenConfiguration(error)
    }
}
