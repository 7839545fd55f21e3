package com.obdaro.android.data.extensions

import com.obdaro.mlndata.content.SettingRetriever
import com.google.common.collect.ImmutableList

/** The setting's value, or null when the app has no such setting. */
fun SettingRetriever.getSetting(key: String): String? = getSettingForKey(key).orNull()

/** The setting's value through the mapper, or null when the setting is absent or maps to null. */
fun <T> SettingRetriever.getSetting(key: String, mapper: (String) -> T?): T? =
    getSettingForKey(key).orNull()?.let(mapper)

/**
 * Both this function and the extension compile to getSetting(SettingRetriever, String) in one file
 * class; the JvmName avoids that clash.
 */
@JvmName("getSettingOf")
fun getSetting(settings: SettingRetriever, key: String): String? = settings.getSetting(key)

/**
 * ImmutableList.copyOf throws on null elements.
 */
fun <T> immutableCopy(items: Collection<T>): List<T> = ImmutableList.copyOf(items)
