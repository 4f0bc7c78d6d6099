/*
 * Runs Google Play purchases for the SDK and reports them to its backend and to analytics. A new
 * purchase first registers a transaction with the backend. It then queries the product from Play
 * and launches the Play purchase flow, with the backend transaction id attached as the account
 * identifier. Completed purchases, whether they arrive through the purchases-updated listener or
 * through a restore query, all go through handlePurchase: it acknowledges or consumes the purchase
 * and posts it to the backend IPN endpoint. One shared instance holds the billing client, a weak
 * reference to the activity, and the product, transaction, price and currency of the purchase in
 * progress, which the listener and handlePurchase read and then reset. Checkout, success and
 * failure are each sent as custom events through VS.doAFCustomTracking.
 */
package vn.garritia.sdk.ui.payment

import android.app.Activity
import android.util.Log
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.schedulers.Schedulers
import java.lang.ref.WeakReference
import vn.garritia.sdk.R
import vn.garritia.sdk.VS
import vn.garritia.sdk.data.model.CreateTransactionRequest
import vn.garritia.sdk.data.model.TransactionResponse
import vn.garritia.sdk.data.remote.ServiceUtils
import vn.garritia.sdk.data.remote.VSService
import vn.garritia.sdk.helpers.LocaleHelper
import vn.garritia.sdk.ui.widget.CustomToast

/**
 * Instances come only from getInstance. The activity is held weakly so the single instance does
 * not keep it alive, and the later activityRef.get()!! calls need that activity to still exist.
 */
class BillingService private constructor(activity: Activity) {
    private val activityRef = WeakReference(activity)
    private val billingClient: BillingClient
    private val vsService: VSService = ServiceUtils.createPaymentService()
    /**
     * True only between a successful setup and a disconnect; whenReady reads it to choose between
     * running an action now and queueing it.
     */
    private var isReady = false
    // Actions queued until the billing client has connected
    private val readyCallbacks = mutableListOf<() -> Unit>()
    /**
     * These four fields are shared per-purchase state. launchBillingFlow sets the product and
     * transaction, and queryAndPurchase sets the price and currency; the listener and
     * handlePurchase read them. Since there is one set, only one purchase in progress is tracked
     * at a time.
     */
    private var currentProductId: String? = null
    private var currentTransactionId: String? = null
    private var currentPrice: Double? = null
    private var currentCurrency: String? = null

    companion object {
        @Volatile
        private var instance: BillingService? = null

        /**
         * Once an instance exists, the activity passed in later calls is ignored, so the first
         * caller's activity stays the target for toasts and billing flows.
         */
        fun getInstance(activity: Activity): BillingService =
            instance ?: synchronized(this) {
                BillingService(activity).also { instance = it }
            }
    }

    /**
     * Play Billing calls this with the outcome of each launched purchase flow. Cancels and errors
     * are reported to the host as REQUEST_PAYMENT_FAILED, and PURCHASED entries go to
     * handlePurchase. If the activity is gone, the update is dropped.
     */
    private val purchasesUpdatedListener = PurchasesUpdatedListener { billingResult, purchases ->
        val activity = activityRef.get() ?: return@PurchasesUpdatedListener

        // Ids come from the returned purchase when there is one; when the list is null or empty,
        // as on a cancel, the fields saved by launchBillingFlow supply them.
        val productId = purchases?.firstOrNull()?.products?.firstOrNull() ?: currentProductId
        val transactionId = purchases?.firstOrNull()?.accountIdentifiers?.obfuscatedAccountId ?: currentTransactionId
        when (billingResult.responseCode) {
            BillingClient.BillingResponseCode.OK -> {
                purchases?.forEach { purchase ->
                    when (purchase.purchaseState) {
                        Purchase.PurchaseState.PURCHASED -> {
                            // handlePurchase tracks success with currentPrice and currentCurrency
                            // before calling this lambda, so the clearing here comes after they
                            // are used; clearing earlier would report 0.0 and USD.
                            handlePurchase(
                                purchase,
                                { productId ->
                                    VS.getInstance().handleResultListener?.onActionComplete(VS.REQUEST_PAYMENT_SUCCESS, "SUCCESS", "Restore: $productId")
                                    currentProductId = null
                                    currentTransactionId = null
                                    currentPrice = null
                                    currentCurrency = null
                                    CustomToast.showToast(activity, activity.getString(R.string.msg_payment_success), CustomToast.SUCCESS)
                                },
                                {
                                    Log.e("Billing", "Handle purchase failed: $it")
                                    currentProductId = null
                                    currentTransactionId = null
                                    currentPrice = null
                                    currentCurrency = null
                                }
                            )
                        }
                        // Pending purchases are only logged in this path; nothing is acknowledged
                        // or reported for them.
                        Purchase.PurchaseState.PENDING -> Log.i("Billing", "Payment pending: ${purchase.accountIdentifiers?.obfuscatedAccountId}")
                    }
                }
            }
            BillingClient.BillingResponseCode.USER_CANCELED -> {
                trackPurchaseFail(productId, "USER_CANCELED", transactionId)
                // Only product and transaction are cleared here; price and currency stay until the
                // next queryAndPurchase overwrites them.
                currentProductId = null
                currentTransactionId = null
                VS.getInstance().handleResultListener?.onActionComplete(VS.REQUEST_PAYMENT_FAILED, "SUCCESS", "USER_CANCELED")

            }
            else -> {
                // The BillingResult's string form is used as both the toast text and the tracked
                // failure reason.
                val errorMsg = "Billing error: $billingResult"
                CustomToast.showToast(activity, errorMsg, CustomToast.ERROR)
                trackPurchaseFail(productId, errorMsg, transactionId)
                currentProductId = null
                currentTransactionId = null
                VS.getInstance().handleResultListener?.onActionComplete(VS.REQUEST_PAYMENT_FAILED, "SUCCESS", errorMsg)
            }
        }
    }

