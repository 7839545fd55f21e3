/*
 * Creates Google Ad Manager ad requests for app-open, stream, banner and mixed placements. Factory
 * reads app settings once, packs them into an Advice, picks the optional A9 and Prebid header
 * networks, and passes everything to one RequestBuilder. Every request object this network creates
 * shares that builder. Each create method uses the ContextId to decide whether the placement is
 * supported and returns null when it is not. RequestBuilder returns Rx Singles that may wait for a
 * user id or an A9 bid before buildRequest applies the targeting.
 */
package com.obdaro.android.data.ads.mediation.gam

import android.content.Context
import android.os.Bundle
import com.obdaro.ads.config.AdNetworkConfig
import com.obdaro.ads.config.AdNetworkParameter
import com.obdaro.ads.config.constants.ContextId
import com.obdaro.android.data.ads.headerbid.HeaderNetwork
import com.obdaro.android.data.ads.headerbid.a9.A9HeaderNetwork
import com.obdaro.android.data.ads.headerbid.prebid.PrebidHeaderNetwork
import com.obdaro.android.data.ads.mediation.AdManager
import com.obdaro.android.data.ads.mediation.AdNetwork
import com.obdaro.android.data.ads.mediation.AdRequest
import com.obdaro.android.data.ads.mediation.AdTargeting
import com.obdaro.android.data.ads.mediation.AdUtils
import com.obdaro.android.data.ads.mediation.SegmentationManager
import com.obdaro.android.mln.application.user.UserID
import com.obdaro.mlndata.content.SettingRetriever
import com.obdaro.mlndata.content.util.RxDataUtils
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.admanager.AdManagerAdRequest
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import rx.Single
import timber.log.Timber

