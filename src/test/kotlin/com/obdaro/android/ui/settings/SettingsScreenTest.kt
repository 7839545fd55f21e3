package com.obdaro.android.ui.settings

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import com.obdaro.android.data.preferences.UserPreferenceRepository
import com.obdaro.android.data.settings.model.VideoAutoPlayType
import com.obdaro.android.data.settings.model.WeatherUnitType
import com.obdaro.android.domain.LoadAutoPlaySettingUseCase
import com.obdaro.android.domain.LoadDisplayAppearanceUseCase
import com.obdaro.android.domain.SaveAutoPlaySettingUseCase
import com.obdaro.android.domain.SaveDisplayAppearanceUseCase
import com.obdaro.android.ui.application.AppStateManager
import com.obdaro.android.ui.application.ModuleManager
import com.obdaro.android.ui.settings.viewmodel.SettingsViewModel
import com.obdaro.android.ui.settings.views.composables.SettingsScreen
import com.obdaro.android.ui.splash.idleUntil
import com.obdaro.android.ui.splash.view.AppLoadingActivity
import com.obdaro.android.ui.utils.composables.IxroTorTheme
import com.obdaro.mlndata.weather.service.WeatherService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.contentserver.ContentServer

@RunWith(RobolectricTestRunner::class)
class SettingsScreenTest {
    private lateinit var server: ContentServer

    @Before
    fun loadTheSampleApp() {
        server = ContentServer.start(0)
        System.setProperty("mln.content.server", server.baseUrl())
        AppStateManager.isLoadingComplete = false
        val loading = Robolectric.buildActivity(AppLoadingActivity::class.java).setup().get()
        idleUntil { loading.isFinishing }
        assertTrue(AppStateManager.isLoadingComplete)
    }

    @After
    fun stopServer() = server.stop()

    private fun newViewModel(): SettingsViewModel {
        val repository = UserPreferenceRepository()
        return SettingsViewModel(
            LoadAutoPlaySettingUseCase(repository), SaveAutoPlaySettingUseCase(repository),
            LoadDisplayAppearanceUseCase(repository), SaveDisplayAppearanceUseCase(repository))
    }

    /** The texts the Compose screen shows, read from its semantics. */
    private fun shownTexts(view: View): List<String> {
        if (view is ViewRootForTest) {
            val texts = mutableListOf<String>()
            fun walk(node: SemanticsNode) {
                node.config.getOrElseNullable(SemanticsProperties.Text) { null }?.forEach { texts.add(it.text) }
                node.children.forEach(::walk)
            }
            walk(view.semanticsOwner.unmergedRootSemanticsNode)
            return texts
        }
        return (view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { shownTexts(group.getChildAt(it)) } }
            ?: emptyList()
    }

    @Test
    fun theScreenShowsItsRowsAndCelsiusAndWifiOnlyAreSaved() {
        val context = RuntimeEnvironment.getApplication()
        val viewModel = newViewModel()
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent { IxroTorTheme { SettingsScreen(viewModel = viewModel) } }
        shadowOf(Looper.getMainLooper()).idle()
        val texts = shownTexts(activity.window.decorView)
        // The list composes the rows that fit on the screen.
        assertTrue(texts.toString(), texts.containsAll(listOf("Push Settings", "Display Appearance", "System default",
            "Auto-play Videos", "Enabled", "Weather Units", "Fahrenheit", "Help")))
        assertEquals(WeatherUnitType.FAHRENHEIT, viewModel.uiState.weatherUnitTypeSate)

        // The rows open the dialogs; the dialogs save the chosen option's position.
        viewModel.uiState.showWeatherUnitDialog = true
        assertTrue(viewModel.uiState.isWeatherUnitModalVisible)
        viewModel.saveWeatherUnitSetting(context, 0)
        viewModel.saveAutoPlayVideosSetting(context, 1)

        assertEquals(WeatherService.Units.METRIC, ModuleManager.weatherModule.state.temperatureUnit)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(shownTexts(activity.window.decorView).containsAll(listOf("Celsius", "Wi-Fi only")))
        val reopened = newViewModel()
        reopened.loadAutoPlayVideoInitialValue(context)
        assertEquals(WeatherUnitType.CELSIUS, reopened.uiState.weatherUnitTypeSate)
        assertEquals(VideoAutoPlayType.WIFI_ONLY, reopened.uiState.videoAutoPlayState)
    }
}
