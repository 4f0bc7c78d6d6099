/*
 * Declares a Retrofit GET on sdk-mode that returns ConfigResponse as an Observable. Retrofit
 * leaves out the version or platform query when that argument is null.
 */
package vn.garritia.sdk.data.remote.annoucement

import io.reactivex.rxjava3.core.Observable
import retrofit2.http.GET
import retrofit2.http.Query
import vn.garritia.sdk.data.model.ConfigResponse

interface AnnoucementApi {
    @GET("sdk-mode")
    fun getConfig(
        @Query("clientId") clientId: String,
        @Query("version") appVersion: String?,
        @Query("platform") appPlatform: String?,
        @Query("sdkMode") sdkMode: String
    ): Observable<ConfigResponse>
}
