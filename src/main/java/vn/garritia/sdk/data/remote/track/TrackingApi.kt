/*
 * Declares the event POST. The Completable completes on a 2xx reply and fails otherwise, and the
 * token is sent verbatim as the Authorization header.
 */
package vn.garritia.sdk.data.remote.track

import io.reactivex.rxjava3.core.Completable
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.POST

interface TrackingApi {
    @POST("v1/tracking")
    fun trackEvent(
        @Header("Authorization") token: String,
        @Body requestBody: TrackingEventRequest
    ): Completable
}
