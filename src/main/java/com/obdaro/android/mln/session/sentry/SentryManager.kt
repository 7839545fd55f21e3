/*
 * Sends crash reports and log output to Sentry for the app. configureSentry must run first. It
 * starts the Sentry client, tags both the context and the client with build and device details,
 * wraps the given thread's crash handler once, and plants a SenTree. When that thread throws
 * without catching, the handler builds a fatal event. The message, transaction, stack queue and
 * fingerprint come from the throwable's frames whose classes match the two package patterns.
 * Weather and push channel extras are added once app loading is done, and release and environment
 * are copied from the stored client before capture. isValidVersion is a separate helper that
 * compares four-part version numbers.
 */
package com.obdaro.android.mln.session.sentry

import android.content.Context
import android.os.Build
import com.obdaro.android.data.weather.CurrentWeatherState
import com.obdaro.android.di.PushModule
import com.obdaro.android.di.WeatherModule
import com.obdaro.android.ui.application.AppStateManager
import com.obdaro.android.ui.application.ModuleManager
import com.obdaro.android.ui.test.utils.DebugUtils
import com.obdaro.mlndata.channels.topics.TopicChannel
import com.obdaro.mlndata.channels.weather.WeatherContentChannel
import com.google.common.base.Predicate
import io.sentry.Sentry
import io.sentry.android.AndroidSentryClientFactory
import io.sentry.event.Breadcrumb
import io.sentry.event.Event
import io.sentry.event.EventBuilder
import io.sentry.event.User
import io.sentry.event.interfaces.ExceptionInterface
import io.sentry.event.interfaces.SentryException
import java.util.ArrayDeque
import java.util.regex.Pattern
import kotlin.math.min
import rx.exceptions.CompositeException
import timber.log.Timber

