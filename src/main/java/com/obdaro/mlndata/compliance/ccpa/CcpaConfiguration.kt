package com.obdaro.mlndata.compliance.ccpa

import com.obdaro.mlndata.network.OkNetwork
import com.obdaro.mlndata.network.util.OkUtil
import okhttp3.HttpUrl.Companion.toHttpUrl
import rx.Single

/**
 * The CCPA (California privacy) configuration of an app, read from the app's CCPA host. Every
 * property has a default so Gson builds it through the no-argument constructor and keeps the
 * defaults for fields the JSON leaves out.
 */
data class CcpaConfiguration(
    val isLive: Boolean = false,
    val shouldShowWarmWelcome: Boolean = false,
    val shouldShowCcpa: Boolean = false,
    val requestText: RequestText = RequestText(),
    val errors: List<String> = emptyList()
) {

    /** A configuration made by createErrorConfiguration, or one that could not be loaded. */
    val isErrorConfig: Boolean
        get() = errors.isNotEmpty()

    /** The texts of the CCPA data request form and the address the request is mailed to. */
    data class RequestText(
        val email: String? = null,
        val preferenceLabel: String? = null,
        val accessLabel: String? = null,
        val deleteLabel: String? = null
    )

    /**
     * create reports load failures inside the returned configuration, with isErrorConfig true,
     * rather than as a failed Single. An empty list passed to createErrorConfiguration gives a
     * configuration that isErrorConfig does not flag.
     */
    companion object {
        @JvmStatic
        fun create(network: OkNetwork, url: String): Single<CcpaConfiguration> {
            // Network, parse, empty-response and multiple-response failures all land in
            // onErrorReturn. The stored error message names the URL.
            return network.getUrl(url)
                .compose(OkUtil.responseAsType(CcpaConfiguration::class.java))
                .toSingle()
                .onErrorReturn { error ->
                    createErrorConfiguration(listOf("Loading: $url failed: ${error.message}"))
                }
        }

        @JvmStatic
        fun create(network: OkNetwork, domain: String, appId: String): Single<CcpaConfiguration> {
            // The domain may carry a port, which HttpUrl.Builder.host does not take.
            val httpUrl = "https://$domain/ccpa/v1".toHttpUrl().newBuilder()
                .addPathSegment(appId + ".json")
                .build()
            return create(network, httpUrl.toString())
        }

        /** A configuration that is not live and carries the given errors. */
        @JvmStatic
        fun createErrorConfiguration(errors: List<String>) = CcpaConfiguration(errors = errors)
    }
}
