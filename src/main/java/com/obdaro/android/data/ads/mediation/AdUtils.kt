package com.obdaro.android.data.ads.mediation

import android.content.Context
import com.obdaro.android.ui.settings.views.activity.CcpaActivity

/** Ad request helpers shared by the GAM and VAST networks. */
object AdUtils {

    /** Google's "restricted data processing" key, sent with ad requests. */
    const val googleRDPKey = "rdp"

    /** 1 when the user opted out of the sale of their data (CCPA), else 0. */
    fun getGoogleRDPValue(context: Context): Int = if (CcpaActivity.isOptedOut(context)) 1 else 0
}