class SentryManager {
    companion object {

        /**
         * Id of the thread whose handler was wrapped. It is non-null after the first
         * configureSentry call, so later calls don't wrap again.
         */
        private var threadId: Long? = null

        @JvmStatic
        fun isValidVersion(minVersion: String?, appVersion:String?): Boolean {
            // without a minimum version every version is valid
            if (minVersion==null) {
                return true
            }

            // a minimum version is required, so a missing app version is invalid
            if (appVersion==null) {
                return false
            }

            val minVersion = versionRegex.find(minVersion)?.value
            val version = versionRegex.find(appVersion)?.value
            if (minVersion == null || version == null) {
                // requires version here, so null is invalid
                return false
            }

            val partOrder = version.split(".").map { it.toBigInteger() }
                    .zip(minVersion.split(".").map { it.toBigInteger() })
                    .map { it.first.compareTo(it.second) }
                    .firstOrNull { it != 0 } ?: 0
            return partOrder >= 0
        }

        @JvmStatic
        fun configureSentry(context: Context, dsn: String, thread: Thread) {

            // setup sentry
            Sentry.init(dsn, AndroidSentryClientFactory(context))
            val appId = "1316"
            val appVersionName = "v5.12.12(v5.12.12)"

            // Tags / metadata
            val versionParts = appVersionName.split(".")
            val shortVersionName =
                    versionParts.subList(0, min(3, versionParts.size)).joinToString(".")
            // linkedMapOf keeps insertion order and is mutable, so DebugAppId can be added below
            // and the same map is handed to both the context and the stored client.
            val sentryContextTags = linkedMapOf(
                    "AppId" to appId,
                    "AppName" to "Sample Daily",
                    "BuildDate" to "December 06 2024",
                    "BuildNumber" to 4908077.toString(),
                    "DeviceBrand" to Build.BRAND,
                    "DeviceType" to Build.DISPLAY,
                    "AndroidApi" to Build.VERSION.SDK_INT.toString(),
                    "MajorRelease" to shortVersionName)

            val currentAppId = AppStateManager.getAppId()
            if (appId != currentAppId) {
                // add debugId if different from the build appId
                sentryContextTags["DebugAppId"] = currentAppId
            }

            Sentry.getContext().apply {
                // remove default tags we don't need
                clearTags()

                //add custom tags
                sentryContextTags.forEach {
                    addTag(it.key, it.value)
                }

                user = User(null,null,null,null)
            }


            // set additional context values
            Sentry.getStoredClient().apply {
                release = appVersionName
                dist = "1"
                environment = shortVersionName
                setTags(sentryContextTags)
            }

            // Create one sentryExceptionHandler to wrap upstream exception handler
            if (threadId == null) {
                // Only the first call wraps a handler. The previous handler, which may be null, is
                // kept so each crash still reaches it after being reported.
                threadId = thread.id
                val oeh = thread.uncaughtExceptionHandler
                thread.uncaughtExceptionHandler = IxrotorCrashHandler(oeh)

            }
            // plant the new timber tree
            Timber.plant(SenTree())
        }

        @JvmStatic
        fun addBreadcrumb(crumble: Breadcrumb) = Sentry.getContext().recordBreadcrumb(crumble)

        @JvmStatic
        private fun setChannelExtras(eventBuilder: EventBuilder, wxModule: WeatherModule, pushModule: PushModule) {
            // The cast and the !! calls below throw if the state has another type or a channel is
            // absent. The resolved location channel wins over the default one, and a channel the
            // user activated wins over the detected channel's id.
            val weatherState = wxModule.state as CurrentWeatherState
            val detectedChannel = when {
                weatherState.resolvedLocationChannel.isPresent ->
                    weatherState.resolvedLocationChannel.get()!!
                else -> weatherState.defaultChannel!!
            }

            val selectedChannelId = when {
                weatherState.userActivatedChannelId.isPresent ->
                    weatherState.userActivatedChannelId.get()!!
                else -> detectedChannel.id!!
            }

            val pushState = pushModule.pushManager

            val isGlobalPush = pushState.isPushEnabled
            eventBuilder.withExtra("PushEnabled", isGlobalPush)

            // One line per weather subscription, subscribed or not, showing both the channel's and
            // the user's push flag. It is added as an extra only when non-empty.
            val wxSubscriptionsSequence = pushState.weatherManager.allSubscriptions
                    .map {
                        val wxCh = it.channel as WeatherContentChannel
                        "${wxCh.name} (${wxCh.id}) channelPush:${wxCh.isPushEnabled}, userPush:${it.isSubscribed}"
                    }

            eventBuilder.withExtra("DetectedChannel", "${detectedChannel.name} (${detectedChannel.id}) channelPush:${detectedChannel.isPushEnabled}")
            eventBuilder.withExtra("SelectedChannelId", selectedChannelId)

            if (wxSubscriptionsSequence.isNotEmpty()) {
                eventBuilder.withExtra("WeatherChannels", wxSubscriptionsSequence)
            }

            // Topic subscriptions are listed only when the user is subscribed, so userPush always
            // reads true here. The extra is skipped if none remain.
            pushState.topicManager.allSubscriptions
                    .mapNotNull {
                        val ch = it.channel as TopicChannel
                        when {
                            it.isSubscribed -> "${ch.name} (${ch.id}) userPush:${it.isSubscribed}"
                            else -> null
                        }
                    }
                    .also {
                        if (it.isNotEmpty()) {
                            eventBuilder.withExtra("TopicChannels", it)
                        }
                    }
        }

        @JvmStatic
        private fun setThrowableData(eventBuilder: EventBuilder, throwable: Throwable) {
            with(eventBuilder) {

                // set readable name and culprit
                withMessage(throwable.message)
                getTransactionName(throwable)?.let {
                    withTransaction(it)
                }

                // raw stack traces
                val exceptionQueue = SentryException.extractExceptionQueue(throwable)
                // The queue is copied in reversed order into the ArrayDeque that
                // ExceptionInterface takes. The !! requires extractExceptionQueue to return a
                // queue.
                withSentryInterface(ExceptionInterface(ArrayDeque<SentryException>().apply {
                    addAll(exceptionQueue!!.reversed())
                }))

                // Group crashes by exception type and the culprit in our code
                getFingerprints(throwable)?.let {
                    withFingerprint(it)
                }

                // on OOM add more information
                if (throwable is OutOfMemoryError) {
                    // Heap details are attached only for OutOfMemoryError, and only when
                    // DebugUtils returns some.
                    DebugUtils.getHeapDebugInfo()?.let {
                        // if oom, we can give some missing info
                        withExtra("Heap Info", it)
                    }
                }
            }
        }

        @JvmStatic
        private fun getTransactionName(throwable: Throwable): String? {
            // A non-composite throwable takes its first culprit, the topmost matching frame of the
            // outermost throwable, or null if no frame matches.
            return when (throwable) {
                is CompositeException -> {
                    // the last exception with a culprit names the transaction
                    var name: String? = null
                    throwable.exceptions.forEach {
                        val culprits = getCulprits(it!!)
                        if (culprits.isNotEmpty()) {
                            name = culprits[0]
                        }
                    }
                    name
                }
                else -> {
                    getCulprits(throwable).firstOrNull()
                }
            }
        }



        @JvmStatic
        private val DOAPP_REGEX: Pattern = Pattern.compile("com.obdaro.*")
        @JvmStatic
        private val NCS_REGEX: Pattern = Pattern.compile("com.ixrotor.*")

        @JvmStatic
        private fun getCulprits(throwable: Throwable?): List<String> {
            // Frames are collected from the throwable and then from each cause in turn, top of
            // each stack first, formatted as Class.method (File:line). A null throwable gives an
            // empty list.
            val traces = mutableListOf<String>()

            val packageFilter = Predicate<String?> {
                // The dots are unescaped regex wildcards, so any class name starting with "com",
                // any single character, then "obdaro" or "ixrotor" matches.
                !it.isNullOrBlank() && (DOAPP_REGEX.matcher(it).matches() || NCS_REGEX.matcher(it).matches())
            }

            var cause = throwable
            while(cause != null) {
                cause.stackTrace.forEach {
                    if (packageFilter.apply(it.className)) {
                        traces.add("${it.className}.${it.methodName} (${it.fileName}:${it.lineNumber})")
                    }
                }
                cause = cause.cause
            }

            return traces
        }


        @JvmStatic
        private fun getFingerprints(throwable: Throwable): List<String>? {
            // Group crashes by exception type and the culprit in our code

            val collector = mutableListOf<String>()

            // Each culprit frame yields one fingerprint part. For example, an
            // IllegalStateException with frames in a.B.run and a.C.call gives
            // "IllegalStateException from a.B.run (B.kt:10)" plus one part for a.C.call. For a
            // CompositeException, each inner exception's own class name is used instead.
            when (throwable) {
                is CompositeException -> {
                    throwable.exceptions
                            .flatMap { ex ->
                                getCulprits(ex).map { culprit ->
                                    "${ex.javaClass.simpleName} from $culprit"
                                }
                            }.let {
                                collector.addAll(it)
                            }
                }
                else -> {
                    getCulprits(throwable)
                            .map { culprit -> "${throwable.javaClass.simpleName} from $culprit" }
                            .let {  collector.addAll(it) }
                }
            }

            // With no matching frame anywhere, the outer throwable's top frame, without a line
            // number, forms the single part.
            if (collector.isEmpty()) {
                // Ensure that we collect crashes that could not have any culprit in our code (low heap, ANR, etc)
                throwable.stackTrace.getOrNull(0)?.let {
                    collector.add("${throwable.javaClass.simpleName} : ${it.className}.${it.methodName} (${it.fileName})")
                }
            }

            // Returns null rather than an empty list when not even a top frame exists, so
            // setThrowableData skips withFingerprint.
            return when {
                collector.isEmpty() -> {
                    null
                }
                else -> {
                    collector
                }
            }
        }

        /**
         * Four dot-separated digit groups. Although declared after isValidVersion, it is
         * initialised with the companion before any call can use it.
         */
        @JvmStatic
        private val versionRegex = "[0-9]+\\.[0-9]+\\.[0-9]+\\.[0-9]+".toRegex()
    }

