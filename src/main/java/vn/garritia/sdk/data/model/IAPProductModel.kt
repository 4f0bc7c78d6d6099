/*
 * Mutable record of an in-app product's ids, name, price, currency and display text.
 */
package vn.garritia.sdk.data.model

data class IAPProductModel(
    var code: String, var name: String, var price: Double, var productId: String,
    var currency: String, var displayPricing: String
)
