/*
 * Hilt module in the singleton component that supplies the data repositories; the providers are
 * unscoped, so each injection builds a new instance.
 */
package com.obdaro.android.di

import com.obdaro.android.data.preferences.UserPreferenceRepository
import com.obdaro.android.data.privacymanager.PrivacyManagementProviderRepository
import com.obdaro.android.data.privacymanager.onetrust.OneTrustRepository
import com.obdaro.android.data.tester.TesterRepository
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent

@Module
@InstallIn(SingletonComponent::class)
object RepositoryModule {
    @Provides
    fun provideTesterRepository(): TesterRepository = TesterRepository()

    @Provides
    fun provideUserPreferenceRepository(): UserPreferenceRepository = UserPreferenceRepository()

    /**
     * Always OneTrust, with no setting read here.
     */
    @Provides
    fun providesPrivacyManagementProvider(): PrivacyManagementProviderRepository = OneTrustRepository()
}