    init {
        // enablePendingPurchases lets purchases that are paid later be delivered to the listener
        // in the PENDING state.
        billingClient = BillingClient.newBuilder(activity)
            .enablePendingPurchases()
            .setListener(purchasesUpdatedListener)
            .build()

        // The connection is started once, at construction. After a disconnect, isReady is false,
        // so whenReady queues actions instead of running them.
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    isReady = true
                    // The queue is flushed under the same lock that whenReady adds with, runs in
                    // insertion order, and is cleared so that each action runs once.
                    synchronized(readyCallbacks) {
                        readyCallbacks.forEach { it.invoke() }
                        readyCallbacks.clear()
                    }
                } else {
                    // On a failed setup isReady stays false and queued actions remain in the list.
                    Log.e("BillingService", "Billing setup failed")
                }
            }

            override fun onBillingServiceDisconnected() {
                isReady = false
            }
        })
    }

    /**
     * Runs the action at once when connected; otherwise it waits in the list flushed by
     * onBillingSetupFinished.
     */
    private fun whenReady(action: () -> Unit) {
        if (isReady) action() else synchronized(readyCallbacks) { readyCallbacks.add(action) }
    }

    /**
     * Entry point for a purchase: backend transaction first, then the Play flow. The final outcome
     * of the flow is delivered through purchasesUpdatedListener and the VS result listener.
     */
    fun processNewPurchase(params: Map<String, Any?>, onSuccess: () -> Unit, onError: (String) -> Unit) {
        // Example: product_id "sub_vip" makes returnTypeProduct return SUBSCRIPTION, and
        // queryAndPurchase then queries it as SUBS; a missing id becomes "unknown", which is
        // treated as CONSUMABLE.
        val productId = params["product_id"]?.toString() ?: "unknown"

        createTransaction(params, productId, { transData ->
            val productType = returnTypeProduct(productId)
            // A missing order_id becomes the string "null" through toString.
            queryAndPurchase(productId, productType, params["order_id"].toString(), transData.transactionId, onSuccess, {
                // queryAndPurchase and launchBillingFlow track their own failures
                onError(it)
            })
        }, {
            // Failures before any transaction exists are tracked here without a transaction id.
            trackPurchaseFail(productId, it)
            onError(it)
        })
    }

    /**
     * Both queries run inside one ready action. onSuccess fires once for each owned PURCHASED
     * purchase whose IPN succeeds, so it can fire several times or not at all.
     */
    fun restorePurchases(onSuccess: (String) -> Unit, onError: (String) -> Unit) {
        whenReady {
            checkPurchases("inapp", onSuccess, onError)
            checkPurchases("subs", onSuccess, onError)
        }
    }

    /**
     * Builds the backend request from a copy of params, so the caller's map is left unchanged.
     */
    private fun createTransaction(
        params: Map<String, Any?>,
        productId: String,
        onSuccess: (TransactionResponse) -> Unit,
        onError: (String) -> Unit
    ) {
        try {
            // method and language are filled in only when the caller did not supply them.
            val processedParams = params.toMutableMap().apply {
                if (!containsKey("method")) put("method", "GOOGLE_IN_APP")
                // If the activity is gone, get()!! throws, and the catch below reports it as
                // "Exception: ...".
                if (!containsKey("language")) put("language", LocaleHelper.getLang(activityRef.get()!!))
            }
            val request = CreateTransactionRequest().apply {
                // Missing keys become the literal string "null", not an empty string.
                server_id = processedParams["server_id"].toString()
                server_name = processedParams["server_name"].toString()
                character_id = processedParams["character_id"].toString()
                character_name = processedParams["character_name"].toString()
                order_id = processedParams["order_id"].toString()
                order_info = processedParams["order_info"].toString()
                package_code = processedParams["package_code"].toString()
                product_id = processedParams["product_id"].toString()
                currency = processedParams["currency"].toString()
                method = processedParams["method"].toString()
                language = processedParams["language"].toString()
                // price must parse as a number, so "9.99" gives 9.99. A missing or non-numeric
                // value throws NumberFormatException before any request is sent, and the catch
                // reports it.
                price = processedParams["price"].toString().toDouble()
            }
            // The request runs on the IO scheduler and its callbacks run on the main thread, so
            // toasts and the later Play calls start from the UI thread.
            vsService.createTransaction(request)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ response ->
                    if (response.status) {
                        // Checkout is tracked with the backend's product, price, currency and
                        // transaction id before the Play flow starts.
                        trackInitiatedCheckout(response.data.productId, response.data.price, response.data.currency, request.order_id, transactionId =  response.data.transactionId)
                        onSuccess(response.data)
                    } else {
                        CustomToast.showToast(activityRef.get(), response.message, CustomToast.ERROR)
                        onError(response.message ?: "Create transaction failed")
                    }
                }, { e ->
                    CustomToast.showToast(activityRef.get(), e.message, CustomToast.ERROR)
                    onError("Network error: ${e.message}")

                })
        } catch (e: Exception) {
            // Catches only synchronous failures while building the request; network failures
            // arrive through the subscribe error callback above.
            onError("Exception: ${e.message}")
        }
    }

    private fun queryAndPurchase(
        productId: String,
        productType: String,
        orderId: String,
        transactionId: String,
        onPurchaseSuccess: () -> Unit,
        onPurchaseFailed: (String) -> Unit
    ) {
        // SDK type to Play type: "ncs_pack" is NON_CONSUMABLE and maps to INAPP; "sub_month" is
        // SUBSCRIPTION and maps to SUBS.
        val billingType = if(productType =="CONSUMABLE" || productType=="NON_CONSUMABLE") BillingClient.ProductType.INAPP else BillingClient.ProductType.SUBS
        val params = QueryProductDetailsParams.newBuilder()
            .setProductList(
                listOf(
                    QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(productId)
                        .setProductType(billingType)
                        .build()
                )
            )
            .build()

        // Only one product is requested, so only the first entry is used; a result of OK with an
        // empty list takes the failure branch.
        billingClient.queryProductDetailsAsync(params) { billingResult, productDetailsList ->
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && productDetailsList.isNotEmpty()) {
                val product = productDetailsList[0]
                val price: Double?
                val currency: String?

                if (billingType == BillingClient.ProductType.INAPP) {
                    val offer = product.oneTimePurchaseOfferDetails
                    // Play gives prices in micros, so 23_990_000 becomes 23.99.
                    price = offer?.priceAmountMicros?.toDouble()?.div(1_000_000.0)
                    currency = offer?.priceCurrencyCode
                } else {
                    // For subscriptions the price is read from the first offer and its first
                    // pricing phase.
                    val offer = product.subscriptionOfferDetails?.firstOrNull()
                    val phase = offer?.pricingPhases?.pricingPhaseList?.firstOrNull()
                    price = phase?.priceAmountMicros?.toDouble()?.div(1_000_000.0)
                    currency = phase?.priceCurrencyCode
                }
                // Kept in the shared fields for trackPurchaseSuccess, which runs after the
                // purchase completes, in a later callback.
                currentPrice = price
                currentCurrency = currency

                launchBillingFlow(product, productType, transactionId, onPurchaseSuccess, onPurchaseFailed)
            } else {
                val errorMsg = "QUERY_PRODUCT_FAILED: ${billingResult.debugMessage}"
                trackPurchaseFail(productId, errorMsg, transactionId)
                onPurchaseFailed(errorMsg)
            }
        }
    }

    private fun launchBillingFlow(
        product: ProductDetails,
        type: String,
        transactionId: String,
        onSuccess: () -> Unit,
        onError: (String) -> Unit
    ) {
        // Saved so the listener can name the product and transaction when the result carries no
        // purchase.
        currentProductId = product.productId
        currentTransactionId = transactionId
        val flowParamsBuilder = BillingFlowParams.newBuilder()
        val productDetailsParamsBuilder = BillingFlowParams.ProductDetailsParams.newBuilder()
            .setProductDetails(product)

        // Subscription flows take an offer token, and the first offer is used, the same one whose
        // price queryAndPurchase read.
        if (product.productType == BillingClient.ProductType.SUBS) {
            val offerToken = product.subscriptionOfferDetails?.firstOrNull()?.offerToken
            if (offerToken != null) {
                productDetailsParamsBuilder.setOfferToken(offerToken)
            }
        }

        // The transaction id travels with the purchase as its obfuscated account id
        val flowParams = flowParamsBuilder
            .setProductDetailsParamsList(listOf(productDetailsParamsBuilder.build()))
            .setObfuscatedAccountId(transactionId)
            .build()

        // An OK result here means only that the flow was shown; its outcome arrives later in
        // purchasesUpdatedListener, not through onSuccess.
        val result = billingClient.launchBillingFlow(activityRef.get()!!, flowParams)
        // Only a failure to launch is reported from here; it clears the saved ids itself because
        // the listener will not be called.
        if (result.responseCode != BillingClient.BillingResponseCode.OK) {
            val errorMsg = "LAUNCH_BILLING_FAILED: ${result.debugMessage}"
            trackPurchaseFail(product.productId, errorMsg, transactionId)
            currentProductId = null
            currentTransactionId = null
            onError(errorMsg)
        }
    }

    /**
     * productType is a Play type string, "inapp" or "subs", the values of
     * BillingClient.ProductType.
     */
    private fun checkPurchases(productType: String, onSuccess: (String) -> Unit, onError: (String) -> Unit) {
        val params = QueryPurchasesParams.newBuilder().setProductType(productType).build()
        billingClient.queryPurchasesAsync(params) { billingResult, purchases ->
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                // Only PURCHASED entries are handled. Each one is posted to the IPN again on every
                // restore, since the handling does not depend on whether it was posted before.
                purchases.forEach { purchase ->
                    if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
                        handlePurchase(purchase, onSuccess, onError)
                    }
                }
            } else {
                // No product is known at this point, so the failure is tracked as "unknown".
                trackPurchaseFail("unknown", "QUERY_PURCHASES_FAILED: ${billingResult.debugMessage}")
                onError("Query purchases failed")
            }
        }
    }

    /**
     * Shared by new purchases and restore. Subscriptions and non-consumables are acknowledged
     * right away, while a consumable is consumed only after the IPN succeeds. If the IPN fails,
     * the consumable stays owned and a later restore posts it again.
     */
    private fun handlePurchase(purchase: Purchase, onSuccess: (String) -> Unit, onError: (String) -> Unit) {
        val productId = purchase.products.firstOrNull() ?: run {
            trackPurchaseFail("unknown", "No product ID in purchase")
            onError("No product ID in purchase")
            return
        }
        val transactionId = purchase.accountIdentifiers?.obfuscatedAccountId
        val type = returnTypeProduct(productId)
        val sendIPNAndFinish = {
            sendIPN(purchase, {
                if (type == "CONSUMABLE") {
                    consumePurchase(purchase.purchaseToken)
                }
                // Price and currency come from the shared fields. During a restore they hold
                // whatever the last queryAndPurchase stored, or null, which gives 0.0 and USD.
                trackPurchaseSuccess(productId, currentPrice, currentCurrency, purchase.quantity, purchase.orderId, transactionId)
                onSuccess(productId)
            }, { error ->
                trackPurchaseFail(productId, error, transactionId)
                onError(error)
            })
        }

        if (type != "CONSUMABLE" && !purchase.isAcknowledged) {
            val ackParams = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build()
            // The acknowledge result is not checked, and the IPN is sent without waiting for it.
            billingClient.acknowledgePurchase(ackParams) { }
        }
        sendIPNAndFinish()
    }

    private fun sendIPN(purchase: Purchase, onSuccess: () -> Unit, onError: (String) -> Unit) {
        val productId = purchase.products.firstOrNull()
        // A missing account identifier is sent as an empty transaction_id.
        val transactionId = purchase.accountIdentifiers?.obfuscatedAccountId.orEmpty()
        val params = mapOf(
            "orderId" to purchase.orderId,
            "packageName" to purchase.packageName,
            "productId" to (productId ?: ""),
            "purchaseTime" to purchase.purchaseTime,
            "purchaseState" to purchase.purchaseState,
            "purchaseToken" to purchase.purchaseToken,
            "quantity" to purchase.quantity,
            "transaction_id" to transactionId
        )
        // Same threading as createTransaction: IO for the call, main thread for the callbacks.
        vsService.paymentIpn(params)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ response ->
                if (response.status) {
                    onSuccess()
                } else {
                    CustomToast.showToast(activityRef.get(), response.message, CustomToast.ERROR)
                    onError("IPN failed: ${response.message}")
                }
            }, { e ->
                CustomToast.showToast(activityRef.get(), e.message, CustomToast.ERROR)
                onError("IPN error: ${e.message}")
            })
    }

    private fun consumePurchase(token: String) {
        val params = ConsumeParams.newBuilder().setPurchaseToken(token).build()
        // The consume result is ignored, so a failed consume leaves the item owned.
        billingClient.consumeAsync(params) { _, _ -> }
    }

    /**
     * The transaction id is added to the event only when it is non-blank.
     */
    private fun trackPurchaseFail(productId: String?, msg: String, transactionId: String ? = null) {
        val eventValue = mutableMapOf(
            "af_content_id" to (productId ?: "unknown"),
            "af_content_type" to "product",
            "af_reason" to msg
        )
        if (!transactionId.isNullOrBlank()) {
            eventValue["af_transaction_id"] = transactionId
        }
        Log.i("vihub_tracking fail", eventValue.toString())
        VS.doAFCustomTracking("af_purchase_fail", eventValue)
    }

    private fun trackPurchaseSuccess(
        productId: String,
        price: Double?,
        currency: String?,
        quantity: Int = 1,
        orderId: String? = null,
        transactionId: String?
    ) {
        // Example: price 23.99 and quantity 2 give revenue 47.98; a null price gives price and
        // revenue of 0.0, and a null currency gives "USD".
        val safePrice = price ?: 0.0
        val safeCurrency = currency ?: "USD"
        val revenue = safePrice * quantity
        val eventValue = mutableMapOf(
            "af_price" to safePrice,
            "af_revenue" to revenue,
            "af_currency" to safeCurrency,
            "af_quantity" to quantity,
            "af_content_id" to productId,
            "af_content_type" to "product"
        )
        // The Play order id is sent under the af_payment_info_available key.
        if (!orderId.isNullOrBlank()) {
            eventValue["af_payment_info_available"] = orderId
        }
        if (!transactionId.isNullOrBlank()) {
            eventValue["af_transaction_id"] = transactionId
        }
        Log.i("vihub_tracking success", eventValue.toString())
        VS.doAFCustomTracking("af_purchase", eventValue)
    }

     /**
      * Unlike the other trackers, every value is required, so the order id and transaction id are
      * always included.
      */
     private fun trackInitiatedCheckout(productId: String, price: Double, currency: String, orderId: String, quantity: Int = 1, transactionId: String) {
        val eventValue: MutableMap<String, Any> = mutableMapOf(
            "af_content_id" to productId,
            "af_content_type" to "product",
            "af_currency" to currency,
            "af_quantity" to quantity,
            "af_price" to price,
            "af_payment_info_available" to orderId,
            "af_transaction_id" to transactionId
        )
         Log.i("vihub_tracking create", eventValue.toString())
         VS.doAFCustomTracking("af_initiated_checkout", eventValue)
    }
}

/**
 * Matching is a case-insensitive substring test, not a prefix test: "com.game.SUB_gold" is a
 * SUBSCRIPTION. "sub_" is checked first, so "ncs_sub_x" is also a SUBSCRIPTION, and anything else
 * is CONSUMABLE.
 */
internal fun returnTypeProduct(productId: String): String {
    return if (productId.lowercase().contains("sub_")) {
        "SUBSCRIPTION"
    } else if (productId.lowercase().contains("ncs_")) {
        "NON_CONSUMABLE"
    } else {
        "CONSUMABLE"
    }
}
