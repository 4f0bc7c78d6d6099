/*
 * Drives one Google Play purchase: it opens a billing connection, creates a server transaction
 * from the caller's parameter map, queries the product the server names and launches the purchase,
 * then reports the purchase to the server and consumes it if consumable. Results come back through
 * billing callbacks (purchasesUpdatedListener, grantProductListener, the setup listener) and
 * through Rx observers that run on the main thread. Shared fields tie the steps together: the
 * product and transaction ids written by CreateTransactionObserver, and the price and currency
 * saved at query time for the later purchase event. Failures are reported through
 * handlePaymentFailed, and a confirmed purchase ends in release plus a success callback.
 */
package vn.garritia.sdk.ui.payment;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import vn.garritia.sdk.R;
import vn.garritia.sdk.VS;
import vn.garritia.sdk.data.model.CreateTransactionRequest;
import vn.garritia.sdk.data.model.TransactionResponse;
import vn.garritia.sdk.data.remote.ServiceUtils;
import vn.garritia.sdk.data.remote.VSService;
import vn.garritia.sdk.helpers.LocaleHelper;
import vn.garritia.sdk.ui.base.BasePresenter;
import vn.garritia.sdk.ui.widget.CustomToast;
import vn.garritia.sdk.ui.widget.ProgressDialog;
import vn.garritia.sdk.utils.PaymentUtils;

public class PaymentPresenter extends BasePresenter<PaymentView> {

    /**
     * Written by CreateTransactionObserver from the server's transaction reply. mProductId is
     * passed to the model's purchase call, and mTransactionId is the transaction id handed to
     * queryAndPurchaseProduct.
     */
    String mProductId;
    String mTransactionId;
    private String mOrderId;
    /**
     * Price and currency of the product being bought. They are filled when its details are queried
     * and read later by logPurchaseEvent; before any query they stay 0.0 and null.
     */
    private double mPrice;
    private String mCurrency;
    /**
     * Product id of the current attempt, stored by queryAndPurchaseProduct and sent with the
     * failure tracking event. It is still null when a failure comes before that call, such as a
     * billing setup error.
     */
    private String mCurrentProductId;

