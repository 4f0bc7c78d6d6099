/*
 * Builds an AnnoucementApi client by joining three parts in one Retrofit instance: a Gson
 * converter, an OkHttp client with 10-second connect and read timeouts and full body logging, and
 * an RxJava 3 call adapter.
 */
package vn.garritia.sdk.data.remote.annoucement

import android.content.Context
import com.google.gson.GsonBuilder
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.adapter.rxjava3.RxJava3CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import vn.garritia.sdk.data.remote.ServiceUtils

object AnnoucementService {
    private const val BASE_URL = "https://sdk-api.staging.studio-a.example/control-center/"

    /**
     * Each call builds a fresh OkHttpClient and Retrofit and caches nothing, so a caller that
     * sends many requests should keep the returned instance.
     */
    fun createConfigApi(context: Context): AnnoucementApi {
        val gson = GsonBuilder().create()

        val logging = HttpLoggingInterceptor()
        logging.level = HttpLoggingInterceptor.Level.BODY

        val okHttpClient = OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .addInterceptor(logging)
            .build()

        // Relative paths such as sdk-mode resolve against the URL that ServiceUtils.baseUrl
        // returns for BASE_URL.
        val retrofit = Retrofit.Builder()
            .baseUrl(ServiceUtils.baseUrl(BASE_URL))
            .addConverterFactory(GsonConverterFactory.create(gson))
            .addCallAdapterFactory(RxJava3CallAdapterFactory.create())
            .client(okHttpClient)
            .build()

        return retrofit.create(AnnoucementApi::class.java)
    }
}
