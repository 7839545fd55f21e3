/*
 * Chooses a weather radar provider from a JSON setting and builds the fragment that shows radar
 * for a channel. The Loader parses the "WEATHER_PROVIDER_CONFIG" setting into ConfigData and maps
 * its provider name to ProviderName. For BARON it fetches a product config before building Barons,
 * and every other outcome ends as Wsi. The chosen provider is wrapped in a LoadingResult that
 * carries a WeatherModule.RadarProviderApplier. Building a Barons sets keys on the process-wide
 * APIClient singleton, so the most recently built instance decides which keys it holds.
 */
package com.obdaro.android.mln.weather.radar

import androidx.fragment.app.Fragment
import com.baronservices.velocityweather.Core.APIClient
import com.obdaro.android.data.extensions.getSetting
import com.obdaro.android.di.WeatherModule
import com.obdaro.android.domain.loading.LoadingResult
import com.obdaro.android.mln.weather.radar.barons.BaronsProductConfig
import com.obdaro.android.mln.weather.radar.barons.mvp.BaronsRadarFragment
import com.obdaro.android.mln.weather.radar.twc.TwcRadarFragment
import com.obdaro.android.ui.utils.ElapsedTime
import com.obdaro.mlndata.content.SettingRetriever
import com.obdaro.mlndata.network.OkNetwork
import com.obdaro.mlndata.network.util.OkUtil
import com.google.gson.annotations.Expose
import rx.Observable
import timber.log.Timber

sealed class RadarProvider {

    class Wsi(val apiKey: String) : RadarProvider()

    class Barons(val productConfig: BaronsProductConfig, accessKey: String, secretKey: String) : RadarProvider() {
        init {
            // Setting the keys is a side effect of construction, so just creating a Barons changes
            // global client state.
            APIClient.getInstance().setKeyAndSecret(accessKey, secretKey)
        }
    }

    fun newRadarFragment(channelId: String): Fragment {
        // Because the class is sealed, this when covers every case without an else branch; only
        // Wsi passes a key to its fragment.
        return when (this) {
            is Wsi -> TwcRadarFragment.newInstance(this.apiKey, channelId)
            is Barons -> BaronsRadarFragment.newInstance(channelId)
        }
    }

    data class ConfigData(
            @Expose
            val provider: String?,
            @Expose
            val providerData: Data?
    ) {
        data class Data(
                @Expose
                val accessKey: String?,
                @Expose
                val secretKey: String?
        )
    }

    enum class ProviderName {
        BARON,
        WSI
    }

    object Loader {

        @JvmStatic
        fun loadProvider(network: OkNetwork, settings: SettingRetriever, module: WeatherModule): Observable<LoadingResult> {
            val rawConfig = settings.getSetting("WEATHER_PROVIDER_CONFIG")
            val configData = rawConfig?.let {
                try {
                    // JSON that cannot be parsed, or any exception here, leaves configData null,
                    // which later falls through to Wsi with an empty key.
                    OkUtil.gson().fromJson(rawConfig, ConfigData::class.java)
                } catch (throwable: Throwable) {
                    null
                }
            }

            val providerType = configData?.provider?.let { name: String ->
                try {
                    // valueOf needs an exact, case-sensitive match, so "baron" or "BARONS" throws,
                    // becomes null and is handled as WSI.
                    ProviderName.valueOf(name)
                } catch (iae: IllegalArgumentException) {
                    null
                }
            }

            val providerCreation = when (providerType) {
                ProviderName.BARON -> {
                    Timber.d("Will create Barons RadarProvider")
                    // ProviderData, accessKey and secretKey must all be non-null; if any is null
                    // the chain yields null and the elvis emits an error, which onErrorReturn then
                    // turns into a Wsi.
                    configData?.providerData?.let { providerData: ConfigData.Data ->
                        providerData.accessKey?.let { accessKey: String ->
                            providerData.secretKey?.let { secretKey: String ->
                                BaronsProductConfig.getConfig(network, accessKey)
                                        .map<RadarProvider> { productConfig: BaronsProductConfig ->
                                            RadarProvider.Barons(productConfig, accessKey, secretKey)
                                        }.toObservable()
                            }
                        }
                    } ?: Observable.error<RadarProvider>(IllegalStateException("Unable to create Barons radar with invalid config $rawConfig"))
                }
                // The Wsi key comes from providerData.accessKey, so
                // {"provider":"WSI","providerData":{"accessKey":"k"}} gives Wsi("k").
                ProviderName.WSI, null -> {
                    Timber.d("Using WSI Radar provider")
                    // The empty stream makes first() fail with NoSuchElementException, and that
                    // error is what routes this case into onErrorReturn.
                    Observable.empty<RadarProvider>()
                }
            }

            // Any failure (or no Barons provider at all) falls back to the WSI provider
            return providerCreation.first()
                    .onErrorReturn { _: Throwable ->
                        RadarProvider.Wsi(configData?.providerData?.accessKey ?: "")
                    }
                    .map { provider: RadarProvider ->
                        LoadingResult(
                                "RadarProviderLoader",
                                ElapsedTime.getTime(),
                                WeatherModule.RadarProviderApplier(module, provider)
                        )
                    }
        }
    }
}
