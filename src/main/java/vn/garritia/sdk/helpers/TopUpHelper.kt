/*
 * Starts a paid top-up request and, on success, opens the URL the server returns in
 * WebViewActivity. Each public method follows the same path: a connectivity check, a cast of the
 * held context to Activity, a progress dialog, then an IO coroutine that builds a service and
 * subscribes to its observable. Results are observed on the main thread, where onNext either opens
 * the web page or shows the server's message as an error toast. The dialog is closed by onError,
 * onComplete, or the catch block, whichever ends the request.
 */
package vn.garritia.sdk.helpers

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observer
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.schedulers.Schedulers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import vn.garritia.sdk.R
import vn.garritia.sdk.data.model.account.TopUpGameResponse
import vn.garritia.sdk.data.model.account.TopUpResponse
import vn.garritia.sdk.data.remote.ServiceUtils
import vn.garritia.sdk.ui.payment.WebViewActivity
import vn.garritia.sdk.ui.widget.CustomToast
import vn.garritia.sdk.ui.widget.ProgressDialog

/**
 * The held context must be an Activity for either top-up call, because both cast it before
 * starting any activity.
 */
class TopUpHelper(private val context: Context) {

    /**
     * Buys the package named by packageCode through the Sgame service.
     */
    @SuppressLint("CheckResult")
    fun topUpViXu(packageCode: String) {
        // Returns before any dialog exists, so an offline call leaves nothing to dismiss.
        if(!isNetworkAvailable()){
            val msg = context.getString(R.string.msg_no_internet_connection)
            CustomToast.showToast(context, msg, CustomToast.ERROR)
            return
        }

        // If the context is not an Activity, this throws ClassCastException before the dialog is
        // shown, so no dialog is left open.
        val activity = context as Activity
        val dialog = ProgressDialog(context)
        dialog.show()
        // The coroutine moves service creation off the calling thread; the subscription itself
        // still switches delivery back to the main thread.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // The request body has exactly one entry, keyed "package_code".
                val params = mapOf("package_code" to packageCode)

                val service = ServiceUtils.createSgameService()
                val observable = service.topUpViXu(params)
                // subscribe returns without waiting for the response; the dialog closes when the
                // request ends (onError or onComplete) or fails here.
                observable.subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread()).subscribe(
                        object : Observer<TopUpResponse> {
                            override fun onSubscribe(d: Disposable) {
                            }

                            override fun onNext(rs: TopUpResponse) {
                                // On success, the response's data field is treated as the payment
                                // URL. The dialog stays open until onComplete arrives.
                                if (rs.status) {
                                    val intent = Intent(activity, WebViewActivity::class.java)
                                    intent.putExtra("url", rs.data)
                                    activity.startActivity(intent)
                                } else {
                                    CustomToast.showToast(context, rs.message, CustomToast.ERROR)
                                }
                            }
                            // An error ends the stream without onComplete, so the dialog must also
                            // be dismissed here.
                            override fun onError(e: Throwable) {
                                CustomToast.showToast(context, e.message, CustomToast.ERROR)
                                dialog.dismiss()
                            }

                            override fun onComplete() {
                                dialog.dismiss()
                            }
                        })

            } catch (e: Exception) {
                CustomToast.showToast(context, e.message, CustomToast.ERROR)
                dialog.dismiss()
            }
        }
    }

    /**
     * Same flow as topUpViXu, but the caller's map is sent unchanged to the payment service, and
     * the URL is read from transUrl.
     */
    @SuppressLint("CheckResult")
    fun topUpGame(params: MutableMap<String, Any>) {
        if(!isNetworkAvailable()){
            val msg = context.getString(R.string.msg_no_internet_connection)
            CustomToast.showToast(context, msg, CustomToast.ERROR)
            return
        }

        val activity = context as Activity
        val dialog = ProgressDialog(context)
        dialog.show()
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val service = ServiceUtils.createPaymentService()
                val observable = service.topUpGame(params)
                observable.subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread()).subscribe(
                        object : Observer<TopUpGameResponse> {
                            override fun onSubscribe(d: Disposable) {
                            }

                            override fun onNext(rs: TopUpGameResponse) {
                                // A false status skips the web page and shows the server's message
                                // instead; the dialog still closes through onComplete.
                                if (rs.status) {
                                    val intent = Intent(activity, WebViewActivity::class.java)
                                    intent.putExtra("url", rs.transUrl)
                                    activity.startActivity(intent)
                                } else {
                                    CustomToast.showToast(context, rs.message, CustomToast.ERROR)
                                }
                            }
                            override fun onError(e: Throwable) {
                                CustomToast.showToast(context, e.message, CustomToast.ERROR)
                                dialog.dismiss()
                            }

                            override fun onComplete() {
                                dialog.dismiss()
                            }
                        })

            } catch (e: Exception) {
                CustomToast.showToast(context, e.message, CustomToast.ERROR)
                dialog.dismiss()
            }
        }
    }

    /**
     * Returns true only when an active network exists, its capabilities are readable, and it uses
     * Wi-Fi, cellular or Ethernet. Any other transport, such as Bluetooth alone, counts as
     * offline.
     */
    private fun isNetworkAvailable(): Boolean {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetwork = connectivityManager.activeNetwork ?: return false
        val capabilities = connectivityManager.getNetworkCapabilities(activeNetwork) ?: return false
        return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
    }
}
