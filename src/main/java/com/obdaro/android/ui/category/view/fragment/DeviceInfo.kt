package com.obdaro.android.ui.category.view.fragment

import android.content.Context
import android.os.Build
import android.provider.Settings
import android.util.Log
import com.obdaro.android.mln.session.MLNSession

/**
 * Values describing the app and the device.
 */
class DeviceInfo(private val context: Context) {

    /**
     * The ID number associated with the app.
     */
    fun getAppId(): String {
        return "YOUR_APP_ID"
    }

    /**
     * The brand and model of the device.
     */
    fun getDeviceDesc(): String {
        return Build.MANUFACTURER + " " + Build.MODEL
    }

    /**
     * The version of the operating system.
     */
    fun getDeviceVersion(): String {
        return Build.VERSION.RELEASE
    }

    /**
     * The session ID of the current run.
     */
    fun getRunId(): String {
        // This asks for a new session instance on every call, so each call can return a different
        // run ID.
        return MLNSession.getNewInstance(context).sessionId.toString()
    }

    /**
     * The Android ID of the device.
     */
    fun getDeviceUUID(): String {

        // ANDROID_ID is scoped per device and signing key, and it changes after a factory reset.
        return Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
    }

    /**
     * The version of the app.
     */
    fun getAppVersion(): String {
        return "v5.12.12(v5.12.12)"
    }


    /**
     * The web service version.
     */
    fun getWsVersion(): String {
        return "4"
    }

    /**
     * Debug-level logging; the output includes the device's Android ID and a new run ID.
     */
    fun logDeviceInfo() {
        Log.d("DeviceInfo", "APP_ID: ${getAppId()}")
        Log.d("DeviceInfo", "APP_VERSION: ${getAppVersion()}")
        Log.d("DeviceInfo", "DEVICE_VERSION: ${getDeviceVersion()}")
        Log.d("DeviceInfo", "DEVICE_DESC: ${getDeviceDesc()}")
        Log.d("DeviceInfo", "runId: ${getRunId()}")
        Log.d("DeviceInfo", "ws version: ${getWsVersion()}")
        Log.d("DeviceInfo", "device uuid : ${getDeviceUUID()}")
    }

}
