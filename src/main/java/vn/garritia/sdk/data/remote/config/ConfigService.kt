/*
 * Builds a ConfigApi client with a Gson converter, an RxJava 3 call adapter and an OkHttp client
 * that logs full bodies and times out after 10 seconds.
 */
package vn.garritia.sdk.data.remote.config

import android.content.Context
import com.google.gson.GsonBuilder
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.adapter.rxjava3.RxJava3CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import vn.garritia.sdk.data.remote.ServiceUtils

object ConfigService {
    /**
     * A new client and Retrofit instance are built on every call, and ConfigHelper calls this once
     * per settings request.
     */
    fun createConfigApi(context: Context): ConfigApi {
        val gson = GsonBuilder().create()
        // Unlike TrackingService, this host is fixed and does not depend on the SDK mode.
        val baseUrl =
            "https://sdk-api.studio-b.example/control-center/"

        val logging = HttpLoggingInterceptor()
        logging.level = HttpLoggingInterceptor.Level.BODY

        val okHttpClient = OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .addInterceptor(logging)
            .build()

        val retrofit = Retrofit.Builder()
            .baseUrl(ServiceUtils.baseUrl(baseUrl))
            .addConverterFactory(GsonConverterFactory.create(gson))
            .addCallAdapterFactory(RxJava3CallAdapterFactory.create())
            .client(okHttpClient)
            .build()

        return retrofit.create(ConfigApi::class.java)
    }
}
