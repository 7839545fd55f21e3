/*
 * Builds ad-network metric request URLs and sends them off the calling thread. logSuccess and
 * logFailure pass a status to logAdMetric, which submits a task to the app's shared executor. The
 * task builds the URL from the configured template plus app, phone, location and run data,
 * replaces placeholder tokens for network, status, timestamp, ad type and categories, then sends a
 * blocking GET whose outcome is ignored. When no executor is available, nothing is sent.
 */
package com.obdaro.android.mln.ads.adagogo;

import android.content.Context;

import com.obdaro.android.mln.ads.AdNetworkType;
import com.obdaro.android.mln.application.AppDataUtils;
import com.obdaro.android.ui.application.AppStateManager;
import com.obdaro.android.mln.session.MLNSession;
import com.obdaro.utils.url.ModifiableURL;
import com.google.common.base.Preconditions;

import java.util.concurrent.ExecutorService;

import okhttp3.Response;

import timber.log.Timber;

public class MLNMetricServiceUtils {
  private static final String SALT = "DOAPP_AD_NETWORK_REQUEST_SALT";

  static ModifiableURL getBaseMetricUrl(Context context, String MLNMetricsWebServiceUrl) {
    ModifiableURL url = ModifiableURL.parse(MLNMetricsWebServiceUrl);
    // A template that fails to parse fails here with a NullPointerException carrying the raw URL
    // in its message.
    Preconditions.checkNotNull(url, "Unable to parse url to a ModifiableURL "
        + MLNMetricsWebServiceUrl);
    AppDataUtils.applyAppAndPhoneData(context, url, true);
    AppDataUtils.applyLocationData(url);
    AppDataUtils.applyRunData(url, context);
    return url;
  }

  static ModifiableURL getMLNAdMetricUrl(Context context, AdNetworkType adNetType,
      AdMetricStatus status) {
    // The settings value is optional; when absent, the built-in default URL is used.
    String baseMLNMetricUrl = AppStateManager.INSTANCE.getAppData().getSettings()
        .getSettingForKey("AD_METRICS_WEBSERVICE_URL_4")
        .or("http://admetrics.example/ad_metrics.php");

    ModifiableURL url = getBaseMetricUrl(context, baseMLNMetricUrl);

    MLNSession session = MLNSession.getExistingInstance(context);
    String sessionKey = session.getSessionId();

    String adNetId = adNetType.getValue();
    // Milliseconds since the epoch, written as a decimal string into the _TIMESTAMP_ token.
    final long timestamp = System.currentTimeMillis();

    // The template is expected to hold tokens such as _STATUS_; for logFailure, _STATUS_ becomes
    // "failed".
    url.replaceFirstMatchingValue("_AD_NETWORK_ID_", adNetId);
    url.replaceFirstMatchingValue("_STATUS_", status.getValue());
    url.replaceFirstMatchingValue("_TIMESTAMP_", Long.toString(timestamp));
    return url;
  }

  /**
   * Each status carries the lowercase string sent in the _STATUS_ token, e.g. STATUS_SUCCESS sends
   * "success".
   */
  public enum AdMetricStatus {
    STATUS_REQUESTED("requested"), STATUS_SUCCESS("success"), STATUS_CLICKED("clicked"),
    STATUS_FAILED("failed"), STATUS_ERROR("error");
    private String value;

    AdMetricStatus(String value) {
      this.value = value;
    }

    public String getValue() {
      return value;
    }
  }

  private static void logAdMetric(final Context context, final AdNetworkType adNetwork, final AdMetricStatus status,
      final AdagogoAdType type, final String categoryId, final String subcategoryId) {
    // Settings, session and network work all run inside this task, so callers return right away.
    Runnable r = new Runnable() {
      public void run() {
        ModifiableURL url = getMLNAdMetricUrl(context, adNetwork, status);

        if (url != null) {
          url.replaceFirstMatchingValue("_AD_TYPE_ID_", type.getId());
          url.replaceFirstMatchingValue("_CATEGORY_ID_", categoryId);
          url.replaceFirstMatchingValue("_SUBCATEGORY_ID_", subcategoryId);
          sendMLNAdMetric(url);
        } else {
          Timber.d("FAILED to send: Ad Metric");
        }
      }
    };
    ExecutorService execServ = AppStateManager.INSTANCE.getExecutorService();
    // With no executor the metric is dropped silently.
    if (execServ != null) {
      execServ.submit(r);
    }

  }

  public static void logFailure(Context context, AdNetworkType adNetwork, AdagogoAdType type,
      String categoryId, String subcategoryId) {
    logAdMetric(context, adNetwork, AdMetricStatus.STATUS_FAILED, type, categoryId, subcategoryId);
  }


  public static void logSuccess(Context context, AdNetworkType adNetwork, AdagogoAdType type, String categoryId,
      String subcategoryId) {
    logAdMetric(context, adNetwork, AdMetricStatus.STATUS_SUCCESS, type, categoryId, subcategoryId);
  }

  static void sendMLNAdMetric(ModifiableURL url) {
    try {
      // toBlocking().first() waits on the executor thread for the response; closing the body
      // releases the connection.
      Response r = AppStateManager.INSTANCE.getNetworkService().
          getUrl(url.toString()).toBlocking().first();

      r.body().close();
    } catch (Throwable e) {
      // metrics are best effort; failures are ignored
    }
  }

}
