/*
 * Turns the Play Billing callback-based product details query into a suspending call. Every
 * requested ID is queried as a one-time in-app product. Each returned ProductDetails is mapped to
 * the app's Product, with its price converted from micros. A response code other than OK resumes
 * with an empty list rather than throwing, so callers see a failed query the same way as one that
 * returned no products.
 */
package vn.garritia.sdk.utils

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.ProductDetailsResponseListener
import com.android.billingclient.api.QueryProductDetailsParams
import kotlinx.coroutines.suspendCancellableCoroutine
import vn.garritia.sdk.data.model.Product

class BillingProductRepository(private val billingClient: BillingClient) : ProductRepository {
    override suspend fun getProducts(productIds: List<String>): List<Product> =
        suspendCancellableCoroutine { continuation ->
            val queryProductDetailsParams = QueryProductDetailsParams.newBuilder()
                .setProductList(
                    productIds.map { id ->
                        QueryProductDetailsParams.Product.newBuilder()
                            .setProductId(id)
                            .setProductType(BillingClient.ProductType.INAPP)
                            .build()
                    }
                )
                .build()
            // The coroutine stays suspended until this listener fires, and it resumes with no
            // cancellation handler.
            billingClient.queryProductDetailsAsync(queryProductDetailsParams,
                object : ProductDetailsResponseListener {
                    override fun onProductDetailsResponse(
                        billingResult: BillingResult,
                        productDetailsList: MutableList<ProductDetails>
                    ) {
                        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                            continuation.resume(productDetailsList.map { it.toDomain() }, null)
                        } else {
                            continuation.resume(emptyList(), null)
                        }
                    }
                })
        }

    private fun ProductDetails.toDomain(): Product {
        // When there are no one-time offer details, the price falls back to 0 and the currency
        // code to an empty string.
        val microsAmount = oneTimePurchaseOfferDetails?.priceAmountMicros ?: 0
        val microsUnit = 1000_000
        // Dividing by a million turns micros into units, so 12_990_000 micros becomes 12.99.
        return Product(productId, title, description, microsAmount.toDouble() / microsUnit,
            oneTimePurchaseOfferDetails?.priceCurrencyCode ?: "")
    }
}
