package com.obdaro.android.di

import com.obdaro.mlndata.compliance.ccpa.CcpaConfiguration

/**
 * The ComplianceModule holds the app's privacy compliance configuration, the CcpaConfiguration
 * that decides whether the CCPA screens and privacy controls are shown.
 */
class ComplianceModule(val ccpaConfig: CcpaConfiguration)
