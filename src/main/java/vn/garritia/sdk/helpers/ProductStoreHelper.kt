/*
 * Fetches the in-app purchase packages from the payment service, then connects to Google Play
 * Billing to look up store prices for their product ids, merges both lists and saves the result as
 * JSON under "iap_products" in VS preferences. initBilling drives the flow. getProductsFromServer
 * blocks on the network call, and the billing setup callback launches a coroutine on this scope to
 * do the merge. After the list is saved, clear cancels the scope's job and ends the connection, so
 * later launches on this instance do not run.
 */
package vn.garritia.sdk.helpers

import android.content.Context
import android.util.Log
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.google.gson.Gson
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import vn.garritia.sdk.R
import vn.garritia.sdk.VS
import vn.garritia.sdk.data.model.IAPPackageResponse
import vn.garritia.sdk.data.model.IAPProductModel
import vn.garritia.sdk.data.remote.ServiceUtils
import vn.garritia.sdk.utils.BillingProductRepository
import vn.garritia.sdk.utils.CurrencyUtils

class ProductStoreHelper : CoroutineScope {
    private val job = SupervisorJob()
    /**
     * Coroutines launched here run on the main thread as children of job, so cancelling job in
     * clear stops all of them.
     */
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + job

    /**
     * Assigned only when the server returns at least one product id; clear reads it, so calling
     * clear earlier throws UninitializedPropertyAccessException.
     */
    lateinit var billingClient: BillingClient

    fun createBillingClient(context: Context): BillingClient {
        return BillingClient.newBuilder(context)
            .setListener { _, _ -> /* update purchase nếu cần */ }
            .enablePendingPurchases()
            .build()
    }

    fun initBilling(context: Context) {
        try {
            val response = getProductsFromServer(context)
            // getProductsFromServer returns "" on any failure; nothing is saved then, so a
            // previously stored list stays in preferences.
            if (response == "") return

            // The cast throws ClassCastException for any other result type, which the catch below
            // logs.
            val listProductsServer = (response as IAPPackageResponse).data
            val productIds = listProductsServer.map { it.productId }

            if (productIds.isEmpty()) {
                // Không có sản phẩm từ server, lưu danh sách rỗng
                VS.getInstance().pref.saveString("iap_products", Gson().toJson(emptyList<IAPProductModel>()))
                return
            }

            billingClient = createBillingClient(context)
            billingClient.startConnection(object : BillingClientStateListener {
                override fun onBillingSetupFinished(result: BillingResult) {
                    if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                        launch {
                            // Lấy danh sách sản phẩm đăng ký trên Play Store
                            val repo = BillingProductRepository(billingClient)
                            // Runs inside the launched coroutine, after billing setup reported OK.
                            val listProductsStore = repo.getProducts(productIds)
                            Log.i("VIHUB", "listProductsStore:" + Gson().toJson(listProductsStore))

                            // Map sản phẩm Play Store theo productId
                            val storeProductMap = listProductsStore.associateBy { it.id }
                            // Merge dữ liệu từ server với giá/currency của Play Store
                            val listProductsMerged = listProductsServer.map { serverProduct ->
                                val storeProduct = storeProductMap[serverProduct.productId]
                                // Server order and entries are kept, and store-only ids are
                                // dropped; if the store returns an id twice, associateBy keeps the
                                // last one. A server product with no store match gets price 0.0
                                // and currency "", and its displayPricing comes from
                                // formatAmount(0.0, "").
                                IAPProductModel(
                                    code = serverProduct.code,
                                    name = serverProduct.name,
                                    price = storeProduct?.price ?: (0.0),
                                    productId = serverProduct.productId,
                                    currency = storeProduct?.currency ?: "",
                                    displayPricing = CurrencyUtils.formatAmount((storeProduct?.price ?: (0.0)), storeProduct?.currency ?: "")
                                )
                            }
                            Log.i("VIHUB", "listProductsMerged:" + Gson().toJson(listProductsMerged))
                            // Lưu danh sách merged vào JSON
                            VS.getInstance().pref.saveString(
                                "iap_products",
                                Gson().toJson(listProductsMerged)
                            )
                            // Reached only on the success path; if setup fails or the service
                            // disconnects, the job and connection stay open.
                            clear()
                        }
                    }
                }

                override fun onBillingServiceDisconnected() {}
            })
        } catch (ex: Exception) {
            ex.printStackTrace()
            Log.e("VIHUB", "ERR INIT GET IAP:: " + ex.message)
        }
    }

    /**
     * Returns the service response, or "" when the client id or access token is empty or the
     * request throws; blockingGet holds the calling thread until the request finishes.
     */
    fun getProductsFromServer(context: Context): Any {
        val clientId = VS.getStringResource(R.string.currentAppClientID)
        if(clientId.isEmpty()){
            Log.e("VIHUB", "ERR DO GET IAP:: clientId is empty")
            return ""
        }
        val accessToken = VS.doGetAccessToken()
        if(accessToken.isEmpty()){
            Log.e("VIHUB", "ERR DO GET IAP:: accessToken is empty")
            return ""
        }
        val paymentService = ServiceUtils.createPaymentService()
        val lang = LocaleHelper.getLang(context)
        // Request parameters: payment method, the context's language and the app client id.
        val options = mutableMapOf<String, Any>()
        options["method"] = "GOOGLE_IN_APP"
        options["language"] = lang
        options["client_id"] = clientId
        try {
            return paymentService.getIapPackages1(options).blockingGet()
        }catch (ex: Exception) {
            Log.e("VIHUB", "ERR DO GET IAP:: " + ex.message)
            return ""
        }
    }

    fun clear() {
        // Cancelling first stops any coroutine still running on this scope before the connection
        // it uses is closed.
        job.cancel()
        billingClient.endConnection()
    }
}