    final Activity activity;
    private final VSService vsService;
    private final PaymentModel model;
    private final ProgressDialog loading;
    private Map<String, Object> mParams;
    /**
     * Purchase-update callback given to the model. With OK and a non-null list, each purchase is
     * classified by its first product id and passed to model.handlePurchase; an empty id returns
     * from the whole callback, so later purchases in that list are not handled. USER_CANCELED
     * reports a failure without calling release. Any other code, including OK with a null list,
     * releases billing first and then reports the failure.
     */
    PurchasesUpdatedListener purchasesUpdatedListener = (billingResult, purchases) -> {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (Purchase purchase : purchases) {
                String productId = purchase.getProducts().get(0);
                if (productId == null || productId.isEmpty()) return;
                String productType = returnTypeProduct(productId);
                Log.i("VIHUB", "onPurchasesUpdated OK::" + productId + "::" + productType);
                PaymentPresenter.this.model.handlePurchase(purchase, productType);
            }
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            String msg = PaymentUtils.getBillingResponseName(billingResult.getResponseCode());
            Log.i("VIHUB", "onPurchasesUpdated CANCEL::" + msg);
            handlePaymentFailed(msg);
        } else {
            String msg = PaymentUtils.getBillingResponseName(billingResult.getResponseCode());
            Log.i("VIHUB", "onPurchasesUpdated FAILED::" + msg);
            release();
            handlePaymentFailed(msg);
        }
    };
    /**
     * Called back by the model. A granted purchase is sent to the server for verification, and
     * consumed if consumable; a failure message from the model is reported as a payment failure.
     */
    PaymentModel.GrantProductListener grantProductListener = new PaymentModel.GrantProductListener() {
        @Override
        public void onGrantProduct(Purchase purchase) {
            sendPurchaseIpnToServerAndConsumeIfConsumable(purchase);
        }

        @Override
        public void onFailed(String msg) {
            handlePaymentFailed(msg);
        }
    };


    /**
     * On successful billing setup, pending INAPP purchases are handled first. Then a transaction
     * is created, unless isAutoConsumeProducts is true. A setup error is reported through
     * handlePaymentFailed.
     */
    public PaymentPresenter(Activity activity, Map<String, Object> params, boolean isAutoConsumeProducts) {
        this.activity = activity;
        vsService = ServiceUtils.createPaymentService();
        // The two listener fields are field initializers, so they already exist when the model is
        // built with them here.
        model = new PaymentModel(activity, purchasesUpdatedListener, grantProductListener);

        model.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingServiceDisconnected() {
                Log.d("VIHUB", "Billing service disconnected");
            }

            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    checkAndHandlePendingPurchases(BillingClient.ProductType.INAPP);

                    if (!isAutoConsumeProducts) {
                        createTransaction(params);
                    }
                } else {
                    String msg = PaymentUtils.getBillingResponseName(billingResult.getResponseCode());
                    Log.i("VIHUB", "Billing setup failed::" + msg);
                    handlePaymentFailed(msg);
                }
            }
        });

        loading = new ProgressDialog(activity);
    }

    /**
     * Posts the purchase fields from getParams to the server's IPN endpoint on an IO thread and
     * handles the reply on the main thread. A true status shows a success toast, logs the purchase
     * event from the stored price, consumes only CONSUMABLE products, releases billing and signals
     * REQUEST_PAYMENT_SUCCESS. A false status maps to BILLING_VERIFY_ERROR and a stream error to
     * UNEXPECTED_ERROR. An exception while building the request, such as missing account
     * identifiers, is caught and reported with its message.
     */
    private void sendPurchaseIpnToServerAndConsumeIfConsumable(Purchase purchase) {
        try {
            final Map<String, Object> params = getParams(purchase);
            vsService.paymentIpn(params)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<TransactionResponse>() {
                        @Override
                        public void onSubscribe(Disposable d) {
                        }

                        @Override
                        public void onNext(TransactionResponse transactionResponse) {
                            if (transactionResponse.getStatus()) {
                                Context context = VS.Companion.getInstance().getContext();
                                CustomToast.showToast(context, context.getString(R.string.msg_payment_success), CustomToast.SUCCESS);
                                logPurchaseEvent(params);

                                String productId = purchase.getProducts().get(0);
                                String productType = returnTypeProduct(productId);
                                // Non-consumable and subscription purchases are left unconsumed;
                                // for example, an id containing ncs_ classifies as NON_CONSUMABLE
                                // and skips this step.
                                if ("CONSUMABLE".equals(productType)) {
                                    // Consume only after server confirmation
                                    model.consumePurchaseAfterServerSuccess(purchase);
                                }

                                release();
                                VS.HandleResultListener handleResultListener = VS.Companion.getInstance().getHandleResultListener();
                                if (handleResultListener != null) {
                                    handleResultListener.onActionComplete(VS.REQUEST_PAYMENT_SUCCESS, "SUCCESS", "Payment success");
                                }
                            } else {
                                CustomToast.showToast(activity, transactionResponse.getMessage(), CustomToast.ERROR);
                                handlePaymentFailed("BILLING_VERIFY_ERROR");
                            }
                        }

                        @Override
                        public void onError(Throwable e) {
                            CustomToast.showToast(activity, e.getMessage(), CustomToast.ERROR);
                            handlePaymentFailed("UNEXPECTED_ERROR");
                        }

                        @Override
                        public void onComplete() {

                        }
                    });
        } catch (Exception e) {
            Log.e("ERROR", "Exception in sendPurchaseIpnToServer: " + e.getMessage());
            handlePaymentFailed(e.getMessage());
        }
    }

    /**
     * Delegates to the model. The constructor calls this with INAPP once billing setup succeeds.
     */
    public void checkAndHandlePendingPurchases(String productType) {
        model.checkAndHandlePendingPurchases(productType);
    }

    private void queryInAppPurchases() {
        model.queryPurchases(BillingClient.ProductType.INAPP, (billingResult, purchases) -> {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                for (Purchase purchase : purchases) {
                    String productId = purchase.getProducts().get(0);
                    String productType = returnTypeProduct(productId);
                    model.handlePurchase(purchase, productType);

                    if (Objects.equals(productType, "CONSUMABLE")) {
                        Log.i("VIHUB", "iap product::" + purchase.toString());
                    }

                    if (Objects.equals(productType, "NON_CONSUMABLE")) {
                        Log.i("VIHUB", "iap product::" + purchase.toString());
                    }
                }
            }
        });
    }

    /**
     * Any typeProduct other than CONSUMABLE or NON_CONSUMABLE, including SUBSCRIPTION and null, is
     * queried as SUBS. Only the first returned product is bought; an empty list or a query error
     * is reported as a failure.
     */
    public void queryAndPurchaseProduct(String productId, String typeProduct, String orderId, String transactionId, String productIAP) {
        this.mOrderId = orderId;
        // handlePaymentFailed reports mCurrentProductId as the product of a failed attempt.
        this.mCurrentProductId = productId;

        // Maps the classification string onto a billing product type: CONSUMABLE and
        // NON_CONSUMABLE become INAPP, and SUBSCRIPTION becomes SUBS.
        String finalProductType;
        if (Objects.equals(typeProduct, "CONSUMABLE") || Objects.equals(typeProduct, "NON_CONSUMABLE")) {
            finalProductType = BillingClient.ProductType.INAPP;
        } else {
            finalProductType = BillingClient.ProductType.SUBS;
        }

        model.queryProducts(productId, finalProductType, new ProductQueryListener() {
            @Override
            public void onProductsQueried(List<ProductDetails> productDetailsList) {
                if (!productDetailsList.isEmpty()) {
                    ProductDetails productDetails = productDetailsList.get(0);
                    String productId = productDetails.getProductId();

                    if (finalProductType.equals(BillingClient.ProductType.INAPP)) {
                        ProductDetails.OneTimePurchaseOfferDetails oneTimePurchaseOfferDetails = productDetails.getOneTimePurchaseOfferDetails();

                        // Get price & currency info
                        mPrice = oneTimePurchaseOfferDetails.getPriceAmountMicros() / 1_000_000.0;

                        mCurrency = oneTimePurchaseOfferDetails.getPriceCurrencyCode();
                    }

                    if (finalProductType.equals(BillingClient.ProductType.SUBS)) {
                        List<ProductDetails.SubscriptionOfferDetails> subscriptionOfferDetailsList = productDetails.getSubscriptionOfferDetails();
                        // With an empty offer list, the price and currency from an earlier query
                        // stay in place.
                        if (!subscriptionOfferDetailsList.isEmpty()) {
                            ProductDetails.SubscriptionOfferDetails subscriptionOfferDetails = subscriptionOfferDetailsList.get(0);

                            // Price of the first pricing phase
                            mPrice = subscriptionOfferDetails.getPricingPhases().getPricingPhaseList().get(0).getPriceAmountMicros() / 1_000_000.0;

                            mCurrency = subscriptionOfferDetails.getPricingPhases().getPricingPhaseList().get(0).getPriceCurrencyCode();
                        }
                    }

                    // The purchase is launched with the classification string (CONSUMABLE and so
                    // on) rather than the billing type, along with the order and transaction ids
                    // received by this method.
                    model.purchaseProduct(activity, productDetails, typeProduct, orderId, transactionId, mProductId);
                } else {
                    // An empty details list is reported as ITEM_UNAVAILABLE even though the query
                    // call itself returned without error.
                    handlePaymentFailed(PaymentUtils.getBillingResponseName(BillingClient.BillingResponseCode.ITEM_UNAVAILABLE));
                }
            }

            @Override
            public void onQueryError(BillingResult billingResult) {
                // Query errors show a toast and are reported as a failure.
                CustomToast.showToast(activity, billingResult.getDebugMessage(), CustomToast.ERROR);
                handlePaymentFailed(PaymentUtils.getBillingResponseName(billingResult.getResponseCode()));
            }
        });
    }

    /**
     * Releases the model's billing resources. It is called after server confirmation and on
     * billing errors other than a user cancel.
     */
    public void release() {
        model.release();
    }

    /**
     * Called by the constructor after billing setup unless auto-consume is on. The map is kept in
     * mParams and then written to by handleCreateTransaction.
     */
    public void createTransaction(Map<String, Object> params) {
        this.mParams = params;
        handleCreateTransaction(params);
    }

    /**
     * Fills in the method and language defaults by writing into the caller's map. A missing
     * required key (requireNonNull) or a non-numeric price throws. The outer catch logs that and
     * reports it as a failure.
     */
    private void handleCreateTransaction(Map<String, Object> params) {
        try {
            if (!params.containsKey("method"))
                params.put("method", "GOOGLE_IN_APP");
            if (!params.containsKey("language"))
                params.put("language", LocaleHelper.getLang(activity));

            CreateTransactionRequest request = new CreateTransactionRequest();
            // Each required key goes through requireNonNull, so the first missing one, for example
            // an absent server_id, throws NullPointerException and no request is sent.
            request.server_id = Objects.requireNonNull(params.get("server_id")).toString();
            request.server_name = Objects.requireNonNull(params.get("server_name")).toString();
            request.character_id = Objects.requireNonNull(params.get("character_id")).toString();
            request.character_name = Objects.requireNonNull(params.get("character_name")).toString();
            request.order_id = Objects.requireNonNull(params.get("order_id")).toString();
            request.order_info = Objects.requireNonNull(params.get("order_info")).toString();
            request.package_code = Objects.requireNonNull(params.get("package_code")).toString();
            request.product_id = Objects.requireNonNull(params.get("product_id")).toString();
            request.currency = Objects.requireNonNull(params.get("currency")).toString();
            request.method = Objects.requireNonNull(params.get("method")).toString();
            request.language = Objects.requireNonNull(params.get("language")).toString();
            // price may be any object whose toString parses as a double, for example the string
            // 4.99 or the Integer 5.
            request.price = Double.parseDouble(Objects.requireNonNull(params.get("price")).toString());

            // The request is built on the calling thread, so bad parameters fail before this
            // thread starts.
            new Thread(() -> {
                try {
                    // The show is posted to the UI thread before the request is subscribed; the
                    // dismiss comes once the response has been handled.
                    activity.runOnUiThread(loading::show);
                    vsService.createTransaction(request).subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .doFinally(loading::dismiss)
                            .subscribe(new CreateTransactionObserver(this,params));
                } catch (Exception e) {
                    // An exception while subscribing is only logged and the dialog hidden; no
                    // failure result is sent.
                    Log.e("ERROR", "EXCEPTION: " + e.getMessage());
                    activity.runOnUiThread(loading::dismiss);
                }
            }).start();
        } catch (Exception e) {
            Log.i("VIHUB", "iap request ERR::" + e.getMessage());
            handlePaymentFailed(e.getMessage());
        }
    }

    private void sendPurchaseIpnToServer(Purchase purchase) {
        try {
            final Map<String, Object> params = getParams(purchase);
            vsService.paymentIpn(params)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<TransactionResponse>() {
                        @Override
                        public void onSubscribe(Disposable d) {
                        }

                        @Override
                        public void onNext(TransactionResponse transactionResponse) {
                            if (transactionResponse.getStatus()) {

                                Context context = VS.Companion.getInstance().getContext();
                                CustomToast.showToast(context, context.getString(R.string.msg_payment_success), CustomToast.SUCCESS);

                                // log event
                                logPurchaseEvent(params);

                                // complete result
                                release();
                                VS.HandleResultListener handleResultListener = VS.Companion.getInstance().getHandleResultListener();
                                if (handleResultListener != null) {
                                    handleResultListener.onActionComplete(VS.REQUEST_PAYMENT_SUCCESS, "SUCCESS", "Payment success");
                                }
                            } else {
                                CustomToast.showToast(activity, transactionResponse.getMessage(), CustomToast.ERROR);
                                handlePaymentFailed("BILLING_VERIFY_ERROR");
                            }
                        }

                        @Override
                        public void onError(Throwable e) {
                            CustomToast.showToast(activity, e.getMessage(), CustomToast.ERROR);
                            handlePaymentFailed("UNEXPECTED_ERROR");
                        }

                        @Override
                        public void onComplete() {

                        }
                    });
        } catch (Exception e) {
            Log.e("ERROR", Objects.requireNonNull(e.getMessage()));
            handlePaymentFailed(e.getMessage());
        }
    }

    /**
     * Sends REQUEST_PAYMENT_FAILED with the message to the result listener, then records a failure
     * tracking event tagged with mCurrentProductId and the reason. Both steps run only when a
     * result listener is set; without one, nothing is sent or tracked. Messages include billing
     * response names, BILLING_VERIFY_ERROR, UNEXPECTED_ERROR or an exception message.
     */
    private void handlePaymentFailed(String msg) {
        VS.HandleResultListener handleResultListener = VS.Companion.getInstance().getHandleResultListener();
        if (handleResultListener != null) {
            handleResultListener.onActionComplete(VS.REQUEST_PAYMENT_FAILED, "SUCCESS", msg);

            Map<String, Object> afEventMap = new HashMap<>();
            afEventMap.put("af_content_id", mCurrentProductId);
            afEventMap.put("af_content_type", "product");
            afEventMap.put("reason", msg);

            VS.Companion.doAFCustomTracking("af_purchase_fail", afEventMap);
        }
    }

    private void logPurchaseFailEvent(Map<String, Object> params, TransactionResponse response) {
        String productId = response.getData().getProductId();
        String currency = response.getData().getCurrency();
        Double amount = response.getData().getPrice();

        Map<String, Object> eventValues = new HashMap<>();
        eventValues.put("af_content_id", productId);
        eventValues.put("af_content_type", "product");
        eventValues.put("af_currency", currency);
        eventValues.put("af_quantity", 1);
        eventValues.put("af_price", amount);
        eventValues.put("af_payment_info_available", params.get("order_id"));
        VS.Companion.doAFCustomTracking("af_initiated_checkout", eventValues);
    }

    /**
     * Builds the checkout event from the server's transaction data (product, currency, price),
     * with a fixed quantity of 1 and the caller's order_id. CreateTransactionObserver calls it
     * before the product is queried.
     */
    final void logInitiatedCheckoutEvent(Map<String, Object> params, TransactionResponse response) {
        String productId = response.getData().getProductId();
        String currency = response.getData().getCurrency();
        Double amount = response.getData().getPrice();

        Map<String, Object> eventValues = new HashMap<>();
        eventValues.put("af_content_id", productId);
        eventValues.put("af_content_type", "product");
        eventValues.put("af_currency", currency);
        eventValues.put("af_quantity", 1);
        eventValues.put("af_price", amount);
        eventValues.put("af_payment_info_available", params.get("order_id"));
        VS.Companion.doAFCustomTracking("af_initiated_checkout", eventValues);
    }

    private Map<String, Object> getParams(Purchase purchase) {
        String orderId = purchase.getOrderId();
        String productId = purchase.getProducts().get(0);
        String packageName = purchase.getPackageName();
        String purchaseToken = purchase.getPurchaseToken();
        int purchaseState = purchase.getPurchaseState();
        long purchaseTime = purchase.getPurchaseTime();
        int quantity = purchase.getQuantity();
        String account_id = Objects.requireNonNull(purchase.getAccountIdentifiers()).getObfuscatedAccountId();

        Map<String, Object> params = new HashMap<>();
        params.put("orderId", orderId);
        params.put("packageName", packageName);
        if (productId != null) params.put("productId", productId);
        params.put("purchaseTime", purchaseTime);
        params.put("purchaseState", purchaseState);
        params.put("purchaseToken", purchaseToken);
        params.put("quantity", quantity);
        params.put("transaction_id", account_id);

        return params;
    }

    /**
     * Computes revenue as quantity times the price saved at query time, so quantity 2 at 1.99
     * gives 3.98, then tracks it with the currency and product id. A quantity that does not parse
     * throws NumberFormatException, which is caught and logged, and no event is sent.
     */
    private void logPurchaseEvent(Map<String, Object> params) {
        try {
            int quantity = Integer.parseInt(String.valueOf(params.get("quantity")));
            Double revenue = quantity * mPrice;
            Map<String, Object> eventValues = new HashMap<>();
            eventValues.put("af_price", mPrice);
            eventValues.put("af_revenue", revenue);
            eventValues.put("af_currency", mCurrency);
            eventValues.put("af_quantity", quantity);
            eventValues.put("af_content_id", params.get("productId"));
            eventValues.put("af_content_type", "product");
            VS.Companion.doAFCustomTracking("af_purchase", eventValues);
        } catch (Exception e) {
            Log.e("VIHUB", Objects.requireNonNull(e.getMessage()));
        }
    }

    /**
     * Classifies a product id by substring on its lowercased form, checking sub_ before ncs_.
     * SUB_gold_ncs_1 gives SUBSCRIPTION, gem_NCS_1 gives NON_CONSUMABLE, and anything else gives
     * CONSUMABLE. A null id throws NullPointerException.
     */
    final String returnTypeProduct(String productId) {
        String productType;
        productId = productId.toLowerCase();
        if (productId.contains("sub_"))
            productType = "SUBSCRIPTION";
        else if (productId.contains("ncs_"))
            productType = "NON_CONSUMABLE";
        else
            productType = "CONSUMABLE";
        return productType;
    }

}
