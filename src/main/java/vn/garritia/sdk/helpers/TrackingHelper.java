/*
 * Sends analytics events to the SDK backend and, unless an event is internal, to AppsFlyer and
 * Firebase Analytics, while Facebook logging is gated by a flag held at "false". The constructor
 * turns off Facebook auto-initialisation and starts AppsFlyer with a conversion listener that
 * stores the attribution status, media source and campaign in preferences, plus a deep-link
 * subscriber that only logs. The per-provider switches are read from preferences when the instance
 * is built and again in updateConfigMode. logEvent sends whatever mode and client id setMode last
 * stored; both stay null until setMode is called.
 */
package vn.garritia.sdk.helpers;

import android.app.Application;
import android.os.Bundle;
import android.util.Log;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.appsflyer.deeplink.DeepLink;
import com.appsflyer.deeplink.DeepLinkResult;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;

import io.reactivex.rxjava3.schedulers.Schedulers;

import java.math.BigDecimal;
import java.util.Currency;
import java.util.Map;
import java.util.Objects;

import vn.garritia.sdk.VS;
import vn.garritia.sdk.data.local.PreferenceUtils;
import vn.garritia.sdk.data.remote.track.TrackingEventRequest;
import vn.garritia.sdk.data.remote.track.TrackingService;

public class TrackingHelper {
  private final Application mApplication;

  private AppEventsLogger fbLogger;
  private final String TAG = "VIHUB";

  VS.SdkMode sdkMode;
  String clientId;

  /**
   * Field initialisers run before the constructor body, so prefs and the switches below are
   * already filled in when the constructor calls iniAppsFlyerTracking.
   */
  PreferenceUtils prefs = VS.Companion.getInstance().getPref();

  /**
   * AppsFlyer start-up is skipped only on an exact "false", but afLogEvent sends only on an exact
   * "true", so any other stored value starts the SDK without logging events through it.
   */
  String allowAppsFlyer = prefs.getString("tracking_appsflyer");
  String allowFirebase = prefs.getString("tracking_firebase_analytics");
  /**
   * The Facebook paths run only when this is not "false", and nothing in this class reassigns it,
   * so initFacebookTracking, fbLogEvent and fbLogPurchase return at once.
   */
  String allowFacebook = "false";

  public TrackingHelper(Application application, String afKey, boolean isDebug) {
    this.mApplication = application;

    // With auto-init off, the Facebook SDK starts only through fullyInitialize in
    // initFacebookTracking.
    FacebookSdk.setAutoInitEnabled(false);
    FacebookSdk.setAutoLogAppEventsEnabled(false);
    FacebookSdk.setAdvertiserIDCollectionEnabled(true);

    iniAppsFlyerTracking(afKey, isDebug);
  }

  /**
   * A null argument keeps the previous value, so the mode and the client id can be updated
   * separately.
   */
  public void setMode(VS.SdkMode sdkMode, String clientId) {
    if (sdkMode != null) {
      this.sdkMode = sdkMode;
    }
    if (clientId != null) {
      this.clientId = clientId;
    }
  }

  /**
   * Only the switches are refreshed; AppsFlyer start-up is not redone, so enabling it later
   * affects only afLogEvent.
   */
  public void updateConfigMode() {
    allowAppsFlyer = prefs.getString("tracking_appsflyer");
    allowFirebase = prefs.getString("tracking_firebase_analytics");
  }

  private void initFacebookTracking() {
    if (allowFacebook.equals("false") || mApplication == null) {
      return;
    }
    FacebookSdk.fullyInitialize();
    AppEventsLogger.activateApp(mApplication);
    fbLogger = AppEventsLogger.newLogger(mApplication);
  }

