/*
 * Wraps one BillingClient and splits its output: purchase-flow results go to the
 * PurchasesUpdatedListener passed in, while grants and failures go to GrantProductListener.
 * startConnection comes first, and its listener reports when the client is ready. queryProducts
 * yields the ProductDetails that purchaseProduct needs. Each completed purchase then goes through
 * handlePurchase, which acknowledges non-consumables before granting. A consumable is consumed
 * only through consumePurchaseAfterServerSuccess.
 */
package vn.garritia.sdk.ui.payment;

import android.app.Activity;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.Collections;
import java.util.List;

import vn.garritia.sdk.utils.PaymentUtils;

/**
 * The Play Billing side of PaymentPresenter: connection, product query, purchase flow,
 * acknowledgement and consumption. A purchase is handed to GrantProductListener once it may be
 * granted; the presenter reports it to the server and only then asks for it to be consumed.
 */
public class PaymentModel {

    /**
     * The same purchase token can reach onGrantProduct twice: once from a purchase update, and
     * again from checkAndHandlePendingPurchases while it is still unacknowledged.
     */
    public interface GrantProductListener {
        void onGrantProduct(Purchase purchase);

        /**
         * Receives a response-code name from PaymentUtils, such as USER_CANCELED, rather than a
         * user-facing message.
         */
        void onFailed(String msg);
    }

    private final BillingClient billingClient;
    private final GrantProductListener grantProductListener;

    public PaymentModel(Activity activity, PurchasesUpdatedListener purchasesUpdatedListener, GrantProductListener grantProductListener) {
        this.grantProductListener = grantProductListener;
        // Every launchBillingFlow outcome goes to purchasesUpdatedListener; this class sees a
        // purchase only when the caller passes it to handlePurchase.
        billingClient = BillingClient.newBuilder(activity)
                .enablePendingPurchases()
                .setListener(purchasesUpdatedListener)
                .build();
    }

    public void startConnection(BillingClientStateListener listener) {
        billingClient.startConnection(listener);
    }

    /**
     * A purchased item is granted; a non-consumable or subscription is acknowledged first and
     * granted only when the acknowledgement succeeds. A pending purchase waits for a later update.
     */
    public void handlePurchase(Purchase purchase, String productType) {
        // PENDING and unspecified states end here with neither a grant nor an onFailed call.
        if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
            Log.i("VIHUB", "purchase not completed, state::" + purchase.getPurchaseState());
            return;
        }
        // Consumables skip acknowledgement because consuming them later also acknowledges them. A
        // purchase that is already acknowledged is granted with no second acknowledge call.
        if ("CONSUMABLE".equals(productType) || purchase.isAcknowledged()) {
            grantProductListener.onGrantProduct(purchase);
            return;
        }
        AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchase.getPurchaseToken())
                .build();
        // The grant waits for this callback. On any non-OK code the purchase stays unacknowledged,
        // so checkAndHandlePendingPurchases offers it again.
        billingClient.acknowledgePurchase(params, billingResult -> {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                grantProductListener.onGrantProduct(purchase);
            } else {
                grantProductListener.onFailed(PaymentUtils.getBillingResponseName(billingResult.getResponseCode()));
            }
        });
    }

    /**
     * A failed consume is only logged; the purchase then stays unacknowledged and is granted again
     * by checkAndHandlePendingPurchases.
     */
    public void consumePurchaseAfterServerSuccess(Purchase purchase) {
        ConsumeParams params = ConsumeParams.newBuilder()
                .setPurchaseToken(purchase.getPurchaseToken())
                .build();
        billingClient.consumeAsync(params, (billingResult, purchaseToken) ->
                Log.i("VIHUB", "consume " + purchaseToken + "::" + PaymentUtils.getBillingResponseName(billingResult.getResponseCode())));
    }

    /**
     * Purchases bought earlier but never acknowledged or consumed (for example, the app closed
     * before the server was told) are granted again so the server report is retried.
     */
    public void checkAndHandlePendingPurchases(String productType) {
        // A non-OK query is dropped without any onFailed call.
        queryPurchases(productType, (billingResult, purchases) -> {
            if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                return;
            }
            for (Purchase purchase : purchases) {
                // For a non-consumable, this passes one whose acknowledgement failed in
                // handlePurchase; for a consumable, one that has not been consumed yet.
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED && !purchase.isAcknowledged()) {
                    grantProductListener.onGrantProduct(purchase);
                }
            }
        });
    }

    public void queryPurchases(String productType, PurchasesResponseListener listener) {
        billingClient.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder().setProductType(productType).build(), listener);
    }

    /**
     * The query covers exactly one product. An OK result with an empty list still goes to
     * onProductsQueried, not to onQueryError.
     */
    public void queryProducts(String productId, String productType, ProductQueryListener listener) {
        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
                .setProductList(Collections.singletonList(QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(productId)
                        .setProductType(productType)
                        .build()))
                .build();
        billingClient.queryProductDetailsAsync(params, (billingResult, productDetailsList) -> {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                listener.onProductsQueried(productDetailsList);
            } else {
                listener.onQueryError(billingResult);
            }
        });
    }

    /**
     * Launches the Play purchase sheet. The transaction id travels as the obfuscated account id,
     * which the IPN reads back as transaction_id. Subscriptions use the first offer's token.
     */
    public void purchaseProduct(Activity activity, ProductDetails productDetails, String typeProduct, String orderId, String transactionId, String productId) {
        BillingFlowParams.ProductDetailsParams.Builder productParams = BillingFlowParams.ProductDetailsParams.newBuilder()
                .setProductDetails(productDetails);
        List<ProductDetails.SubscriptionOfferDetails> offers = productDetails.getSubscriptionOfferDetails();
        // Only subscriptions take an offer token, and only from the first listed offer. A
        // subscription with no offers launches without one.
        if (BillingClient.ProductType.SUBS.equals(productDetails.getProductType()) && offers != null && !offers.isEmpty()) {
            productParams.setOfferToken(offers.get(0).getOfferToken());
        }
        BillingFlowParams.Builder flowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(Collections.singletonList(productParams.build()));
        // When transactionId is null the account id is left unset, and the purchase carries no
        // transaction id back.
        if (transactionId != null) {
            flowParams.setObfuscatedAccountId(transactionId);
        }
        Log.i("VIHUB", "purchase " + productId + " (" + typeProduct + ") for order " + orderId);
        BillingResult result = billingClient.launchBillingFlow(activity, flowParams.build());
        // A non-OK code means the sheet never opened. With OK, the outcome, including a user
        // cancel, arrives later through purchasesUpdatedListener.
        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            grantProductListener.onFailed(PaymentUtils.getBillingResponseName(result.getResponseCode()));
        }
    }

    public void release() {
        // billingClient is final and never rebuilt, so this instance cannot connect again after
        // release.
        billingClient.endConnection();
    }
}
