// Stand-in for the GetApps (Xiaomi) install-referrer API, which no registry here serves. AppsFlyer's
// init loads a class that implements this listener; without the type the SDK's start fails. The
// referrer client itself is absent, so AppsFlyer finds no GetApps referrer, as on a phone without it.
package com.miui.referrer.api;

/**
 * Declares no callbacks here, unlike the GetApps library's listener.
 */
public interface GetAppsReferrerStateListener {
}