  private void iniAppsFlyerTracking(String key, boolean isDebug) {
    // Start-up is skipped when the switch is "false", the key is empty, or there is no
    // application.
    if (allowAppsFlyer.equals("false") || key.isEmpty() || mApplication == null) {
      return;
    }

    AppsFlyerLib.getInstance().setDebugLog(isDebug);
    AppsFlyerLib.getInstance().init(key, new AppsFlyerConversionListener() {
      @Override
      public void onConversionDataSuccess(Map<String, Object> map) {
        try {
          PreferenceUtils prefs = VS.Companion.getInstance().getPref();

          // A missing af_status makes requireNonNull throw, which the catch below logs, so nothing
          // is saved.
          String afStatus = Objects.requireNonNull(map.get("af_status")).toString();
          prefs.saveString("key_af_status", afStatus);

          // Organic installs clear any stored source and campaign. Otherwise both values are read
          // before either is saved, so if one is missing neither is written, though af_status is
          // already stored.
          if (afStatus.equals("Organic")) {
            prefs.remove("key_media_source");
            prefs.remove("key_campaign");
          } else {
            String media_source = Objects.requireNonNull(map.get("media_source")).toString();
            String campaign = Objects.requireNonNull(map.get("campaign")).toString();
            prefs.saveString("key_media_source", media_source);
            prefs.saveString("key_campaign", campaign);

            Log.i(TAG, "AF Status::" + afStatus + "::MediaSource::" + media_source + "::Campaign::" + campaign);
          }

        } catch (Exception ex) {
          Log.e(TAG, "onConversionDataSuccess ERR::" + ex.getMessage());
        }
      }

      @Override
      public void onConversionDataFail(String err) {
        Log.e(TAG, "Error onConversionDataFail::" + err);
      }

      @Override
      public void onAppOpenAttribution(Map<String, String> map) {
        for (String atb : map.keySet()) {
          Log.d(TAG, "ATB::" + atb + " = " + map.get(atb));
        }
      }

      @Override
      public void onAttributionFailure(String err) {
        Log.e(TAG, "Attribution Error: " + err);
      }
    }, mApplication);

    // start must follow init, which registers the key and the listener.
    AppsFlyerLib.getInstance().start(mApplication);

    AppsFlyerLib.getInstance().subscribeForDeepLink(this::onDeepLinkResult);
  }
  /**
   * Only logs the outcome. A failure in toString on a found link is caught and logged as null
   * data.
   */
  private void onDeepLinkResult(DeepLinkResult deepLinkResult) {
    DeepLinkResult.Status dlStatus = deepLinkResult.getStatus();

    Log.i(TAG, "DeepLinking::" + dlStatus);

    if (dlStatus == DeepLinkResult.Status.FOUND) {
      Log.d(TAG, "Deep link found");
      DeepLink deepLinkObj = deepLinkResult.getDeepLink();

      try {
        Log.d(TAG, "The DeepLink data is: " + deepLinkObj.toString());
      } catch (Exception e) {
        Log.d(TAG, "DeepLink data came back null");
      }
    } else if (dlStatus == DeepLinkResult.Status.NOT_FOUND) {
      Log.d(TAG, "Deep link not found");
    } else {
      DeepLinkResult.Error dlError = deepLinkResult.getError();
      Log.d(TAG, "There was an error getting Deep Link data: " + dlError.toString());
    }
  }

  private void fbLogEvent(String eventName, Bundle params) {
    if (allowFacebook.equals("false")) {
      return;
    }

    fbLogger.logEvent(eventName, params);
  }

  private void fbLogPurchase(String currency, long amount, Bundle params) {
    if (allowFacebook.equals("false")) {
      return;
    }

    // The amount is passed as a whole-unit BigDecimal, and Currency.getInstance throws
    // IllegalArgumentException for a code that is not ISO 4217.
    fbLogger.logPurchase(BigDecimal.valueOf(amount), Currency.getInstance(currency), params);
  }

  private void afLogEvent(String eventName, Map<String, Object> params) {
    if (mApplication == null)
      return;

    if (allowAppsFlyer.equals("true")) {
      AppsFlyerLib.getInstance().logEvent(mApplication, eventName, params);
    }
  }

  private void faLogEvent(String eventName, Map<String, Object> params) {
    if (mApplication == null || !"true".equals(allowFirebase)) {
      return;
    }

    // Logging happens only when a FirebaseApp has been initialised, so FirebaseAnalytics is never
    // requested for an app without Firebase set up.
    if (!FirebaseApp.getApps(mApplication).isEmpty()) {
      Bundle bundleParams = mapToBundle(params);
      FirebaseAnalytics.getInstance(mApplication).logEvent(eventName, bundleParams);
    }
  }

  /**
   * Known boxed types keep their type, other non-null values become strings, and null values are
   * dropped; for example {"level": 5, "score": 1.5f, "tag": null} gives int level and float score,
   * with no tag.
   */
  private Bundle mapToBundle(Map<String, Object> data) {
    Bundle bundle = new Bundle();

    for (Map.Entry<String, Object> entry : data.entrySet()) {
      String key = entry.getKey();
      Object value = entry.getValue();
      if (value instanceof String) {
        bundle.putString(key, (String) value);
      } else if (value instanceof Integer) {
        bundle.putInt(key, (Integer) value);
      } else if (value instanceof Long) {
        bundle.putLong(key, (Long) value);
      } else if (value instanceof Double) {
        bundle.putDouble(key, (Double) value);
      } else if (value instanceof Float) {
        bundle.putFloat(key, (Float) value);
      } else if (value instanceof Boolean) {
        bundle.putBoolean(key, (Boolean) value);
      } else if (value != null) {
        bundle.putString(key, value.toString());
      }
    }

    return bundle;
  }

  /**
   * The backend call runs on the io scheduler and is fire-and-forget: completion is ignored and
   * errors are only logged. It carries the stored access_token as a Bearer header, and afterwards
   * the external providers receive the same name and params.
   */
  public void logEvent(String eventName, Map<String, Object> params, boolean isInternal) {
    TrackingEventRequest trackingEventRequest = new TrackingEventRequest(clientId, eventName, params);
    TrackingService.INSTANCE.createTrackingApi(sdkMode)
        .trackEvent("Bearer " + prefs.getString("access_token"), trackingEventRequest)
        .subscribeOn(Schedulers.io())
        .subscribe(
            () -> {},
            throwable -> Log.e("Tracking", "trackEvent error", throwable)
        );

    // Internal events are only sent to the SDK backend
    if (isInternal)
      return;

    afLogEvent(eventName, params);
    faLogEvent(eventName, params);
  }
}
