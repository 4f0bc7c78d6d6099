/*
 * Builds a TrackingApi whose base URL depends on the SDK mode. It uses Gson, an RxJava 3 adapter
 * and an OkHttp client with 10-second timeouts that logs bodies but redacts the Authorization
 * header.
 */
package vn.garritia.sdk.data.remote.track

import com.google.gson.GsonBuilder
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.adapter.rxjava3.RxJava3CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import vn.garritia.sdk.VS
import vn.garritia.sdk.data.remote.ServiceUtils

object TrackingService {
    fun createTrackingApi(sdkMode: VS.SdkMode): TrackingApi {
        val gson = GsonBuilder().create()
        // Because this when is used as an expression, it must cover every VS.SdkMode constant, so
        // a new mode will not compile until it is given a URL here. DEV and STAG share one host
        // family and PROD uses another.
        val baseUrl = when (sdkMode) {
            VS.SdkMode.DEV -> "https://sdk-api.dev.studio-a.example/event-tracking/"
            VS.SdkMode.STAG -> "https://sdk-api.staging.studio-a.example/event-tracking/"
            VS.SdkMode.PROD -> "https://sdk-api.studio-b.example/event-tracking/"
        }

        val logging = HttpLoggingInterceptor()
        logging.level = HttpLoggingInterceptor.Level.BODY
        // Keep the auth token out of the logs.
        logging.redactHeader("Authorization")

        val okHttpClient = OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .addInterceptor(logging)
            .build()

        // Paths such as v1/tracking resolve against the URL that ServiceUtils.baseUrl returns.
        val retrofit = Retrofit.Builder()
            .baseUrl(ServiceUtils.baseUrl(baseUrl))
            .addConverterFactory(GsonConverterFactory.create(gson))
            .addCallAdapterFactory(RxJava3CallAdapterFactory.create())
            .client(okHttpClient)
            .build()

        return retrofit.create(TrackingApi::class.java)
    }
}