class GamAdNetwork(
    private val adUnitId: String,
    private val templateId: String?,
    private val rotationDelay: Int,
    private val timeOut: Int,
    private val requestBuilder: RequestBuilder
) : AdNetwork.Banner, AdNetwork.AppOpen, AdNetwork.Stream, AdNetwork.MixedMode {

    /**
     * Only APP_OPEN contexts get a request, and only when a templateId is configured. In the else
     * branch templateId is smart-cast to non-null.
     */
    override fun createAppOpenRequest(contextId: ContextId, param: AdNetworkParameter?): AdRequest.AppOpen? =
        if (templateId == null || contextId != ContextId.APP_OPEN)
            null.also { Timber.d("Unable to create app open request for %s", contextId) }
        else
            GamAppOpenRequest(timeOut, adUnitId, requestBuilder, templateId)

    override fun createStreamRequest(contextId: ContextId, param: AdNetworkParameter?): AdRequest.Stream? =
        when (contextId) {
            // Only category and front-page streams are served. A param that is not a Dfp parameter
            // becomes null through the safe cast instead of throwing.
            ContextId.CATEGORY, ContextId.FRONT_PAGE ->
                GamStreamAdRequest(
                    timeOut, adUnitId, requestBuilder, param as? AdNetworkParameter.Dfp
                )
            else ->
                null.also { Timber.d("Unable to create stream ad request for %s", contextId) }
        }

    override fun createBannerRequest(contextId: ContextId, param: AdNetworkParameter?): AdRequest.Banner? =
        when (contextId) {
            // Banners are offered for every context except APP_OPEN and MEDIA, and param is
            // ignored.
            ContextId.APP_OPEN, ContextId.MEDIA ->
                null.also { Timber.d("Unable to create banner request for %s", contextId) }
            else ->
                GamBannerRequest(
                    contextId, timeOut, adUnitId, requestBuilder, rotationDelay
                )
        }

    override fun createMixedRequest(contextId: ContextId, param: AdNetworkParameter?): AdRequest.MixedMode? =
        if (contextId != ContextId.ARTICLE)
            /**
             * Only ARTICLE contexts get a mixed request.
             */
            null.also { Timber.d("Unable to create footer request for %s", contextId) }
        else
            GamMixedAdRequest(timeOut, adUnitId, requestBuilder, param as? AdNetworkParameter.Dfp)

    /**
     * Holds app-level targeting values that are read once by Factory and sent with every request.
     */
    data class Advice(
        val appDMA: String,
        val postalCode: String,
        val appName: String,
        val appId: String,
        val segments: List<SegmentationManager.Segment>
    ) {

        // Used in place of app settings that are missing
        companion object {
            const val UNKNOWN_VALUE = "Unknown"
        }
    }

    class Factory(private val settings: SettingRetriever) : AdManager.NetworkFactory {
        /**
         * Throws IllegalStateException for any config that is not DFP. All settings below are read
         * at creation time, so the resulting network keeps the values read here.
         */
        override fun createNetwork(
            networkConfig: AdNetworkConfig,
            headerNetworks: Map<String, HeaderNetwork>
        ): AdNetwork = (networkConfig as? AdNetworkConfig.DFP)?.let { dfp ->

            val isNewsy = settings.getSettingForKey(
                "SETTING_NC_AB_SEG",
                RxDataUtils.STRING_AS_BOOLEAN
            ).or(false)

            // Both segmentation flags fall back to false when their setting is absent.
            val isAdomik = settings.getSettingForKey("SETTING_ADOMIK_GROUPS", RxDataUtils.STRING_AS_BOOLEAN).or(false)

            val segmentationManager = SegmentationManager(isNewsy, isAdomik)

            val appAdvice = Advice(
                settings.getSettingForKey("DMA").or(Advice.UNKNOWN_VALUE),
                settings.getSettingForKey("DEFAULT_ZIPCODE").or(Advice.UNKNOWN_VALUE),
                settings.getSettingForKey("name").or(Advice.UNKNOWN_VALUE),
                settings.getSettingForKey("id").or(Advice.UNKNOWN_VALUE),
                segmentationManager.segments
            )

            val siteDomain = settings.getSettingForKey("FULL_SITE_URL")
                .orNull()
                ?.toHttpUrlOrNull()
                ?.host

            // The A9 network is used only when the config lists "clientA9", the map has that entry
            // and the entry is an A9HeaderNetwork. Otherwise a9 is null and requests skip A9.
            val a9 = dfp.headerNetworkIds?.run {
                this.firstOrNull { it == "clientA9" }?.let { headerNetworks[it] } as? A9HeaderNetwork
            }

            // The same lookup applies to "backfillPrebid": a missing id, missing entry or wrong
            // type leaves prebid null.
            val prebid = dfp.headerNetworkIds?.run {
                this.firstOrNull { it == "backfillPrebid" }?.let { headerNetworks[it] } as? PrebidHeaderNetwork
            }

            Timber.v("Creating DFP network for adunitId ${dfp.id} with a9 network $a9")

            GamAdNetwork(
                dfp.adUnitId,
                dfp.appOpenTemplateId,
                dfp.bannerRotationDelay,
                dfp.timeOut,
                RequestBuilder(
                    dfp.attachAdId,
                    dfp.attachLocation,
                    appAdvice,
                    siteDomain,
                    a9,
                    prebid
                )
            )
        } ?: throw IllegalStateException("Unable to create DFP network from config $networkConfig")
    }

    class RequestBuilder(
        private val attachAdId: Boolean,
        private val attachLocation: Boolean,
        private val advice: Advice,
        private val siteDomain: String?,
        private val a9: A9HeaderNetwork?,
        private val prebid: PrebidHeaderNetwork?
    ) {

        /**
         * With attachAdId, the request is built only after UserID.resolveId emits and includes
         * that id. Otherwise, defer delays buildRequest until subscription, so each subscriber
         * gets a freshly built request.
         */
        fun createRequest(context: Context, targeting: AdTargeting): Single<AdManagerAdRequest> {
            if (attachAdId) {
                return UserID.resolveId(context, true)
                    .map { buildRequest(AdManagerAdRequest.Builder(), context, advice, targeting, it) }
            } else {
                return Single.defer { Single.just(buildRequest(AdManagerAdRequest.Builder(), context, advice, targeting)) }
            }
        }

        fun createRequestWithA9(
            context: Context,
            targeting: AdTargeting,
            adSizeList: List<AdSize>
        ): Single<AdManagerAdRequest> {

            // Without A9, an empty builder is used so that both branches below can treat the A9
            // result the same way.
            val a9Request = a9?.createDfpRequest(context, adSizeList)
                ?: Single.defer { Single.just(AdManagerAdRequest.Builder()) }

            if (attachAdId) {
                // zip waits for both the user id and the A9 builder before building, and it fails
                // if either source fails.
                return Single.zip(
                    UserID.resolveId(context, true),
                    a9Request
                ) { uuid, builder ->
                    buildRequest(builder, context, advice, targeting, uuid)
                }
            } else {
                return a9Request.map {
                    buildRequest(it, context, advice, targeting)
                }
            }
        }

        /**
         * This overload adds A9 bids to an already built request. Without A9 the same request is
         * emitted unchanged.
         */
        fun createRequestWithA9(
            context: Context,
            request: AdManagerAdRequest,
            adSizeList: List<AdSize>
        ): Single<AdManagerAdRequest> =
            (a9?.createDfpRequest(context, request, adSizeList)
                ?: Single.defer {
                    Timber.d("""Ads -> a9: Single deffered a9 instance = $a9""")
                    Single.just(request)
                })

        /**
         * The Prebid slot is chosen per ContextId. Without Prebid the incoming request is emitted
         * unchanged.
         */
        fun createRequestWithPrebid(
            contextId: ContextId,
            request: AdManagerAdRequest,
            adSizeList: List<AdSize>
        ): Single<AdManagerAdRequest> =
            (prebid?.loadBannerAdWithAdSize(
                request,
                prebid?.getBannerSlotId(contextId),
                adSizeList
            )
                ?: Single.defer {
                    Timber.d("""Ads -> Prebid: Single deffered prebid instance = $prebid""")
                    Single.just(request)
                })

        /**
         * Applies all targeting to the given builder: user id, location, privacy extras, app
         * advice, categories, segments, content URL, then per-request advice last.
         */
        private fun buildRequest(
            builder: AdManagerAdRequest.Builder,
            context: Context,
            advice: Advice,
            targeting: AdTargeting,
            uuid: String? = null
        ): AdManagerAdRequest =
            with(builder) {

                // The ad id key is added only when a uuid was resolved, which happens only on the
                // attachAdId paths.
                uuid?.run {
                    addCustomTargeting(GOOGLE_USER_AD_KEY, this)
                }

                // Coordinates are sent only when the network enables location and the targeting
                // carries a location.
                if (attachLocation) {
                    targeting.location?.run {
                        addCustomTargeting(LATITUDE_KEY, latitude.toString())
                        addCustomTargeting(LONGITUDE_KEY, longitude.toString())
                    }
                }

                // The same restricted-data-processing value goes into the AdMob extras bundle
                // under both AdUtils.googleRDPKey and "npa".
                AdUtils.getGoogleRDPValue(context).let { rdp ->
                    addNetworkExtrasBundle(
                        AdMobAdapter::class.java,
                        Bundle().apply {
                            putInt(AdUtils.googleRDPKey, rdp)
                            putInt("npa", rdp)
                        }
                    )
                }

                // Missing app settings arrive here as Advice.UNKNOWN_VALUE rather than being
                // omitted.
                addCustomTargeting(DMA_KEY, advice.appDMA)
                addCustomTargeting(POSTAL_CODE_KEY, advice.postalCode)
                addCustomTargeting(APP_NAME_KEY, advice.appName)
                addCustomTargeting(APP_ID_KEY, advice.appId)
                addCustomTargeting(
                    CATEGORY_NAME,
                    AdTargeting.sanitize(targeting.categoryName)
                )
                addCustomTargeting(
                    SUBCATEGORY_NAME,
                    AdTargeting.sanitize(targeting.subcategoryName)
                )

                // Segment keys come from SegmentationManager, whose content depends on the two
                // flags read in Factory.
                advice.segments.forEach { it ->
                    addCustomTargeting(it.key, it.value)
                }

                // Without a content url, fall back to a site query built from the domain
                (targeting.contentUrl
                    .takeIf { !it.isNullOrBlank() }
                    ?: siteDomain?.run { "site:$this ${targeting.subcategoryName}" })
                    ?.run {
                        if (!isNullOrBlank()) setContentUrl(this)
                    }

                // Per-request key/value pairs from the caller's targeting are added after all
                // fixed keys.
                targeting.advice.entries.forEach {
                    addCustomTargeting(it.key, it.value)
                }

                build()
            }

        /**
         * These are the custom-targeting key names sent to the ad server, so renaming one changes
         * what the server receives.
         */
        companion object {
            private const val APP_ID_KEY = "appId"
            private const val APP_NAME_KEY = "appName"
            private const val CATEGORY_NAME = "category"
            private const val DMA_KEY = "appDMA"
            private const val GOOGLE_USER_AD_KEY = "maid";
            private const val LATITUDE_KEY = "lat"
            private const val LONGITUDE_KEY = "long"
            private const val POSTAL_CODE_KEY = "postalCode"
            private const val SUBCATEGORY_NAME = "subcategory"
        }
    }
}