    /**
     * Wraps the thread's previous handler. It captures the crash to Sentry first, then passes the
     * same thread and throwable on unchanged.
     */
    private class IxrotorCrashHandler(val defaultHandler: Thread.UncaughtExceptionHandler?) : Thread.UncaughtExceptionHandler {
        override fun uncaughtException(mThread: Thread, throwable: Throwable) {

            // Build a fatal event for the crash
            val eventBuilder = EventBuilder()
            eventBuilder.withLevel(Event.Level.FATAL)
            setThrowableData(eventBuilder, throwable)

            // Channel extras read the weather and push modules, which are touched only after app
            // loading has completed.
            if (AppStateManager.isLoadingComplete) {
                setChannelExtras(eventBuilder, ModuleManager.weatherModule, ModuleManager.pushModule)
            }

            val storedClient = Sentry.getStoredClient()
            // Applies the client's builder helpers. Release and environment are then taken from
            // the values configureSentry set on the stored client.
            storedClient.runBuilderHelpers(eventBuilder)

            with(eventBuilder) {
                withRelease(storedClient.release)
                withEnvironment(storedClient.environment)
            }

            // let sentry write the crash
            Sentry.capture(eventBuilder.build())

            // invoke default handler if this one exists
            defaultHandler?.uncaughtException(mThread, throwable)
        }

    }
}
