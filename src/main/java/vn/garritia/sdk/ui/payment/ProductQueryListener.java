/*
 * Receives a product query's outcome: queryAndPurchaseProduct buys the first product, and reports
 * an empty list or an error as a failure.
 */
package vn.garritia.sdk.ui.payment;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;

import java.util.List;

public interface ProductQueryListener {
    void onProductsQueried(List<ProductDetails> productDetailsList);

    void onQueryError(BillingResult billingResult);
}
