/*
 * Builds Retrofit clients for the VSService interface, picking the identity or payment host from
 * the mode string stored in preferences. DEV and STAG map to their own hosts, and any other value
 * maps to production. Each client runs AuthInterceptor, then a body-level logger that masks secret
 * fields. It reads JSON through a Gson that uses DataDeserializer for package lists. baseUrl lets
 * a system property send all hosts, including AuthInterceptor's refresh call, to another server,
 * and the isSuccess overloads give a null-safe status check.
 */
package vn.garritia.sdk.data.remote;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava3.RxJava3CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

import vn.garritia.sdk.VS;
import vn.garritia.sdk.data.model.BaseResponse;
import vn.garritia.sdk.data.model.ForgotPassResponse;
import vn.garritia.sdk.data.model.PackageItemResponse;
import vn.garritia.sdk.data.model.account.BaseUpdateResponse;
import vn.garritia.sdk.data.model.account.UserProfile;

public class ServiceUtils {

    /**
     * Password and token fields of JSON and form bodies, whose values the logs show as "██".
     */
    private static final Pattern SECRET_FIELDS = Pattern.compile(
            "(\"\\w*(?:password|token)\"\\s*:\\s*\")(?:[^\"\\\\]|\\\\.)*|((?:^|&)\\w*(?:password|token)=)[^&]*",
            Pattern.CASE_INSENSITIVE);

    /**
     * Builds an identity client on the dev host without reading the stored mode.
     */
    public static VSService createSgameService(boolean isViNew) {
        return createService(VSService.class, "https://api.dev.sdk-host.example/id/vihub-api/");
    }

    /**
     * Compares the mode with SdkMode names. PROD and any unrecognised value fall through to the
     * production host.
     */
    public static VSService createSgameService() {
        String mode = VS.Companion.getInstance().getPref().getString("mode");
        if (mode.equals(VS.SdkMode.DEV.toString())) {
            return createService(VSService.class, "https://api.dev.sdk-host.example/id/vihub-api/");
        } else if (mode.equals(VS.SdkMode.STAG.toString())) {
            return createService(VSService.class, "https://api.staging.sdk-host.example/id/vihub-api/");
        } else {
            return createService(VSService.class, "https://id-api.sdk-prod.example/");
        }

    }

    /**
     * Same mode choice as createSgameService, but for the payment hosts. The result has the same
     * VSService type, so the factory the caller picks decides which server receives each path.
     */
    public static VSService createPaymentService() {
        String mode = VS.Companion.getInstance().getPref().getString("mode");
        if (mode.equals(VS.SdkMode.DEV.toString())) {
            return createService(VSService.class, "https://api.dev.sdk-host.example/pay/vipayment-api/");
        } else if (mode.equals(VS.SdkMode.STAG.toString())) {
            return createService(VSService.class, "https://api.staging.sdk-host.example/pay/vipayment-api/");
        } else {
            return createService(VSService.class, "https://payment-api.sdk-prod.example/");
        }

    }

    /**
     * With the system property sdk.server.url set (e.g. "http://127.0.0.1:8089"), swaps the URL's
     * scheme, host and port for that server's and keeps its path; unset, returns the URL unchanged.
     */
    public static String baseUrl(String url) {
        // Read on each call: createService applies it once when a client is built, while
        // AuthInterceptor applies it on every refresh.
        String server = System.getProperty("sdk.server.url");
        if (server == null || server.isEmpty()) return url;
        // HttpUrl.get throws IllegalArgumentException when either string is not a valid http or
        // https URL.
        HttpUrl to = HttpUrl.get(server);
        // port() gives the scheme's default when the property names none, e.g. 80 for http, and
        // toString then leaves it out.
        return HttpUrl.get(url).newBuilder().scheme(to.scheme()).host(to.host()).port(to.port()).build().toString();
    }

    /**
     * Each call builds its own Gson, OkHttpClient and AuthInterceptor. Services therefore share
     * no connection pool; AuthInterceptor's refresh lock is the class's own, shared by all.
     */
    public static <T> T createService(Class<T> serviceClass, String baseUrl) {
        // The adapter applies only where the target type is exactly List<PackageItemResponse>.
        Type listType = new TypeToken<List<PackageItemResponse>>() {}.getType();
        Gson gson = new GsonBuilder().registerTypeAdapter(listType, new DataDeserializer()).create();

        AuthInterceptor authInterceptor = new AuthInterceptor();
        // Masks secret fields in every logged line, headers and bodies alike, before the default
        // logger prints it.
        HttpLoggingInterceptor httpLoggingInterceptor = new HttpLoggingInterceptor(message ->
                HttpLoggingInterceptor.Logger.DEFAULT.log(SECRET_FIELDS.matcher(message).replaceAll("$1$2██")));
        httpLoggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);
        // Keep passwords and tokens out of the logs
        httpLoggingInterceptor.redactHeader("Authorization");
        // Header names match case-insensitively. These two cover the headers AuthInterceptor adds
        // to ordinary calls.
        httpLoggingInterceptor.redactHeader("refresh_token");
        // AuthInterceptor is added first, so it runs outermost. The logger sees each request after
        // the auth headers are set and each response before the auth checks, and a refresh retry
        // is logged as a second exchange.
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(authInterceptor)
                .addInterceptor(httpLoggingInterceptor)
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(15, TimeUnit.SECONDS)
                .retryOnConnectionFailure(true)
                .build();
        // Retrofit requires the base URL to end in a slash; each base URL here does, and baseUrl
        // keeps the path.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl(baseUrl))
                .addConverterFactory(GsonConverterFactory.create(gson))
                .addCallAdapterFactory(RxJava3CallAdapterFactory.create())
                .client(client)
                .build();

        return retrofit.create(serviceClass);
    }

    /**
     * False for a null response as well as a false status. The four overloads differ only in
     * parameter type.
     */
    public static boolean isSuccess(BaseResponse response) {
        return response != null && response.getStatus();
    }

    public static boolean isSuccess(BaseUpdateResponse response) {
        return response != null && response.getStatus();
    }

    public static boolean isSuccess(UserProfile response) {
        return response != null && response.getStatus();
    }

    public static boolean isSuccess(ForgotPassResponse response) {
        return response != null && response.getStatus();
    }
}
