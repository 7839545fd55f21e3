/*
 * Fetches a channel's current weather and its most important unexpired alert of at least moderate
 * severity, and delivers them together as one result on the Android main thread. Impl starts two
 * requests on the service and zips them, then parse checks the required fields and builds a Result
 * or a ServiceError. Each new request or cancel unsubscribes the previous one, so only the latest
 * request can reach its listener.
 */
package com.obdaro.android.domain

import com.obdaro.mlndata.weather.service.WeatherService
import com.obdaro.mlndata.weather.service.data.v1.AlertSeverity
import com.obdaro.mlndata.weather.service.data.v1.CurrentCondition
import com.obdaro.mlndata.weather.service.util.Alerts

import java.util.NoSuchElementException

import kotlin.math.roundToInt

import org.threeten.bp.ZonedDateTime

import rx.Observable
import rx.Single
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers

import timber.log.Timber

interface WeatherAlertConditionsInteractor {
  fun requestAlertConditions(channelId: String, listener: OnAlertConditions)
  fun cancel()

  sealed class AlertConditions {
    // Both temperatures are kept, and getTemp picks the one matching the requested units at
    // display time.
    data class Result(val updateTime: Long, val description: String, val icon: String, val alertTitle: String?,
        private val fahrenheit: Int, private val celsius: Int) : AlertConditions() {
      fun getTemp(units: WeatherService.Units): Int = when (units) {
        WeatherService.Units.IMPERIAL -> fahrenheit
        WeatherService.Units.METRIC -> celsius
      }
    }

    data class ServiceError(val message: String?) : AlertConditions()
  }

  interface OnAlertConditions {
    fun onAlertConditions(alertConditions: AlertConditions)
  }

  class Impl(private val service: WeatherService) : WeatherAlertConditionsInteractor {
    private var subscription: Subscription? = null

    override fun cancel() {
      subscription?.unsubscribe()
      subscription = null
    }

    override fun requestAlertConditions(channelId: String, listener: OnAlertConditions) {
      // Drops any request still in flight, so an older result cannot arrive after a newer one.
      subscription?.unsubscribe()

      val currentConditions = service.getCurrentConditions(channelId).toSingle()
      // Alert failures never fail the whole request, because every error becomes a holder with a
      // null title.
      val alertTitle = service.getAlertsForChannel(channelId)
          .filter(Alerts.filterExpiredAlerts(ZonedDateTime.now()))
          .filter(Alerts.filterMinimumSeverity(AlertSeverity.MODERATE))
          .scan(Alerts.GET_MOST_IMPORTANT)
          .last()
          .map { AlertHolder(it.title) }
          .switchIfEmpty(Observable.just(AlertHolder(null)))
          .toSingle()
          .onErrorReturn {
            // When no alert passes the filters, this exception is the expected case, so only other
            // errors are logged.
            when {
              it !is NoSuchElementException -> Timber.w(it, "Failure while attempting to get alerts")
            }
            return@onErrorReturn AlertHolder(null)
          }

      // Zip waits for both values, and an error from current conditions goes to the error
      // callback.
      val alertConditions = Single
          .zip(currentConditions, alertTitle) { conditions, alert -> parse(conditions, alert) }
          .observeOn(AndroidSchedulers.mainThread())

      subscription = alertConditions.subscribe({ result -> listener.onAlertConditions(result) },
          {
            Timber.w(it, "Error when requesting alert conditions")
            listener.onAlertConditions(AlertConditions.ServiceError(it.message))
          })
    }

    private fun parse(conditions: CurrentCondition, alert: AlertHolder): WeatherAlertConditionsInteractor.AlertConditions {
      val updateTime = conditions.timestamp?.epoch
      val description = conditions.conditions?.label
      val imageUrl = conditions.conditions?.icon?.url
      val fahrenheitTemp = conditions.temperature?.fahrenheitTemp?.roundToInt()
      val celsiusTemp = conditions.temperature?.celsiusTemp?.roundToInt()

      // If any field is null the result is a ServiceError; temperatures are rounded, so 71.6 °F
      // becomes 72.
      return if (updateTime == null
          || description == null
          || imageUrl == null
          || fahrenheitTemp == null
          || celsiusTemp == null) {
        AlertConditions.ServiceError("Invalid response, missing required field")


      } else {
        AlertConditions.Result(updateTime, description, imageUrl, alert.alertTitle, fahrenheitTemp, celsiusTemp)
      }
    }

    // Wraps the optional alert title so that "no alert" can travel through the Rx chain
    private data class AlertHolder(val alertTitle: String?)
  }
}
